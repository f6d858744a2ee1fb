package com.ixsadex.fusion.connector.msgraph.client;

import com.ixsadex.fusion.connector.msgraph.delegate.MsGraphDelegate;
import com.ixsadex.fusion.connector.msgraph.iterator.MsGraphGroupMembers;
import com.ixsadex.fusion.connector.msgraph.iterator.MsGraphGroups;
import com.ixsadex.fusion.connector.msgraph.iterator.MsGraphMembers;
import com.ixsadex.fusion.connector.msgraph.iterator.MsGraphUsers;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphGroup;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphGroupMember;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphMember;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphUser;

import java.util.Iterator;
import java.util.Optional;

/**
 * MS Graph client class that acts as a facade to interact with the MS Graph API,
 * delegating this operation to an internal MsGraphDelegate object.
 *
 * @param <T> the delegate type
 */
public class DefaultMsGraphClient<T extends MsGraphDelegate> implements MsGraphClient
{

  /**
   * Every iterator and call below goes through this delegate.
   */
  protected final T delegate;

  public DefaultMsGraphClient(T delegate)
  {
    this.delegate = delegate;
  }

  /**
   * Obtains the users from an Azure Active Directory. Returned values are lazily loaded.
   *
   * @return users from the Azure Active Directory.
   */
  @Override
  public Iterator<MsGraphUser> getUsers()
  {
    // Each call creates a new iterator, so iteration starts from the beginning again.
    return new MsGraphUsers(this.delegate);
  }

  /**
   * Obtains the groups from an Azure Active Directory. Returned values are lazily loaded.
   *
   * @return groups from the Azure Active Directory.
   */
  @Override
  public Iterator<MsGraphGroup> getGroups()
  {
    // Each call returns a new iterator. AzureGroupIndexer walks it once per run.
    return new MsGraphGroups(this.delegate);
  }

  /**
   * Obtains all group members of an Azure Active Directory group based on its group ID.
   *
   * @param groupId the group ID.
   * @return the group members of a group.
   */
  @Override
  public Iterator<MsGraphGroupMember> getGroupMembers(String groupId)
  {
    return new MsGraphGroupMembers(this.delegate, groupId);
  }

  /**
   * Obtains an MsGraphUser from an user principal name
   *
   * @param identifier the user principal name
   * @return the MsGraphUser if exists.
   */
  @Override
  public Optional<MsGraphUser> getUser(String identifier)
  {
    // Unlike the collection methods, this asks the delegate for the user right away, not through
    // an iterator.
    return delegate.getUser(identifier);
  }

  /**
   * Obtains group a user belongs to.
   *
   * @param userId user id
   * @return set of groups a user belongs to
   */
  @Override
  public Iterator<MsGraphMember> getMemberOf(String userId)
  {
    // Each call creates a new iterator for the given user id.
    return new MsGraphMembers(this.delegate, userId);
  }

  /**
   * DefaultMsGraphDelegate implements this by stopping its OAuth token client.
   */
  @Override
  public void stop() throws Exception
  {
    delegate.stop();
  }

}
