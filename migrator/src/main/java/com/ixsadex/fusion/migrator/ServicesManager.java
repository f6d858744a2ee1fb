/*
 * Runs a Fusion agent jar as external java processes to inspect the installation under fusionHome
 * and to start and stop its services. init must be called first: it sets the agent jar path, reads
 * the version from the build file, and asks the agent for the "ui" and "api" configuration as
 * JSON. From these it derives the ZooKeeper connect string, the chroot, the Solr ZK connect
 * string, the API port and the address, and gathers them into propsToSave under keys that end with
 * the constructor's suffix. startZK first runs "status" and throws if any service is still up;
 * stopAll and startRestOfServices stop or start the other services. saveProperties merges the
 * gathered values into a JSON map file.
 */
package com.ixsadex.fusion.migrator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServicesManager {
    private static final Logger LOG = LoggerFactory.getLogger(ServicesManager.class);

    private static final String FUSION_BUILD = "fusion.build";
    private static final String FUSION_VERSION = "fusion.version";

    private static final String START = "start";
    private static final String STOP = "stop";
    private static final String NO_AGENT = "--no-agent";

    private static final String ZOOKEEPER = "zookeeper";
    private static final String SOLR = "solr";
    private static final String API = "api";
    private static final String CONNECTORS = "connectors";

    private static final String JAVA = "java";

    private static final String JAR = "-jar";


    private static final String JANSI_WARN = "WARN Unable to instantiate org.fusesource.jansi.WindowsAnsiOutputStream";
    /**
     * Only on Windows are lines containing the jansi warning dropped; on other systems every line
     * passes.
     */
    private static final Predicate<String> NOT_JANSI_WARN = line -> !SystemUtils.IS_OS_WINDOWS || !line.contains(JANSI_WARN);


    private final String fusionHome;
    private final String suffix;
    private String fusionVersion;
    /**
     * Filled by init; with suffix "old", the ZooKeeper connect string is stored as
     * "zk.connect.old", while "os.windows" carries no suffix.
     */
    private Map<String, String> propsToSave = new HashMap<>();

    private String zkConnect;
    private String chRoot;

    private String oldAgentJar;
    private String apiPort;
    private String apiAddress;


    public ServicesManager(String fusionHome, String suffix) {
        this.fusionHome = fusionHome;
        this.suffix = suffix;
    }


    public void init() {
        if (!Files.isDirectory(Paths.get(fusionHome))) {
            logErrorAndThrow("Fusion folder %s folder doesn't exist", fusionHome);
        }

        // Every agent call in this class runs this jar, so no method that starts a process works
        // before init sets it.
        oldAgentJar = Paths.get(fusionHome, "apps", "ixsadex-agent.jar").toString();

        fusionVersion = getFusionVersion(fusionHome);

        JsonNode fusionProps = loadFusionProps("ui");
        String solrZkConnect;
        try {
            // A missing "zk" or "connect" node makes get return null, and the NullPointerException
            // lands in the catch below.
            zkConnect = fusionProps.get("zk").get("connect").textValue();
            String proxyNamespace = fusionProps.get("zk").get("namespace").textValue();
            // The last six characters (the length of "/proxy") are cut off without checking what
            // they are, and a slash is added in front: "abc/proxy" becomes "/abc". A namespace
            // shorter than six characters throws, and the catch below reports it.
            chRoot = "/" + proxyNamespace.substring(0, proxyNamespace.length() - "/proxy".length());

            // asText turns non-text nodes into strings, whereas textValue returns null for them.
            solrZkConnect = fusionProps.get("solrZk").get("connect").asText();
        } catch (Exception e) {
            logErrorAndThrow("Can't parse fusion properties", e);
            // Unreachable because logErrorAndThrow always throws; it satisfies definite assignment
            // of solrZkConnect.
            return;
        }


        propsToSave.put("fusion.version." + suffix, fusionVersion);
        propsToSave.put("zk.connect." + suffix, zkConnect);
        propsToSave.put("chroot." + suffix, chRoot);
        propsToSave.put("solr.zk.connect." + suffix, solrZkConnect);
        propsToSave.put("os.windows", String.valueOf(SystemUtils.IS_OS_WINDOWS));

        fusionProps = loadFusionProps("api");
        try {
            // intValue returns 0 for a non-numeric node, so a port given as text would be saved as
            // "0"; a missing "port" node throws instead and is caught.
            apiPort = String.valueOf(fusionProps.get("port").intValue());
            apiAddress = fusionProps.get("address").textValue();
        } catch (Exception e) {
            logErrorAndThrow("Can't parse fusion properties", e);
            return;
        }

        propsToSave.put("api.port." + suffix, apiPort);
        propsToSave.put("api.address." + suffix, apiAddress);
    }


    public void startZK() {
        // Runs "status" and throws on the first line that doesn't report a stopped service, so
        // ZooKeeper is never started alongside running services.
        checkFusionNotRunning();

        runAgentCommand(Arrays.asList(START, NO_AGENT, ZOOKEEPER));
    }


    public void stopAll() {
        runAgentCommand(Arrays.asList(STOP, NO_AGENT, ZOOKEEPER, SOLR, API, CONNECTORS));
    }

    public void startRestOfServices() {
        runAgentCommand(Arrays.asList(START, NO_AGENT, SOLR, API, CONNECTORS));
    }


    public String getFusionVersion() {
        return fusionVersion;
    }

    public String getZkConnect() {
        return zkConnect;
    }


    /**
     * The file must load as Java properties and contain a non-empty fusion.version; otherwise it
     * throws.
     */
    private static String getFusionVersion(String fusionHome) {
        File fusionBuildPropFile = new File(fusionHome, FUSION_BUILD);
        Properties fusionBuildProps = new Properties();
        try (FileInputStream in = new FileInputStream(fusionBuildPropFile)) {
            fusionBuildProps.load(in);
        } catch (IOException e) {
            logErrorAndThrow("Fusion %s file doesn't exist", e, fusionBuildPropFile.getAbsolutePath());
        }
        String version = fusionBuildProps.getProperty(FUSION_VERSION);
        if (Strings.isNullOrEmpty(version)) {
            logErrorAndThrow("Fusion %s file doesn't have %s property", fusionBuildPropFile.getAbsolutePath(), FUSION_VERSION);
        }
        return version;
    }


    private JsonNode loadFusionProps(String service) {
        LOG.info("Loading {} properties", service);
        // stderr is merged into stdout, so anything the agent writes to stderr reaches the JSON
        // parser; that is why the jansi warning is filtered out below.
        ProcessBuilder pb = new ProcessBuilder(JAVA, JAR, oldAgentJar, "config", service).directory(new File(fusionHome)).redirectErrorStream(true);
        pb.environment().put("FUSION_HOME", fusionHome);

        Process process = startProcess(pb);

        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

        StringJoiner sj = new StringJoiner(System.getProperty("line.separator"));

        // Reads to the end of the output before parsing, joining lines with the platform line
        // separator.
        reader.lines().filter(NOT_JANSI_WARN).forEach(sj::add);

        ObjectMapper mapper = new ObjectMapper();
        JsonNode fusionProps;
        try {
            fusionProps = mapper.readValue(sj.toString(), JsonNode.class);
        } catch (IOException e) {
            logErrorAndThrow("Can't parse properties %s", e, sj.toString());
            return null;
        }

        // The exit code is checked only after a successful parse, and a non-zero code throws even
        // though valid JSON was read.
        finishProcess(process);
        LOG.debug(fusionProps.toString());
        return fusionProps;
    }

    private void runAgentCommand(List<String> commands) {
        List<String> allCommands = new LinkedList<>(Arrays.asList(JAVA, JAR, oldAgentJar));
        allCommands.addAll(commands);
        ProcessBuilder pb = new ProcessBuilder(allCommands).directory(new File(fusionHome)).redirectErrorStream(true);
        pb.environment().put("FUSION_HOME", fusionHome);
        Process process = startProcess(pb);

        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Draining all output before finishProcess keeps the child from blocking on a full pipe.
        reader.lines().forEach(LOG::info);

        finishProcess(process);
    }

    private void checkNotRunningLine(String line) {
        LOG.info(line);
        // Each line must end with one of these two phrases; any other line, including an empty
        // one, aborts with an error.
        if (!(line.endsWith("is not running") || line.endsWith("is stopped"))) {
            logErrorAndThrow("Some Fusion services are still running: %s", line);
        }
    }

    private void checkFusionNotRunning() {
        ProcessBuilder pb = new ProcessBuilder(JAVA, JAR, oldAgentJar, "status").directory(new File(fusionHome)).redirectErrorStream(true);
        pb.environment().put("FUSION_HOME", fusionHome);

        Process process = startProcess(pb);

        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        reader.lines().filter(NOT_JANSI_WARN).forEach(this::checkNotRunningLine);

        finishProcess(process);
    }

    private void finishProcess(Process process) {
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            logErrorAndThrow("Error waiting for agent process", e);
        }

        // exitValue is read only after waitFor returns, so the process has already ended.
        if (process.exitValue() != 0) {
            logErrorAndThrow("Agent process finished with %s ", String.valueOf(process.exitValue()));
        }
    }

    private static Process startProcess(ProcessBuilder pb) {
        LOG.info("Starting process: {}", String.join(" ", pb.command()));
        Process process = null;
        try {
            process = pb.start();
        } catch (IOException e) {
            // logErrorAndThrow always throws, so the null initial value is never returned.
            logErrorAndThrow("Can't start process %s", e, pb.command().stream().collect(Collectors.joining(" ")));
        }
        return process;
    }

    private static void logErrorAndThrow(String patterns, String... arguments) {
        logErrorAndThrow(patterns, null, arguments);
    }

    private static void logErrorAndThrow(String patterns, Exception cause, String... arguments) {
        String message = String.format(patterns, (Object[]) arguments);
        if (cause != null) {
            LOG.error(message, cause);
        } else {
            LOG.error(message);
        }

        throw new MigratorException(message);
    }


    /**
     * The file must already hold a JSON object. Keys it already has are kept, keys gathered by
     * init replace entries with the same name, and the merged map is written back over the file in
     * UTF-8.
     */
    public void saveProperties(File file) {
        ObjectMapper mapper = new ObjectMapper();
        Map<String, String> properties;
        try {
            properties = mapper.readValue(file, Map.class);
        } catch (IOException e) {
            logErrorAndThrow("Error reading properties file %s", e, file.toString());
            return;
        }

        properties.putAll(propsToSave);

        // FileOutputStream truncates the file, which is safe only because it was read fully above.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {

            writer.write(mapper.writeValueAsString(properties));
        } catch (IOException e) {
            logErrorAndThrow("Error writing properties to file %s", e, file.getAbsolutePath());
        }
    }

    public String getChRoot() {
        return chRoot;
    }

    public String getApiPort() {
        return apiPort;
    }

    public String getApiAddress() {
        return apiAddress;
    }
}
