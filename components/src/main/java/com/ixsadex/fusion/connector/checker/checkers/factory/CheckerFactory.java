/*
 * Maps a config object to its checker by testing the config's runtime type and wrapping the first
 * match. The result is a raw Checker, so the caller must hand it inputs of the kind that checker
 * expects.
 */
package com.ixsadex.fusion.connector.checker.checkers.factory;

import com.ixsadex.fusion.connector.checker.checkers.Checker;
import com.ixsadex.fusion.connector.checker.checkers.depth.DepthChecker;
import com.ixsadex.fusion.connector.checker.checkers.mimetype.MimeTypeChecker;
import com.ixsadex.fusion.connector.checker.checkers.pattern.ExtensionChecker;
import com.ixsadex.fusion.connector.checker.checkers.pattern.RegexChecker;
import com.ixsadex.fusion.connector.checker.checkers.size.SizeChecker;
import com.ixsadex.fusion.connector.checker.config.ExtensionConfig;
import com.ixsadex.fusion.connector.checker.config.MimeTypeConfig;
import com.ixsadex.fusion.connector.checker.config.RegexConfig;
import com.ixsadex.fusion.connector.plugin.api.config.DepthLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.config.SizeLimitConfig;
import com.ixsadex.fusion.schema.Model;

import java.util.Optional;

/**
 * Builds the checker that a config group describes; empty for a config no checker reads.
 */
public class CheckerFactory {
  /**
   * The tests run in a fixed order: regex, extension, MIME type, size, depth. A config that is an
   * instance of more than one of these types gets only the first matching checker.
   */
  public Optional<Checker> create(Model config) {
    if (config instanceof RegexConfig.Properties) {
      return Optional.of(new RegexChecker((RegexConfig.Properties) config));
    }
    if (config instanceof ExtensionConfig.Properties) {
      return Optional.of(new ExtensionChecker((ExtensionConfig.Properties) config));
    }
    if (config instanceof MimeTypeConfig.Properties) {
      return Optional.of(new MimeTypeChecker((MimeTypeConfig.Properties) config));
    }
    if (config instanceof SizeLimitConfig.Properties) {
      return Optional.of(new SizeChecker((SizeLimitConfig.Properties) config));
    }
    if (config instanceof DepthLimitConfig.Properties) {
      return Optional.of(new DepthChecker((DepthLimitConfig.Properties) config));
    }
    // A null config fails every instanceof test and also yields empty, as does any Model of
    // another type.
    return Optional.empty();
  }
}
