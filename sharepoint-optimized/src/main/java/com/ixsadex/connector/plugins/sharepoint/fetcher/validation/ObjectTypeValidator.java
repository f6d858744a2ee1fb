/*
 * Answers, for four SharePoint object kinds, whether the configured object types allow fetching
 * them; an empty or missing setting allows all four.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.validation;

import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.type.SharepointObjectType;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectTypeValidator {
    private static final Logger logger = LoggerFactory.getLogger(ObjectTypeValidator.class);

    private final List<SharepointObjectType> includedObjectTypes;

    @Inject
    public ObjectTypeValidator(SharepointConfig config) {
        // A null setting is treated as an empty list, so the stream below always has a source.
        List<String> included = (config.properties().includedObjectTypes() == null) ? Collections.emptyList() :
                config.properties().includedObjectTypes();
        // Names are upper-cased and then matched with valueOf, so "list" becomes LIST; an unknown
        // name throws IllegalArgumentException at construction.
        this.includedObjectTypes = included.stream().map(includedType ->
                SharepointObjectType.valueOf(StringUtils.upperCase(includedType)))
                .collect(Collectors.toList());
    }

    /**
     * With includedObjectTypes = [LIST], this returns true while the item, folder and attachment
     * checks return false.
     */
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
