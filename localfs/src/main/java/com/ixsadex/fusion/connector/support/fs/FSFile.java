package com.ixsadex.fusion.connector.support.fs;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A file or directory of an FS. The default metadata carries lastModified, which the fetcher compares
 * on the next crawl to skip unchanged files.
 */
public interface FSFile {

  InputStream getInputStream();

  String getPath();

  String getName();

  boolean exists();

  boolean isDirectory();

  boolean isFile();

  long getLength();

  long getLastModified() throws FSException;

  default Map<String, Object> getMetadata() throws FSException {
    Map<String, Object> metadata = new LinkedHashMap<>();
    metadata.put("path", getPath());
    metadata.put("name", getName());
    metadata.put("length", getLength());
    metadata.put("lastModified", getLastModified());
    return metadata;
  }
}
