/*
 * Names the five kinds of change an LdapChange can carry.
 */
package com.ixsadex.fusion.connector.ldapcomponent;

public enum LdapChangeType {
  CREATE,
  UPDATE,
  DELETE,
  REMOVE_GROUP_MEMBERSHIP,
  ADD_GROUP_MEMBERSHIP
}
