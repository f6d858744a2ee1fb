/*
 * Describes a checkpoint for fetching one content database, carrying the web application and
 * content database details plus a set of site collections. Instances come only from the two
 * builder factories, which copy the identifying fields from a content-database input or from an
 * earlier checkpoint. The caller then adds siteCollections and calls build, which fixes the id.
 * toCheckpoint exposes the finished value as a TypedCheckpoint aimed at the content phase.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.input;

import com.ixsadex.connectors.components.processor.model.TypedCheckpoint;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.Set;
import java.util.function.Consumer;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@Builder(builderMethodName = "")
public class ContentDBCheckpointInput implements SharePointInput {

		String inputId;
		String parentId;
		String webAppId;
		String webApplication;
		String webContentSoapUrl;
		String contentDatabaseId;

		Set<String> siteCollections;

		public static class ContentDBCheckpointInputBuilder {

				/**
				 * Overwrites any inputId set earlier with one derived from parentId, so parentId
				 * "content-db_h_wa1_db7" gives "checkpoint_content-db_h_wa1_db7".
				 */
				public ContentDBCheckpointInput build() {
						inputId(String.format("checkpoint_%s", parentId));
						return new ContentDBCheckpointInput(inputId, parentId, webAppId, webApplication, webContentSoapUrl,
								contentDatabaseId, siteCollections);
				}
		}

		public TypedCheckpoint toCheckpoint() {
				return toCheckpoint(this);
		}

		static private TypedCheckpoint toCheckpoint(ContentDBCheckpointInput input) {

				return new TypedCheckpoint() {

						@Override
						public String getId() {
								return input.inputId();
						}

						@Override
						public String parentId() {
								return input.parentId();
						}

						@Override
						public String targetPhase() {
								return "content";
						}

						@Override
						public Consumer<MapBuilder> metadata() {
								return input.toItemMetadata();
						}
				};
		}

		static public ContentDBCheckpointInputBuilder builder(ContentDatabaseInput input) {
				return new ContentDBCheckpointInputBuilder()
						.parentId(input.inputId())
						.webAppId(input.webAppId())
						.webApplication(input.webApplication())
						.webContentSoapUrl(input.webContentSoapUrl())
						.contentDatabaseId(input.contentDatabaseId());
		}

		/**
		 * Keeps the earlier checkpoint's parentId rather than its id, so the rebuilt checkpoint
		 * gets the same inputId as the one it replaces; siteCollections is not copied and must be
		 * set again.
		 */
		static public ContentDBCheckpointInputBuilder builder(ContentDBCheckpointInput input) {
				return new ContentDBCheckpointInputBuilder()
						.parentId(input.parentId())
						.webAppId(input.webAppId())
						.webApplication(input.webApplication())
						.webContentSoapUrl(input.webContentSoapUrl())
						.contentDatabaseId(input.contentDatabaseId());
		}
}
