/*
 * Holds one MQTT message as JavaFX properties: id, name, sequence number, receive time, topic,
 * optional wildcard topic, payload bytes, QoS, retained and duplicate flags, and a display colour.
 * The colour follows the topic. setTopic and setWildcardTopic copy the topic's current colour and
 * attach listeners so later colour changes carry over, and a wildcard topic takes precedence over
 * the plain topic. Payload helpers decode the bytes as UTF-8, and messages sort by receive time.
 * The XmlType annotation fixes the element order for JAXB binding.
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
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.util.Callback;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"id", "name", "sequenceNo", "receivedTime", "wildcardTopic", "topic", "payload", "retained", "qos", "duplicate", "color"})
public class Message implements Serializable, Comparable<Message> {

    // The pattern has two spaces between date and time and keeps milliseconds; it is used by
    // getReceivedDateTimeFormatted, while the time-only pattern below serves
    // getReceivedTimeFormatted.
    public static final DateTimeFormatter RECEIVED_MESSAGES_DATETIME_FORMAT = DateTimeFormatter.ofPattern("dd-MM-yyyy  HH:mm:ss.SSS");
    public static final DateTimeFormatter RECEIVED_MESSAGES_TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    // ATTRIBUTES
    private StringProperty id;
    private StringProperty name;
    private IntegerProperty sequenceNo;
    private ObjectProperty<LocalDateTime> receivedTime;
    private ObjectProperty<Topic> topic;
    private ObjectProperty<Topic> wildcardTopic;
    private ObjectProperty<byte[]> payload;
    private BooleanProperty retained;
    private IntegerProperty qos;
    private BooleanProperty duplicate;
    private StringProperty color;
    // The topics hold these only weakly, so a message no longer kept elsewhere is not kept alive
    // by its topic; while the message lives, they pass the topic colour on.
    private final ChangeListener<String> topicColorListener = (observable, oldValue, newValue) -> {
        // Once a wildcard topic is set, its listener owns the colour, so later colour changes of
        // the plain topic are ignored.
        if (!hasWildcardTopic()) {
            setColor(newValue);
        }
    };
    // Applies with no condition. With a red topic and a blue wildcard topic the message is blue,
    // and it stays blue if the plain topic turns green.
    private final ChangeListener<String> wildcardTopicColorListener = (observable, oldValue, newValue) -> setColor(newValue);

    // CONSTRUCTORS
    public Message() {
    }

    // Fills every field through init; the no-arg constructor instead leaves all properties unset.
    public Message(int sequenceNo, Topic topic, byte[] payload, int qos, boolean retained, boolean dublicate) {
        init(sequenceNo, topic, payload, qos, retained, dublicate);
    }

    public static Message of(int sequenceNo, Topic topic, byte[] payload, int qos, boolean retained, boolean dublicate) {
        return new Message(sequenceNo, topic, payload, qos, retained, dublicate);
    }

    // topicEnabledProperty is resolved when the extractor runs on a message. The list watches the
    // wildcard topic's enabled flag if one is set at that moment, and the plain topic's otherwise;
    // with no topic set, the extractor throws.
    public static Callback<Message, Observable[]> extractor() {
        return m -> new Observable[]{m.idProperty(),
                m.nameProperty(),
                m.sequenceNoProperty(),
                m.topicProperty(),
                m.receivedTimeProperty(),
                m.qosProperty(),
                m.colorProperty(),
                m.payloadProperty(),
                m.retainedProperty(),
                m.duplicateProperty(),
                m.topicEnabledProperty(),
                m.wildcardTopicProperty()
        };
    }

    private void init(int sequenceNo, Topic topic, byte[] payload, int qos, boolean retained, boolean dublicate) {
        // createId runs first, so each constructed message gets a fresh random id. Sequence number
        // 7 gives the name "message #7".
        this.createId();
        this.setName("message #" + sequenceNo);
        this.setSequenceNo(sequenceNo);
        this.setTopic(topic);
        this.setReceivedTime(LocalDateTime.now());
        // The clone keeps later changes to the caller's array from reaching the message; a null
        // payload throws here. The receive time above is the local clock when the object is built.
        this.setPayload(payload.clone());
        this.setQos(qos);
        this.setRetained(retained);
        this.setDuplicate(dublicate);
    }

    public StringProperty colorProperty() {
        if (this.color == null) {
            this.color = new SimpleStringProperty();
        }
        return this.color;
    }

    public String getColor() {
        return this.colorProperty().get();
    }

    public void setColor(String color) {
        this.colorProperty().set(color);
    }

    public StringProperty idProperty() {
        if (this.id == null) {
            this.id = new SimpleStringProperty();
        }
        return this.id;
    }

    public void createId() {
        this.setId(UUID.randomUUID().toString());
    }

    public String getId() {
        // A message from the no-arg constructor has no id. The first read assigns a random UUID,
        // and later reads return the same one.
        if (this.idProperty().get() == null) {
            createId();
        }
        return this.idProperty().get();
    }

    public void setId(String id) {
        this.idProperty().set(id);
    }

    public StringProperty nameProperty() {
        if (this.name == null) {
            this.name = new SimpleStringProperty();
        }
        return this.name;
    }

    public String getName() {
        return this.nameProperty().get();
    }

    public void setName(String name) {
        this.nameProperty().set(name);
    }

    public BooleanProperty duplicateProperty() {
        if (this.duplicate == null) {
            this.duplicate = new SimpleBooleanProperty();
        }
        return this.duplicate;
    }

    public Boolean isDuplicate() {
        return duplicateProperty().get();
    }

    // A null argument throws NullPointerException when unboxed into the boolean property;
    // setRetained, setQos and setSequenceNo behave the same way.
    public void setDuplicate(Boolean duplicate) {
        this.duplicateProperty().set(duplicate);
    }

    public ObjectProperty<Topic> topicProperty() {
        if (this.topic == null) {
            this.topic = new SimpleObjectProperty<>();
        }
        return this.topic;
    }

    public Topic getTopic() {
        return this.topicProperty().getValue();
    }

    // A null topic throws in getColor. Each call adds a weak listener to the topic; a topic that is
    // set twice on one message still has the first listener attached.
    public void setTopic(Topic topic) {

        this.topicProperty().setValue(topic);
        this.setColor(topic.getColor());
        topic.colorProperty().addListener(new WeakChangeListener<>(topicColorListener));
    }

    public ObjectProperty<Topic> wildcardTopicProperty() {
        if (this.wildcardTopic == null) {
            this.wildcardTopic = new SimpleObjectProperty<>();
        }
        return this.wildcardTopic;
    }

    public Topic getWildcardTopic() {
        return this.wildcardTopicProperty().getValue();
    }

    public void setWildcardTopic(Topic wildcardTopic) {

        // Like setTopic, this needs a non-null topic. The message colour switches at once to the
        // wildcard topic's colour and follows it from then on.
        this.wildcardTopicProperty().setValue(wildcardTopic);
        this.setColor(wildcardTopic.getColor());
        wildcardTopic.colorProperty().addListener(new WeakChangeListener<>(wildcardTopicColorListener));
    }

    public boolean hasWildcardTopic() {
        return this.getWildcardTopic() != null;
    }

    public String getPayloadAsString() {
        // Decodes as UTF-8; a null payload throws. Invalid byte sequences become replacement
        // characters instead of failing.
        return new String(this.getPayload(), StandardCharsets.UTF_8);
    }

    public String getPayloadAsStringWithoutNewlines() {
        return getPayloadAsStringWithoutNewlines(Integer.MAX_VALUE);
    }

    public String getPayloadAsStringWithoutNewlines(int maxLen) {
        // Removes LF and CRLF breaks, though a lone CR stays. It then cuts to maxLen characters,
        // spending the last five on "[...]". A 20-character text with maxLen 10 gives its first 5
        // characters plus "[...]", maxLen 3 gives "[..", and maxLen 0 gives "". A negative maxLen
        // returns "" before any decoding.
        if (maxLen < 0) {
            return "";
        }
        String s = this.getPayloadAsString();
        if (s == null) {
            return "";
        }
        s = s.replaceAll("\\r?\\n", "");
        if (s.length() <= maxLen) {
            return s;
        }
        String suffix = "[...]";
        if (maxLen <= suffix.length()) {
            return suffix.substring(0, maxLen);
        }
        return s.substring(0, maxLen - suffix.length()) + suffix;
    }

    public ObjectProperty<byte[]> payloadProperty() {
        if (this.payload == null) {
            this.payload = new SimpleObjectProperty<>();
        }
        return this.payload;
    }

    public byte[] getPayload() {
        return this.payloadProperty().get();
    }

    public void setPayload(byte[] payload) {
        this.payloadProperty().set(payload);
    }

    public IntegerProperty qosProperty() {
        if (this.qos == null) {
            this.qos = new SimpleIntegerProperty();
        }
        return this.qos;
    }

    public Integer getQos() {
        return this.qosProperty().get();
    }

    public void setQos(Integer qos) {
        this.qosProperty().set(qos);
    }

    public ObjectProperty<LocalDateTime> receivedTimeProperty() {
        if (this.receivedTime == null) {
            this.receivedTime = new SimpleObjectProperty<>();
        }
        return this.receivedTime;
    }

    public LocalDateTime getReceivedTime() {
        return this.receivedTimeProperty().get();
    }

    public void setReceivedTime(LocalDateTime receivedTime) {
        this.receivedTimeProperty().set(receivedTime);
    }

    public String getReceivedDateTimeFormatted() {
        // Returns empty text when no receive time is set, as after the no-arg constructor.
        if (this.getReceivedTime() == null) {
            return "";
        }
        return RECEIVED_MESSAGES_DATETIME_FORMAT.format(this.getReceivedTime());
    }

    public String getReceivedTimeFormatted() {
        if (this.getReceivedTime() == null) {
            return "";
        }
        return RECEIVED_MESSAGES_TIME_FORMAT.format(this.getReceivedTime());
    }

    public BooleanProperty retainedProperty() {
        if (this.retained == null) {
            this.retained = new SimpleBooleanProperty();
        }
        return this.retained;
    }

    public void setRetained(Boolean retained) {
        this.retainedProperty().set(retained);
    }

    public Boolean isRetained() {
        return retainedProperty().get();
    }

    public IntegerProperty sequenceNoProperty() {
        if (this.sequenceNo == null) {
            this.sequenceNo = new SimpleIntegerProperty();
        }
        return this.sequenceNo;
    }

    public Integer getSequenceNo() {
        return this.sequenceNoProperty().get();
    }

    public void setSequenceNo(Integer sequenceNo) {
        this.sequenceNoProperty().set(sequenceNo);
    }

    public String getMessageFormatted() {
        // Needs a topic; a missing wildcard topic prints as empty text. %n inserts the platform
        // line separator, so the output differs between systems.
        return String.format("(%d) - %s%nQOS: %d %nTOPIC: %s %nWILDCARD-TOPIC: %s %nCOLOR: %s %nDATA: %s%n",
                getSequenceNo(),
                getReceivedTimeFormatted(),
                getQos(),
                getTopic().getName(),
                (getWildcardTopic() == null ? "" : getWildcardTopic().getName()),
                getColor(),
                getPayloadAsString());
    }

    public BooleanProperty topicEnabledProperty() {
        // The choice is made on each call, so a caller holding the returned property is not
        // switched over if a wildcard topic is set later.
        if (this.hasWildcardTopic()) {
            return this.getWildcardTopic().enabledProperty();
        } else {
            return this.getTopic().enabledProperty();
        }
    }

    public Boolean isTopicEnabled() {
        if (this.hasWildcardTopic()) {
            return this.getWildcardTopic().isEnabled();
        } else {
            return this.getTopic().isEnabled();
        }
    }

    public Boolean isSparkplugBMessage() {
        // Decided only by the plain topic, even when a wildcard topic is set.
        return this.getTopic().isSparkplugBTopic();
    }

    @Override
    public int compareTo(Message otherMessage) {
        // A null other message counts as equal, while a message without a receive time throws. Two
        // messages with the same timestamp also compare equal.
        if (null == otherMessage) {
            return 0;
        } else {
            return this.getReceivedTime().compareTo(otherMessage.getReceivedTime());
        }
    }

    public final Message createCopy() {
        // The copy shares the id and the Topic object and gets its own payload array. It takes its
        // colour from the topic through setTopic and has no wildcard topic set. Because this is
        // final and builds a plain Message, copying an Mqtt5Message also yields a Message without
        // the MQTT 5 fields.
        Message copy = new Message();
        copy.setId(this.getId());
        copy.setName(this.getName());
        copy.setSequenceNo(this.getSequenceNo());
        copy.setTopic(this.getTopic());
        copy.setReceivedTime(this.getReceivedTime());
        copy.setPayload(this.getPayload().clone());
        copy.setQos(this.getQos());
        copy.setRetained(this.isRetained());
        copy.setDuplicate(this.isDuplicate());

        return copy;
    }
}
