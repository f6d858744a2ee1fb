/*
 * Unchecked exception that can only be built with a message.
 */
package com.ixsadex.connector.plugins.sharepoint.exception;

public class UserCannotBeFoundException extends RuntimeException {

    public UserCannotBeFoundException(String message) {
        super(message);
    }
}
