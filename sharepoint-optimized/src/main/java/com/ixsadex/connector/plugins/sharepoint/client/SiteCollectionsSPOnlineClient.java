/*
 * Lists SharePoint Online site collection URLs through the CSOM ProcessQuery endpoint of the
 * tenant admin site. getSiteCollections checks the account and derives the admin host from the web
 * application URL. It then fetches one form digest and asks processQueryGetSchemaVersion for the
 * schema and library versions the server reports. Next it calls processQueryGetSitesFromSharepoint
 * repeatedly, passing each batch's returned start index and one shared set that collects the URLs.
 * Both request methods post an XML body and stream-parse the JSON array reply with Gson's
 * JsonReader. FailsafeException from the HTTP call is rethrown through ExceptionsHandler, and
 * IOException is wrapped in the unchecked SharepointRuntimeException.
 */
package com.ixsadex.connector.plugins.sharepoint.client;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.ExceptionsHandler;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.connector.plugins.sharepoint.provider.DigestValueProvider;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointCSOMUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;

import lombok.extern.slf4j.Slf4j;

import net.jodah.failsafe.FailsafeException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

@Slf4j
public class SiteCollectionsSPOnlineClient {
    private final SharepointConfig sharepointConfig;
    private final SharepointAuthUtil sharepointAuthUtil;
    private final SharepointHttpClient httpClient;
    private final DigestValueProvider digestValueProvider;
    /**
     * Built once in the constructor and used only to create a JsonReader for each response.
     */
    private final Gson gson;

    @Inject
    public SiteCollectionsSPOnlineClient(
            SharepointConfig sharepointConfig,
            SharepointHttpClient httpClient,
            DigestValueProvider digestValueProvider,
            SharepointAuthUtil sharepointAuthUtil,
            Provider<Gson> gsonProvider
    ) {
        this.sharepointConfig = sharepointConfig;
        this.sharepointAuthUtil = sharepointAuthUtil;
        this.digestValueProvider = digestValueProvider;
        this.httpClient = httpClient;
        this.gson = gsonProvider.get();
    }

    /**
     * Lists site collections through the tenant admin endpoint. The account must contain
     * ".onmicrosoft.com" in any case; otherwise this throws the unchecked
     * SharepointRuntimeException, not SharePointClientException.
     */
    public Set<String> getSiteCollections() throws SharePointClientException {
        String webApplicationUrl = this.sharepointConfig.properties().webApplication().webApplicationUrl();
        String account = this.sharepointConfig.properties().sharepointOnlineAuthProperties().account();

        // StringUtils.containsIgnoreCase returns false for a null account, so a missing account
        // also ends in the exception below.
        if (!StringUtils.containsIgnoreCase(account, ".onmicrosoft.com")) {
            log.warn(
                    "SharePoint account {} is not a sharepoint admin therefore will not be able to list site collections. " +
                            "Therefore you must input each site collection you want to crawl manually.",
                    account
            );

            throw new SharepointRuntimeException(
                    String.format(
                            "SharePoint account %s is not a sharepoint admin therefore will not be able to list site collections.",
                            account
                    )
            );
        }

        String sharepointAdminUrl = getSharepointOnlineAdminUrl(webApplicationUrl);
        // One form digest, fetched for the admin URL, is reused for both the schema query and the
        // sites query.
        String digestValue = digestValueProvider.getUpdatedFormDigestInformation(sharepointAdminUrl);

        // This is always a two-element list, but either entry can be null if the response lacked
        // that field. A null is then concatenated into the next request as the text "null".
        List<String> schemaLibraryVersion = this.processQueryGetSchemaVersion(sharepointAdminUrl, digestValue);
        // A HashSet, so a URL returned in more than one batch is kept once, and the result has no
        // order.
        Set<String> sitesCollections = new HashSet<>();
        // Each batch names where the next one starts, until the last names none.
        String startIndex = null;
        // The do-while makes the first call with a null start index. The loop stops when the
        // returned index is null, empty or whitespace.
        do {
            startIndex = this.processQueryGetSitesFromSharepoint(
                    sharepointAdminUrl,
                    digestValue,
                    schemaLibraryVersion.get(0),
                    schemaLibraryVersion.get(1),
                    startIndex,
                    sitesCollections
            );
        } while (StringUtils.isNotBlank(startIndex));

        return sitesCollections;
    }

