/*
 * Builds the security filter for each query. The injected client is started once when the
 * component is created, and each call then looks up the subject's principal through that client. A
 * found user gives a filter on that user's id, and an unknown principal gives a deny-all filter.
 */
package com.ixsadex.fusion.connector.plugins.onedrive.security;

import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilterBuilder;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilterComponent;
import com.ixsadex.fusion.connector.plugin.api.security.Subject;
import com.ixsadex.fusion.connector.plugins.onedrive.client.OneDriveClient;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODUser;

import java.util.Optional;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OneDriveSecurityFilterComponent implements SecurityFilterComponent {

  private static final Logger logger = LogManager.getLogger(OneDriveSecurityFilterComponent.class);
  private final OneDriveClient client;
  private final SecurityFilterBuilder builder;

  @Inject
  public OneDriveSecurityFilterComponent(OneDriveClient client,
                                         SecurityFilterBuilder builder) {
    this.client = client;
    this.builder = builder;
    // A failed start is only logged, so the component is still built and later lookups go through
    // a client whose start failed.
    try {
      client.start();
    } catch (Exception e) {
      logger.error("Error when starting client", e);
    }
  }

  @Override
  public SecurityFilter buildSecurityFilter(Subject subject) {
    Optional<ODUser> user = client.getUser(subject.getPrincipal());
    // No matching user means no access, rather than an unfiltered result.
    if (!user.isPresent()) {
      return builder.denyAll();
    }
    return builder
        .withAccessControl(user.get().getId())
        .build();
  }
}
