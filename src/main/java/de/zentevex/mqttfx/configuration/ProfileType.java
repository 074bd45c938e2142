package de.zentevex.mqttfx.configuration;

/**
 * The kinds of connection profiles.
 */
public enum ProfileType {
    /**
     * Adding new kinds at the end keeps existing ordinals unchanged.
     */
    MQTT_BROKER,
    GOOGLE_CLOUD_IOT,
    HIVEMQ_CLOUD
}
