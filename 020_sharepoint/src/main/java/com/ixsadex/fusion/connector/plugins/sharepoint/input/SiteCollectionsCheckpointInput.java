/*
 * Holds a checkpoint of the site collections found for one web application. It is built from a
 * site-collections page input or from an earlier checkpoint of the same kind. The caller adds the
 * siteCollections set and calls build, which assigns the id. toCheckpoint wraps the value as a
 * TypedCheckpoint whose target phase is content and whose metadata comes from toItemMetadata.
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
public class SiteCollectionsCheckpointInput implements SharePointInput {

		String inputId;
		String parentId;
		String webAppId;
		String webApplication;

		Set<String> siteCollections;

		public static class SiteCollectionsCheckpointInputBuilder {

				public SiteCollectionsCheckpointInput build() {
						// The id is one fixed string whatever the parent or web application, so
						// every checkpoint built here shares it.
						inputId(String.format("site-collections-checkpoint"));
						return new SiteCollectionsCheckpointInput(inputId, parentId, webAppId, webApplication, siteCollections);
				}
		}

		public TypedCheckpoint toCheckpoint() {
				return toCheckpoint(this);
		}

		static private TypedCheckpoint toCheckpoint(SiteCollectionsCheckpointInput input) {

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

		static public SiteCollectionsCheckpointInputBuilder builder(SiteCollectionsPageInput input) {
				return new SiteCollectionsCheckpointInputBuilder()
						.parentId(input.inputId())
						.webAppId(input.webAppId())
						.webApplication(input.webApplication());
		}

		/**
		 * As with the page-input factory, parentId becomes the given input's own id, which here is
		 * the fixed checkpoint id; siteCollections is not carried over.
		 */
		static public SiteCollectionsCheckpointInputBuilder builder(SiteCollectionsCheckpointInput input) {
				return new SiteCollectionsCheckpointInputBuilder()
						.parentId(input.inputId())
						.webAppId(input.webAppId())
						.webApplication(input.webApplication());
		}
}
