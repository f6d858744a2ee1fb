/*
 * Unchecked exception with only a message, so throwers need no throws clause.
 */
package com.ixsadex.fusion.migrator;

public class MigratorException extends RuntimeException {

    public MigratorException(String message) {
        super(message);
    }
}
