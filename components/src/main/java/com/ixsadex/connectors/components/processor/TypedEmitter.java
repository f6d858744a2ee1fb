/*
 * Adapts typed output models into the fetch context's builder calls, so processors describe an
 * item once and this class sets each builder option and emits it. Every emit method calls its
 * supplier's get() once, copies the model's accessors into a builder obtained from the
 * FetchContext, and finishes with emit(). The context and EmitterConfig are fixed at construction
 * and shared by all calls. The config only affects emitError, where it decides whether a retry
 * policy is attached. Access control emissions also append identity fields and fill any the model
 * leaves empty with random ids.
 */
package com.ixsadex.connectors.components.processor;

import com.ixsadex.connectors.components.processor.model.GsonModel;
import com.ixsadex.connectors.components.processor.model.TypedAccessControl;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.connectors.components.processor.model.TypedCheckpoint;
import com.ixsadex.connectors.components.processor.model.TypedContent;
import com.ixsadex.connectors.components.processor.model.TypedDelete;
import com.ixsadex.connectors.components.processor.model.TypedDeleteAccessControl;
import com.ixsadex.connectors.components.processor.model.TypedDeleteGraphAccessControl;
import com.ixsadex.connectors.components.processor.model.TypedDocument;
import com.ixsadex.connectors.components.processor.model.TypedError;
import com.ixsadex.connectors.components.processor.model.TypedGraphAccessControl;
import com.ixsadex.connectors.components.processor.model.TypedInputStreamContent;
import com.ixsadex.connectors.components.processor.model.TypedSkip;
import com.ixsadex.fusion.connector.plugin.api.cache.CacheManager;
import com.ixsadex.fusion.connector.plugin.api.exceptions.ContentEmitException;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.job.JobRunInfo;
import com.ixsadex.fusion.schema.ModelGenerator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A Object wrapper for typed emission to clients.
 * Primarily a helper to feed the collected and processed type information to a concrete emission implementation.
 */
public class TypedEmitter {

	/**
	 * Source of every builder, the cache and the fetch input; all emission goes through it.
	 */
	private final ContentFetcher.FetchContext ctx;
	/**
	 * Read only in emitError, to choose retry behaviour and its limits.
	 */
	private final EmitterConfig config;

	public TypedEmitter(EmitterConfig config, ContentFetcher.FetchContext ctx) {
		this.ctx = ctx;
		this.config = config;
	}

	public FetchResult newResult() {
		return ctx.newResult();
	}

	public CacheManager<String> cache() {
		return ctx.cache();
	}

	/**
	 * We discourage the retrieval of FetchInput to ensure that all data is encapsulated in our models.
	 *
	 * @return The FetchInput data, for backwards compatibility.
	 */
	@Deprecated
	public FetchInput getFetchInput() {
		return ctx.getFetchInput();
	}

	/**
	 * Empty when the context has no job run info, instead of failing on a null.
	 */
	public Optional<String> getJobRunId() {
		return Optional.ofNullable(ctx.getJobRunInfo()).map(JobRunInfo::getId);
	}

	public void emitError(Supplier<TypedError> supplier) {
		var emitted = supplier.get();

		// With retries on, the error gets a retry policy built from the config, and its metadata
		// is merged from the current fetch input; the model's own metadata() is not used in this
		// branch.
		if (config.isRetryPolicyEnabled()) {
			ctx.newError(emitted.getId(), emitted.error())
					.retryPolicy(retryPolicy -> {
						retryPolicy.setMaxRetries(config.maxRetries());
						retryPolicy.setDelayInSeconds(config.retryDelayInSeconds());
					})
					.metadata(mapBuilder -> mapBuilder.merge(ctx.getFetchInput().getMetadata()))
					.emit();
		} else {
			// Without retries, the model's metadata consumer is applied as given, exactly as in
			// emitErrorWithNoRetry.
			ctx.newError(emitted.getId(), emitted.error())
					.metadata(emitted.metadata())
					.emit();
		}

	}

