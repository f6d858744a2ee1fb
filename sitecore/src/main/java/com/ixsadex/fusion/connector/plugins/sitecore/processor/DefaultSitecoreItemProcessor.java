package com.ixsadex.fusion.connector.plugins.sitecore.processor;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.fusion.connector.plugins.sitecore.config.SitecoreConfig;
import com.ixsadex.fusion.connector.plugins.sitecore.model.SitecoreItem;
import com.ixsadex.fusion.connector.plugins.sitecore.processor.processors.SitecoreFieldProcessor;
import com.ixsadex.fusion.connector.plugins.sitecore.util.SitecoreConstants;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * Each field value goes through the processor bound to its field type, the "unknown" one for a type with none;
 * a null result leaves the field out. The item's properties are added when indexMetadata is on.
 */
public class DefaultSitecoreItemProcessor implements SitecoreItemProcessor {
    private final SitecoreItem item;
    private final Map<String, SitecoreFieldProcessor> fieldProcessors;
    private final SitecoreConfig config;

    @Inject
    public DefaultSitecoreItemProcessor(@Assisted SitecoreItem item, Map<String, SitecoreFieldProcessor> fieldProcessors,
                                        SitecoreConfig config) {
        this.item = item;
        this.fieldProcessors = fieldProcessors;
        this.config = config;
    }

    @Override
    public Map<String, Object> process() {
        Map<String, Object> document = new LinkedHashMap<>();
        if (!Boolean.FALSE.equals(config.properties().indexMetadata())) {
            document.putAll(item.getProperties());
        }
        item.getFields().forEach((name, value) -> {
            SitecoreFieldProcessor processor = fieldProcessors.getOrDefault(item.getFieldType(name),
                    fieldProcessors.get(SitecoreConstants.UNKNOWN_FIELD_TYPE));
            Object processed = processor.process(value == null ? null : value.toString());
            if (processed != null) {
                document.put(name, processed);
            }
        });
        return document;
    }
}
