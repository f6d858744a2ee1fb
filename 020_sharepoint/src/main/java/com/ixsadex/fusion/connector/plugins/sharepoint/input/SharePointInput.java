package com.ixsadex.fusion.connector.plugins.sharepoint.input;

import com.ixsadex.connectors.components.processor.model.GsonModel;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.connectors.components.processor.model.TypedDelete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Base interface defines all the required inputs between fetch phases.
 */
public interface SharePointInput extends GsonModel.TypedInput {

		/**
		 * Unique identifier of a web application.
		 *
		 * @return Web-Application identifier
		 */
		String webAppId();

		/**
		 * Identifier of the input this one was created from. May be null for the top input.
		 *
		 * @return Parent identifier
		 */
		String parentId();


		/**
		 * Wraps this input as a content-phase candidate. Id, parent and metadata are read from
		 * this input on each call, not captured up front.
		 */
		default TypedCandidate toCandidate() {
				return new TypedCandidate() {

						@Override
						public String getId() {
								return SharePointInput.this.inputId();
						}

						@Override
						public String parentId() {
								return SharePointInput.this.parentId();
						}

						@Override
						public String targetPhase() {
								return "content";
						}

						@Override
						public Consumer<MapBuilder> metadata() {
								return SharePointInput.this.toItemMetadata();
						}
				};
		}

		/**
		 * Deletes by this input's id; the query is always an empty map.
		 */
		default TypedDelete deleteCurrent() {

				return new TypedDelete() {

						@Override
						public String getId() {
								return SharePointInput.this.inputId();
						}

						@Override
						public Map<String, Object> query() {
								return Collections.emptyMap();
						}
				};
		}
}
