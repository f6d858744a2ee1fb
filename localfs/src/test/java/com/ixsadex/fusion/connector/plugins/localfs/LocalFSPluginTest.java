/*
 * Runs the plugin end to end through ExampleHost. Each test writes files under a fresh temp root
 * and writes a config.json with the given properties. It then runs the host on target/classes with
 * that config and a command, either "fetch" or "validate", and checks the emitted items by their
 * "type". In the incremental test, the second fetch depends on what the first fetch kept, since it
 * reports unchanged files as skipped.
 */
package com.ixsadex.fusion.connector.plugins.localfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.stubs.host.ExampleHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plugin as the example host loads it from its descriptor in target/classes.
 */
class LocalFSPluginTest {

  /**
   * A JSON fragment rather than a full object; run swaps ROOT for the quoted root path, and
   * callers append further properties after a comma.
   */
  private static final String PATHS = "\"initialFilePaths\": [ROOT]";

  /**
   * JUnit creates a new directory for each test, so config.json and root never carry over between
   * tests.
   */
  @TempDir
  Path dir;

  private List<Map<String, Object>> run(String properties, String... command) throws Exception {
    Path config = dir.resolve("config.json");
    // For PATHS this yields "properties": {"initialFilePaths": ["<dir>/root"]} inside the
    // connector object.
    Files.writeString(config, "{\"id\": \"docs\", \"pipelineId\": \"default\", \"parserId\": \"default\", "
        + "\"properties\": {" + properties.replace("ROOT", "\"" + dir.resolve("root") + "\"") + "}}");
    // For example, run(PATHS, "fetch") passes ["target/classes", "<dir>/config.json", "fetch"].
    String[] args = new String[command.length + 2];
    args[0] = "target/classes";
    args[1] = config.toString();
    System.arraycopy(command, 0, args, 2, command.length);
    return ExampleHost.run(args);
  }

  private Path file(String path, String content) throws Exception {
    Path file = dir.resolve("root").resolve(path);
    // Parent directories are created first, so nested paths such as "sub/b.txt" work.
    Files.createDirectories(file.getParent());
    return Files.writeString(file, content);
  }

  /**
   * Keys by the last element of the id, so ".../root/sub/b.txt" becomes "b.txt". toMap throws on
   * two items with the same name and type, which is why every test uses distinct file names.
   */
  private static Map<String, Map<String, Object>> byId(List<Map<String, Object>> items, String type) {
    return items.stream().filter(item -> type.equals(item.get("type")))
        .collect(Collectors.toMap(item -> Path.of((String) item.get("id")).getFileName().toString(), item -> item));
  }

  @SuppressWarnings("unchecked")
  @Test
  void fetchEmitsDocumentsContentAndMetadata() throws Exception {
    file("a.txt", "alpha");
    file("sub/b.txt", "beta");

    // With includeDirectories the directories are emitted as "document" items, checked at the end
    // of this test.
    List<Map<String, Object>> items = run(PATHS + ", \"includeDirectories\": true", "fetch");

    Map<String, Map<String, Object>> contents = byId(items, "content");
    // Content arrives Base64 encoded.
    assertEquals("alpha", new String(Base64.getDecoder().decode((String) contents.get("a.txt").get("content"))));
    assertEquals("beta", new String(Base64.getDecoder().decode((String) contents.get("b.txt").get("content"))));
    Map<String, Object> metadata = (Map<String, Object>) contents.get("b.txt").get("metadata");
    assertEquals(1L, metadata.get("fetchCounter"));
    // "beta" is 4 bytes, and fetchCounter is 1 on the first fetch.
    assertEquals(4L, metadata.get("length"));
    assertTrue(metadata.containsKey("lastModified") && metadata.containsKey("owner"));
    assertEquals(metadata, contents.get("b.txt").get("fields"));
    assertEquals(List.of("root", "sub"), byId(items, "document").keySet().stream().sorted().toList());
  }

  @Test
  void secondFetchEmitsTheChangedFileAndDeletesTheRemovedOne() throws Exception {
    Path changed = file("changed.txt", "old");
    Path removed = file("removed.txt", "gone soon");
    file("same.txt", "same");
    run(PATHS, "fetch");

    Files.writeString(changed, "new");
    // Pushing the time 5 seconds ahead makes the change visible even if the write lands on the
    // same timestamp the first fetch recorded.
    Files.setLastModifiedTime(changed, FileTime.fromMillis(Files.getLastModifiedTime(changed).toMillis() + 5000));
    Files.delete(removed);
    List<Map<String, Object>> items = run(PATHS, "fetch");

    assertEquals(List.of("changed.txt"), List.copyOf(byId(items, "content").keySet()));
    assertEquals(List.of("removed.txt"), List.copyOf(byId(items, "delete").keySet()));
    assertEquals(List.of("not-modified"), byId(items, "skip").get("same.txt").get("conditions"));
  }

  @Test
  void limitsSkipWhatTheyShould() throws Exception {
    file("ok.txt", "ok");
    file("big.txt", "far too large for the limit");
    file("app.log", "log");
    file("one/two/deep.txt", "deep");

    // "far too large for the limit" is 27 bytes, over the 10-byte limit, while "ok" is 2. The Java
    // escapes leave JSON ".*\\.log", so the regex is .*\.log. With maxDepth 1, "one" passes but
    // "two" is rejected, and deep.txt below it is never emitted as content.
    List<Map<String, Object>> items = run(PATHS + ", \"sizeLimitProperties\": {\"maxSizeBytes\": 10}, "
        + "\"namePatternConfig\": {\"exclusiveRegexes\": [\".*\\\\.log\"]}, \"depthLimitConfig\": {\"maxDepth\": 1}", "fetch");

    assertEquals(List.of("ok.txt"), List.copyOf(byId(items, "content").keySet()));
    Map<String, Map<String, Object>> skips = byId(items, "skip");
    assertEquals(List.of("too-large"), skips.get("big.txt").get("conditions"));
    assertEquals(List.of("excluded-by-regex"), skips.get("app.log").get("conditions"));
    assertEquals(List.of("too-deep"), skips.get("two").get("conditions"));
  }

  @Test
  void depthCountsFromARelativeInitialPath() throws Exception {
    file("a.txt", "a");
    // A relative path from the working directory to root; a.txt must still count as depth 1 and
    // pass maxDepth 1.
    String relative = Path.of("").toAbsolutePath().relativize(dir.resolve("root")).toString();
    List<Map<String, Object>> items = run("\"initialFilePaths\": [\"" + relative + "\"], \"depthLimitConfig\": {\"maxDepth\": 1}", "fetch");
    assertEquals(List.of("a.txt"), List.copyOf(byId(items, "content").keySet()));
  }

  @Test
  void validateRejectsABadConfig() throws Exception {
    file("a.txt", "a");
    assertEquals("valid", run(PATHS, "validate").get(0).get("type"));

    // Each of the two bad properties yields exactly one error, identified by its property path;
    // the set ignores order.
    List<Map<String, Object>> errors = run("\"initialFilePaths\": [], \"addFileMetadata\": \"yes\"", "validate");
    assertEquals(Set.of("properties.initialFilePaths", "properties.addFileMetadata"),
        errors.stream().map(error -> error.get("id")).collect(Collectors.toSet()));
  }
}
