/*
 * Exercises the migrator's command line by launching Main in a child JVM with the current
 * classpath and java binary. The two SampleInstallation homes are built once for the whole class,
 * an old one at 4.2.0 and a new one at 5.0.0, and are never reset between tests. Each test checks
 * the exit status and the merged output. Some also read ZooKeeper on the new home through Curator,
 * or read files in the old home's var/upgrade/tmp work directory.
 */
package com.ixsadex.fusion.migrator;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.stubs.agent.SampleInstallation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Main in a child JVM (it ends with System.exit on errors) on a sample old home and an empty new one.
 */
class MainTest {
    @TempDir
    static Path folder;
    private static SampleInstallation oldHome;
    private static SampleInstallation newHome;

    @BeforeAll
    static void startHomes() throws Exception {
        oldHome = new SampleInstallation(folder.resolve("old"), "4.2.0", true);
        newHome = new SampleInstallation(folder.resolve("new"), "5.0.0", false);
    }

    @AfterAll
    static void stopHomes() throws Exception {
        oldHome.close();
        newHome.close();
    }

    @Test
    void fullRunMovesZooKeeperNodesAndObjectsThroughTheTransformations() throws Exception {
        migrate(0);

        // RetryOneTime(100) retries a failed operation once after 100 ms, and try-with-resources
        // closes the client.
        try (CuratorFramework zk = CuratorFrameworkFactory.newClient(newHome.zookeeper.getConnectString(), new RetryOneTime(100))) {
            zk.start();
            assertEquals("{\"version\":\"5.0.0\"}", new String(zk.getData().forPath("/lwfusion/core/config"), UTF_8));
            // Binary data must survive byte for byte, including negative byte values.
            assertArrayEquals(new byte[] {0, -1, 1}, zk.getData().forPath("/lwfusion/core/blob"));
            assertNull(zk.checkExists().forPath("/lwfusion/core/locks"));
        }
        // Both collections appear in the export with their version raised to 5.0.0.
        assertEquals("{\"objects\":{\"collections\":[{\"id\":\"docs\",\"version\":\"5.0.0\"},{\"id\":\"news\",\"version\":\"5.0.0\"}]}}",
            Files.readString(work().resolve("test_export.json")));
    }

    @Test
    void secondaryModeAndStep7RunOnlyTheSecondaryTransformations() throws Exception {
        // With -s only the full dump is written; the plain and overwrite exports must be absent.
        assertTrue(migrate(0, "-s").contains("8 znodes in the dump of " + oldHome.home));
        assertTrue(Files.exists(work().resolve("zk_full_export.json")));
        assertFalse(Files.exists(work().resolve("zk_export.json")));
        assertFalse(Files.exists(work().resolve("overwrite_export.json")));

        assertTrue(migrate(0, "-7").contains("Step 7 finished successfully"));
    }

    @Test
    void missingFromOptionPrintsHelp() throws Exception {
        // Without -f, Main prints its usage and still exits 0.
        assertTrue(java(0, "-t", newHome.home.toString(), "-p", "upgrade.properties").contains("usage: " + Main.class.getName()));
    }

    @Test
    void missingPropertiesFileExitsWithError() throws Exception {
        // The properties path is resolved against var/upgrade, the parent of the work directory.
        assertTrue(java(1, "-f", oldHome.home.toString(), "-t", newHome.home.toString(), "-p", "missing.properties")
            .contains("Upgrade properties file " + work().getParent().resolve("missing.properties") + " doesn't exist"));
    }

    private static Path work() {
        return oldHome.home.resolve("var/upgrade/tmp");
    }

    private static String migrate(int status, String... flags) throws Exception {
        // The standard -f, -t and -p options come first, then any extra flags.
        List<String> args = new ArrayList<>(List.of("-f", oldHome.home.toString(), "-t", newHome.home.toString(), "-p", "upgrade.properties"));
        args.addAll(List.of(flags));
        return java(status, args.toArray(new String[0]));
    }

    private static String java(int status, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(List.of(args));
        // Stderr is merged into stdout so error messages appear in the returned text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor so the child never blocks on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), UTF_8);
        // The output is the assertion message, so a wrong status shows what Main printed.
        assertEquals(status, process.waitFor(), output);
        return output;
    }
}
