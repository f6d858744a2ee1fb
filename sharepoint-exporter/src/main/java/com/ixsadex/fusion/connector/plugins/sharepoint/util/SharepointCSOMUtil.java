/*
 * Builds the request bodies and endpoint URLs that the SharePoint connector sends to the
 * client.svc ProcessQuery endpoint, the SiteData SOAP service and a few REST paths. The static
 * initializer reads each XML template from the classpath once into a constant. Each public method
 * then either returns a template as it is or fills its %s slots with String.format, adding small
 * XML fragments for sub-webs, property selections and paging positions. A template that could not
 * be read is left null and only logs an error. handleErrorsIfPresent works on the other side,
 * turning an error entry in a parsed ProcessQuery response into one of three exception types.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.util;

import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointColumnNotFound;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointNoListFoundException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.property.Properties;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.property.Property;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.property.Query;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members and shared immutable strings, so it can be used from any thread
 * without setup beyond class loading.
 */
public class SharepointCSOMUtil {
    private static final Logger logger = LoggerFactory.getLogger(SharepointCSOMUtil.class);

    // service endpoint URLs
    private static final String VTI_BIN_SITE_DATA_ASMX = "%s_vti_bin/SiteData.asmx";
    /**
     * Each service pattern takes one argument, a base URL that already ends in "/", because the
     * pattern itself starts with "_vti_bin" and has no slash of its own.
     */
    private static final String VTI_BIN_SITES_ASMX = "%s_vti_bin/sites.asmx";
    private static final String VTI_BIN_CLIENT_SVC_PROCESS_QUERY = "%s_vti_bin/client.svc/ProcessQuery";

    // REST-ish URLs
    public static final String DOWNLOAD_FILE_QUERY = "/_api/web/GetFileByServerRelativeUrl(@v)/$value";
    /**
     * The four slots are filled in order: site URL, list title, item id, attachment file name. The
     * site URL must not end in "/" because the pattern supplies "/_api" itself.
     */
    public static final String DOWNLOAD_ATTACHMENT_QUERY_BY_LIST_TITLE = "%s/_api/web/lists/getbytitle('%s')/items(%s)/AttachmentFiles('%s')/$value";
    /**
     * Same slot order as the title-based pattern, except that the second slot takes the list GUID
     * inside guid'...'.
     */
    public static final String DOWNLOAD_ATTACHMENT_QUERY = "%s/_api/web/lists(guid'%s')/items(%s)/AttachmentFiles('%s')/$value";

    /**
     * Kept as an int, while handleErrorsIfPresent compares its codes as strings.
     */
    public static final int DIGEST_TOKEN_EXPIRED_ERROR_CODE = -2130575252;

    // SOAP GetContent request
    public static final String GET_CONTENT_SOAP_ACTION = "http://schemas.microsoft.com/sharepoint/soap/GetContent";
    /**
     * Pattern with three slots that getContentSOAPTemplate fills: content type, an objectId
     * element or empty text, and the child-items flag.
     */
    private static final String GET_CONTENT_SOAP_TEMPLATE;

    // process queries
    private static final String PROCESSQUERY_SITE_COLLECTION_INFO;
    /**
     * Each of these constants is assigned exactly once in the static initializer. It is either
     * returned unchanged or used as a String.format pattern, and the argument order is fixed by
     * the method that formats it.
     */
    private static final String PROCESSQUERY_SITE_COLLECTION_INFO_2010;
    private static final String PROCESSQUERY_GET_SITE_INFO_BY_URL_14_0_0_0;
    private static final String PROCESSQUERY_GET_SITE_INFO_BY_URL_15_0_0_0;
    private static final String PROCESSQUERY_GET_SITE_INFO_BY_GUID_14_0_0_0;
    private static final String PROCESSQUERY_GET_LISTS_TEMPLATE;
    private static final String PROCESSQUERY_GET_LIST_METADATA_FOR_OBJECT_IDENTITY;
    private static final String PROCESSQUERY_GET_LIST_METADATA_FOR_GUID;
    private static final String PROCESSQUERY_GET_LIST_ITEM_METADATA;
    private static final String PROCESSQUERY_GET_LIST_ITEMS_TEMPLATE;
    private static final String PROCESSQUERY_GET_LIST_ITEMS_ATTACHMENTS_TEMPLATE;
    private static final String PROCESSQUERY_SITEGROUPS_TEMPLATE;
    private static final String PROCESSQUERY_SITEGROUP_BY_ID_TEMPLATE;
    private static final String PROCESSQUERY_SITEUSERS_TEMPLATE;
    private static final String PROCESSQUERY_SITEUSER_BY_ID_TEMPLATE;
    private static final String PROCESSQUERY_SITEUSERINFOLIST_NOPAGE_TEMPLATE;
    private static final String PROCESSQUERY_SITEUSERINFOLIST_PAGED_TEMPLATE;
    private static final String PROCESSQUERY_SITEUSERINFOLIST_SINGLE_TEMPLATE;
    private static final String PROCESSQUERY_GET_ROLE_ASSIGNMENTS;
    private static final String PROCESSQUERY_GET_LIST_ITEM_ATTACHMENTS;
    private static final String PROCESSQUERY_GET_SITE_COLLECTION_CHANGES;
    private static final String PROCESSQUERY_GET_CONTENT_TYPE_NAME;
    private static final String PROCESSQUERY_GET_LAST_ID_IN_LIST_TEMPLATE;
    private static final String PROCESSQUERY_GET_TERM_GROUPS_TEMPLATE;
    private static final String PROCESSQUERY_GET_TERM_SETS_TEMPLATE;
    private static final String PROCESSQUERY_GET_TERMS_TEMPLATE;
    private static final String PROCESSQUERY_GET_SUBWEBS_FOR_CURRENT_USER_TEMPLATE;
    private static final String PROCESSQUERY_GET_SITEADMINS;

