/*
 * Describes work at the web application level only. It keeps the web application URL and the
 * WEB_APP type name set by its Builder.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

public class WebAppProcess extends BaseProcess {

    public WebAppProcess(String webApplicationUrl, String sharepointType) {
        // The site collection URL and object identity are always null for this type, so code
        // reading them from a WebAppProcess gets null.
        super(webApplicationUrl, sharepointType, null, null);
    }

    public static class Builder extends BaseProcess.Builder {

        @Override
        public WebAppProcess create() {
            return new WebAppProcess(
                    webApplicationUrl,
                    SharepointObjectType.WEB_APP.getName());
        }
    }

    @Override
    public String toString() {
        return "WebAppProcess{" +
                "webApplicationUrl='" + webApplicationUrl + '\'' +
                '}';
    }
}
