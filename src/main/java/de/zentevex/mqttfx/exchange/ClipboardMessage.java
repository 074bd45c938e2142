/*
 * A bean that Jackson fills through the no-arg constructor and the setters. The five-argument
 * constructor lets code build a message in one call.
 */
package de.zentevex.mqttfx.exchange;

/**
 * A predefined (clipboard) message in a topics exchange file; read and written by Jackson.
 */
public class ClipboardMessage {

    private String name;
    /**
     * A nested PublishTopic, so Jackson writes the topic as an object with a name, not as a bare
     * string.
     */
    private PublishTopic topic;
    private String payload;
    private boolean retained;
    /**
     * The MQTT QoS level as a plain int, for example 0, 1 or 2.
     */
    private int qos;

    /**
     * Jackson creates the object through this constructor and then fills it with the setters.
     */
    public ClipboardMessage() {
    }

    public ClipboardMessage(String name, PublishTopic topic, String payload, boolean retained, int qos) {
        this.name = name;
        this.topic = topic;
        this.payload = payload;
        this.retained = retained;
        this.qos = qos;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PublishTopic getTopic() {
        return topic;
    }

    public void setTopic(PublishTopic topic) {
        this.topic = topic;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public boolean isRetained() {
        return retained;
    }

    public void setRetained(boolean retained) {
        this.retained = retained;
    }

    public int getQos() {
        return qos;
    }

    public void setQos(int qos) {
        this.qos = qos;
    }
}
