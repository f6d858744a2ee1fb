/*
 * Pages through the members of the group with the given id, converting each Graph DirectoryObject
 * into an ODGroupMember; ODBaseIterator performs the requests, the waiting and the token refresh.
 */
package com.ixsadex.fusion.connector.plugins.onedrive.iterator;

import com.ixsadex.fusion.connector.plugins.onedrive.client.OneDriveClient;
import com.ixsadex.fusion.connector.plugins.onedrive.client.delegate.MSGraphDelegate;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODGroupMember;
import com.microsoft.graph.models.extensions.DirectoryObject;
import com.microsoft.graph.requests.extensions.IDirectoryObjectCollectionWithReferencesPage;
import com.microsoft.graph.requests.extensions.IDirectoryObjectCollectionWithReferencesRequestBuilder;

/**
 * Iterator for Group Members
 */
public class ODGroupMembersIterator extends ODBaseIterator<ODGroupMember, DirectoryObject, IDirectoryObjectCollectionWithReferencesRequestBuilder, IDirectoryObjectCollectionWithReferencesPage> {

	public ODGroupMembersIterator(MSGraphDelegate graphClient, String id, Long requestsWaitTime, OneDriveClient oneDriveClient) {
		// The first-page builder and the request function both come from the delegate's
		// group-member calls and use the same id.
		super(graphClient.getMembersByGroupBuilder(id), graphClient::getMembersByGroup, requestsWaitTime, oneDriveClient);
	}

	@Override
	protected void updatePagination(IDirectoryObjectCollectionWithReferencesPage response) {
		// A null next page on the last page makes hasNext false, so the following computeNext ends
		// the iteration without using the null builder.
		nextRequestBuilder = response.getNextPage();
		hasNext = nextRequestBuilder != null;
	}

	@Override
	public ODGroupMember transform(DirectoryObject msObject) {
		// Runs on the callback thread once for each object on a page.
		return ODGroupMember.create(msObject);
	}
}
