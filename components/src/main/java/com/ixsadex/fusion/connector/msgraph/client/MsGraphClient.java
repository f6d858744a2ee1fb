package com.ixsadex.fusion.connector.msgraph.client;

import com.ixsadex.fusion.connector.msgraph.model.MsGraphGroup;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphGroupMember;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphMember;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphUser;

import java.util.Iterator;
import java.util.Optional;

/**
 * Reads users, groups and memberships of an Azure Active Directory through MS Graph. The iterators
 * load their pages lazily.
 */
public interface MsGraphClient
{

  Iterator<MsGraphUser> getUsers();

  Iterator<MsGraphGroup> getGroups();

  Iterator<MsGraphGroupMember> getGroupMembers(String groupId);

  Iterator<MsGraphMember> getMemberOf(String userId);

  Optional<MsGraphUser> getUser(String identifier);

  void stop() throws Exception;
}
