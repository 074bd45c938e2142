/*
 * Holds one runnable script entry: a display name, the file it came from, the callable Script, and
 * a CommandResult that the script fills in through setExitCode, setResultText and the other
 * setters. execute() hands this object to the script, then logs either the throwable text or the
 * result text together with the exit code, and reports the outcome through isOk(). isOk,
 * getExitCode and getResultText fall back to null or EXIT_CODE_ERROR when no result is set.
 */
package de.zentevex.mqttfx.scripts;

import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScriptAction {

    public static final int EXIT_CODE_ERROR = -1;

    /**
     * isSeparator compares the name to this value ignoring case, so an action named "separator"
     * also counts as a separator.
     */
    private static final String ACTION_NAME_SEPARATOR = "Separator";

    private static final Logger LOGGER = LogManager.getLogger(ScriptAction.class);

    private String name;
    private Path scriptPath;
    private Script script;

    private CommandResult result;

    public ScriptAction() {
        result = new CommandResult();
    }

    public ScriptAction(String name, Path scriptPath, Script script) {
        this.name = name;
        this.scriptPath = scriptPath;
        this.script = script;
        this.result = new CommandResult();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Path getScriptPath() {
        return scriptPath;
    }

    public void setScriptPath(Path scriptPath) {
        this.scriptPath = scriptPath;
    }

    public Script getScript() {
        return script;
    }

    public void setScript(Script script) {
        this.script = script;
    }

    public CommandResult getResult() {
        return result;
    }

    public void setResult(CommandResult result) {
        this.result = result;
    }

    /**
     * Returns a Boolean so that null can mean no result exists, which is distinct from a failed
     * result.
     */
    public Boolean isOk() {
        if (result == null) {
            return null;
        }
        return result.isOk();
    }

    public void setExitCodeOk() {
        result.setExitCodeOk();
    }

    /**
     * Returns null without logging when no Script is attached. An exception from the script is
     * caught and logged, and the method still returns isOk(), so the outcome depends on whatever
     * the script set on the result before it failed.
     */
    public Boolean execute() {
        if (script == null) {
            return null;
        }
        // Execute the script, log and return execution code
        try {
            // The script's return value is ignored; only the changes it made to this action's
            // result count.
            script.execute(this);
            String throwableText = getThrowableText();
            if (throwableText != null) {
                LOGGER.info("Script error for database action '{}' ({}) was: ({}) {}", new Object[] { name,
                        scriptPath, getExitCode(), throwableText });
            } else {

                LOGGER.info("Result of script '{}' ({}) was: ({}) {}", new Object[] { name, scriptPath,
                        getExitCode(), getResultText() });
            }
        } catch (Exception e) {
            LOGGER.info("Script execution exception for database action '{}' ({}): ({}) {}", new Object[] {
                    name, scriptPath, getExitCode(), e });
        }
        return isOk();
    }

    public int getExitCode() {
        if (result == null) {
            return EXIT_CODE_ERROR;
        }
        return result.getExitCode();
    }

    public void setExitCode(int exitCode) {
        result.setExitCode(exitCode);
    }

    /**
     * A recorded throwable takes precedence over the plain result text.
     */
    public String getResultText() {
        if (result == null) {
            return null;
        }
        String throwableText = getThrowableText();
        if (throwableText != null) {
            return throwableText;
        }
        return result.getResult();
    }

    public void setResultText(String resultText) {
        result.setResult(resultText);
    }

    public String getThrowableText() {
        Throwable throwable = result.getThrowable();
        if (throwable == null) {
            return null;
        }
        // For an exception with no cause, the text ends with "caused by: null".
        return throwable + "\ncaused by: " + throwable.getCause();
    }

    public boolean isSeparator() {
        return ACTION_NAME_SEPARATOR.equalsIgnoreCase(name);
    }

    @Override
    public String toString() {
        return "ScriptAction{name=" + name + ", scriptPath=" + scriptPath + ", result=" + result + '}';
    }

    public void sleep(long milliseconds) throws InterruptedException {
        Thread.sleep(milliseconds);
    }

}
