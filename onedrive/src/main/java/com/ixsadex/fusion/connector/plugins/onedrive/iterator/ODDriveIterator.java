/*
 * Pages through the drives of the user given by userId, converting each Graph Drive into an
 * ODDrive, with requests, waiting and token refresh inherited from ODBaseIterator.
 */
package com.ixsadex.fusion.connector.plugins.onedrive.iterator;

import com.ixsadex.fusion.connector.plugins.onedrive.client.OneDriveClient;
import com.ixsadex.fusion.connector.plugins.onedrive.client.delegate.MSGraphDelegate;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODDrive;
import com.microsoft.graph.models.extensions.Drive;
import com.microsoft.graph.requests.extensions.IDriveCollectionPage;
import com.microsoft.graph.requests.extensions.IDriveCollectionRequestBuilder;

/**
 * Iterator for Drive Entity
 */
public class ODDriveIterator extends ODBaseIterator<ODDrive, Drive, IDriveCollectionRequestBuilder, IDriveCollectionPage> {

    public ODDriveIterator(MSGraphDelegate graphClient, String userId, Long requestsWaitTime, OneDriveClient oneDriveClient) {
        // The delegate supplies both the first-page builder and the call that sends a builder's
        // request.
        super(graphClient.getUserDrivesBuilder(userId), graphClient::getUserDrives, requestsWaitTime, oneDriveClient);
    }

    @Override
    protected void updatePagination(IDriveCollectionPage response) {
        // getNextPage is null on the last page, which clears hasNext; computeNext then ends before
        // the null builder is ever sent.
        nextRequestBuilder = response.getNextPage();
        hasNext = nextRequestBuilder != null;
    }

    @Override
    public ODDrive transform(Drive msObject) {
        return ODDrive.create(msObject);
    }
}
