/*
 * Immutable input for the virtual-server step of a web application, built from a parent
 * WebAppInput whose id, web app id and URL it copies.
 */
package com.ixsadex.connector.plugins.sharepoint.input;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Builder
@Value
@Accessors(fluent = true)
public class VirtualServerInput implements SharePointInput {

    String inputId;
    String parentId;
    String webAppId;
    String webApplication;
    String webContentSoapUrl;

    /**
     * webContentSoapUrl is not copied from the parent, so it stays null unless set on the builder.
     */
    public static VirtualServerInputBuilder builder(WebAppInput parent) {
        return new VirtualServerInputBuilder()
                .parentId(parent.inputId())
                .webAppId(parent.webAppId())
                .webApplication(parent.webApplication());
    }

    public static class VirtualServerInputBuilder {

        public VirtualServerInput build() {
            // Every instance gets this same fixed id, whatever its parent, replacing any id set on
            // the builder.
            this.inputId("virtual-server");
            return new VirtualServerInput(this.inputId, this.parentId, this.webAppId, this.webApplication, this.webContentSoapUrl);
        }
    }
}
