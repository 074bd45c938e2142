/*
 * Starts a mosquitto broker and builds an MQTT 5.0 profile whose session expiry interval is the
 * seconds value of Interval.UNLIMITED. It makes that profile current, connects, asserts the client
 * reports connected, and disconnects before the try block closes the broker.
 */
package de.zentevex.mqttfx.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.configuration.ConnectionOptions;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.testutil.Mosquitto;
import de.zentevex.mqttfx.util.Interval;

/**
 * B21: an MQTT 5 profile with the session expiry preset "Max Interval" connects.
 */
class SessionExpiryTest {

    @Test
    void maxIntervalConnects() throws Exception {
        try (Mosquitto mosquitto = Mosquitto.start()) {
            AppContext context = TlsFixture.armedContext();
            ConnectionProfile profile = new ConnectionProfile();
            profile.setBrokerAddress("127.0.0.1");
            profile.setBrokerPort(Integer.toString(mosquitto.port()));
            ConnectionOptions options = profile.getConnectionOptions();
            options.setMqttVersionUseDefault(false);
            options.setMqttVersion("5.0");
            // The interval is set from the Interval constant, not from a literal number.
            options.setSessionExpiryInterval(Interval.UNLIMITED.getSeconds());
            TlsFixture.use(context, profile);
            context.get(MqttFXClient.class).connect();
            assertTrue(context.get(MqttFXClientModel.class).getMqttClient().getState().isConnected());
            context.get(MqttFXClient.class).disconnect();
        }
    }
}
