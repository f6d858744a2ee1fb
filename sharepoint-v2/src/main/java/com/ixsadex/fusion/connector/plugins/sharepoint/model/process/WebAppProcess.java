/*
 * Holds a web-application-level request that keeps only the web application URL and a type name.
 * It passes null for the site-collection URL and object identity to BaseProcess.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

public class WebAppProcess extends BaseProcess {

    public WebAppProcess(String webApplicationUrl, String sharepointType) {
        super(webApplicationUrl, sharepointType, null, null);
    }

    public static class Builder extends BaseProcess.Builder {
        /**
         * The site-collection fields inherited by the builder are ignored here, and the type
         * always comes from SharepointObjectType.WEB_APP.
         */
        @Override
        public WebAppProcess create() {
            return new WebAppProcess(
                    webApplicationUrl,
                    SharepointObjectType.WEB_APP.getName()
            );
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("WebAppProcess{");
        sb.append("webApplicationUrl='").append(webApplicationUrl).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
