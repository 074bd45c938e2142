/*
 * Drives a dialog that saves topic data held by the client model to a JSON file. Three toggle
 * check boxes choose whether publish topics, subscribe topics and clipboard messages are written,
 * while the combo box selection, kept in step with the app model's last profile and the client
 * model's profile, sets the profile the client model holds. The file path is typed or picked with
 * a save chooser that remembers its directory. onExport hands the client model and the three flags
 * to AppDataExchangeUtil.save, reports the written file in a modal alert, then hides and resets
 * the dialog.
 */
package de.zentevex.mqttfx.ui.exporttopics;

import de.jensd.fx.glyphs.GlyphIcon;
import de.jensd.fx.glyphs.control.GlyphCheckBox;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.exchange.AppDataExchangeUtil;
import de.zentevex.mqttfx.exchange.TopicsExchangeResult;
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
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExportAssistantController {

    private static final Logger LOGGER = LogManager.getLogger(ExportAssistantController.class);

    /**
     * Filled by FXMLLoader with the bundle given to the loader; supplies the chooser title and
     * feedback texts.
     */
    @FXML
    private ResourceBundle resources;

    @FXML
    private VBox rootPane;

    @FXML
    private TextField exportFileNameTextField;

    @FXML
    private VBox exportOptionsBox;

    @FXML
    private GlyphCheckBox exportPublishTopicsCheckBox;

    @FXML
    private GlyphCheckBox exportSubscribeTopicsCheckBox;

    @FXML
    private GlyphCheckBox exportClipboardMessagesCheckBox;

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

        // Icons and Icons styling
        String ICON_SIZE = "1.5em";
        // Each check box needs its own on and off icon views: a JavaFX node can have only one
        // parent, so one shared view would move from box to box.
        GlyphIcon<FontAwesomeIcon> selectedIcon1 = new FontAwesomeIconView(FontAwesomeIcon.TOGGLE_ON);
        selectedIcon1.setSize(ICON_SIZE);
        GlyphIcon<FontAwesomeIcon> notSelectedIcon1 = new FontAwesomeIconView(FontAwesomeIcon.TOGGLE_OFF);
        notSelectedIcon1.setSize(ICON_SIZE);

        GlyphIcon<FontAwesomeIcon> selectedIcon2 = new FontAwesomeIconView(FontAwesomeIcon.TOGGLE_ON);
        selectedIcon2.setSize(ICON_SIZE);
        GlyphIcon<FontAwesomeIcon> notSelectedIcon2 = new FontAwesomeIconView(FontAwesomeIcon.TOGGLE_OFF);
        notSelectedIcon2.setSize(ICON_SIZE);

        GlyphIcon<FontAwesomeIcon> selectedIcon3 = new FontAwesomeIconView(FontAwesomeIcon.TOGGLE_ON);
        selectedIcon3.setSize(ICON_SIZE);
        GlyphIcon<FontAwesomeIcon> notSelectedIcon3 = new FontAwesomeIconView(FontAwesomeIcon.TOGGLE_OFF);
        notSelectedIcon3.setSize(ICON_SIZE);

        // Selected state shows the toggle-on glyph, unselected the toggle-off glyph, both at
        // 1.5em.
        exportPublishTopicsCheckBox.setSelectedIcon(selectedIcon1);
        exportPublishTopicsCheckBox.setNotSelectedIcon(notSelectedIcon1);

        exportSubscribeTopicsCheckBox.setSelectedIcon(selectedIcon2);
        exportSubscribeTopicsCheckBox.setNotSelectedIcon(notSelectedIcon2);

        exportClipboardMessagesCheckBox.setSelectedIcon(selectedIcon3);
        exportClipboardMessagesCheckBox.setNotSelectedIcon(notSelectedIcon3);

        // The combo box shows the app model's list itself, and each row and the button area get
        // their own cell instance.
        connectionProfileComboBox.setItems(mqttFXAppModel.getConnectionProfiles());
        connectionProfileComboBox.setCellFactory((listView) -> new ConnectionProfileComboBoxCell());
        connectionProfileComboBox.setButtonCell(new ConnectionProfileComboBoxCell());
        // When the last used profile is changed elsewhere, the same profile is selected here too.
        mqttFXAppModel.lastConnectionProfileProperty().addListener((observable, oldValue, newValue) -> {
            connectionProfileComboBox.getSelectionModel().select(newValue);
        });

        // Follows the client model's profile, except when it is null or named "Ad-Hoc Profile";
        // then the current selection stays.
        mqttFXClientModel.connectionProfileProperty().addListener(e -> {
            if (mqttFXClientModel.getConnectionProfile() != null && !mqttFXClientModel.getConnectionProfile().getProfileName().equals("Ad-Hoc Profile")) {
                connectionProfileComboBox.getSelectionModel().select(mqttFXClientModel.getConnectionProfile());
            } else {
                return;
            }
        });

        // A non-null selection is written into both models; unlike the profile export, no file
        // name is suggested, so the field keeps whatever it holds.
        connectionProfileComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                mqttFXAppModel.setLastConnectionProfile(newValue);
                mqttFXClientModel.setConnectionProfile(newValue);

            }
        });

        exportOptionsBox.disableProperty().bind(exportFileNameTextField.textProperty().isEmpty().and(exportFileNameTextField.textProperty().isEmpty()));
        // Export needs only a non-empty file name; no profile selection is required, because the
        // save call takes the client model rather than the combo box item.
        exportButton.disableProperty().bind(exportFileNameTextField.textProperty().isEmpty());
        // Binding an already bound property drops its earlier binding, so this replaces the one
        // from 404 and the options box is disabled exactly while the field is empty.
        exportOptionsBox.disableProperty().bind(exportFileNameTextField.textProperty().isEmpty());
    }

    @FXML
    public void onCancel() {
        // Hides first, then clears the field so a reopened dialog starts with export and options
        // disabled.
        rootPane.getScene().getWindow().hide();
        onReset();
    }

    @FXML
    public void onReset() {
        LOGGER.info("onReset()");
        // Emptying the field disables both the export button and the options box through the
        // bindings in initialize.
        exportFileNameTextField.setText("");
    }

    @FXML
    public void onSelectExportFileLocation() {
        LOGGER.info("onSelectExportFileLocation()");
        // Clearing first means a cancelled chooser leaves the field empty and export disabled.
        onReset();
        Path initialPath = IOUtil.validatePath(mqttFXAppModel.getLastChoosenDirectory());
        Optional<File> selectedFile = IOUtil.selectSaveLocation(resources.getString("exportassistant.filechooser.title"),
                rootPane.getScene().getWindow(), initialPath);
        if (selectedFile.isPresent()) {
            String absolutePathStr = selectedFile.get().getAbsolutePath();
            exportFileNameTextField.setText(absolutePathStr);
            // The directory is the text before the last separator, e.g. "/data/out/t.json" gives
            // "/data/out"; the next chooser starts there.
            String filePath = absolutePathStr.substring(0, absolutePathStr.lastIndexOf(File.separator));
            mqttFXAppModel.setLastChoosenDirectory(filePath);
        }
    }

    @FXML
    public void onExport() {
        LOGGER.info("onExport()");
        try {
            String exportPathName = exportFileNameTextField.getText();
            // The test is case-sensitive: "t" becomes "t.json", "t.json" stays, and "t.JSON"
            // becomes "t.JSON.json".
            if (!exportPathName.endsWith(".json")) {
                exportPathName = exportPathName.concat(".json");
            }
            LOGGER.info("onExport(): exportPathName: " + exportPathName);
            Path exportPath = Paths.get(exportPathName);
            LOGGER.info("onExport(): Attempt to export to " + exportPath.toAbsolutePath());
            // The check box states are read at the moment of export; the last argument is always
            // true here.
            TopicsExchangeResult exchangeResult =
                    appDataExchangeUtil.save(mqttFXClientModel,
                            exportPublishTopicsCheckBox.isSelected(),
                            exportSubscribeTopicsCheckBox.isSelected(),
                            exportClipboardMessagesCheckBox.isSelected(),
                            exportPath,
                            true);
            // Logs the requested path; the alert below shows the file reported back in the
            // exchange result.
            LOGGER.info("onExport(): Exported to " + exportPath.toAbsolutePath());

            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setHeaderText(resources.getString("exportassistant.feedback.ResultTile"));
            alert.setContentText(
                    resources.getString("exportassistant.feedback.ExportFile") +
                            exchangeResult.getExchangeFile().getAbsolutePath());
            // Window-modal with the assistant as owner, so it is blocked until the alert closes;
            // then onCancel hides and resets it.
            alert.initModality(Modality.WINDOW_MODAL);
            alert.initOwner(rootPane.getScene().getWindow());
            alert.showAndWait();
            onCancel();
        } catch (IOException ex) {
            // The window stays open after an IOException so another path can be tried; other
            // exceptions are not caught here.
            Dialogs.showException(ex);
        }
    }
}
