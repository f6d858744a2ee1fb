package com.ixsadex.fusion.connector.plugins.googledrive.client;

import com.github.rholder.retry.RetryException;
import com.google.api.services.admin.directory.model.Groups;
import com.google.api.services.admin.directory.model.User;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.File;
import com.ixsadex.fusion.connector.plugin.api.directory.DirectoryItemResults;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * This is the main  interface the Google Drive API.
 */
public interface GoogleDriveClient {

    String APPLICATION_NAME = "Ixsadex Fusion Google Drive Connector";

    /**
     * The Directory API takes "my_customer" as an alias for the customer account that owns the
     * calling credentials.
     */
    String MY_CUSTOMER = "my_customer";

    /**
     * %s takes the file id, e.g. String.format(WEB_FILE_URL_FORMAT, fileId).
     */
    String WEB_FILE_URL_FORMAT = "https://drive.google.com/file/d/%s/edit?usp=sharing";

    /**
     * Only each user's primary email and the paging token are requested. Other User fields come
     * back null.
     */
    String USER_FIELDS = "users/primaryEmail,nextPageToken";
    /**
     * Drive returns only the fields named in this mask, so any File getter for a field not listed
     * here reads null. Add a field here before reading it from a fetched file.
     */
    String FILE_FIELDS_FOR_GET = "id,createdTime,modifiedTime,size,name,description,mimeType,owners,permissions,webContentLink,webViewLink,fileExtension,trashed,parents,lastModifyingUser";
    /**
     * Listing wraps the get mask in files(...), so listed files carry the same fields as getFile.
     * nextPageToken drives paging and incompleteSearch flags partial results.
     */
    String FILE_FIELDS_FOR_LIST = "kind,nextPageToken,incompleteSearch,files(" + FILE_FIELDS_FOR_GET + ")";

    /**
     * Google-native files share this prefix, and each type below appends a suffix. For example,
     * FOLDER_MIME_TYPE is "application/vnd.google-apps.folder".
     */
    String GOOGLE_DOC_MIME_TYPE_PREFIX = "application/vnd.google-apps.";
    String FOLDER_MIME_TYPE = GOOGLE_DOC_MIME_TYPE_PREFIX + "folder";
    String DOCUMENT_MIME_TYPE = GOOGLE_DOC_MIME_TYPE_PREFIX + "document";
    String DRAWING_MIME_TYPE = GOOGLE_DOC_MIME_TYPE_PREFIX + "drawing";
    String FORM_MIME_TYPE = GOOGLE_DOC_MIME_TYPE_PREFIX + "form";
    String PHOTO_MIME_TYPE = GOOGLE_DOC_MIME_TYPE_PREFIX + "photo";
    String PRESENTATION_MIME_TYPE = GOOGLE_DOC_MIME_TYPE_PREFIX + "presentation";
    String SPREADSHEET_MIME_TYPE = GOOGLE_DOC_MIME_TYPE_PREFIX + "spreadsheet";
    String MAP_MIME_TYPE = GOOGLE_DOC_MIME_TYPE_PREFIX + "map";

    /**
     * These match the permission type values Drive reports for a domain, user or group grant.
     */
    String DOMAIN = "domain";
    String USER = "user";
    String GROUP = "group";

    String ORDERBY_NAME = "name";


    String GOOGLE_DRIVE_ACL_GROUP = "acl_group";
    String GOOGLE_DRIVE_ACL_USER = "acl_user";
    String GOOGLE_DRIVE_ACL_DOMAIN = "acl_domain";

    /**
     * Drive accepts "root" as an alias for the user's top-level My Drive folder in place of its
     * real id.
     */
    String GOOGLE_DRIVE_ROOT_ID = "root";

    /**
     * Finds if it is a root Folder.
     *
     * @param itemId - the folder item id.
     * @return - whether  this is the root folder
     */
    static boolean isGoogleDriveRootId(String itemId) {
        // Case-insensitive, so "ROOT" also matches. A null id gives false rather than an
        // exception.
        return StringUtils.equalsIgnoreCase(itemId, GOOGLE_DRIVE_ROOT_ID);
    }

    /**
     * Finds whether the {@link File}  is a folder.
     *
     * @param file -  the  file
     * @return - whether this represents a folder.
     */
    static boolean isFolder(File file) {
        // The constant is on the left, so a file with no mime type gives false. A null file still
        // throws.
        return FOLDER_MIME_TYPE.equals(file.getMimeType());
    }

