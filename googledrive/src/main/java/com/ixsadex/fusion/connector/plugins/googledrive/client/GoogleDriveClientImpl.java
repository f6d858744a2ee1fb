/*
 * Wraps the Google Drive and Directory APIs for a connector. It pages through directory users for
 * one or more search queries and lists a folder's children with a query built from configuration.
 * It also reads the change feed from a page token, fetches single files and a user's groups, lists
 * sub-folders for browsing, and returns deferred content downloads. Listing and lookup requests
 * run through a configurable exponential retryer that records into the caller's RetryStats. Drive
 * clients are cached per thread and per email, while listed or fetched file metadata lands in one
 * size-bounded cache shared by all threads. Credentials use either a service account impersonating
 * the given user or an OAuth refresh token, and a system property can redirect the Drive,
 * Directory and token endpoints.
 */
package com.ixsadex.fusion.connector.plugins.googledrive.client;

import com.github.rholder.retry.RetryException;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.model.Groups;
import com.google.api.services.admin.directory.model.User;
import com.google.api.services.admin.directory.model.Users;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.StartPageToken;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.net.MediaType;
import com.ixsadex.fusion.connector.plugin.api.directory.DirectoryItem;
import com.ixsadex.fusion.connector.plugin.api.directory.DirectoryItemResults;
import com.ixsadex.fusion.connector.plugin.retryer.RetryHelper;
import com.ixsadex.fusion.connector.plugin.retryer.RetryStats;
import com.ixsadex.fusion.connector.plugins.googledrive.GoogleDriveConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;

public class GoogleDriveClientImpl implements GoogleDriveClient {

    private final Logger logger;

    private static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    private static final JsonFactory JSON_FACTORY = new JacksonFactory();
    /**
     * Scopes requested only on the service-account path; both the read-only and the full Drive and
     * Directory scopes are listed.
     */
    private static final List<String> GOOGLE_SCOPE_LIST = Arrays.asList(
            "https://www.googleapis.com/auth/drive.readonly",
            "https://www.googleapis.com/auth/admin.directory.group.readonly",
            "https://www.googleapis.com/auth/admin.directory.user.alias.readonly",
            "https://www.googleapis.com/auth/admin.directory.group",
            "https://www.googleapis.com/auth/admin.directory.user",
            "https://www.googleapis.com/auth/drive");

    /**
     * The setting that points the Drive, Directory and token URLs at another host (e.g.
     * -Dgoogleapis.rootUrl=http://127.0.0.1:8090/); Google's own hosts when unset.
     */
    public static final String ROOT_URL_PROPERTY = "googleapis.rootUrl";

    private final GoogleDriveConfig.GoogleDriveProperties properties;

    /**
     * Each thread lazily gets its own Guava cache of Drive clients, keyed by account email and
     * bounded by driveApiCacheSize, so a client is only reused by the thread that built it.
     */
    private final ThreadLocal<Cache<String, Drive>> driveCache;

    /**
     * Shared by all threads and evicted only by size; keys come from getFileCacheKey, so the same
     * file id seen through two accounts is stored twice.
     */
    private final Cache<String, File> fileCache;

    private final GoogleDriveRetryablePredicate googleDriveRetryablePredicate;

    /**
     * True only when the service account email, private key and id are all non-empty; otherwise
     * credentials fall back to the OAuth client id, secret and refresh token.
     */
    private final boolean isServiceAccount;

    @Inject
    public GoogleDriveClientImpl(GoogleDriveConfig config, GoogleDriveRetryablePredicate googleDriveRetryablePredicate, Logger Logger) {
        this.properties = config.getProperties();

        this.driveCache = ThreadLocal.withInitial(() ->
                CacheBuilder.newBuilder().maximumSize(properties.getDriveApiCacheSize()).build());

        this.fileCache = CacheBuilder.newBuilder().maximumSize(properties.getDriveFileCacheSize()).build();
        this.googleDriveRetryablePredicate = googleDriveRetryablePredicate;
        this.logger = Logger;
        this.isServiceAccount =  !StringUtils.isEmpty(config.getProperties().getServiceAccountEmail()) &&
                !StringUtils.isEmpty(config.getProperties().getServiceAccountPrivateKey()) &&
                !StringUtils.isEmpty(config.getProperties().getServiceAccountId());
    }

