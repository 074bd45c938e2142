/*
 * Models one level of a topic tree shown through JavaFX TreeItems. Each node holds its topic level
 * text, the latest message set on it, and an active-path flag. It also keeps three counters:
 * messages at this level, messages in its subtree, and subtopics. All of these are observable
 * properties created on first use. A per-node map indexes child TreeItems by level string, so a
 * path can be walked one level at a time. The static extractor lets an observable list react to
 * property changes, and prepareForDisplay rewrites a message payload into indented JSON before it
 * is shown.
 */
package de.zentevex.mqttfx.entities;

import de.zentevex.mqttfx.util.PayloadConverterUtil;
import de.zentevex.mqttfx.util.SparkplugUtil;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TreeItem;
import javafx.util.Callback;

import org.jetbrains.annotations.NotNull;

/**
 * Natural order is by topic level only, so two nodes with the same level but different messages
 * compare as equal.
 */
public class ExplorerNode implements Comparable<ExplorerNode> {

    private StringProperty topicLevel;
    private IntegerProperty subtopicsCount;
    private ObjectProperty<Message> message;
    /**
     * Created on the first putChild and null until then; getChild treats null as having no
     * children. Keys are level strings, so putting a second item under the same level replaces the
     * first.
     */
    private Map<String, TreeItem<ExplorerNode>> childByLevel;

    private BooleanProperty activePath;
    private IntegerProperty numberOfMessages;
    private IntegerProperty subtreeMessagesCount;


    /**
     * Leaves every property unset, so getTopicLevel returns null until a level is set, and
     * compareTo fails on such a node.
     */
    public ExplorerNode() {
    }

    public ExplorerNode(String topicLevel) {
        setTopicLevel(topicLevel);
    }

    public ExplorerNode(String topicLevel, Message message) {
        setTopicLevel(topicLevel);
        setMessage(message);
    }

    public static ExplorerNode from(String topicLevel, Message message) {
        return new ExplorerNode(topicLevel, message);
    }

    public static ExplorerNode from(String topicLevel) {
        return new ExplorerNode(topicLevel);
    }

    /**
     * Each property is created on first access, so reads and writes go through the accessor;
     * reading the field directly can see null.
     */
    public StringProperty topicLevelProperty() {
        if (this.topicLevel == null) {
            this.topicLevel = new SimpleStringProperty();
        }
        return this.topicLevel;
    }

    public String getTopicLevel() {
        return this.topicLevelProperty().get();
    }

    public void setTopicLevel(String topicLevel) {
        this.topicLevelProperty().set(topicLevel);
    }

    public ObjectProperty<Message> messageProperty() {
        if (this.message == null) {
            this.message = new SimpleObjectProperty<>();
        }
        return this.message;
    }

    public Message getMessage() {
        return this.messageProperty().get();
    }

    public boolean hasMessage() {
        return this.getMessage() != null;
    }

    public static Callback<ExplorerNode, Observable[]> extractor() {
        // A list built with this extractor gets update events when the message, either message
        // counter, the level or the subtopic count changes. activePath is not in the array, so
        // toggling it alone fires no list update.
        return en -> new Observable[]{en.messageProperty(),
                en.numberOfMessagesProperty(),
                en.topicLevelProperty(),
                en.subtopicsCountProperty(),
                en.subtreeMessagesCountProperty()};
    }

    public int getNumberOfMessages() {
        return this.numberOfMessagesProperty().get();
    }

    public IntegerProperty numberOfMessagesProperty() {
        if (numberOfMessages == null) {
            // Starts at 0, so a new node reports no messages until setMessage or
            // addNumberOfMessages runs.
            numberOfMessages = new SimpleIntegerProperty(0);
        }
        return numberOfMessages;
    }

    public void addNumberOfMessages(int numberOfMessagesToAdd) {
        // Reads and rewrites the value, so a negative amount lowers the count; for example, 3 plus
        // -1 gives 2.
        this.numberOfMessagesProperty().set(this.getNumberOfMessages() + numberOfMessagesToAdd);
    }

