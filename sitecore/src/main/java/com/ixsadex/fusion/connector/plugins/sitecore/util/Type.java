/*
 * Kinds of fetched item; SitecoreUtils.getType maps metadata names onto these and falls back to
 * UNKNOWN.
 */
package com.ixsadex.fusion.connector.plugins.sitecore.util;

public enum Type {

    INITIAL_ITEM,
    ITEM,
    MEDIA_ITEM,
    UNKNOWN;

}
