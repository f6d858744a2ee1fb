/*
 * Exports Active Directory users, groups and incremental changes from an LDAP server, handing each
 * object or change to a consumer supplied by the caller. Every export runs under one Failsafe
 * retry policy, which the constructor builds, and each attempt opens and closes its own LDAP
 * component. The full user and group exports page through results and keep the last page cookie
 * outside the retried block, so a retry resumes where the previous attempt stopped. Failed
 * attempts and discovered domains are recorded in a static ExportStats shared by all instances.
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

/**
 * Note: this is currently only supports MS Active Directory.
 */
public class LdapExporter {
    private static final Logger logger = LogManager.getLogger(LdapExporter.class);

    private static final String ATTEMPT_LOGGING_MESSAGE = "Failed attempt logged. Failure={}, ExecutionCount={}, Time={}, StartTime={}";
    /**
     * Only LDAPExceptions whose result code is in this set are retried; any other failure ends the
     * run on its first attempt.
     */
    private static final Set<Integer> LDAP_ERROR_CODES_TO_RETRY = Sets.newHashSet(81, 91, 85);

    private final int numThreads;
    private LDAPConfig ldapConfig;
    /**
     * This field is static and mutable: every exporter in the JVM writes failure counts and domain
     * lists into this one instance.
     */
    static ExportStats exportStats = new ExportStats();
    private LdapExportMain ldapExportMain;

    private int fullCrawlPageSize;
    private int incrementalPageSize;

    private RetryPolicy retryPolicy;

    public LdapExporter(
        LDAPConfig ldapConfig,
        int numThreads,
        int fullCrawlPageSize,
        int incrementalPageSize,
        RetryConfig.Properties retryProperties
    ) {
        this.ldapConfig = ldapConfig;
        this.numThreads = numThreads;
        this.fullCrawlPageSize = fullCrawlPageSize;
        this.incrementalPageSize = incrementalPageSize;
        // The backoff starts at delayMs and is multiplied by delayFactor after each failure,
        // capped at maxDelayTimeMs. For example, 100 ms with factor 2 and a 1000 ms cap waits 100,
        // 200, 400, 800, then 1000 ms. Retrying stops at maxRetries or maxTimeLimitMs, whichever
        // comes first.
        this.retryPolicy =
            new RetryPolicy()
                .withBackoff(
                    retryProperties.delayMs(),
                    retryProperties.maxDelayTimeMs(),
                    TimeUnit.MILLISECONDS,
                    retryProperties.delayFactor()
                )
                .withMaxRetries(retryProperties.maxRetries())
                .withMaxDuration(retryProperties.maxTimeLimitMs(), TimeUnit.MILLISECONDS)
                .retryOn(
                    ex -> {
                        if(ex instanceof LDAPException) {
                            LDAPException ldapException = (LDAPException) ex;
                            return LDAP_ERROR_CODES_TO_RETRY.contains(ldapException.getResultCode().intValue());
                        }
                        return false;
                    }
                );
    }

    /**
     * Export all user objects page by page, passing each one to the given consumer.
     * On retry, paging resumes from the last received page cookie.
     */
    public void exportUsers(Consumer<LdapObject> consumer) {

        // The provider is created once outside the retry, so every attempt shares it, whereas
        // exportChanges builds a new one per attempt.
        UnboundLDAPConnectionProvider unboundLDAPConnectionProvider = new UnboundLDAPConnectionProvider(ldapConfig);
        // The lambda can only capture an effectively final holder, so this reference carries the
        // cookie across attempts; it starts as an empty array.
        AtomicReference<byte[]> nextPageCookieAr = new AtomicReference<>(new byte[0]);


        Failsafe.with(retryPolicy)
            .onFailedAttempt((result, failure, context) -> handleFailedAttempt(failure, context))
            .run(
                () -> {
                    // Try-with-resources closes the component at the end of each attempt, whether
                    // it succeeded or failed.
                    try(LdapComponent unboundidLdapComponent = new UnboundidLdapComponent(ldapConfig, unboundLDAPConnectionProvider)) {
                        unboundidLdapComponent.open();

                        // Listing domains is best-effort: on failure it is logged at debug level
                        // and exportStats.domains keeps its previous value.
                        try {
                            exportStats.domains = unboundidLdapComponent.getDomains();
                        } catch (Exception e) {
                            logger.debug("Cannot list domains on this ldap server.", e);
                        }

                        String baseDn = ldapConfig.activeDirectoryLdapSettings().baseDn();
                        String userBaseDn = ldapConfig.activeDirectoryLdapSettings().userBaseDn();

                        // A retry resumes from the stored cookie. After the final page an empty
                        // Optional ends the loop, and the last non-empty cookie stays in the
                        // reference.
                        Optional<byte[]> nextPageCookie = Optional.of(nextPageCookieAr.get());
                        do {
                            // A null, empty or whitespace userBaseDn falls back to baseDn.
                            nextPageCookie =
                                unboundidLdapComponent.getUsers(StringUtils.isBlank(userBaseDn) ? baseDn : userBaseDn, fullCrawlPageSize, nextPageCookie.get(), consumer);
                            if(nextPageCookie.isPresent()) {
                                nextPageCookieAr.set(nextPageCookie.get());
                            }

                        } while (nextPageCookie.isPresent());
                    }
                }
            );

    }

