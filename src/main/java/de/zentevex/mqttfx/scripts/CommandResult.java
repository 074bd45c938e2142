package de.zentevex.mqttfx.scripts;

/**
 * The outcome a script reports through its ScriptAction: an exit code, a result text and an
 * optional throwable. A new result counts as failed until the script sets the exit code to 0.
 */
public class CommandResult {

    public static final int EXIT_CODE_OK = 0;

    /**
     * Any exit code other than 0 makes isOk false, not only ScriptAction.EXIT_CODE_ERROR.
     */
    private int exitCode = ScriptAction.EXIT_CODE_ERROR;
    private String result;
    private Throwable throwable;

    /**
     * @return true when the exit code is 0
     */
    public boolean isOk() {
        return exitCode == EXIT_CODE_OK;
    }

    public void setExitCodeOk() {
        this.exitCode = EXIT_CODE_OK;
    }

    public int getExitCode() {
        return exitCode;
    }

    /**
     * Setting 0 here has the same effect as setExitCodeOk.
     */
    public void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }
}
