/*
 * Exposes the local disk through the FS abstraction under the "file" scheme, wrapping each path in
 * a LocalFSFile. Listing a directory reads all its entries into a list at once. The open flag only
 * records the last open or close call.
 */
package com.ixsadex.fusion.connector.plugins.localfs.fs;

import com.ixsadex.fusion.connector.support.fs.FS;
import com.ixsadex.fusion.connector.support.fs.FSFile;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class LocalFS implements FS {

  /**
   * Read once from the default file system, so it is "/" on Unix-like hosts and "\" on Windows.
   */
  private final String fileSeparator = FileSystems.getDefault().getSeparator();
  private volatile boolean open;


  @Override
  public void open() {
    this.open = true;
  }

  @Override
  public void close() {
    this.open = false;
  }

  @Override
  public String getScheme() {
    return "file";
  }

  @Override
  public String getFileSeparator() {
    return fileSeparator;
  }


  @Override
  public LocalFSFile get(String path, Map<String, Object> metaData) {
    return new LocalFSFile(Paths.get(path));
  }

  @Override
  public List<FSFile> getChildren(FSFile parent) {
    if(parent.isFile()) {
      // A missing parent is not a file either, so it passes this check and fails later, when the
      // directory stream is opened.
      throw new RuntimeException("Only directories have children");
    }
    Path directory = Paths.get(parent.getPath()).toAbsolutePath();
    // Try-with-resources closes the stream only after every entry is collected into the list. Any
    // IOException is rethrown unchecked.
    try(DirectoryStream<Path> directoryStream = Files.newDirectoryStream(directory)) {
      return
          StreamSupport
              .stream(directoryStream.spliterator(), false)
              .map(LocalFSFile::new)
              .collect(Collectors.toList());
    } catch(IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean isOpen() {
    return this.open;
  }
}
