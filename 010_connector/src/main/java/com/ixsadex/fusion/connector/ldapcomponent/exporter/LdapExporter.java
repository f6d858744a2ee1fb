/*
 * Reads users, groups and changes from an LDAP directory and hands each object to a consumer
 * supplied by the caller, running every read under one shared Failsafe retry policy. exportUsers
 * and exportGroups page through a base DN and keep the paging cookie outside the retried block, so
 * a retry resumes from the last page reached instead of the first page. exportChanges pulls the
 * changes made since a given timestamp. Each failed attempt bumps the failure counter in the
 * static exportStats, which also holds the domain list and the counters the Solr indexer
 * increments.
 */
package com.ixsadex.fusion.connector.ldapcomponent.exporter;

import com.google.common.collect.Sets;
import com.ixsadex.fusion.connector.ldapcomponent.LdapChange;
import com.ixsadex.fusion.connector.ldapcomponent.LdapComponent;
import com.ixsadex.fusion.connector.ldapcomponent.LdapObject;
import com.ixsadex.fusion.connector.ldapcomponent.config.LDAPConfig;
import com.ixsadex.fusion.connector.ldapcomponent.impl.UnboundLDAPConnectionProvider;
import com.ixsadex.fusion.connector.ldapcomponent.impl.UnboundidLdapComponent;
import com.ixsadex.fusion.connector.ldapcomponent.util.LdapUtil;
import com.ixsadex.fusion.connector.plugin.api.config.RetryConfig;
import com.unboundid.ldap.sdk.LDAPException;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.jodah.failsafe.ExecutionContext;
import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LdapExporter {

  private static final Logger logger = LogManager.getLogger(LdapExporter.class);

  private static final String ATTEMPT_LOGGING_MESSAGE = "Failed attempt logged. Failure={}, ExecutionCount={}, Time={}, StartTime={}";

  /**
   * Only LDAPExceptions whose result code is in this set are retried; any other failure ends the
   * run after the first attempt.
   */
  private static final Set<Integer> LDAP_ERROR_CODES_TO_RETRY = Sets.newHashSet(81, 91, 85);

  private final int numThreads;
  private LDAPConfig ldapConfig;

  /**
   * Static and shared by every instance. ActiveDirectorySolrIndexer increments its counters
   * directly, so the counts accumulate across exports in the same JVM.
   */
  static ExportStats exportStats = new ExportStats();
  private LdapExportMain ldapExportMain;
  private int fullCrawlPageSize;
  private int incrementalPageSize;
  private RetryPolicy retryPolicy;

  public LdapExporter(LDAPConfig ldapConfig, int numThreads, int fullCrawlPageSize, int incrementalPageSize, RetryConfig.Properties retryProperties) {
    this.ldapConfig = ldapConfig;
    this.numThreads = numThreads;
    this.fullCrawlPageSize = fullCrawlPageSize;
    this.incrementalPageSize = incrementalPageSize;


    // Delays start at delayMs and are multiplied by delayFactor on each retry, capped at
    // maxDelayTimeMs. For example, 1000 ms with factor 2 and a 4000 ms cap gives 1000, 2000, 4000
    // and 4000 ms. Retrying stops after maxRetries retries or once maxTimeLimitMs has passed.
    retryPolicy = new RetryPolicy()
        .withBackoff(retryProperties.delayMs(), retryProperties.maxDelayTimeMs(), TimeUnit.MILLISECONDS, retryProperties.delayFactor())
        .withMaxRetries(retryProperties.maxRetries())
        .withMaxDuration(retryProperties.maxTimeLimitMs(), TimeUnit.MILLISECONDS)
        .retryOn(ex -> {
          // Exceptions that are not LDAPExceptions are never retried.
          if (ex instanceof LDAPException) {
            LDAPException ldapException = ((LDAPException) ex);
            return LDAP_ERROR_CODES_TO_RETRY.contains(ldapException.getResultCode().intValue());
          }
          return false;
        });
  }

  public void exportUsers(Consumer<LdapObject> consumer) {
    final UnboundLDAPConnectionProvider unboundLDAPConnectionProvider = new UnboundLDAPConnectionProvider(ldapConfig);
    // Starts as an empty cookie, meaning the first page. It is created outside the retried lambda
    // and updated after each page, so a new connection on retry continues from the last cookie
    // received.
    final AtomicReference<byte[]> nextPageCookieAr = new AtomicReference<>(new byte[0]);

    Failsafe.with(retryPolicy)
        .onFailedAttempt((result, failure, context) -> handleFailedAttempt(failure, context))
        .run(() -> {
          try (LdapComponent unboundidLdapComponent = new UnboundidLdapComponent(ldapConfig, unboundLDAPConnectionProvider)) {
            unboundidLdapComponent.open();
            // Listing domains is optional: a failure is logged at debug level, the export goes on,
            // and exportStats.domains keeps its earlier value.
            try {
              exportStats.domains = unboundidLdapComponent.getDomains();
            } catch (Exception e) {
              logger.debug("Cannot list domains on this ldap server.", e);
            }
            final String baseDn = ldapConfig.activeDirectoryLdapSettings().baseDn();
            final String userBaseDn = ldapConfig.activeDirectoryLdapSettings().userBaseDn();
            Optional<byte[]> nextPageCookie = Optional.of(nextPageCookieAr.get());
            do {
              // Reads from userBaseDn when it is set, otherwise from baseDn. The loop ends when
              // getUsers returns an empty Optional, which marks the last page.
              nextPageCookie = unboundidLdapComponent.getUsers(StringUtils.isBlank(userBaseDn) ? baseDn : userBaseDn, fullCrawlPageSize, nextPageCookie.get(), consumer);
              if (nextPageCookie.isPresent()) {
                nextPageCookieAr.set(nextPageCookie.get());
              }
            } while (nextPageCookie.isPresent());
          } catch (Exception e) {
            // Exceptions are logged inside the attempt and rethrown, so the retry policy applies
            // to user export as it does in exportGroups.
            logger.error("Could not open ldap connection", e);
            throw e;
          }
        });

  }

  /**
   * Works like exportUsers but uses groupBaseDn and skips the domain lookup. It has no catch
   * block, so exceptions reach Failsafe unlogged.
   */
  public void exportGroups(Consumer<LdapObject> consumer) {

    final UnboundLDAPConnectionProvider unboundLDAPConnectionProvider = new UnboundLDAPConnectionProvider(ldapConfig);
    final AtomicReference<byte[]> nextPageCookieAr = new AtomicReference<>(new byte[0]);

    Failsafe.with(retryPolicy)
        .onFailedAttempt((result, failure, context) -> handleFailedAttempt(failure, context))
        .run(() -> {
          try (LdapComponent unboundidLdapComponent = new UnboundidLdapComponent(ldapConfig, unboundLDAPConnectionProvider)) {
            unboundidLdapComponent.open();
            final String baseDn = ldapConfig.activeDirectoryLdapSettings().baseDn();
            final String groupBaseDn = ldapConfig.activeDirectoryLdapSettings().groupBaseDn();
            Optional<byte[]> nextPageCookie = Optional.of(nextPageCookieAr.get());
            do {
              nextPageCookie = unboundidLdapComponent.getGroups(StringUtils.isBlank(groupBaseDn) ? baseDn : groupBaseDn, fullCrawlPageSize, nextPageCookie.get(), consumer);
              if (nextPageCookie.isPresent()) {
                nextPageCookieAr.set(nextPageCookie.get());
              }
            } while (nextPageCookie.isPresent());
          }
        });
  }

  /**
   * Runs once per failed attempt, including the last one. It increments the shared failure counter
   * and logs the execution count and timing from Failsafe's context.
   */
  private void handleFailedAttempt(Throwable failure, ExecutionContext context) {
    exportStats.getNumFailedAttempts().incrementAndGet();
    logger.info(ATTEMPT_LOGGING_MESSAGE, failure, context.getExecutions(), context.getElapsedTime(), context.getStartTime());
  }

  public void exportChanges(String since, Consumer<LdapChange> consumer) throws Exception {
    // The timestamp is parsed with LdapUtil's LDAP formatter and read as UTC. A value parsed as
    // 12:00:00 asks for changes from 11:59:59 UTC.
    final LocalDateTime ldt = LocalDateTime.parse(since, LdapUtil.LDAP_DATETIME_FORMATTER);
    // crawl in with 1 second margin
    final OffsetDateTime sinceOffsetDateTime = OffsetDateTime.ofInstant(ldt.toInstant(ZoneOffset.UTC), ZoneOffset.UTC).minusSeconds(1);

    Failsafe.with(retryPolicy)
        .onFailedAttempt((result, failure, context) -> handleFailedAttempt(failure, context))
        .run(() -> {
          // The provider is created inside the attempt and no paging state is kept. Each retry
          // therefore asks again for every change since the same time, and the consumer can see a
          // change more than once.
          final UnboundLDAPConnectionProvider unboundLDAPConnectionProvider = new UnboundLDAPConnectionProvider(ldapConfig);
          try (LdapComponent unboundidLdapComponent = new UnboundidLdapComponent(ldapConfig, unboundLDAPConnectionProvider)) {
            unboundidLdapComponent.open();
            try {
              exportStats.domains = unboundidLdapComponent.getDomains();
            } catch (Exception e) {
              logger.debug("Cannot list domains on this ldap server.", e);
            }
            unboundidLdapComponent.retrieveLdapChanges(sinceOffsetDateTime, consumer, incrementalPageSize);
          }
        });
  }

  /**
   * Returns the live shared instance, not a copy.
   */
  public static ExportStats getExportStats() {
    return exportStats;
  }

}
