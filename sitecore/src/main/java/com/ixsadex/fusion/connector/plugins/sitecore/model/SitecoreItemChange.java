/*
 * Holds one row of the incremental query as five final values set once in the constructor. Only
 * the id and the action are read back; toString prints all five.
 */
package com.ixsadex.fusion.connector.plugins.sitecore.model;

import java.time.OffsetDateTime;

/**
 * One row of the incremental query: an item changed under a path since the last fetch.
 */
public class SitecoreItemChange {
    private final String itemId;
    private final String itemPath;
    private final String name;
    private final SitecoreChangeAction action;
    private final OffsetDateTime date;

    public SitecoreItemChange(String itemId, String itemPath, String name, SitecoreChangeAction action, OffsetDateTime date) {
        this.itemId = itemId;
        this.itemPath = itemPath;
        this.name = name;
        this.action = action;
        this.date = date;
    }

    public String getItemId() {
        return itemId;
    }

    public SitecoreChangeAction getAction() {
        return action;
    }

    @Override
    public String toString() {
        // For action Deleted, id "abc", path "/a" and name "n", this gives "Deleted [abc, /a, n]
        // at " followed by the date; a null field prints as "null".
        return String.format("%s [%s, %s, %s] at %s", action, itemId, itemPath, name, date);
    }
}
