/*
 * Lists all directory users lazily through getUsers, one page at a time as MsGraphIterator
 * exhausts the previous page, turning each User into an MsGraphUser with its raw fields.
 */
package com.ixsadex.fusion.connector.msgraph.iterator;

import com.ixsadex.fusion.connector.msgraph.delegate.MsGraphDelegate;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphUser;
import com.microsoft.graph.models.extensions.User;
import com.microsoft.graph.requests.extensions.IUserCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IUserCollectionPage;

/**
 * Iterates over the users of the directory.
 */
public class MsGraphUsers extends MsGraphIterator<MsGraphUser, User, IUserCollectionRequestBuilder, IUserCollectionPage>
{

  public MsGraphUsers(MsGraphDelegate delegate)
  {
    // A failing page request surfaces from hasNext or next, after any retries by the delegate.
    super(delegate.getUsersBuilder(), delegate::getUsers);
  }

  @Override
  public MsGraphUser transform(User msObject)
  {
    return MsGraphUser.create(msObject);
  }
}
