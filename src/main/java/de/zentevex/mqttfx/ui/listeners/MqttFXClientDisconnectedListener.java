/*
 * Forwards HiveMQ client disconnect events to the MqttFXClient given at construction.
 */
package de.zentevex.mqttfx.ui.listeners;

import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedContext;
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedListener;

import de.zentevex.mqttfx.client.MqttFXClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class MqttFXClientDisconnectedListener implements MqttClientDisconnectedListener {
    private static final Logger LOGGER = LogManager.getLogger(MqttFXClientDisconnectedListener.class);
    private final MqttFXClient mqttFXClient;
    public MqttFXClientDisconnectedListener(MqttFXClient mqttFXClient) {
        this.mqttFXClient = mqttFXClient;
    }
    @Override
    public void onDisconnected(@NotNull MqttClientDisconnectedContext mqttClientDisconnectedContext) {
        // The context is passed on unchanged, and every disconnect reported here is handled as
        // unexpected, whatever its cause.
        mqttFXClient.onUnexpectedDisconnect(mqttClientDisconnectedContext);
    }
}
