package de.zentevex.mqttfx.configuration;

/**
 * The editions of the application.
 */
public enum Edition {
    /**
     * ordinal() and compareTo follow this declaration order.
     */
    COMMUNITY,
    STANDARD,
    ENTERPRISE
}
