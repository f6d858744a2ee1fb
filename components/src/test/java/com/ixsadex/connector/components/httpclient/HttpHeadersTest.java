package com.ixsadex.connector.components.httpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixsadex.connector.components.httpclient.common.HttpHeaders;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The HTTP client API has no implementation (nothing calls Client); its headers builder has the only logic.
 */
class HttpHeadersTest {

  @Test
  void keepsRepeatedValuesAndReplacesOnHeaders() {
    HttpHeaders headers = HttpHeaders.builder()
        .header("Accept", "text/html").header("Accept", "application/json").header("X-A", "1")
        .headers(Map.of("X-A", List.of("2")))
        .build();

    assertEquals(Map.of("Accept", List.of("text/html", "application/json"), "X-A", List.of("2")), headers.values());
  }
}
