/*
 * Models a Sparkplug edge node as JavaFX properties: its display name, group, edge node and device
 * ids, the list of payloads it can send, and whether it is connected. Payloads sit in an
 * observable list built with the payload extractor, so edits inside a payload reach list
 * listeners; `has` and `get` search that list by message type. The node also keeps an optional
 * MQTT client and two counters that step through 0 to 255, meant to be drawn on in order as
 * messages go out.
 */
package de.zentevex.mqttfx.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.zentevex.mqttfx.client.SimpleMqttFXClient;
import de.zentevex.mqttfx.exchange.SparkplugEoNDeserializer;

import java.util.Date;
import java.util.Optional;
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

import org.eclipse.tahu.message.model.MessageType;

/**
 * JSON reading goes through a custom deserializer; the connection flag, client and counters are
 * not in the XML order.
 */
@XmlType(propOrder = { "name", "groupId", "edgeNodeId", "deviceId", "payloads" })
@JsonDeserialize(using = SparkplugEoNDeserializer.class)
public class SparkplugEoN {

    private StringProperty name;
    private StringProperty groupId;
    private StringProperty edgeNodeId;
    private StringProperty deviceId;
    private ObjectProperty<ObservableList<SparkplugPayload>> payloads;
    private BooleanProperty connected;
    private SimpleMqttFXClient mqttClient;
    
    // Both counters live only in memory and restart at 0 for every new instance.
    private int seq = 0;
    private int bdSeq = 0;

    public SparkplugEoN() {
    }

    // Starting from an empty extractor-backed list, so payloads added later fire update events for
    // their inner properties.
    public SparkplugEoN(String name) {
        setName(name);
        setPayloads(FXCollections.observableArrayList(SparkplugPayload.extractor()));
    }

    public SparkplugEoN(String name, String groupId, String edgeNodeId, String deviceId,
            ObservableList<SparkplugPayload> payloads) {
        setName(name);
        setGroupId(groupId);
        setEdgeNodeId(edgeNodeId);
        setDeviceId(deviceId);
        setPayloads(payloads);
    }

    public static SparkplugEoN createDefault() {
        return with("New EoN");
    }

    public static SparkplugEoN with(String name) {
        return new SparkplugEoN(name);
    }

    public static SparkplugEoN with(String name, String groupId, String edgeNodeId, String deviceId) {
        // Although a plain list is passed here, setPayloads copies its elements into the
        // extractor-backed list, so the node never holds this list itself.
        return new SparkplugEoN(name, groupId, edgeNodeId, deviceId, FXCollections.observableArrayList());
    }

    public static SparkplugEoN with(String name, String groupId, String edgeNodeId, String deviceId,
            ObservableList<SparkplugPayload> payloads) {
        return new SparkplugEoN(name, groupId, edgeNodeId, deviceId, payloads);
    }

    public static Callback<SparkplugEoN, Observable[]> extractor() {
        return eon -> new Observable[] { eon.nameProperty(), eon.groupIdProperty(), eon.edgeNodeIdProperty(),
                eon.deviceIdProperty(), eon.payloadsProperty() };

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

    public StringProperty groupIdProperty() {
        if (groupId == null) {
            groupId = new SimpleStringProperty();
        }
        return groupId;
    }

    public String getGroupId() {
        return groupIdProperty().get();
    }

    public void setGroupId(String groupId) {
        groupIdProperty().set(groupId);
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

    public void setEdgeNodeId(String edgeNodeId) {
        edgeNodeIdProperty().set(edgeNodeId);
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

    public void setDeviceId(String deviceId) {
        deviceIdProperty().set(deviceId);
    }

    public ObjectProperty<ObservableList<SparkplugPayload>> payloadsProperty() {
        if (payloads == null) {
            // Created with the SparkplugPayload extractor the first time it is reached; from then
            // on the same list instance is kept.
            payloads = new SimpleObjectProperty<>(FXCollections.observableArrayList(SparkplugPayload.extractor()));
        }
        return payloads;
    }

    public ObservableList<SparkplugPayload> getPayloads() {
        return payloadsProperty().get();
    }

    public void setPayloads(ObservableList<SparkplugPayload> payloads) {
        // Replaces the contents of the existing list instead of swapping the list, so bindings and
        // listeners on it stay valid and later changes to the caller's list are not seen.
        payloadsProperty().get().setAll(payloads);        
    }
    
    public void addPayload(SparkplugPayload payload) {
        getPayloads().add(payload);
    }
    
    public void removePayload(SparkplugPayload payload) {
        getPayloads().remove(payload);
    }

    @JsonIgnore
    public Optional<SimpleMqttFXClient> getMqttClient() {
        return Optional.ofNullable(mqttClient);
    }

    public void setMqttClient(SimpleMqttFXClient mqttClient) {
        // Removing the client also clears the connected flag; setting a client does not mark the
        // node connected.
        if (mqttClient == null) {
            setConnected(false);
        }
        this.mqttClient = mqttClient;
    }

    public boolean isConnected() {
        return connectedProperty().get();
    }

    public void setConnected(boolean connected) {
        connectedProperty().set(connected);
    }

    public BooleanProperty connectedProperty() {
        if (connected == null) {
            connected = new SimpleBooleanProperty(Boolean.FALSE);
        }
        return connected;
    }

    // The random UUID and the timestamp are stored as strings; the timestamp is Date's default
    // human-readable form in local time, not epoch milliseconds.
    public SparkplugPayload createDefaultNDeathMessage() {
        var payload = SparkplugPayload.createDefault();
        payload.setMessageType(MessageType.NDEATH);
        payload.setUUID(String.valueOf(UUID.randomUUID()));
        payload.setTimestamp(new Date().toString());
        return payload;
    }

    public SparkplugPayload createDefaultNBirthMessage() {
        var payload = SparkplugPayload.createDefault();
        payload.setMessageType(MessageType.NBIRTH);
        payload.setUUID(String.valueOf(UUID.randomUUID()));
        payload.setTimestamp(new Date().toString());
        return payload;
    }

    public boolean has(MessageType messageType) {
        // Linear scan in list order, stopping at the first payload whose type matches.
        for (var p : getPayloads()) {
            if (p.getMessageType().equals(messageType)) {
                return true;
            }
        }
        return false;
    }

    // Returns the first matching payload, so with duplicate types any later ones are never
    // reached.
    public Optional<SparkplugPayload> get(MessageType messageType) {
        for (var p : getPayloads()) {
            if (p.getMessageType().equals(messageType)) {
                return Optional.ofNullable(p);
            }
        }
        return Optional.empty();
    }
    
    final public long nextSeqNum() {
        // The reset happens before the value is handed out: at seq 255 the call returns 255 and
        // leaves 256; the next call resets to 0, returns 0 and leaves 1. Returned values therefore
        // stay in 0 to 255.
        if (seq == 256) {
            // reset the sequence number
            seq = 0;
        }

        return seq++;
    }

    // Shows the value the next call would use, and can read 256 right after 255 was handed out.
    final public long getSeqNum() {
        return seq;
    }

    final public long nextBdSeqNum() {
        // Same wrap-around as nextSeqNum, kept in its own counter so birth/death numbering
        // advances independently of message sequence numbers.
        if (bdSeq == 256) {
            // reset the birth/death sequence number
            bdSeq = 0;
        }

        return bdSeq++;
    }

    final public long getBdSeqNum() {
        return bdSeq;
    }

}
