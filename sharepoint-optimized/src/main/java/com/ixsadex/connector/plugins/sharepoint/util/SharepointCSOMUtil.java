/*
 * Builds the URLs and XML request bodies that this connector sends to SharePoint's SiteData SOAP
 * service, client.svc ProcessQuery endpoint, contextinfo endpoint and REST download paths, and
 * turns an ErrorInfo block in a parsed ProcessQuery response into a typed exception. The XML
 * bodies come from classpath templates that the static initializer reads exactly once, when the
 * class is first loaded, so every builder method sees the same shared text. Each builder either
 * returns a template verbatim or fills its placeholders with String.format, sometimes after
 * choosing between optional fragments such as sub-web selection or paging. No mutable state
 * exists, so the methods can be called in any order and from any thread.
 */
package com.ixsadex.connector.plugins.sharepoint.util;

import com.google.common.collect.Lists;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointAccessDeniedException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointColumnNotFound;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointNoListFoundException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointWcfException;
import com.ixsadex.connector.plugins.sharepoint.exception.UserCannotBeFoundException;
import com.ixsadex.connector.plugins.sharepoint.model.property.Properties;
import com.ixsadex.connector.plugins.sharepoint.request.PaginatedListItemsRequest;
import com.ixsadex.connector.plugins.sharepoint.type.SharepointVersion;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members; its state is the set of template strings fixed during class
 * initialisation.
 */
public class SharepointCSOMUtil {

    /**
     * Equals the opening of the ListItemCollectionPosition element that the list item builders
     * emit, in both its Null form and its paged form.
     */
    private static final String LIST_ITEM_COLLECTION_POSITION_PROPERTY = "<Property Name=\"ListItemCollectionPosition\"";
    private static final Logger logger = LoggerFactory.getLogger(SharepointCSOMUtil.class);
    /**
     * Takes one argument: a base URL with no trailing slash, which getContentSOAPUrl strips first.
     */
    private static final String VTI_BIN_SITE_DATA_ASMX = "%s/_vti_bin/SiteData.asmx";
    /**
     * Takes one argument: a site collection URL with no trailing slash, which processQueryRestUrl
     * strips first.
     */
    private static final String VTI_BIN_CLIENT_SVC_PROCESS_QUERY = "%s/_vti_bin/client.svc/ProcessQuery";
    public static final String DOWNLOAD_FILE_QUERY = "/_api/web/GetFileByServerRelativeUrl(@v)/$value";
    /**
     * Takes four arguments in this order: base URL, list title, item id and attachment file name.
     * Each is inserted without any encoding.
     */
    public static final String DOWNLOAD_ATTACHMENT_QUERY_BY_LIST_TITLE = "%s/_api/web/lists/getbytitle('%s')/items(%s)/AttachmentFiles('%s')/$value";
    /**
     * Provided for callers. handleErrorsIfPresent does not test for it, so a response carrying
     * this code reaches its generic SharepointWcfException branch.
     */
    public static final int DIGEST_TOKEN_EXPIRED_ERROR_CODE = -2130575252;

