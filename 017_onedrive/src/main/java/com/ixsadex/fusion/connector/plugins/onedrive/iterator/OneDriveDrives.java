/*
 * Pages through one user's drives from Microsoft Graph and turns each Drive into a OneDrive. The
 * delegate gives the first request builder and the function that runs a builder into a page, and
 * updatePagination then keeps the builder for the next page.
 */
package com.ixsadex.fusion.connector.plugins.onedrive.iterator;

import com.ixsadex.fusion.connector.msgraph.iterator.MsGraphIterator;
import com.ixsadex.fusion.connector.plugins.onedrive.delegate.OneDriveDelegate;
import com.ixsadex.fusion.connector.plugins.onedrive.model.OneDrive;
import com.microsoft.graph.models.extensions.Drive;
import com.microsoft.graph.requests.extensions.IDriveCollectionPage;
import com.microsoft.graph.requests.extensions.IDriveCollectionRequestBuilder;

import java.util.function.Function;

/**
 * Iterator to iterate over oneDrives. The drive ID's are required
 * to access the hierarchy of a user's OneDrive.
 *
 * @see OneDrive
 * @see Drive
 */
public class OneDriveDrives extends MsGraphIterator<OneDrive, Drive, IDriveCollectionRequestBuilder, IDriveCollectionPage> {

  /**
   * The userId is only used for the first request; later pages follow each response's next page.
   */
  public OneDriveDrives(OneDriveDelegate delegate, String userId) {
    super(
        delegate.getUserDrivesBuilder(userId),
        (Function<IDriveCollectionRequestBuilder, IDriveCollectionPage>) delegate::getUserDrives
    );
  }

  @Override
  protected void updatePagination(IDriveCollectionPage response) {
    nextRequestBuilder = response.getNextPage();
    // A null next page marks the last page and ends the iteration.
    hasNext = nextRequestBuilder != null;
  }

  @Override
  public OneDrive transform(Drive msObject) {
    return OneDrive.create(msObject);
  }
}
