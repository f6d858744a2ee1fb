/*
 * Emits the document and role assignments for one SharePoint list named in an incremental input.
 * The list's metadata is looked up in cached storage by site collection URL, site URL and list
 * GUID. The permission resolver then emits the role assignments and returns the inherited
 * permissions, and the shared list processor emits the list document. Unlike the crawl processor
 * beside it, this path applies no path or include filter and emits no item page candidates.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.lists;

import com.ixsadex.connector.plugins.sharepoint.exception.ErrorText;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.context.ListContext;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions.ListPermissionResolver;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions.PermissionsObject;
import com.ixsadex.connector.plugins.sharepoint.fetcher.storage.CachedListStorage;
import com.ixsadex.connector.plugins.sharepoint.input.lists.ListIncrementalInput;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.SPList;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ListIncrementalProcessor extends Processor<ListIncrementalInput> {

  /**
   * Lists are looked up here by GUID, not fetched by object identity as in the crawl path.
   */
  private final CachedListStorage listStorage;
  private final ListSharedProcessor listSharedProcessor;
  private final ListPermissionResolver listPermissionResolver;

  @Inject
  public ListIncrementalProcessor(final CachedListStorage listStorage,
      final ListSharedProcessor listSharedProcessor,
      final ListPermissionResolver listPermissionResolver) {
    this.listStorage = listStorage;
    this.listSharedProcessor = listSharedProcessor;
    this.listPermissionResolver = listPermissionResolver;
  }

  /**
   * Only SharePointClientException is caught, logged and emitted as an error for this input; any
   * other exception propagates to the caller. A new result is returned whether or not an error was
   * emitted.
   */
  @Override
  public FetchResult process(final TypedEmitter ctx, final ListIncrementalInput input) {
    final var inputId = input.inputId();
    log.trace("Processing input.id={}", inputId);

    try {
      fetchList(ctx, input);
    } catch (SharePointClientException e) {
      log.error("Error while processing list incremental [{}]", input, e);
      ctx.emitError(input, ErrorText.of(e));
    }
    return ctx.newResult();
  }

  private void fetchList(final TypedEmitter ctx, final ListIncrementalInput input) throws SharePointClientException {
    final var list = listStorage.getListMetadataForGuid(
        input.webInput().siteCollectionURL(),
        input.webInput().siteUrl(),
        input.listGuid()
    );

    process(ctx, list, input);
  }

  /**
   * Callers that already hold the SPList can call this directly. Role assignments must be resolved
   * before the context is built, because the context carries the returned permissions object,
   * which the list document uses for its ACLs and inherited-from URL.
   */
  public void process(
      final TypedEmitter ctx,
      final SPList list,
      final ListIncrementalInput input
  ) throws SharePointClientException {
    log.info("Processing list url={} from web {}, title={}, itemCount={}.",
        list.listRelativePath(), input.webInput().siteUrl(), list.title, list.itemCount);

    final PermissionsObject currentInheritsRolesFrom =
        listPermissionResolver.emitAndGetRoleAssignments(ctx,
            input,
            list
        );

    final ListContext listContext = ListContext.builder()
        .emitter(ctx)
        .input(input)
        .list(list)
        .currentInheritsRolesFrom(currentInheritsRolesFrom)
        .build();

    listSharedProcessor.emitList(listContext);
  }
}
