package de.zentevex.mqttfx.exchange;

/**
 * A recent publish topic in a topics exchange file; read and written by Jackson.
 */
public class PublishTopic {

    private String name;

    /**
     * Used by Jackson. The topic is written as an object with a single name property.
     */
    public PublishTopic() {
    }

    public PublishTopic(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
