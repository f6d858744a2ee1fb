/*
 * Crawls a file system through FS as a content fetcher. preFetch opens the FS and postFetch closes
 * it, so every fetch call, which resolves paths through fs.get, must fall between them. An input
 * without an id emits each configured seed path as a candidate. An input with an id is resolved
 * and validated, then skipped if unmodified on a repeat fetch. Otherwise a file's content is
 * emitted, while a directory gets an optional document plus a candidate, skip or error for each
 * child. A "fetchCounter" entry in each item's metadata counts fetches: the emitted item gets the
 * incoming value plus one, and children inherit the incoming value.
 */
package com.ixsadex.fusion.connector.support.fs;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ixsadex.fusion.connector.plugin.Logging;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.PostFetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.PreFetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Candidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.constants.FetchInputValidatorConstants;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;
import com.ixsadex.fusion.connector.support.fs.config.FSProperties;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSystemFetcher implements ContentFetcher {
  private static final Logger logger = LoggerFactory.getLogger(FileSystemFetcher.class);

  /**
   * Metadata key for the fetch counter; an input lacking it counts as zero.
   */
  private static final String FETCH_COUNT = "fetchCounter";

  /**
   * Seed paths are read from the configuration once, at construction.
   */
  private final List<String> initialInputs;
  private final FS fs;
  private final ConnectorConfig<? extends FSProperties> config;
  private final Validator<FSFile, FetchInputValidationResult> validator;

  @Inject
  public FileSystemFetcher(
      ConnectorConfig<? extends FSProperties> config,
      FS fs,
      Validator<FSFile, FetchInputValidationResult> validator) {
    this.initialInputs = config.properties().initialFilePaths();
    this.config = config;
    this.fs = fs;
    this.validator = validator;
  }

  /**
   * Hook run after each content emission and each directory document emission; it does nothing
   * here so subclasses can override it.
   */
  protected void postEmitAction(final FetchContext ctx, final FSFile file) {
  }

  @Override
  public PreFetchResult preFetch(final PreFetchContext context) {
    try {
      fs.open();
    } catch (Exception e) {
      throw new RuntimeException(String.format("Problem opening FS type: %s", fs.getClass()), e);
    }
    return context.newResult();
  }

  @Override
  public PostFetchResult postFetch(PostFetchContext stopCallContext) {
    try {
      fs.close();
    } catch (Exception e) {
      throw new RuntimeException(String.format("Problem closing FS type: %s", fs.getClass()), e);
    }
    return stopCallContext.newResult();
  }

  @Override
  public FetchResult fetch(final FetchContext ctx) {
    final FetchInput fetchInput = ctx.getFetchInput();
    logger.debug("Received input: {}", fetchInput);

    // No id means the crawl is starting: emit the configured seed paths as candidates
    if (!fetchInput.hasId()) {
      logger.info("fetchInput is null");

      for (String seed : initialInputs) {
        logger.info("emitting initialFilePath: {}", seed);
        final FSFile file = fs.get(seed);
        // validate has already emitted its own skip or delete when it returns a result; such a
        // seed is just not emitted as a candidate, and the loop moves on.
        var result = validate(ctx, file, fetchInput.getId());
        if (!result.isPresent()) {
          final String path = file.getPath();

          // Seed candidates carry counter 0, and they are leaf nodes only when the path is a
          // regular file.
          ctx.newCandidate(path)
              .withIsLeafNode(file.isFile())
              .withMetadata(itemData(file, 0))
              .emit();
        }
      }

      return ctx.newResult();
    }

    String path = fetchInput.getId();

    FSFile file = fs.get(path);

    // A failed validation ends this fetch with the result validate built after emitting the skip
    // or delete.
    var result = validate(ctx, file, fetchInput.getId());
    if (result.isPresent()) {
      return result.get();
    }

    // A counter of 0 means no earlier fetch, so the item is fetched whatever its timestamp. For
    // example, with metadata {fetchCounter: 2, lastModified: 1000} and a file still at 1000, the
    // item is skipped as NOT_MODIFIED.
    long current = getCurrentCounter(fetchInput);
    if (current > 0 && isNotModified(fetchInput, file)) {
      Logging.diagnostics(() -> logger.info("lastModified not changed, skipping: {}", fetchInput.getId()));
      ctx.emitSkip(Sets.newHashSet(FetchInputValidatorConstants.NOT_MODIFIED));
      return ctx.newResult();
    }

    // The fetched item records one more fetch than its input had: 0 becomes 1.
    Map<String, Object> itemData = itemData(file, current + 1);

    if (file.isDirectory()) {
      handleDirectory(ctx, file, itemData, current);
    } else {
      handleFile(ctx, file, itemData);
    }

    return ctx.newResult();
  }

  /**
   * Expects the stored value to be a boxed Long; a missing entry yields 0.
   */
  long getCurrentCounter(FetchInput fetchInput) {
    final Optional<Object> fetchCount = getFetchCount(fetchInput);

    return (long) fetchCount.orElseGet(() -> 0L);
  }

  Optional<Object> getFetchCount(final FetchInput fetchInput) {
    return getValueFetchInputMetadata(fetchInput, FETCH_COUNT);
  }

  /**
   * Builds a fresh map per call. The file metadata goes in first, so the counter put afterwards
   * overwrites any same-named file key.
   */
  Map<String, Object> itemData(FSFile file, long counter) {
    FSProperties properties = config.properties();
    Map<String, Object> itemData = new HashMap<>();

    if (properties.addFileMetadata()) {
      itemData.putAll(getItemMetadata(file));
    }

    itemData.put(FETCH_COUNT, counter);

    return itemData;
  }

  /**
   * Any NOT_EXIST error turns the item into a delete; any other error set becomes a skip carrying
   * all the errors. A present result tells the caller to stop and return it.
   */
  Optional<FetchResult> validate(final FetchContext ctx, final FSFile file, final String id) {
    final FetchInputValidationResult validationResult = validator.validate(file);
    if (validationResult.hasErrors()) {
      logger.debug("Not going to crawl fetch input ID={} because of errors {}", id, validationResult.getErrors());
      Set<String> errors = validationResult.getErrors();
      if (errors.contains(FetchInputValidatorConstants.NOT_EXIST)) {
        ctx.emitDelete(errors);
      } else {
        ctx.emitSkip(errors);
      }
      return Optional.of(ctx.newResult());
    }
    return Optional.empty();
  }

  /**
   * Copies into a new HashMap so that later puts in itemData never touch the file's own map.
   */
  protected Map<String, Object> getItemMetadata(FSFile file) {
    return Maps.newHashMap(file.getMetadata());
  }

  /**
   * Compares the lastModified stored in the input metadata with the file's current value. With no
   * stored value, the file counts as modified.
   */
  private boolean isNotModified(final FetchInput fetchInput, final FSFile file) {
    final Optional<Object> previousLastModified = getValueFetchInputMetadata(fetchInput, "lastModified");

    if (!previousLastModified.isPresent()) {
      return false;
    }

    final Long lastModified = (Long) previousLastModified.get();

    return file.getLastModified() == lastModified;
  }

  /**
   * Null or empty metadata, a missing key and a null value all give an empty Optional.
   */
  Optional<Object> getValueFetchInputMetadata(final FetchInput fetchInput, final String key) {
    final Map<String, Object> metadata = fetchInput.getMetadata();

    if (metadata == null || metadata.isEmpty()) {
      return Optional.empty();
    }

    final Object value = metadata.get(key);
    return Optional.ofNullable(value);
  }

  private void handleFile(final FetchContext ctx, final FSFile file, Map<String, Object> itemData) {
    // The method reference does not open the stream; it opens only when emitContent calls get on
    // the supplier. The same map is sent as both metadata and fields.
    final Supplier<InputStream> inputStreamSupplier = file::getInputStream;
    logger.debug("Emitting content {}", file.getPath());
    ctx.emitContent(inputStreamSupplier, itemData, itemData);
    postEmitAction(ctx, file);
  }

  /**
   * The directory document depends on includeDirectories, but children are listed and emitted
   * either way.
   */
  private void handleDirectory(final FetchContext ctx, final FSFile file, Map<String, Object> itemData, long counter) {
    FSProperties properties = config.properties();
    if (properties.includeDirectories()) {
      logger.debug("Emit document {}", file.getPath());
      ctx.newDocument()
          .withMetadata(itemData)
          .withFields(itemData)
          .emit();
      postEmitAction(ctx, file);
    }
    // Child candidates get the directory's incoming counter, not counter + 1, so a newly listed
    // child starts at whatever value its parent arrived with.
    for (FSFile child : fs.getChildren(file)) {
      // The try is per child, so a child that throws is reported as an error on its own path while
      // the remaining children are still processed.
      try {
        final FetchInputValidationResult validationResult = validator.validate(child);
        if (validationResult.isValid()) {
          logger.debug("Emit candidate {}", child);
          ctx.newCandidate(child.getPath())
              .withIsLeafNode(child.isFile())
              .withMetadata(itemData(child, counter))
              .emit();
        } else {
          logger.debug("Not going to crawl sub item {} because of errors {}", child, validationResult.getErrors());
          // A skipped child still carries its item data, including the counter.
          ctx.emitSkip(child.getPath(), validationResult.getErrors(), itemData(child, counter));
        }
      } catch (Exception ex) {
        logger.error("FetchInput error", ex);
        ctx.emitError(child.getPath(), ex.getMessage());
      }
    }
  }
}
