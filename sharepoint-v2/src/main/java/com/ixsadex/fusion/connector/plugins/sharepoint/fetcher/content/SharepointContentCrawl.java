/*
 * Walks a SharePoint hierarchy one level per input: web application, site collection, site, list
 * page, list, list item page, list item and attachment. Each process method decodes the input's
 * typed process metadata, looks the object up through the client inherited from
 * SharepointIncrementalCrawl, and emits an error when it is absent. It then fills in extra
 * metadata, validates the object and emits a skip on failure, or else emits a document or content,
 * candidates for the next level down and role-assignment processes. The site path is carried
 * downward as a list of parent site object identities, and each site appends its own identity
 * before emitting its children. The properties and securityTrimmingProps settings, also inherited,
 * decide which levels are indexed, descended into or secured.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.content;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.ixsadex.fusion.connector.ldapcomponent.LdapComponent;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.factory.SharepointClientFactory;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.WebApplicationConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.SharepointIncrementalCrawl;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.AttachmentProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.ListItemPageProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.ListItemProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.ListPageProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.ListProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.SiteCollectionProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.SiteProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.process.WebAppProcess;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointAttachment;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointList;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointListItem;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointObject;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointSite;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointSiteCollection;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sharepoint fetcher, which fetches metadata (or fields) and the binary representation (or content stream) of the input object.
 */
public class SharepointContentCrawl extends SharepointIncrementalCrawl {

    private static final Logger logger = LoggerFactory.getLogger(SharepointContentCrawl.class);

    /**
     * Passes every collaborator straight to the superclass; this class adds no state of its own
     * beyond the logger.
     */
    public SharepointContentCrawl(SharepointClientFactory clientFactory, SharepointConfig config, Provider<Gson> gsonProvider,
                                  Validator<SharepointObject, FetchInputValidationResult> validator,
                                  Supplier<LdapComponent> ldapComponentSupplier) {
        super(clientFactory, config, gsonProvider, validator, ldapComponentSupplier);
    }

    /**
     * Emits no document for the web application itself; it only fans out one site collection
     * process per collection URL the client reports, so an empty set ends the crawl of this web
     * application here.
     */
    protected void processWebApplication(ContentFetcher.FetchContext ctx, FetchInput input) {
        logger.info("Processing web app [{}]", input.getId());

        // get the metadata from the given object
        WebAppProcess metadata = getMetadata(input.getMetadata(), WebAppProcess.class);

        // The web application URL carried in the process metadata selects the matching configured
        // web application, which is what the client needs to enumerate collections.
        WebApplicationConfig webApp = getWebApp(metadata.getWebApplicationUrl());

        logger.info("Getting site collections for web application URL [{}]", webApp.webApplicationUrl());

        // emit site collection processes
        Set<String> siteCollections = client.getSiteCollections(webApp);

        // Because the collections arrive as a Set, a URL reported twice still produces a single
        // process; both trailing flags are passed as TRUE for every collection.
        siteCollections.forEach(siteCollectionUrl -> {
            emitSiteCollectionProcess(ctx, webApp.webApplicationUrl(), siteCollectionUrl, Boolean.TRUE, Boolean.TRUE);
        });
    }