    @SuppressWarnings("squid:S3776")
    @Override
    public void processUsersFromGoogleDirectory(GoogleDriveCallContext callContext, Consumer<List<User>> consumer)
            throws IOException, UserFetchException {
        // A new Directory client is built on each call, acting as the configured service account
        // email.
        final Directory service = getGoogleDirectoryApi();
        // Counts users over every query, so the closing error log fires only when no query
        // returned anyone.
        AtomicInteger numUsersProcessed = new AtomicInteger(0);

        // Get all users
        List<String> searchQueries = this.getSearchQueryList(this.properties.getUserSearchQuery());
        logger.info("Getting all users from Google Directory using - search query/queries: [{}]", StringUtils.join(searchQueries.toArray(), ", "));

        // Queries run one after another with no de-duplication, so a user matching two queries
        // reaches the consumer once per query.
        for (String searchQuery: searchQueries) {
            int usersFoundThisQuery = 0;
            // Building the request, every page and the consumer calls all sit inside this try; any
            // exception from any of them becomes a UserFetchException and stops the remaining
            // queries.
            try {
                // Get list request for all users
                Directory.Users.List req = listDirectoryUsers(callContext, service);

                // apply search query if needed
                if (!(searchQuery == null || searchQuery.isEmpty())) {
                    // An empty query, as produced for an unset userSearchQuery, leaves the request
                    // unfiltered and lists every user of the customer.
                    req = req.setQuery(searchQuery);
                }

                Users users;
                do {
                    //execute query and get next page
                    users = executeWithExponentialRetry("processUsersFromGoogleDirectory", req, callContext.getRetryStats());
                    // isEmpty is the map emptiness of the parsed JSON response, so only a response
                    // with no fields at all ends paging here.
                    if (users.isEmpty()) {
                        break;
                    }
                    consumer.accept(users.getUsers());
                    numUsersProcessed.addAndGet(users.getUsers().size());
                    usersFoundThisQuery += users.getUsers().size();
                    // The request object is reused; the last page has no token, and a blank token
                    // ends the loop.
                    req.setPageToken(users.getNextPageToken());
                } while (StringUtils.isNotBlank(req.getPageToken()));
            }
            catch (Exception e) {
                throw new UserFetchException("Couldn't get the first page of users from Google", e);
            }
            logger.info("SearchQuery {} fetched {} users from Google Directory", searchQuery == null ? "*" : searchQuery, usersFoundThisQuery);

        }

        // Finding nobody is only logged; the method still returns normally.
        if (numUsersProcessed.get() == 0) {
            logger.error("Couldn't find any users in Google to crawl. Check your userSearchQuery?");
        }
        else {
            logger.info(" =========== getAllUsersFromGoogleDirectory complete. Fetched {} users from Google Directory ===========",
                    numUsersProcessed.get());
        }
    }



