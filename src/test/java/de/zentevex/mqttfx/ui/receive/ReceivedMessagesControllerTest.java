/*
 * Checks the received-messages details view on its own, without a broker, and the client model's
 * rebuild of the received list when the buffer is full. view() starts from a fresh home, loads the
 * configuration, picks the first connection profile and applies CSS, all in one FX call. The tests
 * then drive the shared controller through setDetailsMessage and read its nodes by id. In the
 * decoder test the order of calls matters: a message with content type - follows one with a type
 * of its own and must bring back the earlier choice.
 */
package de.zentevex.mqttfx.ui.receive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.hivemq.client.mqtt.mqtt5.datatypes.Mqtt5UserProperties;

import de.jensd.addon.decoder.PayloadDecoder;
import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.Mqtt5Message;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.testutil.Fx;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;

/**
 * The details of an MQTT 5 message pick the decoder for its content type, for that message only; a
 * message without one shows with the decoder chosen before. The received time shows in 24 hours
 * with milliseconds; the payload text takes the fixed message font size from the settings (normal
 * size in a fresh home).
 */
class ReceivedMessagesControllerTest {

    /**
     * Kept so that a test can change the font settings the payload text follows.
     */
    private static MqttFXAppModel appModel;
    private static ReceivedMessages view;
    private static ReceivedMessagesController controller;

    @BeforeAll
    static void view() throws Exception {
        // The home is made fresh before start, so that the configuration loads its defaults.
        Fx.freshHome();
        Fx.start();
        AppContext context = new AppContext();
        appModel = context.get(MqttFXAppModel.class);
        MqttFXClientModel model = context.get(MqttFXClientModel.class);
        view = context.get(ReceivedMessages.class);
        Fx.call(() -> {
            appModel.loadConfiguration();
            model.setConnectionProfile(appModel.getConnectionProfiles().get(0));
            // The root must be in a Scene before CSS can be applied to it.
            new Scene(view.getView()).getRoot().applyCss();
            return null;
        });
        controller = (ReceivedMessagesController) view.getController();
    }

    @Test
    @SuppressWarnings("unchecked")
    void contentTypeSelectsTheDecoder() throws Exception {
        ComboBox<PayloadDecoder> decoders = (ComboBox<PayloadDecoder>) view.getView().lookup("#payloadConverterComboBox");

        // text/plain is the decoder chosen before any message is shown.
        assertEquals("text/plain", Fx.call(() -> decoders.getValue().getContentType()));
        Fx.call(() -> {
            controller.setDetailsMessage(message("application/x-protobuf"));
            return null;
        });
        assertEquals("application/x-protobuf", Fx.call(() -> decoders.getValue().getContentType()));
        Fx.call(() -> {
            // - counts as no content type, so the decoder chosen before, text/plain, comes back.
            controller.setDetailsMessage(message("-"));
            return null;
        });
        assertEquals("text/plain", Fx.call(() -> decoders.getValue().getContentType()));
    }

    @Test
    void receivedTimeShowsIn24HoursWithMilliseconds() throws Exception {
        Mqtt5Message message = message("-");
        // 856_581_500 ns is 856.58 ms; the label shows .856, so the value is cut, not rounded, and
        // hour 23 stays 23.
        message.setReceivedTime(LocalDateTime.of(2026, 12, 12, 23, 47, 38, 856_581_500));
        assertEquals("12-12-2026  23:47:38.856", Fx.call(() -> {
            controller.setDetailsMessage(message);
            return ((Label) view.getView().lookup("#messageReceivedDateLabel")).getText();
        }));
    }

    @Test
    void fixedFontSizeReachesThePayloadTextAndDynamicLeavesItsOwn() throws Exception {
        TextArea payload = (TextArea) view.getView().lookup("#selectedMessageTextArea");
        assertEquals("-fx-font-size: 1.0em;", Fx.call(payload::getStyle)); // a fresh home's size
        assertEquals("-fx-font-size: 1.5em;", Fx.call(() -> {
            // Dynamic sizing is turned off first; with it on, the style is cleared, as the last
            // assert shows.
            appModel.setDynamicMessageBodyFontSize(false);
            appModel.setMessageBodyFontSize(1.5);
            return payload.getStyle();
        }));
        assertEquals("", Fx.call(() -> {
            appModel.setDynamicMessageBodyFontSize(true);
            return payload.getStyle();
        }));
    }

    /**
     * Builds a minimal MQTT 5 message on topic t with payload x and no user properties; only the
     * content type changes between calls.
     */
    private static Mqtt5Message message(String contentType) {
        return Mqtt5Message.of(1, new Topic("t"), "x".getBytes(StandardCharsets.UTF_8), 0, false, false,
                Mqtt5UserProperties.of(), contentType);
    }

    @Test
    void fullBufferKeepsTheNewestMessagesOnRebuild() throws Exception {
        // The buffer size is a static shared by the whole program, so it is saved here and
        // restored in finally.
        int bufferSize = MqttFXAppModel.RECEIVED_MESSAGES_BUFFER_SIZE;
        MqttFXAppModel.RECEIVED_MESSAGES_BUFFER_SIZE = 2;
        try {
            assertEquals(List.of(2, 3), Fx.call(() -> {
                // A new model, independent of the view and its controller.
                MqttFXClientModel model = new MqttFXClientModel();
                Topic older = new Topic("b");
                Topic newer = new Topic("a");
                // Messages 0 and 1 go to b and messages 2 and 3 go to a, one second apart, so
                // topic a holds the newer ones even though its name sorts first.
                for (int i = 0; i < 4; i++) {
                    Topic topic = i < 2 ? older : newer;
                    Message message = Message.of(i, topic, new byte[0], 0, false, false);
                    message.setReceivedTime(LocalDateTime.of(2026, 12, 12, 23, 0, i));
                    topic.addMessage(message);
                }
                // With a buffer of 2, the rebuild must keep sequence numbers 2 and 3, the newest
                // by received time, whatever the order of the map.
                model.getSubscribedTopicsMap().put("a", newer);
                model.getSubscribedTopicsMap().put("b", older);
                model.rebuildMessagesList();
                return model.getReceivedMessages().stream().map(Message::getSequenceNo).collect(Collectors.toList());
            }));
        } finally {
            MqttFXAppModel.RECEIVED_MESSAGES_BUFFER_SIZE = bufferSize;
        }
    }
}
