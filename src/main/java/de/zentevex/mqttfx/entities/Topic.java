/*
 * Holds one MQTT topic as a set of JavaFX properties, so views can bind to its name, color,
 * enabled flag and subscription options, along with a bounded list of messages received on it.
 * Each property is created lazily by its xxxProperty accessor, and every getter and setter goes
 * through that accessor, so no field is read while still null. The name drives the helpers: the
 * wildcard, $SYS and Sparkplug checks, the sort order, and the split into levels, which is cached
 * until setName runs again. Jackson and JAXB annotations let the topic be read and written as
 * data.
 */
package de.zentevex.mqttfx.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.zentevex.mqttfx.client.MqttVersion;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.util.ObservableLimitedList;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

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

import org.jetbrains.annotations.NotNull;

/**
 * propOrder fixes the XML element order of the listed properties; ignoreUnknown lets JSON with
 * extra fields still load into a Topic.
 */
@XmlType(propOrder = {"name", "color", "enabled", "qos", "noLocal", "retainAsPublished", "retainHandling", "mqttVersion"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class Topic implements Serializable, Comparable<Topic> {

    private StringProperty name;
    private StringProperty color;
    private BooleanProperty enabled;
    private ObservableLimitedList<Message> messages;
    private IntegerProperty qos;
    private BooleanProperty noLocal;
    private BooleanProperty retainAsPublished;
    private ObjectProperty<MQTT5FxRetainHandling> retainHandling;
    private ObjectProperty<MqttVersion> mqttVersion;

    // Levels of the current name, filled by getLevels. It is transient, so it is not serialized,
    // and setName resets it to null so it never outlives a rename.
    private transient List<String> cachedLevels;

    // Empty name, white color and enabled; the MQTT options take the defaults of the
    // three-argument constructor.
    public Topic() {
        this("");
    }

    public Topic(String name) {
        this(name, "#FFFFFF", true);
    }

    public Topic(final String name, final String color, final boolean enabled) {
        // Defaults are QoS 0, noLocal and retainAsPublished off, retain handling SEND and protocol
        // MQTT 3.1.1.
        this(name, color, enabled, 0, false, false, MQTT5FxRetainHandling.SEND, MqttVersion.MQTT_3_1_1);
    }

    public Topic(final String name, final String color, final boolean enabled, final int qos, final boolean noLocal,
                 final boolean retainAsPublished, final MQTT5FxRetainHandling retainHandling,
                 final MqttVersion mqttVersion) {
        // Setters are used rather than field writes, so each lazy property is created here and
        // setName also clears the level cache.
        setName(name);
        setColor(color);
        setEnabled(enabled);
        setQos(qos);
        setNoLocal(noLocal);
        setRetainAsPublished(retainAsPublished);
        setRetainHandling(retainHandling);
        setMqttVersion(mqttVersion);
    }

    public Topic(final String name, final String color) {
        this(name, color, true);
    }

    public Topic(final String name, final boolean enabled) {
        this(name, "#FFFFFF", enabled);
    }

    /*
     * Static Builder
     */

    public static Topic from(final String name) {
        return new Topic(name);
    }

    public static Topic from(final String name, final boolean enabled) {
        return new Topic(name, enabled);
    }

    public static Topic from(final String name, final String color) {
        return new Topic(name, color, true);
    }

    public static Topic from(final String name, final String color, final boolean enabled) {
        return new Topic(name, color, enabled);
    }

    public static Topic from(final String name, final String color, final boolean enabled, final int qos,
                             final boolean noLocal, final boolean retainAsPublished,
                             final MQTT5FxRetainHandling retainHandling, final MqttVersion mqttVersion) {
        return new Topic(name, color, enabled, qos, noLocal, retainAsPublished, retainHandling, mqttVersion);
    }

    // Extractor for an observable list of topics: the list reports an update when a topic's name,
    // color, messages or enabled flag change. Changes to QoS and the other MQTT options are not
    // reported this way.
    public static Callback<Topic, Observable[]> extractor() {
        return (Topic t) -> new Observable[]{t.nameProperty(), t.colorProperty(), t.getMessages(), t.enabledProperty()};
    }

    /*
     * Topic Properties
     */

    public StringProperty nameProperty() {
        // Created on first use; every property accessor in this class follows the same pattern.
        if (name == null) {
            name = new SimpleStringProperty();
        }
        return name;
    }

    public final String getName() {
        return nameProperty().getValue();
    }

    public String asStringPath() {
        return getName();
    }

    public final void setName(final String name) {
        // Cleared first, so the next getLevels call splits the new name instead of returning the
        // old levels.
        cachedLevels = null;
        nameProperty().setValue(name);
    }

    public final boolean isWildcardTopic() {
        // True when the name holds + or # anywhere, as in a/+/c or a/#. The name must not be null
        // here.
        return getName().contains("+") || getName().contains("#");
    }

    public final boolean isSysTopic() {
        // A plain, case-sensitive prefix test on the name, as is the Sparkplug check below.
        return getName().startsWith("$SYS");
    }

    public final boolean isSparkplugBTopic() {
        return getName().startsWith("spBv1.0");
    }

    public StringProperty colorProperty() {
        if (color == null) {
            color = new SimpleStringProperty();
        }
        return color;
    }

    public final String getColor() {
        return colorProperty().getValue();
    }

    public final void setColor(final String color) {
        colorProperty().setValue(color);
    }


    @Override
    public int compareTo(final Topic otherTopic) {

        // A null argument compares as equal rather than throwing.
        if (otherTopic == null) {
            return 0;
        }

        // Lexicographic String order, case-sensitive: B/x sorts before a/x because uppercase
        // letters come first in UTF-16.
        return getName().compareTo(otherTopic.getName());
    }

    /*
     * Messages
     */

    public final ObservableLimitedList<Message> getMessages() {
        // Created on first use with capacity MqttFXAppModel.TOPIC_MESSAGES_BUFFER_SIZE, which
        // bounds how many messages the topic keeps.
        if (messages == null) {
            messages = new ObservableLimitedList<>(MqttFXAppModel.TOPIC_MESSAGES_BUFFER_SIZE);
        }
        return messages;
    }

    public void setMessages(final List<Message> messages) {
        // Replaces the whole content in one change; unlike addMessage, it does not set each
        // message's topic.
        getMessages().setAll(messages);
    }

    public final void addMessage(@NotNull final Message message) {
        // The back-reference is set before adding, so listeners on the list already see the
        // message linked to this topic.
        message.setTopic(this);
        getMessages().add(message);
    }

    /*
     * Enabled
     */

    public BooleanProperty enabledProperty() {
        if (enabled == null) {
            // Defaults to true, the same value the shorter constructors pass.
            enabled = new SimpleBooleanProperty(Boolean.TRUE);
        }
        return enabled;
    }

    public Boolean isEnabled() {
        return enabledProperty().get();
    }

    public void setEnabled(final Boolean enabled) {
        // A null argument fails with a NullPointerException when it is unboxed for set.
        enabledProperty().set(enabled);
    }

    /*
     * Java Default Methods
     */

    @Override
    public String toString() {
        // Returns the bare name, or null if the name is null.
        return nameProperty().get();
    }

    // Same value as isEnabled.
    public Boolean getEnabled() {
        return enabledProperty().get();
    }

    /*
     * Topic Helper
     */

    public List<String> getLevels() {
        List<String> levels = cachedLevels;
        if (levels == null) {
            // split drops trailing empty strings: a/b/c gives [a, b, c], a/b/ gives [a, b], /a
            // gives an empty first level and then a, and an empty name gives one empty level. The
            // list is fixed-size, and later calls share it until the name changes.
            levels = Arrays.asList(getName().split("/"));
            cachedLevels = levels;
        }
        return levels;
    }

    public String getLastLevel() {
        // Takes the last element of getLevels: a/b/c gives c, and an empty name gives an empty
        // string. A name made only of slashes, such as /, splits to an empty list, so the index
        // here is -1 and the lookup throws.
        return getLevels().get(getLevels().size() - 1);
    }

    /*
     * MQTT Properties
     */

    public final IntegerProperty qosProperty() {
        if (qos == null) {
            // Defaults to 0. The setter stores the int as given, and no QoS range is enforced
            // here.
            qos = new SimpleIntegerProperty(0);
        }
        return qos;
    }

    public final int getQos() {
        return qosProperty().get();
    }

    public final void setQos(final int qos) {
        qosProperty().set(qos);
    }

    public final BooleanProperty noLocalProperty() {
        if (noLocal == null) {
            noLocal = new SimpleBooleanProperty(false);
        }
        return noLocal;
    }

    public final boolean isNoLocal() {
        return noLocalProperty().get();
    }

    public final void setNoLocal(final boolean noLocal) {
        noLocalProperty().set(noLocal);
    }

    public final BooleanProperty retainAsPublishedProperty() {
        if (retainAsPublished == null) {
            retainAsPublished = new SimpleBooleanProperty(false);
        }
        return retainAsPublished;
    }

    public final boolean isRetainAsPublished() {
        return retainAsPublishedProperty().get();
    }

    public final void setRetainAsPublished(final boolean retainAsPublished) {
        retainAsPublishedProperty().set(retainAsPublished);
    }

    public final ObjectProperty<MQTT5FxRetainHandling> retainHandlingProperty() {
        if (retainHandling == null) {
            // These defaults match the full constructor: SEND here and MQTT 3.1.1 for mqttVersion
            // below.
            retainHandling = new SimpleObjectProperty<>(MQTT5FxRetainHandling.SEND);
        }
        return retainHandling;
    }

    public final MQTT5FxRetainHandling getRetainHandling() {
        return retainHandlingProperty().get();
    }

    public final void setRetainHandling(final MQTT5FxRetainHandling retainHandling) {
        retainHandlingProperty().set(retainHandling);
    }

    public final ObjectProperty<MqttVersion> mqttVersionProperty() {
        if (mqttVersion == null) {
            mqttVersion = new SimpleObjectProperty<>(MqttVersion.MQTT_3_1_1);
        }
        return mqttVersion;
    }

    public final MqttVersion getMqttVersion() {
        return mqttVersionProperty().get();
    }

    public final void setMqttVersion(final MqttVersion mqttVersion) {
        mqttVersionProperty().set(mqttVersion);
    }
}
