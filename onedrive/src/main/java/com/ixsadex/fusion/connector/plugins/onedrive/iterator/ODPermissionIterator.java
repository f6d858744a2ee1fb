/*
 * Pages through the permissions of the object identified by driveId and id, converting each Graph
 * Permission into an ODPermission; ODBaseIterator handles the request, the wait and the token
 * refresh.
 */
package com.ixsadex.fusion.connector.plugins.onedrive.iterator;

import com.ixsadex.fusion.connector.plugins.onedrive.client.OneDriveClient;
import com.ixsadex.fusion.connector.plugins.onedrive.client.delegate.MSGraphDelegate;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODPermission;
import com.microsoft.graph.models.extensions.Permission;
import com.microsoft.graph.requests.extensions.IPermissionCollectionPage;
import com.microsoft.graph.requests.extensions.IPermissionCollectionRequestBuilder;

/**
 * Iterator for Permission
 */
public class ODPermissionIterator extends ODBaseIterator<ODPermission, Permission, IPermissionCollectionRequestBuilder, IPermissionCollectionPage> {

	public ODPermissionIterator(MSGraphDelegate graphClient, String driveId, String id, Long requestsWaitTime, OneDriveClient oneDriveClient) {
		// Both ids go only into the first builder; later pages follow the next links carried by
		// the responses.
		super(graphClient.getPermissionsBuilder(driveId, id), graphClient::getPermissions, requestsWaitTime, oneDriveClient);
	}

	@Override
	protected void updatePagination(IPermissionCollectionPage response) {
		// A null next page ends the iteration after this page's permissions are returned.
		nextRequestBuilder = response.getNextPage();
		hasNext = nextRequestBuilder != null;
	}

	@Override
	public ODPermission transform(Permission msObject) {
		return ODPermission.create(msObject);
	}
}
