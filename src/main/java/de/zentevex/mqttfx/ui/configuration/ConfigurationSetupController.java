/*
 * Drives a configuration-issues screen that lets the user either create a default configuration or
 * simply close. initialize chooses the icon and texts depending on whether the config file exists,
 * and keeps OK disabled until an option is chosen. ok then writes a fresh default configuration
 * through the injected ConfigurationManager if that option was picked, and in every case exits the
 * JavaFX application.
 */
package de.zentevex.mqttfx.ui.configuration;

import de.jensd.fx.glyphs.GlyphsFactory;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.utils.FontAwesomeIconFactory;
import de.zentevex.mqttfx.configuration.Configuration;
import de.zentevex.mqttfx.configuration.ConfigurationManager;
import de.zentevex.mqttfx.ui.dialogs.Dialogs;

import jakarta.inject.Inject;

import java.awt.Desktop;
import java.io.IOException;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

public class ConfigurationSetupController extends VBox {

    @FXML
    private ResourceBundle resources;

    @FXML
    private RadioButton createNewRadioButton;

    @FXML
    private ToggleGroup optionsGroup;

    @FXML
    private RadioButton closeRadioButton;

    @FXML
    private Button okButton;

    @FXML
    private Hyperlink configFileLink;

    @FXML
    private Label iconLabel;

    @FXML
    private Label titleLabel;

    @FXML
    private Label messageLabel;

    @Inject
    private ConfigurationManager configurationManager;

    @FXML
    public void initialize() {
        final GlyphsFactory gf = FontAwesomeIconFactory.get();
        gf.setIcon(iconLabel, FontAwesomeIcon.FROWN_ALT, "4em");
        // OK starts disabled and is enabled by the first change of the selected option.
        okButton.setDisable(true);
        optionsGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> okButton.setDisable(false));
        configFileLink.setText(configurationManager.getConfigFile().getAbsolutePath());
        // A missing file swaps in the not-found title and message and a larger warning icon. It
        // also hides the path link, since there is no file to open.
        if (!configurationManager.getConfigFile().exists()) {
            titleLabel.setText(resources.getString("configurationissues.title.configurationNotFound"));
            messageLabel.setText(resources.getString("configurationissues.msg.configurationNotFound"));
            gf.setIcon(iconLabel, FontAwesomeIcon.EXCLAMATION_TRIANGLE, "6em");
            configFileLink.setVisible(false);
        }
    }

    @FXML
    public void ok() {
        // Only the create-new choice writes a configuration; any other choice, such as close, goes
        // straight to exit.
        if (optionsGroup.getSelectedToggle().equals(createNewRadioButton)) {
            createNewConfiguration();
        }
        closeAndExit();
    }

    @FXML
    public void createNewConfiguration() {
        // The parts of the default configuration are copied into the manager one by one before
        // saving, so the save writes the new defaults.
        Configuration newConfig = configurationManager.createDefaultConfiguration();
        configurationManager.setWorkingDir(newConfig.getWorkingDir());
        configurationManager.setUiConfiguration(newConfig.getUiConfiguration());
        configurationManager.setAdHocConnectionProfile(newConfig.getAdHocConnectionProfile());
        configurationManager.setConnectionProfiles(newConfig.getConnectionProfiles());
        configurationManager.saveConfiguration();
    }

    @FXML
    public void openConfigFile() {
        // Opens the file with the desktop's associated application. A missing file is skipped
        // silently, and an open failure is shown in a dialog.
        if (configurationManager.getConfigFile().exists()) {
            try {
                Desktop.getDesktop().open(configurationManager.getConfigFile());
            } catch (IOException ex) {
                Dialogs.showException(ex);
            }
        }
    }

    @FXML
    public void closeAndExit() {
        Platform.exit();
    }
}
