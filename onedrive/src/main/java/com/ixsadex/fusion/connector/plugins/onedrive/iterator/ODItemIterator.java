package com.ixsadex.fusion.connector.plugins.onedrive.iterator;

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

	public ODItemIterator(MSGraphDelegate graphClient, String driveId, Long requestsWaitTime, OneDriveClient oneDriveClient) {
		super(graphClient.getDriveItemsBuilder(driveId), graphClient::getDriveItems, requestsWaitTime, oneDriveClient);
	}

	/**
	 * Follows the page's next link. The iteration continues only while a next link is returned;
	 * a page carrying only a delta link is the last page and ends it.
	 */
	@Override
	protected void updatePagination(IDriveItemDeltaCollectionPage response) {
		IDriveItemDeltaCollectionRequestBuilder nextPage = response.getNextPage();
		if (nextPage != null) {
			this.hasNext = true;
			// The next request targets the same drive, driven by the returned link.
			this.nextRequestBuilder = nextPage;
		} else {
			this.hasNext = false;
		}
	}

	@Override
	public ODDriveItem transform(DriveItem msObject) {
		return ODDriveItem.create(msObject);
	}
}
