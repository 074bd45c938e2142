/*
 * Holds one Sparkplug property as an observable name, PropertyDataType and string value.
 * SparkplugMetric keeps a list of these and converts each one into a Tahu PropertyValue.
 */
package de.zentevex.mqttfx.entities;

import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.util.Callback;

import org.eclipse.tahu.message.model.PropertyDataType;

public class SparkplugProperty {

    private StringProperty name;
    private ObjectProperty<PropertyDataType> dataType;
    private StringProperty value;

    /**
     * Leaves the data type null, unlike the name-only constructor, which picks String.
     */
    public SparkplugProperty() {
    }


    public SparkplugProperty(String name, PropertyDataType dataType, String value) {
        setName(name);
        setDataType(dataType);
        setValue(value);
    }

    public SparkplugProperty(String name) {
        setName(name);
        setDataType(PropertyDataType.String);
        setValue("new value");
    }

    public static SparkplugProperty with(String name, PropertyDataType dataType, String value) {
        return new SparkplugProperty(name, dataType, value);
    }


    /**
     * Yields a String property named "new property" with the value "new value".
     */
    public static SparkplugProperty createDefault() {
        return new SparkplugProperty("new property");
    }

    /**
     * SparkplugMetric's property list uses this callback, so edits to a property's name, type or
     * value raise update events in that list.
     */
    public static Callback<SparkplugProperty, Observable[]> extractor() {
        return p -> new Observable[]{
                p.nameProperty(),
                p.dataTypeProperty(),
                p.valueProperty()};
    }

    public StringProperty nameProperty() {
        if (name == null) {
            name = new SimpleStringProperty();
        }
        return name;
    }

    public String getName() {
        return nameProperty().get();
    }

    public void setName(String name) {
        nameProperty().set(name);
    }

    public PropertyDataType getDataType() {
        return dataTypeProperty().get();
    }

    public void setDataType(PropertyDataType dataType) {
        dataTypeProperty().set(dataType);
    }

    /**
     * The property is created without an initial value, so getDataType returns null until a type
     * is set.
     */
    public ObjectProperty<PropertyDataType> dataTypeProperty() {
        if (dataType == null) {
            this.dataType = new SimpleObjectProperty<>();
        }
        return dataType;
    }

    public String getValue() {
        return valueProperty().get();
    }

    public void setValue(String value) {
        valueProperty().set(value);
    }

    public StringProperty valueProperty() {
        if (value == null) {
            value = new SimpleStringProperty();
        }
        return value;
    }
}
