/*
 * Rejects crawled items nested too far below the configured initial path they belong to. The depth
 * limit and the initial paths are read from the config once, at construction. For each item,
 * validate finds the deepest initial path that contains it and compares the difference in path
 * element counts with the limit. It reports "invalid-item" or "too-deep" as errors.
 */
package com.ixsadex.fusion.connector.plugins.localfs.validation;

import com.ixsadex.fusion.connector.plugin.api.config.DepthLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;
import com.ixsadex.fusion.connector.plugins.localfs.LocalFSConfig;
import com.ixsadex.fusion.connector.support.fs.FSFile;
import com.ixsadex.fusion.connector.validation.FSDepthLimitValidator;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalFSDepthLimitValidator implements FSDepthLimitValidator {

  private static final Logger logger = LoggerFactory.getLogger(LocalFSDepthLimitValidator.class);

  private DepthLimitConfig.Properties properties;
  private List<String> initialPaths;

  @Inject
  public LocalFSDepthLimitValidator(LocalFSConfig config) {
    properties = config.properties().depthLimitConfig();
    initialPaths = config.properties().initialFilePaths();
  }

  @Override
  public FetchInputValidationResult validate(FSFile item) {
    FetchInputValidationResult.Builder builder = FetchInputValidationResult.builder();
    // A maximum depth of -1 turns the check off, so every item passes with no errors.
    if(properties.maxDepth() == -1) {
      return builder.build();
    }

    final String itemPath = item.getPath();
    // Matches initial paths that are path prefixes of the item and takes the deepest one, so with
    // nested initial paths the closest parent is used. Both are compared as absolute paths, as the
    // children of a relative initial path come back absolute.
    Optional<String> parent = initialPaths.stream()
                                          .filter(initialPath -> isUnder(itemPath, initialPath))
                                          .max(Comparator.comparingInt(p -> absolute(p).getNameCount()));
    if(!parent.isPresent()) {
      logger.warn("Item path does not belong to any of the configured \"initialPaths\": [{}], item: [{}]", initialPaths, item.getName());
      return builder.withErrors("invalid-item").build();
    }

    try {
      int parentDepth = absolute(parent.get()).getNameCount();
      int itemDepth = absolute(itemPath).getNameCount();
      // For example, initial path /data and item /data/a/b.txt give 3 - 1 = 2, which fails a limit
      // of 1. The initial path itself has depth 0.
      int finalDepth = itemDepth - parentDepth;

      return finalDepth <= properties.maxDepth() ? builder.build() : builder.withErrors("too-deep").build();
    } catch (InvalidPathException e) {
      logger.error("Invalid path", e);
      return builder.withErrors("invalid-item").build();
    }

  }

  private static boolean isUnder(String itemPath, String initialPath) {
    try {
      // Path.startsWith compares whole name elements, so /data2 is not under /data.
      return absolute(itemPath).startsWith(absolute(initialPath));
    } catch (InvalidPathException e) {
      // An initial path or item path that cannot be parsed never counts as a match.
      return false;
    }
  }

  private static Path absolute(String path) {
    // Relative paths resolve against the working directory, and normalize removes "." and ".."
    // segments, so different spellings of the same location compare equal.
    return Paths.get(path).toAbsolutePath().normalize();
  }


}
