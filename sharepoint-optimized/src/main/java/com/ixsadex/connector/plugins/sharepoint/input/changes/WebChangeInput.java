package com.ixsadex.connector.plugins.sharepoint.input.changes;

import com.ixsadex.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.connector.plugins.sharepoint.input.IncSharePointInput;
import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * {@link IncSharePointInput} implementation that allows processing a change over a web.
 */
@Builder(builderMethodName = "")
@Value
@Accessors(fluent = true)
public class WebChangeInput implements IncSharePointInput {
    /**
     * inputId is always replaced in build(), so any value set on the builder for it is ignored.
     */
    String inputId;
    String parentId;
    String webAppId;
    /**
     * builder(CheckPointInput) does not fill siteGuid from the checkpoint. Unless it is set on the
     * builder, it is null and the id contains "null".
     */
    String siteGuid;
    String webGuid;
    boolean fullReindex;
    CheckPointInput checkPointInput;

    /**
     * Returns a builder so the given {@code checkPointInput} is used as parent
     * @param checkPointInput parent {@link CheckPointInput}
     * @return WebChangeInputBuilder
     */
    public static WebChangeInputBuilder builder(CheckPointInput checkPointInput) {
        //@formatter:off
        return new WebChangeInputBuilder()
                .parentId(checkPointInput.inputId())
                .webAppId(checkPointInput.webAppId())
                .checkPointInput(checkPointInput);
        //@formatter:on
    }

    /**
     * Returns the SiteCollection object identity used to perform Object Model operations
     * @return the SiteCollection object identity
     */
    public String siteCollectionObjectIdentity() {
        return checkPointInput.siteCollectionObjectIdentity();
    }

    /**
     * {@link WebChangeInput} builder.
     *
     * <p>Provides a way to build from {@link CheckPointInput} input
     *
     * <ul>
     *   <li>Sets parentId from {@link CheckPointInput#inputId()}
     *   <li>Sets webAppId from {@link CheckPointInput#webAppId()}
     *   <li>Sets {@link CheckPointInput} as is for further processing
     * </ul>
     */
    public static class WebChangeInputBuilder {
        /**
         * Builds the {@link WebChangeInput}
         * @return WebChangeInput
         */
        public WebChangeInput build() {
            // checkPointInput must be set before build(), or this throws a NullPointerException.
            String webApp = checkPointInput.webApplicationUrl();
            String hostname = SharePointURIs.getHostname(webApp);
            // The id has no list or item part, so changes to one web differ only by fullReindex,
            // which makes it end in "_true" or "_false".
            inputId(String.format("web-change_%s_%s_%s_%s_%b", hostname, webAppId, siteGuid, webGuid, fullReindex));
            //@formatter:off
            return new WebChangeInput(
                    inputId,
                    parentId,
                    webAppId,
                    siteGuid,
                    webGuid,
                    fullReindex,
                    checkPointInput);
            //@formatter:on
        }
    }
}
