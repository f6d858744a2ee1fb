package com.ixsadex.connector.plugins.sharepoint.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Simple class to easily load/read files in the resources folder.
 *
 */
public class ResourcesLoaderHelper {

  private ResourcesLoaderHelper() {
  }

  /**
   * @param resource to open and return the contents.
   * @return the contents of the resource
   */
  public static String loadResource(String resource) {
    // A path without a leading "/" is resolved relative to this class's package. The contents are
    // decoded as UTF-8.
    try (InputStream resultIs = ResourcesLoaderHelper.class.getResourceAsStream(resource)) {
      return IOUtils.toString(resultIs, StandardCharsets.UTF_8);
    } catch (IOException io) {
      throw new RuntimeException(String.format("Shouldn't happen!, Couldn't initialize resource=%s", resource), io);
    }
  }
}
