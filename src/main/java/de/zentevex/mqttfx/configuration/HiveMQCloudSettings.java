package de.zentevex.mqttfx.configuration;

import de.zentevex.mqttfx.client.MqttVersion;

/**
 * Fixed connection settings of HiveMQ Cloud profiles: TLS with the server's CA-signed
 * certificate and username/password authentication.
 */
public class HiveMQCloudSettings {

    /**
     * Compile-time constants are inlined into the classes that use them, so those must be rebuilt
     * when a value changes.
     */
    public static final boolean USE_SSLTLS = true;
    public static final boolean USE_CA_SIGNED_CERTIFICATE = true;
    public static final boolean USE_SIMPLE_AUTH = true;
    public static final MqttVersion DEFAULT_MQTT_VERSION = MqttVersion.MQTT_5_0;
    public static final boolean MQTT_VERSION_USE_DEFAULT = true;
}
