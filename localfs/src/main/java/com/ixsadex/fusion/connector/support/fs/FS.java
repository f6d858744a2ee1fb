/*
 * Abstracts a file system that is opened before use and closed after it; it resolves a path to an
 * FSFile, lists a directory's children, and reports its separator and scheme.
 */
package com.ixsadex.fusion.connector.support.fs;

import java.util.List;
import java.util.Map;

public interface FS extends AutoCloseable{
    /**
     * Delegates to the deprecated two-argument lookup, passing null metadata.
     */
    public default FSFile get(String path) {
        return this.get(path, null);
    }
    @Deprecated
    public FSFile get(String path, Map<String, Object> metadata);
    public List<FSFile> getChildren(FSFile parent);
    public void open() throws FSException;
    @Override
    public void close() throws FSException;
    public String getFileSeparator();
    public String getScheme();
    public boolean isOpen();
}
