/*
 * Represents one received Sparkplug message as JavaFX properties, keeping the raw topic and
 * payload alongside the topic segments split out of it. `from(Message)` does the splitting, stamps
 * the time the conversion ran and stores the sequence number, payload timestamp and
 * historical-metrics flag reported by the payload inspector. The other constructors and factories
 * only set the topic fields and the payload, leaving those inspection values empty.
 * `isDeviceMessage` and `isEdgeNodeMessage` classify a message by searching the topic text.
 */
package de.zentevex.mqttfx.entities;

import de.zentevex.mqttfx.util.SparkplugPayloadInspector;

import java.time.LocalDateTime;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.util.Callback;

import javax.xml.bind.annotation.XmlType;

/**
 * Only the topic segments take part in the XML order; topic, payload, receive time and inspection
 * results are not listed.
 */
@XmlType(propOrder = { "namespace", "groupId", "messageType", "edgeNodeId", "deviceId" })
public class SparkplugMessage {

    private StringProperty topic;
    private StringProperty namespace;
    private StringProperty groupId;
    private StringProperty messageType;
    private StringProperty edgeNodeId;
    private StringProperty deviceId;

    private ObjectProperty<byte[]> payload;
    private ObjectProperty<LocalDateTime> receivedAt;

    // Kept as boxed Long so "not inspected" can be told apart from zero: both stay null unless
    // from(Message) filled them.
    private ObjectProperty<Long> seq;
    private ObjectProperty<Long> payloadTimestamp;
    private BooleanProperty hasHistoricalMetrics;

    // Private so callers must supply the topic parts through a constructor or factory.
    private SparkplugMessage() {
    }

    public SparkplugMessage(String topic, String namespace, String groupId, String messageType, String edgeNodeId,
            byte[] payload) {
        // Edge node messages carry no device segment, so the device id is the empty string rather
        // than null.
        this(topic, namespace, groupId, messageType, edgeNodeId, "", payload);
    }

    public SparkplugMessage(String topic, String namespace, String groupId, String messageType, String edgeNodeId,
            String deviceId, byte[] payload) {
        topicProperty().setValue(topic);
        namespaceProperty().setValue(namespace);
        groupIdProperty().setValue(groupId);
        messageTypeProperty().setValue(messageType);
        edgeNodeIdProperty().setValue(edgeNodeId);
        deviceIdProperty().setValue(deviceId);
        payloadProperty().setValue(payload);
    }

    public static SparkplugMessage from(String topic, String namespace, String groupId, String messageType, String edgeNodeId,
            byte[] payload) {
        return new SparkplugMessage(topic, namespace, groupId, messageType, edgeNodeId, payload);
    }

    // Segments are read by position, and any segment the topic lacks becomes an empty string. For
    // example "ns/G1/NDATA/E1" gives namespace "ns", group "G1", type "NDATA", edge node "E1" and
    // device "".
    public static SparkplugMessage from(Message message) {
        String[] topicSplit;
        String namespace;
        String groupId, messageType, edgeNodeId, deviceId;

        topicSplit = message.getTopic().getName().split("/");
        namespace = topicSplit[0];
        groupId = topicSplit.length > 1 ? topicSplit[1] : "";
        messageType = topicSplit.length > 2 ? topicSplit[2] : "";
        edgeNodeId = topicSplit.length > 3 ? topicSplit[3] : "";
        deviceId = topicSplit.length > 4 ? topicSplit[4] : "";

        var sparkplugMessage = new SparkplugMessage(message.getTopic().getName(), namespace, groupId, messageType, edgeNodeId, deviceId,
                message.getPayload());

        // Records when this conversion ran, which is local processing time rather than a time
        // taken from the message.
        sparkplugMessage.receivedAtProperty().set(LocalDateTime.now());
        // The inspector decodes the payload bytes once and its three results are copied into the
        // matching properties.
        var inspection = SparkplugPayloadInspector.inspect(message.getPayload());
        sparkplugMessage.seqProperty().set(inspection.seq());
        sparkplugMessage.payloadTimestampProperty().set(inspection.payloadTimestamp());
        sparkplugMessage.hasHistoricalMetricsProperty().set(inspection.hasHistoricalMetrics());
        return sparkplugMessage;
    }

