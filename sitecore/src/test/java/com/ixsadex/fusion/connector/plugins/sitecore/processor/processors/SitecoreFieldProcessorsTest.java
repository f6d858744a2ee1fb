package com.ixsadex.fusion.connector.plugins.sitecore.processor.processors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The value rules the fetch test does not reach: empty, unset and malformed values.
 */
class SitecoreFieldProcessorsTest {

  @Test
  void emptyValuesAreLeftOutAndMalformedOnesKept() {
    assertEquals(false, new SitecoreCheckboxProcessor().process(""));
    assertNull(new SitecoreTristageProcessor().process(""));
    assertEquals(true, new SitecoreTristageProcessor().process("1"));
    assertNull(new SitecoreDateProcessor().process(""));
    assertEquals("2024-01-15T09:30:00Z", new SitecoreDateProcessor().process("20240115T093000"));
    assertEquals("yesterday", new SitecoreDateProcessor().process("yesterday"));
    assertNull(new SitecoreIDProcessor().process(""));
    assertEquals(List.of("a1"), new SitecoreIDProcessor().process("{A1}|"));
    assertNull(new SitecoreIntegerProcessor().process(""));
    assertEquals("seven", new SitecoreIntegerProcessor().process("seven"));
    assertEquals("n/a", new SitecoreNumberProcessor().process("n/a"));
    assertEquals(Map.of("first name", "Ann & Bo", "empty", ""), new SitecorePairProcessor().process("first+name=Ann+%26+Bo&empty"));
    assertNull(new SitecorePasswordProcessor().process("secret"));
  }
}
