/*
 * Builds the security filter for a subject by looking up its principal as a Microsoft Graph user
 * and joining on that user's ID. No matching user, or any failure in the lookup, yields a deny-all
 * filter.
 */
package com.ixsadex.fusion.connector.plugins.onedrive.security;

import com.ixsadex.fusion.connector.msgraph.model.MsGraphUser;
import com.ixsadex.fusion.connector.plugin.api.security.GraphJoinSecurityFilterBuilder;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilterComponent;
import com.ixsadex.fusion.connector.plugin.api.security.Subject;
import com.ixsadex.fusion.connector.plugins.onedrive.client.OneDriveClient;

import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OneDriveSecurityFilterComponent implements SecurityFilterComponent {

  private static final Logger logger = LoggerFactory.getLogger(OneDriveSecurityFilterComponent.class);

  private final OneDriveClient client;
  private final GraphJoinSecurityFilterBuilder builder;

  @Inject
  public OneDriveSecurityFilterComponent(OneDriveClient client, GraphJoinSecurityFilterBuilder builder) {
    this.client = client;
    this.builder = builder;
  }

  public SecurityFilter buildSecurityFilter(Subject subject) {
    try {
      Optional<MsGraphUser> user = client.getUser(subject.getPrincipal());
      if (user.isPresent()) {
        // The Graph user ID is the same ID the access control fetcher emits users and their
        // memberships under, so the join can match them.
        return builder.withAccessControl(user.get().getId()).build();
      }
    } catch (Exception e) {
      logger.error("Error while checking user [{}]", subject.getPrincipal(), e);
    }
    // Exceptions are logged, not rethrown, and fall through here, so a failed lookup hides all
    // content.
    return builder.denyAll();
  }
}
