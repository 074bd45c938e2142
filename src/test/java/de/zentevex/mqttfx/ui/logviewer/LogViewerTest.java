/*
 * Checks that log lines written through Log4j show up in the Log tab's console, that the console
 * stays within the configured character limit, and that Clear empties it. Logging is set up and
 * the limit is set in the app model before the view is built, so the view starts with both in
 * place.
 */
package de.zentevex.mqttfx.ui.logviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;

import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.configuration.Logging;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.testutil.Fx;
import de.zentevex.mqttfx.ui.controls.OutputConsole;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;

/**
 * The Log tab shows the program's log lines, keeps no more than the logging-console setting, and
 * Clear empties it.
 */
class LogViewerTest {

    @Test
    void logLinesReachTheConsoleWithinTheSetSize() throws Exception {
        Fx.freshHome();
        Fx.start();
        Logging.get().initLogging();
        AppContext ctx = new AppContext();
        // The 600-character cap is set before the view is built.
        ctx.get(MqttFXAppModel.class).setLoggingConsoleMaxChars(600);
        Parent view = Fx.call(() -> ctx.get(LogViewer.class).getView());
        OutputConsole console = (OutputConsole) view.lookup(".console");

        // Forty lines give the console more text to keep than a handful would, so the length check
        // below tests the cap.
        for (int i = 0; i < 40; i++) {
            LogManager.getLogger(LogViewerTest.class).info("log line " + i);
        }
        // Once the last line has arrived, all lines have been offered to the console, and the
        // console must have dropped older text to stay within 600.
        Fx.waitFor(10, () -> text(console).contains("log line 39"));
        assertTrue(text(console).length() <= 600, () -> String.valueOf(text(console).length()));

        Fx.call(() -> {
            ((ButtonBase) view.lookup(".button")).fire();
            return null;
        });
        assertEquals("", text(console));
    }

    /**
     * Wraps Fx.call's checked exception so the method can be used inside waitFor and assertion
     * lambdas.
     */
    private static String text(OutputConsole console) {
        try {
            return Fx.call(console::getText);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
