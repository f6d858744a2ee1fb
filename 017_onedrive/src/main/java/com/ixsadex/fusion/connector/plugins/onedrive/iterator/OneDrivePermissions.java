/*
 * Pages through the permissions of one drive item from Microsoft Graph and turns each Permission
 * into a OneDrivePermission. The delegate supplies the first request builder for the drive and
 * item pair and the function that runs a builder into a page, and updatePagination keeps the
 * builder for the following page.
 */
package com.ixsadex.fusion.connector.plugins.onedrive.iterator;

import com.ixsadex.fusion.connector.msgraph.iterator.MsGraphIterator;
import com.ixsadex.fusion.connector.plugins.onedrive.delegate.OneDriveDelegate;
import com.ixsadex.fusion.connector.plugins.onedrive.model.OneDrivePermission;
import com.microsoft.graph.models.extensions.Permission;
import com.microsoft.graph.requests.extensions.IPermissionCollectionPage;
import com.microsoft.graph.requests.extensions.IPermissionCollectionRequestBuilder;

import java.util.function.Function;

/**
 * Iterator for Permissions in OneDrive. The Permissions are needed to restrict the
 * access to certain DriveItems in OneDrive.
 *
 * @see OneDrivePermission
 * @see Permission
 */
public class OneDrivePermissions
    extends MsGraphIterator<OneDrivePermission, Permission, IPermissionCollectionRequestBuilder, IPermissionCollectionPage> {


  /**
   * Both driveId and itemId are needed to address the item; they are only used for the first
   * request.
   */
  public OneDrivePermissions(OneDriveDelegate delegate, String driveId, String itemId) {
    super(
        delegate.getPermissionsBuilder(driveId, itemId),
        (Function<IPermissionCollectionRequestBuilder, IPermissionCollectionPage>) delegate::getPermissions
    );
  }

  @Override
  protected void updatePagination(IPermissionCollectionPage response) {
    nextRequestBuilder = response.getNextPage();
    // A null next page marks the last page, so hasNext becomes false.
    hasNext = nextRequestBuilder != null;
  }

  @Override
  public OneDrivePermission transform(Permission msObject) {
    return OneDrivePermission.create(msObject);
  }
}
