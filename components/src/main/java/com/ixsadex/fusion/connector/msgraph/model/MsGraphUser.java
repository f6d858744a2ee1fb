/*
 * Wraps a Microsoft Graph SDK User as an MsGraphObject that is keyed by the user's id.
 */
package com.ixsadex.fusion.connector.msgraph.model;

import com.microsoft.graph.models.extensions.User;

/**
 * A user of the directory.
 */
public class MsGraphUser extends MsGraphObject
{

  public MsGraphUser(String id)
  {
    super(id);
  }

  /**
   * Reads msObject.id first, so msObject must not be null, then hands the new wrapper and the SDK
   * object to withFields and returns what it returns.
   */
  public static MsGraphUser create(User msObject)
  {
    return withFields(new MsGraphUser(msObject.id), msObject);
  }
}
