package com.ixsadex.fusion.connector.plugins.onedrive.models;

/**
 * DriveItemPage is a representation of one page of DriveItems (retrieved from MS api),
 * containing the elements, the nextLink and deltatLink
 *
 */
public class ODDriveItemPage extends ODPage<ODDriveItem> {
}
