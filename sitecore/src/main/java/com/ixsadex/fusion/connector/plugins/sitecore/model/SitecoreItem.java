package com.ixsadex.fusion.connector.plugins.sitecore.model;

import com.ixsadex.fusion.connector.plugins.sitecore.util.SitecoreConstants;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One item as the SSC item API returns it: its properties (ItemID, ItemPath, HasChildren, ...) and its field
 * values. Which keys are fields, and their types, comes under "metadata" when the request includes metadata.
 */
public class SitecoreItem {
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private final Map<String, Object> fields = new LinkedHashMap<>();
    private final Map<String, String> fieldTypes = new LinkedHashMap<>();
    private final Long contentLength;

    private SitecoreItem(Object contentLength) {
        this.contentLength = contentLength instanceof Number && ((Number) contentLength).longValue() >= 0
                ? ((Number) contentLength).longValue() : null;
    }

    /**
     * headers may hold the response's ContentLength, the item's size when it has no Size field.
     */
    @SuppressWarnings("unchecked")
    public static SitecoreItem transform(Map<String, Object> json, Map<String, Object> headers) {
        SitecoreItem item = new SitecoreItem(headers.get(SitecoreConstants.ITEM_CONTENT_LENGTH));
        Map<String, Map<String, Object>> metadata = (Map<String, Map<String, Object>>)
                json.getOrDefault(SitecoreConstants.METADATA_FIELD, Collections.emptyMap());
        json.forEach((key, value) -> {
            if (metadata.containsKey(key)) {
                item.fields.put(key, value);
                item.fieldTypes.put(key, String.valueOf(metadata.get(key).get(SitecoreConstants.TYPE_FIELD)));
            } else if (!SitecoreConstants.METADATA_FIELD.equals(key)) {
                item.properties.put(key, value);
            }
        });
        return item;
    }

    /**
     * Lower-cased, as the incremental query's ids are.
     */
    public String getItemId() {
        Object itemId = properties.get(SitecoreConstants.ITEM_ID);
        return itemId == null ? null : itemId.toString().toLowerCase();
    }

    public String getItemPath() {
        return (String) properties.get(SitecoreConstants.ITEM_PATH_FIELD);
    }

    public boolean hasChildren() {
        return Boolean.parseBoolean(String.valueOf(properties.get(SitecoreConstants.HAS_CHILDREN)));
    }

    public String getDisplayName() {
        return (String) properties.get(SitecoreConstants.ITEM_DISPLAY_NAME);
    }

    public String getMediaItemURL() {
        return (String) properties.get(SitecoreConstants.ITEM_MEDIA_URL_FIELD);
    }

    public String getExtension() {
        return (String) fields.get(SitecoreConstants.ITEM_EXTENSION);
    }

    public String getMimeType() {
        return (String) fields.get(SitecoreConstants.ITEM_MIME_TYPE);
    }

    /**
     * The media Size field, else the response's content length; null when neither is known.
     */
    public Long getSize() {
        Object size = fields.get(SitecoreConstants.ITEM_SIZE);
        return size == null || size.toString().isEmpty() ? contentLength : Long.valueOf(size.toString());
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public String getFieldType(String fieldName) {
        return fieldTypes.getOrDefault(fieldName, SitecoreConstants.UNKNOWN_FIELD_TYPE);
    }
}
