/*
 * Holds one MQTT 5 user property as an observable pair of name and value strings, built only
 * through of.
 */
package de.zentevex.mqttfx.entities;

import javafx.beans.Observable;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.util.Callback;

public class Mqtt5UserProperty {

    private SimpleStringProperty name;
    private SimpleStringProperty value;

    private Mqtt5UserProperty(String name, String value) {
        this.setName(name);
        this.setValue(value);
    }

    public static Mqtt5UserProperty of(String name, String value) {
        return new Mqtt5UserProperty(name, value);
    }

    public static Callback<Mqtt5UserProperty, Observable[]> extractor() {
        // An observable list made with this extractor reports an update when the name or the value
        // of an element changes.
        return (Mqtt5UserProperty p) -> new Observable[]{p.nameProperty(), p.valueProperty()};
    }

    public StringProperty nameProperty() {
        if (this.name == null) {
            // Starts as empty text, but the constructor sets it right away, so a null argument
            // leaves null rather than "".
            this.name = new SimpleStringProperty("");
        }
        return name;
    }

    public String getName() {
        return this.nameProperty().get();
    }

    public void setName(String name) {
        this.nameProperty().set(name);
    }

    public StringProperty valueProperty() {
        if (this.value == null) {
            this.value = new SimpleStringProperty("");
        }
        return value;
    }

    public String getValue() {
        return this.valueProperty().get();
    }

    public void setValue(String value) {
        this.valueProperty().set(value);
    }
}
