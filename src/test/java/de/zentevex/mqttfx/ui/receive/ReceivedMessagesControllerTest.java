package de.zentevex.mqttfx.ui.receive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.hivemq.client.mqtt.mqtt5.datatypes.Mqtt5UserProperties;

import de.jensd.addon.decoder.PayloadDecoder;
import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.entities.Mqtt5Message;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.testutil.Fx;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;

/**
 * The details of an MQTT 5 message pick the decoder for its content type, for that message only; a
 * message without one shows with the decoder chosen before.
 */
class ReceivedMessagesControllerTest {

    @Test
    @SuppressWarnings("unchecked")
    void contentTypeSelectsTheDecoder() throws Exception {
        Fx.freshHome();
        Fx.start();
        AppContext context = new AppContext();
        MqttFXAppModel appModel = context.get(MqttFXAppModel.class);
        MqttFXClientModel model = context.get(MqttFXClientModel.class);
        ReceivedMessages view = context.get(ReceivedMessages.class);
        ComboBox<PayloadDecoder> decoders = Fx.call(() -> {
            appModel.loadConfiguration();
            model.setConnectionProfile(appModel.getConnectionProfiles().get(0));
            new Scene(view.getView()).getRoot().applyCss();
            return (ComboBox<PayloadDecoder>) view.getView().lookup("#payloadConverterComboBox");
        });
        ReceivedMessagesController controller = (ReceivedMessagesController) view.getController();

        assertEquals("text/plain", Fx.call(() -> decoders.getValue().getContentType()));
        Fx.call(() -> {
            controller.setDetailsMessage(message("application/x-protobuf"));
            return null;
        });
        assertEquals("application/x-protobuf", Fx.call(() -> decoders.getValue().getContentType()));
        Fx.call(() -> {
            controller.setDetailsMessage(message("-"));
            return null;
        });
        assertEquals("text/plain", Fx.call(() -> decoders.getValue().getContentType()));
    }

    private static Mqtt5Message message(String contentType) {
        return Mqtt5Message.of(1, new Topic("t"), "x".getBytes(StandardCharsets.UTF_8), 0, false, false,
                Mqtt5UserProperties.of(), contentType);
    }
}