    /**
     * Runs lookup, metadata fill, validation, child emission, ACL emission, document emission and
     * finally the checkpoint, in that order; any early return also suppresses the checkpoint.
     */
    protected void processSiteCollection(ContentFetcher.FetchContext ctx, FetchInput input) {
        logger.info("Processing site collection [{}]", input.getId());

        SiteCollectionProcess metadata = getMetadata(input.getMetadata(), SiteCollectionProcess.class);

        // The input id is used directly as the site collection identifier for the lookup.
        Optional<SharepointSiteCollection> siteCollectionOptional = client.getSiteCollectionMetadata(input.getId());

        if (!siteCollectionOptional.isPresent()) {
            final String errorMessage = String.format("Invalid site collection [%s]", input.getId());
            logger.error(errorMessage);
            // The error is keyed by the input id, because no fetched object exists to supply one.
            ctx.newError(input.getId()).withError(errorMessage).emit();
            return;
        }

        SharepointSiteCollection siteCollection = siteCollectionOptional.get();

        // Filling runs before validation so that the validator sees the process metadata merged
        // into the fetched object.
        fillAdditionalSiteCollectionMetadata(siteCollection, metadata);

        FetchInputValidationResult validationResult = validator.validate(siteCollection);
        if (validationResult.hasErrors()) {
            // A skip carries the fields of the process metadata, not those of the fetched object,
            // and stops all further emission for this collection.
            ctx.newSkip(siteCollection.getId())
                    .withConditions(validationResult.getErrors())
                    .withFields(toMetadata(metadata))
                    .emit();
            return;
        }

        // The root web's lists are emitted with the collection id as site URL, a null
        // server-relative URL and a parent list holding only the collection GUID. As in
        // processSite, they are emitted only when fetchLists is on.
        if (metadata.getFetchChildren()) {
            // emit children sites
            siteCollection.getSubSites().forEach(site -> {
                logger.info("Emitting site [{}] of parent site collection [{}]", site.getId(), input.getId());
                // Direct sub-sites of the root web get the collection id as their parent site URL
                // and an empty parent identity list; processSite then derives their parent
                // identities from these values.
                emitSiteProcess(ctx, metadata.getWebApplicationUrl(), siteCollection.getId(), siteCollection.getObjectIdentity(), site.getId(),
                        site.getServerRelativeUrl(), siteCollection.getId(), Collections.emptyList(), Boolean.TRUE, Boolean.TRUE);
            });
            // emit root web's lists
            if (properties.fetchLists()) {
                emitListPageProcess(ctx, metadata.getWebApplicationUrl(), siteCollection.getId(), siteCollection.getObjectIdentity(), siteCollection.getId(),
                        siteCollection.getGuid(), null, Lists.newArrayList(siteCollection.getGuid()), Boolean.TRUE, Boolean.TRUE);
            }
        }

        // ACLs are only processed when security trimming is enabled and ACLs are requested
        if (securityTrimmingProps.enableSecurityTrimming() && metadata.getFetchACLs()) {
            // The collection's change token travels with the role-assignment process, and the same
            // token is reused for the checkpoint below.
            emitSiteCollectionRoleAssignmentsProcess(ctx, metadata.getWebApplicationUrl(), siteCollection.getId(),
                    siteCollection.getObjectIdentity(), siteCollection.getChangeToken(), Boolean.TRUE);
        }

        if (properties.indexSites()) {
            // Indexing the collection as a document is independent of fetchChildren, so children
            // can be crawled without the collection itself being indexed.
            ctx.newDocument(input.getId()).withFields(mergeMetadata(siteCollection, metadata)).emit();
        }

        // emit a marker at the end of the process
        emitCheckpoint(ctx, metadata.getWebApplicationUrl(), siteCollection.getId(), siteCollection.getObjectIdentity(), siteCollection.getChangeToken());
    }

