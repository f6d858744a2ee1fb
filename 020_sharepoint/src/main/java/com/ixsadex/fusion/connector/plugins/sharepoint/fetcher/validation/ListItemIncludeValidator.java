/*
 * Applies per-item include rules. shouldFetch drops file items that fail the extension filter, and
 * folders when folders are not among the included object types. excludeModerationStatus reports
 * items whose moderation status falls outside the configured filter.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.validation;

import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver.ExtensionConfigFilterer;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.ListItem;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ListItemIncludeValidator {
	private final SharepointConfig config;
	private final ExtensionConfigFilterer extensionConfigFilterer;
	private final ObjectTypeValidator objectTypeValidator;

	@Inject
	public ListItemIncludeValidator(SharepointConfig config,
									ExtensionConfigFilterer extensionConfigFilterer,
									ObjectTypeValidator objectTypeValidator) {
		this.config = config;
		this.objectTypeValidator = objectTypeValidator;
		this.extensionConfigFilterer = extensionConfigFilterer;
	}

	public boolean shouldFetch(ListItem listItem) {
		// Boolean.TRUE.equals treats a null hasFile as false, so such an item falls through to the
		// folder check.
		if (Boolean.TRUE.equals(listItem.hasFile())) {
			// do not fetch if there is extension filter is applied and
			// the item doesn't have one of included extensions
			if (!extensionConfigFilterer.isIncluded(listItem.fileRef)) {
				logger.info("List item {} is outside of file extension filter. Skipping.", listItem.getFileRef());
				return false;
			}
		} else if (listItem.isFolder()) {
			if (!objectTypeValidator.shouldFetchTypeFolder()) {
				logger.info("Excluding item {} because it is a folder and folders are not in the included object types.", listItem.getFileRef());
				return false;
			}
		}

		return true;
	}

	public boolean excludeModerationStatus(ListItem listItem){
		// A null or empty filter disables this check. With a filter holding one status, any item
		// with a different status returns true. True here means exclude, the opposite sense of
		// shouldFetch.
		if (this.config.properties().moderationStatusFilter() != null
				&& !this.config.properties().moderationStatusFilter().isEmpty()
				&& !this.config.properties().moderationStatusFilter().contains(listItem.getModerationStatus())) {
			logger.info("List item {} has moderation status of {} which is not in the Moderation Status Filter", listItem.getFileRef(), listItem.getModerationStatus());
			return true;
		}
		return false;
	}
}