    /**
     * Posts a CSOM request that calls GetSitePropertiesFromSharePoint and adds every "Url" under
     * "_Child_Items_" to siteCollectionUrls. The set is filled in place, so URLs added before a
     * parse failure stay in it. The batch starts at startIndex (null for the first one), and where
     * the next one starts is returned, null after the last one.
     */
    protected String processQueryGetSitesFromSharepoint(
            String sharePointAdminUrl,
            String digestValue,
            String schemaVersion,
            String libraryVersion,
            String startIndex,
            Set<String> siteCollectionUrls
    ) throws SharePointClientException {
        // Stays null unless the response carries NextStartIndexFromSharePoint as a string, so a
        // missing or non-string value marks the last batch.
        String nextStartIndex = null;
        final String url = SharepointCSOMUtil.processQueryRestUrl(sharePointAdminUrl);

        // The Ids tie Actions to ObjectPaths: path 3 constructs the object named by TypeId, and
        // path 5 calls GetSitePropertiesFromSharePoint on it (ParentId 3). Query 7 asks for all
        // properties of path 5's result plus its child items, and the parsing below depends on the
        // reply having this shape. A null startIndex is sent as a Null parameter, and any other
        // value as a String parameter.
        StringBuilder payload = new StringBuilder();
        // schemaVersion and libraryVersion are concatenated without XML escaping, so they must not
        // contain quotes or angle brackets.
        payload.append("<Request ")
                .append("AddExpandoFieldTypeSuffix=\"true\" ")
                .append("SchemaVersion=\"" + schemaVersion + "\" ")
                .append("LibraryVersion=\"" + libraryVersion + "\" ")
                .append("ApplicationName=\"SharePoint Online PowerShell (16.0.7813.0)\" ")
                .append("xmlns=\"http://schemas.microsoft.com/sharepoint/clientquery/2009\">")
                .append("<Actions>")
                .append("<ObjectPath Id=\"4\" ObjectPathId=\"3\" />")
                .append("<ObjectPath Id=\"6\" ObjectPathId=\"5\" />")
                .append("<Query Id=\"7\" ObjectPathId=\"5\">")
                .append("<Query SelectAllProperties=\"true\">")
                .append("<Properties>")
                .append("<Property Name=\"NextStartIndexFromSharePoint\" ScalarProperty=\"true\" />")
                .append("</Properties>")
                .append("</Query>")
                .append("<ChildItemQuery SelectAllProperties=\"true\">")
                .append("<Properties />")
                .append("</ChildItemQuery>")
                .append("</Query>")
                .append("</Actions>")
                .append("<ObjectPaths>")
                .append("<Constructor Id=\"3\" TypeId=\"{268004ae-ef6b-4e9b-8425-127220d84719}\" />")
                .append("<Method Id=\"5\" ParentId=\"3\" Name=\"GetSitePropertiesFromSharePoint\">")
                .append("<Parameters>")
                .append(startIndex == null ? "<Parameter Type=\"Null\" />" : "<Parameter Type=\"String\">" + startIndex + "</Parameter>")
                .append("<Parameter Type=\"Boolean\">false</Parameter>")
                .append("</Parameters>")
                .append("</Method>")
                .append("</ObjectPaths>")
                .append("</Request>");

        try {
            // ContentType.TEXT_XML declares the ISO-8859-1 charset, so the payload text is encoded
            // in it.
            final StringEntity entity = new StringEntity(payload.toString(), ContentType.TEXT_XML);
            CloseableHttpResponse response = null;
            try {
                // The second argument to request is true exactly when no jsAuthConfigJson is
                // configured. This request also sends cookies from sharepointAuthUtil, and its
                // Content-Type comes only from the entity.
                response = this.httpClient
                        .request(
                                url,
                                StringUtils.isBlank(this.sharepointConfig.properties().sharepointOnlineAuthProperties().jsAuthConfigJson())
                        )
                        .withHeader("Accept", "application/json")
                        .withHeader("X-ClientService-ClientTag", "TAPS (16.0.7813.0)")
                        .withHeader("X-FORMS_BASED_AUTH_ACCEPTED", "f")
                        .withHeader("X-RequestForceAuthentication", "true")
                        .withHeader("X-RequestDigest", digestValue)
                        .withHeaders(sharepointAuthUtil.getAdditionalHeaders(sharePointAdminUrl))
                        .withCookies(sharepointAuthUtil.getCookies(sharePointAdminUrl))
                        .post(entity);

                // The stream is closed here and the response again in the finally block, even when
                // parsing throws.
                try (InputStream stream = response.getEntity().getContent()) {
                    // The body is decoded as UTF-8 whatever charset the response declares.
                    final Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
                    final JsonReader jsonReader = this.gson.newJsonReader(reader);

                    // Skip the leading response entries up to the object holding the site properties
                    jsonReader.beginArray();
                    // Six leading array elements are skipped so the reader stands on the seventh,
                    // which must be an object or beginObject throws.
                    jsonReader.skipValue();
                    jsonReader.skipValue();
                    jsonReader.skipValue();
                    jsonReader.skipValue();
                    jsonReader.skipValue();
                    jsonReader.skipValue();

                    jsonReader.beginObject();
                    // Members of the site object are handled in whatever order they arrive.
                    while (jsonReader.hasNext()) {
                        // For a name other than "_Child_Items_" or a next start index, nextName
                        // below consumes only the name. This branch skips its value on the next pass.
                        if (!jsonReader.peek().equals(JsonToken.NAME)) {
                            jsonReader.skipValue();
                            continue;
                        }

                        String name = jsonReader.nextName();
                        // If NextStartIndexFromSharePoint holds a non-string value such as null,
                        // only the name is consumed here. The value is then skipped by the
                        // non-NAME branch on the next pass.
                        if ("NextStartIndexFromSharePoint".equals(name) && jsonReader.peek().equals(JsonToken.STRING)) {
                            nextStartIndex = jsonReader.nextString();
                        }
                        // Each entry of "_Child_Items_" must be an object, or beginObject throws.
                        if ("_Child_Items_".equals(name)) {
                            jsonReader.beginArray();
                            while (jsonReader.hasNext()) {
                                jsonReader.beginObject();
                                while (jsonReader.hasNext()) {
                                    if (!jsonReader.peek().equals(JsonToken.NAME)) {
                                        jsonReader.skipValue();
                                        continue;
                                    }

                                    if (jsonReader.peek().equals(JsonToken.NAME)) {
                                        // Any member other than "Url" has its value skipped whole,
                                        // nested objects and arrays included.
                                        if ("Url".equals(jsonReader.nextName())) {
                                            // Url must be a JSON string or number, because
                                            // nextString throws on null.
                                            siteCollectionUrls.add(jsonReader.nextString());
                                        } else {
                                            jsonReader.skipValue();
                                        }
                                    }
                                }
                                jsonReader.endObject();
                            }
                            jsonReader.endArray();
                        }
                    }

                    // Closes the site object once all of its members have been read.
                    jsonReader.endObject();
                    // The site object must be the last array element; any further element makes
                    // endArray throw.
                    jsonReader.endArray();

                    // Closing the JsonReader also closes the reader and stream beneath it. If
                    // parsing throws first, only the try-with-resources closes the stream.
                    jsonReader.close();
                }
            } finally {
                // response is still null when post itself threw, so there is nothing to close.
                if (response != null) {
                    response.close();
                }
            }
        } catch (FailsafeException e) {
            log.error("Error while processing processQueryGetSitesFromSharepoint with sharePointAdminUrl [{}]", sharePointAdminUrl, e);
            throw ExceptionsHandler.handleClientException(e);
        } catch (IOException e) {
            log.error("Error while processing processQueryGetSitesFromSharepoint with sharePointAdminUrl [{}]", sharePointAdminUrl, e);
            throw new SharepointRuntimeException(
                    String.format(
                            "Error while processing processQueryGetSitesFromSharepoint with with sharePointAdminUrl [%s]",
                            sharePointAdminUrl
                    ),
                    e
            );
        }
        // Read from the response before it was closed, and returned to drive the next batch in
        // getSiteCollections.
        return nextStartIndex;
    }

