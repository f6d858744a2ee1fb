/*
 * Decides whether one SharePoint list item is left out of fetching, and answers with the first
 * rule that excludes it. Items with a file are judged by the extension filter on their file ref.
 * Other items that are folders are judged by whether folders are a fetched object type. Any item
 * still in play is then judged by the configured moderation statuses, and each exclusion is logged
 * at info before its reason is returned.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.validation;

import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.ExtensionConfigFilterer;
import com.ixsadex.connector.plugins.sharepoint.helper.SkipReason;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ListItem;

import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListItemIncludeValidator {

    private static final Logger logger = LoggerFactory.getLogger(ListItemIncludeValidator.class);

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

    /**
     * Reports which rule excludes this list item, or empty when no rule does. Files are checked
     * against the extension filter and folders against the included object types; the moderation
     * status filter is checked last.
     */
    public Optional<SkipReason> skipReason(final ListItem listItem) {
        // Boolean.TRUE.equals treats a null hasFile as not a file, so such an item goes on to the
        // folder check instead of failing on unboxing.
        if (Boolean.TRUE.equals(listItem.hasFile())) {
            // A file is judged only by its extension here and never by the folder rule; a file
            // that passes goes on to the moderation check.
            if (!extensionConfigFilterer.isIncluded(listItem.getFileRef())) {
                logger.info("List item {} is outside of file extension filter. Skipping.", listItem.getFileRef());
                return Optional.of(SkipReason.EXTENSION);
            }
        } else if (listItem.isFolder() && !objectTypeValidator.shouldFetchTypeFolder()) {
            logger.info("Excluding item {} because it is a folder and folders are not in the included object types.", listItem.getFileRef());
            return Optional.of(SkipReason.FOLDER);
        }

        return excludeModerationStatus(listItem) ? Optional.of(SkipReason.MODERATION) : Optional.empty();
    }

    private boolean excludeModerationStatus(final ListItem listItem) {
        // A null or empty filter turns moderation filtering off, so every item passes this check.
        if (config.properties().moderationStatusFilter() == null || config.properties().moderationStatusFilter().isEmpty()) {
            return false;
        }

        Integer moderationStatus = listItem.getModerationStatus();
        // Once a filter is set, an item with no moderation status is excluded too, because null
        // cannot match a listed value; e.g. filter {0} and status 2 also excludes.
        if (moderationStatus == null || !config.properties().moderationStatusFilter().contains(moderationStatus)) {
            logger.info("List item {} has moderation status of {} which is not in the Moderation Status Filter", listItem.getFileRef(), moderationStatus);
            return true;
        }
        return false;
    }

}
