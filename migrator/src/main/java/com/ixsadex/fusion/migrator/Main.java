/*
 * Migrates data from an old installation to a new one, driven by three required options: the old
 * home, the new home and a properties file name. If one of seven numbered step flags is given,
 * only that step runs. Steps go through initStep, which keeps the work folder under <old
 * home>/var/upgrade/tmp so that later steps can read what earlier ones wrote. Without a step flag,
 * main wipes and recreates that folder, then exports from the old side, runs the transformations
 * and imports into the new side. In secondary mode it exports only ZooKeeper data and runs
 * secondary transformations, with no import.
 */
package com.ixsadex.fusion.migrator;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.ixsadex.fusion.migrator.zookeeper.ZKImportExportComponent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
    private static final Logger LOG = LoggerFactory.getLogger(Main.class);

    /**
     * Keys of the JSON object that createPropsFile writes, holding the old and new home paths.
     */
    public static final String FUSION_HOME_OLD_PROPERTY = "fusion.home.old";
    public static final String FUSION_HOME_NEW_PROPERTY = "fusion.home.new";

    private static final String HELP = "help";

    /**
     * Long option names. For a step flag, checkSpecialMode returns one of these, and the switch in
     * main matches on it.
     */
    private static final String OLD_FUSION = "from";
    private static final String NEW_FUSION = "to";
    private static final String PROPERTIES = "properties";
    private static final String SECONDARY_MODE = "secondary";

    private static final String OBJECT_EXPORT = "oexport";
    private static final String ZK_EXPORT = "zkexport";

    private static final String TRANS = "trans";
    private static final String POST_TRANS = "posttrans";

    private static final String OBJECT_IMPORT = "oimport";
    private static final String ZK_IMPORT = "zkimport";
    private static final String FS_SEC_TRANS = "fssectrans";

    private static final String VAR_FOLDER = "var";
    private static final String UPGRADE_FOLDER = "upgrade";

    private static final String WORK_FOLDER = "tmp";

    /**
     * Name of the JSON properties file in the work folder. createPropsFile creates it, and each
     * ServicesManager then saves its properties into it.
     */
    public static final String PROPERTY_FILE = "upgrade.properties";
    public static final String ZK_EXPORT_FILE = "zk_export.json";
    public static final String ZK_FULL_EXPORT_FILE = "zk_full_export.json";
    public static final String ZK_IMPORT_FILE = "zk_import.json";
    public static final String OVERWRITE_EXPORT_FILE = "overwrite_export.json";
    public static final String OVERWRITE_IMPORT_FILE = "overwrite_import.json";
    public static final String TEST_EXPORT_FILE = "test_export.json";

    /**
     * Assigned by loadProperties. Reading a missing key throws, and comma-separated values are
     * split into lists.
     */
    public static Configuration config;

    /**
     * Set in main and initStep and read by the step methods. The full run in main uses its own
     * local upgradeHome and workFolder instead of the upgradeHome and workFolder fields.
     */
    private static String oldFusionHome;
    private static String propertiesFileName;
    private static Path upgradeHome;
    private static File workFolder;
    private static String newFusionHome;

    public static void main(String[] args) throws Exception {
        final CommandLineParser parser = new DefaultParser();

        final Options options = new Options();

        // A missing required option makes parse throw, so even a plain -h without these three
        // options goes to the catch branch.
        final Option oldFusionOption = Option.builder("f").hasArg().required().desc("Old Fusion home").longOpt(OLD_FUSION).build();
        final Option newFusionOption = Option.builder("t").hasArg().required().desc("New Fusion home").longOpt(NEW_FUSION).build();
        final Option propertiesOption = Option.builder("p").hasArg().required().desc("Upgrade properties").longOpt(PROPERTIES).build();
        final Option secondaryModeOption = Option.builder("s").desc("Secondary mode").longOpt(SECONDARY_MODE).build();

        // The seven step flags, whose digit short names match the step numbers they log. At most
        // one of them may be given at a time.
        final List<Option> specialOptions = new LinkedList<>();

        final Option objectExport = Option.builder("1").desc("Object export").longOpt(OBJECT_EXPORT).build();
        specialOptions.add(objectExport);

        final Option zkExport = Option.builder("2").desc("ZK export").longOpt(ZK_EXPORT).build();
        specialOptions.add(zkExport);

        final Option trans = Option.builder("3").desc("Transformations").longOpt(TRANS).build();
        specialOptions.add(trans);

        final Option zkImport = Option.builder("4").desc("ZK import").longOpt(ZK_IMPORT).build();
        specialOptions.add(zkImport);

        final Option postTrans = Option.builder("5").desc("Post transformations").longOpt(POST_TRANS).build();
        specialOptions.add(postTrans);

        final Option objectImport = Option.builder("6").desc("Objects import").longOpt(OBJECT_IMPORT).build();
        specialOptions.add(objectImport);

        final Option fsSecTrans = Option.builder("7").desc("FS secondary transformations").longOpt(FS_SEC_TRANS).build();
        specialOptions.add(fsSecTrans);

        options.addOption(oldFusionOption);
        options.addOption(newFusionOption);
        options.addOption(propertiesOption);
        options.addOption(secondaryModeOption);
        options.addOption(objectExport);
        options.addOption(zkExport);
        options.addOption(trans);
        options.addOption(zkImport);
        options.addOption(postTrans);
        options.addOption(objectImport);
        options.addOption(fsSecTrans);
        options.addOption(new Option("h", "help", false, "bring up this help page"));

        final CommandLine line;
        try {
            line = parser.parse(options, args);
        } catch (ParseException e) {
            printHelp(options);

            // Exit code 0 even for bad input. The return after System.exit lets the compiler treat
            // line as definitely assigned.
            System.exit(0);
            return;
        }

        if (line.hasOption(HELP)) {
            printHelp(options);
            System.exit(0);
        }

        oldFusionHome = line.getOptionValue(OLD_FUSION);
        newFusionHome = line.getOptionValue(NEW_FUSION);
        propertiesFileName = line.getOptionValue(PROPERTIES);

        if (oldFusionHome == null || newFusionHome == null || propertiesFileName == null) {
            printHelp(options);

            System.exit(1);
        }

        // With no step flag, checkSpecialMode returns "none", which matches no case, so control
        // falls through to the full run. Each case returns, so a step never reaches the full run,
        // and the secondary flag is ignored for steps.
        switch (checkSpecialMode(line, specialOptions)) {
            case OBJECT_EXPORT:
                objectExport();
                return;

            case ZK_EXPORT:
                zkExport();
                return;

            case TRANS:
                trans();
                return;

            case ZK_IMPORT:
                zkImport();
                return;

            case POST_TRANS:
                postTrans();
                return;

            case OBJECT_IMPORT:
                objectImport();
                return;

            case FS_SEC_TRANS:
                fsSecTrans();
                return;
        }

        final boolean secondaryMode = line.hasOption(SECONDARY_MODE);

        // The properties file and the work folder both live under <old home>/var/upgrade, so that
        // folder has to exist first.
        final Path upgradeHome = Paths.get(oldFusionHome, VAR_FOLDER, UPGRADE_FOLDER);
        if (!Files.isDirectory(upgradeHome)) {
            logErrorAndExit("Upgrade folder %s doesn't exist", upgradeHome.toString());
        }

        loadProperties(propertiesFileName, upgradeHome);

        // Unlike initStep, the full run deletes any previous work folder so that no earlier output
        // is mixed in. mkdir is enough because its parent was checked above.
        final File workFolder = new File(upgradeHome.toString(), WORK_FOLDER);
        if (workFolder.exists()) {
            LOG.info("Deleting previous run work folder {}", workFolder.getAbsolutePath());
            FileUtils.deleteDirectory(workFolder);
        }
        LOG.info("Creating work folder {}", workFolder.getAbsolutePath());

        if (!workFolder.mkdir()) {
            logErrorAndExit("Can't create upgrade work folder %s", workFolder.getAbsolutePath());
        }

        // Only messages logged from here on reach migrator.log in the fresh work folder.
        initLogFile(workFolder.getAbsolutePath());

        // The file starts with the two home paths. The old manager and then the new one are
        // initialised and save their properties into it before any export happens.
        final File propsFile = new File(workFolder, PROPERTY_FILE);
        createPropsFile(oldFusionHome, newFusionHome, propsFile);

        LOG.info("Verifying Fusion properties");

        final ServicesManager oldServicesManager = new ServicesManager(oldFusionHome, "old");
        oldServicesManager.init();

        LOG.info("Adding old fusion properties to file");
        oldServicesManager.saveProperties(propsFile);

        final ServicesManager newServicesManager = new ServicesManager(newFusionHome, "new");
        newServicesManager.init();

        LOG.info("Adding new fusion properties to file");
        newServicesManager.saveProperties(propsFile);

        // Runs before any service is started or any data is exported.
        TransformationManager.preValidate(upgradeHome.toString());

        LOG.info("Upgrading from {} to {}", oldServicesManager.getFusionVersion(), newServicesManager.getFusionVersion());

        LOG.info("ZK connect : {}", oldServicesManager.getZkConnect());

        // In secondary mode allServices is false, so only ZooKeeper data is exported and the
        // remaining old services are never started.
        exportData(workFolder, oldServicesManager, !secondaryMode);

        final TransformationManager transformationManager = new TransformationManager(upgradeHome.toString(), workFolder);
        transformationManager.init(secondaryMode);

        // Secondary mode stops after its transformations. The normal path transforms and then
        // hands the work folder to importData.
        if (secondaryMode) {
            LOG.info("Running Migrator in SECONDARY mode!");

            transformationManager.runSecondaryModeTransformations();
        } else {
            transformationManager.runTransformations();

            importData(workFolder, newServicesManager, transformationManager);
        }
    }

    /**
     * Step 6 reads the work folder left by earlier steps. Only the new installation is
     * initialised, and unlike importData it starts and stops no services. Uploading comes first,
     * then a test export checks the result.
     */
    private static void objectImport() {
        initStep();

        LOG.info("Step 6 started");
        LOG.info("Running Object Import only");

        LOG.info("Verifying Fusion properties");

        final ServicesManager newServicesManager = new ServicesManager(newFusionHome, "new");
        newServicesManager.init();

        LOG.info("API address : {}, port : {}", newServicesManager.getApiAddress(), newServicesManager.getApiPort());

        LOG.info("Importing Object data");
        final ObjectExportImportManager objectExportImportManager = new ObjectExportImportManager(newServicesManager.getApiAddress(), newServicesManager.getApiPort(), workFolder);
        objectExportImportManager.uploadImport();

        LOG.info("Validating import with full export from target system");
        objectExportImportManager.testExport();

        LOG.info("Step 6 finished successfully");
    }

    /**
     * Step 5 initialises the TransformationManager with secondaryMode true before running the post
     * transformations.
     */
    private static void postTrans() throws IOException {
        transformationStep("5", "Post Transformations", TransformationManager::runPostTransformations, true);

        LOG.info("Step 5 finished successfully");
    }

    /**
     * Step 4 loads the ZooKeeper data from the work folder into the new installation's ZooKeeper,
     * without starting or stopping any service.
     */
    private static void zkImport() {
        initStep();

        LOG.info("Step 4 started");
        LOG.info("Running ZK Import only");

        LOG.info("Verifying Fusion properties");

        final ServicesManager newServicesManager = new ServicesManager(newFusionHome, "new");
        newServicesManager.init();

        LOG.info("ZK connect : {}", newServicesManager.getZkConnect());

        LOG.info("Importing zookeeper data");
        final ZKImportExportComponent zookeeperComponent = new ZKImportExportComponent(newServicesManager.getZkConnect(), workFolder);
        zookeeperComponent.importData();

        LOG.info("Step 4 finished successfully");
    }

    /**
     * Step 3 initialises the TransformationManager with secondaryMode false.
     */
    private static void trans() throws IOException {
        transformationStep("3", "Transformations", TransformationManager::runTransformations, false);

        LOG.info("Step 3 finished successfully");
    }

    /**
     * Step 7 initialises with secondaryMode true and runs the secondary-mode transformations.
     */
    private static void fsSecTrans() throws IOException {
        transformationStep("7", "FS Secondary Transformations", TransformationManager::runSecondaryModeTransformations, true);

        LOG.info("Step 7 finished successfully");
    }

    /**
     * Shared body of steps 3, 5 and 7. It repeats main's preparation without deleting the work
     * folder. It then passes the initialised manager to consumer, for example runTransformations
     * for step 3.
     */
    private static void transformationStep(String step, String name, Consumer<TransformationManager> consumer, boolean secondaryMode) throws IOException {
        initStep();

        LOG.info("Step {} started", step);
        LOG.info("Running {} only", name);

        final File propsFile = new File(workFolder, PROPERTY_FILE);
        // If an earlier step already created the file, createPropsFile leaves it untouched, and
        // both managers still save their properties into it again.
        createPropsFile(oldFusionHome, newFusionHome, propsFile);

        LOG.info("Verifying Fusion properties");

        final ServicesManager oldServicesManager = new ServicesManager(oldFusionHome, "old");
        oldServicesManager.init();

        LOG.info("Adding old fusion properties to file");
        oldServicesManager.saveProperties(propsFile);

        final ServicesManager newServicesManager = new ServicesManager(newFusionHome, "new");
        newServicesManager.init();

        LOG.info("Adding new fusion properties to file");
        newServicesManager.saveProperties(propsFile);

        // Reads the static upgradeHome, so initStep above must have run first.
        TransformationManager.preValidate(upgradeHome.toString());

        LOG.info("Upgrading from {} to {}", oldServicesManager.getFusionVersion(), newServicesManager.getFusionVersion());

        final TransformationManager transformationManager = new TransformationManager(upgradeHome.toString(), workFolder);
        transformationManager.init(secondaryMode);

        consumer.accept(transformationManager);
    }

    /**
     * Step 2 passes false as the second export argument, the same value a non-secondary full run
     * passes.
     */
    private static void zkExport() {
        initStep();

        LOG.info("Step 2 started");
        LOG.info("Running ZK Export only");

        LOG.info("Verifying Fusion properties");

        final ServicesManager oldServicesManager = new ServicesManager(oldFusionHome, "old");
        oldServicesManager.init();

        LOG.info("ZK connect : {}", oldServicesManager.getZkConnect());

        LOG.info("Exporting zookeeper data");
        final ZKImportExportComponent zookeeperComponent = new ZKImportExportComponent(oldServicesManager.getZkConnect(), workFolder);
        zookeeperComponent.export(oldServicesManager.getChRoot(), false);

        LOG.info("Step 2 finished successfully");
    }

    /**
     * Step 1 saves the object export from the old installation's API into the work folder.
     */
    private static void objectExport() {
        initStep();

        LOG.info("Step 1 started");
        LOG.info("Running Object Export only");

        LOG.info("Verifying Fusion properties");

        final ServicesManager oldServicesManager = new ServicesManager(oldFusionHome, "old");
        oldServicesManager.init();

        LOG.info("API address : {}, port : {}", oldServicesManager.getApiAddress(), oldServicesManager.getApiPort());

        LOG.info("Exporting Object data");
        final ObjectExportImportManager objectExportImportManager = new ObjectExportImportManager(oldServicesManager.getApiAddress(), oldServicesManager.getApiPort(), workFolder);
        objectExportImportManager.saveExport();

        LOG.info("Step 1 finished successfully");
    }

    /**
     * Sets the static upgradeHome and workFolder fields that the step methods read. It exits with
     * code 1 if the upgrade folder or the properties file is missing, or if the work folder cannot
     * be created.
     */
    private static void initStep() {
        upgradeHome = Paths.get(oldFusionHome, VAR_FOLDER, UPGRADE_FOLDER);
        if (!Files.isDirectory(upgradeHome)) {
            logErrorAndExit("Upgrade folder %s doesn't exist", upgradeHome.toString());
        }

        loadProperties(propertiesFileName, upgradeHome);

        // Single steps keep the work folder of earlier steps instead of deleting it
        workFolder = new File(upgradeHome.toString(), WORK_FOLDER);
        if (workFolder.exists()) {
            LOG.info("Previous run work folder {} found", workFolder.getAbsolutePath());
        }
        // This message is logged even when the folder already exists and nothing is created.
        LOG.info("Creating work folder {}", workFolder.getAbsolutePath());

        if (!workFolder.exists() && !workFolder.mkdir()) {
            logErrorAndExit("Can't create upgrade work folder %s", workFolder.getAbsolutePath());
        }

        // The log file is opened in append mode, so each step adds to the same migrator.log.
        initLogFile(workFolder.getAbsolutePath());
    }

    /**
     * Returns the long name of the single step flag given, or "none". For example, -2 -4 leaves
     * both flags after retainAll and exits with "... zkexport, zkimport".
     */
    private static String checkSpecialMode(CommandLine line, List<Option> specialOptions) {
        final List<Option> specialOptionsInput = Lists.newArrayList(line.getOptions());
        // Keeps only those parsed options that equal one of the step flags. commons-cli Option
        // equality compares the short and long names.
        specialOptionsInput.retainAll(specialOptions);

        if (specialOptionsInput.size() > 1) {
            logErrorAndExit("Only one of the following options could be specified at the same time "
                + specialOptionsInput.stream().map(Option::getLongOpt).collect(Collectors.joining(", ")));
        }

        return specialOptionsInput.size() == 0 ? "none" : specialOptionsInput.get(0).getLongOpt();
    }

    /**
     * Adds a file appender to the root logger at runtime, reusing the layout of the configured
     * appender named STDOUT, which must exist.
     */
    private static void initLogFile(String workFolder) {
        final File log = new File(workFolder, "migrator.log");
        LOG.info("Opening log file {}", log.getAbsolutePath());

        final LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
        final org.apache.logging.log4j.core.config.Configuration log4jConfiguration = loggerContext.getConfiguration();

        // Arguments in order: append true, locking true, appender name FileLogger, immediate flush
        // true, ignoreExceptions false, bufferedIo false, no buffer size, layout, no filter,
        // advertise false.
        final FileAppender fa = FileAppender.createAppender(log.getAbsolutePath(), "true", "true",
            "FileLogger", "true", "false", "false", null,
            log4jConfiguration.getAppenders().get("STDOUT").getLayout(), null,
            "false", null, log4jConfiguration);
        fa.start();

        log4jConfiguration.addAppender(fa);

        final LoggerConfig loggerConfig = log4jConfiguration.getLoggerConfig("");
        loggerConfig.addAppender(fa, null, null);

        // Loggers pick up the new appender only after updateLoggers.
        loggerContext.updateLoggers();
    }

    /**
     * Starts the new ZooKeeper first and loads its data before the other services start. Post
     * transformations then run against the running services, followed by the object upload and a
     * test export.
     */
    private static void importData(File workFolder, ServicesManager newServicesManager, TransformationManager transformationManager) {
        LOG.info("Starting new Fusion zookeeper");
        newServicesManager.startZK();
        try {
            LOG.info("Importing zookeeper data");
            final ZKImportExportComponent zookeeperComponent = new ZKImportExportComponent(newServicesManager.getZkConnect(), workFolder);
            zookeeperComponent.importData();

            LOG.info("Starting rest of new Fusion services");
            newServicesManager.startRestOfServices();

            LOG.info("Running additional transformations");
            transformationManager.runPostTransformations();

            LOG.info("Importing Object data");
            final ObjectExportImportManager objectExportImportManager = new ObjectExportImportManager(newServicesManager.getApiAddress(), newServicesManager.getApiPort(), workFolder);
            objectExportImportManager.uploadImport();

            LOG.info("Validating import with full export from target system");
            objectExportImportManager.testExport();
        } finally {
            LOG.info("Stopping new Fusion services");
            newServicesManager.stopAll();
        }
    }

    /**
     * The file name is resolved inside the upgrade folder. If the file is missing or cannot be
     * parsed, the process exits with code 1 and config stays unset.
     */
    private static void loadProperties(String propertiesFileName, Path upgradeHome) {
        final File propertiesFile = new File(upgradeHome.toFile(), propertiesFileName);
        if (!propertiesFile.exists()) {
            logErrorAndExit("Upgrade properties file %s doesn't exist", propertiesFile.getAbsolutePath());
        }

        final Parameters params = new Parameters();

        final FileBasedConfigurationBuilder<FileBasedConfiguration> builder = new FileBasedConfigurationBuilder<FileBasedConfiguration>(
            PropertiesConfiguration.class).configure(params.properties()
            .setFile(propertiesFile)
            .setThrowExceptionOnMissing(true)
            .setListDelimiterHandler(new DefaultListDelimiterHandler(',')));

        try {
            config = builder.getConfiguration();
        } catch (ConfigurationException cex) {
            logErrorAndExit("Error reading properties file %s", propertiesFile.getAbsolutePath());
        }
    }

    /**
     * ZooKeeper is started on its own first. The other services start only when allServices is
     * true, and they are needed for the object export through the API address and port.
     */
    private static void exportData(File workFolder, ServicesManager oldServicesManager, boolean allServices) {
        LOG.info("Starting old Fusion zookeeper");
        oldServicesManager.startZK();
        try {
            LOG.info("Exporting zookeeper data");
            final ZKImportExportComponent zookeeperComponent = new ZKImportExportComponent(oldServicesManager.getZkConnect(), workFolder);
            // Receives true when only ZooKeeper is being exported, as in secondary mode.
            zookeeperComponent.export(oldServicesManager.getChRoot(), !allServices);

            if (allServices) {
                LOG.info("Starting rest of old Fusion services");
                oldServicesManager.startRestOfServices();

                LOG.info("Exporting Object data");
                final ObjectExportImportManager objectExportImportManager = new ObjectExportImportManager(oldServicesManager.getApiAddress(), oldServicesManager.getApiPort(), workFolder);
                objectExportImportManager.saveExport();
            }
        } finally {
            // The old services are stopped even if the export fails.
            LOG.info("Stopping all old Fusion services");
            oldServicesManager.stopAll();
        }
    }

    /**
     * Writes a JSON object such as {"fusion.home.old":"/a","fusion.home.new":"/b"}, in that key
     * order. An existing file is kept as it is, so properties added to it by earlier runs survive.
     */
    private static void createPropsFile(String oldFusionHome, String newFusionHome, File file) throws IOException {
        // Logged even when the file already exists and nothing is written.
        LOG.info("Creating properties file {} with old fusion home {} and new fusion home {}", PROPERTY_FILE, oldFusionHome, newFusionHome);

        if (file.exists()) {
            return;
        }

        final BufferedWriter writer;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
        } catch (IOException e) {
            logErrorAndExit("Error creating file %s", e, file.getAbsolutePath());
            // Unreachable after the exit, but it lets the compiler treat writer as definitely
            // assigned.
            return;
        }

        final ObjectMapper mapper = new ObjectMapper();

        // Try-with-resources on the existing writer closes it after the write, even if the write
        // fails.
        try (writer) {
            writer.write(mapper.writeValueAsString(ImmutableMap.of(FUSION_HOME_OLD_PROPERTY, oldFusionHome, FUSION_HOME_NEW_PROPERTY, newFusionHome)));
        }
    }

    private static void printHelp(Options options) {
        final HelpFormatter formatter = new HelpFormatter();

        // The usage line shows the fully qualified class name as the command.
        formatter.printHelp(Main.class.getCanonicalName(), options);
    }

    /**
     * The string arguments fill the %s slots in patterns. The process always ends with exit code
     * 1, so callers never continue.
     */
    private static void logErrorAndExit(String patterns, String... arguments) {
        logErrorAndExit(patterns, null, arguments);
    }

    /**
     * If cause is present, it is logged with its stack trace.
     */
    private static void logErrorAndExit(String patterns, Exception cause, String... arguments) {
        final String message = String.format(patterns, (Object[]) arguments);

        if (cause != null) {
            LOG.error(message, cause);
        } else {
            LOG.error(message);
        }

        System.exit(1);
    }
}
