/*
 * Holds an editable Sparkplug B payload as observable JavaFX properties: a named list of
 * SparkplugMetric entries, a message type, a UUID and an optional raw body. getMetricsList turns
 * each metric into a Tahu Metric. getSparkplugBPayload then wraps those metrics with a sequence
 * number and the body and encodes them to bytes. As in the metric class, each property is created
 * lazily by its accessor, so a payload built with the no-argument constructor still reads
 * defaults.
 */
package de.zentevex.mqttfx.entities;

import de.zentevex.mqttfx.util.SparkplugUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.Callback;

import javax.xml.bind.annotation.XmlType;

import org.eclipse.tahu.SparkplugInvalidTypeException;
import org.eclipse.tahu.message.SparkplugBPayloadEncoder;
import org.eclipse.tahu.message.model.MessageType;
import org.eclipse.tahu.message.model.MetaData;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugBPayload;

/**
 * JAXB writes the XML elements in this order, and "UUID" maps to the getUUID and setUUID pair.
 */
@XmlType(propOrder = {
        "name",
        "timestamp",
        "UUID",
        "messageType",
        "dateTimeOnPublish",
        "metrics",
        "body"})

public class SparkplugPayload {

    private StringProperty name;
    private StringProperty timestamp;
    private BooleanProperty dateTimeOnPublish;
    private StringProperty uuid;
    private ObjectProperty<MessageType> messageType;
    private ObjectProperty<byte[]> body;
    // The metric list carries SparkplugMetric.extractor, so edits made inside a metric appear as
    // list update events.
    private ObjectProperty<ObservableList<SparkplugMetric>> metrics;

    // Sets no field. Name, UUID and timestamp then read as null, the message type as DDATA and
    // dateTimeOnPublish as true.
    public SparkplugPayload() {
    }

    // Each payload built this way gets a fresh random UUID string, an empty timestamp and message
    // type DDATA.
    public SparkplugPayload(String name) {
        setName(name);
        setUUID(String.valueOf(UUID.randomUUID()));
        setTimestamp("");
        setMessageType(MessageType.DDATA);
    }


    public static SparkplugPayload createDefault() {
        return new SparkplugPayload("New Payload");
    }

    public static SparkplugPayload with(String name) {
        return new SparkplugPayload(name);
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

    public byte[] getBody() {
        return bodyProperty().get();
    }

    public void setBody(byte[] payload) {
        bodyProperty().set(payload);
    }

    // body is not among the observed properties, so changing it raises no update event in a list
    // of payloads.
    public static Callback<SparkplugPayload, Observable[]> extractor() {

        return p -> new javafx.beans.Observable[]{

                p.nameProperty(),
                p.timestampProperty(),
                p.uuidProperty(),
                p.messageTypeProperty(),
                p.metricsProperty(),
                p.dateTimeOnPublishProperty()};

    }

    public StringProperty timestampProperty() {
        if (timestamp == null) {
            timestamp = new SimpleStringProperty();
        }
        return timestamp;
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

    public StringProperty uuidProperty() {
        if (uuid == null) {
            uuid = new SimpleStringProperty();
        }
        return uuid;
    }

    public String getUUID() {
        return uuidProperty().get();
    }

    public void setUUID(String uuid) {
        uuidProperty().set(uuid);
    }

    public void setDateTimeOnPublish(boolean dateTimeOnPublish) {
        dateTimeOnPublishProperty().set(dateTimeOnPublish);
    }

    public ObjectProperty<byte[]> bodyProperty() {
        if (body == null) {
            body = new SimpleObjectProperty<>();
        }
        return body;
    }

    public ObjectProperty<ObservableList<SparkplugMetric>> metricsProperty() {
        if (metrics == null) {
            metrics = new SimpleObjectProperty<>(FXCollections.observableArrayList(SparkplugMetric.extractor()));
        }
        return metrics;
    }

    public ObservableList<SparkplugMetric> getMetrics() {
        return metricsProperty().get();
    }


    // Goes through getMetrics, so the list is created on first use.
    public void addMetric(SparkplugMetric metric) {
        getMetrics().add(metric);

    }

    public void removeMetric(SparkplugMetric metric) {
        getMetrics().remove(metric);

    }

    // Sets only non-default extras on each builder: properties when the list is non-empty, the
    // historical and transient flags when true, and metadata when its description is non-empty. A
    // RuntimeException from createPropertySet stops the whole list.
    public List<Metric> getMetricsList() throws SparkplugInvalidTypeException {
        List<Metric> metricList = new ArrayList<>();
        for (SparkplugMetric sparkplugMetric : getMetrics()) {
            Metric.MetricBuilder mb = new Metric.MetricBuilder(
                    sparkplugMetric.getName(),
                    sparkplugMetric.getDataType()
                    , sparkplugMetric.valueAsObject()
            );

            if (!sparkplugMetric.getProperties().isEmpty()) {
                mb.properties(sparkplugMetric.createPropertySet());
            }

            if (sparkplugMetric.isIsHistorical() == true) {
                mb.isHistorical(sparkplugMetric.isIsHistorical());
            }
            if (sparkplugMetric.isIsTransient() == true) {
                mb.isTransient(sparkplugMetric.isIsTransient());
            }
            MetaData metaData = sparkplugMetric.createMetaData();
            if (metaData.getDescription() != null && !metaData.getDescription().isEmpty()) {
                mb.metaData(metaData);
            }
            metricList.add(mb.createMetric());
        }
        return metricList;
    }

    // Builds the payload from the current Date, the converted metrics, the given sequence number,
    // a UUID from SparkplugUtil and the raw body, then encodes it with the Tahu encoder. The
    // object's own uuid and timestamp properties are not read here.
    public byte[] getSparkplugBPayload(long seqNum) throws Exception {
        SparkplugBPayload sparkplugBPayload = new SparkplugBPayload(new Date(), getMetricsList(), seqNum, SparkplugUtil.get().newUUID(), getBody());

        // Replaces the constructor's Date with the timestamp SparkplugUtil supplies at the moment
        // of encoding.
        sparkplugBPayload.setTimestamp(SparkplugUtil.get().getCurrentTimestamp());

        SparkplugBPayloadEncoder encoder = new SparkplugBPayloadEncoder();

        return encoder.getBytes(sparkplugBPayload, false);

    }

    public ObjectProperty<MessageType> messageTypeProperty() {
        if (messageType == null) {
            messageType = new SimpleObjectProperty<>(MessageType.DDATA);
        }
        return messageType;
    }

    public MessageType getMessageType() {
        return messageTypeProperty().get();
    }

    public void setMessageType(MessageType messageType) {
        messageTypeProperty().set(messageType);
    }

    // setAll copies the given elements into the existing list instead of replacing it. The list
    // therefore keeps its extractor and any listeners attached to it.
    public void setMetrics(ObservableList<SparkplugMetric> metrics) {
        metricsProperty().get().setAll(metrics);
    }
}