    /**
     * Resolves one site, indexes it when indexSites is on, then fans out to sub-sites, list pages
     * and role assignments, passing each the parent identity list extended with this site.
     */
    protected void processSite(ContentFetcher.FetchContext ctx, FetchInput input) {
        logger.info("Processing site [{}]", input.getId());

        SiteProcess metadata = getMetadata(input.getMetadata(), SiteProcess.class);

        // The supplier is called once, immediately below; it only chooses between the two lookup
        // strategies.
        Supplier<Optional<SharepointSite>> supplier = () -> {
            // without an object identity, look the site up by its server-relative URL
            if (metadata.getSiteObjectIdentity() == null) {
                return client.getSiteMetadataForSiteUrl(metadata.getSiteCollectionUrl(), metadata.getServerRelativeUrl());
            }
            // otherwise look it up by the web GUID taken from the object identity
            return client.getSiteMetadataForSiteGuid(metadata.getSiteCollectionUrl(),
                    SharepointUtil.getWebGuidFromObjectIdentity(metadata.getSiteObjectIdentity()));
        };
        // An absent result from either lookup strategy takes the same error path.
        Optional<SharepointSite> siteOptional = supplier.get();

        if (!siteOptional.isPresent()) {
            final String message = String.format("Invalid site [%s]", input.getId());
            logger.error(message);
            ctx.newError(input.getId()).withError(message).emit();
            return;
        }

        SharepointSite site = siteOptional.get();

        // Derives the ancestor identities from the web application, collection and site URLs plus
        // those carried in the metadata; the returned list is appended to further down, so it must
        // accept additions.
        List<String> parentSiteObjectIdentities = getParentSiteObjectIdentities(metadata.getWebApplicationUrl(), metadata.getSiteCollectionUrl(), site.getServerRelativeUrl(), metadata.getParentSiteObjectIdentities());
        fillAdditionalSiteMetadata(site, metadata, parentSiteObjectIdentities);

        FetchInputValidationResult validationResult = validator.validate(site);
        if (validationResult.hasErrors()) {
            ctx.newSkip(site.getId())
                    .withConditions(validationResult.getErrors())
                    .withFields(toMetadata(metadata))
                    .emit();
            return;
        }

        if (properties.indexSites()) {
            // The merge arguments here are metadata then site, the reverse of the order used for
            // site collections.
            ctx.newDocument(site.getId()).withFields(mergeMetadata(metadata, site)).emit();
        }

        // add the current site object identity to the parent list, so it can be used to build the children
        parentSiteObjectIdentities.add(site.getObjectIdentity());

        // From here on the list ends with this site's identity, so a sub-site of a site whose list
        // was [C] receives [C, S] and this site's lists receive the same [C, S].
        if (metadata.getFetchChildren()) {
            // emit children sites
            site.getSubSites().forEach(subSite -> {
                logger.info("Emitting sub-site [{}] of parent site [{}] and of site collection [{}]", subSite.getId(), input.getId(),
                        metadata.getSiteCollectionUrl());
                emitSiteProcess(ctx, metadata.getWebApplicationUrl(), metadata.getSiteCollectionUrl(), metadata.getSiteCollectionObjectIdentity(),
                        subSite.getId(), subSite.getServerRelativeUrl(), site.getId(), parentSiteObjectIdentities, Boolean.TRUE, Boolean.TRUE);
            });

            // emit site's lists
            if (!properties.fetchLists()) {
                logger.debug("Not fetching lists for site [{}] because fetchLists = false.", input.getId());
            } else {
                // Lists are reached through a list page process that carries the site GUID and
                // server-relative URL, not through one process per list.
                emitListPageProcess(ctx, metadata.getWebApplicationUrl(), metadata.getSiteCollectionUrl(), metadata.getSiteCollectionObjectIdentity(),
                        site.getId(), site.getGuid(), site.getServerRelativeUrl(), parentSiteObjectIdentities, Boolean.TRUE, Boolean.TRUE);
            }
        }

        if (securityTrimmingProps.enableSecurityTrimming() && metadata.getFetchACLs()) {
            // The parent site URL is derived only on the ACL path, and the site's
            // unique-role-assignment flag is passed through with it.
            String parentSiteUrl = getParentSiteUrl(metadata.getWebApplicationUrl(), metadata.getSiteCollectionUrl(), site.getServerRelativeUrl(), metadata.getParentSiteUrl());
            emitSiteRoleAssignmentsProcess(ctx, metadata.getWebApplicationUrl(), metadata.getSiteCollectionUrl(), metadata.getSiteCollectionObjectIdentity(),
                    site.getId(), site.getGuid(), site.getServerRelativeUrl(), parentSiteUrl,
                    parentSiteObjectIdentities, site.getHasUniqueRoleAssignments());
        }
    }

    /**
     * Lists arrive from the client in batches through the callback; each list is emitted from its
     * GUID and object identity alone, and the page's fetchChildren and fetchACLs flags are copied
     * onto every list.
     */
    protected void processListPage(ContentFetcher.FetchContext ctx, FetchInput input) {
        ListPageProcess metadata = getMetadata(input.getMetadata(), ListPageProcess.class);

        client.getListsFromSite(metadata.getSiteCollectionUrl(), metadata.getSiteUrl(),
                lists -> lists.forEach(list -> emitListWithoutMetadata(ctx, list.getObjectIdentity(),
                        metadata.getWebApplicationUrl(), metadata.getSiteCollectionUrl(), metadata.getSiteCollectionObjectIdentity(), metadata.getSiteUrl(),
                        metadata.getSiteObjectIdentity(), metadata.getSiteServerRelativeUrl(), metadata.getParentSiteObjectIdentities(), list.getGuid(), list.getObjectIdentity(),
                        metadata.getFetchChildren(), metadata.getFetchACLs())
                )
        );
    }

