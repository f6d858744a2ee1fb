package com.ixsadex.connector.plugins.sharepoint.online;

/**
 * Unchecked exception wrapping a failure to obtain a Bearer Token.
 */
public class BearerTokenError extends RuntimeException
{
    /**
     * Keeps the underlying failure as the cause so callers can inspect it.
     */
    public BearerTokenError(Throwable cause)
    {
        super(cause);
    }
}
