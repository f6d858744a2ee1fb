/*
 * Builds a Solr filter query for one user in Lucene syntax, made of OR clauses. Each clause
 * matches an ACL field against the full user name, the user's domain, or one group name returned
 * by the client. The domain comes from the principal or, when it has no '@', from the configured
 * default domain. If the group lookup fails, the error is logged and the filter is still returned
 * with its user and domain clauses.
 */
package com.ixsadex.fusion.connector.plugins.googledrive;

import com.github.rholder.retry.RetryException;
import com.google.api.services.admin.directory.model.Group;
import com.google.api.services.admin.directory.model.Groups;
import com.google.common.base.Strings;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilterComponent;
import com.ixsadex.fusion.connector.plugin.api.security.Subject;
import com.ixsadex.fusion.connector.plugins.googledrive.client.GoogleDriveCallContext;
import com.ixsadex.fusion.connector.plugins.googledrive.client.GoogleDriveClient;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.solr.client.solrj.util.ClientUtils;

public class GoogleDriveSecurityFilter implements SecurityFilterComponent {
  private static final Logger logger = LogManager.getLogger(GoogleDriveSecurityFilter.class);

  private final ConnectorConfig config;
  private final GoogleDriveClient client;

  final private GoogleDriveCallContext googleDriveCallContext;

  @Inject
  public GoogleDriveSecurityFilter(ConnectorConfig config, GoogleDriveClient client, GoogleDriveCallContext googleDriveCallContext) {
    this.config = config;
    this.client = client;
    this.googleDriveCallContext = googleDriveCallContext;
  }

  @Override
  public SecurityFilter buildSecurityFilter(Subject subject) {
    String user = subject.getPrincipal();
    // The principal is split at its first '@' only.
    final int idxOfAtSign = user.indexOf('@');
    String usernameWithoutDomain=user;

    // q.op=OR joins the clauses below with OR, so a document matching any one ACL clause passes.
    StringBuilder filter = new StringBuilder("{!lucene q.op=OR}");


    String domain;
    if (idxOfAtSign==-1){
      // user is missing a domain
      // grab the default domain...
      domain = ((GoogleDriveConfig)config).getProperties().getDefaultDomain();
      // With neither a principal domain nor a default domain, the filter becomes "{!lucene
      // q.op=OR}-acl_ss:*". It keeps only documents with no acl_ss value.
      if (Strings.isNullOrEmpty(domain)){
        logger.error("For google drive security trimming to work, username passed in must be of form username@domain such as <username>@<domain> or you must specify a default domain.");
        return new SecurityFilter(filter.append("-acl_ss:*").toString());
      }
    } else {
      // For the principal "u@d" the domain is "d" and the username is "u". A principal without '@'
      // keeps the whole name as the username.
      domain = user.substring(idxOfAtSign+1);
      usernameWithoutDomain = user.substring(0, idxOfAtSign);
    }





    // The user clause uses the full principal, including any domain. escapeQueryChars makes
    // query-syntax characters in names match literally.
    filter.append(" ").append("acl_user").append("_ss:").append(ClientUtils.escapeQueryChars(user));
    filter.append(" ").append("acl_domain").append("_ss:").append(ClientUtils.escapeQueryChars(domain));

    // get groups
    try {
      // The groups are looked up with the bare username and the domain as separate arguments.
      Groups userGroups = client.getUserGroups(googleDriveCallContext, usernameWithoutDomain, domain);
      if (userGroups != null && userGroups.getGroups() != null){
        for (Group group : userGroups.getGroups()) {
          // Groups with a null or empty name are skipped, so they add no clause.
          if (!Strings.isNullOrEmpty(group.getName())) {
            String groupName = ClientUtils.escapeQueryChars(group.getName());
            filter.append(" ").append("acl_group").append("_ss:").append(groupName);
          }
        }
      }
    } catch (IOException e) {
      // Every failure is logged and swallowed, so trimming still proceeds on user and domain
      // alone.
      logger.error("Could not get groups from google", e);
    } catch (ExecutionException e) {
      logger.error("Could not execute operation on google drive while trying to get groups for user {}", user, e);
    } catch (RetryException e) {
      logger.error("Retries exceeded while trying to get groups for user {}", user, e);
    }
    logger.info(String.format("Google Drive Security filter for user: %s = %s", user, filter.toString()));
    return new SecurityFilter(filter.toString());
  }
}
