/*
 * Shows the latest Sparkplug B message seen by the MQTT client and lets the user save its payload
 * to a file. After injection, initialize() puts a listener on the client model's last received
 * message. Each message on a Sparkplug B topic is wrapped as a SparkplugMessage and stored in the
 * lazily created sparkplugMessageProperty. updateDetailsView() then copies it into the detail
 * labels and the payload text area. The payload is rendered with the decoder chosen in the combo
 * box, and that choice is kept in the client model so it carries over between messages. The save
 * handlers write the current payload in one of several formats, each through MessagesDumpUtil.
 */
package de.zentevex.mqttfx.ui.sparkplug;

import de.jensd.addon.decoder.PayloadDecoder;
import de.jensd.fx.glyphs.GlyphsFactory;
import de.jensd.fx.glyphs.fontawesome.utils.FontAwesomeIconFactory;
import de.zentevex.mqttfx.addon.payload.decoders.PayloadDecodersRegistry;
import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.entities.SparkplugEoN;
import de.zentevex.mqttfx.entities.SparkplugMessage;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.model.SparkplugMessagesModel;
import de.zentevex.mqttfx.util.MessagesDumpUtil;
import de.zentevex.mqttfx.util.PayloadConverterUtil;

import jakarta.inject.Inject;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.tahu.message.SparkplugBPayloadDecoder;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.model.MetricDataTypeMap;

public class PrimaryApplicationController extends VBox {

    private final static Logger LOGGER = LogManager.getLogger(SparkplugExplorerController.class);

    private final GlyphsFactory gf = FontAwesomeIconFactory.get();
    private final Image sparkplugLogo = new Image("/images/sparkplug_logo_trans.png");

    @FXML
    private ResourceBundle resources;

    @FXML
    private VBox rootPane;

    @FXML
    private ListView<SparkplugEoN> sparkplugEoNView;

    @FXML
    private TextArea payloadTextArea;

    @FXML
    private Label namespaceLabel;

    @FXML
    private Label groupIdLabel;

    @FXML
    private Label messageTypeLabel;

    @FXML
    private Label edgeNodeIdLabel;

    @FXML
    private Label deviceIdLabel;

    @FXML
    private VBox sparkplugMessagesBox;

    @FXML
    private ImageView sparkplugLogoImageView;

    @FXML
    private ComboBox<PayloadDecoder> payloadConverterComboBox;

    @Inject
    private SparkplugMessagesModel sparkplugMessagesModel;

    @Inject
    private MqttFXAppModel mqttFXAppModel;

    @Inject
    private MqttFXClientModel mqttFXClientModel;

    @Inject
    private PayloadDecodersRegistry addOnRegistry;

    @Inject
    private MqttFXClient mqttClient;

    /**
     * Created lazily by sparkplugMessageProperty(); always read through that accessor,
     * since the field may still be null.
     */
    private ObjectProperty<SparkplugMessage> sparkplugMessageProperty;

    private PayloadDecoder sparkplugPayloadDecoder;

    @FXML
    public void initialize() {
        payloadConverterComboBox.setItems(addOnRegistry.getPayloadConverters());
        // Restores the previously chosen decoder before the listener below is attached, so this
        // restore neither writes back to the model nor triggers a redraw.
        payloadConverterComboBox.getSelectionModel().select(mqttFXClientModel.getLastSelectedPayloadDecoder());
        // On a user change the choice is stored first, so updateDetailsView(), which re-selects
        // the stored decoder, lands on the same item and redraws the payload with it.
        payloadConverterComboBox.getSelectionModel().selectedItemProperty()
                .addListener((observable, oldValue, newValue) -> {
                    mqttFXClientModel.setLastSelectedPayloadDecoder(newValue);
                    updateDetailsView();
                });
        // Labels and payload stay empty until the first Sparkplug message arrives.
        resetDetails();

        sparkplugLogoImageView.setImage(sparkplugLogo);
        sparkplugLogoImageView.setFitWidth(200.0);

        sparkplugPayloadDecoder = addOnRegistry.getPayloadDecoderById("sparkplug_decoder_pretty_format");

        // While no broker is connected the whole message box is disabled; the binding follows
        // later connects and disconnects with no further code.
        sparkplugMessagesBox.disableProperty().bind(mqttFXClientModel.brokerConnectedProperty().not());

        mqttFXClientModel.lastReceivedMessageProperty().addListener((observable, oldValue, message) -> {
            // Null values and topics that are not Sparkplug B are ignored; each accepted message
            // replaces the one shown, and no history is kept here.
            if (message != null && message.getTopic().isSparkplugBTopic()) {
                LOGGER.info("RECEIVED SPARKPLUG TOPIC: " + message.getTopic().getName());
                SparkplugMessage sparkplugMessage = SparkplugMessage.from(message);
                addSparkplugMessage(sparkplugMessage);
            }
        });
    }

    /**
     * Created on first call, so the getter and setter also work before initialize() has run.
     */
    public ObjectProperty<SparkplugMessage> sparkplugMessageProperty() {
        if (sparkplugMessageProperty == null) {
            sparkplugMessageProperty = new SimpleObjectProperty<>();
        }
        return sparkplugMessageProperty;
    }

    /**
     * Empty until the first Sparkplug message has been added.
     */
    public Optional<SparkplugMessage> getSparkplugMessage() {
        return Optional.ofNullable(sparkplugMessageProperty().get());
    }

    public void setSparkplugMessage(SparkplugMessage sparkplugMessage) {
        sparkplugMessageProperty().set(sparkplugMessage);
    }

