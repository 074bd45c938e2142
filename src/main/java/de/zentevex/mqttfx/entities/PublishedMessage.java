/*
 * Holds one outgoing MQTT message as JavaFX properties: an id, the time it was published, its
 * topic, payload bytes, QoS and retained flag. The constructor and `of` stamp a fresh random id
 * and the current time, and take their own copy of the payload. The derived strings, the ordering
 * by publish time and `createCopy` all read the values back through the lazily created properties,
 * so an instance built with the no-arg constructor works without setup.
 */
package de.zentevex.mqttfx.entities;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.util.Callback;

import javax.xml.bind.annotation.XmlType;

/**
 * Fixes the JAXB element order of the six stored values; the formatted strings and static
 * formatters are not listed here.
 */
@XmlType(propOrder = { "id", "publishedTime", "topic", "payload", "retained", "qos" })
public class PublishedMessage implements Serializable, Comparable<PublishedMessage> {

    // Millisecond precision with two spaces between the date part and the time part, as in
    // "dd-MM-yyyy  HH:mm:ss.SSS".
    public static final DateTimeFormatter PUBLISHED_MESSAGES_DATETIME_FORMAT = DateTimeFormatter.ofPattern(
            "dd-MM-yyyy  HH:mm:ss.SSS");

    public static final DateTimeFormatter PUBLISHED_MESSAGES_TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    // Each property stays null until its accessor first runs; every getter and setter goes through
    // that accessor, so fields never need to be touched directly.
    private StringProperty id;
    private ObjectProperty<LocalDateTime> publishedTime;
    private ObjectProperty<Topic> topic;
    private ObjectProperty<byte[]> payload;
    private BooleanProperty retained;
    private IntegerProperty qos;

    public PublishedMessage() {
    }

    public PublishedMessage(Topic topic, byte[] payload, int qos, boolean retained) {
        init(topic, payload, qos, retained);
    }

    public static PublishedMessage of(Topic topic, byte[] payload, int qos, boolean retained) {
        return new PublishedMessage(topic, payload, qos, retained);
    }

    // For FXCollections.observableArrayList(extractor): a list built with it reports an update
    // when any of these six properties of an element changes, not only when elements are added or
    // removed.
    public static Callback<PublishedMessage, Observable[]> extractor() {
        return m -> new Observable[] { m.idProperty(), m.publishedTimeProperty(), m.topicProperty(),
                m.payloadProperty(), m.qosProperty(), m.retainedProperty() };
    }

    // Order matters only in that the id and time are generated here, so every message built
    // through the constructor or `of` gets a new random id and the moment of construction as its
    // publish time.
    private void init(Topic topic, byte[] payload, int qos, boolean retained) {
        createId();
        setPublishedTime(LocalDateTime.now());
        setTopic(topic);
        // The clone keeps later changes to the caller's array from altering this message; a null
        // payload throws a NullPointerException here.
        setPayload(payload.clone());
        setQos(qos);
        setRetained(retained);
    }

    public StringProperty idProperty() {
        if (id == null) {
            id = new SimpleStringProperty();
        }
        return id;
    }

    public void createId() {
        setId(UUID.randomUUID().toString());
    }

    // A message created empty gets a random id on its first read, so the id is never returned as
    // null.
    public String getId() {
        if (idProperty().get() == null) {
            createId();
        }
        return idProperty().get();
    }

    public void setId(String id) {
        idProperty().set(id);
    }

    public ObjectProperty<Topic> topicProperty() {
        if (topic == null) {
            topic = new SimpleObjectProperty<>();
        }
        return topic;
    }

    public Topic getTopic() {
        return topicProperty().getValue();
    }

    public void setTopic(Topic topic) {
        topicProperty().setValue(topic);
    }

    // Bytes that are not valid UTF-8 are replaced with the replacement character rather than
    // raising an error.
    public String getPayloadAsString() {
        return new String(getPayload(), StandardCharsets.UTF_8);
    }

    public ObjectProperty<byte[]> payloadProperty() {
        if (payload == null) {
            payload = new SimpleObjectProperty<>();
        }
        return payload;
    }

    public byte[] getPayload() {
        return payloadProperty().get();
    }

    public void setPayload(byte[] payload) {
        payloadProperty().set(payload);
    }

    public IntegerProperty qosProperty() {
        if (qos == null) {
            qos = new SimpleIntegerProperty();
        }
        return qos;
    }

    public Integer getQos() {
        return qosProperty().get();
    }

    public void setQos(Integer qos) {
        qosProperty().set(qos);
    }

    public ObjectProperty<LocalDateTime> publishedTimeProperty() {
        if (publishedTime == null) {
            publishedTime = new SimpleObjectProperty<>();
        }
        return publishedTime;
    }

    public LocalDateTime getPublishedTime() {
        return publishedTimeProperty().get();
    }

    public void setPublishedTime(LocalDateTime publishedTime) {
        publishedTimeProperty().set(publishedTime);
    }

    // Returns an empty string rather than failing when no publish time has been set.
    public String getPublishedDateTimeFormatted() {
        if (getPublishedTime() == null) {
            return "";
        }
        return PUBLISHED_MESSAGES_DATETIME_FORMAT.format(getPublishedTime());
    }

    public String getPublishedTimeFormatted() {
        if (getPublishedTime() == null) {
            return "";
        }
        return PUBLISHED_MESSAGES_TIME_FORMAT.format(getPublishedTime());
    }

    public BooleanProperty retainedProperty() {
        if (retained == null) {
            retained = new SimpleBooleanProperty();
        }
        return retained;
    }

    public void setRetained(Boolean retained) {
        retainedProperty().set(retained);
    }

    public Boolean isRetained() {
        return retainedProperty().get();
    }

    public String getMessageFormatted() {
        return String.format("PUBLISHED (%s) %d %nTOPIC: %s %nPAYLOAD: %s %nQOS: %d %nRETAINED: %s%n",
                getPublishedDateTimeFormatted(), getQos(), getTopic().getName(), getPayloadAsString(), getQos(),
                isRetained());
    }

    @Override
    public int compareTo(PublishedMessage otherMessage) {
        if (null == otherMessage) {
            return 0;
        }
        // Sorts messages in ascending publish-time order, oldest first.
        return getPublishedTime().compareTo(otherMessage.getPublishedTime());
    }

    // The copy keeps the same id and publish time and shares the same Topic object, but gets its
    // own clone of the payload array.
    public final PublishedMessage createCopy() {
        PublishedMessage copy;

        copy = new PublishedMessage();
        copy.setId(getId());
        copy.setPublishedTime(getPublishedTime());
        copy.setTopic(getTopic());
        copy.setPayload(getPayload().clone());
        copy.setQos(getQos());
        copy.setRetained(isRetained());
        return copy;
    }

}