    /**
     * Resolves the site and then the list; only the list's presence is checked before the site is
     * dereferenced further down.
     */
    protected void processList(ContentFetcher.FetchContext ctx, FetchInput input) {
        logger.info("Processing list [{}]", input.getId());

        ListProcess metadata = getMetadata(input.getMetadata(), ListProcess.class);

        Optional<SharepointSite> site = getSite(metadata);
        Optional<SharepointList> listOptional = getList(site, metadata);

        if (!listOptional.isPresent()) {
            final String message = String.format("Invalid list [%s]", input.getId());
            logger.error(message);
            ctx.newError(input.getId()).withError(message).emit();
            return;
        }

        SharepointList list = listOptional.get();

        // Hidden and catalog lists produce only a warning, with no error, skip, document, children
        // or ACLs.
        if (!list.getHidden() && !list.getCatalog()) {
            List<String> _parentSiteGuid = getParentSiteObjectIdentities(metadata.getWebApplicationUrl(), metadata.getSiteCollectionUrl(),
                    site.get().getServerRelativeUrl(), metadata.getParentSiteObjectIdentities());
            fillAdditionalListMetadata(list, metadata, _parentSiteGuid);

            FetchInputValidationResult validationResult = validator.validate(list);
            if (validationResult.hasErrors()) {
                ctx.newSkip(list.getId())
                        .withConditions(validationResult.getErrors())
                        .withFields(toMetadata(metadata))
                        .emit();
                return;
            }

            // With indexLists on and indexEmptyLists off, a list whose item count is 0 gets no
            // document, yet its items and ACLs are still processed below.
            if (properties.indexLists() && (properties.indexEmptyLists() || list.getItemCount() > 0L)) {
                ctx.newDocument(list.getId()).withFields(mergeMetadata(metadata, list)).emit();
            }

            // Descending into items needs both the process flag fetchChildren and the
            // fetchListItems property.
            if (metadata.getFetchChildren()) {
                if (!properties.fetchListItems()) {
                    logger.debug("Skipping list items for list [{}] because fetchListItems = false.", input.getId());
                } else {
                    // emit list items
                    emitListItemPages(ctx, list, metadata, _parentSiteGuid);
                }
            }

            if (securityTrimmingProps.enableSecurityTrimming() && metadata.getFetchACLs()) {
                // The list id is passed twice, in two separate argument positions.
                emitListRoleAssignments(ctx, list.getId(), metadata.getWebApplicationUrl(), metadata.getSiteCollectionUrl(), metadata.getSiteCollectionObjectIdentity(),
                        site.get().getId(), site.get().getGuid(), site.get().getServerRelativeUrl(), _parentSiteGuid, list.getId(), list.getGuid(), list.getObjectIdentity(),
                        list.getHasUniqueRoleAssignments());
            }
        } else {
            logger.warn("Skipping list [{}], since It's hidden or catalog", metadata.getListGuid());
        }
    }

    /**
     * Fetches items for the paging position recorded in the metadata and emits each one with its
     * full item object attached; the item number is narrowed from getItemId() with intValue().
     */
    protected void processListItemPage(ContentFetcher.FetchContext ctx, FetchInput input) {
        ListItemPageProcess metadata = getMetadata(input.getMetadata(), ListItemPageProcess.class);

        client.getListItems(metadata.getSiteCollectionUrl(), metadata.getSiteUrl(), metadata.getListObjectIdentity(), metadata.getListDefaultDisplayFormUrl(),
                metadata.getPagingInfo(), items -> items.forEach(item ->
                        emitListItem(ctx, item.getId(), metadata.getWebApplicationUrl(), metadata.getSiteCollectionUrl(), metadata.getSiteCollectionObjectIdentity(),
                                metadata.getSiteUrl(), metadata.getSiteObjectIdentity(), metadata.getSiteServerRelativeUrl(), metadata.getParentSiteObjectIdentities(),
                                metadata.getListUrl(), metadata.getListGuid(), metadata.getListObjectIdentity(), metadata.getListServerRelativeUrl(),
                                metadata.getListDefaultViewUrl(), item.getId(), item.getItemId().intValue(), Boolean.TRUE, Boolean.TRUE, item)
                ), Optional.empty());
    }

