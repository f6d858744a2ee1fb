/*
 * Checks that DocumentSigner's signature depends on field values and ACLs, and not on their order
 * or on parser fields.
 */
package com.ixsadex.connectors.plugin.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DocumentSignerTest {

  /**
   * The id and parent are fixed, so only the fields and ACLs differ between the documents being
   * signed.
   */
  private static Document document(Map<String, Object> fields, List<String> acls) {
    return Document.builder("doc-1").withParentId("folder").withFields(fields).withACLs(acls).build();
  }

  @Test
  void signsIndependentOfOrderAndParserFields() {
    Document doc = document(Map.of("title", "A", "tags", List.of("b", "a")), List.of("u2", "u1"));
    Document signed = DocumentSigner.buildWithSignature(doc);
    String signature = (String) signed.getFields().get("_lw_signature_s");

    // The signature is expected to have a fixed length of 32 characters.
    assertEquals(32, signature.length());
    assertEquals("A", signed.getFields().get("title"));
    // Signing leaves the document's own ACL order unchanged; the sorting affects only the
    // signature.
    assertEquals(List.of("u2", "u1"), signed.getAcls());
    // list values and ACLs are sorted, parser fields left out
    assertEquals(signature, new DocumentSigner(document(
        Map.of("tags", List.of("a", "b"), "title", "A", "_lw_parser_x", "y"), List.of("u1", "u2"))).buildSignature());
    // Changing one field value must change the signature.
    assertNotEquals(signature, new DocumentSigner(document(Map.of("title", "B", "tags", List.of("a", "b")), List.of("u1", "u2"))).buildSignature());
  }
}
