/*
 * Filters SharePoint lists before fetching. The constructor turns the configured base-type names
 * into ListBaseTypes values. shouldFetch rejects a list flagged by noIndex or noCrawl, or one
 * whose base type is outside that set, and logs why.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.validation;

import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.ListBaseTypes;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.SPList;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class ListIncludeValidator {
	private final SharepointConfig config;
	private final Set<ListBaseTypes> listBaseTypes = new HashSet<>();

	@Inject
	public ListIncludeValidator(SharepointConfig config) {
		this.config = config;
		// Names are upper-cased before valueOf, so lower- or mixed-case names in the config match
		// the enum constants. An unknown name throws IllegalArgumentException and aborts
		// construction.
		for (String baseTypeStr : config.properties().includedListBaseTypes()) {
			listBaseTypes.add(ListBaseTypes.valueOf(StringUtils.upperCase(baseTypeStr)));
		}
	}

	public boolean shouldFetch(SPList spList) {
		if (spList.noIndex()) {
			logger.info("List {} has NoCrawl=True therefore this will not be fetched.", spList.listRelativePath());
			return false;
		}
		if (spList.noCrawl()) {
			logger.info("List {} is hidden or catalog", spList.listRelativePath());
			return false;
		}
		if (!isIncludedListBaseType(spList)) {
			logger.info("List {} has base type {} outside of included list base types {}. Skipping.", spList.listRelativePath(), spList.baseType, config.properties().includedListBaseTypes());
			return false;
		}

		return true;
	}

	private boolean isIncludedListBaseType(SPList list) {
		// An empty configured set means every base type is accepted.
		return listBaseTypes.isEmpty() || listBaseTypes.contains(list.getBaseTypes());
	}
}