    /**
     * Resolves site, list and item in sequence, then emits content for file items or a document
     * for the others, followed by attachment candidates and role assignments.
     */
    protected void processListItem(ContentFetcher.FetchContext ctx, FetchInput input) {
        ListItemProcess metadata = getMetadata(input.getMetadata(), ListItemProcess.class);

        Optional<SharepointSite> site = getSite(metadata);
        Optional<SharepointList> list = getList(site, metadata);
        Optional<SharepointListItem> itemOptional = getListItem(input.getMetadata(), list, metadata);

        // Unlike the other levels, a missing item is only logged, and no error is emitted to the
        // context.
        if (!itemOptional.isPresent()) {
            logger.error("Invalid list item [{}] on list [{}]", metadata.getItemId(), metadata.getListGuid());
            return;
        }

        SharepointListItem item = itemOptional.get();
        logger.info("Processing list item [{}]", item.getId());

        List<String> _parentSiteGuid = getParentSiteObjectIdentities(metadata.getWebApplicationUrl(), metadata.getSiteCollectionUrl(), site.get().getServerRelativeUrl(),
                metadata.getParentSiteObjectIdentities());
        // Uses the freshly derived parent identities; the attachment and ACL paths below read
        // item.getParentSiteObjectIdentities() instead.
        fillAdditionalListItemMetadata(_parentSiteGuid, list.get(), item, metadata);

        FetchInputValidationResult validationResult = validator.validate(item);
        if (validationResult.hasErrors()) {
            ctx.newSkip(item.getId())
                    .withConditions(validationResult.getErrors())
                    .withFields(toMetadata(metadata))
                    .emit();
            return;
        }

        // Setting the type on the process metadata before toMetadata is called is what lets the
        // folder type reach the emitted fields.
        if (item.isFolder()) {
            // mark folders with the folder type
            metadata.setSharepointType(SharepointObjectType.FOLDER.getName());
        }

        // Two merges run in sequence: the item's additional fields with the process metadata
        // first, and that result with the item's own fields second.
        Map<String, Object> additionalFields = mergeMetadata(item.invalidateAdditionalFields(), toMetadata(metadata));
        Map<String, Object> itemMetadata = mergeMetadata(additionalFields, toMetadata(item));

        // items with a file are emitted as content (fields & stream), the others as documents (fields only)
        if (item.getHasFile()) {
            // The stream is opened only when the consumer calls the supplier, so a missing file
            // fails at read time with a RuntimeException and not when the content is emitted.
            Supplier<InputStream> streamSupplier = () -> {
                Optional<InputStream> stream = client.getFile(item.getId());
                if (!stream.isPresent()) {
                    throw new RuntimeException("Attachment [" + item.getId() + "] is not available");
                }
                return stream.get();
            };
            // Applied to the merged map just before emission; its return value, if any, is not
            // used.
            SharepointUtil.fixListItemMetadata(itemMetadata);
            ctx.newContent(item.getId(), streamSupplier).withFields(itemMetadata).emit();
        } else {
            // This reduces to not a folder or indexFolders, so every plain item becomes a document
            // and folders become one only when indexFolders is on; items with a file never reach
            // this branch.
            if (!item.isFolder() || (item.isFolder() && properties.indexFolders())) {
                ctx.newDocument(item.getId()).withFields(itemMetadata).emit();
            }

            if (item.hasAttachments() && metadata.getFetchChildren()) {
                if (!properties.fetchAttachments()) {
                    logger.debug("Skipping attachments for item [{}] on list [{}] because fetchAttachments = false.", item.getId(), metadata.getListUrl());
                } else {
                    // Double-brace initialisation: an anonymous Builder subclass sets the
                    // builder's fields in its instance initializer, then create() builds the
                    // immutable process metadata shared by every attachment of this item.
                    AttachmentProcess attachmentMetadata = new AttachmentProcess.Builder() {{
                        webApplicationUrl = metadata.getWebApplicationUrl();
                        siteCollectionUrl = metadata.getSiteCollectionUrl();
                        siteUrl = site.get().getId();
                        siteObjectIdentity = site.get().getObjectIdentity();
                        parentSiteObjectIdentities = item.getParentSiteObjectIdentities();
                        listGuid = list.get().getGuid();
                        listItemUrl = item.getId();
                        listItemGuid = item.getGuid();
                        itemId = item.getItemId();
                    }}.create();

                    // Each attachment URL becomes a transient leaf candidate carrying this
                    // AttachmentProcess, which is the metadata processAttachment decodes.
                    client.getListItemAttachments(metadata.getSiteCollectionUrl(), site.get().getId(), list.get().getServerRelativeUrl(), item.getItemId()).forEach(
                            attachmentUrl -> ctx.newCandidate(attachmentUrl)
                                    .withMetadata(toMetadata(attachmentMetadata))
                                    .withTransient(true)
                                    .withIsLeafNode(true)
                                    .emit()
                    );
                }
            }
        }

        // Runs for file items and non-file items alike, after any content, document or attachment
        // emission.
        if (securityTrimmingProps.enableSecurityTrimming() && metadata.getFetchACLs()) {
            emitListItemRoleAssignments(ctx, item.getId(), metadata.getWebApplicationUrl(), metadata.getSiteCollectionUrl(),
                    metadata.getSiteCollectionObjectIdentity(), site.get().getId(), site.get().getGuid(), site.get().getServerRelativeUrl(),
                    item.getParentSiteObjectIdentities(), list.get().getId(), list.get().getGuid(), list.get().getObjectIdentity(), item.getId(),
                    item.getItemId().intValue(), item.getHasUniqueRoleAssignments(), item);
        }
    }

