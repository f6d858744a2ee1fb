/*
 * Lists what a user is a direct member of, one page per getMemberOf call made by MsGraphIterator
 * as earlier pages run out, turning each directory object into an MsGraphMember.
 */
package com.ixsadex.fusion.connector.msgraph.iterator;

import com.ixsadex.fusion.connector.msgraph.delegate.MsGraphDelegate;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphMember;
import com.microsoft.graph.models.extensions.DirectoryObject;
import com.microsoft.graph.requests.extensions.IDirectoryObjectCollectionWithReferencesRequestBuilder;
import com.microsoft.graph.requests.extensions.IDirectoryObjectCollectionWithReferencesPage;

/**
 * Iterates over the groups and roles a user is a direct member of.
 */
public class MsGraphMembers extends MsGraphIterator<MsGraphMember, DirectoryObject, IDirectoryObjectCollectionWithReferencesRequestBuilder, IDirectoryObjectCollectionWithReferencesPage>
{

  public MsGraphMembers(MsGraphDelegate delegate, String userId)
  {
    // The user id only scopes the request built here; no Graph call happens until the first
    // hasNext or next.
    super(delegate.getMemberOfBuilder(userId), delegate::getMemberOf);
  }

  @Override
  public MsGraphMember transform(DirectoryObject msObject)
  {
    return MsGraphMember.create(msObject);
  }
}
