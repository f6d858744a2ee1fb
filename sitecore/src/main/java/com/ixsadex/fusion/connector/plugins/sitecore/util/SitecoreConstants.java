/*
 * Holds the shared path segments, key names, Sitecore field type names and formatting helpers used
 * across the Sitecore connector. Every member is a public static final value, so the only shared
 * objects are one Jackson ObjectMapper and one date-time formatter.
 */
package com.ixsadex.fusion.connector.plugins.sitecore.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class SitecoreConstants {

    /**
     * One mapper for the whole connector; Jackson's ObjectMapper can be shared across threads as
     * long as it is not reconfigured after first use.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Each path segment here starts with a slash and has none at the end.
     */
    public static final String SITECORE_PATH = "/sitecore";
    public static final String REST_API_PATH = "/sitecore/api/ssc";
    public static final String LOGIN_PATH = "/auth/login";
    public static final String ITEM_PATH = "/item";
    public static final String CHILDREN_PATH = "/children";
    /**
     * SitecoreUtils.isMediaItem treats an item as media when its path contains this text anywhere,
     * space included, as in /sitecore/media library/images/hero.
     */
    public static final String MEDIA_LIBRARY_PATH = "/media library";
    public static final String MEDIA_PATH = "/~/media";
    /**
     * SitecoreUtils.removeParameters cuts a media URL just after the last occurrence of this
     * extension, so hero.ashx?h=600&la=en becomes hero.ashx; a URL without the extension raises an
     * exception.
     */
    public static final String MEDIA_EXTENSION = ".ashx";

    public static final String PATH_PARAMETER = "path";
    public static final String FIELDS_PARAMETER = "fields";
    public static final String INCLUDE_METADATA_PARAMETER = "includeMetadata";
    public static final String INCLUDE_STANDARD_TEMPLATE_FIELDS_PARAMETER = "includeStandardTemplateFields";
    public static final String DATABASE  = "database";
    public static final String SITECORE_DOMAIN = "sitecore";
    public static final String DOMAIN = "domain";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    /**
     * .ASPXAUTH is the standard ASP.NET forms-authentication cookie name.
     */
    public static final String COOKIE_NAME = ".ASPXAUTH";
    public static final String TOKEN = "token";
    /**
     * SitecoreUtils.getType reads this metadata key and needs its value to equal a Type constant
     * name exactly, such as MEDIA_ITEM. A missing value or an unmatched name such as media_item
     * gives UNKNOWN.
     */
    public static final String MSG_TYPE = "type";
    public static final String IS_MEDIA = "is_media";
    public static final String SITECORE_CHECKPOINT_PREFIX = "sitecore_checkpoint_";

    public static final String ITEM_ID = "ItemID";
    public static final String HAS_CHILDREN  = "HasChildren";
    public static final String NO_ITEM_PATH_FOUND = "No item path found";

    public static final String ITEM_PATH_FIELD  = "ItemPath";
    /**
     * Each value is the key itself, spelled exactly as written, including ItemMedialUrl; changing
     * the string changes the key, not just the constant.
     */
    public static final String ITEM_MEDIA_URL_FIELD = "ItemMedialUrl";
    public static final String PARENT_ITEM_FIELD = "parentItem";
    public static final String PARENT_ITEM_PATH_FIELD = "parentItemPath";
    public static final String METADATA_FIELD = "metadata";
    public static final String TYPE_FIELD = "Type";
    public static final String FETCH_TIME_UTC = "FetchTimeUtc";
    public static final String IS_INITIAL_ITEM = "IsInitialItem";
    public static final String ITEM_SIZE = "Size";
    public static final String ITEM_CONTENT_LENGTH = "ContentLength";
    /**
     * This key, like many field type names below, contains a space that is part of the exact
     * value.
     */
    public static final String ITEM_MIME_TYPE = "Mime Type";
    public static final String ITEM_EXTENSION = "Extension";

    public static final String ITEM_DISPLAY_NAME = "DisplayName";

    /**
     * Supplying the UTC zone lets the ISO offset formatter accept an Instant, which has no date
     * fields of its own, and UTC values print with the Z offset.
     */
    public static final DateTimeFormatter UTC_FORMATTER = DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneOffset.UTC);

    // Sitecore field type names; some types are listed both capitalized and in lowercase
    public static final String CHECKBOX_FIELD_TYPE =  "Checkbox";
    public static final String checkbox_FIELD_TYPE = "checkbox";
    public static final String DATE_FIELD_TYPE =  "Date";
    public static final String DATETIME_FIELD_TYPE =  "Datetime";
    public static final String datetime_FIELD_TYPE = "datetime";
    public static final String INTEGER_FIELD_TYPE =  "Integer";
    public static final String NUMBER_FIELD_TYPE =  "Number";
    public static final String PASSWORD_FIELD_TYPE =  "Password";
    public static final String RICH_TEXT_FIELD_TYPE =  "Rich Text";
    public static final String SINGLE_LINE_TEXT_FIELD_TYPE =  "Single-Line Text";
    public static final String DROPLIST_FIELD_TYPE = "Droplist";
    public static final String GROUPED_DROPLIST_FIELD_TYPE =  "Grouped Droplist";
    public static final String GENERAL_LINK_FIELD_TYPE =  "General Link";
    public static final String GENERAL_LINK_WITH_SEARCH_FIELD_TYPE =  "General Link with Search";
    public static final String ICON_FIELD_TYPE =  "Icon";
    public static final String JSON_FIELD_TYPE =  "JSON";
    public static final String SITECORE_USER_FIELD_TYPE =  "Sitecore User";
    public static final String DATASOURCE_FIELD_TYPE =  "Datasource";
    public static final String INTERNAL_LINK_FIELD_TYPE = "Internal Link";
    public static final String PAGE_PREVIEW_FIELD_TYPE =  "Page Preview";
    public static final String QUERY_BUILDER_FIELD_TYPE = "Query Builder";
    public static final String QUERY_DATASOURCE_FIELD_TYPE = "Query Datasource";
    public static final String TEMPLATE_FIELD_SOURCE_FIELD_TYPE = "Template Field Source";
    public static final String THUMBNAIL_FIELD_TYPE =  "Thumbnail";
    public static final String MESSAGE_TEXT_FIELD_TYPE =  "Message Text";
    public static final String MESSAGE_TEXT_LINE_FIELD_TYPE =  "Message Text Line";
    public static final String HTML_FIELD_TYPE =  "html";
    public static final String LINK_FIELD_TYPE =  "link";
    public static final String MEMO_FIELD_TYPE =  "memo";
    public static final String SERVER_FILE_FIELD_TYPE =  "server file";
    public static final String TEXT_FIELD_TYPE =  "text";

    public static final String FILE_DROP_AREA_FIELD_TYPE =  "File Drop Area";
    public static final String FILE_FIELD_TYPE =  "File";
    public static final String IMAGE_FIELD_TYPE =  "Image";
    public static final String MULTI_LINE_TEXT_FIELD_TYPE =  "Multi-Line Text";
    public static final String VERSION_IDENTITY_FIELD_TYPE =  "Version Identity";
    public static final String VERSION_LINK_FIELD_TYPE =  "Version Link";
    public static final String IFRAME_FIELD_TYPE =  "IFrame";
    public static final String ATTACHMENT_FIELD_TYPE =  "Attachment";
    public static final String CUSTOM_FIELD_TYPE =  "Custom";
    public static final String RENDERING_DATASOURCE_FIELD_TYPE = "Rendering Datasource";
    public static final String RULES_FIELD_TYPE =  "Rules";
    public static final String SECURITY_FIELD_TYPE = "Security";
    public static final String LOOKUP_FIELD_TYPE = "lookup";
    public static final String VALUE_LOOKUP_FIELD_TYPE = "valuelookup";
    public static final String COLLECTION_MULTILIST_FIELD_TYPE = "Collection Multilist";
    public static final String WORD_DOCUMENT_FIELD_TYPE = "Word Document";
    public static final String TRACKING_FIELD_TYPE = "Tracking";
    public static final String LAYOUT_FIELD_TYPE =  "Layout";
    public static final String layout_FIELD_TYPE = "layout";
    public static final String security_FIELD_TYPE = "security";


    public static final String CHECKLIST_FIELD_TYPE =  "Checklist";
    public static final String checklist_FIELD_TYPE = "checklist";
    public static final String GROUPED_DROPLINK_FIELD_TYPE =  "Grouped Droplink";

    public static final String MULTILIST_FIELD_TYPE =  "Multilist";
    public static final String MULTILIST_WITH_SEARCH_FIELD_TYPE =  "Multilist with Search";
    public static final String TREELIST_FIELD_TYPE =  "Treelist";
    public static final String TREELIST_EX_FIELD_TYPE =  "TreelistEx";
    public static final String DROPLINK_FIELD_TYPE =  "Droplink";
    public static final String DROPTREE_FIELD_TYPE =  "Droptree";

    public static final String REFERENCE_FIELD_TYPE =  "reference";
    public static final String TREE_FIELD_TYPE =  "tree";
    public static final String TREE_LIST_FIELD_TYPE =  "tree list";
    public static final String TREE_LIST_WITH_SEARCH_FIELD_TYPE =  "Treelist with Search";
    public static final String attachment_FIELD_TYPE = "attachment";
    public static final String NAME_LOOKUP_VALUE_LIST_FIELD_TYPE =  "Name Lookup Value List";
    public static final String NAME_VALUE_LIST_FIELD_TYPE =  "Name Value List";
    public static final String TRISTATE_FIELD_TYPE =  "Tristate";
    /**
     * SitecoreUtils.loadDefaultFieldTypes returns a one-element list holding this value when the
     * resource cannot be opened. If a read error occurs partway through, it returns the lines read
     * so far instead.
     */
    public static final String UNKNOWN_FIELD_TYPE =  "unknown";

}