    @FXML
    public void onAboutSparkplug() {
        try {
            // Syntax and I/O errors while opening the browser are logged rather than passed to the
            // FXML caller.
            Desktop.getDesktop().browse(new URI("https://sparkplug.eclipse.org"));
        } catch (URISyntaxException | IOException ex) {
            LOGGER.error(ex);
        }
    }

    /**
     * Empty when nothing is selected in the combo box, which makes updatePayloadTextArea() fall
     * back to plain string conversion.
     */
    private Optional<PayloadDecoder> getPayloadDecoder() {
        return Optional.ofNullable(payloadConverterComboBox.getSelectionModel().getSelectedItem());
    }

    private void updateDetailsView() {
        // Does nothing while no message is held, so the labels keep the empty text set by
        // resetDetails().
        if (getSparkplugMessage().isPresent()) {
            SparkplugMessage message = getSparkplugMessage().get();
            payloadConverterComboBox.getSelectionModel().select(mqttFXClientModel.getLastSelectedPayloadDecoder());
            namespaceLabel.setText(message.getNamespace());
            groupIdLabel.setText(message.getGroupId());
            messageTypeLabel.setText(message.getMessageType());
            edgeNodeIdLabel.setText(message.getEdgeNodeId());
            deviceIdLabel.setText(message.getDeviceId());
            updatePayloadTextArea();
        }
    }

    private void debug(SparkplugMessage sparkplugMessage) {
        SparkplugBPayloadDecoder decoder = new SparkplugBPayloadDecoder();
        try {
            SparkplugBPayload sparkplugBPayload = decoder.buildFromByteArray(sparkplugMessage.getPayload(),
                    new MetricDataTypeMap());
            System.out.println(sparkplugBPayload.getMetrics());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updatePayloadTextArea() {
        // With a selected decoder its decode() output is shown; otherwise the raw payload bytes go
        // through PayloadConverterUtil.getPayloadAsString().
        if (getSparkplugMessage().isPresent()) {
            if (getPayloadDecoder().isPresent()) {
                payloadTextArea.setText("");
                payloadTextArea.setText(getPayloadDecoder().get().decode(getSparkplugMessage().get().getPayload()));
            } else {
                payloadTextArea.setText("");
                payloadTextArea
                        .setText(PayloadConverterUtil.getPayloadAsString(getSparkplugMessage().get().getPayload()));
            }
        }
    }

    private void resetDetails() {
        payloadTextArea.setText("");
        namespaceLabel.setText("");
        groupIdLabel.setText("");
        messageTypeLabel.setText("");
        edgeNodeIdLabel.setText("");
        deviceIdLabel.setText("");
    }

    private void addSparkplugMessage(SparkplugMessage sparkplugMessage) {
        // The message is stored before the redraw because updateDetailsView() reads it back
        // through the property.
        setSparkplugMessage(sparkplugMessage);
        updateDetailsView();
    }

    /**
     * Dump messages into a file
     */

    @FXML
    public void onSaveAsRaw() {
        // The file dialog opens before the message check, so with no message held the user can
        // still pick a file and nothing is written; an empty dialog result also writes nothing.
        LOGGER.info("onSaveAsRaw()");
        Optional<File> fileToSave = selectFileToSave();
        if (fileToSave.isPresent() && getSparkplugMessage().isPresent()) {
            File selectedFile = fileToSave.get();
            MessagesDumpUtil.get().saveAsRaw(getSparkplugMessage().get().getPayload(), selectedFile);
        }
    }

    @FXML
    public void onSaveAsText() {
        // Same flow as onSaveAsRaw(), but the payload is written through saveAsText().
        LOGGER.info("onSaveAsText()");
        Optional<File> fileToSave = selectFileToSave();
        if (fileToSave.isPresent() && getSparkplugMessage().isPresent()) {
            File selectedFile = fileToSave.get();
            MessagesDumpUtil.get().saveAsText(getSparkplugMessage().get().getPayload(), selectedFile);
        }
    }

    @FXML
    public void onSaveAsJSON() {
        // Same flow as onSaveAsRaw(), but the payload is written through saveAsJSON().
        LOGGER.info("onSaveAsJSON()");
        Optional<File> fileToSave = selectFileToSave();
        if (fileToSave.isPresent() && getSparkplugMessage().isPresent()) {
            File selectedFile = fileToSave.get();
            MessagesDumpUtil.get().saveAsJSON(getSparkplugMessage().get().getPayload(), selectedFile);
        }
    }

    @FXML
    public void onSaveAsBase64() {
        // Same flow as onSaveAsRaw(), but the payload is written through saveAsBase64().
        LOGGER.info("onSaveAsBase64()");
        Optional<File> fileToSave = selectFileToSave();
        if (fileToSave.isPresent() && getSparkplugMessage().isPresent()) {
            File selectedFile = fileToSave.get();
            MessagesDumpUtil.get().saveAsBase64(getSparkplugMessage().get().getPayload(), selectedFile);
        }
    }

    @FXML
    public void onSaveAsHex() {
        // Same flow as onSaveAsRaw(), but the payload is written through saveAsHex().
        LOGGER.info("onSaveAsHex()");
        Optional<File> fileToSave = selectFileToSave();
        if (fileToSave.isPresent() && getSparkplugMessage().isPresent()) {
            File selectedFile = fileToSave.get();
            MessagesDumpUtil.get().saveAsHex(getSparkplugMessage().get().getPayload(), selectedFile);
        }
    }

    private Optional<File> selectFileToSave() {
        // The dialog is owned by the window holding rootPane, so the view must already be shown in
        // a scene; its title comes from the resource bundle, and a null result becomes an empty
        // Optional.
        return Optional.ofNullable(MessagesDumpUtil.get().showSaveFileDialog(mqttFXAppModel,
                resources.getString("message.details.filechooser.title.SavePayload"), rootPane.getScene().getWindow()));
    }

}