    @Override
    public int processChildren(GoogleDriveCallContext callContext, String itemID, String accountEmail, Consumer<List<File>> consumer)
            throws IOException, ExecutionException, RetryException {

        int numFiles = 0;

        StringBuilder query = new StringBuilder();

        // only items that are in the directory
        query.append(String.format("'%s' in parents", itemID));

        // only mime types that allowed (comma-separated lists, as the fetcher reads them)
        if (!StringUtils.isEmpty(properties.getIncludedMimeTypes())) {
            // includedMimeTypes wins over excludedMimeTypes. For example
            // "application/pdf,text/plain" becomes " and (mimeType = 'application/pdf' or mimeType
            // = 'text/plain')"; entries are not trimmed, so spaces after commas stay inside the
            // quotes.
            query.append(" and (mimeType = '").append(properties.getIncludedMimeTypes().replace(",", "' or mimeType = '")).append("')");
        } else if (!StringUtils.isEmpty(properties.getExcludedMimeTypes())) {
            // For example "image/png,image/gif" adds " and not mimeType = 'image/png' and not
            // mimeType = 'image/gif'".
            for (String mimeType : properties.getExcludedMimeTypes().split(",")) {
                query.append(" and not mimeType = '").append(mimeType).append("'");
            }
        }

        // excluded gap specific mime types
        query.append(" and not mimeType contains 'application/vnd.google-apps.drive-sdk'");
        // These two exclusions are added whatever the include or exclude lists say.
        query.append(" and not mimeType contains 'application/vnd.google-apps.script'");

        // The trashed clause is added only when trash is not to be indexed, so indexTrash=true
        // lists trashed and live items alike.
        if(!properties.getIndexTrash()){
            // not in trash
            query.append(" and trashed = false");
        }

        // With the following line user can add its own arbitrary condition like: appProperties has
        // { key='fromUi' and value='true' }
        if (!StringUtils.isEmpty(properties.getAdditionalItemFilters())){
            // Appended verbatim and ANDed with the rest, so it must be valid Drive query syntax on
            // its own.
            query.append(" and ").append(properties.getAdditionalItemFilters());
        }

        logger.debug("Search query: {}", query.toString());

        // The field mask matches the one in getFile, so cached entries from a listing carry the
        // same fields as a directly fetched file.
        Drive.Files.List req = getGoogleApiSession(accountEmail).files().list()
                .setPageSize(properties.getChildPageSize())
                .setFields("kind,nextPageToken,incompleteSearch," +
                        "files(id,createdTime,modifiedTime,size,name,description,mimeType,owners,permissions," +
                        "webContentLink,webViewLink,fileExtension,trashed,parents,lastModifyingUser)");
        req.setQ(query.toString());

        FileList children;
        do {
            // Each page is retried on its own; the same request is re-executed with whatever page
            // token was set last.
            children = executeWithExponentialRetry(String.format("processChildren for itemID=%s, query=%s, owner=%s", itemID, query, accountEmail), req, callContext.getRetryStats());
            if (children != null) {
                // The consumer sees a page before it is cached; if the consumer throws, that page
                // is not cached and the method exits.
                consumer.accept(children.getFiles());
                // add all files to our cache
                children.getFiles().forEach(f -> fileCache.put(getFileCacheKey(f.getId(), accountEmail), f));
                req.setPageToken(children.getNextPageToken());
                numFiles += children.getFiles().size();
            } else {
                // A null page is logged and adds no files to the count.
                logger.warn(String.format("NULL response from Google Drive when listing files for user '%s' at directory path '%s'", accountEmail, itemID));
            }
        } while (StringUtils.isNotBlank(req.getPageToken()));

        return numFiles;
    }

    @Override
    public String getStartPageToken(GoogleDriveCallContext callContext, String userEmail) throws IOException, RetryException, ExecutionException {
        // A null or empty email falls back to the service account email for the session.
        String userEmailToUse = StringUtils.isEmpty(userEmail) ? properties.getServiceAccountEmail() : userEmail;
        Drive.Changes.GetStartPageToken startPageTokenRequest = getGoogleApiSession(userEmailToUse).changes().getStartPageToken();
        // The returned token is the kind processChangesForUser takes as latestPageToken to read
        // changes made after this point.
        StartPageToken startPageToken = executeWithExponentialRetry("getStartPageToken for " + userEmail, startPageTokenRequest, callContext.getRetryStats());
        return startPageToken.getStartPageToken();

    }

    @Override
    @SuppressWarnings("squid:S3776")
    public String processChangesForUser(GoogleDriveCallContext callContext, String userEmail, String latestPageToken, Consumer<List<Change>> consumer) throws IOException, RetryException, ExecutionException {
        String userEmailToUse = StringUtils.isEmpty(userEmail) ? properties.getServiceAccountEmail() : userEmail;
        // Only building the request is retried here; each page is executed below.
        Drive.Changes.List req = listChanges(callContext, getGoogleApiSession(userEmailToUse).changes(), latestPageToken);

        // Drive sends newStartPageToken only on the last page of the feed; this stays null if no
        // page carried one.
        String startPageToken = null;

        ChangeList changes;
        do {
            changes = executeWithExponentialRetry("processChangesForUser for " + userEmail, req, callContext.getRetryStats());
            // The next token is set before the emptiness check so the loop condition always
            // reflects the latest response.
            req.setPageToken(changes.getNextPageToken());

            if (StringUtils.isNotBlank(changes.getNewStartPageToken())) {
                // Kept so the caller can resume from this token on its next call.
                startPageToken = changes.getNewStartPageToken();
            }
            if (changes.isEmpty()) break;
            consumer.accept(changes.getChanges());

        } while (StringUtils.isNotBlank(req.getPageToken()));

        return startPageToken;
    }

