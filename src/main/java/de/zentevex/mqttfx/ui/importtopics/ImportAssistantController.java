/*
 * Lets the user pick a topics export file, shows how many publish topics, subscribe topics and
 * clipboard messages it holds, and imports them into a stored connection profile. The loaded
 * content lives in one lazily created property: while it is null the content box and the import
 * button stay disabled, and each non-null value refreshes the three count labels. The profile
 * combo box follows the app model's last profile and the client model's profile, and a selection
 * in it sets both in turn. An import adds every entry through the client model, saves the
 * configuration, shows a modal summary, then hides the window and resets the form.
 */
package de.zentevex.mqttfx.ui.importtopics;

import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.exchange.AppDataExchangeUtil;
import de.zentevex.mqttfx.exchange.TopicsExchange;
import de.zentevex.mqttfx.exchange.TopicsExchangeResult;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.ui.cells.ConnectionProfileComboBoxCell;
import de.zentevex.mqttfx.util.IOUtil;

import jakarta.inject.Inject;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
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

/**
 * Imports publish topics, subscribe topics and clipboard messages from a topics export file into
 * a chosen connection profile, then saves the configuration.
 */
public class ImportAssistantController {

    private static final Logger LOGGER = LogManager.getLogger(ImportAssistantController.class);

    @FXML
    private ResourceBundle resources;

    @FXML
    private VBox rootPane;

    @FXML
    private TextField importFileTextField;

    @FXML
    private Label feedbackMessageLabel;

    @FXML
    private VBox contentBox;

    @FXML
    private Label publishTopicsCountLabel;

    @FXML
    private Label subscribeTopicsCountLabel;

    @FXML
    private Label clipboardMessagesCountLabel;

    @FXML
    private ComboBox<ConnectionProfile> connectionProfileComboBox;

    @FXML
    private Button resetButton;

    @FXML
    private Button importButton;

    @Inject
    private AppDataExchangeUtil appDataExchangeUtil;

    @Inject
    private MqttFXAppModel mqttFXAppModel;

    @Inject
    private MqttFXClientModel mqttFXClientModel;

    /**
     * Holds only a loaded export that has content; it is null before any read, after a reset, and
     * after an empty or unreadable file.
     */
    private ObjectProperty<TopicsExchange> topicsExchangeProperty;

