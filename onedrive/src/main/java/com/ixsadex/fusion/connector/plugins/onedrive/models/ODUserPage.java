package com.ixsadex.fusion.connector.plugins.onedrive.models;

/**
 * ODUserPage is a representation of one page of Users, containing the elements and the nextLink.
 */
public class ODUserPage extends ODPage<ODUser> {
}