	public void emitError(GsonModel.TypedInput input, String error) {
		emitError(() -> TypedOutputs.emittedError(input, error));
	}

	/**
	 * Ignores the config's retry setting, so no retry policy is attached even when retries are
	 * enabled.
	 */
	public void emitErrorWithNoRetry(Supplier<TypedError> supplier) {
		var emitted = supplier.get();

		ctx.newError(emitted.getId(), emitted.error())
				.metadata(emitted.metadata())
				.emit();

	}

	public void emitErrorWithNoRetry(GsonModel.TypedInput input, String error) {
		emitErrorWithNoRetry(() -> TypedOutputs.emittedError(input, error));
	}

	public void emitCheckpoint(Supplier<TypedCheckpoint> supplier) {
		var emitted = supplier.get();

		ctx.newCheckpoint(emitted.getId())
				.withParentId(emitted.parentId())
				.withTargetPhase(emitted.targetPhase())
				.metadata(emitted.metadata())
				.emit();
	}

	public void emitSkip(Supplier<TypedSkip> supplier) {
		var emitted = supplier.get();

		ctx.newSkip(emitted.getId())
				.withConditions(emitted.conditions())
				.emit();
	}

	/**
	 * Passes a no-op field consumer, so the candidate carries only what the model supplies.
	 */
	public void emitCandidate(Supplier<TypedCandidate> supplier) {
		emitCandidate(supplier, mapBuilder -> {});
	}

	/**
	 * Caller fields are applied after the model's metadata in the builder chain; id, parent,
	 * phase, signature and the other candidate settings come from the model.
	 */
	public void emitCandidate(Supplier<TypedCandidate> supplier, Consumer<MapBuilder> fields) {
		var emitted = supplier.get();

		ctx.newCandidate(emitted.getId())
				.withTransient(emitted.isTransient())
				.withAffinityKey(emitted.affinityKey())
				.withIsLeafNode(emitted.isLeafNode())
				.withLastModified(emitted.lastModified())
				.withParentId(emitted.parentId())
				.withSignature(emitted.signature())
				.withTargetPhase(emitted.targetPhase())
				.metadata(emitted.metadata())
				.fields(fields)
				.emit();
	}

	public void emitSkip(GsonModel.TypedInput input, Set<String> conditions) {
		emitSkip(() -> TypedOutputs.emittedSkip(input, conditions));
	}

	/**
	 * The first condition is mandatory and extras are merged into a HashSet, so duplicates
	 * collapse; for example (input, "a", "a", "b") yields the set {a, b}.
	 */
	public void emitSkip(GsonModel.TypedInput input, String condition, String... conditions) {
		Set<String> c = new HashSet<>();
		c.add(condition);
		// A null varargs array, from a caller passing null explicitly, is tolerated and adds
		// nothing.
		if (conditions != null) {
			c.addAll(Arrays.asList(conditions));
		}
		emitSkip(() -> TypedOutputs.emittedSkip(input, c));
	}

	/**
	 * The model's matchAll flag is passed together with its query to the builder.
	 */
	public void emitDelete(Supplier<TypedDelete> supplier) {
		var emitted = supplier.get();

		ctx.newDelete(emitted.getId())
				.withConditions(emitted.conditions())
				.withQuery(emitted.query(), emitted.matchAll())
				.emit();
	}

	/**
	 * Same as emitDelete, plus withSkipContentDelete on the builder.
	 */
	public void emitDeleteSkipContent(Supplier<TypedDelete> supplier) {
		var emitted = supplier.get();

		ctx.newDelete(emitted.getId())
				.withConditions(emitted.conditions())
				.withQuery(emitted.query(), emitted.matchAll())
				.withSkipContentDelete()
				.emit();
	}

