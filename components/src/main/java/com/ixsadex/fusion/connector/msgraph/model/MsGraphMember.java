package com.ixsadex.fusion.connector.msgraph.model;

import com.microsoft.graph.models.extensions.DirectoryObject;

/**
 * A directory object (a group or a role) that a user is a direct member of.
 */
public class MsGraphMember extends MsGraphObject
{

  public MsGraphMember(String id)
  {
    super(id);
  }

  public static MsGraphMember create(DirectoryObject msObject)
  {
    return withFields(new MsGraphMember(msObject.id), msObject);
  }
}
