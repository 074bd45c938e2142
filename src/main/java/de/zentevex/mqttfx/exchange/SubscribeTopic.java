package de.zentevex.mqttfx.exchange;

/**
 * A recent subscription topic in a topics exchange file: its name and its web color, e.g.
 * "#ff0000"; read and written by Jackson.
 */
public class SubscribeTopic {

    private String name;
    private String color;

    /**
     * Used by Jackson with the setters. The color is stored as text, exactly as given.
     */
    public SubscribeTopic() {
    }

    public SubscribeTopic(String name, String color) {
        this.name = name;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
