/*
 * Pages through the directory objects returned by the delegate's memberOf request for the given id
 * and turns each into an ODMember; it shares its page and builder types with
 * ODGroupMembersIterator but converts to a different model.
 */
package com.ixsadex.fusion.connector.plugins.onedrive.iterator;

import com.ixsadex.fusion.connector.plugins.onedrive.client.OneDriveClient;
import com.ixsadex.fusion.connector.plugins.onedrive.client.delegate.MSGraphDelegate;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODMember;
import com.microsoft.graph.models.extensions.DirectoryObject;
import com.microsoft.graph.requests.extensions.IDirectoryObjectCollectionWithReferencesPage;
import com.microsoft.graph.requests.extensions.IDirectoryObjectCollectionWithReferencesRequestBuilder;

/**
 * Iterator for Member
 */
public class ODMemberOfIterator extends ODBaseIterator<ODMember, DirectoryObject, IDirectoryObjectCollectionWithReferencesRequestBuilder, IDirectoryObjectCollectionWithReferencesPage>{

	public ODMemberOfIterator(MSGraphDelegate delegate, String id, Long requestsWaitTime, OneDriveClient oneDriveClient) {
		// Only the delegate calls and the target model differ from the group-member iterator.
		super(delegate.getMemberOfBuilder(id), delegate::getMemberOf, requestsWaitTime, oneDriveClient);
	}

	@Override
	protected void updatePagination(IDirectoryObjectCollectionWithReferencesPage response) {
		// When no next page is returned, hasNext turns false, and the next computeNext returns end
		// of data without another request.
		nextRequestBuilder = response.getNextPage();
		hasNext = nextRequestBuilder != null;
	}

	@Override
	public ODMember transform(DirectoryObject msObject) {
		return ODMember.create(msObject);
	}
}