    static {
        // Only the first resource path is held in a variable. Every later block passes its path
        // inline.
        String templateFile = "/impl/def/xml/get-content-soap-template.xml";
        // One local is reused by every block. Each block assigns it in both the try and the catch
        // branch before copying it into its final field, so no constant picks up the previous
        // file's text.
        String fileContents;

        // The leading slash resolves the path from the classpath root, not from this class's
        // package. Try-with-resources closes the stream once the read ends or fails.
        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream(templateFile)) {
            // The whole resource is decoded as UTF-8 into a single string, placeholders included.
            fileContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file get-content-soap-template.xml", io);
            // A static final field must be definitely assigned on every path, so the catch branch
            // assigns null. A later String.format on that null pattern throws
            // NullPointerException, and the getters that return a template unchanged return null.
            fileContents = null;
        }
        GET_CONTENT_SOAP_TEMPLATE = fileContents;

        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-site-collection-info-template.xml")) {
            fileContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-site-collection-info-template.xml", io);
            fileContents = null;
        }
        // Has one slot, filled by getProcessQueryGetSiteCollection with the optional Webs
        // fragment.
        PROCESSQUERY_SITE_COLLECTION_INFO = fileContents;

        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-site-collection-info-2010.xml")) {
            fileContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-site-collection-info-2010.xml", io);
            fileContents = null;
        }
        // Has no slots. It is returned as loaded by getProcessQueryGetSiteCollection2010.
        PROCESSQUERY_SITE_COLLECTION_INFO_2010 = fileContents;

        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-site-info-by-url-template-14.0.0.0.xml")) {
            fileContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-site-info-template-14.0.0.0.xml", io);
            fileContents = null;
        }
        // Formatted with two arguments: the Webs fragment, then the server-relative URL.
        PROCESSQUERY_GET_SITE_INFO_BY_URL_14_0_0_0 = fileContents;


        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-site-info-by-url-template-15.0.0.0.xml")) {
            fileContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-site-info-template.xml", io);
            fileContents = null;
        }
        // Formatted with one argument, the Webs fragment.
        PROCESSQUERY_GET_SITE_INFO_BY_URL_15_0_0_0 = fileContents;


        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-site-info-by-guid-template.xml")) {
            fileContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-site-info-by-guid-template.xml", io);
            fileContents = null;
        }
        // Formatted with the Webs fragment, then the site GUID.
        PROCESSQUERY_GET_SITE_INFO_BY_GUID_14_0_0_0 = fileContents;

        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-lists-template.xml")) {
            fileContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-lists-template.xml", io);
            fileContents = null;
        }
        // Returned as loaded, with no arguments.
        PROCESSQUERY_GET_LISTS_TEMPLATE = fileContents;

        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-list-metadata-object-identity.xml")) {
            fileContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-list-metadata.xml", io);
            fileContents = null;
        }
        // The lists metadata templates each take a single identifier, either an object identity or
        // a GUID.
        PROCESSQUERY_GET_LIST_METADATA_FOR_OBJECT_IDENTITY = fileContents;

        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-list-metadata-guid.xml")) {
            fileContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-list-metadata-guid.xml", io);
            fileContents = null;
        }
        PROCESSQUERY_GET_LIST_METADATA_FOR_GUID = fileContents;

        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-list-item-metadata.xml")) {
            fileContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-list-item-metadata.xml", io);
            fileContents = null;
        }
        // Takes the list object identity, then the numeric item id.
        PROCESSQUERY_GET_LIST_ITEM_METADATA = fileContents;

        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-list-items-template.xml")) {
            fileContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-list-items-template.xml", io);
            fileContents = null;
        }
        // Takes five arguments in order: the select-all flag, the Properties XML, the paging
        // fragment, the row count and the list object identity.
        PROCESSQUERY_GET_LIST_ITEMS_TEMPLATE = fileContents;

        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-list-items-attachments-template.xml")) {
            fileContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-list-items-attachments-template.xml", io);
            fileContents = null;
        }
        // Takes three arguments: the paging fragment, the row count and the list object identity.
        // Both attachment request builders share it.
        PROCESSQUERY_GET_LIST_ITEMS_ATTACHMENTS_TEMPLATE = fileContents;

        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-site-groups-template.xml")) {
            fileContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-site-groups-template.xml", io);
            fileContents = null;
        }
        PROCESSQUERY_SITEGROUPS_TEMPLATE = fileContents;

        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-site-group-by-id-template.xml")) {
            fileContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-site-group-by-id-template.xml", io);
            fileContents = null;
        }
        // The all-groups template is returned as loaded. The by-id template takes the group id.
        PROCESSQUERY_SITEGROUP_BY_ID_TEMPLATE = fileContents;

        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-siteusers-template.xml")) {
            fileContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-siteusers-template.xml", io);
            fileContents = null;
        }
        PROCESSQUERY_SITEUSERS_TEMPLATE = fileContents;

        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-site-user-by-id-template.xml")) {
            fileContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-site-user-by-id-template.xml", io);
            fileContents = null;
        }
        // Same split as for groups: the list template has no slots and the by-id template takes
        // the user id.
        PROCESSQUERY_SITEUSER_BY_ID_TEMPLATE = fileContents;

        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-siteuserinfolist-nopage.xml")) {
            fileContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-siteuserinfolist-nopage.xml", io);
            fileContents = null;
        }
        PROCESSQUERY_SITEUSERINFOLIST_NOPAGE_TEMPLATE = fileContents;

        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-siteuserinfolist-paged.xml")) {
            fileContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-siteuserinfolist-paged.xml", io);
            fileContents = null;
        }
        PROCESSQUERY_SITEUSERINFOLIST_PAGED_TEMPLATE = fileContents;

        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-siteuserinfolist-single.xml")) {
            fileContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-siteuserinfolist-single.xml", io);
            fileContents = null;
        }
        // The single template takes an id. The paged template takes a paging token, then a row
        // count. The no-page template takes only a row count.
        PROCESSQUERY_SITEUSERINFOLIST_SINGLE_TEMPLATE = fileContents;

        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-role-assignments.xml")) {
            fileContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-role-assignments.xml", io);
            fileContents = null;
        }
        PROCESSQUERY_GET_ROLE_ASSIGNMENTS = fileContents;

        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-list-item-attachments-template.xml")) {
            fileContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-list-item-attachments-template.xml", io);
            fileContents = null;
        }
        PROCESSQUERY_GET_LIST_ITEM_ATTACHMENTS = fileContents;

        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-site-collection-changes.xml")) {
            fileContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-site-collection-changes.xml", io);
            fileContents = null;
        }
        // Takes the change token, then the fetch limit.
        PROCESSQUERY_GET_SITE_COLLECTION_CHANGES = fileContents;

        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-content-type-name.xml")) {
            fileContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-content-type-name.xml", io);
            fileContents = null;
        }
        PROCESSQUERY_GET_CONTENT_TYPE_NAME = fileContents;

        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-last-id-in-list-template.xml")) {
            fileContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-last-id-in-list-template.xml", io);
            fileContents = null;
        }
        PROCESSQUERY_GET_LAST_ID_IN_LIST_TEMPLATE = fileContents;

        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-term-groups-template.xml")) {
            fileContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-term-groups-template.xml", io);
            fileContents = null;
        }
        PROCESSQUERY_GET_TERM_GROUPS_TEMPLATE = fileContents;

        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-term-sets-template.xml")) {
            fileContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-term-sets-template.xml", io);
            fileContents = null;
        }
        PROCESSQUERY_GET_TERM_SETS_TEMPLATE = fileContents;

        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-terms-template.xml")) {
            fileContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-terms-template.xml", io);
            fileContents = null;
        }
        PROCESSQUERY_GET_TERMS_TEMPLATE = fileContents;

        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-subwebs-for-current-user-template.xml")) {
            fileContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-subwebs-for-current-user-template.xml", io);
            fileContents = null;
        }
        PROCESSQUERY_GET_SUBWEBS_FOR_CURRENT_USER_TEMPLATE = fileContents;

        try (InputStream resultIs = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-siteadmins.xml")) {
            fileContents = IOUtils.toString(resultIs, StandardCharsets.UTF_8);
        } catch (IOException io) {
            logger.error("Couldn't initialize initial soap XML file process-query-get-siteadmins.xml", io);
            fileContents = null;
        }
        // Takes the site collection object identity.
        PROCESSQUERY_GET_SITEADMINS = fileContents;



    }

    /**
     * Adds a trailing slash when it is missing so the pattern joins cleanly. For example,
     * "/sites/a" becomes "/sites/a/_vti_bin/SiteData.asmx", and "/sites/a/" gives the same result.
     * A null URL throws NullPointerException from endsWith.
     */
    public static String getContentSOAPUrl(String webApplicationUrl) {
        if (!webApplicationUrl.endsWith("/")) {
            webApplicationUrl = webApplicationUrl + "/";
        }
        return String.format(VTI_BIN_SITE_DATA_ASMX, webApplicationUrl);
    }

    /**
     * When contentId is null, the objectId slot gets an empty string, so no objectId element
     * appears in the request. Any other value is placed between the element tags exactly as given,
     * with no XML escaping.
     */
    public static String getContentSOAPTemplate(String contentType, String contentId, Boolean retrieveChildItems) {
        String objectIdParam = (null == contentId) ? "" : "<soap:objectId>" + contentId + "</soap:objectId>";
        return String.format(GET_CONTENT_SOAP_TEMPLATE, contentType, objectIdParam, retrieveChildItems);
    }

    /**
     * Uses the same slash rule as getContentSOAPUrl and targets sites.asmx under the site
     * collection.
     */
    public static String getUpdatedFormDigestInformationRestUrl(String siteColurl) {
        if (!siteColurl.endsWith("/")) {
            siteColurl = siteColurl + "/";
        }
        return String.format(VTI_BIN_SITES_ASMX, siteColurl);
    }

    /**
     * Uses the same slash rule but appends the REST contextinfo path by concatenation rather than
     * through a format pattern.
     */
    public static String getUpdatedFormDigestInformationRestUrl2(String siteColUrl) {
        if (!siteColUrl.endsWith("/")) {
            siteColUrl = siteColUrl + "/";
        }

        return siteColUrl + "_api/contextinfo";
    }

    /**
     * Normalizes the slash, then yields the site collection's client.svc ProcessQuery URL, the
     * endpoint that every ProcessQuery body built here is meant for.
     */
    public static String processQueryRestUrl(String siteCollectionUrl) {
        if (!siteCollectionUrl.endsWith("/")) {
            siteCollectionUrl = siteCollectionUrl + "/";
        }
        return String.format(VTI_BIN_CLIENT_SVC_PROCESS_QUERY, siteCollectionUrl);
    }

    /**
     * When includeSubSites is true, a Webs property selecting all sub-webs, with no properties of
     * their own, fills the template's only slot. Otherwise the slot gets an empty string and no
     * sub-webs are requested.
     */
    public static String getProcessQueryGetSiteCollection(boolean includeSubSites) {
        String webs = includeSubSites ? "<Property Name=\"Webs\" SelectAll=\"true\">" +
                "<Query SelectAllProperties=\"false\"><Properties/></Query>" +
                "</Property>"
                : "";
        return String.format(PROCESSQUERY_SITE_COLLECTION_INFO, webs);
    }

    /**
     * Takes no arguments and returns the 2010 template as loaded.
     */
    public static String getProcessQueryGetSiteCollection2010() {
        return PROCESSQUERY_SITE_COLLECTION_INFO_2010;
    }

    /**
     * Builds the same kind of Webs fragment as getProcessQueryGetSiteCollection, but with line
     * breaks and indentation, which only changes whitespace in the request.
     */
    public static String getProcessQueryGetSiteByUrl(SharepointVersion sharepointVersion, String serverRelativeUrl, boolean includeSubWebs) {
        String webs = includeSubWebs ? "<Property Name=\"Webs\" SelectAll=\"true\">\n" +
                "                    <Query SelectAllProperties=\"false\">\n" +
                "                        <Properties/>\n" +
                "                    </Query>\n" +
                "                </Property>"
                : "";
        if (SharepointVersion.SP_2010.equals(sharepointVersion)) {
            return String.format(PROCESSQUERY_GET_SITE_INFO_BY_URL_14_0_0_0, webs, serverRelativeUrl);
        } else {
            return String.format(PROCESSQUERY_GET_SITE_INFO_BY_URL_15_0_0_0, webs);
        }
    }

    /**
     * Fills the GUID template with the optional Webs fragment first and the site GUID second. The
     * GUID is inserted without escaping.
     */
    public static String getProcessQueryGetSiteByGuid(SharepointVersion sharepointVersion, String siteGuid, boolean includeSubSites) {
        String webs = includeSubSites ? "                    <Property Name=\"Webs\" SelectAll=\"true\">\n" +
                "                        <Query SelectAllProperties=\"false\">\n" +
                "                            <Properties/>\n" +
                "                        </Query>\n" +
                "                    </Property>\n"
                : "";
        return String.format(PROCESSQUERY_GET_SITE_INFO_BY_GUID_14_0_0_0, webs, siteGuid);
    }

    /**
     * Returned as loaded, with no arguments.
     */
    public static String getProcessQueryGetListsRequest() {
        return PROCESSQUERY_GET_LISTS_TEMPLATE;
    }

    /**
     * Inserts the list object identity into the template's single slot.
     */
    public static String getProcessQueryListMetadataObjectIdentityRequest(String listObjectIdentity) {
        return String.format(PROCESSQUERY_GET_LIST_METADATA_FOR_OBJECT_IDENTITY, listObjectIdentity);
    }

    /**
     * Inserts the list GUID into the template's single slot.
     */
    public static String getProcessQueryListMetadataGuidRequest(String listGuid) {
        return String.format(PROCESSQUERY_GET_LIST_METADATA_FOR_GUID, listGuid);
    }

    /**
     * The long item id is formatted in decimal into the second slot, after the list identity.
     */
    public static String getProcessQueryGetListItemMetadataRequest(String listObjectIdentity, long itemId) {
        return String.format(PROCESSQUERY_GET_LIST_ITEM_METADATA, listObjectIdentity, itemId);
    }

    /**
     * Escapes & first so the entities produced by the later replacements are not escaped a second
     * time. For example, "a<b&c" becomes "a&lt;b&amp;c". Double and single quotes are left
     * unchanged.
     */
    private static String escapeViewXml(String value) {
        String res = StringUtils.replace(value, "&", "&amp;");
        res = StringUtils.replace(res, ">", "&gt;");
        res = StringUtils.replace(res, "<", "&lt;");
        return res;
    }


    /**
     * Builds the ProcessQuery body for one page of list items. An absent fieldFilter means a fixed
     * property selection chosen by onlyFetchAcls and the SharePoint version. A present fieldFilter
     * is marshalled through JAXB instead. A paging fragment taken from currentPage is then
     * combined with rowCount and the list identity in the list-items template. Only the JAXB
     * branch can throw JAXBException.
     */
    public static String getProcessQueryListItemsRequest(String listObjectIdentity, Integer rowCount,
                                                         Optional<String> currentPage, Optional<Properties> fieldFilter,
                                                         boolean includeVroomFields, SharepointVersion sharepointVersion,
                                                         boolean onlyFetchAcls) throws JAXBException {
        // recursive is true exactly when the caller gave no field filter. It chooses between the
        // built-in property lists and the marshalled filter, and together with onlyFetchAcls it
        // sets the template's first argument.
        final boolean recursive = !fieldFilter.isPresent();
        Properties defaultProperties = new Properties();
        defaultProperties.setProperties(Lists.newArrayList());

        // The two extra File properties are only inserted in the final branch, which applies when
        // the filter is absent, onlyFetchAcls is false and the version is neither 2010 nor 2013.
        // In every other case includeVroomFields has no effect.
        String vroomProps = "";
        if (includeVroomFields) {
          vroomProps = "<Property Name=\"VroomItemID\" ScalarProperty=\"true\"/>"
                             + "<Property Name=\"VroomDriveID\" ScalarProperty=\"true\"/>";
        }

        String propertiesList;

        if(recursive) {
            // onlyFetchAcls is checked before the version, so any version gets the minimal list of
            // item id and unique role assignment flag.
            if (onlyFetchAcls) {
                propertiesList = "<Properties>"
                        + "<Property Name=\"Id\" ScalarProperty=\"true\"/>"
                        + "<Property Name=\"HasUniqueRoleAssignments\" ScalarProperty=\"true\"/>"
                        + "</Properties>";
            } else if (SharepointVersion.SP_2010.equals(sharepointVersion) ||
                    SharepointVersion.SP_2013.equals(sharepointVersion)) {
                // For 2010 and 2013, File is selected with SelectAll and an empty property list
                // rather than with named File properties. ContentType is narrowed to its Name.
                propertiesList = "<Properties>"
                        + "<Property Name=\"Id\" ScalarProperty=\"true\"/>"
                        + "<Property Name=\"DisplayName\" ScalarProperty=\"true\"/>"
                        + "<Property Name=\"HasUniqueRoleAssignments\" ScalarProperty=\"true\"/>"
                        + "<Property Name=\"File\" SelectAll=\"true\">"
                        + "<Query SelectAllProperties=\"false\">"
                        + "<Properties/>"
                        + "</Query></Property>"
                        + "<Property Name=\"ContentType\" SelectAll=\"false\">"
                        + "<Query SelectAllProperties=\"false\">"
                        + "<Properties>"
                        + "<Property Name=\"Name\" ScalarProperty=\"true\"/>"
                        + "</Properties></Query></Property>"
                        + "</Properties>";
            } else {
                // This branch covers every other version value, including null. It names each File
                // property explicitly, and nested user objects such as Author and ModifiedBy are
                // selected with SelectAll.
                propertiesList = "<Properties>"
                        + "<Property Name=\"Id\" ScalarProperty=\"true\"/>"
                        + "<Property Name=\"DisplayName\" ScalarProperty=\"true\"/>"
                        + "<Property Name=\"HasUniqueRoleAssignments\" ScalarProperty=\"true\"/>"
                        + "<Property Name=\"File\">"
                        + "<Query SelectAllProperties=\"false\">"
                        + "<Properties>"
                        + vroomProps
                        + "<Property Name=\"Author\" SelectAll=\"true\"><Query SelectAllProperties=\"false\"><Properties/></Query></Property>"
                        + "<Property Name=\"ETag\" ScalarProperty=\"true\"/>"
                        + "<Property Name=\"Exists\" ScalarProperty=\"true\"/>"
                        + "<Property Name=\"Length\" ScalarProperty=\"true\"/>"
                        + "<Property Name=\"ModifiedBy\" SelectAll=\"true\"><Query SelectAllProperties=\"false\"><Properties/></Query></Property>"
                        + "<Property Name=\"Name\" ScalarProperty=\"true\"/>"
                        + "<Property Name=\"Title\" ScalarProperty=\"true\"/>"
                        + "<Property Name=\"TimeCreated\" ScalarProperty=\"true\"/>"
                        + "<Property Name=\"TimeLastModified\" ScalarProperty=\"true\"/>"
                        + "<Property Name=\"ServerRelativeUrl\" ScalarProperty=\"true\"/>"
                        + "<Property Name=\"Properties\" SelectAll=\"true\"><Query SelectAllProperties=\"false\"><Properties/></Query></Property>"
                        + "</Properties></Query></Property>"
                        + "<Property Name=\"ContentType\" SelectAll=\"false\">"
                        + "<Query SelectAllProperties=\"false\">"
                        + "<Properties>"
                        + "<Property Name=\"Name\" ScalarProperty=\"true\"/>"
                        + "</Properties></Query></Property>"
                        + "</Properties>";
            }
        } else {
            // A new JAXB context and marshaller are created on every call with a field filter.
            // Only the three model classes are registered.
            JAXBContext jaxbContext = JAXBContext.newInstance(Properties.class, Property.class, Query.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            // Fragment mode leaves out the XML declaration so the output can be placed inside the
            // template. Turning off formatting keeps it free of added line breaks.
            jaxbMarshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
            StringWriter sw = new StringWriter();
            // The Optional is known to be present here, because recursive is false only when
            // fieldFilter holds a value.
            jaxbMarshaller.marshal(fieldFilter.get(), sw);
            propertiesList = sw.toString();
        }

        String pagingInfo;

        // The paging token is escaped before it is embedded. For example, "Paged=TRUE&p_ID=100"
        // becomes "Paged=TRUE&amp;p_ID=100", so the request stays well-formed XML.
        if(currentPage.isPresent()) {
            pagingInfo = String.format("<Property Name=\"ListItemCollectionPosition\" TypeId=\"{922354eb-c56a-4d88-ad59-67496854efe1}\">" +
                    "<Property Name=\"PagingInfo\" Type=\"String\">%s</Property>" +
                    "</Property>", escapeViewXml(currentPage.get()));
        } else {
            // On the first page the collection position is sent as a Null-typed property instead
            // of a PagingInfo value.
            pagingInfo = "<Property Name=\"ListItemCollectionPosition\" Type=\"Null\"/>";
        }

        // The first argument is true only for a built-in selection that is not ACL-only. For
        // example, an absent filter with onlyFetchAcls true yields false, and a present filter
        // always yields false.
        return String.format(PROCESSQUERY_GET_LIST_ITEMS_TEMPLATE, recursive && !onlyFetchAcls, propertiesList, pagingInfo, rowCount, listObjectIdentity);
    }

    /**
     * Inserts the list GUID into the last-id template's single slot.
     */
    public static String getProcessQueryGetLastIdInListTemplate(String listGuid) {
        return String.format(PROCESSQUERY_GET_LAST_ID_IN_LIST_TEMPLATE, listGuid);
    }

    /**
     * Builds the paging fragment with the same rules as getProcessQueryListItemsRequest, including
     * escaping of the token, and then fills the attachments template with the fragment, row count
     * and list identity.
     */
    public static String getProcessQueryListItemsAttachmentsRequest(String listObjectIdentity, Integer rowCount, Optional<String> currentPage) {
        String pagingInfo;
        if(currentPage.isPresent()) {
            pagingInfo = String.format("<Property Name=\"ListItemCollectionPosition\" TypeId=\"{922354eb-c56a-4d88-ad59-67496854efe1}\">" +
                    "<Property Name=\"PagingInfo\" Type=\"String\">%s</Property>" +
                    "</Property>", escapeViewXml(currentPage.get()));
        } else {
            pagingInfo = "<Property Name=\"ListItemCollectionPosition\" Type=\"Null\"/>";
        }

        return String.format(PROCESSQUERY_GET_LIST_ITEMS_ATTACHMENTS_TEMPLATE, pagingInfo, rowCount, listObjectIdentity);
    }

    /**
     * Reuses the attachments template with a Null position and a row count fixed at 1, so the
     * request asks for at most one item from the start of the list.
     */
    public static String getProcessQueryHasListItemsAttachmentsRequest(String listObjectIdentity) {
        String pagingInfo = "<Property Name=\"ListItemCollectionPosition\" Type=\"Null\"/>";
        return String.format(PROCESSQUERY_GET_LIST_ITEMS_ATTACHMENTS_TEMPLATE, pagingInfo, 1, listObjectIdentity);
    }

    /**
     * A null groupId returns the all-groups template as loaded. Any non-null id, including 0 or a
     * negative value, is formatted into the by-id template.
     */
    public static String getProcessQuerySiteGroupsRequest(Integer groupId) {
        if(groupId == null) {
            return PROCESSQUERY_SITEGROUPS_TEMPLATE;
        } else {
            return String.format(PROCESSQUERY_SITEGROUP_BY_ID_TEMPLATE, groupId);
        }
    }

    /**
     * Follows the same null rule as the groups request, using the users templates.
     */
    public static String getProcessQuerySiteUsersRequest(Integer userId) {
        if(userId == null) {
            return PROCESSQUERY_SITEUSERS_TEMPLATE;
        } else {
            return String.format(PROCESSQUERY_SITEUSER_BY_ID_TEMPLATE, userId);
        }
    }


    /**
     * Picks one of three templates by the arguments given.
     */
    public static String getProcessQuerySiteUserInfoListRequest(Integer rowCount,
                                                                Optional<String> currentPage, Integer userOrGroupId) {
        // A non-null userOrGroupId is checked first and wins. rowCount and currentPage are then
        // ignored, and only the id is formatted in.
        if(userOrGroupId != null) {
            return String.format(PROCESSQUERY_SITEUSERINFOLIST_SINGLE_TEMPLATE, userOrGroupId);
        }

        if(currentPage.isPresent()) {
            // Unlike escapeViewXml, only & is escaped here. For example, "p_ID=5&x" becomes
            // "p_ID=5&amp;x", while < and > pass through unchanged. The token fills the first slot
            // and the row count the second.
            return String.format(PROCESSQUERY_SITEUSERINFOLIST_PAGED_TEMPLATE, StringUtils.replace(currentPage.get(),
                    "&", "&amp;"), rowCount);
        } else {
            // With no page token and no id, the first page is requested with only the row count.
            return String.format(PROCESSQUERY_SITEUSERINFOLIST_NOPAGE_TEMPLATE, rowCount);
        }
    }

    /**
     * Takes an object identity string and inserts it into the role assignments template as given.
     */
    public static String getProcessQueryGetRoleAssignments(String objectIdentity) {
        return String.format(PROCESSQUERY_GET_ROLE_ASSIGNMENTS, objectIdentity);
    }

    /**
     * Inserts the item's folder reference first and the item id second. A null Long is formatted
     * as "null" only if the template uses %s.
     */
    public static String getProcessQueryGetListItemAttachments(String listItemFileDirRef, Long listItemId) {
        return String.format(PROCESSQUERY_GET_LIST_ITEM_ATTACHMENTS, listItemFileDirRef, listItemId);
    }

    /**
     * The change token goes into the first slot and the fetch limit into the second, with no
     * escaping of the token.
     */
    public static String getProcessQueryGetSiteCollectionChanges(String changeToken, int fetchLimit) {
        return String.format(PROCESSQUERY_GET_SITE_COLLECTION_CHANGES, changeToken, fetchLimit);
    }

    /**
     * Looks for an ErrorInfo entry in a parsed ProcessQuery response. When ErrorInfo is absent or
     * null, or has no ErrorCode, the method returns normally. When an ErrorCode is present, it
     * always throws one of three exceptions. A null data map causes NullPointerException.
     */
    public static void handleErrorsIfPresent(Map<String, Object> data, String endpoint) {
        if(data.containsKey("ErrorInfo")) {
            // The cast is unchecked. A non-map ErrorInfo value fails here with ClassCastException.
            Map<String, Object> errorInfo = (Map<String, Object>) data.get("ErrorInfo");
            if(errorInfo != null && errorInfo.containsKey("ErrorCode")) {
                // Codes are matched on String.valueOf, so an Integer, a Long or a String holding
                // -2130575322 all match. For example, Integer -2130575322 becomes "-2130575322"
                // and leads to SharepointNoListFoundException. A value whose string form differs,
                // such as a Double, falls through to the generic branch.
                if("-2130575322".equals(String.valueOf(errorInfo.get("ErrorCode")))) {
                    throw new SharepointNoListFoundException();
                } else if ("-2147024809".equals(String.valueOf(errorInfo.get("ErrorCode")))) {
                    // The code -2147024809 is matched the same way, by its string form, and maps
                    // to SharepointColumnNotFound.
                    throw new SharepointColumnNotFound();
                } else {
                    // Any other code, or a null code stored under the key, ends up here. The
                    // message includes the endpoint and the whole error map.
                    throw new SharepointRuntimeException(String.format("Got error from SharePoint WCF endpoint %s - %s", endpoint, errorInfo));
                }
            }
        }

    }

    /**
     * Fills the content type id first and the list object identity second.
     */
    public static String getProcessQueryGetContentName(String contentTypeId, String listObjectIdentity) {
        return String.format(PROCESSQUERY_GET_CONTENT_TYPE_NAME, contentTypeId, listObjectIdentity);
    }

    /**
     * Inserts the site collection object identity into the site admins template.
     */
    public static String getProcessQueryGetSiteAdmins(String siteCollectionObjectIdentity) {
        return String.format(PROCESSQUERY_GET_SITEADMINS, siteCollectionObjectIdentity);
    }

    /**
     * Returned as loaded, with no arguments.
     */
    public static String getProcessQueryGetTermGroupsTemplate() {
        return PROCESSQUERY_GET_TERM_GROUPS_TEMPLATE;
    }

    /**
     * Inserts the term group object identity into the term sets template's single slot.
     */
    public static String getProcessQueryGetTermSetsTemplate(String termGroupObjectIdentity) {
        return String.format(PROCESSQUERY_GET_TERM_SETS_TEMPLATE, termGroupObjectIdentity);
    }

    /**
     * Inserts the term set object identity into the terms template's single slot.
     */
    public static String getProcessQueryGetTermsTemplate(String termSetObjectIdentity) {
        return String.format(PROCESSQUERY_GET_TERMS_TEMPLATE, termSetObjectIdentity);
    }

    /**
     * Returned as loaded, with no arguments. It is null if its resource failed to load.
     */
    public static String getProcessqueryGetSubwebsForCurrentUserTemplate() {
        return PROCESSQUERY_GET_SUBWEBS_FOR_CURRENT_USER_TEMPLATE;
    }
}
