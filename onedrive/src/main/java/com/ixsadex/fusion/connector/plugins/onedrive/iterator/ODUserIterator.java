/*
 * Pages through the users returned by the delegate, converting each Graph User into an ODUser,
 * with requests and waiting done by ODBaseIterator.
 */
package com.ixsadex.fusion.connector.plugins.onedrive.iterator;

import com.ixsadex.fusion.connector.plugins.onedrive.client.OneDriveClient;
import com.ixsadex.fusion.connector.plugins.onedrive.client.delegate.MSGraphDelegate;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODUser;
import com.microsoft.graph.models.extensions.User;
import com.microsoft.graph.requests.extensions.IUserCollectionPage;
import com.microsoft.graph.requests.extensions.IUserCollectionRequestBuilder;

/**
 * Iterator for User Entity
 */
public class ODUserIterator extends ODBaseIterator<ODUser, User, IUserCollectionRequestBuilder, IUserCollectionPage>  {

	public ODUserIterator(MSGraphDelegate graphClient, Long requestsWaitTime, OneDriveClient oneDriveClient) {
		// The first-page builder needs no id; later pages come from each response's next link.
		super(graphClient.getUsersBuilder(), graphClient::getUsers, requestsWaitTime, oneDriveClient);
	}

	@Override
	protected void updatePagination(IUserCollectionPage response) {
		// A null next link clears hasNext, so computeNext stops before sending another request.
		nextRequestBuilder = response.getNextPage();
		hasNext = nextRequestBuilder != null;
	}

	@Override
	public ODUser transform(User msObject) {
		return ODUser.create(msObject);
	}
}