    /**
     * Emits the attachment's content, then, when security trimming is on, an ACL linking it to its
     * list item and its ancestor containers.
     */
    protected void processAttachment(ContentFetcher.FetchContext ctx, FetchInput input) {
        logger.info("Processing attachment [{}]", input.getId());

        AttachmentProcess metadata = getMetadata(input.getMetadata(), AttachmentProcess.class);

        Optional<SharepointAttachment> attachmentOptional = client.getAttachmentMetadata(input.getId());
        if (!attachmentOptional.isPresent()) {
            // The braces appear literally in the message, since it is built by concatenation and
            // not by a logger placeholder.
            final String message = "Invalid attachment [{" + input.getId() + "}]";
            logger.warn(message);
            ctx.newError(input.getId()).withError(message).emit();
            return;
        }

        SharepointAttachment attachment = attachmentOptional.get();

        fillAdditionalAttachmentMetadata(attachment, metadata);

        FetchInputValidationResult validationResult = validator.validate(attachment);
        if (validationResult.hasErrors()) {
            ctx.newSkip(attachment.getId())
                    .withConditions(validationResult.getErrors())
                    .withFields(toMetadata(metadata))
                    .emit();
            return;
        }

        // emit fields and content
        Supplier<InputStream> streamSupplier = () -> {
            Optional<InputStream> stream = client.getFile(input.getId());
            if (!stream.isPresent()) {
                throw new RuntimeException("Attachment [" + input.getId() + "] is not available");
            }
            return stream.get();
        };

        // merge attachment object with attachment process
        Map<String, Object> attachmentMetadata = mergeMetadata(metadata, attachment);
        // Applied to the merged attachment fields so they pass through the same adjustment as list
        // item content.
        SharepointUtil.fixListItemMetadata(attachmentMetadata);
        ctx.newContent(input.getId(), streamSupplier).withFields(attachmentMetadata).emit();

        // build the attachment ACLs
        List<String> ownedBy = Lists.newArrayList();
        // Inbound holds only the owning item URL, while outbound lists the collection identity,
        // then each parent site identity and then the list GUID, e.g. [C, S1, S2, L] for an
        // attachment two sites deep.
        List<String> parents = Lists.newArrayList();

        // the attachment is owned by its list item
        ownedBy.add(metadata.getListItemUrl());

        // and inherits from the site collection, the parent sites and the list
        parents.add(metadata.getSiteCollectionObjectIdentity());
        parents.addAll(metadata.getParentSiteObjectIdentities());
        parents.add(metadata.getListGuid());

        // Unlike the other levels, this depends only on enableSecurityTrimming and never reads the
        // process's fetchACLs flag; the content above is emitted either way.
        if (securityTrimmingProps.enableSecurityTrimming()) {
            ctx.newDocumentACL(input.getId())
                    .withLabel(SharepointUtil.formatListItemObjectGUID(metadata.getListGuid(), metadata.getItemId()))
                    .withInbound(ownedBy)
                    .withOutbound(parents)
                    .emit();
        }
    }
}
