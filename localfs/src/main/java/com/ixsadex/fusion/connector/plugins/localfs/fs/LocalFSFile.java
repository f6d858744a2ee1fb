/*
 * Wraps one local path as an FSFile. Existence, type, size and timestamp queries go through
 * java.io.File, while owner, group and ACL metadata come from NIO. Both views are built from the
 * same path in the constructor. Each query reads the disk when it is called, so the results match
 * the file at that moment.
 */
package com.ixsadex.fusion.connector.plugins.localfs.fs;

import com.ixsadex.fusion.connector.support.fs.FSException;
import com.ixsadex.fusion.connector.support.fs.FSFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalFSFile implements FSFile {

  private final Path path;
  private final File file;

  public LocalFSFile(Path path) {
    this.path = path;
    this.file = path.toFile();
  }

  /**
   * The caller owns the returned stream and must close it. A missing or unreadable file comes back
   * as an unchecked exception that wraps FileNotFoundException.
   */
  @Override
  public InputStream getInputStream() {
    try {
      return new FileInputStream(Paths.get(getPath()).toFile());
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String getPath() {
    return path.toString();
  }

  @Override
  public String getName() {
    return file.getName();
  }

  @Override
  public boolean exists() {
    return file.exists();
  }

  @Override
  public boolean isDirectory() {
    return file.isDirectory();
  }

  @Override
  public boolean isFile() {
    return file.isFile();
  }

  @Override
  public long getLength() {
    // Returns 0 for a missing file instead of throwing, as lastModified below also does.
    return file.length();
  }

  @Override
  public long getLastModified() throws FSException {
    return file.lastModified();
  }

  @Override
  public Map<String, Object> getMetadata() throws FSException {
    // Copies the interface's default metadata into a mutable map before adding entries to it.
    Map<String, Object> metadataMap = new HashMap<>(FSFile.super.getMetadata());
    try {
      metadataMap.put("owner", Files.getOwner(path).toString());
      // The check is made on the default file system, so "group" is added only where POSIX
      // attributes are supported.
      if(FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
        metadataMap.put("group",
                        Files.readAttributes(path, PosixFileAttributes.class)
                            .group()
                            .getName());
      }

      List<String> acls = new ArrayList<>();
      AclFileAttributeView aclView = Files.getFileAttributeView(path, AclFileAttributeView.class);
      // The view is null where ACLs are not supported. In that case no "acls" key is written at
      // all, not even an empty array.
      if(aclView != null) {
        for (AclEntry acl : aclView.getAcl()) {
          acls.add(acl.toString());
        }
        metadataMap.put("acls", acls.toArray(new String[acls.size()]));
      }

      return metadataMap;
    } catch (IOException e) {
      // Any IOException is rethrown as FSException naming the path. This includes a missing file
      // found by the owner lookup.
      throw new FSException("Failed to retrieve metadata for " + path , e);
    }

  }
}
