/*
 * Reads the configured included object types once and answers, for each SharepointObjectType,
 * whether that kind of object should be fetched. Each shouldFetchType method returns true when no
 * types are configured or when its own type is in the list.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.validation;

import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class ObjectTypeValidator {
	private final List<SharepointObjectType> includedObjectTypes;

	@Inject
	public ObjectTypeValidator(SharepointConfig config) {
		// A null setting is treated like an empty one, which makes every shouldFetchType method
		// return true.
		List<String> included = config.properties().includedObjectTypes() == null ? Collections.emptyList() : config.properties().includedObjectTypes();
		this.includedObjectTypes =
				included.stream()
						.map(includedType -> SharepointObjectType.valueOf(StringUtils.upperCase(includedType)))
						.collect(Collectors.toList());
	}

	public boolean shouldFetchTypeList() {
		return includedObjectTypes.isEmpty() || includedObjectTypes.contains(SharepointObjectType.LIST);
	}

	public boolean shouldFetchTypeItem() {
		return includedObjectTypes.isEmpty() || includedObjectTypes.contains(SharepointObjectType.LIST_ITEM);
	}

	public boolean shouldFetchTypeFolder() {
		return includedObjectTypes.isEmpty() || includedObjectTypes.contains(SharepointObjectType.FOLDER);
	}

	public boolean shouldFetchTypeAttachment() {
		return includedObjectTypes.isEmpty() || includedObjectTypes.contains(SharepointObjectType.ATTACHMENT);
	}
}
