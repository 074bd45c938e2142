/*
 * Starts the whole program, then installs a SecurityManager that turns a System.exit from a JavaFX
 * thread into a recorded status and a SecurityException, so the JVM lives on. It fires a close
 * request on the main window, waits for the confirmation, ticks its check box and answers Yes,
 * then waits for exit status 0. The security manager is removed in finally, before a new context
 * reads the saved configuration back.
 */
package de.zentevex.mqttfx.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Permission;

import org.junit.jupiter.api.Test;

import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.configuration.ConfigurationManager;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.testutil.App;
import de.zentevex.mqttfx.testutil.Fx;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Exit through the window's close button: the confirmation with "don't ask again", then the
 * configuration is saved with that choice and the program ends. The end of the JVM is caught, so
 * this test's JVM lives on.
 */
class ExitTest {

    @Test
    @SuppressWarnings("removal")
    void closeAsksThenSavesTheChoiceAndEnds() throws Exception {
        MqttFXAppModel model = App.start().get(MqttFXAppModel.class);

        // An array so the lambda can write it; -1 means no exit has been seen yet.
        int[] exitStatus = { -1 };
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is granted, so the running program is not hindered.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Only exits from threads whose names start with JavaFX are caught; on any other
                // thread checkExit returns and the exit goes ahead.
                if (Thread.currentThread().getName().startsWith("JavaFX")) {
                    exitStatus[0] = status;
                    throw new SecurityException("exit caught by the test");
                }
            }
        });
        try {
            // A WINDOW_CLOSE_REQUEST event, as the window's close button would send.
            Platform.runLater(() -> model.getPrimaryStage()
                    .fireEvent(new WindowEvent(model.getPrimaryStage(), WindowEvent.WINDOW_CLOSE_REQUEST)));
            Fx.waitFor(30, () -> {
                try {
                    return Fx.call(ExitTest::confirmation) != null;
                } catch (Exception e) {
                    return false;
                }
            });
            // A new ConfigurationManager points at the file in the fresh home; it must still be
            // absent while the question is open.
            assertFalse(new ConfigurationManager().configFile.exists(), "nothing saved before the answer");
            Fx.call(() -> {
                DialogPane pane = confirmation();
                ((CheckBox) pane.lookup(".check-box")).setSelected(true);
                ((Button) pane.lookupButton(ButtonType.YES)).fire();
                return null;
            });
            // Status 0 shows that the program reached its exit after the answer.
            Fx.waitFor(30, () -> exitStatus[0] == 0);
        } finally {
            System.setSecurityManager(null);
        }

        // A new context loads the file from disk, so the checks see what was saved, not what the
        // running program holds.
        ConfigurationManager saved = new AppContext().get(ConfigurationManager.class);
        assertTrue(saved.configFile.exists());
        assertTrue(saved.getUiConfiguration().isDontAskOnExit(), "the choice is kept");
    }

    /** On the FX thread: the dialog pane of the open dialog, or null. */
    private static DialogPane confirmation() {
        // Windows without a scene are skipped before the root is read.
        return Window.getWindows().stream().filter(window -> window.getScene() != null)
                .map(window -> window.getScene().getRoot()).filter(root -> root instanceof DialogPane)
                .map(DialogPane.class::cast).findFirst().orElse(null);
    }
}