    /**
     * Makes a call to the google api to  get  all the users information.
     *
     * @param googleCallContext   - the context of the call.
     * @param consumer            - the  results should be put in a list and sent to the  consumer.
     * @throws IOException - thrown if there was an error reading from the IO
     * @throws UserFetchException - thrown if there was an error reading the users from the driver api.
     */
    void processUsersFromGoogleDirectory(GoogleDriveCallContext googleCallContext, Consumer<List<User>> consumer) throws IOException, UserFetchException;

    /**
     * Makes a call to the Google API to get  a list of  all the children with  the parent id of folderId.
     *
     * @param folderId       - the id of the parent folder.
     * @param pageToken      - the  current place where we are at in the list.
     * @param listConsumer   -  the  consumer to process the retrieved results.
     * @return - the number of items that was processed
     * @throws IOException - thrown if there was an IO error returned by the API.
     * @throws ExecutionException - thrown if a retry   fails.
     * @throws RetryException - thrown if the retry failed.
     */
    int processChildren(GoogleDriveCallContext googleCallContext, String folderId, String pageToken, Consumer<List<com.google.api.services.drive.model.File>> listConsumer) throws IOException, ExecutionException, RetryException;

    /**
     * Returns the pageToken
     * @param userId the  user to fetch  the pageToken for.
     * @return the pageToken
     * @throws IOException thrown if an IOException occurred
     * @throws RetryException thrown if the retry to connect to the API failed.
     * @throws ExecutionException thrown by the retryer
     */
    String getStartPageToken(GoogleDriveCallContext googleCallContext, String userId) throws IOException, RetryException, ExecutionException;

    /**
     * Returns the changes  that were made to user after start start page token.  (provided userId)
     * @param userId - the  user that we are getting changes for
     * @param startPageToken - the  start page token
     * @param changeConsumer - the  change consumer to receive the  changes
     * @return the next page  token
     * @throws IOException - thrown if an IOException occurred
     * @throws RetryException - thrown if an RetryException occurred
     * @throws ExecutionException - thrown if an ExecutionException occurred
     */
    String processChangesForUser(GoogleDriveCallContext googleCallContext, String userId, String startPageToken, Consumer<List<Change>> changeConsumer) throws IOException, RetryException, ExecutionException;

    /**
     * Returns a supplier of the content of the  document
     * @param doc the  document to download
     * @param mimeType the mime type to download the document as
     * @return a supplier of the document content
     * @throws UnknownMimeTypeException if the  mime information  could not be determined.
     */
    Supplier<InputStream> downloadFile(GoogleDriveCallContext googleCallContext, com.google.api.services.drive.model.File doc, String mimeType) throws UnknownMimeTypeException;

    /**
     * This gets the file information.
     * @param id the id of the file
     * @param user the user to get the file for
     * @return the file information for the id
     * @throws IOException thrown by the API if an error occurred
     * @throws RetryException thrown if an error with the retry occurred
     * @throws ExecutionException thrown by the  API is an error occurred
     */
    File getFile(GoogleDriveCallContext googleCallContext, String id, String user) throws IOException, RetryException, ExecutionException;

    /**
     * Checks if the file  is  a google doc.
     * @param doc  the  document to  check
     * @return true if the  document is a google doc
     */
    boolean isGoogleDoc(GoogleDriveCallContext googleCallContext, com.google.api.services.drive.model.File doc);

    /**
     * Calls the google api to  get  the groups of a user.
     *
     * @param user               - is the user you want to get the information for.
     * @param nextPageToken      - is the page token you have for the groups.  "" if  you  don't have the page token yet.
     * @return  the groups returned by the directory request
     * @throws IOException        - thrown if there was an IO error returned by the API.
     * @throws RetryException - thrown if the retry failed.
     * @throws ExecutionException - thrown if the retry failed
     */
    Groups getUserGroups(GoogleDriveCallContext googleCallContext, String user, String nextPageToken) throws IOException, RetryException, ExecutionException;


    /**
     * Fetches all the folders from Google Drive
     * @param userId the user to fetch the folders for
     * @param parentId the id of the parent folder
     * @param depth the depth of the folders
     * @param path the path of the parent folder
     * @return the results of the directory request.
     * @throws IOException thrown if there was an IO error returned by the API.
     * @throws ExecutionException thrown by the retryer
     * @throws RetryException thrown if the retry failed.
     */
    DirectoryItemResults getFolders(GoogleDriveCallContext googleCallContext, String userId, String parentId, Integer depth, String path) throws IOException, ExecutionException, RetryException;

}
