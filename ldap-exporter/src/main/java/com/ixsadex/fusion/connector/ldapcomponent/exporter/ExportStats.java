/*
 * Holds the counters and timestamps of an export run. The AtomicLong fields are package-visible,
 * so indexers such as ActiveDirectorySolrIndexer increment them directly through
 * LdapExporter.exportStats. The getters return those same live objects, not snapshots.
 */
package com.ixsadex.fusion.connector.ldapcomponent.exporter;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class ExportStats {
  AtomicLong usersCreatedOrUpdated = new AtomicLong(0L); // users created or updated
  AtomicLong groupsCreatedOrUpdated = new AtomicLong(0L); // groups created or updated
  AtomicLong usersDeleted = new AtomicLong(0L); // users deleted
  AtomicLong groupsDeleted = new AtomicLong(0L); // groups deleted
  AtomicLong azureGroupsIndexed = new AtomicLong(0L); // azure groups indexed
  /**
   * This class never assigns the two timestamps after they start as null.
   */
  String previousUpdateTimestamp = null;
  String nextUpdateTimestamp = null;
  /**
   * Never initialized here, so getDomains returns null until something else sets it.
   */
  Map<String, String> domains;
  AtomicLong numFailedAttempts = new AtomicLong(0L);

  public AtomicLong getUsersCreatedOrUpdated() {
    return usersCreatedOrUpdated;
  }

  public AtomicLong getGroupsCreatedOrUpdated() {
    return groupsCreatedOrUpdated;
  }

  public AtomicLong getUsersDeleted() {
    return usersDeleted;
  }

  public AtomicLong getGroupsDeleted() {
    return groupsDeleted;
  }

  public AtomicLong getAzureGroupsIndexed() {
    return azureGroupsIndexed;
  }

  public String getPreviousUpdateTimestamp() {
    return previousUpdateTimestamp;
  }

  public String getNextUpdateTimestamp() {
    return nextUpdateTimestamp;
  }

  public Map<String, String> getDomains() {
    return domains;
  }

  public AtomicLong getNumFailedAttempts() {
    return numFailedAttempts;
  }
}
