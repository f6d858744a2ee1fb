package com.ixsadex.fusion.connector.checker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.fusion.connector.checker.checkers.depth.DepthChecker;
import com.ixsadex.fusion.connector.checker.checkers.factory.CheckerFactory;
import com.ixsadex.fusion.connector.checker.checkers.mimetype.MimeTypeChecker;
import com.ixsadex.fusion.connector.checker.checkers.pattern.ExtensionChecker;
import com.ixsadex.fusion.connector.checker.checkers.pattern.RegexChecker;
import com.ixsadex.fusion.connector.checker.checkers.size.SizeChecker;
import com.ixsadex.fusion.connector.checker.config.ExtensionConfig;
import com.ixsadex.fusion.connector.checker.config.MimeTypeConfig;
import com.ixsadex.fusion.connector.checker.config.RegexConfig;
import com.ixsadex.fusion.connector.checker.input.MimeTypeCheckerInput;
import com.ixsadex.fusion.connector.checker.input.NamedCheckerInput;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;
import com.ixsadex.fusion.connector.checker.processor.DefaultCheckerProcessor;
import com.ixsadex.fusion.connector.plugin.api.config.DepthLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.config.SizeLimitConfig;
import com.ixsadex.fusion.schema.Builder;

import java.util.Set;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class CheckersTest {

  static Set<String> failures(CheckerResult result) {
    return result.getFailedResult().map(f -> f.getFailures()).orElse(Set.of());
  }

  static RegexChecker regex(Set<String> inclusive, Set<String> exclusive) {
    return new RegexChecker(Builder.create(RegexConfig.Properties.class)
        .set(RegexConfig.Properties::inclusiveRegexes, inclusive)
        .set(RegexConfig.Properties::exclusiveRegexes, exclusive).get());
  }

  @Test
  void regexExclusionWinsAndInclusionMustMatchWhole() {
    RegexChecker checker = regex(Set.of("/docs/.*"), Set.of(".*/secret(/.*)?"));
    assertTrue(checker.apply(() -> "/docs/a.txt").passed());
    assertEquals(Set.of("matches-exclusion-regex"), failures(checker.apply(() -> "/docs/secret/a.txt")));
    assertEquals(Set.of("does-not-match-inclusive-regex"), failures(checker.apply(() -> "/other/docs/a.txt")));
    // the cached outcome is returned the second time
    assertEquals(Set.of("matches-exclusion-regex"), failures(checker.apply(() -> "/docs/secret/a.txt")));
    assertEquals(Set.of("invalid-item"), failures(checker.apply(() -> null)));
    assertTrue(regex(null, null).apply(() -> "/anything").passed());
  }

  @Test
  void extensionsAreMatchedOnTheLastSegmentIgnoringCaseAndDots() {
    ExtensionChecker checker = new ExtensionChecker(Builder.create(ExtensionConfig.Properties.class)
        .set(ExtensionConfig.Properties::includedFileExtensions, Set.of(".PDF", "txt", "zip"))
        .set(ExtensionConfig.Properties::excludedFileExtensions, Set.of("zip")).get());
    assertTrue(checker.apply(() -> "http://host/a.b/report.pdf").passed());
    assertEquals(Set.of("matches-excluded-extension"), failures(checker.apply(() -> "/x/archive.ZIP")));
    assertEquals(Set.of("does-not-match-included-extension"), failures(checker.apply(() -> "/x.txt/readme")));
  }

  @Test
  void mimeTypesIgnoreParametersAndCase() {
    MimeTypeChecker checker = new MimeTypeChecker(Builder.create(MimeTypeConfig.Properties.class)
        .set(MimeTypeConfig.Properties::includedMimeTypes, Set.of("text/plain", "image/png"))
        .set(MimeTypeConfig.Properties::excludedMimeTypes, Set.of("image/png")).get());
    assertTrue(checker.apply(() -> "Text/Plain; charset=UTF-8").passed());
    assertEquals(Set.of("excluded-mime-type"), failures(checker.apply(() -> "image/png")));
    assertEquals(Set.of("not-included-mime-type"), failures(checker.apply(() -> null)));
  }

  @Test
  void sizeAndDepthLimitsAreOffAtMinusOne() {
    SizeChecker size = new SizeChecker(Builder.create(SizeLimitConfig.Properties.class)
        .set(SizeLimitConfig.Properties::minSizeBytes, 1L).set(SizeLimitConfig.Properties::maxSizeBytes, 10L).get());
    assertTrue(size.apply(() -> 10L).passed());
    assertTrue(size.apply(() -> null).passed());
    assertEquals(Set.of("too-big"), failures(size.apply(() -> 11L)));
    assertEquals(Set.of("too-small"), failures(size.apply(() -> 0L)));
    assertTrue(new SizeChecker(Builder.create(SizeLimitConfig.Properties.class)
        .set(SizeLimitConfig.Properties::maxSizeBytes, -1L).get()).apply(() -> Long.MAX_VALUE).passed());
    DepthChecker depth = new DepthChecker(Builder.create(DepthLimitConfig.Properties.class)
        .set(DepthLimitConfig.Properties::maxDepth, 2).get());
    assertTrue(depth.apply(() -> "/a/b").passed());
    assertEquals(Set.of("too-deep"), failures(depth.apply(() -> "/a/b/c")));
    assertTrue(new DepthChecker(Builder.create(DepthLimitConfig.Properties.class)
        .set(DepthLimitConfig.Properties::maxDepth, -1).get()).apply(() -> "/a/b/c").passed());
  }

  @Test
  void processorReturnsTheFirstFailureOfTheCheckersWhoseTestAccepts() throws Exception {
    DefaultCheckerProcessor<String> processor = new DefaultCheckerProcessor<>(new CheckerFactory());
    processor.add(regex(Set.of(), Set.of(".*secret.*")), name -> name.startsWith("/docs"), name -> (NamedCheckerInput) () -> name);
    processor.add(regex(Set.of(), Set.of(".*\\.log")), (Function<String, NamedCheckerInput>) name -> () -> name);
    processor.add(Builder.create(MimeTypeConfig.Properties.class)
        .set(MimeTypeConfig.Properties::excludedMimeTypes, Set.of("application/x-bin")).get(),
        name -> (MimeTypeCheckerInput) () -> name.endsWith(".bin") ? "application/x-bin" : "text/plain");
    assertTrue(processor.process("/other/secret.txt").passed());
    assertEquals(Set.of("matches-exclusion-regex"), failures(processor.process("/docs/secret.log")));
    assertEquals(Set.of("excluded-mime-type"), failures(processor.process("/docs/a.bin")));
  }
}
