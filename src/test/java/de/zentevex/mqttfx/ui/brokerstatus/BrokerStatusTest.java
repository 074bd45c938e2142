/*
 * Connects the full program to a mosquitto broker and turns on the Broker Status subscription
 * toggle, then reads label texts from that tab until the $SYS values arrive. A second test feeds
 * two $SYS topics straight into a BrokerStatusModel and checks that each count lands in its own
 * getter.
 */
package de.zentevex.mqttfx.ui.brokerstatus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.model.BrokerStatusModel;
import de.zentevex.mqttfx.testutil.App;
import de.zentevex.mqttfx.testutil.Fx;
import de.zentevex.mqttfx.testutil.Mosquitto;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;

/**
 * The Broker Status tab shows the values of the broker's $SYS messages once the toggle subscribes,
 * also those of the wildcard entries (load/.../+), the load publish values and Mosquitto's retained
 * count (a topic with a space).
 */
class BrokerStatusTest {

    @Test
    void sysValuesReachTheLabels() throws Exception {
        try (Mosquitto broker = Mosquitto.start()) {
            App.start();
            App.connect(broker.port());
            // A retained QoS 1 publish; get() waits for it, so the broker holds at least one
            // retained message and the retained count must match [1-9].
            AppContext.current().get(MqttFXClient.class).publish("kept", "x".getBytes(), 1, true).get();
            Fx.call(() -> {
                // Turning the toggle on subscribes the tab to the broker's $SYS topics.
                App.<ToggleButton>node("BrokerStatus", "#subscriptionToggleButton").setSelected(true);
                return null;
            });
            // "-" is the label text before any value; with sys_interval 1 the broker republishes
            // every second, so 20 s leaves room.
            Fx.waitFor(20, () -> !text("#loadConnectionsLabel").equals("-")
                    && !text("#loadPublishReceivedLabel").equals("-") && !text("#loadPublishSentLabel").equals("-"));
            assertTrue(text("#versionLabel").startsWith("mosquitto version"), text("#versionLabel"));
            assertTrue(text("#clientsActiveLabel").matches("\\d+"), text("#clientsActiveLabel"));
            assertTrue(text("#messagesRetainedCountLabel").matches("[1-9]\\d*"), text("#messagesRetainedCountLabel"));
        }
    }

    @Test
    void publishCountsReachTheirOwnValues() {
        // The model alone, with no UI or broker, fed raw topic and payload bytes.
        BrokerStatusModel model = new BrokerStatusModel();
        model.addReceivedSysMessage("$SYS/broker/publish/messages/received", "7".getBytes());
        model.addReceivedSysMessage("$SYS/broker/publish/messages/sent", "8".getBytes());
        assertEquals("7", model.getPublishedMessagesReceived());
        assertEquals("8", model.getPublishedMessagesSent());
    }

    /**
     * Wraps the checked exception so the method can be used inside the BooleanSupplier passed to
     * waitFor.
     */
    private static String text(String id) {
        try {
            return Fx.call(() -> App.<Label>node("BrokerStatus", id).getText());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
