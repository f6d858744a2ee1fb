/*
 * Identifies one content database of a web application as input to a later fetch step, created
 * from its parent virtual-server input.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.input;

import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharePointURIs;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;
import lombok.val;

@Value
@Accessors(fluent = true)
@Builder(builderMethodName = "")
public class ContentDatabaseInput implements SharePointInput {

		String inputId;
		String parentId;
		String webAppId;
		String webApplication;
		String webContentSoapUrl;
		String contentDatabaseId;

		public static class ContentDatabaseInputBuilder {

				public ContentDatabaseInput build() {
						val host = SharePointURIs.getHostname(webApplication);
						// The id joins host, webAppId and contentDatabaseId, so host "h", webAppId
						// "wa1" and contentDatabaseId "db7" give "content-db_h_wa1_db7"; any
						// inputId set before build is replaced.
						inputId(String.format("content-db_%s_%s_%s", host, webAppId, contentDatabaseId));
						return new ContentDatabaseInput(inputId, parentId, webAppId, webApplication, webContentSoapUrl,
								contentDatabaseId);
				}
		}

		/**
		 * contentDatabaseId is not copied from the parent and is left for the caller to set before
		 * build.
		 */
		public static ContentDatabaseInputBuilder builder(VirtualServerInput parent) {
				return new ContentDatabaseInputBuilder()
						.parentId(parent.inputId())
						.webAppId(parent.webAppId())
						.webApplication(parent.webApplication())
						.webContentSoapUrl(parent.webContentSoapUrl());
		}
}
