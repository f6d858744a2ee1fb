package com.ixsadex.fusion.connector.msgraph.model;

import com.microsoft.graph.models.extensions.Group;

/**
 * A group of the directory, with fields such as displayName and onPremisesSecurityIdentifier.
 */
public class MsGraphGroup extends MsGraphObject
{

  public MsGraphGroup(String id)
  {
    super(id);
  }

  public static MsGraphGroup create(Group msObject)
  {
    return withFields(new MsGraphGroup(msObject.id), msObject);
  }
}
