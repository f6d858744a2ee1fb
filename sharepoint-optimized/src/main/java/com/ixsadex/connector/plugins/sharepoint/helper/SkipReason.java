/*
 * Fixed set of reasons an item is skipped, each with a lowercase string key exposed through key().
 */
package com.ixsadex.connector.plugins.sharepoint.helper;

public enum SkipReason {
    REGEX("regex"),
    EXTENSION("extension"),
    FOLDER("folder"),
    MODERATION("moderation");

    private final String key;

    SkipReason(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }
}