    /**
     * SOAP Actions
     */
    public static final String GET_CONTENT_SOAP_ACTION = "http://schemas.microsoft.com/sharepoint/soap/GetContent";
    /**
     * Takes three arguments, all supplied by getContentSOAPTemplate: content type, an optional
     * objectId element, and the child-items flag.
     */
    private static final String GET_CONTENT_SOAP_TEMPLATE;
    /**
     * Takes a single placeholder for the optional Webs fragment. Like every template field below,
     * it stays null if its resource could not be read.
     */
    private static final String PROCESSQUERY_SITE_COLLECTION_INFO ;
    /**
     * Returned without formatting, so any placeholders it contains are never filled.
     */
    private static final String PROCESSQUERY_SITE_COLLECTION_INFO_2010;
    private static final String PROCESSQUERY_GET_SITE_INFO_BY_URL_14_0_0_0;
    private static final String PROCESSQUERY_GET_SITE_INFO_BY_URL_15_0_0_0;
    /**
     * Takes two arguments in order: the Webs fragment first, then the site GUID.
     */
    private static final String PROCESSQUERY_GET_SITE_INFO_BY_GUID_14_0_0_0;
    private static final String PROCESSQUERY_GET_LISTS_TEMPLATE ;
    private static final String PROCESSQUERY_GET_LIST_METADATA_FOR_OBJECT_IDENTITY;
    private static final String PROCESSQUERY_GET_LIST_METADATA_FOR_GUID;
    private static final String PROCESSQUERY_GET_LIST_ITEM_METADATA;
    /**
     * Takes six placeholders, filled only by getProcessQueryListItemsRequest, in this order: a
     * boolean, the property list, folder, paging, row count and list identity.
     */
    private static final String PROCESSQUERY_GET_LIST_ITEMS_TEMPLATE;
    /**
     * Takes three arguments in order: paging element, row count and list object identity. Both
     * attachment builders share it.
     */
    private static final String PROCESSQUERY_GET_LIST_ITEMS_ATTACHMENTS_TEMPLATE;
    private static final String PROCESSQUERY_SITEGROUPS_TEMPLATE;
    private static final String PROCESSQUERY_SITEGROUP_BY_ID_TEMPLATE;
    private static final String PROCESSQUERY_SITEUSERS_TEMPLATE;
    private static final String PROCESSQUERY_SITEUSERS_GUEST_FLAGS_TEMPLATE;
    private static final String PROCESSQUERY_SITEUSER_BY_ID_TEMPLATE;
    private static final String PROCESSQUERY_SITEUSERINFOLIST_NOPAGE_TEMPLATE;
    /**
     * Takes the paging token, with only & escaped, followed by the row count.
     */
    private static final String PROCESSQUERY_SITEUSERINFOLIST_PAGED_TEMPLATE;
    private static final String PROCESSQUERY_SITEUSERINFOLIST_SINGLE_TEMPLATE;
    private static final String PROCESSQUERY_GET_ROLE_ASSIGNMENTS;
    private static final String PROCESSQUERY_GET_LIST_ITEM_ATTACHMENTS;
    private static final String PROCESSQUERY_GET_SITE_COLLECTION_CHANGES;
    private static final String PROCESSQUERY_GET_CONTENT_TYPE_NAME;
    private static final String PROCESSQUERY_GET_LAST_ID_IN_LIST_TEMPLATE;
    private static final String PROCESSQUERY_GET_SUBWEBS_FOR_CURRENT_USER_TEMPLATE;
    private static final String PROCESSQUERY_GET_SITEADMINS;

    static {
        String templateFile = "/impl/def/xml/get-content-soap-template.xml";
        String templateContents = null;
        // try-with-resources closes the stream even when reading fails.
        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream(templateFile);){
            templateContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            // The failure is only logged and the class still loads. The field is left null:
            // methods that return it verbatim then return null, and methods that pass it to
            // String.format throw NullPointerException.
            logger.error("Couldn't initialize initial soap XML file get-content-soap-template.xml", io);
        }
        // The contents go through a local first because a static final field must be definitely
        // assigned exactly once. Assigning it inside the try would leave it possibly unassigned on
        // the catch path.
        templateFile = templateContents;
        GET_CONTENT_SOAP_TEMPLATE = templateFile;

