/*
 * Lists a group's direct members lazily: the constructor only builds the members request, and
 * MsGraphIterator calls getMembersByGroup for the first page and for each next-page builder,
 * turning every directory object into an MsGraphGroupMember.
 */
package com.ixsadex.fusion.connector.msgraph.iterator;

import com.ixsadex.fusion.connector.msgraph.delegate.MsGraphDelegate;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphGroupMember;
import com.microsoft.graph.models.extensions.DirectoryObject;
import com.microsoft.graph.requests.extensions.IDirectoryObjectCollectionWithReferencesRequestBuilder;
import com.microsoft.graph.requests.extensions.IDirectoryObjectCollectionWithReferencesPage;

/**
 * Iterates over the direct members (users, groups, devices) of a group.
 */
public class MsGraphGroupMembers extends MsGraphIterator<MsGraphGroupMember, DirectoryObject, IDirectoryObjectCollectionWithReferencesRequestBuilder, IDirectoryObjectCollectionWithReferencesPage>
{

  public MsGraphGroupMembers(MsGraphDelegate delegate, String groupId)
  {
    super(delegate.getMembersByGroupBuilder(groupId), delegate::getMembersByGroup);
  }

  @Override
  public MsGraphGroupMember transform(DirectoryObject msObject)
  {
    // Copies all raw JSON properties of the object into the model's fields.
    return MsGraphGroupMember.create(msObject);
  }
}