    @FXML
    public void initialize() {

        connectionProfileComboBox.setItems(mqttFXAppModel.getConnectionProfiles());
        connectionProfileComboBox.setCellFactory((listView) -> new ConnectionProfileComboBoxCell());
        connectionProfileComboBox.setButtonCell(new ConnectionProfileComboBoxCell());
        // Selecting the item that is already selected causes no selection change, so this listener
        // and the selection listener below do not keep triggering each other.
        mqttFXAppModel.lastConnectionProfileProperty().addListener((observable, oldValue, newValue) -> {
            connectionProfileComboBox.getSelectionModel().select(newValue);
        });

        // An invalidation listener gets no new value, so the profile is read back from the model
        // on each call.
        mqttFXClientModel.connectionProfileProperty().addListener(e -> {
            // Same rule as the export: the ad-hoc profile and null are never pushed into the combo
            // box.
            if (mqttFXClientModel.getConnectionProfile() != null && !mqttFXClientModel.getConnectionProfile().getProfileName().equals("Ad-Hoc Profile")) {
                connectionProfileComboBox.getSelectionModel().select(mqttFXClientModel.getConnectionProfile());
            }
        });

        // Selecting a profile makes it the client's profile, so the import below goes through the
        // client model into that profile.
        connectionProfileComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // The selection can become null, for example when it is cleared; null is not passed on
            // to either model.
            if (newValue != null) {
                mqttFXAppModel.setLastConnectionProfile(newValue);
                mqttFXClientModel.setConnectionProfile(newValue);
            }
        });

        // Starts with the client's current profile when it is one of the stored profiles.
        if (mqttFXAppModel.getConnectionProfiles().contains(mqttFXClientModel.getConnectionProfile())) {
            connectionProfileComboBox.getSelectionModel().select(mqttFXClientModel.getConnectionProfile());
        }

        // Reset is enabled only while the path field holds some text.
        resetButton.disableProperty().bind(importFileTextField.textProperty().isEmpty());
        // The counts and the profile choice stay disabled until a file with content has been read.
        contentBox.disableProperty().bind(topicsExchangeProperty().isNull());
        // Import needs a loaded file and a target profile.
        importButton.disableProperty().bind(topicsExchangeProperty().isNull()
                .or(connectionProfileComboBox.getSelectionModel().selectedItemProperty().isNull()));

        topicsExchangeProperty().addListener((observable, oldValue, newValue) -> {
            // the exchange is cleared on reset, nothing to show then
            if (newValue != null) {
                // On reset the labels keep their old counts, but the content box is disabled then.
                publishTopicsCountLabel.setText("" + newValue.publishTopicsCount());
                subscribeTopicsCountLabel.setText("" + newValue.subscribeTopicsCount());
                clipboardMessagesCountLabel.setText("" + newValue.clipboardMessagesCount());
            }
        });
    }

    @FXML
    public void onCancel() {
        // The window is hidden first and the form cleared afterwards, so path, feedback and loaded
        // content are all empty when the window closes.
        rootPane.getScene().getWindow().hide();
        onReset();
    }

    @FXML
    public void onReset() {
        LOGGER.info("onReset()");
        feedbackMessageLabel.setText("");
        importFileTextField.setText("");
        // A null exchange also disables the content box and the import button through the bindings
        // in initialize.
        setTopicsExchange(null);
    }

    @FXML
    public void onSelectImportPath() {
        LOGGER.info("onSelectImportPath(): Attempt to select topics file to import.");
        Path initialPath = IOUtil.validatePath(mqttFXAppModel.getLastChoosenDirectory());
        Optional<File> selectedFile = IOUtil.selectOpenLocation(resources.getString("importassistant.topics.filechooser.title"),
                rootPane.getScene().getWindow(), initialPath);
        if (selectedFile.isPresent()) {
            String absolutePath = selectedFile.get().getAbsolutePath();
            // Keeps the directory part of the chosen path, the text before the last separator:
            // "/home/a/topics.json" gives "/home/a", which becomes the starting directory of the
            // next chooser.
            String filePath = absolutePath.substring(0, absolutePath.lastIndexOf(File.separator));
            mqttFXAppModel.setLastChoosenDirectory(filePath);
            importFileTextField.setText(absolutePath);
            // The file is read right after it is chosen, so the counts show without a separate
            // step.
            onReadDataFile();
        } else {
            LOGGER.info("onSelectImportPath(): cancelled.");
        }
    }

    @FXML
    public void onReadDataFile() {
        LOGGER.info("onReadDataFile(): Attempt to read topics file: " + importFileTextField.getText());
        // Any exception from building the path or loading the file ends in the fail message with
        // no exchange set, so import stays disabled.
        try {
            TopicsExchangeResult result = appDataExchangeUtil.load(Paths.get(importFileTextField.getText()));
            // An empty file counts as read, but no exchange is kept, so there is nothing to
            // import.
            if (result.getTopicsExchange().hasNoContent()) {
                setTopicsExchange(null);
                feedbackMessageLabel.setText(resources.getString("importassistant.topics.feedback.FileLoadedButEmpty"));
                // setAll replaces every style class on the label, so only one feedback style
                // applies at a time.
                feedbackMessageLabel.getStyleClass().setAll("feedback-label");
            } else {
                setTopicsExchange(result.getTopicsExchange());
                feedbackMessageLabel.setText(resources.getString("importassistant.topics.feedback.FileLoaded"));
                feedbackMessageLabel.getStyleClass().setAll("feedback-label-success");
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage());
            setTopicsExchange(null);
            feedbackMessageLabel.setText(resources.getString("importassistant.topics.feedback.FileNotValidImportFile"));
            feedbackMessageLabel.getStyleClass().setAll("feedback-label-fail");
        }
    }

    @FXML
    public void onImport() {
        // Not null here: the import button is disabled while no profile is selected.
        ConnectionProfile connectionProfile = connectionProfileComboBox.getSelectionModel().getSelectedItem();
        LOGGER.info("onImport(): Attempt to import topics into " + connectionProfile.getProfileName());
        // The client model adds to its own lists and to the profile's, skipping entries it already
        // has.
        mqttFXClientModel.setConnectionProfile(connectionProfile);
        TopicsExchange exchange = getTopicsExchange();
        // Entries are converted to the client model's types and added in this order: publish
        // topics, subscribe topics, then clipboard messages; the configuration is saved only after
        // all three.
        exchange.getPublishTopics().forEach(t -> mqttFXClientModel.addRecentPublishTopic(appDataExchangeUtil.publishTopicToTopic(t)));
        exchange.getSubscribeTopics().forEach(t -> mqttFXClientModel.addRecentSubscriptionTopic(appDataExchangeUtil.subscribeTopicToTopic(t)));
        exchange.getClipboardMessages().forEach(m -> mqttFXClientModel.addPreDefinedMessage(appDataExchangeUtil.clipboardMessageToMessage(m)));
        mqttFXAppModel.saveConfiguration();

        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setHeaderText(resources.getString("importassistant.topics.feedback.ResultTitle"));
        // The resource text takes four arguments in this order: publish count, subscribe count,
        // clipboard count, profile name.
        alert.setContentText(String.format(resources.getString("importassistant.topics.feedback.Result"),
                exchange.publishTopicsCount(), exchange.subscribeTopicsCount(), exchange.clipboardMessagesCount(),
                connectionProfile.getProfileName()));
        // The dialog is modal to the assistant window; showAndWait blocks until it is closed, and
        // only then onCancel hides and resets the assistant.
        alert.initModality(Modality.WINDOW_MODAL);
        alert.initOwner(rootPane.getScene().getWindow());
        alert.showAndWait();
        onCancel();
    }

    private ObjectProperty<TopicsExchange> topicsExchangeProperty() {
        // Created on first use, so the bindings in initialize and the getter and setter all share
        // one property, whichever of them runs first.
        if (topicsExchangeProperty == null) {
            topicsExchangeProperty = new SimpleObjectProperty<>();
        }
        return topicsExchangeProperty;
    }

    private TopicsExchange getTopicsExchange() {
        return topicsExchangeProperty().get();
    }

    private void setTopicsExchange(TopicsExchange topicsExchange) {
        topicsExchangeProperty().set(topicsExchange);
    }
}