    @Override
    public boolean isGoogleDoc(GoogleDriveCallContext callContext, File file) {
        // Any mime type under the google-apps prefix counts, folders included; downloadFile then
        // throws UnknownMimeTypeException for types the export switch does not list.
        return file.getMimeType() != null && file.getMimeType().startsWith("application/vnd.google-apps.");
    }

    @Override
    @SuppressWarnings("squid:S3776")
    public Supplier<InputStream> downloadFile(GoogleDriveCallContext callContext, File file, String userEmail)
            throws UnknownMimeTypeException {
        boolean isGoogleDoc = isGoogleDoc(callContext, file);
        // Resolved before the supplier is built, so an unsupported Google type fails at this call
        // rather than when content is read.
        String exportToType = isGoogleDoc ? getExportMimeTypeForGoogleDoc(file) : null;

        // Nothing is fetched until get() is called; each get() opens a new request and stream,
        // which the caller must close.
        return () -> {
            String userEmailToUse = StringUtils.isEmpty(userEmail) ? properties.getServiceAccountEmail() : userEmail;
            try {
                if (isGoogleDoc) {

                    // Google-native files cannot be downloaded as-is, so they are exported into
                    // the chosen type; this call and the media download below do not go through
                    // executeWithExponentialRetry.
                    return getGoogleApiSession(userEmailToUse).files()
                            .export(file.getId(), exportToType)
                            .buildHttpRequest()
                            .execute()
                            .getContent();
                } else {
                    return getGoogleApiSession(userEmailToUse).files().get(file.getId()).executeMedia().getContent();
                }
            } catch (IOException e) {
                // A failure the retry predicate accepts yields null, leaving any retry to the
                // caller; any other failure yields an empty stream so the file is treated as
                // having no content.
                if (googleDriveRetryablePredicate.apply(e)) {
                    logger.warn("Retry needed for file {} for user {} due to {}.", file.getId(), userEmail, StringUtils.replace(e.getMessage(), "\n", " "));
                    return null;
                } else {
                    logger.warn("Cannot download content of file {} for user {} due to exception.", file.getId(), userEmail, e);
                    return new ByteArrayInputStream("".getBytes());
                }
            }
        };
    }

    private String getFileCacheKey(String fileId, String userEmail) {
        return fileId + ";;;" + userEmail;
    }

    @Override
    public File getFile(GoogleDriveCallContext callContext, String fileId, String userEmail) throws IOException, RetryException, ExecutionException {
        // A hit may come from an earlier processChildren listing; entries never expire, only get
        // evicted by size.
        File res = this.fileCache.getIfPresent(getFileCacheKey(fileId, userEmail));
        if (res != null) {
            return res;
        } else {
            // fetch it
            String userEmailToUse = StringUtils.isEmpty(userEmail) ? properties.getServiceAccountEmail() : userEmail;
            Drive.Files.Get getRequest = getGoogleApiSession(userEmailToUse).files().get(fileId).setFields(
                    "id,createdTime,modifiedTime,size,name,description,mimeType,owners,permissions," +
                            "webContentLink,webViewLink,fileExtension,trashed,parents,lastModifyingUser");

            res = executeWithExponentialRetry(String.format("getFile for fileId=%s, userEmail=%s", fileId, userEmail), getRequest, callContext.getRetryStats());

            // Cached under the email as passed, not userEmailToUse, matching the key
            // processChildren uses.
            fileCache.put(getFileCacheKey(fileId, userEmail), res);
            return res;
        }
    }

