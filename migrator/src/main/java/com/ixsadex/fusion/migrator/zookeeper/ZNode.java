/*
 * Holds one exported ZooKeeper node as it appears on a line of the JSON files: its path, its data
 * as a string, and whether that string is the node's own UTF-8 text or Base64 of its raw bytes.
 */
package com.ixsadex.fusion.migrator.zookeeper;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ZNode {
  public final String path;
  public final String data;
  /**
   * False means data holds Base64 of the node's bytes.
   */
  public final boolean isUTF8;

  /**
   * JSON Constructor, used when building the node from an input string.
   */
  @JsonCreator
  public ZNode(@JsonProperty("path") String path,
               @JsonProperty("data") String data,
               @JsonProperty("isUTF8") boolean isUTF8) {
    this.path = path;
    this.data = data;
    this.isUTF8 = isUTF8;
  }

  /**
   * Treats the data as plain UTF-8 text.
   */
  public ZNode(String path, String data) {
    this(path, data, true);
  }

  @JsonProperty("path")
  public String getPath() {
    return path;
  }

  @JsonProperty("data")
  public String getData() {
    return data;
  }

  @JsonProperty("isUTF8")
  public boolean isUTF8() {
    return isUTF8;
  }

  @Override
  public String toString() {
    return "Path: '" + path + "'\n" +
      " data: '" + data + "'\n" +
      " isUTF8: '" + isUTF8 + "'\n";
  }
}
