/*
 * Unchecked exception with no message or cause, carrying meaning only through its type.
 */
package com.ixsadex.connector.plugins.sharepoint.exception;

public class SharepointColumnNotFound extends RuntimeException {
}