    /**
     * Exports group objects with the same paging and cookie resume as exportUsers, but it does not
     * refresh exportStats.domains.
     */
    public void exportGroups(Consumer<LdapObject> consumer) {

        UnboundLDAPConnectionProvider unboundLDAPConnectionProvider = new UnboundLDAPConnectionProvider(ldapConfig);
        AtomicReference<byte[]> nextPageCookieAr = new AtomicReference<>(new byte[0]);

        Failsafe.with(retryPolicy)
            .onFailedAttempt((result, failure, context) -> handleFailedAttempt(failure, context))
            .run(
                () -> {
                    try(LdapComponent unboundidLdapComponent = new UnboundidLdapComponent(ldapConfig, unboundLDAPConnectionProvider)) {

                        unboundidLdapComponent.open();

                        String baseDn = ldapConfig.activeDirectoryLdapSettings().baseDn();
                        String groupBaseDn = ldapConfig.activeDirectoryLdapSettings().groupBaseDn();

                        Optional<byte[]> nextPageCookie = Optional.of(nextPageCookieAr.get());
                        do {
                            nextPageCookie =
                                unboundidLdapComponent.getGroups(StringUtils.isBlank(groupBaseDn) ? baseDn : groupBaseDn, fullCrawlPageSize, nextPageCookie.get(), consumer);
                            if(nextPageCookie.isPresent()) {
                                nextPageCookieAr.set(nextPageCookie.get());
                            }
                        } while (nextPageCookie.isPresent());
                    }

                });


    }

    /**
     * Runs after every failed attempt, including the last one, counting it in the shared stats and
     * logging the attempt count and timing.
     */
    private void handleFailedAttempt(Throwable failure, ExecutionContext context) {
        exportStats.getNumFailedAttempts().incrementAndGet();
        logger.info(ATTEMPT_LOGGING_MESSAGE, failure, context.getExecutions(), context.getElapsedTime(), context.getStartTime());
    }

    /**
     * Export all LDAP changes made after the given timestamp, passing each change to the given consumer.
     */
    public void exportChanges(String since, Consumer<LdapChange> consumer) throws Exception {
        // The since value must match LDAP_DATETIME_FORMATTER and is read as UTC; a malformed value
        // throws before any connection is made.
        LocalDateTime ldt = LocalDateTime.parse(since, LdapUtil.LDAP_DATETIME_FORMATTER);
        // Goes back one second as a margin, so 10:15:30 becomes 10:15:29 UTC and changes stamped
        // in the same second as `since` are exported too.
        OffsetDateTime sinceOffsetDateTime = OffsetDateTime.ofInstant(ldt.toInstant(ZoneOffset.UTC), ZoneOffset.UTC)
            .minusSeconds(1);
        // Changes are not resumed by cookie: a retry reruns retrieveLdapChanges from the same
        // sinceOffsetDateTime.
        Failsafe.with(retryPolicy)
            .onFailedAttempt((result, failure, context) -> handleFailedAttempt(failure, context))
            .run(() -> {
                UnboundLDAPConnectionProvider unboundLDAPConnectionProvider = new UnboundLDAPConnectionProvider(ldapConfig);

                try(LdapComponent unboundidLdapComponent = new UnboundidLdapComponent(ldapConfig, unboundLDAPConnectionProvider)) {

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
     * Returns the shared static instance itself, holding counts from every exporter and run so
     * far.
     */
    public static ExportStats getExportStats() {
        return exportStats;
    }
}
