/*
 * Cookie store whose getCookies always reports none, though cookies added through inherited
 * methods are still kept internally.
 */
package com.ixsadex.connector.plugins.sharepoint.helper;

import java.util.Collections;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

public class IgnoredCookieStore extends BasicCookieStore {

    @Override
    public List<Cookie> getCookies() {
        return Collections.emptyList();
    }

}
