/*
 * Lists all directory groups lazily; MsGraphIterator requests a page through getGroups only when
 * the previous page's groups are used up, and each Group becomes an MsGraphGroup.
 */
package com.ixsadex.fusion.connector.msgraph.iterator;

import com.ixsadex.fusion.connector.msgraph.delegate.MsGraphDelegate;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphGroup;
import com.microsoft.graph.models.extensions.Group;
import com.microsoft.graph.requests.extensions.IGroupCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IGroupCollectionPage;

/**
 * Iterates over the groups of the directory.
 */
public class MsGraphGroups extends MsGraphIterator<MsGraphGroup, Group, IGroupCollectionRequestBuilder, IGroupCollectionPage>
{

  public MsGraphGroups(MsGraphDelegate delegate)
  {
    // Builds the first page's request without calling Graph.
    super(delegate.getGroupsBuilder(), delegate::getGroups);
  }

  @Override
  public MsGraphGroup transform(Group msObject)
  {
    return MsGraphGroup.create(msObject);
  }
}
