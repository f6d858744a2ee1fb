package com.ixsadex.fusion.connector.checker.input;

/**
 * Marks what a checker reads.
 */
public interface CheckerInput {
}
