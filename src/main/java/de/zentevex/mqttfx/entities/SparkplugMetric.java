/*
 * Holds one editable Sparkplug metric as JavaFX properties that a UI can bind to and observe, and
 * converts it into the Eclipse Tahu model objects used to build a payload. Each field is created
 * lazily by its xxxProperty() accessor, and every getter and setter goes through that accessor, so
 * a field is never read as null. valueAsObject, createPropertySet and createMetaData turn the
 * string-based editable state into typed Tahu values with the help of SparkplugUtil. The static
 * extractor lets an ObservableList of metrics report changes inside an element, not only additions
 * and removals.
 */
package de.zentevex.mqttfx.entities;

import de.zentevex.mqttfx.util.SparkplugUtil;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.Callback;

import javax.xml.bind.annotation.XmlType;

import org.eclipse.tahu.SparkplugInvalidTypeException;
import org.eclipse.tahu.message.model.MetaData;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.PropertySet;
import org.eclipse.tahu.message.model.PropertyValue;

/**
 * JAXB writes the listed bean properties as XML elements in this order, and each name has to match
 * a property exposed by the getters and setters below.
 */
@XmlType(propOrder = {
        "name",
        "timestamp",
        "value",
        "dataType",
        "alias",
        "isNull",
        "isHistorical",
        "isTransient",
        "dateTimeOnPublish",
        "metaData",
        "properties"})
public class SparkplugMetric {

    // These fields stay null until first use, and each is then created in its xxxProperty() method
    // with that property's default.
    private StringProperty name;
    private StringProperty timestamp;
    private BooleanProperty dateTimeOnPublish;
    private StringProperty value;
    // The value is kept as text and is read according to this type when valueAsObject converts it.
    private ObjectProperty<MetricDataType> dataType;
    private LongProperty alias;

    private BooleanProperty isNull;
    private BooleanProperty isHistorical;
    private BooleanProperty isTransient;
    private ObjectProperty<SparkplugMetaData> metaData;
    // The list sits inside an ObjectProperty, so setProperties swaps in a whole new list rather
    // than copying elements into the current one.
    private ObjectProperty<ObservableList<SparkplugProperty>> properties;

    // Starts with the name "New Metric", type Unknown and an empty value, plus the further
    // defaults that the three-argument constructor applies.
    public SparkplugMetric() {
        this("New Metric", MetricDataType.Unknown, "");
    }

    // Alias is never set here, so it reads 0 from the lazily created LongProperty, and properties
    // reads as an empty list. The timestamp starts empty and dateTimeOnPublish starts true.
    public SparkplugMetric(String name, MetricDataType metricDataType, String value) {
        setName(name);
        setDataType(metricDataType);
        setValue(value);
        setTimestamp("");
        setDateTimeOnPublish(true);
        setIsHistorical(false);
        setIsTransient(false);
        setIsNull(false);
        setMetaData(SparkplugMetaData.createDefault());
    }

    // Rebuilds a metric from stored state. alias and the three Boolean flags are unboxed into
    // primitive setters, so null for any of them throws NullPointerException. dateTimeOnPublish is
    // set to true whatever the stored state was.
    public SparkplugMetric(String name, Long alias,
                           String timestamp, MetricDataType dataType, Boolean isHistorical, Boolean isTransient, Boolean isNull,
                           SparkplugMetaData metaData, ObservableList<SparkplugProperty> propertySets, String value) {

        setName(name);
        setAlias(alias);
        setTimestamp(timestamp);
        setDateTimeOnPublish(true);
        setDataType(dataType);
        setIsHistorical(isHistorical);
        setIsTransient(isTransient);
        setIsNull(isNull);
        setMetaData(metaData);
        setProperties(propertySets);
        setValue(value);
    }

    public static SparkplugMetric createDefault() {
        return new SparkplugMetric();
    }

