package crawler.common.sharepoint.client;

import crawler.common.sharepoint.dto.SharepointDocument;

/**
 * Sharepoint client that is written specifically for sharepoint connector needs and can throw sharepoint-specific
 * exceptions.
 */
public interface SharepointClient {

  /**
   * Retrieves a sharepoint document.
   * @throws Exception a ParseException is raised when the download gets a non-200 http status; it is marked
   * retryable for rate limit statuses.
   */
  SharepointDocument getDocument(String url, boolean isAttachment, String siteCollectionUrl) throws Exception;

  /**
   * Downloads a document from a webdav.
   */
  SharepointDocument getWebdavDocument(String url) throws Exception;

  /**
   * Validates the credentials of the connector.
   */
  void validateCredentials() throws Exception;

  /**
   * Validates that site collection links don't end with slashes, there is no overlaps between them,
   * and that all of them exist.
   */
  void validateLinks() throws Exception;

  /**
   * Releases the HTTP resources. Documents returned earlier open their streams lazily through the
   * same clients, so close only after those streams are read.
   */
  void close();
}
