package crawler.common.sharepoint.exception;

/**
 * A SharePoint object the fetcher cannot handle, such as a signature with no or an unknown type.
 */
public class SharepointException extends Exception {

    public SharepointException(String message) {
        super(message);
    }
}