    public static SparkplugMetric with(String name, MetricDataType metricDataType, String value) {
        return new SparkplugMetric(name, metricDataType, value);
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

    public LongProperty aliasProperty() {
        if (alias == null) {
            alias = new SimpleLongProperty();
        }
        return alias;
    }

    public void setName(String name) {
        nameProperty().set(name);
    }

    public long getAlias() {
        return aliasProperty().get();
    }

    public void setAlias(long alias) {
        aliasProperty().set(alias);
    }


    // The returned callback lets FXCollections.observableArrayList fire update events when any
    // listed property of an element changes. This is how SparkplugPayload's metric list notices
    // edits made inside a metric.
    public static Callback<SparkplugMetric, Observable[]> extractor() {
        return p -> new javafx.beans.Observable[]{
                p.nameProperty(),
                p.aliasProperty(),
                p.timestampProperty(),
                p.valueProperty(),
                p.dataTypeProperty(),
                p.aliasProperty(),
                p.isNullProperty(),
                p.isHistoricalProperty(),
                p.isTransientProperty(),
                p.metaDataProperty(),
                p.propertiesProperty(),
                p.dateTimeOnPublishProperty()};

    }

    public String getTimestamp() {
        return timestampProperty().get();
    }

    public void setTimestamp(String timestamp) {
        timestampProperty().set(timestamp);
    }

    public BooleanProperty dateTimeOnPublishProperty() {
        if (dateTimeOnPublish == null) {
            dateTimeOnPublish = new SimpleBooleanProperty(true);
        }
        return dateTimeOnPublish;
    }

    public boolean isDateTimeOnPublish() {
        return dateTimeOnPublishProperty().get();
    }

    public void setDateTimeOnPublish(boolean dateTimeOnPublish) {
        dateTimeOnPublishProperty().set(dateTimeOnPublish);
    }

    public MetricDataType getDataType() {
        return dataTypeProperty().get();
    }

    public StringProperty timestampProperty() {
        if (timestamp == null) {
            timestamp = new SimpleStringProperty();
        }
        return timestamp;
    }

    public void setDataType(MetricDataType dataType) {
        dataTypeProperty().set(dataType);
    }

    public boolean isIsHistorical() {
        return isHistoricalProperty().get();
    }

    public BooleanProperty isHistoricalProperty() {
        if (isHistorical == null) {
            isHistorical = new SimpleBooleanProperty();
        }
        return isHistorical;
    }

    public void setIsHistorical(boolean isHistorical) {
        isHistoricalProperty().set(isHistorical);
    }

    public boolean isIsTransient() {
        return isTransientProperty().get();
    }

    public BooleanProperty isTransientProperty() {
        if (isTransient == null) {
            isTransient = new SimpleBooleanProperty();
        }
        return isTransient;
    }

    public void setIsTransient(boolean isTransient) {
        isTransientProperty().set(isTransient);
    }

    public boolean isIsNull() {
        return isNullProperty().get();
    }

    public void setIsNull(boolean isNull) {
        isNullProperty().set(isNull);
    }

    public BooleanProperty isNullProperty() {
        if (isNull == null) {
            isNull = new SimpleBooleanProperty();
        }
        return isNull;
    }

    // Copies only the description from SparkplugMetaData into a new Tahu MetaData.
    // SparkplugPayload attaches the result only when that description is non-empty.
    public MetaData createMetaData() {
        MetaData metaData = new MetaData();
        metaData.setDescription(getMetaData().getDescription());
        return metaData;
    }

    public SparkplugMetaData getMetaData() {
        return metaDataProperty().get();
    }

    public void setMetaData(SparkplugMetaData metaData) {
        metaDataProperty().set(metaData);
    }

    // The default is SparkplugMetaData.createDefault(), so createMetaData has an object to read
    // even if setMetaData was never called.
    public ObjectProperty<SparkplugMetaData> metaDataProperty() {
        if (metaData == null) {
            metaData = new SimpleObjectProperty<>(SparkplugMetaData.createDefault());
        }
        return metaData;
    }


    // Builds a Tahu PropertySet keyed by each property's name. Each string value is converted to
    // its declared PropertyDataType through SparkplugUtil before it is wrapped in a PropertyValue.
    public PropertySet createPropertySet() {
        PropertySet propertySet = new PropertySet();
        for (SparkplugProperty sparkplugProperty : getProperties()) {
            try {
                propertySet.put(sparkplugProperty.getName(),
                        new PropertyValue(
                                sparkplugProperty.getDataType(),
                                SparkplugUtil.get().stringToSparkplugPropertyDataType(
                                        sparkplugProperty.getDataType(), sparkplugProperty.getValue()
                                ))
                );
            } catch (SparkplugInvalidTypeException e) {
                // A property whose value cannot be converted ends the whole build. The checked
                // exception is rethrown wrapped in RuntimeException, so callers get no partial
                // set.
                throw new RuntimeException(e);
            }
        }
        return propertySet;
    }


    public ObservableList<SparkplugProperty> getProperties() {
        return propertiesProperty().get();
    }

    public void setProperties(ObservableList<SparkplugProperty> propertySets) {
        propertiesProperty().set(propertySets);
    }

    public ObjectProperty<ObservableList<SparkplugProperty>> propertiesProperty() {
        if (properties == null) {
            // Because the list carries SparkplugProperty.extractor, edits to a property's name,
            // type or value show up as list updates.
            properties = new SimpleObjectProperty<>(FXCollections.observableArrayList(SparkplugProperty.extractor()));
        }
        return properties;
    }

    // Converts the stored string into the Java object that SparkplugUtil maps for the current data
    // type. SparkplugPayload passes this result to the Tahu MetricBuilder.
    public Object valueAsObject() {
        return SparkplugUtil.get().stringToSparkplugDataType(getDataType(), getValue());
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

    // Unknown is the default whenever no type has been set.
    public ObjectProperty<MetricDataType> dataTypeProperty() {
        if (dataType == null) {
            dataType = new SimpleObjectProperty<>(MetricDataType.Unknown);
        }
        return dataType;
    }
}
