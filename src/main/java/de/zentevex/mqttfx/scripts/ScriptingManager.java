/*
 * Discovers script actions in a scripts folder under the configured working directory. getActions
 * first calls verifyScriptDirectory, which creates the folder when it is missing and seeds it from
 * the classpath with a demo script and a how-to text. It then lists the .js files, sorts them by
 * path, and turns each file name that matches the prefix__name.js pattern into a ScriptAction with
 * a readable name. These actions carry only a name and a file path; no Script is attached yet.
 */
package de.zentevex.mqttfx.scripts;

import de.zentevex.mqttfx.configuration.ConfigurationManager;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Singleton
public class ScriptingManager {

    public static final String DEFAULT_SCRIPTS_DIRECTORY = "scripts";

    public static final String DEMO_SCRIPTS_DIRECTORY = "/scripts";
    public static final String DEMO_SCRIPT_NAME = "01__Switch_Fountain_Test.js";
    public static final String DEMO_SCRIPTS_HOWTO_NAME = "HOWTO_ADD_NEW_SCRIPTS.txt";

    private static final String SCRIPT_FILE_EXTENSION = ".js";
    /**
     * Group 1 is an alphanumeric prefix that may be empty, and group 2 is the action name.
     * Example: "01__Switch_Fountain_Test.js" gives group 2 "Switch_Fountain_Test".
     */
    private static final Pattern FILENAME_ACTION_PATTERN = Pattern
            .compile("([0-9a-zA-Z]*)__(.*)" + SCRIPT_FILE_EXTENSION);

    private static final Logger LOGGER = LogManager.getLogger(ScriptingManager.class);

    @Inject
    private ConfigurationManager configurationManager;

    public ScriptingManager() {
    }

    public List<ScriptAction> getActions() {
        verifyScriptDirectory();
        List<ScriptAction> actions = new ArrayList<>();
        Path workingDir = Paths.get(configurationManager.getWorkingDir());
        final Path scriptsDir = workingDir.resolve(DEFAULT_SCRIPTS_DIRECTORY);
        // Scan files.
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(scriptsDir, "*" + SCRIPT_FILE_EXTENSION)) {
            // Entries are collected first because a DirectoryStream has no defined order. Sorting
            // by the full path string lets the prefix decide the order, so 01__ comes before 02__.
            List<Path> toSort = new ArrayList<>();
            for (Path entry : directoryStream) {
                toSort.add(entry);
            }
            toSort.sort(Comparator.comparing(Path::toString));
            for (Path entry : toSort) {
                // Files without the double underscore are skipped without any log entry.
                Matcher m = FILENAME_ACTION_PATTERN.matcher(entry.getFileName().toString());
                if (m.matches()) {
                    String actionName = m.group(2);
                    // Underscores become spaces, so "Switch_Fountain_Test" becomes "Switch
                    // Fountain Test".
                    actionName = actionName.replaceAll("_", " ");
                    LOGGER.info("Found action with name: " + actionName);
                    // The Script is left null here, so calling execute() on this action returns
                    // null until a Script is set.
                    ScriptAction scriptAction = new ScriptAction(firstCharUpper(actionName), entry, null);
                    actions.add(scriptAction);
                }
            }
        } catch (IOException ex) {
            // The error is logged rather than thrown, so callers receive whatever actions were
            // collected, possibly none.
            LOGGER.error("Could not read scripts from directory " + scriptsDir, ex);
        }

        return actions;
    }

    /**
     * Upper-cases only the first character using Character.toUpperCase and returns the same
     * instance when the value is empty or already starts upper case. Example: "switch fountain"
     * becomes "Switch fountain".
     */
    protected String firstCharUpper(String value) {
        if (value.isEmpty()) {
            return value;
        }
        char firstChar = value.charAt(0);
        char firstCharUpper = Character.toUpperCase(firstChar);
        if (firstChar != firstCharUpper) {
            // First character is not upper case.
            char[] chars = value.toCharArray();
            // Return string with first character upper case.
            chars[0] = firstCharUpper;
            return new String(chars);
        }
        return value;
    }

    /**
     * Returns true when the directory already existed or was created, and false only when an
     * IOException occurred while seeding it. An existing directory is left untouched, so deleted
     * demo files are not restored.
     */
    public boolean verifyScriptDirectory() {
        Path workingPath = Paths.get(configurationManager.getWorkingDir());
        Path scriptPath = workingPath.resolve(DEFAULT_SCRIPTS_DIRECTORY);

        File scriptsDir = scriptPath.toFile();
        if (!scriptsDir.exists()) {
            LOGGER.info("Scripts directory does not exists.");
            try {
                // Create directory.
                scriptsDir.mkdirs();
                // Copy demo scripts.
                URL scriptsResources = ScriptingManager.class.getResource(DEMO_SCRIPTS_DIRECTORY);

                // Without the /scripts resource on the classpath, the folder is created empty and
                // no files are copied.
                if (scriptsResources != null) {

                    LOGGER.info("Creating folder with demo scripts at: " + scriptsDir.getAbsolutePath());
                    // Copy demo script.
                    Path demoScriptDest = workingPath.resolve(DEFAULT_SCRIPTS_DIRECTORY)
                            .resolve(DEMO_SCRIPT_NAME);

                    // Use try-with-resources to make sure both streams get closed properly
                    try (InputStream in = ScriptingManager.class
                            .getResourceAsStream(DEMO_SCRIPTS_DIRECTORY + "/" + DEMO_SCRIPT_NAME);
                            OutputStream out = new FileOutputStream(demoScriptDest.toFile())) {

                        // Copy using buffer
                        byte[] buffer = new byte[2048];
                        int length;
                        // Copies in 2048-byte chunks until read returns -1 at the end of the
                        // stream.
                        while ((length = in.read(buffer)) > 0) {
                            out.write(buffer, 0, length);
                        }
                        // After copying successful, close output stream
                        out.close();
                    }

                    LOGGER.info("Copy scripts howto documentation: " + DEMO_SCRIPTS_HOWTO_NAME);
                    Path howtoDest = workingPath.resolve(DEFAULT_SCRIPTS_DIRECTORY).resolve(
                            DEMO_SCRIPTS_HOWTO_NAME);
                    try (InputStream howtoSource
                            = ScriptingManager.class.getResourceAsStream(DEMO_SCRIPTS_DIRECTORY + "/"
                                    + DEMO_SCRIPTS_HOWTO_NAME)) {
                        // Files.copy without options throws an IOException if the target already
                        // exists; that exception is caught below and makes the method return
                        // false.
                        Files.copy(howtoSource, howtoDest);
                    }
                }
            } catch (IOException ex) {
                LOGGER.error("Error verifying Scripts Directory", ex);
                return false;
            }
        }
        return true;
    }
}