    /**
     * @param accountEmail user to act as, may be null
     * @return GoogleCredentials to authenticate for google api calls
     */
    private GoogleCredential getGoogleCredentials(String accountEmail) throws IOException {
        final GoogleCredential credential;

        if(isServiceAccount){
            // The private key property holds the service account JSON key content, parsed from its
            // UTF-8 bytes.
            try(InputStream privateKeyInputStream = new ByteArrayInputStream(properties.getServiceAccountPrivateKey().getBytes("UTF-8"))) {
                // Rebuild the credential with the configured service account id, scopes and user.
                GoogleCredential tmpCred = GoogleCredential.fromStream(privateKeyInputStream).createScoped(GOOGLE_SCOPE_LIST);

                // Only the private key is taken from the parsed key; the account id, scopes and
                // token URL come from configuration and the root-URL override.
                GoogleCredential.Builder b = new GoogleCredential.Builder()
                        .setTransport(HTTP_TRANSPORT)
                        .setJsonFactory(JSON_FACTORY)
                        .setServiceAccountId(properties.getServiceAccountId())
                        .setServiceAccountPrivateKey(tmpCred.getServiceAccountPrivateKey())
                        .setServiceAccountScopes(GOOGLE_SCOPE_LIST)
                        .setTokenServerEncodedUrl(getTokenServerUrl());

                // With an account email the credential impersonates that user; getGoogleApiSession
                // always passes a value, falling back to the service account email.
                if (accountEmail != null) {
                    b = b.setServiceAccountUser(accountEmail);
                }
                credential = b.build();
            }

        } else {
            // OAuth path: accountEmail is ignored and tokens come from the configured refresh
            // token.
            credential = new GoogleCredential.Builder()
                    .setTransport(HTTP_TRANSPORT)
                    .setJsonFactory(JSON_FACTORY)
                    .setClientSecrets(properties.getClientId(), properties.getClientSecret())
                    .setTokenServerEncodedUrl(getTokenServerUrl())
                    .build();
            credential.setRefreshToken(properties.getRefreshToken());
        }

        return credential;
    }

    private static String getTokenServerUrl() {
        String rootUrl = System.getProperty(ROOT_URL_PROPERTY);
        return rootUrl == null ? GoogleOAuthConstants.TOKEN_SERVER_URL : rootUrl + "token";
    }

    /**
     *
     * @param userSearchQuery property as received from UI (could be null/empty/or a comma separated list of queries
     * @return list with a single empty element if input string is empty/null, else a list of search strings
     */
    private List<String> getSearchQueryList(String userSearchQuery) {

        String[] searchQueriesArray;

        // Returning [""] instead of an empty list makes processUsersFromGoogleDirectory still run
        // one unfiltered query.
        if (userSearchQuery == null || userSearchQuery.isEmpty()) {
            // Add empty search string, so list is not empty
            searchQueriesArray = new String[]{""};
        } else {
            // Split on commas in a string.
            searchQueriesArray = userSearchQuery.trim().split(",");
        }
        List<String> searchQueries = new ArrayList<>();
        for (String searchQuery: searchQueriesArray) {
            searchQueries.add(searchQuery.trim());
        }
        return searchQueries;
    }


    /**
     * Returns a Drive object for the account, cached per thread.
     * @param accountEmail user to act as, may be null
     * @return Google drive api session
     * @throws IOException if couldn't obtain credentials
     */
    private Drive getGoogleApiSession(String accountEmail) throws IOException {
        String emailToUse = null == accountEmail ? properties.getServiceAccountEmail() : accountEmail;
        // A null account never reads the cache and always builds a new client, yet the build below
        // stores it under the service account email, where later explicit lookups can find it.
        Drive drive = accountEmail != null ? driveCache.get().getIfPresent(emailToUse) : null;
        if (null == drive) {
            final Drive.Builder builder = new Drive.Builder(HTTP_TRANSPORT, JSON_FACTORY,
                    getRequestInitializer(getGoogleCredentials(emailToUse)));
            drive = builder
                    .setRootUrl(System.getProperty(ROOT_URL_PROPERTY, Drive.DEFAULT_ROOT_URL))
                    .setApplicationName("Ixsadex Fusion Google Drive Connector")
                    .build();

            if (emailToUse != null) {
                driveCache.get().put(emailToUse, drive);
            }
        }
        return drive;
    }

    /**
     * Sets the configured connect and read timeouts on each request.
     * @param requestInitializer credential that initializes the request
     * @return HttpRequestInitializer with timeout
     */
    private HttpRequestInitializer getRequestInitializer(GoogleCredential requestInitializer) {
        // The credential runs first to attach authorization, then the configured timeouts are set;
        // both timeouts are in milliseconds.
        return httpRequest -> {
            requestInitializer.initialize(httpRequest);
            httpRequest.setConnectTimeout(properties.getConnectTimeout());
            httpRequest.setReadTimeout(properties.getReadTimeout());
        };
    }

