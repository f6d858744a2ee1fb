// Stand-in for the installation's agent (apps/ixsadex-agent.jar), the host program that the migrator runs with java -jar.
package com.ixsadex.stubs.agent;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Reads the home's settings, conf/fusion.properties, from FUSION_HOME (else the current folder):
 * - config SERVICE prints that service's settings (keys under "SERVICE.") as JSON, nested at each dot;
 * - status prints "NAME is running" or "NAME is not running" for each service in the setting "services";
 * - start|stop [--no-agent] NAME... mark the named services running or stopped in var/run. The services
 *   themselves (ZooKeeper, objects API) are started beside the home by SampleInstallation.
 */
public class Agent {

    public static void main(String[] args) throws IOException {
        Path home = Paths.get(System.getenv().getOrDefault("FUSION_HOME", "."));
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(home.resolve("conf").resolve("fusion.properties"))) {
            settings.load(reader);
        }
        Path run = home.resolve("var").resolve("run");
        switch (args.length == 0 ? "" : args[0]) {
            case "config":
                Map<String, Object> config = new TreeMap<>();
                settings.stringPropertyNames().stream().filter(key -> key.startsWith(args[1] + "."))
                    .forEach(key -> put(config, key.substring(args[1].length() + 1), settings.getProperty(key)));
                System.out.println(json(config));
                break;
            case "status":
                for (String service : settings.getProperty("services").split(",")) {
                    System.out.println(service + (Files.exists(run.resolve(service)) ? " is running" : " is not running"));
                }
                break;
            case "start":
            case "stop":
                Files.createDirectories(run);
                for (String service : Arrays.copyOfRange(args, 1, args.length)) {
                    if (service.startsWith("--")) {
                        continue;
                    }
                    if (args[0].equals("start")) {
                        Files.write(run.resolve(service), new byte[0]);
                    } else {
                        Files.deleteIfExists(run.resolve(service));
                    }
                    System.out.println(service + (args[0].equals("start") ? " started" : " stopped"));
                }
                break;
            default:
                System.err.println("Usage: config SERVICE | status | start|stop [--no-agent] SERVICE...");
                System.exit(1);
        }
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> config, String key, String value) {
        int dot = key.indexOf('.');
        if (dot < 0) {
            config.put(key, value);
        } else {
            put((Map<String, Object>) config.computeIfAbsent(key.substring(0, dot), k -> new TreeMap<>()), key.substring(dot + 1), value);
        }
    }

    /**
     * Whole numbers are written as JSON numbers, other values as strings.
     */
    @SuppressWarnings("unchecked")
    private static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            ((Map<String, Object>) value).forEach((key, v) -> sb.append(sb.length() > 1 ? "," : "").append('"').append(key).append("\":").append(json(v)));
            return sb.append('}').toString();
        }
        String text = (String) value;
        return text.matches("-?\\d+") ? text : '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
