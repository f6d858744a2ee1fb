/*
 * Filters SharePoint lists before fetching, applying three checks in order and logging the reason
 * for the first one that rejects a list. Allowed base types are parsed once from configuration in
 * the constructor.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.validation;

import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ListBaseTypes;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.SPList;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListIncludeValidator {
    private static final Logger logger = LoggerFactory.getLogger(ListIncludeValidator.class);

    private final SharepointConfig config;
    /**
     * Empty means every base type is accepted.
     */
    private final Set<ListBaseTypes> listBaseTypes = new HashSet<>();

    @Inject
    public ListIncludeValidator(SharepointConfig config) {
        this.config = config;
        // Each configured name is upper-cased before ListBaseTypes.valueOf, so matching ignores
        // case; an unknown name throws IllegalArgumentException and stops construction.
        for (String baseTypeStr : config.properties().includedListBaseTypes()) {
            listBaseTypes.add(ListBaseTypes.valueOf(StringUtils.upperCase(baseTypeStr)));
        }
    }

    /**
     * A filter which eliminates a list from being fetched if the NoCrawl flag is true, the list is hidden
     * or a catalog, or its base type is outside of the included list base types.
     */
    public boolean shouldFetch(SPList spList) {
        // The checks return at the first failure, so a list that fails several checks is logged
        // only once, under the earliest one.
        if (spList.noIndex()) {
            logger.info("List {} has NoCrawl=True therefore this will not be fetched.", spList.listRelativePath());
            return false;
        }
        if (spList.noCrawl()) {
            logger.info("List {} is hidden or catalog", spList.listRelativePath());
            return false;
        }
        // The message prints the configured strings as written, not the parsed enum values.
        if (!this.isIncludedListBaseType(spList)) {
            logger.info(
                    "List {} has base type {} outside of included list base types {}. Skipping.",
                    spList.listRelativePath(), spList.baseType, config.properties().includedListBaseTypes());
            return false;
        }
        return true;
    }


    private boolean isIncludedListBaseType(SPList list) {
        return listBaseTypes.isEmpty() || listBaseTypes.contains(list.getBaseTypes());
    }

}
