/*
 * Runs Jython transformation scripts, listed in configuration under five keys, each as a separate
 * java process working in the upgrade home folder. init builds the classpath, checks that the
 * Jython jar and every listed script under transformations exist, and checks the input files in
 * the work folder; in secondary mode the ZooKeeper export and object export files are not
 * required. runTransformations runs the fs scripts, then chains the zk scripts over zk_export.json
 * and the object scripts over overwrite_export.json, moving each chain's last output to
 * zk_import.json or overwrite_import.json. runPostTransformations and
 * runSecondaryModeTransformations run further lists. Every script gets the paths of
 * upgrade.properties and the full ZK dump, and a failure to start or a non-zero exit throws
 * MigratorException.
 */
package com.ixsadex.fusion.migrator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransformationManager {
    private static final Logger LOG = LoggerFactory.getLogger(TransformationManager.class);

    private static final String ZK_TRANS_LIST = "zk.trans.list";
    private static final String FS_TRANS_LIST = "fs.trans.list";
    private static final String OIE_TRANS_LIST = "oie.trans.list";
    private static final String POST_TRANS_LIST = "post.trans.list";
    private static final String SECONDARY_TRANS_LIST = "secondary.trans.list";
    private static final String TRANSFORMATIONS_FOLDER = "transformations";

    private List<String> zkTransformations;
    private List<String> fsTransformations;
    private List<String> oieTransformations;
    private List<String> postTransformations;
    private List<String> secondaryFSTransformations;

    private String upgradeHome;
    private final File workFolder;

    private Path jythonJar;


    private File zkExport;
    private File upgradeProps;

    private File overwriteExport;
    private File fullZkDump;
    private String classpath;

    public TransformationManager(String upgradeHome, File workFolder) {
        this.upgradeHome = upgradeHome;
        this.workFolder = workFolder;
    }

    /**
     * Static, so the jar can be checked before an instance exists; it repeats the first check in
     * init.
     */
    public static void preValidate(String upgradeHome) {
        Path jythonJar = Paths.get(upgradeHome, Main.config.getString("jython.jar"));
        if (!Files.exists(jythonJar)) {
            logErrorAndThrow("Jython jar %s doesn't exist", jythonJar.toString());
        }
    }


    public void init(boolean secondaryMode) {
        // Entries are joined with the platform path separator: ["a.jar","b.jar"] becomes
        // "a.jar:b.jar" on Unix and "a.jar;b.jar" on Windows.
        classpath = String.join(String.valueOf(File.pathSeparatorChar), Main.config.getStringArray("classpath"));

        jythonJar = Paths.get(upgradeHome, Main.config.getString("jython.jar"));
        if (!Files.exists(jythonJar)) {
            logErrorAndThrow("Jython jar %s doesn't exist", jythonJar.toString());
        }

        // The lists are loaded and checked up front, so a missing script fails init before any
        // transformation runs.
        zkTransformations = loadAndVerifyTransformationList(ZK_TRANS_LIST);
        fsTransformations = loadAndVerifyTransformationList(FS_TRANS_LIST);
        oieTransformations = loadAndVerifyTransformationList(OIE_TRANS_LIST);
        postTransformations = loadAndVerifyTransformationList(POST_TRANS_LIST);
        secondaryFSTransformations = loadAndVerifyTransformationList(SECONDARY_TRANS_LIST);

        if (!secondaryMode) {
            zkExport = new File(workFolder, "zk_export.json");
            if (!zkExport.exists()) {
                logErrorAndThrow("Zookeeper export file %s doesn't exist", zkExport.getAbsolutePath());
            }

            overwriteExport = new File(workFolder, "overwrite_export.json");
            if (!overwriteExport.exists()) {
                logErrorAndThrow("Object export file %s doesn't exist", overwriteExport.getAbsolutePath());
            }

        }

        // These two files are required in both modes because every script call passes their paths.
        upgradeProps = new File(workFolder, "upgrade.properties");
        if (!upgradeProps.exists()) {
            logErrorAndThrow("Upgrade property file %s doesn't exist", upgradeProps.getAbsolutePath());
        }

        fullZkDump = new File(workFolder, "zk_full_export.json");
        if (!fullZkDump.exists()) {
            logErrorAndThrow("Full ZK dump file %s doesn't exist", fullZkDump.getAbsolutePath());
        }

    }

    private List<String> loadAndVerifyTransformationList(String propertyName) {
        List<String> transformations = Arrays.asList(Main.config.getStringArray(propertyName));
        for (String transformation : transformations) {
            // Script names are resolved under upgradeHome/transformations, the same place the run
            // methods use.
            Path transformationPath = Paths.get(upgradeHome, TRANSFORMATIONS_FOLDER, transformation);
            if (!Files.exists(transformationPath)) {
                logErrorAndThrow("Transformation file %s doesn't exist", transformationPath.toString());
            }
        }
        return transformations;
    }

    public void runTransformations() {
        LOG.info("Running fs transformations");
        runExternalTransformation(fsTransformations);

        LOG.info("Running zk transformations");
        runInOutTransformations(zkExport, "zk_import.json", zkTransformations);

        LOG.info("Running objects transformations");
        runInOutTransformations(overwriteExport, "overwrite_import.json", oieTransformations);
    }

    /**
     * Scripts run one after another in list order and get no input or output file; the first
     * failure throws and stops the rest.
     */
    private void runExternalTransformation(List<String> transformations) {
        for (String transformation : transformations) {
            LOG.info("Running transformation {}", transformation);
            Path transformationPath = Paths.get(upgradeHome, TRANSFORMATIONS_FOLDER, transformation);

            // The classpath must contain the Jython runtime, because org.python.util.jython is the
            // main class that runs the script.
            ProcessBuilder pb = new ProcessBuilder(
                    "java", "-cp", classpath,
                    "org.python.util.jython",
                    transformationPath.toString(),
                    "--props-file", upgradeProps.getAbsolutePath(),
                    "--full-zk-dump", fullZkDump.getAbsolutePath()
            ).directory(new File(upgradeHome)).redirectErrorStream(true);

            runProcess(pb, transformation);

        }
    }

    private void runInOutTransformations(File exportFile, String importFile, List<String> transformations) {
        String lastOutputFile = exportFile.getAbsolutePath();
        for (String transformation : transformations) {
            LOG.info("Running transformation {}", transformation);
            // The output name comes from the export file, not from the previous output: with
            // /w/zk_export.json and scripts a.py then b.py, a.py writes /w/zk_export_a.json and
            // b.py reads that and writes /w/zk_export_b.json.
            String outputFile = FilenameUtils.removeExtension(exportFile.getAbsolutePath()) + "_" + FilenameUtils.removeExtension(transformation) + ".json";
            Path transformationPath = Paths.get(upgradeHome, TRANSFORMATIONS_FOLDER, transformation);

            ProcessBuilder pb = new ProcessBuilder(
                    "java", "-cp", classpath,
                    "org.python.util.jython", transformationPath.toString(),
                    "--input-file", lastOutputFile,
                    "--output-file", outputFile,
                    "--props-file", upgradeProps.getAbsolutePath(),
                    "--full-zk-dump", fullZkDump.getAbsolutePath()
            ).directory(new File(upgradeHome)).redirectErrorStream(true);

            runProcess(pb, transformation);
            // The next script reads this output, so order in the list decides order of the chain.
            lastOutputFile = outputFile;
        }

        // With an empty list, lastOutputFile is still the export file itself, so the export is
        // renamed to the import name. Files.move without options fails if the target already
        // exists.
        Path finalOutput = new File(workFolder, importFile).toPath();
        try {
            Files.move(new File(lastOutputFile).toPath(), finalOutput);
        } catch (IOException e) {
            logErrorAndThrow("Can't rename %s to %s", e, lastOutputFile, finalOutput.toString());
        }

    }

    private static void runProcess(ProcessBuilder pb, String name) {
        LOG.info("Starting process: " + String.join(" ", pb.command()));
        Process process = null;
        try {
            process = pb.start();
        } catch (IOException e) {
            logErrorAndThrow("Can't start process %s", e, pb.command().stream().collect(Collectors.joining(" ")));
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Output is read to the end before waitFor so the child cannot block on a full pipe.
        reader.lines().forEach(LOG::info);

        try {
            process.waitFor();
        } catch (InterruptedException e) {
            logErrorAndThrow("Error waiting for process %s", e, name);
        }

        if (process.exitValue() != 0) {
            // The message names the script, so a non-zero exit can be traced to one
            // transformation.
            logErrorAndThrow("Process %s finished with %s ", name, String.valueOf(process.exitValue()));
        }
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

    public void runPostTransformations() {
        LOG.info("Running post transformations");
        // Uses the same external-script path as the fs step, with the post.trans.list scripts.
        runExternalTransformation(postTransformations);
    }

    public void runSecondaryModeTransformations() {
        LOG.info("Running secondary fs transformations");
        // Runs the secondary.trans.list scripts, which init checks in both modes.
        runExternalTransformation(secondaryFSTransformations);
    }
}
