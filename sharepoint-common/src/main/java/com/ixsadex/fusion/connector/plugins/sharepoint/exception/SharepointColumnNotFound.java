/*
 * Unchecked exception with no message, cause or fields of its own.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exception;

public class SharepointColumnNotFound extends RuntimeException {
}
