/*
 * Pages through the groups returned by the delegate, converting each Graph Group into an ODGroup,
 * while ODBaseIterator handles requests and waiting.
 */
package com.ixsadex.fusion.connector.plugins.onedrive.iterator;

import com.ixsadex.fusion.connector.plugins.onedrive.client.OneDriveClient;
import com.ixsadex.fusion.connector.plugins.onedrive.client.delegate.MSGraphDelegate;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODGroup;
import com.microsoft.graph.models.extensions.Group;
import com.microsoft.graph.requests.extensions.IGroupCollectionPage;
import com.microsoft.graph.requests.extensions.IGroupCollectionRequestBuilder;

/**
 * Iterator for Group
 */
public class ODGroupsIterator extends ODBaseIterator<ODGroup, Group, IGroupCollectionRequestBuilder, IGroupCollectionPage> {

	public ODGroupsIterator(MSGraphDelegate graphClient, Long requestsWaitTime, OneDriveClient oneDriveClient) {
		// No id is needed, because the delegate builds the first-page request itself.
		super(graphClient.getGroupsBuilder(), graphClient::getGroups, requestsWaitTime, oneDriveClient);
	}

	@Override
	protected void updatePagination(IGroupCollectionPage response) {
		// The next link decides whether to continue: null ends the iteration after this page.
		nextRequestBuilder = response.getNextPage();
		hasNext = nextRequestBuilder != null;
	}

	@Override
	public ODGroup transform(Group msObject) {
		return ODGroup.create(msObject);
	}
}
