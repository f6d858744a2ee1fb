package com.ixsadex.fusion.connector.plugins.sharepoint.exception;

/**
 * Thrown when a user cannot be found.
 */
public class UserCannotBeFoundException extends RuntimeException {

    /**
     * Unchecked, so it can be thrown without callers declaring it.
     */
    public UserCannotBeFoundException(String message) {
        super(message);
    }

}