	public void emitDocument(Supplier<TypedDocument> supplier) {
		var emitted = supplier.get();

		var document = ctx.newDocument(emitted.getId())
				.withParentId(emitted.parentId())
				.fields(emitted.fields())
				.metadata(emitted.metadata());

		// ACLs are set only when the list is non-null and non-empty, so an empty list leaves the
		// builder's default instead of sending an empty ACL.
		if(emitted.acls() != null && !emitted.acls().isEmpty()) document.withACLs(emitted.acls());
		if(emitted.denyAcls() != null && !emitted.denyAcls().isEmpty()) document.withDenyACLs(emitted.denyAcls());

		document.emit();
	}

	/**
	 * This method is present for compatibility with old implementations, but it's deprecated because all content that
	 * comes from clients should be wrapped in the InputStream, instead of here.
	 * If content is not being wrapped in the inputStream, that is a problem that needs fixing.
	 *
	 * @param supplier The content for emission.
	 */
	@Deprecated
	public void emitContent(Supplier<TypedContent> supplier) {

		// The content is built from a stream supplier, whereas emitContentOrThrow passes the
		// model's input stream directly.
		var emitted = supplier.get();

		var content = ctx.newContent(emitted.getId(), emitted.getInputStreamSupplier())
				.withResourceName(emitted.resourceName())
				.withParentId(emitted.parentId())
				.fields(emitted.fields())
				.metadata(emitted.metadata());

		if(emitted.acls() != null && !emitted.acls().isEmpty()) content.withACLs(emitted.acls());
		if(emitted.denyAcls() != null && !emitted.denyAcls().isEmpty()) content.withDenyACLs(emitted.denyAcls());

		content.emit();
	}

	/**
	 * Fills the builder in the same order as emitDocument, adding resource name and an optional
	 * content type; ContentEmitException is declared for callers.
	 */
	public void emitContentOrThrow(Supplier<TypedInputStreamContent> supplier) throws ContentEmitException {
		var emitted = supplier.get();

		var content = ctx.newContent(emitted.getId(), emitted.getInputStream())
				.withResourceName(emitted.resourceName())
				.withParentId(emitted.parentId())
				.fields(emitted.fields())
				.metadata(emitted.metadata());

		// Content type is set only when the model provides one.
		if(emitted.contentType().isPresent()) content.withContentType(emitted.contentType().get());
		if(emitted.acls() != null && !emitted.acls().isEmpty()) content.withACLs(emitted.acls());
		if(emitted.denyAcls() != null && !emitted.denyAcls().isEmpty()) content.withDenyACLs(emitted.denyAcls());

		content.emit();
	}

	/**
	 * Builds an access control delete from id, conditions and query, then adds optional
	 * child-depth and cascade settings.
	 */
	public void emitDeleteAccessControl(Supplier<TypedDeleteAccessControl> supplier) {
		var emitted = supplier.get();

		var emitter = ctx.newDeleteAccessControlItem(emitted.getId())
				.withConditions(emitted.conditions())
				.withQuery(emitted.query(), emitted.matchAll());

		// -1 marks an unset depth limit; any other value, including 0, is passed on, so
		// inboundDepthLimit 2 calls withDeleteChildrenFromInbound(2).
		if(emitted.inboundDepthLimit() != -1) {
			emitter.withDeleteChildrenFromInbound(emitted.inboundDepthLimit());
		}

		if(emitted.outboundDepthLimit() != -1) {
			emitter.withDeleteChildrenFromOutbound(emitted.outboundDepthLimit());
		}

		// Each flag adds its builder option only when true; false leaves the builder untouched.
		if(emitted.deleteInCascadeFromInbound()) emitter.withDeleteInCascadeFromInbound();
		if(emitted.deleteInCascadeFromOutbound()) emitter.withDeleteInCascadeFromOutbound();
		if(emitted.deleteReferenceFromInbound()) emitter.withDeleteReferenceFromInbound();
		if(emitted.deleteReferenceFromOutbound()) emitter.withDeleteReferenceFromOutbound();
		if(emitted.skipDelete()) emitter.withSkipDeleteItem();

		emitter.emit();
	}

