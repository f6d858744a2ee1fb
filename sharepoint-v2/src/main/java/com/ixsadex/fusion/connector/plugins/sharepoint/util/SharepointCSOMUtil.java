/*
 * Builds the request URLs and XML request bodies that the SharePoint connector sends to the SOAP
 * site-data service and the client.svc ProcessQuery endpoint, and turns error payloads from that
 * endpoint into exceptions. Each XML body starts as a classpath template that is read once, during
 * class initialisation, into a static final string. The public methods fill a template's format
 * placeholders with String.format, adding paging and property-selection fragments where a request
 * needs them. The URL helpers add a trailing slash before appending the service path. Nothing
 * changes after class initialisation, so the methods can be called in any order and from any
 * thread.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.util;

import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointColumnNotFound;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointNoListFoundException;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.property.Properties;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.property.Property;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.property.Query;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Map;
import java.util.Optional;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharepointCSOMUtil {
  /**
   * Used only by the static initialisers below, to report a template that could not be read.
   */
  private static final Logger logger = LoggerFactory.getLogger(SharepointCSOMUtil.class);

  //=============================
  // Prefix expansions/Constants
  //=============================

  // All the paths below handle missing "/" also at the end of the web application's URL
  private static final String VTI_BIN_SITE_DATA_ASMX = "%s_vti_bin/SiteData.asmx";
  /**
   * Each of these takes the base URL as its only argument, and the helper methods make sure that
   * URL already ends in a slash.
   */
  private static final String VTI_BIN_SITES_ASMX = "%s_vti_bin/sites.asmx";
  private static final String VTI_BIN_CLIENT_SVC_PROCESS_QUERY = "%s_vti_bin/client.svc/ProcessQuery";

  /**
   * Unlike the service templates above, these put a slash after the first argument themselves, and
   * the remaining arguments go inside single-quoted or parenthesised segments in the order shown.
   */
  public static final String DOWNLOAD_FILE_QUERY = "%s/_api/Web/getfilebyserverrelativeurl('%s')/$value";
  public static final String DOWNLOAD_ATTACHMENT_QUERY = "%s/_api/web/lists/getbytitle('%s')/items(%s)/AttachmentFiles('%s')/$value";

  /**
   * The hex form in the trailing comment has its high bit set, so as a Java int it wraps to this
   * negative value, which is what appears in error payloads.
   */
  public static final int DIGEST_TOKEN_EXPIRED_ERROR_CODE = -2130575252; // 0x8102006C

  /**
   * SOAP action to retrieve content
   */
  public static final String GET_CONTENT_SOAP_ACTION = "http://schemas.microsoft.com/sharepoint/soap/GetContent";

  /**
   * Stays null if the resource could not be read, in which case getContentSOAPTemplate passes null
   * to String.format.
   */
  private static final String GET_CONTENT_SOAP_TEMPLATE;

  static {
    String fileContents;
    // The leading slash makes getResourceAsStream resolve the path from the classpath root instead
    // of this class's package.
    String templateFile = "/impl/def/xml/get-content-soap-template.xml";
    // try-with-resources closes the stream whether or not the read succeeds.
    try (InputStream is = SharepointCSOMUtil.class.getResourceAsStream(templateFile)) {
      // Reads the whole resource into one string, decoded as UTF-8.
      fileContents = IOUtils.toString(is, "UTF-8");
    } catch (IOException e) {
      logger.error("Couldn't initialize initial soap XML file get-content-soap-template.xml", e);
      // A read failure is logged and swallowed, so class loading still succeeds and only the
      // requests that use this template are affected.
      fileContents = null;
    }
    // The value goes through a local because a static final field cannot be assigned in both the
    // try and the catch under Java's definite-assignment rules.
    GET_CONTENT_SOAP_TEMPLATE = fileContents;
  }

  /**
   * Each field below is filled once by its own static block, using the same load-or-null pattern
   * as the SOAP template above.
   */
  private final static String PROCESSQUERY_SITE_COLLECTION_INFO;
  private final static String PROCESSQUERY_SITE_COLLECTION_INFO_2010;
  private final static String PROCESSQUERY_GET_SITE_INFO_BY_URL_14_0_0_0;
  private final static String PROCESSQUERY_GET_SITE_INFO_BY_URL_15_0_0_0;
  private final static String PROCESSQUERY_GET_SITE_INFO_BY_GUID_14_0_0_0;
  private final static String PROCESSQUERY_GET_LISTS_TEMPLATE;
  private final static String PROCESSQUERY_GET_LIST_METADATA_FOR_OBJECT_IDENTITY;
  private final static String PROCESSQUERY_GET_LIST_METADATA_FOR_GUID;
  private final static String PROCESSQUERY_GET_LIST_ITEM_METADATA;
  private final static String PROCESSQUERY_GET_LIST_ITEMS_TEMPLATE;
  private final static String PROCESSQUERY_GET_LIST_ITEMS_ATTACHMENTS_TEMPLATE;
  private final static String PROCESSQUERY_SITEGROUPS_TEMPLATE;
  private final static String PROCESSQUERY_SITEGROUP_BY_ID_TEMPLATE;
  private final static String PROCESSQUERY_SITEUSERS_TEMPLATE;
  private final static String PROCESSQUERY_SITEUSER_BY_ID_TEMPLATE;
  private final static String PROCESSQUERY_SITEUSERINFOLIST_NOPAGE_TEMPLATE;
  private final static String PROCESSQUERY_SITEUSERINFOLIST_PAGED_TEMPLATE;
  private final static String PROCESSQUERY_SITEUSERINFOLIST_SINGLE_TEMPLATE;
  private final static String PROCESSQUERY_GET_ROLE_ASSIGNMENTS;
  private final static String PROCESSQUERY_GET_LIST_ITEM_ATTACHMENTS;
  private final static String PROCESSQUERY_GET_SITE_COLLECTION_CHANGES;
  private final static String PROCESSQUERY_GET_CONTENT_TYPE_NAME;
  private final static String PROCESSQUERY_GET_LAST_ID_IN_LIST_TEMPLATE;
  private final static String PROCESSQUERY_GET_TERM_GROUPS_TEMPLATE;
  private final static String PROCESSQUERY_GET_TERM_SETS_TEMPLATE;
  private final static String PROCESSQUERY_GET_TERMS_TEMPLATE;
  private final static String PROCESSQUERY_GET_SITEADMINS;


  static {
    String fileContents;
    // Returned without formatting by getProcessQueryGetSiteCollection, so any placeholder in this
    // resource reaches the server as written.
    try (InputStream is = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-site-collection-info-template.xml")) {
      fileContents = IOUtils.toString(is, "UTF-8");
    } catch (IOException e) {
      logger.error("Couldn't initialize initial soap XML file process-query-get-site-collection-info-template.xml", e);
      fileContents = null;
    }
    PROCESSQUERY_SITE_COLLECTION_INFO = fileContents;
  }

  static {
    String fileContents;
    // Returned without formatting by getProcessQueryGetSiteCollection2010, which is the variant
    // kept separate from the template above.
    try (InputStream is = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-site-collection-info-2010.xml")) {
      fileContents = IOUtils.toString(is, "UTF-8");
    } catch (IOException e) {
      logger.error("Couldn't initialize initial soap XML file process-query-get-site-collection-info-2010.xml", e);
      fileContents = null;
    }
    PROCESSQUERY_SITE_COLLECTION_INFO_2010 = fileContents;
  }

  static {
    String fileContents;
    try (InputStream is = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-site-info-by-url-template-14.0.0.0.xml")) {
      fileContents = IOUtils.toString(is, "UTF-8");
    } catch (IOException e) {
      logger.error("Couldn't initialize initial soap XML file process-query-get-site-info-template-14.0.0.0.xml", e);
      fileContents = null;
    }
    PROCESSQUERY_GET_SITE_INFO_BY_URL_14_0_0_0 = fileContents;
  }

  static {
    String fileContents;
    try (InputStream is = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-site-info-by-url-template-15.0.0.0.xml")) {
      fileContents = IOUtils.toString(is, "UTF-8");
    } catch (IOException e) {
      logger.error("Couldn't initialize initial soap XML file process-query-get-site-info-template.xml", e);
      fileContents = null;
    }
    PROCESSQUERY_GET_SITE_INFO_BY_URL_15_0_0_0 = fileContents;
  }

  static {
    String fileContents;
    // Used by getProcessQueryGetSiteByGuid for every version.
    try (InputStream is = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-site-info-by-guid-template.xml")) {
      fileContents = IOUtils.toString(is, "UTF-8");
    } catch (IOException e) {
      logger.error("Couldn't initialize initial soap XML file process-query-get-site-info-by-guid-template.xml", e);
      fileContents = null;
    }
    PROCESSQUERY_GET_SITE_INFO_BY_GUID_14_0_0_0 = fileContents;
  }

  static {
    String fileContents;
    try (InputStream is = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-lists-template.xml")) {
      fileContents = IOUtils.toString(is, "UTF-8");
    } catch (IOException e) {
      logger.error("Couldn't initialize initial soap XML file process-query-get-lists-template.xml", e);
      fileContents = null;
    }
    PROCESSQUERY_GET_LISTS_TEMPLATE = fileContents;
  }

  static {
    String fileContents;
    try (InputStream is = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-list-metadata-object-identity.xml")) {
      fileContents = IOUtils.toString(is, "UTF-8");
    } catch (IOException e) {
      logger.error("Couldn't initialize initial soap XML file process-query-get-list-metadata.xml", e);
      fileContents = null;
    }
    PROCESSQUERY_GET_LIST_METADATA_FOR_OBJECT_IDENTITY = fileContents;
  }

  static {
    String fileContents;
    try (InputStream is = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-list-metadata-guid.xml")) {
      fileContents = IOUtils.toString(is, "UTF-8");
    } catch (IOException e) {
      logger.error("Couldn't initialize initial soap XML file process-query-get-list-metadata-guid.xml", e);
      fileContents = null;
    }
    PROCESSQUERY_GET_LIST_METADATA_FOR_GUID = fileContents;
  }

  static {
    String fileContents;
    try (InputStream is = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-list-item-metadata.xml")) {
      fileContents = IOUtils.toString(is, "UTF-8");
    } catch (IOException e) {
      logger.error("Couldn't initialize initial soap XML file process-query-get-list-item-metadata.xml", e);
      fileContents = null;
    }
    PROCESSQUERY_GET_LIST_ITEM_METADATA = fileContents;
  }

  static {
    String fileContents;
    // Filled with five arguments in order: the recursive flag, the property list, the paging
    // fragment, the row count and the list identity.
    try (InputStream is = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-list-items-template.xml")) {
      fileContents = IOUtils.toString(is, "UTF-8");
    } catch (IOException e) {
      logger.error("Couldn't initialize initial soap XML file process-query-get-list-items-template.xml", e);
      fileContents = null;
    }
    PROCESSQUERY_GET_LIST_ITEMS_TEMPLATE = fileContents;
  }

  static {
    String fileContents;
    // Shared by the paged attachment request and the single-row check, which differ only in the
    // paging fragment and the row count.
    try (InputStream is = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-list-items-attachments-template.xml")) {
      fileContents = IOUtils.toString(is, "UTF-8");
    } catch (IOException e) {
      logger.error("Couldn't initialize initial soap XML file process-query-get-list-items-attachments-template.xml", e);
      fileContents = null;
    }
    PROCESSQUERY_GET_LIST_ITEMS_ATTACHMENTS_TEMPLATE = fileContents;
  }

  static {
    String fileContents;
    try (InputStream is = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-site-groups-template.xml")) {
      fileContents = IOUtils.toString(is, "UTF-8");
    } catch (IOException e) {
      logger.error("Couldn't initialize initial soap XML file process-query-get-site-groups-template.xml", e);
      fileContents = null;
    }
    PROCESSQUERY_SITEGROUPS_TEMPLATE = fileContents;
  }

  static {
    String fileContents;
    try (InputStream is = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-site-group-by-id-template.xml")) {
      fileContents = IOUtils.toString(is, "UTF-8");
    } catch (IOException e) {
      logger.error("Couldn't initialize initial soap XML file process-query-get-site-group-by-id-template.xml", e);
      fileContents = null;
    }
    PROCESSQUERY_SITEGROUP_BY_ID_TEMPLATE = fileContents;
  }

  static {
    String fileContents;
    try (InputStream is = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-siteusers-template.xml")) {
      fileContents = IOUtils.toString(is, "UTF-8");
    } catch (IOException e) {
      logger.error("Couldn't initialize initial soap XML file process-query-get-siteusers-template.xml", e);
      fileContents = null;
    }
    PROCESSQUERY_SITEUSERS_TEMPLATE = fileContents;
  }

  static {
    String fileContents;
    try (InputStream is = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-site-user-by-id-template.xml")) {
      fileContents = IOUtils.toString(is, "UTF-8");
    } catch (IOException e) {
      logger.error("Couldn't initialize initial soap XML file process-query-get-site-user-by-id-template.xml", e);
      fileContents = null;
    }
    PROCESSQUERY_SITEUSER_BY_ID_TEMPLATE = fileContents;
  }

  static {
    String fileContents;
    // This template and the next two are the three variants that
    // getProcessQuerySiteUserInfoListRequest chooses between.
    try (InputStream is = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-siteuserinfolist-nopage.xml")) {
      fileContents = IOUtils.toString(is, "UTF-8");
    } catch (IOException e) {
      logger.error("Couldn't initialize initial soap XML file process-query-get-siteuserinfolist-nopage.xml", e);
      fileContents = null;
    }
    PROCESSQUERY_SITEUSERINFOLIST_NOPAGE_TEMPLATE = fileContents;
  }

  static {
    String fileContents;
    try (InputStream is = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-siteuserinfolist-paged.xml")) {
      fileContents = IOUtils.toString(is, "UTF-8");
    } catch (IOException e) {
      logger.error("Couldn't initialize initial soap XML file process-query-get-siteuserinfolist-paged.xml", e);
      fileContents = null;
    }
    PROCESSQUERY_SITEUSERINFOLIST_PAGED_TEMPLATE = fileContents;
  }

  static {
    String fileContents;
    try (InputStream is = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-siteuserinfolist-single.xml")) {
      fileContents = IOUtils.toString(is, "UTF-8");
    } catch (IOException e) {
      logger.error("Couldn't initialize initial soap XML file process-query-get-siteuserinfolist-single.xml", e);
      fileContents = null;
    }
    PROCESSQUERY_SITEUSERINFOLIST_SINGLE_TEMPLATE = fileContents;
  }

  static {
    String fileContents;
    try (InputStream is = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-role-assignments.xml")) {
      fileContents = IOUtils.toString(is, "UTF-8");
    } catch (IOException e) {
      logger.error("Couldn't initialize initial soap XML file process-query-get-role-assignments.xml", e);
      fileContents = null;
    }
    PROCESSQUERY_GET_ROLE_ASSIGNMENTS = fileContents;
  }

  static {
    String fileContents;
    try (InputStream is = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-list-item-attachments-template.xml")) {
      fileContents = IOUtils.toString(is, "UTF-8");
    } catch (IOException e) {
      logger.error("Couldn't initialize initial soap XML file process-query-get-list-item-attachments-template.xml", e);
      fileContents = null;
    }
    PROCESSQUERY_GET_LIST_ITEM_ATTACHMENTS = fileContents;
  }

  static {
    String fileContents;
    try (InputStream is = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-site-collection-changes.xml")) {
      fileContents = IOUtils.toString(is, "UTF-8");
    } catch (IOException e) {
      logger.error("Couldn't initialize initial soap XML file process-query-get-site-collection-changes.xml", e);
      fileContents = null;
    }
    PROCESSQUERY_GET_SITE_COLLECTION_CHANGES = fileContents;
  }

  static {
    String fileContents;
    try (InputStream is = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-content-type-name.xml")) {
      fileContents = IOUtils.toString(is, "UTF-8");
    } catch (IOException e) {
      logger.error("Couldn't initialize initial soap XML file process-query-get-content-type-name.xml", e);
      fileContents = null;
    }
    PROCESSQUERY_GET_CONTENT_TYPE_NAME = fileContents;
  }

  static {
    String fileContents;
    try (InputStream is = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-last-id-in-list-template.xml")) {
      fileContents = IOUtils.toString(is, "UTF-8");
    } catch (IOException e) {
      logger.error("Couldn't initialize initial soap XML file process-query-get-last-id-in-list-template.xml", e);
      fileContents = null;
    }
    PROCESSQUERY_GET_LAST_ID_IN_LIST_TEMPLATE = fileContents;
  }

  static {
    String fileContents;
    // The term templates are chained: term sets are requested by a term group's identity, and
    // terms by a term set's identity.
    try (InputStream is = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-term-groups-template.xml")) {
      fileContents = IOUtils.toString(is, "UTF-8");
    } catch (IOException e) {
      logger.error("Couldn't initialize initial soap XML file process-query-get-term-groups-template.xml", e);
      fileContents = null;
    }
    PROCESSQUERY_GET_TERM_GROUPS_TEMPLATE = fileContents;
  }

  static {
    String fileContents;
    try (InputStream is = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-term-sets-template.xml")) {
      fileContents = IOUtils.toString(is, "UTF-8");
    } catch (IOException e) {
      logger.error("Couldn't initialize initial soap XML file process-query-get-term-sets-template.xml", e);
      fileContents = null;
    }
    PROCESSQUERY_GET_TERM_SETS_TEMPLATE = fileContents;
  }

  static {
    String fileContents;
    try (InputStream is = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-terms-template.xml")) {
      fileContents = IOUtils.toString(is, "UTF-8");
    } catch (IOException e) {
      logger.error("Couldn't initialize initial soap XML file process-query-get-terms-template.xml", e);
      fileContents = null;
    }
    PROCESSQUERY_GET_TERMS_TEMPLATE = fileContents;
  }

  static {
    String fileContents;
    try (InputStream is = SharepointCSOMUtil.class.getResourceAsStream("/impl/def/xml/process-query-get-siteadmins.xml")) {
      fileContents = IOUtils.toString(is, "UTF-8");
    } catch (IOException e) {
      logger.error("Couldn't initialize initial soap XML file process-query-get-siteadmins.xml", e);
      fileContents = null;
    }
    PROCESSQUERY_GET_SITEADMINS = fileContents;
  }


  /**
   * A null URL fails with NullPointerException on endsWith. For example, "sites/a" becomes
   * "sites/a/_vti_bin/SiteData.asmx", and "sites/a/" gives the same result.
   */
  public static String getContentSOAPUrl(String webApplicationUrl) {
    if (!webApplicationUrl.endsWith("/")) {
      webApplicationUrl = webApplicationUrl + "/";
    }
    return String.format(VTI_BIN_SITE_DATA_ASMX, webApplicationUrl);
  }

  /**
   * A null contentId becomes an empty string, so the objectId element is left out of the body
   * entirely. For example, "abc" becomes "<soap:objectId>abc</soap:objectId>". The Boolean is
   * rendered by %s-style formatting as "true", "false" or "null".
   */
  public static String getContentSOAPTemplate(String contentType, String contentId, Boolean retrieveChildItems) {
    String objectIdParam = contentId==null ? "": "<soap:objectId>" + contentId + "</soap:objectId>";
    return String.format(GET_CONTENT_SOAP_TEMPLATE, contentType, objectIdParam, retrieveChildItems);
  }

  /**
   * Applies the same trailing-slash rule as getContentSOAPUrl, so "admin" becomes
   * "admin/_vti_bin/sites.asmx".
   */
  public static String getUpdatedFormDigestInformationRestUrl(String sharePointOnlineAdminUrl) {
    if (!sharePointOnlineAdminUrl.endsWith("/")) {
      sharePointOnlineAdminUrl = sharePointOnlineAdminUrl + "/";
    }
    return String.format(VTI_BIN_SITES_ASMX, sharePointOnlineAdminUrl);
  }

  /**
   * Applies the same trailing-slash rule, so "sites/a" becomes
   * "sites/a/_vti_bin/client.svc/ProcessQuery".
   */
  public static String processQueryRestUrl(String siteCollectionUrl) {
    if (!siteCollectionUrl.endsWith("/")) {
      siteCollectionUrl = siteCollectionUrl + "/";
    }
    return String.format(VTI_BIN_CLIENT_SVC_PROCESS_QUERY, siteCollectionUrl);
  }

  /**
   * Hands back the loaded template unchanged, or null if it failed to load.
   */
  public static String getProcessQueryGetSiteCollection() {
    return PROCESSQUERY_SITE_COLLECTION_INFO;
  }

  public static String getProcessQueryGetSiteCollection2010() {
    return PROCESSQUERY_SITE_COLLECTION_INFO_2010;
  }


  /**
   * Get query for a web; the relative URL is only used for SharePoint 2010.
   *
   * @param serverRelativeUrl Relative URL of the web
   */

  public static String getProcessQueryGetSiteByUrl(SharepointVersion sharepointVersion, String serverRelativeUrl) {
    // The constant is on the left, so a null version does not throw and instead takes the non-2010
    // path below.
    if (SharepointVersion.SP_2010.equals(sharepointVersion)) {
      return String.format(PROCESSQUERY_GET_SITE_INFO_BY_URL_14_0_0_0, serverRelativeUrl);
    }
    // For these versions serverRelativeUrl is not used, and the template is returned exactly as
    // loaded.
    return PROCESSQUERY_GET_SITE_INFO_BY_URL_15_0_0_0;
  }

  public static String getProcessQueryGetSiteByGuid(SharepointVersion sharepointVersion, String siteGuid) {
    // The version argument does not affect the result, and the GUID is inserted as given.
    return String.format(PROCESSQUERY_GET_SITE_INFO_BY_GUID_14_0_0_0, siteGuid);
  }

  public static String getProcessQueryGetListsRequest() {
    return PROCESSQUERY_GET_LISTS_TEMPLATE;
  }

  /**
   * The identity string is inserted into the template unescaped, so it must already be valid in
   * XML.
   */
  public static String getProcessQueryListMetadataObjectIdentityRequest(String listObjectIdentity) {
    return String.format(PROCESSQUERY_GET_LIST_METADATA_FOR_OBJECT_IDENTITY, listObjectIdentity);
  }

  public static String getProcessQueryListMetadataGuidRequest(String listGuid) {
    return String.format(PROCESSQUERY_GET_LIST_METADATA_FOR_GUID, listGuid);
  }

  /**
   * Two arguments in order: the list identity, then the numeric item id.
   */
  public static String getProcessQueryGetListItemMetadataRequest(String listObjectIdentity, long itemId) {
    return String.format(PROCESSQUERY_GET_LIST_ITEM_METADATA, listObjectIdentity, itemId);
  }

  private static String escapeViewXml(String value) {
    // Ampersands must be replaced first; doing it after the angle brackets would turn "&lt;" into
    // "&amp;lt;". For example, "a<b&c" becomes "a&lt;b&amp;c". Quotes are left as they are, so the
    // result fits only in element text, not in an attribute value.
    String res = StringUtils.replace(value, "&", "&amp;");
    res = StringUtils.replace(res, ">", "&gt;");
    res = StringUtils.replace(res, "<", "&lt;");
    return res;
  }
  
  /**
   * Builds one page of a list-item query. rowCount sets the page size, currentPage carries the
   * paging string returned by the previous page, and fieldFilter, when present, replaces the
   * default property selection. Marshalling a filter can throw JAXBException.
   */
  public static String getProcessQueryListItemsRequest(String listObjectIdentity, Integer rowCount, Optional<String> currentPage,
      Optional<Properties> fieldFilter) throws JAXBException {
    // Having no filter means the default selection is used, and the same flag is also written into
    // the template as its first argument.
    boolean recursive = !fieldFilter.isPresent();
    Properties defaultProperties = new Properties();
    defaultProperties.setProperties(Lists.newArrayList());
    
    final String propertiesList;
    if (recursive) {
      // Fixed selection of Id, DisplayName and HasUniqueRoleAssignments as scalars, the File with
      // all of its properties, and only the Name of the ContentType.
      propertiesList = "<Properties><Property Name=\"Id\" ScalarProperty=\"true\"/><Property Name=\"DisplayName\" ScalarProperty=\"true\"/><Property Name=\"HasUniqueRoleAssignments\" ScalarProperty=\"true\"/><Property Name=\"File\" SelectAll=\"true\"><Query SelectAllProperties=\"false\"><Properties/></Query></Property><Property Name=\"ContentType\" SelectAll=\"false\"><Query SelectAllProperties=\"false\"><Properties><Property Name=\"Name\" ScalarProperty=\"true\"/></Properties></Query></Property></Properties>";
    } else {
      // A new JAXBContext is built on every call that has a filter, and it registers only these
      // three model classes.
      JAXBContext jaxbContext = JAXBContext.newInstance(Properties.class, Property.class, Query.class);
      Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
      // JAXB_FRAGMENT stops the marshaller from writing an XML declaration, so the output can be
      // embedded inside the template. Turning off formatted output keeps it on a single line.
      jaxbMarshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
      jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
      StringWriter sw = new StringWriter();
      jaxbMarshaller.marshal(fieldFilter.get(), sw);
      propertiesList = sw.toString();
    }
    
    // With no current page, a Null-typed position asks for the first page. Otherwise the paging
    // string is escaped for element text, so "Paged=TRUE&p_ID=100" is sent as
    // "Paged=TRUE&amp;p_ID=100".
    String pagingInfo = currentPage.isPresent() ? String
            .format("<Property Name=\"ListItemCollectionPosition\" TypeId=\"{922354eb-c56a-4d88-ad59-67496854efe1}\"><Property Name=\"PagingInfo\" Type=\"String\">%s</Property></Property>", escapeViewXml(currentPage.get())) : 
          "<Property Name=\"ListItemCollectionPosition\" Type=\"Null\"/>";
    
    return String.format(PROCESSQUERY_GET_LIST_ITEMS_TEMPLATE, recursive, propertiesList, pagingInfo, rowCount, listObjectIdentity);
  }

  /**
   * Takes the list GUID as its only argument.
   */
  public static String getProcessQueryGetLastIdInListTemplate(String listGuid) {
    return String.format(PROCESSQUERY_GET_LAST_ID_IN_LIST_TEMPLATE, listGuid);
  }
  

  /**
   * Uses the same paging rules as the list-items request, but only three template arguments:
   * paging, row count and list identity.
   */
  public static String getProcessQueryListItemsAttachmentsRequest(String listObjectIdentity, Integer rowCount, Optional<String> currentPage) {

    String pagingInfo = currentPage.isPresent() ? String
            .format("<Property Name=\"ListItemCollectionPosition\" TypeId=\"{922354eb-c56a-4d88-ad59-67496854efe1}\"><Property Name=\"PagingInfo\" Type=\"String\">%s</Property></Property>", escapeViewXml(currentPage.get())) :
            "<Property Name=\"ListItemCollectionPosition\" Type=\"Null\"/>";

    return String.format(PROCESSQUERY_GET_LIST_ITEMS_ATTACHMENTS_TEMPLATE, pagingInfo, rowCount, listObjectIdentity);
  }
  
  
  public static String getProcessQueryHasListItemsAttachmentsRequest(String listObjectIdentity) {

    // Always starts from the first page.
    String pagingInfo ="<Property Name=\"ListItemCollectionPosition\" Type=\"Null\"/>";


    // A row count of 1 asks the server for at most one item, enough to see whether the list
    // returns anything.
    return String.format(PROCESSQUERY_GET_LIST_ITEMS_ATTACHMENTS_TEMPLATE, pagingInfo, 1, listObjectIdentity);
  }
  

  /**
   * A null id selects the template for all groups, returned unformatted. Otherwise the id is
   * formatted into the single-group template.
   */
  public static String getProcessQuerySiteGroupsRequest(Integer groupId) {
    if (groupId == null) {
      return PROCESSQUERY_SITEGROUPS_TEMPLATE;
    } else {
      return String.format(PROCESSQUERY_SITEGROUP_BY_ID_TEMPLATE, groupId);
    }
  }

  /**
   * Follows the same null rule as getProcessQuerySiteGroupsRequest, but for site users.
   */
  public static String getProcessQuerySiteUsersRequest(Integer userId) {
    if (userId == null) {
      return PROCESSQUERY_SITEUSERS_TEMPLATE;
    } else {
      return String.format(PROCESSQUERY_SITEUSER_BY_ID_TEMPLATE, userId);
    }
  }

  public static String getProcessQuerySiteUserInfoListRequest(Integer rowCount, Optional<String> currentPage,
          Integer userOrGroupId) {
    // An id takes priority over paging, so rowCount and currentPage are ignored when one is given.
    if (userOrGroupId != null) {
      return String.format(PROCESSQUERY_SITEUSERINFOLIST_SINGLE_TEMPLATE, userOrGroupId);
    } else if (currentPage.isPresent()) {
      // Only ampersands are escaped here, unlike escapeViewXml, so "<" and ">" in the paging
      // string are passed through as-is. Arguments go in the order paging, then row count.
      return String.format(PROCESSQUERY_SITEUSERINFOLIST_PAGED_TEMPLATE, StringUtils.replace(currentPage.get(), "&", "&amp;"), rowCount);
    } else {
      // With no page, only the row count is filled in, which gives the first page of rowCount
      // entries.
      return String.format(PROCESSQUERY_SITEUSERINFOLIST_NOPAGE_TEMPLATE, rowCount);
    }
  }

  public static String getProcessQueryGetRoleAssignments(String objectIdentity) {
    return String.format(PROCESSQUERY_GET_ROLE_ASSIGNMENTS, objectIdentity);
  }

  /**
   * The directory reference and the item id are inserted in that order.
   */
  public static String getProcessQueryGetListItemAttachments(String listItemFileDirRef, Long listItemId) {
    return String.format(PROCESSQUERY_GET_LIST_ITEM_ATTACHMENTS, listItemFileDirRef, listItemId);
  }

  /**
   * changeToken marks where to resume in the change log, and fetchLimit caps the number of changes
   * requested.
   */
  public static String getProcessQueryGetSiteCollectionChanges(String changeToken, int fetchLimit) {
    return String.format(PROCESSQUERY_GET_SITE_COLLECTION_CHANGES, changeToken, fetchLimit);
  }

  /**
   * Returns normally when there is no ErrorInfo key, when its value is null, or when it has no
   * ErrorCode. Otherwise it always throws. The cast is unchecked, so a non-map ErrorInfo value
   * fails with ClassCastException.
   */
  public static void handleErrorsIfPresent(Map<String, Object> data, String endpoint) {
    if (data.containsKey("ErrorInfo")) {
      Map<String, Object> errorInfo = (Map<String, Object>) data.get("ErrorInfo");
      if (errorInfo != null && errorInfo.containsKey("ErrorCode")) {

        //check for no list found error
        if ("-2130575322".equals(String.valueOf(errorInfo.get("ErrorCode")))) {
          throw new SharepointNoListFoundException();
        } else if ("-2147024809".equals(String.valueOf(errorInfo.get("ErrorCode")))) {
          // This code is reported as a missing column rather than as a generic failure.
          throw new SharepointColumnNotFound();
        } else {
          // Any other code includes the endpoint and the whole error map in the message.
          throw new RuntimeException(String.format("Got error from SharePoint WCF endpoint %s - %s", endpoint, errorInfo.toString()));
        }
      }
    }
  }

  /**
   * The content type id goes first and the list identity second.
   */
  public static String getProcessQueryGetContentName(String contentTypeId, String listObjectIdentity ) {
    return String.format(PROCESSQUERY_GET_CONTENT_TYPE_NAME, contentTypeId, listObjectIdentity);  }

  /**
   * Takes the site collection's object identity as its only argument.
   */
  public static  String getProcessQueryGetSiteAdmins(String siteCollectionObjectIdentity) {
    return String.format(PROCESSQUERY_GET_SITEADMINS, siteCollectionObjectIdentity);
  }

  /**
   * Hands back the loaded template unchanged. Its response supplies the group identities used by
   * getProcessQueryGetTermSetsTemplate.
   */
  public static String getProcessQueryGetTermGroupsTemplate() {
    return PROCESSQUERY_GET_TERM_GROUPS_TEMPLATE;
  }

  public static String getProcessQueryGetTermSetsTemplate(String termGroupObjectIdentity) {
    return String.format(PROCESSQUERY_GET_TERM_SETS_TEMPLATE, termGroupObjectIdentity);
  }


  /**
   * Takes a term set identity, as returned by the term-sets request.
   */
  public static String getProcessQueryGetTermsTemplate(String termSetObjectIdentity) {
    return String.format(PROCESSQUERY_GET_TERMS_TEMPLATE, termSetObjectIdentity);
  }

}