        templateFile = "/impl/def/xml/process-query-get-site-collection-info-template.xml";
        templateContents = null;
        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream(templateFile);){
            templateContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-site-collection-info-template.xml", io);
        }
        templateFile = templateContents;
        PROCESSQUERY_SITE_COLLECTION_INFO = templateFile;

        templateFile = "/impl/def/xml/process-query-get-site-collection-info-2010.xml";
        templateContents = null;
        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream(templateFile);){
            templateContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-site-collection-info-2010.xml", io);
        }
        templateFile = templateContents;
        PROCESSQUERY_SITE_COLLECTION_INFO_2010 = templateFile;

        templateFile = "/impl/def/xml/process-query-get-site-info-by-url-template-14.0.0.0.xml";
        templateContents = null;
        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream(templateFile);){
            templateContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-site-info-template-14.0.0.0.xml", io);
        }
        templateFile = templateContents;
        PROCESSQUERY_GET_SITE_INFO_BY_URL_14_0_0_0 = templateFile;

        templateFile = "/impl/def/xml/process-query-get-site-info-by-url-template-15.0.0.0.xml";
        templateContents = null;
        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream(templateFile);){
            templateContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-site-info-template.xml", io);
        }
        templateFile = templateContents;
        PROCESSQUERY_GET_SITE_INFO_BY_URL_15_0_0_0 = templateFile;

        templateFile = "/impl/def/xml/process-query-get-site-info-by-guid-template.xml";
        templateContents = null;
        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream(templateFile);){
            templateContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-site-info-by-guid-template.xml", io);
        }
        templateFile = templateContents;
        PROCESSQUERY_GET_SITE_INFO_BY_GUID_14_0_0_0 = templateFile;

        templateFile = "/impl/def/xml/process-query-get-lists-template.xml";
        templateContents = null;
        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream(templateFile);){
            templateContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-lists-template.xml", io);
        }
        templateFile = templateContents;
        PROCESSQUERY_GET_LISTS_TEMPLATE = templateFile;

        templateFile = "/impl/def/xml/process-query-get-list-metadata-object-identity.xml";
        templateContents = null;
        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream(templateFile);){
            templateContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-list-metadata.xml", io);
        }
        templateFile = templateContents;
        PROCESSQUERY_GET_LIST_METADATA_FOR_OBJECT_IDENTITY = templateFile;

        templateFile = "/impl/def/xml/process-query-get-list-metadata-guid.xml";
        templateContents = null;
        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream(templateFile);){
            templateContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-list-metadata-guid.xml", io);
        }
        templateFile = templateContents;
        PROCESSQUERY_GET_LIST_METADATA_FOR_GUID = templateFile;

        templateFile = "/impl/def/xml/process-query-get-list-item-metadata.xml";
        templateContents = null;
        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream(templateFile);){
            templateContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-list-item-metadata.xml", io);
        }
        templateFile = templateContents;
        PROCESSQUERY_GET_LIST_ITEM_METADATA = templateFile;

        templateFile = "/impl/def/xml/process-query-get-list-items-template.xml";
        templateContents = null;
        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream(templateFile);){
            templateContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-list-items-template.xml", io);
        }
        templateFile = templateContents;
        PROCESSQUERY_GET_LIST_ITEMS_TEMPLATE = templateFile;

        templateFile = "/impl/def/xml/process-query-get-list-items-attachments-template.xml";
        templateContents = null;
        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream(templateFile);){
            templateContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-list-items-attachments-template.xml", io);
        }
        templateFile = templateContents;
        PROCESSQUERY_GET_LIST_ITEMS_ATTACHMENTS_TEMPLATE = templateFile;

        templateFile = "/impl/def/xml/process-query-get-site-groups-template.xml";
        templateContents = null;
        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream(templateFile);){
            templateContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-site-groups-template.xml", io);
        }
        templateFile = templateContents;
        PROCESSQUERY_SITEGROUPS_TEMPLATE = templateFile;

        templateFile = "/impl/def/xml/process-query-get-site-group-by-id-template.xml";
        templateContents = null;
        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream(templateFile);){
            templateContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-site-group-by-id-template.xml", io);
        }
        templateFile = templateContents;
        PROCESSQUERY_SITEGROUP_BY_ID_TEMPLATE = templateFile;

        templateFile = "/impl/def/xml/process-query-get-siteusers-template.xml";
        templateContents = null;
        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream(templateFile);){
            templateContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-siteusers-template.xml", io);
        }
        templateFile = templateContents;
        PROCESSQUERY_SITEUSERS_TEMPLATE = templateFile;

        templateFile = "/impl/def/xml/process-query-get-siteusers-guest-flags-template.xml";
        templateContents = null;
        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream(templateFile);){
            templateContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            logger.error("Couldn't initialize soap XML file process-query-get-siteusers-guest-flags-template.xml", e);
        }
        templateFile = templateContents;
        PROCESSQUERY_SITEUSERS_GUEST_FLAGS_TEMPLATE = templateFile;

        templateFile = "/impl/def/xml/process-query-get-site-user-by-id-template.xml";
        templateContents = null;
        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream(templateFile);){
            templateContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-site-user-by-id-template.xml", io);
        }
        templateFile = templateContents;
        PROCESSQUERY_SITEUSER_BY_ID_TEMPLATE = templateFile;

        templateFile = "/impl/def/xml/process-query-get-siteuserinfolist-nopage.xml";
        templateContents = null;
        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream(templateFile);){
            templateContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-siteuserinfolist-nopage.xml", io);
        }
        templateFile = templateContents;
        PROCESSQUERY_SITEUSERINFOLIST_NOPAGE_TEMPLATE = templateFile;

        templateFile = "/impl/def/xml/process-query-get-siteuserinfolist-paged.xml";
        templateContents = null;
        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream(templateFile);){
            templateContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-siteuserinfolist-paged.xml", io);
        }
        templateFile = templateContents;
        PROCESSQUERY_SITEUSERINFOLIST_PAGED_TEMPLATE = templateFile;

        templateFile = "/impl/def/xml/process-query-get-siteuserinfolist-single.xml";
        templateContents = null;
        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream(templateFile);){
            templateContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-siteuserinfolist-single.xml", io);
        }
        templateFile = templateContents;
        PROCESSQUERY_SITEUSERINFOLIST_SINGLE_TEMPLATE = templateFile;

        templateFile = "/impl/def/xml/process-query-get-role-assignments.xml";
        templateContents = null;
        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream(templateFile);){
            templateContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-role-assignments.xml", io);
        }
        templateFile = templateContents;
        PROCESSQUERY_GET_ROLE_ASSIGNMENTS = templateFile;

        templateFile = "/impl/def/xml/process-query-get-list-item-attachments-template.xml";
        templateContents = null;
        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream(templateFile);){
            templateContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-list-item-attachments-template.xml", io);
        }
        templateFile = templateContents;
        PROCESSQUERY_GET_LIST_ITEM_ATTACHMENTS = templateFile;

        templateFile = "/impl/def/xml/process-query-get-site-collection-changes.xml";
        templateContents = null;
        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream(templateFile);){
            templateContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-site-collection-changes.xml", io);
        }
        templateFile = templateContents;
        PROCESSQUERY_GET_SITE_COLLECTION_CHANGES = templateFile;

        templateFile = "/impl/def/xml/process-query-get-content-type-name.xml";
        templateContents = null;
        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream(templateFile);){
            templateContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-content-type-name.xml", io);
        }
        templateFile = templateContents;
        PROCESSQUERY_GET_CONTENT_TYPE_NAME = templateFile;

        templateFile = "/impl/def/xml/process-query-get-last-id-in-list-template.xml";
        templateContents = null;
        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream(templateFile);){
            templateContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-last-id-in-list-template.xml", io);
        }
        templateFile = templateContents;
        PROCESSQUERY_GET_LAST_ID_IN_LIST_TEMPLATE = templateFile;

        templateFile = "/impl/def/xml/process-query-get-subwebs-for-current-user-template.xml";
        templateContents = null;
        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream(templateFile);){
            templateContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-subwebs-for-current-user-template.xml", io);
        }
        templateFile = templateContents;
        PROCESSQUERY_GET_SUBWEBS_FOR_CURRENT_USER_TEMPLATE = templateFile;

        templateFile = "/impl/def/xml/process-query-get-siteadmins.xml";
        templateContents = null;
        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream(templateFile);){
            templateContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-siteadmins.xml", io);
        }
        templateFile = templateContents;
        PROCESSQUERY_GET_SITEADMINS = templateFile;
    }

    /**
     * Returns the url of the content SOAP endpoint for web application url.
     *
     * @param webApplicationUrl
     */
    public static String getContentSOAPUrl(String webApplicationUrl) {
        if(webApplicationUrl.endsWith("/")) {
            webApplicationUrl = webApplicationUrl.substring(0, webApplicationUrl.length() - 1);
        }
        return String.format(VTI_BIN_SITE_DATA_ASMX, webApplicationUrl);
    }

    /**
     * Returns the content getter SOAP template
     */

    public static String getContentSOAPTemplate(String contentType, String contentId, Boolean retrieveChildItems) {
        // A null contentId drops the objectId element entirely, and the template's slot receives
        // an empty string. A non-null id is inserted as is, so it must already be valid XML text.
        String objectIdParam = contentId == null ? "" : "<soap:objectId>" + contentId + "</soap:objectId>";
        // %s renders the Boolean as "true" or "false", or as "null" when the argument is null.
        return String.format(GET_CONTENT_SOAP_TEMPLATE, contentType, objectIdParam, retrieveChildItems);
    }

    /**
     * Returns an endpoint for the Updated form digest information REST API.
     *
     * @param siteColurl
     * @return updated form digest information REST url
     */
    public static String getUpdatedFormDigestInformationRestUrl(String siteColurl) {
        // Produces the same URL as urlToContextInfo; it exists only as a second name for it.
        return urlToContextInfo(siteColurl);
    }

    public static String urlToContextInfo(String siteColUrl) {
        if(!siteColUrl.endsWith("/")) {
            siteColUrl += "/";
        }
        return siteColUrl + "_api/contextinfo";
    }

    /**
     * Returns the process query url for the given collection site.
     *
     * @param siteCollectionUrl
     * @return the process query url for the given collection site.
     */
    public static String processQueryRestUrl(String siteCollectionUrl) {
        if(siteCollectionUrl.endsWith("/")) {
            siteCollectionUrl = siteCollectionUrl.substring(0, siteCollectionUrl.length() - 1);
        }
        return String.format(VTI_BIN_CLIENT_SVC_PROCESS_QUERY, siteCollectionUrl);
    }

    /**
     * Returns the template for retrieving the list of site collections or all sub sites depending on includeSubSites parameter.
     *
     * @param includeSubSites
     * @return the template for retrieving the list of site collections or all sub sites.
     */
    public static String getProcessQueryGetSiteCollection(boolean includeSubSites) {
        // When sub-sites are excluded, an empty string fills the placeholder, so the request
        // carries no Webs selection at all.
        String webs = includeSubSites
                ? "<Property Name=\"Webs\" SelectAll=\"true\"><Query SelectAllProperties=\"false\"><Properties/></Query></Property>"
                : "";
        return String.format(PROCESSQUERY_SITE_COLLECTION_INFO, webs);
    }

    /**
     * Returns the template for retrieving the list of site collections for SharePoint 2010.
     *
     * @return the template for retrieving the list of site collections for SharePoint 2010.
     */
    public static String getProcessQueryGetSiteCollection2010() {
        // Sent as loaded, because this template takes no arguments.
        return PROCESSQUERY_SITE_COLLECTION_INFO_2010;
    }

    /**
     * Returns the template for retrieving the sites by url.
     *
     * @return the template for retrieving the sites by url. Yes, there's a version for 14.0.0.0 but it's not used.
     */
    public static String getProcessQueryGetSiteByUrl(boolean includeSubWebs) {
        // The Webs fragment is the same selection as in getProcessQueryGetSiteCollection; it only
        // differs in whitespace.
        String webs = includeSubWebs
                ? "<Property Name=\"Webs\" SelectAll=\"true\">\n" +
                "                    <Query SelectAllProperties=\"false\">\n" +
                "                        <Properties/>\n" +
                "                    </Query>\n" +
                "                </Property>"
                : "";
        return String.format(PROCESSQUERY_GET_SITE_INFO_BY_URL_15_0_0_0, webs);
    }

    /**
     * Returns the template for retrieving a site by its guid.
     *
     * @return the template for retrieving a site by its guid.
     */
    public static String getProcessQueryGetSiteByGuid(String siteGuid, boolean includeSubSites) {
        String webs = includeSubSites ?
                "                    <Property Name=\"Webs\" SelectAll=\"true\">\n" +
                        "                        <Query SelectAllProperties=\"false\">\n" +
                        "                            <Properties/>\n" +
                        "                        </Query>\n" +
                        "                    </Property>\n"
                : "";
        // The argument order is fixed by the template: the Webs fragment first, then the GUID. The
        // GUID is inserted without escaping.
        return String.format(PROCESSQUERY_GET_SITE_INFO_BY_GUID_14_0_0_0, webs, siteGuid);
    }

    /**
     * Returns the request for retrieving lists of a site.
     *
     * @return the request for retrieving lists of a site.
     */
    public static String getProcessQueryGetListsRequest() {
        // Returned as loaded, which is null if its resource failed to load.
        return PROCESSQUERY_GET_LISTS_TEMPLATE;
    }

    /**
     * Returns the process query string for getting metadata of a list based on its object identity
     *
     * @param listObjectIdentity
     * @return process query string
     */
    public static String getProcessQueryListMetadataObjectIdentityRequest(String listObjectIdentity) {
        // The identity string is placed into the template unescaped, so it must already be valid
        // XML text.
        return String.format(PROCESSQUERY_GET_LIST_METADATA_FOR_OBJECT_IDENTITY, listObjectIdentity);
    }

    /**
     * Returns the process query string for getting metadata of a list based on its guid.
     *
     * @param listGuid
     * @return process query string
     */
    public static String getProcessQueryListMetadataGuidRequest(String listGuid) {
        return String.format(PROCESSQUERY_GET_LIST_METADATA_FOR_GUID, listGuid);
    }

    /**
     * Returns the process query string for getting item metadata.
     *
     * @param listObjectIdentity
     * @return process query string for getting item metadata
     */
    public static String getProcessQueryGetListItemMetadataRequest(String listObjectIdentity, long itemId) {
        // The identity fills the first placeholder and the numeric item id the second.
        return String.format(PROCESSQUERY_GET_LIST_ITEM_METADATA, listObjectIdentity, itemId);
    }

    /**
     * "&" must be replaced first; otherwise the "&" inside the "&gt;" and "&lt;" just added would
     * be escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c". Quotes are not escaped, so
     * the result is only meant for element text, not attribute values.
     */
    private static String escapeViewXml(String str) {
        String res = StringUtils.replace(str, "&", "&amp;");
        res = StringUtils.replace(res, ">", "&gt;");
        res = StringUtils.replace(res, "<", "&lt;");
        return res;
    }

    /**
     * Returns the request for retrieving list items of a site.
     *
     * @param listItemsRequest
     * @param rowCount         maximum number of results to return
     * @param currentPage      current page info relevant for paging through results
     * @return the request for retrieving list items of a site.
     */
    public static String getProcessQueryListItemsRequest(PaginatedListItemsRequest listItemsRequest,
                                                         Integer rowCount, Optional<String> currentPage, SharepointVersion sharepointVersion) {
        // This Properties object is built but never passed anywhere in the shown code.
        final Properties defaultProperties = new Properties();
        defaultProperties.setProperties(Lists.newArrayList());

        String attachmentsProps = "";
        String vroomProps = "";

        // These Vroom properties are only concatenated in the non-SP_2013 branch. On SP_2013 they
        // are left out even when requested.
        if (listItemsRequest.includeVroomFields()) {
            vroomProps = "<Property Name=\"VroomItemID\" ScalarProperty=\"true\"/><Property Name=\"VroomDriveID\" ScalarProperty=\"true\"/>";
        }

        if (listItemsRequest.fetchAttachments()) {
            attachmentsProps = "<Property Name=\"AttachmentFiles\" SelectAll=\"true\"><Query SelectAllProperties=\"false\"><Properties/></Query></Property>";
        }

        String propertiesList;
        // The constant is the receiver of equals, so a null version does not throw and falls into
        // the else branch. SP_2013 asks for File with SelectAll and no named children. Every other
        // version names each File child explicitly, including Author, ModifiedBy and the
        // Properties bag.
        if (SharepointVersion.SP_2013.equals(sharepointVersion)) {
            propertiesList =
                    "<Properties>" +
                            "<Property Name=\"Id\" ScalarProperty=\"true\"/>" +
                            "<Property Name=\"DisplayName\" ScalarProperty=\"true\"/>" +
                            "<Property Name=\"HasUniqueRoleAssignments\" ScalarProperty=\"true\"/>" +
                            attachmentsProps +
                            "<Property Name=\"File\" SelectAll=\"true\"><Query SelectAllProperties=\"false\"><Properties/></Query></Property>" +
                            "<Property Name=\"ContentType\" SelectAll=\"false\"><Query SelectAllProperties=\"false\"><Properties>" +
                            "<Property Name=\"Name\" ScalarProperty=\"true\"/>" +
                            "</Properties></Query></Property>" +
                            "</Properties>";
        } else {
            propertiesList =
                    "<Properties>" +
                            "<Property Name=\"Id\" ScalarProperty=\"true\"/>" +
                            "<Property Name=\"DisplayName\" ScalarProperty=\"true\"/>" +
                            "<Property Name=\"HasUniqueRoleAssignments\" ScalarProperty=\"true\"/>" +
                            attachmentsProps +
                            "<Property Name=\"File\"><Query SelectAllProperties=\"false\"><Properties>" +
                            vroomProps +
                            "<Property Name=\"Author\" SelectAll=\"true\"><Query SelectAllProperties=\"false\"><Properties/></Query></Property>" +
                            "<Property Name=\"ETag\" ScalarProperty=\"true\"/>" +
                            "<Property Name=\"Exists\" ScalarProperty=\"true\"/>" +
                            "<Property Name=\"Length\" ScalarProperty=\"true\"/>" +
                            "<Property Name=\"ModifiedBy\" SelectAll=\"true\"><Query SelectAllProperties=\"false\"><Properties/></Query></Property>" +
                            "<Property Name=\"Name\" ScalarProperty=\"true\"/>" +
                            "<Property Name=\"Title\" ScalarProperty=\"true\"/>" +
                            "<Property Name=\"TimeCreated\" ScalarProperty=\"true\"/>" +
                            "<Property Name=\"TimeLastModified\" ScalarProperty=\"true\"/>" +
                            "<Property Name=\"ServerRelativeUrl\" ScalarProperty=\"true\"/>" +
                            "<Property Name=\"Properties\" SelectAll=\"true\"><Query SelectAllProperties=\"false\"><Properties/></Query></Property>" +
                            "</Properties></Query></Property>" +
                            "<Property Name=\"ContentType\" SelectAll=\"false\"><Query SelectAllProperties=\"false\"><Properties>" +
                            "<Property Name=\"Name\" ScalarProperty=\"true\"/>" +
                            "</Properties></Query></Property>" +
                            "</Properties>";
        }

        // An absent page sends a Null position, which requests the first page. A present token is
        // escaped before being wrapped in PagingInfo; for example "Paged=TRUE&p_ID=100" becomes
        // "Paged=TRUE&amp;p_ID=100".
        String pagingInfo = currentPage.isPresent()
                ? String.format("<Property Name=\"ListItemCollectionPosition\" TypeId=\"{922354eb-c56a-4d88-ad59-67496854efe1}\"><Property Name=\"PagingInfo\" Type=\"String\">%s</Property></Property>", escapeViewXml(currentPage.get()))
                : "<Property Name=\"ListItemCollectionPosition\" Type=\"Null\"/>";
        String folder = listItemsRequest.folderServerRelativeUrl();
        // A null folder sends a Null FolderServerRelativeUrl. Otherwise the escaped path is sent,
        // so "/sites/a/Docs/R&D" is written as "/sites/a/Docs/R&amp;D".
        String folderProperty = folder == null ? "<Property Name=\"FolderServerRelativeUrl\" Type=\"Null\"/>" : String.format("<Property Name=\"FolderServerRelativeUrl\" Type=\"String\">%s</Property>", escapeViewXml(folder));
        // The argument order must match the template's placeholders. The literal true fills the
        // first slot, and a null rowCount is rendered as the text "null".
        return String.format(PROCESSQUERY_GET_LIST_ITEMS_TEMPLATE, true, propertiesList, folderProperty, pagingInfo, rowCount, listItemsRequest.listObjectIdentity());
    }

    /**
     * The list GUID is the only argument and is inserted without escaping.
     */
    public static String getProcessQueryGetLastIdInListTemplate(String listGuid) {
        return String.format(PROCESSQUERY_GET_LAST_ID_IN_LIST_TEMPLATE, listGuid);
    }


    /**
     * Returns request for retrieving list items with their attachments.
     *
     * @param listObjectIdentity
     * @param rowCount
     * @param currentPage
     */
    public static String getProcessQueryListItemsAttachmentsRequest(String listObjectIdentity,
                                                                    Integer rowCount, Optional<String> currentPage) {
        // Paging is built exactly as in getProcessQueryListItemsRequest. This request has no
        // property-list, folder or version choices.
        String pagingInfo = currentPage.isPresent()
                ? String.format("<Property Name=\"ListItemCollectionPosition\" TypeId=\"{922354eb-c56a-4d88-ad59-67496854efe1}\"><Property Name=\"PagingInfo\" Type=\"String\">%s</Property></Property>", escapeViewXml(currentPage.get()))
                : "<Property Name=\"ListItemCollectionPosition\" Type=\"Null\"/>";
        return String.format(PROCESSQUERY_GET_LIST_ITEMS_ATTACHMENTS_TEMPLATE, pagingInfo, rowCount, listObjectIdentity);
    }

    /**
     * Returns request for retrieving a single list item with its attachments from the first page.
     *
     * @param listObjectIdentity
     */
    public static String getProcessQueryHasListItemsAttachmentsRequest(String listObjectIdentity) {
        // Always requests the first page with a row count of 1, so the response holds at most one
        // item.
        String pagingInfo = "<Property Name=\"ListItemCollectionPosition\" Type=\"Null\"/>";
        return String.format(PROCESSQUERY_GET_LIST_ITEMS_ATTACHMENTS_TEMPLATE, pagingInfo,
                1, listObjectIdentity);
    }

    /**
     * Returns the process query request string for getting a site group by group id (or the full list of site groups if id isn't set).
     *
     * @param groupId
     * @return process query string for getting a site group.
     */
    public static String getProcessQuerySiteGroupsRequest(Integer groupId) {
        // A null id selects the all-groups template verbatim. Any other value, including 0 or a
        // negative number, is formatted into the by-id template.
        if (groupId == null) {
            return PROCESSQUERY_SITEGROUPS_TEMPLATE;
        } else {
            return String.format(PROCESSQUERY_SITEGROUP_BY_ID_TEMPLATE, groupId);
        }
    }
    /**
     * Returns the process query requests string for getting list of users with guest user flags.
     *
     * @return process query string for getting a list of site users.
     */
    public static String getProcessQuerySiteUsersWithGuestFlagsRequest() {
        // May return null if this template could not be read, since its loader also tolerates
        // runtime failures.
        return PROCESSQUERY_SITEUSERS_GUEST_FLAGS_TEMPLATE;
    }

    /**
     * Returns the process query request string for getting a site user by user id (or the full list of site users if id isn't set).
     *
     * @param userId
     * @return process query string for getting a site user.
     */
    public static String getProcessQuerySiteUsersRequest(Integer userId) {
        // A null id returns the all-users template unchanged. Any non-null id is formatted into
        // the single-user template.
        if (userId == null) {
            return PROCESSQUERY_SITEUSERS_TEMPLATE;
        } else {
            return String.format(PROCESSQUERY_SITEUSER_BY_ID_TEMPLATE, userId);
        }
    }

    /**
     * Returns the process queury request string for getting a site user info list.
     *
     * @param rowCount
     * @param currentPage
     * @return process query string for getting a site user info list.
     */
    public static String getProcessQuerySiteUserInfoListRequest(Integer rowCount, Optional<String> currentPage, Integer userOrGroupId) {
        // A given id takes precedence, and rowCount and currentPage are then ignored. currentPage
        // itself must not be null, because isPresent is called on it whenever no id is given.
        if (userOrGroupId != null) {
            return String.format(PROCESSQUERY_SITEUSERINFOLIST_SINGLE_TEMPLATE, userOrGroupId);
        } else if (currentPage.isPresent()) {
            // Only & is escaped here, not < or >; for example "Paged=TRUE&p_ID=5" becomes
            // "Paged=TRUE&amp;p_ID=5". Arguments go in this order: the token, then the row count.
            return String.format(PROCESSQUERY_SITEUSERINFOLIST_PAGED_TEMPLATE, StringUtils.replace(currentPage.get(), "&", "&amp;"), rowCount);
        } else {
            // Used for the first page when no id is given; only the row count is filled.
            return String.format(PROCESSQUERY_SITEUSERINFOLIST_NOPAGE_TEMPLATE, rowCount);
        }
    }
    /**
     * Returns the xml for retrieving role assignements for given securable object identity
     *
     * @param objectIdentity
     */
    public static String getProcessQueryGetRoleAssignments(String objectIdentity) {
        // The securable object identity is the only argument and is inserted unescaped.
        return String.format(PROCESSQUERY_GET_ROLE_ASSIGNMENTS, objectIdentity);
    }

    public static String getProcessQueryGetListItemAttachments(String listItemFileDirRef,
                                                               Long listItemId) {
        // Arguments go in this order: the item's directory reference, then its id. A null id is
        // rendered as "null".
        return String.format(PROCESSQUERY_GET_LIST_ITEM_ATTACHMENTS, listItemFileDirRef, listItemId);
    }

    public static String getProcessQueryGetSiteCollectionChanges(String changeToken, int fetchLimit) {
        // The change token is inserted as is, and fetchLimit fills the second placeholder.
        return String.format(PROCESSQUERY_GET_SITE_COLLECTION_CHANGES, changeToken, fetchLimit);
    }

    /**
     * Returns normally unless data has an ErrorInfo entry whose value is non-null and contains an
     * ErrorCode key. In that case it always throws. ErrorInfo must be a Map; any other type fails
     * the cast with ClassCastException.
     */
    public static void handleErrorsIfPresent(Map<String, Object> data,
                                             String endpoint) {
        if (data.containsKey("ErrorInfo")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> errorInfo = (Map<String, Object>) data.get("ErrorInfo");
            if (errorInfo != null && errorInfo.containsKey("ErrorCode")) {
                Object rawCode = errorInfo.get("ErrorCode");
                // toString makes a numeric code and a string code compare the same way. An Integer
                // -2147024891 becomes "-2147024891" and leads to SharepointAccessDeniedException.
                // A null code value reaches the generic branch with a null code.
                String errorCode = rawCode == null ? null : rawCode.toString();

                // Four specific codes map to four exception types, and any other code, including
                // null, becomes SharepointWcfException.
                if ("-2130575322".equals(errorCode)) {
                    throw new SharepointNoListFoundException();
                } else if ("-2147024809".equals(errorCode)) {
                    // This would happen if searching a list for a given field name that doesn't exist.
                    throw new SharepointColumnNotFound();
                } else if ("-2146232832".equals(errorCode)) {
                    // The message includes the endpoint and the full ErrorInfo map as text, for
                    // diagnosis.
                    throw new UserCannotBeFoundException(String.format("Got error 'User cannot be "
                            + "found' with the endpoint %s - %s", endpoint, errorInfo));
                } else if ("-2147024891".equals(errorCode)) {
                    throw new SharepointAccessDeniedException(String
                            .format("Got error 'Access denied' with the endpoint %s - %s",
                                    endpoint, errorInfo));
                } else {
                    // The raw code string is passed to the exception, so callers can branch on
                    // codes this method does not map.
                    throw new SharepointWcfException(errorCode, String
                            .format("Got error from SharePoint WCF endpoint %s - %s",
                                    endpoint, errorInfo));
                }
            }
        }
    }

    public static String getProcessQueryGetContentName(String contentTypeId,
                                                       String listObjectIdentity) {
        // Arguments go in this order: content type id, then list object identity, both unescaped.
        return String.format(PROCESSQUERY_GET_CONTENT_TYPE_NAME, contentTypeId, listObjectIdentity);
    }

    public static String getProcessQueryGetSiteAdmins(String siteCollectionObjectIdentity) {
        // The site collection object identity is the only argument.
        return String.format(PROCESSQUERY_GET_SITEADMINS, siteCollectionObjectIdentity);
    }

    public static String getProcessqueryGetSubwebsForCurrentUserTemplate() {
        // Returned as loaded, because this template takes no arguments.
        return PROCESSQUERY_GET_SUBWEBS_FOR_CURRENT_USER_TEMPLATE;
    }
}