    private List<String> googlePermissionsToAclStringList(File f, String permType) {
        List<String> res = new ArrayList<>();
        if (f.getPermissions() != null) {
            for (Permission p : f.getPermissions()) {
                if (null != p.getType() && p.getType().equals(permType)) {
                    String permStr = null;
                    switch (permType) {
                        case "domain":
                            if (p.getAllowFileDiscovery()) {
                                permStr = p.getDomain();
                            }
                            break;
                        case "user":
                            permStr = p.getEmailAddress();
                            break;
                        case "group":
                            permStr = p.getDisplayName();
                            break;
                        default:
                            logger.warn("Unknown permission type: {}", permType);
                            break;
                    }
                    if (null != permStr) {
                        res.add(permStr);
                    }
                }
            }
        }
        return res;
    }

    /**
     * Returns null only when the mime type is null; isGoogleDoc rules that out for the caller in
     * this class.
     */
    private String getExportMimeTypeForGoogleDoc(File file) throws UnknownMimeTypeException {
        String mimeType = null;
        if (file.getMimeType() != null) {
            // Documents, drawings, presentations and forms export to PDF, spreadsheets to Excel
            // and photos to PNG; any other Google type throws.
            switch (file.getMimeType()) {
                case "application/vnd.google-apps.document":
                case "application/vnd.google-apps.drawing":
                case "application/vnd.google-apps.presentation":
                case "application/vnd.google-apps.form":
                    mimeType = MediaType.PDF.toString();
                    break;
                case "application/vnd.google-apps.spreadsheet":
                    mimeType = MediaType.MICROSOFT_EXCEL.toString();
                    break;
                case "application/vnd.google-apps.photo":
                    mimeType = MediaType.PNG.toString();
                    break;
                default:
                    throw new UnknownMimeTypeException(file.getMimeType());
            }
        }
        return mimeType;
    }

    /**
     * Built fresh on each call, never cached; on the OAuth path the service account email passed
     * here is ignored.
     */
    private Directory getGoogleDirectoryApi() throws IOException {
        return new Directory.Builder(
                HTTP_TRANSPORT, JSON_FACTORY, getGoogleCredentials(properties.getServiceAccountEmail()))
                .setRootUrl(System.getProperty(ROOT_URL_PROPERTY, Directory.DEFAULT_ROOT_URL))
                .setApplicationName("Ixsadex Fusion Google Drive Connector").build();
    }

    private Directory.Users.List listDirectoryUsers(GoogleDriveCallContext callContext, Directory directory) throws IOException, ExecutionException, RetryException {
        // Only the request object is built inside the retryer; the "my_customer" alias selects the
        // customer of the authorising account, and the field mask returns just primary emails and
        // the page token.
        return RetryHelper.exponentialRetryBuilder("listDirectoryUsers",
                properties.getRetryMultiplier(),
                properties.getRetryMaxSleepTimeMs(),
                properties.getRetryStopAfterTimeMs(),
                properties.getRetryMaxAttempts(),
                properties.getRetryIgnoreExceptionRegexList(),
                callContext.getRetryStats(),
                Arrays.asList(googleDriveRetryablePredicate),
                null,
                null).call(() -> directory
                    .users()
                    .list()
                    .setMaxResults(properties.getUserQueryPageSize())
                    .setCustomer("my_customer")
                    .setFields("users/primaryEmail,nextPageToken"));
    }

    private Drive.Changes.List listChanges(GoogleDriveCallContext callContext, Drive.Changes changes, String nextPageToken) throws IOException, ExecutionException, RetryException {
        // Builds the change-list request from the given token, asking for removed items and corpus
        // removals; the field mask keeps only what is needed to locate changed files and the next
        // tokens.
        return RetryHelper.exponentialRetryBuilder("listChanges for " + nextPageToken,
                properties.getRetryMultiplier(),
                properties.getRetryMaxSleepTimeMs(),
                properties.getRetryStopAfterTimeMs(),
                properties.getRetryMaxAttempts(),
                properties.getRetryIgnoreExceptionRegexList(),
                callContext.getRetryStats(),
                Arrays.asList(googleDriveRetryablePredicate),
                null,
                null).call(() -> changes
                    .list(nextPageToken)
                    .setIncludeCorpusRemovals(true)
                    .setIncludeRemoved(true)
                    .setPageSize(properties.getChangesPageSize())
                    .setFields("newStartPageToken, nextPageToken, changes(removed, fileId, file(parents, trashed, mimeType))"));
    }