	/**
	 * Field names under which both access control emitters write identity values.
	 */
	private static final String DN_FIELD = "AC_DN";
	private static final String UPN_FIELD = "AC_UPN";
	private static final String SAM_FIELD = "AC_SAM";
	private static final String SID_FIELD = "AC_SID";

	public void emitAccessControl(Supplier<TypedAccessControl> supplier) {
		emitAccessControl(supplier, m -> {});
	}

	/**
	 * Fields are composed in order: model fields, then the caller's additionalFields, then the
	 * four identity fields, so the identity fields are written last.
	 */
	public void emitAccessControl(Supplier<TypedAccessControl> supplier, Consumer<MapBuilder> additionalFields) {
		var emitted = supplier.get();

		var fromEmitted = emitted.fields();
		var fields = fromEmitted.andThen(additionalFields).andThen(aclFields(emitted));

		ctx.newAccessControl(emitted.getId())
				.metadata(emitted.metadata())
				.fields(fields)
				.addAllInbound(emitted.inbounds())
				.addAllOutbound(emitted.outbounds())
				.withIsLeafNode(emitted.isLeafNode())
				.emit();
	}

	/**
	 * Sets all four identity fields on every access control item, using a fresh random id when the
	 * model's Optional is empty. Because orElse evaluates its argument eagerly, randomId runs for
	 * each field even when a value is present, but its result is used only for empty ones.
	 */
	private static Consumer<MapBuilder> aclFields(TypedAccessControl emitted) {
		return m -> {
			var dn = emitted.withDN().orElse(ModelGenerator.randomId());
			m.setString(DN_FIELD, dn);
			var sam = emitted.withSAM().orElse(ModelGenerator.randomId());
			m.setString(SAM_FIELD, sam);
			var sid = emitted.withSID().orElse(ModelGenerator.randomId());
			m.setString(SID_FIELD, sid);
			var upn = emitted.withUPN().orElse(ModelGenerator.randomId());
			m.setString(UPN_FIELD, upn);
		};
	}

	public void emitGraphAccessControl(Supplier<TypedGraphAccessControl> supplier) {
		emitGraphAccessControl(supplier, m -> {});
	}

	/**
	 * Same field composition as emitAccessControl, but the graph builder gets no leaf node flag.
	 */
	public void emitGraphAccessControl(Supplier<TypedGraphAccessControl> supplier, Consumer<MapBuilder> additionalFields) {
		var emitted = supplier.get();

		var fromEmitted = emitted.fields();
		var fields = fromEmitted.andThen(additionalFields).andThen(aclFieldsGraphSecurity(emitted));

		ctx.newGraphAccessControl(emitted.getId())
				.metadata(emitted.metadata())
				.fields(fields)
				.addAllInbound(emitted.inbounds())
				.addAllOutbound(emitted.outbounds())
				.emit();
	}

	/**
	 * Uses only the model's id; no conditions, query or cascade options are applied.
	 */
	public void emitDeleteGraphAccessControl(Supplier<TypedDeleteGraphAccessControl> supplier) {
		var emitted = supplier.get();

		var emitter = ctx.newDeleteGraphAccessControlItem(emitted.getId());

		emitter.emit();
	}

	/**
	 * Same logic as aclFields, reading the graph model's identity Optionals.
	 */
	private static Consumer<MapBuilder> aclFieldsGraphSecurity(TypedGraphAccessControl emitted) {
		return m -> {
			var dn = emitted.withDN().orElse(ModelGenerator.randomId());
			m.setString(DN_FIELD, dn);
			var sam = emitted.withSAM().orElse(ModelGenerator.randomId());
			m.setString(SAM_FIELD, sam);
			var sid = emitted.withSID().orElse(ModelGenerator.randomId());
			m.setString(SID_FIELD, sid);
			var upn = emitted.withUPN().orElse(ModelGenerator.randomId());
			m.setString(UPN_FIELD, upn);
		};
	}
}
