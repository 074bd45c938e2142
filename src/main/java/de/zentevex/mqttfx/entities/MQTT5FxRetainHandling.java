/*
 * Lists the three retain handling choices of an MQTT 5 subscription. Each carries a sentence that
 * toString returns in place of the constant name.
 */
package de.zentevex.mqttfx.entities;

public enum MQTT5FxRetainHandling {

    SEND("Send at subscription time."),
    SEND_IF_SUBSCRIPTION_DOES_NOT_EXIST("Send at subscription time, only for new subscriptions."),
    DO_NOT_SEND("Do not send at subscription time.");

    private final String displayName;

    MQTT5FxRetainHandling(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return this.displayName;
    }
}