    @Override
    public Groups getUserGroups(GoogleDriveCallContext callContext, String username, String domain) throws IOException, RetryException, ExecutionException {
        final Directory directory = getGoogleDirectoryApi();
        String userDomain = String.format("%s@%s", username, domain);
        // Only the first page of groups is fetched; no page token is followed.
        return executeWithExponentialRetry("Get user groups for " + userDomain,
                directory
                        .groups()
                        .list()
                        .setUserKey(userDomain)
                        .setDomain(domain),
                callContext.getRetryStats());
    }

    private <T> T executeWithExponentialRetry(String retryRequestId, AbstractGoogleClientRequest<T> req, RetryStats retryStats) throws RetryException, ExecutionException {
        // Each attempt calls req.execute again; the retryable predicate decides which exceptions
        // are retried, and attempts are recorded in the given RetryStats.
        return RetryHelper.exponentialRetryBuilder(retryRequestId,
                properties.getRetryMultiplier(),
                properties.getRetryMaxSleepTimeMs(),
                properties.getRetryStopAfterTimeMs(),
                properties.getRetryMaxAttempts(),
                properties.getRetryIgnoreExceptionRegexList(),
                retryStats,
                Arrays.asList(googleDriveRetryablePredicate),
                null,
                null).call(req::execute);
    }

    @Override
    public DirectoryItemResults getFolders(GoogleDriveCallContext callContext, String itemID, String accountEmail, Integer limit, String pageToken) throws IOException, ExecutionException, RetryException {
        // The requested limit also becomes the page size, and folders come back ordered by name.
        final Drive.Files.List req = listFolders(callContext, getGoogleApiSession(accountEmail).files().list(), pageToken, limit, String.format("'%s' in parents", itemID) +
                " and mimeType = 'application/vnd.google-apps.folder'");
        final List<File> folderFiles = new ArrayList<>();
        final List<DirectoryItem> directories = new ArrayList<>();
        String nextPageToken = null;

        FileList folders;

        // Stops when there is no next page or the limit is reached; with limit 50 and a full first
        // page of 50 folders, one page is read and its token returned.
        do {
            try {
                folders = executeWithExponentialRetry("getFolders for itemID=" + itemID, req, callContext.getRetryStats());
            } catch (Throwable e) {
                // Any failure surfaces as an unchecked RuntimeException built from the caught
                // exception's message and its cause.
                throw new RuntimeException(e.getMessage(), e.getCause());
            }

            if (folders != null) {
                for (File file:folders.getFiles()) {
                    String fileId = file.getId();
                    String name = file.getName();
                    directories.add(DirectoryItem.directory(fileId, name));
                }
                nextPageToken = folders.getNextPageToken();
                req.setPageToken(nextPageToken);
            } else {
                logger.warn("NULL response from Google Drive when listing folders for user {} at directory path {}",
                        accountEmail, itemID);
            }
        } while((null != req.getPageToken() && req.getPageToken().length() > 0)
                && directories.size() < limit);

        // The last next-page token is returned so the caller can ask for the following batch.
        return DirectoryItemResults.directoryItemsResponse(nextPageToken, limit, directories);
    }

    /**
     * Sets size, query, name order and field mask on the given request and returns that same
     * object; the retryer here only hands back the already-configured request.
     */
    protected Drive.Files.List listFolders(GoogleDriveCallContext callContext, Drive.Files.List files, String nextPageToken, int limit, String query) throws IOException, ExecutionException, RetryException {
        files.setPageSize(limit)
                .setQ(query)
                .setOrderBy("name")
                .setFields("kind,nextPageToken,incompleteSearch," +
                        "files(id,createdTime,modifiedTime,size,name,description,mimeType,owners,permissions," +
                        "webContentLink,webViewLink,fileExtension,trashed,parents,lastModifyingUser)");

        // A null or empty token leaves the request on its first page.
        if (!Strings.isNullOrEmpty(nextPageToken)) {
            files.setPageToken(nextPageToken);
        }

        Drive.Files.List driveFilesList = RetryHelper.exponentialRetryBuilder("listFolders for " + query,
                properties.getRetryMultiplier(),
                properties.getRetryMaxSleepTimeMs(),
                properties.getRetryStopAfterTimeMs(),
                properties.getRetryMaxAttempts(),
                properties.getRetryIgnoreExceptionRegexList(),
                callContext.getRetryStats(),
                Arrays.asList(googleDriveRetryablePredicate),
                null,
                Arrays.asList(IOException.class)).call(() -> files);

        return driveFilesList;
    }


}
