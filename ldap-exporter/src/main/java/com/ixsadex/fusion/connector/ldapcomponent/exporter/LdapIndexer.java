/*
 * Runs one export pass through an LdapExporter, optionally skipping users or groups.
 */
package com.ixsadex.fusion.connector.ldapcomponent.exporter;

public interface LdapIndexer {
    void index(LdapExporter ldapExporter, boolean skipUsers, boolean skipGroups) throws Exception;
}
