/*
 * Drives a dialog that writes one chosen connection profile to a JSON file. initialize fills the
 * combo box from the app model's profile list and links its selection with the app model's last
 * profile and the client model's profile, so a choice made in either place shows up in the other.
 * Each new selection also writes a suggested file path into the text field, which the user may
 * replace via a save chooser that records the chosen directory. onExport saves the profile through
 * AppDataExchangeUtil, reports the written file in a modal alert and then hides the window.
 */
package de.zentevex.mqttfx.ui.exportprofiles;

import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.exchange.AppDataExchangeUtil;
import de.zentevex.mqttfx.exchange.ConnectionProfilesExchangeResult;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.ui.cells.ConnectionProfileComboBoxCell;
import de.zentevex.mqttfx.ui.dialogs.Dialogs;
import de.zentevex.mqttfx.util.IOUtil;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExportProfilesAssistantController {

    private static final Logger LOGGER = LogManager.getLogger(ExportProfilesAssistantController.class);

    /**
     * Filled by FXMLLoader with the bundle given to the loader; supplies the chooser title and the
     * feedback texts.
     */
    @FXML
    private ResourceBundle resources;

    @FXML
    private VBox rootPane;

    @FXML
    private VBox exportProfilePathBox;

    @FXML
    private TextField exportFileNameTextField;

    @FXML
    private Label connectionProfileNameLabel;

    @FXML
    private Button exportButton;

    @FXML
    private ComboBox<ConnectionProfile> connectionProfileComboBox;


    @Inject
    private AppDataExchangeUtil appDataExchangeUtil;

    @Inject
    private MqttFXAppModel mqttFXAppModel;

    @Inject
    private MqttFXClientModel mqttFXClientModel;


    @FXML
    public void initialize() {


        // The combo box shows the app model's list itself, so profiles added to or removed from it
        // appear here.
        connectionProfileComboBox.setItems(mqttFXAppModel.getConnectionProfiles());
        // The popup rows and the button area each need their own cell, so the factory makes a
        // fresh cell per row and the button gets a separate instance.
        connectionProfileComboBox.setCellFactory((listView) -> new ConnectionProfileComboBoxCell());
        connectionProfileComboBox.setButtonCell(new ConnectionProfileComboBoxCell());
        // When the last used profile is changed elsewhere, the same profile is selected here too.
        mqttFXAppModel.lastConnectionProfileProperty().addListener((observable, oldValue, newValue) -> {
            connectionProfileComboBox.getSelectionModel().select(newValue);
        });

        // Follows the client model's profile, except when it is null or named "Ad-Hoc Profile";
        // then the current selection stays as it is.
        mqttFXClientModel.connectionProfileProperty().addListener(e -> {
            if (mqttFXClientModel.getConnectionProfile() != null && !mqttFXClientModel.getConnectionProfile().getProfileName().equals("Ad-Hoc Profile")) {
                connectionProfileComboBox.getSelectionModel().select(mqttFXClientModel.getConnectionProfile());
            } else {
                return;
            }
        });

        // A non-null selection goes back into both models and proposes a file name; a cleared
        // selection changes nothing, so the models keep their profile and the field its text.
        connectionProfileComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                mqttFXAppModel.setLastConnectionProfile(newValue);
                mqttFXClientModel.setConnectionProfile(newValue);
                suggestExportFileName(newValue.getProfileName());
            }
        });

        // Export stays disabled until some file name is entered and a profile is selected.
        exportButton.disableProperty().bind(exportFileNameTextField.textProperty().isEmpty()
                .or(connectionProfileComboBox.getSelectionModel().selectedItemProperty().isNull()));
    }

    /**
     * Example: name "Home Broker" with last directory "/data" gives
     * "/data/connectionprofile-home_broker.json"; only space characters become underscores, the
     * whole name is lower-cased, and the joiner is always "/".
     */
    private void suggestExportFileName(String name) {
        String suggestedExportName =
                "connectionprofile-"
                        .concat(name.replaceAll(" ", "_").concat(".json")).toLowerCase();

        suggestedExportName = mqttFXAppModel.getLastChoosenDirectory().concat("/").concat(suggestedExportName);
        exportFileNameTextField.setText(suggestedExportName);

    }

    @FXML
    public void onCancel() {
        // Hides the window holding this dialog; the file name field keeps its text.
        rootPane.getScene().getWindow().hide();
    }

    @FXML
    public void onReset() {
        LOGGER.info("onReset()");
        // An empty field disables the export button through the binding set up in initialize.
        exportFileNameTextField.setText("");
    }

    @FXML
    public void onSelectExportFileLocation() {
        LOGGER.info("onSelectExportFileLocation()");
        // Clearing first means a cancelled chooser leaves the field empty and export disabled.
        onReset();
        // The chooser opens in the last chosen directory, turned into a Path by
        // IOUtil.validatePath.
        Path initialPath = IOUtil.validatePath(mqttFXAppModel.getLastChoosenDirectory());
        Optional<File> selectedFile = IOUtil.selectSaveLocation(resources.getString("exportassistant.filechooser.title"),
                rootPane.getScene().getWindow(), initialPath);
        if (selectedFile.isPresent()) {
            String absolutePathStr = selectedFile.get().getAbsolutePath();
            exportFileNameTextField.setText(absolutePathStr);
            // The directory is the text before the last separator, e.g. "/data/out/p.json" gives
            // "/data/out"; it becomes the chooser start and the prefix for later suggestions.
            String filePath = absolutePathStr.substring(0, absolutePathStr.lastIndexOf(File.separator));
            mqttFXAppModel.setLastChoosenDirectory(filePath);
        }
    }

    @FXML
    public void onExport() {
        LOGGER.info("onExport()");
        try {
            String exportPathName = exportFileNameTextField.getText();
            // The test is case-sensitive: "p" becomes "p.json", "p.json" stays, and "p.JSON"
            // becomes "p.JSON.json".
            if (!exportPathName.endsWith(".json")) {
                exportPathName = exportPathName.concat(".json");
            }
            LOGGER.info("onExport(): exportPathName: " + exportPathName);
            // A relative name is resolved against the working directory, as the toAbsolutePath log
            // below shows.
            Path exportPath = Paths.get(exportPathName);
            ConnectionProfile connectionProfileToExport = connectionProfileComboBox.getSelectionModel().getSelectedItem();
            LOGGER.info("onExport(): Attempt to export to " + exportPath.toAbsolutePath());
            // The selected item is not null: export is disabled while nothing is selected.
            ConnectionProfilesExchangeResult exchangeResult = appDataExchangeUtil.saveConnectionProfile(connectionProfileToExport, exportPath, true);
            LOGGER.info("onExport(): Exported to " + exchangeResult.getExchangeFile().getAbsolutePath());
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setHeaderText(resources.getString("exportassistant.feedback.ResultTile"));
            alert.setContentText(
                    resources.getString("exportassistant.feedback.ExportFile") +
                            exchangeResult.getExchangeFile().getAbsolutePath());
            // Window-modal with the assistant as owner, so the assistant is blocked until the
            // alert is closed; only then does onCancel hide it.
            alert.initModality(Modality.WINDOW_MODAL);
            alert.initOwner(rootPane.getScene().getWindow());
            alert.showAndWait();
            onCancel();
        } catch (IOException ex) {
            // The window stays open after an IOException, so another path can be tried; other
            // exceptions are not caught here.
            Dialogs.showException(ex);
        }
    }
}
