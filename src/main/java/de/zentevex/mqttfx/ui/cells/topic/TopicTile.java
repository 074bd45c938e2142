/*
 * Builds one tile for a subscribed topic from topictile.fxml, with this object as both root and
 * controller. After setTopic, the tile shows the topic's name, color, message throughput, QoS,
 * MQTT version and MQTT 5 subscription options. Muting, recoloring, unsubscribing and dumping
 * messages all act on that topic, and a color change is also copied to the matching recent
 * subscription in the client model. setTopic must run before any of these handlers fire, because
 * they all read the topic field.
 */
package de.zentevex.mqttfx.ui.cells.topic;

import de.jensd.shichimifx.utils.AnimationDude;
import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.configuration.AppResources;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.ui.dialogs.Dialogs;
import de.zentevex.mqttfx.util.IOUtil;
import de.zentevex.mqttfx.util.MessagesDumpUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopicTile extends VBox {

    private static final Logger LOGGER = LogManager.getLogger(TopicTile.class);
    private final MqttFXAppModel mqttFXAppModel;
    private final MqttFXClient mqttClient;
    private final MqttFXClientModel mqttFXClientModel;

    @FXML
    private ResourceBundle resources;

    @FXML
    private Parent colorIndicator;

    @FXML
    private Label topicNameLabel;

    @FXML
    private ColorPicker topicColorPicker;

    @FXML
    private HBox colorPickerBox;

    @FXML
    private Label messagesCountLabel;

    @FXML
    private Label noLocalLabel;

    @FXML
    private Label retainAsPublishedLabel;

    @FXML
    private Label retainHandlingLabel;

    @FXML
    private Label qosLabel;

    @FXML
    private Label mqttVersionLabel;

    @FXML
    private ToggleButton muteTopicToggle;

    private Topic topic;
    /**
     * Set while setTopic pushes the topic's own color into the picker, so that the value listener
     * does not write it back.
     */
    private boolean updatingFromTopic;

    public TopicTile(final MqttFXAppModel mqttFXAppModel, final MqttFXClientModel mqttFXClientModel, final MqttFXClient mqttClient) {
        this.mqttFXAppModel = mqttFXAppModel;
        this.mqttClient = mqttClient;
        this.mqttFXClientModel = mqttFXClientModel;
        init();
    }

    private void init() {
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("topictile.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        fxmlLoader.setResources(AppResources.RESOURCE_BUNDLE);
        try {
            // Loading injects the @FXML fields, so it must come before the listeners below. An
            // IOException is only logged.
            fxmlLoader.load();
        } catch (IOException ex) {
            LOGGER.error(ex);
        }
        // Selecting the mute toggle disables the topic, and deselecting it enables the topic
        // again.
        muteTopicToggle.selectedProperty().addListener((observable, oldValue, newValue) -> setTopicEnabled(!newValue));
        topicColorPicker.valueProperty().addListener((observable, oldValue, newValue) -> {
            // ignore changes made while showing the topic's own color
            if (updatingFromTopic) {
                return;
            }
            // The new color is stored as an uppercase hex code, both on the shown topic and on the
            // recent subscription with the same name.
            topic.setColor(toRGBCode(newValue));
            setTopicColor(topic, toRGBCode(newValue));
        });
        AnimationDude.addInOutFadeTransition(Duration.millis(200), colorPickerBox, this);
    }

    @FXML
    public void onUnsubscribe() {
        mqttClient.unsubscribe(topic);
    }

    private void setTopicColor(final Topic topic, final String rgbcode) {
        // Matches by topic name and updates only the first match. If no recent subscription has
        // that name, nothing changes.
        mqttFXClientModel.getRecentSubscribedTopics().stream()
                .filter(t -> topic.getName().equals(t.getName()))
                .findFirst().ifPresent(t -> t.setColor(rgbcode));
    }

    private void setTopicEnabled(final boolean value) {
        topic.setEnabled(value);
        // A disabled topic stays visible but is dimmed to 20% opacity.
        if (value) {
            setOpacity(1);
        } else {
            setOpacity(0.2);
        }
    }

    public void setTopic(final Topic topic) {
        this.topic = topic;
        setTopicEnabled(topic.isEnabled());
        colorIndicator.setStyle(getColorStyleForTopic(topic));
        // The flag brackets setValue so that the picker listener ignores the change event.
        // Property listeners run synchronously, so the flag can be cleared right after the call.
        updatingFromTopic = true;
        topicColorPicker.setValue(Color.web(topic.getColor()));
        updatingFromTopic = false;
        topicNameLabel.setText(topic.getName());
        // If the toggle's state changes, its listener calls setTopicEnabled with the same enabled
        // value that was just applied, so the state stays consistent.
        muteTopicToggle.setSelected(!topic.isEnabled());
        messagesCountLabel.setText(String.valueOf(topic.getMessages().getThroughput()));
        qosLabel.setText(String.format("QoS %d", topic.getQos()));
        // The No Local and Retain As Published labels appear only for MQTT 5 topics with that
        // option set. Retain handling is shown for any MQTT 5 topic.
        noLocalLabel.setVisible(topic.isNoLocal() && topic.getMqttVersion().isMqtt5());
        retainAsPublishedLabel.setVisible(topic.isRetainAsPublished() && topic.getMqttVersion().isMqtt5());
        retainHandlingLabel.setText(topic.getRetainHandling().toString());
        retainHandlingLabel.setVisible(topic.getMqttVersion().isMqtt5());
        mqttVersionLabel.setText(String.format("MQTT v%s", topic.getMqttVersion().getVersionString()));
    }

    private String getColorStyleForTopic(final Topic topic) {
        // Passes the color as a looked-up CSS color, e.g. a topic color of #FF8000 gives
        // "-INDICATOR-COLOR: #FF8000".
        return String.format("-INDICATOR-COLOR: %s", topic.getColor());
    }

    private String toRGBCode(final Color color) {
        // Each channel from 0.0 to 1.0 is scaled by 255 and truncated, and opacity is dropped. For
        // example, red 1.0, green 0.5 and blue 0.0 give 255, 127 and 0, which is "#FF7F00".
        return String.format("#%02X%02X%02X",
                (int) (color.getRed() * 255),
                (int) (color.getGreen() * 255),
                (int) (color.getBlue() * 255));
    }

    @FXML
    public void onDumpMessages() {
        LOGGER.info("onDumpMessages(): attempt to dump messages for topic: {}", topic.getName());
        final Path initialPath = IOUtil.validatePath(mqttFXAppModel.getLastChoosenDirectory());
        final Optional<File> selectedFile = IOUtil.selectSaveLocation(resources.getString("message.details.filechooser.title.SavePayload"), getScene().getWindow(), initialPath);
        if (selectedFile.isPresent()) {
            final String absolutePathStr = selectedFile.get().getAbsolutePath();
            // Keeps the path up to the last separator, e.g. /home/u/dump.json becomes /home/u, and
            // remembers it for the next save dialog.
            final String dumpFilePath = absolutePathStr.substring(0, absolutePathStr.lastIndexOf(File.separator));
            mqttFXAppModel.setLastChoosenDirectory(dumpFilePath);
            try {
                // A write failure is shown in an exception dialog, and the completion log line
                // below still runs.
                MessagesDumpUtil.get().saveMessagesAsJSONfromTopic(topic, topic.getMessages(), selectedFile.get());
            } catch (IOException e) {
                Dialogs.showException(e);
            }
            LOGGER.info("onDumpMessages(): finished. {} messages dumped.", topic.getMessages().size());
        }
    }

}