    protected List<String> processQueryGetSchemaVersion(String sharePointAdminUrl, String digestValue) throws SharePointClientException {
        final String url = SharepointCSOMUtil.processQueryRestUrl(sharePointAdminUrl);

        StringBuilder payload = new StringBuilder();
        payload
                .append("<Request ")
                .append("AddExpandoFieldTypeSuffix=\"true\" ")
                .append("SchemaVersion=\"15.0.0.0\" ")
                .append("LibraryVersion=\"16.0.0.0\" ")
                .append("ApplicationName=\"SharePoint Online PowerShell (16.0.7813.0)\" ")
                .append("xmlns=\"http://schemas.microsoft.com/sharepoint/clientquery/2009\">")
                .append("<Actions><ObjectPath Id=\"2\" ObjectPathId=\"1\" /></Actions>")
                .append("<ObjectPaths><Constructor Id=\"1\" TypeId=\"{268004ae-ef6b-4e9b-8425-127220d84719}\" /></ObjectPaths>")
                .append("</Request>");

        try {
            final StringEntity entity = new StringEntity(payload.toString(), ContentType.TEXT_XML);
            CloseableHttpResponse response = null;
            try {
                // Unlike the sites query, this request sets an explicit Content-Type header and
                // sends no cookies from sharepointAuthUtil.
                response = this.httpClient
                        .request(
                                url,
                                StringUtils.isBlank(this.sharepointConfig.properties().sharepointOnlineAuthProperties().jsAuthConfigJson())
                        )
                        .withHeader("Accept", "application/json")
                        .withHeader("Content-Type", "text/xml")
                        .withHeader("X-ClientService-ClientTag", "TAPS (16.0.7813.0)")
                        .withHeader("X-FORMS_BASED_AUTH_ACCEPTED", "f")
                        .withHeader("X-RequestForceAuthentication", "true")
                        .withHeader("X-RequestDigest", digestValue)
                        .withHeaders(sharepointAuthUtil.getAdditionalHeaders(sharePointAdminUrl))
                        .post(entity);

                try (InputStream stream = response.getEntity().getContent()) {
                    final Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
                    final JsonReader jsonReader = this.gson.newJsonReader(reader);

                    // Only the first object of the response array is read.
                    jsonReader.beginArray();
                    // The first array element must be an object, or beginObject throws.
                    jsonReader.beginObject();

                    // Each value stays null if the object ends before its field appears.
                    String schemaVersion = null;
                    String libraryVersion = null;

                    // Stops as soon as both values are non-blank and leaves the rest of the object
                    // unread before closing.
                    while (jsonReader.hasNext() && (StringUtils.isBlank(schemaVersion) || StringUtils.isBlank(libraryVersion))) {
                        final String nextName = jsonReader.nextName();

                        // Only these two fields have their values consumed. Any other field met
                        // before both are found leaves its value unread, and the next nextName
                        // throws.
                        if ("SchemaVersion".equals(nextName)) {
                            // nextString returns a number as text, but throws on a JSON null,
                            // object or array value.
                            schemaVersion = jsonReader.nextString();
                        } else if ("LibraryVersion".equals(nextName)) {
                            libraryVersion = jsonReader.nextString();
                        }
                    }

                    // The array and object are never ended, so nothing after the read fields is
                    // checked for structure.
                    jsonReader.close();

                    // Arrays.asList gives a fixed-size list, so callers cannot add to or remove
                    // from it.
                    return Arrays.asList(schemaVersion, libraryVersion);
                }
            } finally {
                // Closed even when parsing threw, because the return above also passes through
                // this finally.
                if (response != null) {
                    response.close();
                }
            }

        } catch (FailsafeException e) {
            log.error("Error while processing processQueryGetSchemaVersion with sharePointAdminUrl [{}]", sharePointAdminUrl, e);
            throw ExceptionsHandler.handleClientException(e);
        } catch (IOException e) {
            log.error("Error while processing processQueryGetSchemaVersion response with sharePointAdminUrl [{}]", sharePointAdminUrl, e);
            throw new SharepointRuntimeException(
                    String.format(
                            "Error while processing processQueryGetSchemaVersion response with sharePointAdminUrl [%s]",
                            sharePointAdminUrl
                    ),
                    e
            );
        }
    }

    private String getSharepointOnlineAdminUrl(String sharePointOnlineWebApplicationUrl) {
        try {
            URI sharePointUri = new URI(sharePointOnlineWebApplicationUrl);
            // For a URL without a scheme, such as "tenant.sharepoint.com", getHost returns null
            // and split throws NullPointerException rather than the wrapped exception. Only the
            // first dot-separated label is used, so any port or path is dropped.
            String tenantName = sharePointUri.getHost().split("\\.")[0];
            return "https://" + tenantName + "-admin.sharepoint.com";
        } catch (URISyntaxException e) {
            // Reached for strings the URI parser rejects, such as ones containing spaces.
            throw new SharepointRuntimeException(
                    String.format("Invalid SharePoint web application URL [%s]", sharePointOnlineWebApplicationUrl),
                    e
            );
        }
    }
}
