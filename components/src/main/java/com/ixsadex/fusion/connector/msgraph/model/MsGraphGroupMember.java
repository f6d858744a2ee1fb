package com.ixsadex.fusion.connector.msgraph.model;

import com.microsoft.graph.models.extensions.DirectoryObject;

/**
 * A direct member of a group: a user, a group or another directory object.
 */
public class MsGraphGroupMember extends MsGraphObject
{

  public MsGraphGroupMember(String id)
  {
    super(id);
  }

  public static MsGraphGroupMember create(DirectoryObject msObject)
  {
    return withFields(new MsGraphGroupMember(msObject.id), msObject);
  }
}
