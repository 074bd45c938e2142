/*
 * Checks that the settings editor's choices survive a save and a reload, and that its template
 * button writes the CSS template into the home folder. After a fresh home and a loaded
 * configuration, the settings stage is taken from Stages and shown. The test fires the template
 * button, dismisses the information dialog, and copies the template to a CSS file. It then sets
 * the check box and the custom theme and saves the configuration. A second AppContext loads that
 * configuration and checks the values the first one set.
 */
package de.zentevex.mqttfx.ui.settingseditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.testutil.Fx;
import de.zentevex.mqttfx.ui.Stages;
import de.zentevex.mqttfx.ui.theme.Style;
import de.zentevex.mqttfx.configuration.AppResources;
import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The settings window: a check box and the custom theme are kept in the configuration and loaded
 * back at the next start; "create template" writes the CSS template into MQTT-FX/styles.
 */
class SettingsEditorTest {

    @Test
    void settingsAndCustomThemeSavedAndLoadedBack() throws Exception {
        // The fresh home comes first, so the configuration and the MQTT-FX/styles folder land
        // under a new user.home; the template path below is built from that property.
        Fx.freshHome();
        Fx.start();
        AppContext context = new AppContext();
        MqttFXAppModel model = context.get(MqttFXAppModel.class);
        Parent root = Fx.call(() -> {
            model.loadConfiguration();
            // The model is given a primary stage with a scene before the settings stage is fetched
            // from Stages.
            model.setPrimaryStage(new Stage());
            model.getPrimaryStage().setScene(new Scene(new Pane()));
            Stage stage = context.get(Stages.class).getSettingsEditorStage();
            stage.show();
            return stage.getScene().getRoot();
        });

        // create the template; its information dialog blocks until OK
        String create = AppResources.RESOURCE_BUNDLE.getString("settings.editor.button.CreateCustomCssTemplate");
        // The button is fired through runLater rather than Fx.call because its dialog blocks the
        // FX thread until OK is pressed, so Fx.call would never return. It is found by its
        // localized text from the resource bundle.
        Platform.runLater(() -> root.lookupAll(".button").stream().map(Button.class::cast)
                .filter(button -> create.equals(button.getText())).findFirst().get().fire());
        // This polls until an open dialog with an OK button exists; exceptions thrown while
        // polling count as "not yet".
        Fx.waitFor(30, () -> {
            try {
                return Fx.call(SettingsEditorTest::dialogOk) != null;
            } catch (Exception e) {
                return false;
            }
        });
        // Pressing OK ends the blocking dialog, which lets the runLater task that fired the button
        // finish.
        Fx.call(() -> {
            dialogOk().fire();
            return null;
        });
        Path template = Paths.get(System.getProperty("user.home"), "MQTT-FX", "styles", "mqttfx_custom_theme.css.template");
        assertTrue(Files.size(template) > 0, "template written");

        // Files.copy throws if mine.css already exists, and the fresh home keeps it absent.
        Path css = Files.copy(template, template.resolveSibling("mine.css"));
        Fx.call(() -> {
            ((CheckBox) root.lookup("#detachedTabsAlwaysOnTopCheckBox")).setSelected(true);
            ((RadioButton) root.lookup("#customThemeRadioButton")).fire();
            ((TextField) root.lookup("#customStyleCssFileTextField")).setText(css.toString());
            // The save happens in the same FX call as the three control changes, so it writes
            // exactly those values.
            model.saveConfiguration();
            return null;
        });
        // the custom theme's fields show when the custom theme is chosen
        Fx.waitFor(10, () -> {
            try {
                return Fx.call(() -> ((TitledPane) root.lookup("#customThemeTitledPane")).getContent().isVisible());
            } catch (Exception e) {
                return false;
            }
        });

        // A new AppContext gives a model with nothing in memory, so the asserted values can only
        // come from the saved configuration.
        MqttFXAppModel next = new AppContext().get(MqttFXAppModel.class);
        assertTrue(next.loadConfiguration());
        assertTrue(next.isDetachedTabsAlwaysOnTop());
        assertEquals(Style.CUSTOM, next.getStyle());
        // The saved path is compared in File.getPath form, not as the raw Path string.
        assertEquals(new File(css.toString()).getPath(), next.getCustomStyleCssFile());
    }

    /** On the FX thread: the OK button of the open dialog, or null. */
    private static Button dialogOk() {
        // The dialog is found among all open windows by its DialogPane root; null means no such
        // window is open yet, which the wait above treats as not ready.
        return Window.getWindows().stream()
                .filter(window -> window.getScene() != null && window.getScene().getRoot() instanceof DialogPane)
                .map(window -> (Button) ((DialogPane) window.getScene().getRoot()).lookupButton(ButtonType.OK))
                .findFirst().orElse(null);
    }
}
