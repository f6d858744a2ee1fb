package com.ixsadex.fusion.connector.plugins.sitecore.model;

/**
 * The Action values of the publish queue rows the incremental query returns, spelled as stored.
 */
public enum SitecoreChangeAction {
    Created,
    Saved,
    VersionAdded,
    VersionRemoved,
    Deleted
}
