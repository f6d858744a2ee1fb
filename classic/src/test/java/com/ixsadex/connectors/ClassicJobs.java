package com.ixsadex.connectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;
import com.ixsadex.stubs.classic.ClassicHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Runs jobs through the classic example host on the README's data source files.
 */
public final class ClassicJobs {

  private ClassicJobs() {
  }

  /**
   * Runs the host command, checks its exit code and returns what it printed.
   */
  public static String host(Injector injector, int exitCode, String... args) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    assertEquals(exitCode, ClassicHost.run(injector, args, new PrintStream(out, true, StandardCharsets.UTF_8)));
    return out.toString(StandardCharsets.UTF_8);
  }

  /**
   * A copy of the data source file (a test resource) with the id, start link and properties given.
   */
  @SuppressWarnings("unchecked")
  public static String dataSource(String resource, String id, String startLink, Map<String, Object> properties) throws Exception {
    ObjectMapper json = new ObjectMapper();
    Map<String, Object> dataSource = json.readValue(ClassicJobs.class.getResource(resource), Map.class);
    Map<String, Object> all = (Map<String, Object>) dataSource.get("properties");
    all.put("startLinks", List.of(startLink));
    all.putAll(properties);
    dataSource.put("id", id);
    File file = File.createTempFile(id, ".json");
    file.deleteOnExit();
    json.writeValue(file, dataSource);
    return file.getPath();
  }
}
