// Stand-in for an installed home and its running services (ZooKeeper from Curator's TestingServer, the objects API), as the migrator reads them.
package com.ixsadex.stubs.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.stubs.objects.ObjectsServer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;

/**
 * Writes a home: fusion.build, conf/fusion.properties (the agent's settings, pointing at the services started here)
 * and apps/ixsadex-agent.jar. The old home also gets the sample ZooKeeper nodes and objects (resources under
 * sample/) and the upgrade folder var/upgrade: upgrade.properties, its transformations and the Jython jar.
 */
public class SampleInstallation implements AutoCloseable {
    private static final List<String> UPGRADE_FILES = Arrays.asList("upgrade.properties", "transformations/replace_version.py", "transformations/list_dump.py");

    public final Path home;
    public final TestingServer zookeeper;
    public final ObjectsServer api;

    public SampleInstallation(Path home, String version, boolean old) throws Exception {
        this.home = home;
        zookeeper = new TestingServer();
        api = new ObjectsServer(0, old ? resource("objects.json") : null);
        Files.createDirectories(home.resolve("conf"));
        Files.writeString(home.resolve("fusion.build"), "fusion.version=" + version + "\n");
        Files.writeString(home.resolve("conf").resolve("fusion.properties"), String.join("\n",
            "services=zookeeper,solr,api,connectors",
            "ui.zk.connect=" + zookeeper.getConnectString(),
            "ui.zk.namespace=lwfusion/proxy",
            "ui.solrZk.connect=" + zookeeper.getConnectString(),
            "api.address=127.0.0.1",
            "api.port=" + api.getPort()) + "\n");
        writeAgentJar(home.resolve("apps").resolve("ixsadex-agent.jar"));
        if (old) {
            seedZooKeeper();
            Path upgrade = home.resolve("var").resolve("upgrade");
            for (String name : UPGRADE_FILES) {
                Files.createDirectories(upgrade.resolve(name).getParent());
                Files.copy(resource(name), upgrade.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.createDirectories(upgrade.resolve("lib"));
            Files.createSymbolicLink(upgrade.resolve("lib").resolve("jython-standalone.jar"), codeSource(Class.forName("org.python.util.jython", false, getClass().getClassLoader())));
        }
    }

    /**
     * A jar holding only a manifest that starts Agent from where its class was loaded.
     */
    private static void writeAgentJar(Path jar) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Agent.class.getName());
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, codeSource(Agent.class).toUri().toString());
        Files.createDirectories(jar.getParent());
        new JarOutputStream(Files.newOutputStream(jar), manifest).close();
    }

    /**
     * One node a line: {"path":..,"data":..,"isUTF8":..}, data in Base64 when isUTF8 is false.
     */
    private void seedZooKeeper() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        try (CuratorFramework client = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100));
             BufferedReader lines = new BufferedReader(new InputStreamReader(resource("zookeeper.json"), StandardCharsets.UTF_8))) {
            client.start();
            for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                JsonNode node = mapper.readTree(line);
                String data = node.get("data").asText();
                client.create().creatingParentsIfNeeded().forPath(node.get("path").asText(),
                    node.get("isUTF8").asBoolean() ? data.getBytes(StandardCharsets.UTF_8) : Base64.getDecoder().decode(data));
            }
        }
    }

    private static InputStream resource(String name) {
        return SampleInstallation.class.getResourceAsStream("/sample/" + name);
    }

    private static Path codeSource(Class<?> type) throws Exception {
        return Paths.get(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    @Override
    public void close() throws Exception {
        api.close();
        zookeeper.close();
    }

    /**
     * Usage: SampleInstallation FOLDER COMMAND...: writes FOLDER/old (version 4.2.0, with the sample data) and
     * FOLDER/new (version 5.0.0, empty), starts their services, runs COMMAND and exits with its status.
     */
    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args[0]);
        int status;
        try (SampleInstallation oldHome = new SampleInstallation(folder.resolve("old"), "4.2.0", true);
             SampleInstallation newHome = new SampleInstallation(folder.resolve("new"), "5.0.0", false)) {
            status = new ProcessBuilder(Arrays.copyOfRange(args, 1, args.length)).inheritIO().start().waitFor();
        }
        System.exit(status);
    }
}
