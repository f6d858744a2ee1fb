/*
 * Runs an export and logs what it receives instead of storing it. A blank lastCookie triggers a
 * full crawl of users and groups. Otherwise lastCookie is treated as a timestamp, and only changes
 * made since then are fetched. Either way, the run ends by logging a fresh timestamp to use as the
 * next cookie.
 */
package com.ixsadex.fusion.connector.ldapcomponent.exporter;

import com.ixsadex.fusion.connector.ldapcomponent.LdapChangeType;
import com.ixsadex.fusion.connector.ldapcomponent.util.LdapUtil;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LdapLogIndexer implements LdapIndexer {
    private static final Logger logger = LogManager.getLogger(LdapLogIndexer.class);
    /**
     * Holds a timestamp in LDAP_DATETIME_FORMATTER format from a previous run, or is blank to
     * request a full crawl.
     */
    private final String lastCookie;

    public LdapLogIndexer(String lastCookie) {
        this.lastCookie = lastCookie;
    }


    @Override
    public void index(LdapExporter ldapExporter, boolean skipUsers, boolean skipGroups) throws Exception {

        // The timestamp is taken before exporting starts, so changes made during this run fall
        // after it and are fetched by the next incremental crawl.
        String newCookie = LdapUtil.LDAP_DATETIME_FORMATTER.format(OffsetDateTime.ofInstant(Instant.now(), ZoneOffset.UTC));

        if(StringUtils.isBlank(lastCookie)) { // Full crawl
            // An AtomicInteger gives the lambda a mutable counter, and numbering starts at 1.
            AtomicInteger userIndex = new AtomicInteger(0);
            if(!skipUsers) {
                logger.info("Users:");
                ldapExporter.exportUsers( ldapObject -> logger.info("  User {}: netBiosName={}, samAccountName={}, memberOf={}",
                    userIndex.incrementAndGet(),
                    ldapObject.getLdapObjectIdentifier().getNetbiosDomain(),
                    ldapObject.getLdapObjectIdentifier().getSamAccountName(),
                    ldapObject.getMemberOf()));
            }

            if(!skipGroups) {
                logger.info("Groups:");
                AtomicInteger groupIndex = new AtomicInteger(0);

                ldapExporter.exportGroups(ldapObject -> logger.info("  Group {}: netBiosName={}, samAccountName={}, memberOf={}",
                    groupIndex.incrementAndGet(),
                    ldapObject.getLdapObjectIdentifier().getNetbiosDomain(),
                    ldapObject.getLdapObjectIdentifier().getSamAccountName(),
                    ldapObject.getMemberOf()));
            }
        } else { // Incremental crawl
            logger.info("Fetching changes since cookie: {}", lastCookie);
            ldapExporter.exportChanges(lastCookie, ldapChange -> {
                    // Change types other than UPDATE and DELETE are not logged.
                    if(ldapChange.getLdapChangeType().equals(LdapChangeType.UPDATE)) {
                        logger.info("{}", ldapChange);
                    } else if(ldapChange.getLdapChangeType().equals(LdapChangeType.DELETE)) {
                        // Escaped for Java and again for the message pattern, the backslash prints once: DOMAIN\account.
                        logger.info("Delete {}\\\\{}", ldapChange.getLdapObject().getLdapObjectIdentifier().getNetbiosDomain(), ldapChange.getLdapObject().getLdapObjectIdentifier().getSamAccountName());
                    }
                }
            );
        }

        // This line is reached only if the export did not throw, so a failed run logs no new
        // cookie.
        logger.info("Done fetching users and groups. Incremental cookie for next crawl: {}", newCookie);

    }
}
