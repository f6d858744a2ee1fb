/*
 * Unchecked exception without message or cause; callers distinguish it by type alone.
 */
package com.ixsadex.connector.plugins.sharepoint.exception;

public class SharepointNoListFoundException extends RuntimeException {

}
