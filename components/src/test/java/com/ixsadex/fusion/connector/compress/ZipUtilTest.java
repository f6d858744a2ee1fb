/*
 * Splits a folder into a zip archive of 64 KiB parts and checks that extracting it gives back the
 * same bytes.
 */
package com.ixsadex.fusion.connector.compress;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipUtilTest {

  @Test
  void splitsAndExtractsAFolder(@TempDir Path tmp) throws Exception {
    // Random bytes from a fixed seed barely compress, so 200,000 bytes need four 65,536-byte
    // parts: three full ones and a remainder.
    byte[] data = new byte[200_000];
    new Random(1).nextBytes(data);
    Files.createDirectories(tmp.resolve("dump"));
    Files.write(tmp.resolve("dump/export.bin"), data);
    File zip = tmp.resolve("dump.zip").toFile();

    List<File> parts = ZipUtil.createSplitZipFileFromFolder(zip, tmp.resolve("dump").toFile(), 65536);

    assertEquals(4, parts.size());
    assertTrue(ZipUtil.isSplitArchive(zip));
    ZipUtil.unzipFile(zip, tmp.resolve("out").toFile());
    // The folder's own name is kept as the top entry of the archive.
    assertArrayEquals(data, Files.readAllBytes(tmp.resolve("out/dump/export.bin")));
  }
}
