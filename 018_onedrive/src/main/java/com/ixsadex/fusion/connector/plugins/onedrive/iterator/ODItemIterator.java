package com.ixsadex.fusion.connector.plugins.onedrive.iterator;

import com.google.common.base.Strings;
import com.ixsadex.fusion.connector.plugins.onedrive.client.OneDriveClient;
import com.ixsadex.fusion.connector.plugins.onedrive.client.delegate.MSGraphDelegate;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODDriveItem;
import com.microsoft.graph.models.extensions.DriveItem;
import com.microsoft.graph.requests.extensions.IDriveItemDeltaCollectionPage;
import com.microsoft.graph.requests.extensions.IDriveItemDeltaCollectionRequestBuilder;

/**
 * Iterator for DriveItem Entity
 */
public class ODItemIterator extends ODBaseIterator<ODDriveItem, DriveItem, IDriveItemDeltaCollectionRequestBuilder, IDriveItemDeltaCollectionPage> {

	/**
	 * Kept with driveId so that a request builder can be rebuilt from each delta link.
	 */
	private MSGraphDelegate graphClient;

	private String driveId;

	public ODItemIterator(MSGraphDelegate graphClient, String driveId, Long requestsWaitTime, OneDriveClient oneDriveClient) {
		super(graphClient.getDriveItemsBuilder(driveId), graphClient::getDriveItems, requestsWaitTime, oneDriveClient);
		this.graphClient = graphClient;
		this.driveId = driveId;
	}

	/**
	 * Uses the page's delta link rather than getNextPage. The iteration continues only while a
	 * non-empty delta link is returned, and a null or empty link ends it.
	 */
	@Override
	protected void updatePagination(IDriveItemDeltaCollectionPage response) {
		String nextDeltaLink = response.deltaLink();
		if (!Strings.isNullOrEmpty(nextDeltaLink)) {
			this.hasNext = true;
			// The next request targets the same drive, driven by the returned link.
			this.nextRequestBuilder = graphClient.getDriveItemsBuilder(driveId, nextDeltaLink);
		} else {
			this.hasNext = false;
		}
	}

	@Override
	public ODDriveItem transform(DriveItem msObject) {
		return ODDriveItem.create(msObject);
	}
}
