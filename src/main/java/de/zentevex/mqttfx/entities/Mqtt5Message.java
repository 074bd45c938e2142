/*
 * Extends the message model with MQTT 5 publish metadata. User properties are kept as an
 * observable list of name/value pairs; content type, response topic, message expiry interval,
 * correlation data and payload format indicator are all kept as strings. The static factories call
 * the private constructor, which runs the base constructor first and then copies the HiveMQ user
 * properties and the metadata. Fields a factory does not take are filled with empty strings. The
 * has checks test for non-blank text, so they need a non-null value, which the factories supply
 * but the no-arg constructor does not.
 */
package de.zentevex.mqttfx.entities;

import com.hivemq.client.mqtt.mqtt5.datatypes.Mqtt5UserProperties;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Mqtt5Message extends Message {

    private ObservableList<Mqtt5UserProperty> userPropertiesList;
    private StringProperty contentType;
    private StringProperty responseTopic;
    private StringProperty messageExpiryInterval;
    private StringProperty correlationData;
    private StringProperty payloadFormatIndicator;

    private Mqtt5Message(int sequenceNo,
                         Topic topic,
                         byte[] payload,
                         int qos,
                         boolean retained,
                         boolean duplicate,
                         Mqtt5UserProperties userProperties,
                         String contentType,
                         String responseTopic,
                         String messageExpiryInterval,
                         String correlationData,
                         String payloadFormatIndicator) {
        // The base constructor runs first, so id, topic, colour and payload are set before the
        // MQTT 5 fields.
        super(sequenceNo, topic, payload, qos, retained, duplicate);
        // userProperties must not be null; an empty set leaves the list empty.
        this.addUserProperties(userProperties);
        this.contentTypeProperty().set(contentType);
        this.responseTopicProperty().set(responseTopic);
        this.messageExpiryIntervalProperty().set(messageExpiryInterval);
        this.correlationDataProperty().set(correlationData);
        this.payloadFormatIndicatorProperty().set(payloadFormatIndicator);
    }

    /**
     * Leaves every MQTT 5 string null, so each has method throws until its property is set.
     */
    public Mqtt5Message() {

    }

    public static Mqtt5Message of(int sequenceNo,
                                  Topic topic,
                                  byte[] payload,
                                  int qos,
                                  boolean retained,
                                  boolean duplicate,
                                  Mqtt5UserProperties userProperties,
                                  String contentType) {

        // Only the content type is supplied; the other four fields become "" so their has checks
        // return false.
        return new Mqtt5Message(sequenceNo, topic, payload, qos, retained, duplicate, userProperties, contentType, "", "", "", "");
    }

    public static Mqtt5Message of(int sequenceNo,
                                  Topic topic,
                                  byte[] payload,
                                  int qos,
                                  boolean retained,
                                  boolean duplicate,
                                  Mqtt5UserProperties userProperties) {
        // All five metadata strings become "", so every has check returns false.
        return new Mqtt5Message(sequenceNo, topic, payload, qos, retained, duplicate, userProperties, "", "", "", "", "");
    }

    /**
     * Declared to return Message, unlike the other two factories, so callers need a cast to reach
     * the MQTT 5 accessors.
     */
    public static Message of(int sequenceNo,
                             Topic topic,
                             byte[] payload,
                             int qos,
                             boolean retained,
                             boolean duplicate,
                             Mqtt5UserProperties userProperties,
                             String contentType,
                             String responseTopic,
                             String messageExpiryInterval,
                             String correlationData,
                             String payloadFormatIndicator) {
        return new Mqtt5Message(sequenceNo,
                topic,
                payload,
                qos,
                retained,
                duplicate,
                userProperties,
                contentType,
                responseTopic,
                messageExpiryInterval,
                correlationData,
                payloadFormatIndicator);
    }

    public ObservableList<Mqtt5UserProperty> getUserPropertiesList() {
        // Created on first access and then reused; callers get the live list, so adding to it
        // changes this message.
        if (this.userPropertiesList == null) {
            this.userPropertiesList = FXCollections.observableArrayList();
        }

        return this.userPropertiesList;
    }

    private void addUserProperties(Mqtt5UserProperties properties) {
        // Name and value are turned into strings with toString and stored in the order asList
        // returns them; repeated names stay as separate entries.
        properties.asList().forEach(mqtt5UserProperty -> this.getUserPropertiesList().add(Mqtt5UserProperty.of(
                mqtt5UserProperty.getName().toString(),
                mqtt5UserProperty.getValue().toString())));
    }

    public StringProperty contentTypeProperty() {
        if (this.contentType == null) {
            this.contentType = new SimpleStringProperty();
        }
        return contentType;
    }

    public String getContentType() {
        return this.contentTypeProperty().get();
    }

    public boolean hasContentType() {
        // isBlank treats whitespace-only text as absent, so " " gives false; a null content type
        // throws.
        return !this.getContentType().isBlank();
    }

    public StringProperty responseTopicProperty() {
        if (this.responseTopic == null) {
            this.responseTopic = new SimpleStringProperty();
        }
        return responseTopic;
    }

    public String getResponseTopic() {
        return this.responseTopicProperty().get();
    }

    public boolean hasResponseTopic() {
        return !this.getResponseTopic().isBlank();
    }

    public StringProperty messageExpiryIntervalProperty() {
        if (this.messageExpiryInterval == null) {
            this.messageExpiryInterval = new SimpleStringProperty();
        }
        return messageExpiryInterval;
    }

    public String getMessageExpiryInterval() {
        return this.messageExpiryIntervalProperty().get();
    }

    public boolean hasMessageExpiryInterval() {
        // The interval is kept as text and not parsed, so "0" counts as present.
        return !this.getMessageExpiryInterval().isBlank();
    }

    public StringProperty correlationDataProperty() {
        if (this.correlationData == null) {
            this.correlationData = new SimpleStringProperty();
        }
        return correlationData;
    }

    public String getCorrelationData() {
        return this.correlationDataProperty().get();
    }

    public boolean hasCorrelationData() {
        return !this.getCorrelationData().isBlank();
    }

    public StringProperty payloadFormatIndicatorProperty() {
        if (this.payloadFormatIndicator == null) {
            this.payloadFormatIndicator = new SimpleStringProperty();
        }
        return payloadFormatIndicator;
    }

    public String getPayloadFormatIndicator() {
        return this.payloadFormatIndicatorProperty().get();
    }

    public boolean hasPayloadFormatIndicator() {
        // Like the other has checks, this returns false for "" from the factories and throws for
        // null.
        return !this.getPayloadFormatIndicator().isBlank();
    }
}
