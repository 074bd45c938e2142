package de.zentevex.mqttfx.configuration;

import de.zentevex.mqttfx.client.MqttVersion;
import de.zentevex.mqttfx.entities.Topic;

import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;

/**
 * Static application resource definitions and constants.
 *
 * <p>
 * Centralizes application-wide resources including localization bundles,
 * date/time formats, and default settings. Properties are public static fields
 * for convenient access.
 * </p>
 *
 * <p>
 * Contents:
 * </p>
 * <ul>
 * <li>{@link #RESOURCE_BUNDLE} - Localized message bundle from i18n/messages</li>
 * <li>{@link #RECEIVED_MESSAGES_DATETIME_FORMAT} - Format for received
 * message timestamps</li>
 * <li>{@link #DEFAULT_MQTT_VERSION} - Default MQTT version (MQTT 5.0)</li>
 * <li>{@code I18N_RESOURCES} - Path to i18n resource bundle (i18n/messages)</li>
 * <li>{@link #SPARKPLUG_B_ALL_TOPIC} - Wildcard topic for all Sparkplug B messages</li>
 * </ul>
 *
 * <p>
 * Configuration:
 * </p>
 * <ul>
 * <li>Resource bundle: i18n/messages</li>
 * <li>Date format: dd-MM-yyyy HH:mm:ss.SSS</li>
 * </ul>
 */
public class AppResources {

    /** Path to i18n resource bundle. */
    public static final String I18N_RESOURCES = "i18n/messages";
    /** Localized message bundle for i18n support. */
    public static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(I18N_RESOURCES);

    /** Timestamp format for received messages display. */
    public static final DateTimeFormatter RECEIVED_MESSAGES_DATETIME_FORMAT = DateTimeFormatter
            .ofPattern("dd-MM-yyyy  HH:mm:ss.SSS");

    /** Default MQTT version. */
    public static final MqttVersion DEFAULT_MQTT_VERSION = MqttVersion.MQTT_5_0;

    /** Wildcard topic matching all Sparkplug B messages. */
    public static final Topic SPARKPLUG_B_ALL_TOPIC = Topic.from("spBv1.0/#");

    /**
     * Private constructor to prevent instantiation.
     */
    private AppResources() {
    }
}
