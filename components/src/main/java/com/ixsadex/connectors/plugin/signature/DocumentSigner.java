package com.ixsadex.connectors.plugin.signature;

import com.google.common.base.Strings;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.val;

/**
 * A utility that builds document signatures based on the document's content.
 */
public class DocumentSigner extends Signer {

    private static final String SIGNATURE_FIELD_KEY = "_lw_signature_s";

    private final Document document;

    public DocumentSigner(Document document) {
        this.document = document;
    }

    /**
     * Builds a Document with an embedded signature.
     *
     * @param document The input document.
     * @return A new Document instance with the signature field included.
     */
    public static Document buildWithSignature(Document document) {
        // The signature is computed from the input document before _lw_signature_s is written, so
        // the new field does not feed into its own hash.
        val signature = new DocumentSigner(document).buildSignature();
        var builder = Document.builder(document.getId())
            .withParentId(document.getParentId())
            .withIsContainer(document.isContainer())
            .withSignature(signature)
            .fields(f -> {
                // Null fields or metadata are treated as empty maps so that merge always gets a
                // map. The signature field is set after the merge.
                f.merge(Optional.ofNullable(document.getFields()).orElse(Map.of()));
                f.setString(SIGNATURE_FIELD_KEY, signature);
            })
            .metadata(m -> m.merge(Optional.ofNullable(document.getMetadata()).orElse(Map.of())))
            .withACLs(document.getAcls())
            .withDenyACLs(document.getDenyAcls());

        // The builder call takes no argument, so the flag is copied only when it is true.
        if (document.isUpdateACLsOnAncestorChange()) {
            builder = builder.withUpdateACLsOnAncestorChange();
        }

        return builder.build();
    }

    /**
     * Adds all document-relevant entries to the hash in a sorted manner.
     */
    @Override
    public void addEntries() {
        // Add core document fields
        addEntry("id", document.getId());

        // A null parentId and an empty one hash the same, because neither adds an entry.
        if (!Strings.isNullOrEmpty(document.getParentId())) {
            addEntry("parentId", document.getParentId());
        }

        // Add sorted fields
        val fields = sortMap(formatFields(document.getFields()));
        // Sorting happens before hashing, so map iteration order does not change the signature.
        // Fields and metadata are hashed one after the other, with no separator key between them.
        fields.forEach(this::addEntry);

        // Add sorted metadata
        val metadata = sortMap(formatMetadata(document.getMetadata()));
        metadata.forEach(this::addEntry);

        // Add ACLs and other flags
        addEntry("acls", sortList(document.getAcls()));
        addEntry("denyAcls", sortList(document.getDenyAcls()));
        // isContainer is always hashed, so flipping it alone changes the signature.
        addEntry("isContainer", document.isContainer());
    }

    /**
     * Excludes parser fields from the signature computation.
     *
     * @param map The fields map.
     * @return A cleaned fields map.
     */
    private static Map<String, Object> formatFields(Map<String, Object> map) {
        if (Objects.isNull(map)) {
            return Map.of();
        }

        // Keys that start with _lw_parser_ are left out, so parser output does not affect the
        // signature.
        return map.entrySet().stream()
            .filter(entry -> !entry.getKey().startsWith("_lw_parser_"))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Returns the metadata map, or an empty map if it is null.
     *
     * @param map The metadata map.
     * @return A formatted metadata map.
     */
    private static Map<String, Object> formatMetadata(Map<String, Object> map) {
        if (Objects.isNull(map)) {
            return Map.of();
        }
        // The map is returned as it is. sortMap only reads it.
        return map;
    }
}