    public IntegerProperty subtopicsCountProperty() {
        if (this.subtopicsCount == null) {
            this.subtopicsCount = new SimpleIntegerProperty(0);
        }
        return this.subtopicsCount;
    }

    public int getSubtopicsCount() {
        return subtopicsCountProperty().get();
    }

    public void addSubtopicsCount(int toAdd) {
        this.subtopicsCountProperty().set(this.getSubtopicsCount() + toAdd);
    }

    public IntegerProperty subtreeMessagesCountProperty() {
        if (this.subtreeMessagesCount == null) {
            this.subtreeMessagesCount = new SimpleIntegerProperty(0);
        }
        return this.subtreeMessagesCount;
    }

    public int getSubtreeMessagesCount() {
        return subtreeMessagesCountProperty().get();
    }

    public void addSubtreeMessagesCount(int toAdd) {
        // Works like the other add methods: 4 plus 2 gives 6, and the parent-to-child roll-up is
        // left to the caller.
        this.subtreeMessagesCountProperty().set(this.getSubtreeMessagesCount() + toAdd);
    }

    public BooleanProperty activePathProperty() {
        if (this.activePath == null) {
            this.activePath = new SimpleBooleanProperty(false);
        }
        return this.activePath;
    }

    public boolean isActivePath() {
        return this.activePathProperty().get();
    }

    public void setActivePath(boolean active) {
        this.activePathProperty().set(active);
    }

    public TreeItem<ExplorerNode> getChild(String level) {
        // Returns null both when no child was ever indexed and when this level has no entry.
        return childByLevel == null ? null : childByLevel.get(level);
    }

    public void putChild(String level, TreeItem<ExplorerNode> child) {
        if (childByLevel == null) {
            childByLevel = new HashMap<>();
        }
        childByLevel.put(level, child);
    }

    /**
     * Empties only the index; the TreeItem children themselves stay attached to their parent.
     */
    public void clearChildIndex() {
        if (childByLevel != null) {
            childByLevel.clear();
        }
    }

    /**
     * Compares the topic strings of this and the other explorer node alphabetically.
     *
     * @param o the other explorer node, may not be {@code null}
     * @return a negative integer, zero, or a positive integer as this topic string
     * is less than, equal to, or greater than the specified topic string respectively.
     */
    @Override
    public int compareTo(@NotNull ExplorerNode o) {
        // Uses String.compareTo, which compares UTF-16 code units and is case-sensitive, so "B"
        // sorts before "a". A null level on either node throws.
        return this.getTopicLevel().compareTo(o.getTopicLevel());
    }

    /**
     * Sparkplug B payloads are decoded to JSON by SparkplugUtil and then indented. Other payloads
     * are decoded as UTF-8 and, if they parse as JSON, replaced by the indented form. Anything
     * else keeps its bytes. The message is changed in place, so the original bytes are gone
     * afterwards.
     */
    public static void prepareForDisplay(@NotNull Message message) {
        if (message.isSparkplugBMessage()) {
            String sparkplugPayloadJSON = PayloadConverterUtil.getPayloadAsJSONFormatted(
                    SparkplugUtil.get().sparkplugBAsJSON(message.getPayload()));
            // Encoded as UTF-8, the charset getPayloadAsString decodes with.
            message.setPayload(sparkplugPayloadJSON.getBytes(StandardCharsets.UTF_8));
        } else if (PayloadConverterUtil.isValidJSON(message.getPayloadAsString())) {
            message.setPayload(PayloadConverterUtil.getPayloadAsJSONFormatted(message.getPayloadAsString()).getBytes(StandardCharsets.UTF_8));
        }
    }

    public void setMessage(Message message) {
        // Counts every call, including a null message or the same message again, so the count is
        // the number of sets, not of distinct messages. It rises before the message property
        // changes, so message listeners already see the new count.
        this.addNumberOfMessages(1);
        this.messageProperty().set(message);
    }
}
