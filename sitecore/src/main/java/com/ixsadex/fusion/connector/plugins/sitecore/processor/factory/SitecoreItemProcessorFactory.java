package com.ixsadex.fusion.connector.plugins.sitecore.processor.factory;

import com.ixsadex.fusion.connector.plugins.sitecore.model.SitecoreItem;
import com.ixsadex.fusion.connector.plugins.sitecore.processor.SitecoreItemProcessor;

/**
 * Assisted-inject factory of the processor for one item.
 */
public interface SitecoreItemProcessorFactory {
    SitecoreItemProcessor create(SitecoreItem item);
}
