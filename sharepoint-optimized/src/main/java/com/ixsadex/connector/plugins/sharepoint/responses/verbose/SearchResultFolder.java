/*
 * Binds the verbose paginated reply wrapper to Folder items, so a folder search deserializes into
 * a typed page.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.verbose;

import com.ixsadex.connector.plugins.sharepoint.responses.sp.Folder;

public class SearchResultFolder extends VerbosePaginationResponse<Folder> {

}
