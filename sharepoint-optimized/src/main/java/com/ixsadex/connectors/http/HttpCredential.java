package com.ixsadex.connectors.http;

import java.util.Collections;
import java.util.Map;

/**
 * A credential for a web login: its kind ("smartForm") and the form values to enter (field name or id to value).
 */
public class HttpCredential {

    private final String type;
    private final Map<String, String> params;

    private HttpCredential(String type, Map<String, String> params) {
        this.type = type;
        this.params = params;
    }

    /** Reads a credential from its map form: "type" and "params". */
    @SuppressWarnings("unchecked")
    public static HttpCredential getCredential(Map<String, Object> form) {
        Object params = form.get("params");
        return new HttpCredential((String) form.get("type"),
                params == null ? Collections.emptyMap() : (Map<String, String>) params);
    }

    public String getType() {
        return type;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
