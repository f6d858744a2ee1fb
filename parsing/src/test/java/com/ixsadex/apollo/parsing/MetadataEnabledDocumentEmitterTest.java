/*
 * Checks that the emitter copies ParserContext values onto the document both as metadata and as
 * suffixed parser fields, and builds the id from the field named by the internal "id-field" value
 * plus "#" and the input id.
 */
package com.ixsadex.apollo.parsing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;

import org.junit.jupiter.api.Test;

class MetadataEnabledDocumentEmitterTest {

  @Test
  void copiesParserValuesAndPrefixesTheId() {
    ParserContext context = new ParserContext("/docs/a.txt", "text/plain");
    context.add("title", "First");
    context.add("title", "Last");
    context.add("Content-Length", 12);
    // Internal values are not copied: "id-field" only names the field, here site, whose value
    // prefixes the id.
    context.addInternal("id-field", "site");
    PipelineDocument input = new PipelineDocument();
    input.setId("a.txt");
    input.addField("site", "intranet");

    PipelineDocument doc = new MetadataEnabledDocumentEmitter("source").apply(input, context);

    assertEquals("intranet#a.txt", doc.getId());
    assertEquals("Last", doc.getMetadata("title"));
    // A repeated key keeps its last value, and the suffix follows the value's type, _s for text
    // and _l for a number.
    assertEquals("Last", doc.getFirstFieldValue("_lw_parser_title_s"));
    assertEquals("12", doc.getFirstFieldValue("_lw_parser_Content-Length_l"));
    assertNull(doc.getMetadata("id-field"));
    // The input's own id stays unchanged.
    assertEquals("a.txt", input.getId());
  }
}
