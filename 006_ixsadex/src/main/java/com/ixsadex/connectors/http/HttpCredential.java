package com.ixsadex.connectors.http;

import java.util.Collections;
import java.util.Map;

/**
 * A credential for a web login: its kind ("smartForm"), the page it logs in on, the form values to enter (field
 * name or id to value) and how long a login made with it lasts.
 */
public class HttpCredential {

    private final String id;
    private final String type;
    private final String loginUrl;
    private final Map<String, String> params;
    private final long ttlMs;

    private HttpCredential(String id, String type, String loginUrl, Map<String, String> params, long ttlMs) {
        this.id = id;
        this.type = type;
        this.loginUrl = loginUrl;
        this.params = params;
        this.ttlMs = ttlMs;
    }

    /** Reads a credential from its map form: "id", "type", "loginUrl", "params" and "ttl" (milliseconds). */
    @SuppressWarnings("unchecked")
    public static HttpCredential getCredential(Map<String, Object> form) {
        Object params = form.get("params");
        Object ttl = form.get("ttl");
        return new HttpCredential((String) form.get("id"), (String) form.get("type"), (String) form.get("loginUrl"),
                params == null ? Collections.emptyMap() : (Map<String, String>) params,
                ttl instanceof Number ? ((Number) ttl).longValue() : 0L);
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public long getTtlMs() {
        return ttlMs;
    }
}