    public static SparkplugMessage from(String topic, String namespace, String groupId, String messageType, String edgeNodeId,
            String deviceId, byte[] payload) {
        return new SparkplugMessage(topic, namespace, groupId, messageType, edgeNodeId, deviceId, payload);
    }

    public StringProperty topicProperty() {
        if (topic == null) {
            topic = new SimpleStringProperty();
        }
        return topic;
    }

    public String getTopic() {
        return topicProperty().get();
    }

    public StringProperty namespaceProperty() {
        if (namespace == null) {
            namespace = new SimpleStringProperty();
        }
        return namespace;
    }

    public String getNamespace() {
        return namespaceProperty().get();
    }

    public StringProperty groupIdProperty() {
        if (groupId == null) {
            groupId = new SimpleStringProperty();
        }
        return groupId;
    }

    public String getGroupId() {
        return groupIdProperty().get();
    }

    public StringProperty messageTypeProperty() {
        if (messageType == null) {
            messageType = new SimpleStringProperty();
        }
        return messageType;
    }

    public String getMessageType() {
        return messageTypeProperty().get();
    }

    public StringProperty edgeNodeIdProperty() {
        if (edgeNodeId == null) {
            edgeNodeId = new SimpleStringProperty();
        }
        return edgeNodeId;
    }

    public String getEdgeNodeId() {
        return edgeNodeIdProperty().get();
    }

    public StringProperty deviceIdProperty() {
        if (deviceId == null) {
            deviceId = new SimpleStringProperty();
        }
        return deviceId;
    }

    public String getDeviceId() {
        return deviceIdProperty().get();

    }

    public ObjectProperty<byte[]> payloadProperty() {
        if (payload == null) {
            payload = new SimpleObjectProperty<byte[]>();
        }
        return payload;
    }

    public byte[] getPayload() {
        return payloadProperty().get();
    }

    public void setPayload(byte[] payload) {
        this.payload.set(payload);
    }

    public ObjectProperty<LocalDateTime> receivedAtProperty() {
        if (receivedAt == null) {
            receivedAt = new SimpleObjectProperty<LocalDateTime>();
        }
        return receivedAt;
    }

    public LocalDateTime getReceivedAt() {
        return receivedAtProperty().get();
    }

    public ObjectProperty<Long> seqProperty() {
        if (seq == null) {
            seq = new SimpleObjectProperty<Long>();
        }
        return seq;
    }

    public Long getSeq() {
        return seqProperty().get();
    }

    public ObjectProperty<Long> payloadTimestampProperty() {
        if (payloadTimestamp == null) {
            payloadTimestamp = new SimpleObjectProperty<Long>();
        }
        return payloadTimestamp;
    }

    public Long getPayloadTimestamp() {
        return payloadTimestampProperty().get();
    }

    public BooleanProperty hasHistoricalMetricsProperty() {
        if (hasHistoricalMetrics == null) {
            // Starts false, so a message built without inspection reports no historical metrics.
            hasHistoricalMetrics = new SimpleBooleanProperty(false);
        }
        return hasHistoricalMetrics;
    }

    public boolean hasHistoricalMetrics() {
        return hasHistoricalMetricsProperty().get();
    }

    public boolean isDeviceMessage() {
        // Matches the type names anywhere in the full topic string, not only in the message-type
        // segment.
        return getTopic().contains("DDATA") || getTopic().contains("DBIRTH") || getTopic().contains("DDEATH");
    }

    public boolean isEdgeNodeMessage() {
        return getTopic().contains("NDATA") || getTopic().contains("NBIRTH") || getTopic().contains("NDEATH");

    }

    public static Callback<SparkplugMetric, Observable[]> extractor() {
        return m -> new Observable[] { m.aliasProperty(), m.timestampProperty(), m.valueProperty(), m.dataTypeProperty(),
                m.nameProperty(), m.isNullProperty(), m.isHistoricalProperty(), m.isTransientProperty(), m.metaDataProperty(), m.propertiesProperty() };
    }

}
