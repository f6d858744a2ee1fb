/*
 * Finds the site collection URLs under a web application by paging through the SharePoint search
 * REST API for items of content class STS_Site. Each page's query URL is built from the current
 * start row, fetched with the authentication headers from SharepointAuthUtil and parsed into one
 * list of cells per result row. The SPWebUrl of site rows that start with the web application URL
 * goes into a set. Pages are requested until one returns no rows, so duplicates across pages
 * collapse.
 */
package com.ixsadex.connector.plugins.sharepoint.client;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.ExceptionsHandler;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.http.SharepointHttpClient;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import net.jodah.failsafe.FailsafeException;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class SiteCollectionsOAuthClient {
    private static final String VALUE_KEY = "Value";
    /**
     * Page size requested through RowLimit; paging does not depend on it, since startRow advances
     * by the rows actually returned.
     */
    private static final int SITE_COLLECTION_SEARCH_ROW_LIMIT = 500;
    private final SharepointHttpClient httpClient;
    private final SharepointAuthUtil sharepointAuthUtil;
    private final SharepointConfig config;

    @Inject
    public SiteCollectionsOAuthClient(SharepointConfig config,
                                      SharepointHttpClient httpClient,
                                      SharepointAuthUtil sharepointAuthUtil) {
        this.httpClient = httpClient;
        this.sharepointAuthUtil = sharepointAuthUtil;
        this.config = config;
    }

    public Set<String> getSiteCollectionsUsingSearchApi (String webApplicationUrl) throws SharePointClientException {
        // A HashSet, so a URL that comes back on more than one page is kept once.
        Set<String> sitesCollections = new HashSet<>();
        // startRow advances by the number of result rows returned on each page. For example, 500 result
        // rows on page 1 make the next request use StartRow=500.
        int startRow = 0;
        int page = 1;
        int lastReturnedCount;
        do {
            try {
                String searchQueryRequest = createSearchQueryRequest(webApplicationUrl, startRow);
                List<List<Map<String, Object>>> resultList = readResults(webApplicationUrl, searchQueryRequest);
                // Counts every row on the page, site or not; this count, not numReturned, drives
                // both startRow and the end of the loop.
                lastReturnedCount = resultList.size();

                int numReturned = addSiteCollections(resultList, webApplicationUrl, page, sitesCollections);

                startRow += lastReturnedCount;
                page++;
                log.info("Querying search api for next page of site collections: {} returned {} rows", searchQueryRequest, numReturned);
            } catch (SharePointClientException e) {
                // Client errors, including sign-in failures from the header lookup, are rethrown
                // unchanged after logging; a FailsafeException from the HTTP client is converted
                // by ExceptionsHandler instead.
                log.error("Error while processing site collection urls with web app url " + webApplicationUrl, e);
                throw e;
            } catch (FailsafeException e) {
                log.error("Error while processing site collection urls with web app url " + webApplicationUrl, e);
                throw ExceptionsHandler.handleClientException(e);
            }
        } while(lastReturnedCount > 0);

        return sitesCollections;
    }

    private List<List<Map<String, Object>>> readResults(String webApplicationUrl, String searchQueryRequest) throws SharePointClientException {
        // Headers are fetched for every page, so a token or cookie that expires mid-scan is
        // reacquired before the next request. The boolean passed to request is true only when no
        // JS auth config JSON is set.
        String json = httpClient
                .request(searchQueryRequest, StringUtils.isBlank(config.properties().sharepointOnlineAuthProperties().jsAuthConfigJson()))
                .withHeader("Accept", "application/json; odata=verbose")
                .withHeaders(sharepointAuthUtil.getAdditionalHeaders(webApplicationUrl))
                .getAsString();
        DocumentContext jsonPathParser = JsonPath.parse(json);
        // The deep scan collects the Cells.results array of each result row wherever it sits in
        // the verbose OData response, giving one list of Key/Value maps per row.
        return jsonPathParser.read("$..Cells.results");
    }

    private int addSiteCollections(List<List<Map<String, Object>>> resultList, String webApplicationUrl, int page, Set<String> sitesCollections) {
        int numReturned = 0;
        for (List<Map<String, Object>> result : resultList) {
            // A row counts as a site collection only if one of its cells has Key contentclass and
            // Value STS_Site; other rows are ignored and not counted.
            if (result.stream().anyMatch(mp -> "contentclass".equals(mp.get("Key")) && "STS_Site".equals(mp.get(VALUE_KEY)))) {
                // Expects each site row to carry an SPWebUrl cell; Optional.get throws
                // NoSuchElementException when none is present.
                String spWebUrl = (String) result
                        .stream()
                        .filter(mp -> "SPWebUrl".equals(mp.get("Key")))
                        .findFirst()
                        .get()
                        .get(VALUE_KEY);

                if (StringUtils.isNotBlank(spWebUrl)) {
                    // A case-insensitive prefix match keeps only sites under this web application;
                    // others returned by search are logged and dropped.
                    if (StringUtils.startsWithIgnoreCase(spWebUrl, webApplicationUrl)) {
                        log.info("Adding site collection from page {} of the search api: {}", page, spWebUrl);
                        sitesCollections.add(spWebUrl);
                    } else {
                        log.info("Skipping site collection from page {} of the search api because it is from another domain: {}", page, spWebUrl);
                    }
                }
                // Counted even when the URL is blank or skipped, so the count is site rows seen,
                // used only for logging.
                numReturned++;
            }
        }
        return numReturned;
    }

    private String createSearchQueryRequest(String webApplicationUrl, int startRow){
        // Example: startRow 500 appends the contentclass:sts_site query with
        // StartRow=500&RowLimit=500 to the web application URL.
        return new StringBuilder()
                .append(webApplicationUrl)
                .append("/_api/search/query?querytext='contentclass:sts_site'")
                .append("&StartRow=").append(startRow)
                .append("&RowLimit=").append(SITE_COLLECTION_SEARCH_ROW_LIMIT)
                .toString();
    }
}
