package com.ixsadex.connectors.ldap.type;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.connectors.anda.AndaType;
import com.ixsadex.connectors.ldap.LdapFetcher;
import com.ixsadex.connectors.models.DataSource;

import crawler.fetch.Fetcher;

import java.util.Collections;
import java.util.LinkedHashMap;

public class LdapType extends AndaType {

    /**
     * Uses the same constants as LdapConfig's schema, so the type and the schema show matching
     * text.
     */
    public LdapType(){
        super(LdapConfig.CATEGORY, LdapConfig.DESCRIPTION, LdapConfig.TITLE);
    }

    @Override
    public Class<? extends Fetcher> getFetcherClass() {
        return LdapFetcher.class;
    }

    /**
     * Keys here are bare, without the "f." prefix that LdapConfig adds to field names. A new array
     * is built on each call.
     */
    @Override
    public String[] getFetcherProperties() {
        return new String[]{
                LdapConfig.LDAP_USER_PRINCIPAL,
                LdapConfig.LDAP_PASSWORD,
                LdapConfig.LDAP_SEARCH_BASE,
                LdapConfig.LDAP_USER_BASE,
                LdapConfig.LDAP_GROUP_BASE,
                LdapConfig.ACL_COLLECTION,
                LdapConfig.MAX_JOB_RUN_TIME_MS,
                LdapConfig.INDEX_SAMACCOUNTNAME,
                LdapConfig.INDEX_UPN,
                LdapConfig.AZURE_TENANT_ID,
                LdapConfig.AZURE_CLIENT_ID,
                LdapConfig.AZURE_CLIENT_SECRET,
                LdapConfig.LDAP_DO_NOT_FOLLOW_REFERRALS,
                LdapConfig.ACTIVE_DIRECTORY,
                LdapConfig.LDAP_USER_FILTER,
                LdapConfig.LDAP_GROUP_FILTER,
                LdapConfig.AD_NETBIOS_DOMAIN,
                LdapConfig.USER_ID_ATTRIBUTE,
                LdapConfig.ADDITIONAL_ATTRIBUTES,
                LdapConfig.GROUP_MEMBERS_ATTRIBUTES,
                LdapConfig.MEMBEROF_ATTRIBUTES
        };
    }

    @Override
    public LinkedHashMap<String, String[]> getFetcherPropertyGroups() {
        // Double-brace initialization: an anonymous LinkedHashMap subclass whose instance
        // initializer runs the puts, so the groups keep insertion order. Being an inner class, it
        // also holds a reference to this LdapType.
        return new LinkedHashMap<String, String[]>(){{
            // The referrals key sits in the connection group here, while LdapConfig's annotations
            // place it under search settings.
            put(LdapConfig.LDAP_CONNECTION_SETTINGS, new String[]{
                    LdapConfig.LDAP_USER_PRINCIPAL,
                    LdapConfig.LDAP_PASSWORD,
                    LdapConfig.LDAP_DO_NOT_FOLLOW_REFERRALS,
                    LdapConfig.AD_NETBIOS_DOMAIN,
                    LdapConfig.ACTIVE_DIRECTORY
            });
            put(LdapConfig.LDAP_SEARCH_SETTINGS, new String[]{
                    LdapConfig.LDAP_SEARCH_BASE,
                    LdapConfig.LDAP_USER_BASE,
                    LdapConfig.LDAP_GROUP_BASE,
                    LdapConfig.LDAP_USER_FILTER,
                    LdapConfig.LDAP_GROUP_FILTER,
                    LdapConfig.USER_ID_ATTRIBUTE,
                    LdapConfig.ADDITIONAL_ATTRIBUTES,
                    LdapConfig.GROUP_MEMBERS_ATTRIBUTES,
                    LdapConfig.MEMBEROF_ATTRIBUTES
            });
            put(LdapConfig.SOLR_ACL_COLLECTION_SETTINGS, new String[]{
                    LdapConfig.ACL_COLLECTION,
                    LdapConfig.INDEX_SAMACCOUNTNAME,
                    LdapConfig.INDEX_UPN
            });
            put(LdapConfig.LDAP_PERFORMANCE_SETTINGS, new String[]{
                    LdapConfig.MAX_JOB_RUN_TIME_MS,
                    LdapConfig.ACL_COMMIT_AFTER,
                    LdapConfig.RETRY_ATTEMPTS,
                    LdapConfig.FULL_CRAWL_PAGE_SIZE,
                    LdapConfig.INCREMENTAL_CRAWL_PAGE_SIZE
            });
            put(LdapConfig.AZURE_AD_SETTINGS, new String[]{
                    LdapConfig.AZURE_TENANT_ID,
                    LdapConfig.AZURE_CLIENT_ID,
                    LdapConfig.AZURE_CLIENT_SECRET
            });
        }};
    }

    @Override
    public ObjectType getSchema() {
        return SchemaGenerator.processObject(LdapConfig.class);
    }

    /**
     * Returns false for every input, so this type never claims an input by itself.
     */
    @Override
    public boolean canHandleInput(String input) {
        return false;
    }

    @Override
    public DataSource suggestDSConfig(String input, String dataSourceType) {
        // A fresh data source on each call, carrying the schema from getSchema; its second
        // argument is the type with a fixed prefix.
        DataSource dataSource = new DataSource(dataSourceType, "lucid." + dataSourceType, getSchema());
        if (!input.startsWith("ldap://") && !input.startsWith("ldaps://"))
            input = "ldap://" + input;
        // Stored as a one-element immutable list under startLinks.
        dataSource.setProperty("startLinks", Collections.singletonList(input));
        return dataSource;
    }
}
