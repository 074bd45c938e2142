/*
 * Holds the per-connection client state for the UI as lazily created JavaFX properties and
 * observable collections, and mirrors parts of it into the active ConnectionProfile. Subscribing
 * puts a Topic into a name-keyed map. That schedules a 150 ms debounced rebuild of the bounded
 * received-message list from each topic's own message list, and queues a sorted insert into the
 * subscribed-topics list on the FX thread. Recent publish and subscription topics are kept twice:
 * as lists for display, and as a set or map for duplicate checks, with the prefix from
 * getGoogleCloudIotOptions() stripped from shown names. Many methods read or write through
 * getConnectionProfile(), so setConnectionProfile must run before them, and several mutations are
 * posted to the FX thread rather than applied at once.
 */
package de.zentevex.mqttfx.model;

import com.google.common.base.Preconditions;
import com.hivemq.client.mqtt.MqttClient;

import de.jensd.addon.decoder.PayloadDecoder;
import de.zentevex.mqttfx.addon.payload.decoders.PayloadDecodersRegistry;
import de.zentevex.mqttfx.client.MqttVersion;
import de.zentevex.mqttfx.configuration.AppResources;
import de.zentevex.mqttfx.configuration.ConnectionOptions;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.configuration.GoogleCloudIotOptions;
import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.MessageTopicComparator;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.scripts.ScriptAction;
import de.zentevex.mqttfx.scripts.ScriptingManager;
import de.zentevex.mqttfx.util.JavaFXUtil;
import de.zentevex.mqttfx.util.ObservableLimitedList;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javafx.animation.PauseTransition;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

@Singleton
public class MqttFXClientModel {
    private static final Logger LOGGER = LogManager.getLogger(MqttFXClientModel.class);

    /**
     * Field injection fills these three fields after the constructor has run, so init() must not
     * touch them; setConnectionProfile skips the decoder lookup while addOnRegistry is null.
     */
    @Inject
    private ScriptingManager scriptingManager;
    @Inject
    private MqttFXAppModel appModel;
    @Inject
    private PayloadDecodersRegistry addOnRegistry;
    // Properties
    private BooleanProperty topicSubscribedProperty;
    private BooleanProperty sparkplugSubscribedProperty;

    private ObservableList<String> recentPublishTopics;
    private ObjectProperty<Topic> lastSelectedTopic;
    private ObservableList<Topic> recentSubscribedTopics;
    private ObservableList<String> collectedTopics;
    private ObservableMap<String, Topic> recentSubscribedTopicsMap;
    /**
     * Bounded combined view of messages across subscribed topics; rebuildMessagesList refills it
     * from the per-topic lists, and reset and clearMessagesHistory empty it.
     */
    private ObservableLimitedList<Message> receivedMessages;

    private ObservableList<Message> preDefinedMessages;
    private ObservableList<Topic> subscribedTopics;

    private ObservableList<String> filteredTopics;

    private StringProperty lastPublishTopicProperty;
    private ObjectProperty<Topic> lastSubscriptionTopicProperty;
    private StringProperty scriptsPathProperty;
    private ObjectProperty<Message> lastReceivedMessageProperty;
    private ObservableList<ScriptAction> scriptActions;
    private ObjectProperty<ConnectionProfile> connectionProfileProperty;
    /**
     * Subscribed topics keyed by name; every change schedules a debounced message-list rebuild,
     * and its size picks the next topic color.
     */
    private ObservableMap<String, Topic> subscribedtopicsMap;
    private ObservableList<String> topicColorsList;
    private IntegerProperty refreshBufferCounter;
    private IntegerProperty receivedMessagesCount;
    private MessageTopicComparator messageTopicComparator;
    private BooleanProperty notificationsEnabledProperty;
    private BooleanProperty filterShowLastestMessagesOnlyProperty;
    private BooleanProperty messagesViewAutoscrollProperty;
    private ObjectProperty<PayloadDecoder> lastSelectedPayloadDecoderProperty;
    private BooleanProperty brokerConnectedProperty;
    private BooleanProperty brokerConnectionLostProperty;
    private ObjectProperty<MqttClient> mqttClientProperty;
    private ObjectProperty<MqttVersion> mqttVersionProperty;

    // Threading and UI optimization fields
    private final Lock lock = new ReentrantLock();
    /**
     * Restarted on every map change, so rebuildMessagesList runs once, 150 ms after the last
     * restart; e.g. five topics subscribed 20 ms apart cause one rebuild 150 ms after the fifth,
     * not five rebuilds.
     */
    private final PauseTransition rebuildDebounce = new PauseTransition(Duration.millis(150));
    /**
     * Mirrors collectedTopics so that duplicate checks in addCollectedTopic are hash lookups
     * instead of list scans; each method here that changes that list also updates this set.
     */
    private final Set<String> collectedTopicsSet = new HashSet<>();
    /**
     * Mirrors recentPublishTopics with prefix-stripped names; as a concurrent set it can be
     * checked and updated on the caller's thread in addRecentPublishTopic, while the list itself
     * changes later on the FX thread.
     */
    private final Set<String> recentPublishTopicsSet = ConcurrentHashMap.newKeySet();

    public MqttFXClientModel() {
        init();
    }

    /**
     * Hands a mutation to JavaFXUtil's UI-thread runner; code after a call must not assume the
     * mutation has already run.
     */
    private void runOnFx(Runnable uiMutation) {
        JavaFXUtil.get().runOnUIThread(uiMutation);
    }

    /**
     * Called from the constructor, so it wires only things that need no injected field. The
     * listener keeps topicSubscribedProperty equal to whether any topic is subscribed. Because the
     * list uses Topic.extractor(), it also fires on property updates of contained topics, which
     * just re-evaluate the same emptiness test.
     */
    private void init() {
        messageTopicComparator = new MessageTopicComparator();

        // Initialize debounce
        rebuildDebounce.setOnFinished(evt -> rebuildMessagesList());

        // Update listener
        getSubscribedTopics().addListener(
                (ListChangeListener<Topic>) c -> setAnyTopicSubscribed(!getSubscribedTopics().isEmpty())
        );
    }

    /**
     * playFromStart restarts the pause even while it is running, and that is what merges repeated
     * requests into one rebuild.
     */
    private void requestRebuildMessagesList() {
        rebuildDebounce.playFromStart();
    }


    /**
     * Reusing the Topic from the recent map keeps its stored color, because addSubscribedTopic
     * assigns a new color only when the color is null, blank or #FFFFFF. A name not seen before
     * gets a fresh Topic, which goes through the same color check.
     */
    private void handleReconnectedTopic(String topicName) {
        // Try to reuse color/topic from recent map
        final Topic topic;
        if (getRecentSubscribedTopicsMap().containsKey(topicName)) {
            topic = getRecentSubscribedTopicsMap().get(topicName);
        } else {
            topic = new Topic(topicName);
        }
        addSubscribedTopic(topic);
    }

    /**
     * The lock covers the color choice and the map put, so two callers cannot both read the same
     * map size in getNextColor before either has inserted. The list updates are only queued while
     * the lock is held; they run later on the FX thread.
     */
    public void addSubscribedTopic(@NotNull Topic topic) {
        lock.lock();
        try {
            // Assign color if missing
            if (topic.getColor() == null || topic.getColor().isBlank()
                    || "#FFFFFF".equalsIgnoreCase(topic.getColor())) {
                // Chosen before the put below, so the palette index is the number of topics
                // already in the map; e.g. with 13 present, 13 % 13 = 0 picks the first color
                // again.
                topic.setColor(getNextColor());
            }

            // Map update
            getSubscribedTopicsMap().put(topic.getName(), topic);

            // Run UI updates on FX Thread
            Runnable updateUI = () -> {
                // Keep UI lists consistent
                addRecentSubscriptionTopic(topic);
                addRecentPublishTopic(topic.getName());
                setLastSubscriptionTopic(topic);

                // Sorted insert
                ObservableList<Topic> list = getSubscribedTopics();
                // Holding the list's monitor makes the search and the insert one step with respect
                // to the other blocks here that synchronize on the same list.
                synchronized (list) {
                    // binarySearch needs the list in Topic's natural order, which these sorted
                    // inserts keep. A negative result encodes the insertion point: -3 becomes
                    // index 2. A non-negative result means an equal topic is present, and the new
                    // one is added at its position next to it rather than replacing it.
                    int idx = Collections.binarySearch(list, topic);
                    if (idx < 0) idx = -idx - 1;
                    list.add(idx, topic);
                }

                // The Sparkplug flag is set only when the name equals
                // AppResources.SPARKPLUG_B_ALL_TOPIC's name exactly; other names leave the flag
                // untouched.
                if (topic.getName().equals(AppResources.SPARKPLUG_B_ALL_TOPIC.getName())) {
                    setSparkplugSubscribed(TRUE);
                }
            };

            runOnFx(updateUI);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Matching is by name, not by identity, so a different Topic instance with the same name
     * removes the stored one. Removing the key schedules a debounced rebuild through the map
     * listener, and the queued UI step also rebuilds at once after clearing lastReceivedMessage.
     * If no listed topic has that name, no UI work is queued, but the map entry and the Sparkplug
     * flag are still updated.
     */
    public void removeSubscribedTopic(@NotNull Topic topic) {
        // Prepare values
        setLastSubscriptionTopic(topic);
        Map<String, Topic> topicMap = getSubscribedTopicsMap();
        if (topicMap != null) {
            topicMap.remove(topic.getName());
        }

        // Find topic to remove
        Topic topicToRemove = null;
        ObservableList<Topic> subscribedTopics = getSubscribedTopics();
        if (subscribedTopics != null) {
            synchronized (subscribedTopics) {
                topicToRemove = subscribedTopics.stream()
                        .filter(t -> t.getName().equals(topic.getName()))
                        .findFirst()
                        .orElse(null);
            }
        }
        // Copied into an effectively final local so the lambda below can capture it.
        Topic removeTopic = topicToRemove;

        if (removeTopic != null) {
            Runnable updateUI = () -> {
                if (subscribedTopics != null) {
                    synchronized (subscribedTopics) {
                        subscribedTopics.remove(removeTopic);
                        // Re-sorting after removal keeps the natural order that the binarySearch
                        // in addSubscribedTopic depends on.
                        FXCollections.sort(subscribedTopics);
                    }
                }

                // Reset dependent state
                setLastReceivedMessage(null);
                rebuildMessagesList();
            };
            runOnFx(updateUI);
        }

        if (Objects.equals(topic.getName(), AppResources.SPARKPLUG_B_ALL_TOPIC.getName())) {
            setSparkplugSubscribed(FALSE);
        }
    }

    /**
     * Clears both the combined list and each subscribed topic's own messages. The map itself is
     * unchanged, so no rebuild is scheduled, and the combined list stays empty until the next
     * rebuild.
     */
    public void clearMessagesHistory() {
        runOnFx(() -> {
            getReceivedMessages().clear();
            getSubscribedTopicsMap().values().forEach(topic -> topic.getMessages().clear());
        });
    }

    /**
     * Empties both the model's list and the profile's list; a connection profile must be set when
     * the queued step runs.
     */
    public void clearMessagesClipboard() {
        runOnFx(() -> {
            getPreDefinedMessages().clear();
            getConnectionProfile().getPreDefinedMessages().clear();
        });
    }

    /**
     * Created on first access, like every other property accessor here; defaults to MQTT 3.1.1,
     * which reset() also restores.
     */
    public ObjectProperty<MqttVersion> mqttVersionProperty() {
        if (mqttVersionProperty == null) {
            mqttVersionProperty = new SimpleObjectProperty<>(MqttVersion.MQTT_3_1_1);
        }
        return mqttVersionProperty;
    }

    /**
     * The write is queued for the FX thread, so a getMqttVersion() call right afterwards may still
     * return the previous value.
     */
    public void setMqttVersion(MqttVersion mqttVersion) {
        runOnFx(() -> mqttVersionProperty().setValue(mqttVersion));
    }

    public MqttVersion getMqttVersion() {
        return mqttVersionProperty().getValue();
    }

    public ObjectProperty<PayloadDecoder> lastSelectedPayloadDecoderProperty() {
        if (lastSelectedPayloadDecoderProperty == null) {
            lastSelectedPayloadDecoderProperty = new SimpleObjectProperty<>();
        }
        return lastSelectedPayloadDecoderProperty;
    }

    public PayloadDecoder getLastSelectedPayloadDecoder() {
        return lastSelectedPayloadDecoderProperty().getValue();
    }

    /**
     * The decoder must not be null, since its id is written into the connection profile, which
     * must also be set.
     */
    public void setLastSelectedPayloadDecoder(PayloadDecoder lastSelectedPayloadDecoder) {
        lastSelectedPayloadDecoderProperty().setValue(lastSelectedPayloadDecoder);
        getConnectionProfile().setLastSelectedPayloadDecoderId(lastSelectedPayloadDecoder.getId());
    }

    public ObservableList<String> getCollectedTopics() {
        if (collectedTopics == null) {
            collectedTopics = FXCollections.observableArrayList();
        }
        return collectedTopics;
    }

    /**
     * Returns true only for a name not collected before, and the list is appended only then; e.g.
     * adding the same name twice yields one list entry and false on the second call.
     */
    public boolean addCollectedTopic(String topicName) {
        boolean inserted = collectedTopicsSet.add(topicName);
        if (inserted) {
            getCollectedTopics().add(topicName);
        }
        return inserted;
    }

    /**
     * Replaces the set and the shown list from the same collection, so the two stay in step.
     */
    public void setCollectedTopics(Collection<String> topics) {
        collectedTopicsSet.clear();
        collectedTopicsSet.addAll(topics);
        getCollectedTopics().setAll(topics);
    }

    public void clearCollectedTopics() {
        collectedTopicsSet.clear();
        getCollectedTopics().clear();
    }

    public ObjectProperty<Topic> lastSelectedTopicProperty() {
        if (lastSelectedTopic == null) {
            lastSelectedTopic = new SimpleObjectProperty<>();
        }
        return lastSelectedTopic;
    }

    public Topic getLastSelectedTopic() {
        return lastSelectedTopicProperty().getValue();
    }

    public void setLastSelectedTopic(Topic lastSelectedTopic) {
        lastSelectedTopicProperty().setValue(lastSelectedTopic);
    }

    /**
     * Holds the combined list's size after each rebuild; reset sets it to 0.
     */
    public IntegerProperty refreshBufferCounterProperty() {
        if (refreshBufferCounter == null) {
            refreshBufferCounter = new SimpleIntegerProperty();
        }
        return refreshBufferCounter;
    }

    public Integer getRefreshBufferCounter() {
        return refreshBufferCounterProperty().getValue();
    }

    public void setRefreshBufferCounter(Integer refreshBufferCounter) {
        refreshBufferCounterProperty().setValue(refreshBufferCounter);
    }

    public ObservableMap<String, Topic> getSubscribedTopicsMap() {
        if (subscribedtopicsMap == null) {
            subscribedtopicsMap = FXCollections.observableHashMap();

            // Posts the request to the FX thread, where the debounce transition is restarted; any
            // key added, replaced or removed counts as a change.
            subscribedtopicsMap.addListener((MapChangeListener<String, Topic>) change -> {
                runOnFx(this::requestRebuildMessagesList);
            });
        }
        return subscribedtopicsMap;
    }

    public BooleanProperty brokerConnectionLostProperty() {
        if (brokerConnectionLostProperty == null) {
            brokerConnectionLostProperty = new SimpleBooleanProperty(FALSE);
        }
        return brokerConnectionLostProperty;
    }

    public Boolean isBrokerConnectionLost() {
        return brokerConnectionLostProperty().getValue();
    }

    public void setBrokerConnectionLost(Boolean brokerConnectionLost) {
        brokerConnectionLostProperty().setValue(brokerConnectionLost);
    }

    public ObservableList<String> getFilteredTopics() {
        if (filteredTopics == null) {
            filteredTopics = FXCollections.observableArrayList();
        }
        return filteredTopics;
    }

    public void clearFilteredTopics() {
        getFilteredTopics().clear();
    }

    /**
     * The duplicate check is a linear scan of the list; a topic that is already filtered is
     * ignored.
     */
    public void addFilteredTopic(String topic) {
        if (!getFilteredTopics().contains(topic)) {
            getFilteredTopics().add(topic);
        }
    }

    public void removeFilteredTopic(String topic) {
        getFilteredTopics().remove(topic);
    }

    public boolean isTopicFiltered(String topic) {
        return getFilteredTopics().contains(topic);
    }

    public boolean isAnyTopicFiltered() {
        return !getFilteredTopics().isEmpty();
    }

    public ObjectProperty<Message> lastReceivedMessageProperty() {
        if (lastReceivedMessageProperty == null) {
            lastReceivedMessageProperty = new SimpleObjectProperty<>();
        }
        return lastReceivedMessageProperty;
    }

    public Message getLastReceivedMessage() {
        return lastReceivedMessageProperty().get();
    }

    public void setLastReceivedMessage(Message lastReceivedMessage) {
        lastReceivedMessageProperty().set(lastReceivedMessage);
    }

    public BooleanProperty notificationsEnabledProperty() {
        if (notificationsEnabledProperty == null) {
            notificationsEnabledProperty = new SimpleBooleanProperty(FALSE);
            // Writes each new value into the connection profile, so a profile must be set before
            // the value changes, which setConnectionProfile does before calling
            // setNotificationsEnabled. Setting the current value again fires nothing and writes
            // nothing.
            notificationsEnabledProperty.addListener((observable, oldValue, newValue) -> {
                getConnectionProfile().setNotificatonsEnabled(newValue);
            });
        }
        return notificationsEnabledProperty;
    }

    public Boolean isNotificationsEnabled() {
        return notificationsEnabledProperty().get();
    }

    public void setNotificationsEnabled(Boolean notificationsEnabled) {
        notificationsEnabledProperty().set(notificationsEnabled);
    }

    public IntegerProperty receivedMessagesCountProperty() {
        if (receivedMessagesCount == null) {
            receivedMessagesCount = new SimpleIntegerProperty(0);
        }
        return receivedMessagesCount;
    }

    public Integer getReceivedMessagesCount() {
        return receivedMessagesCountProperty().get();
    }

    private void setReceivedMessagesCount(Integer receivedMessagesCount) {
        receivedMessagesCountProperty().set(receivedMessagesCount);
    }

    public void addReceivedMessagesCount() {
        receivedMessagesCountProperty().set(getReceivedMessagesCount() + 1);
    }

    public BooleanProperty messagesViewAutoscrollProperty() {
        if (messagesViewAutoscrollProperty == null) {
            messagesViewAutoscrollProperty = new SimpleBooleanProperty(TRUE);
        }
        return messagesViewAutoscrollProperty;
    }

    public Boolean isMessagesViewAutoscroll() {
        return messagesViewAutoscrollProperty().get();
    }

    public void messagesViewAutoscroll(Boolean autoScroll) {
        messagesViewAutoscrollProperty().set(autoScroll);
    }

    public BooleanProperty filterShowLastestMessageProperty() {
        if (filterShowLastestMessagesOnlyProperty == null) {
            filterShowLastestMessagesOnlyProperty = new SimpleBooleanProperty();
            // Same write-through as the notifications property: each change of the latest-only
            // filter is stored in the connection profile, which must already be set.
            filterShowLastestMessagesOnlyProperty.addListener((observable, oldValue, newValue) -> {
                getConnectionProfile().setShowLastestMessagesOnly(newValue);
            });
        }
        return filterShowLastestMessagesOnlyProperty;
    }

    public void setFilterShowLastestMessage(Boolean filterShowLastestMessage) {
        filterShowLastestMessageProperty().set(filterShowLastestMessage);
    }

    public Boolean isFilterShowLastestMessage() {
        return filterShowLastestMessageProperty().get();
    }

    /**
     * The order matters. Clearing first stops old entries from surviving. The gathered list is
     * sorted by time before the add, so the limited list drops the oldest messages; the sort after
     * the add gives the shown order. The counter is read after the add, so it reflects the limited
     * list's size rather than the total gathered.
     */
    public void rebuildMessagesList() {
        clearReceivedMessages();
        ObservableList<Message> tempList = createTempMessageList();
        addAllToReceivedMessages(tempList);
        sortReceivedMessages();
        setRefreshBufferCounter(getReceivedMessages().size());
    }

    private void clearReceivedMessages() {
        getReceivedMessages().clear();
    }

    private ObservableList<Message> createTempMessageList() {
        ObservableList<Message> tempList = FXCollections.observableArrayList();
        getSubscribedTopicsMap().forEach((topicName, topic) -> {
            ObservableList<Message> messages = topic.getMessages();
            // The filter is read per topic: when it is on, each topic adds at most one message;
            // e.g. topics with 3 and 0 messages contribute one message in total.
            if (isFilterShowLastestMessage()) {
                addLastMessageIfExists(tempList, messages);
            } else {
                tempList.addAll(messages);
            }
        });
        // Per-topic lists are gathered in hash-map order; oldest first for the limited list.
        FXCollections.sort(tempList);
        return tempList;
    }

    /**
     * Takes the last element of the topic's list; e.g. [m1, m2, m3] adds m3, and an empty list
     * adds nothing.
     */
    private void addLastMessageIfExists(ObservableList<Message> tempList, ObservableList<Message> messages) {
        if (!messages.isEmpty()) {
            tempList.add(messages.get(messages.size() - 1));
        }
    }

    private void addAllToReceivedMessages(List<Message> tempList) {
        getReceivedMessages().addAll(tempList);
    }

    /**
     * With the latest-only filter on, the final order comes from messageTopicComparator; otherwise
     * it is Message's natural order, the same order used to sort the gathered list.
     */
    private void sortReceivedMessages() {
        ObservableList<Message> receivedMessages = getReceivedMessages();
        if (isFilterShowLastestMessage()) {
            FXCollections.sort(receivedMessages, messageTopicComparator);
        } else {
            FXCollections.sort(receivedMessages);
        }
    }

    public ObservableList<String> getTopicColorsList() {
        if (topicColorsList == null) {
            topicColorsList = FXCollections.observableArrayList();
            // Thirteen palette entries; getNextColor cycles through them in this order.
            topicColorsList.addAll("#8E44AD", "#B3E6E6", "#B3CCFF", "#CCB3FF", "#E6B3E6", "#E6B3CC", "#FFB3B3", "#FFB399", "#FFE6B3", "#FFE699", "#FFFF99", "#E6E6B3", "#B3E6B3");
        }
        return topicColorsList;
    }

    /**
     * Cycles through the palette by the number of subscribed topics: with 13 colors and 15 topics
     * in the map, 15 % 13 = 2 selects the third color. The palette must not be empty, or the
     * modulo divides by zero.
     */
    public String getNextColor() {
        int size = getSubscribedTopicsMap().size();
        int n = getTopicColorsList().size();
        return getTopicColorsList().get(size % n);
    }

    public StringProperty scriptsPathProperty() {
        if (scriptsPathProperty == null) {
            scriptsPathProperty = new SimpleStringProperty();
        }
        return scriptsPathProperty;
    }

    public String getScriptsPath() {
        return scriptsPathProperty().get();
    }

    public void setScriptsPath(String scriptsPath) {
        scriptsPathProperty().set(scriptsPath);
    }

    /**
     * Replaces the shown actions with what scriptingManager reports, so injection must have
     * completed before this is called.
     */
    public void loadScriptActions() {
        List<ScriptAction> actions = scriptingManager.getActions();
        setScriptActions(actions);
    }

    public ObservableLimitedList<Message> getReceivedMessages() {
        if (receivedMessages == null) {
            // Capacity comes from MqttFXAppModel.RECEIVED_MESSAGES_BUFFER_SIZE;
            // Message.extractor() makes the list report changes to properties of the messages it
            // holds.
            receivedMessages = new ObservableLimitedList<>(
                    MqttFXAppModel.RECEIVED_MESSAGES_BUFFER_SIZE,
                    Message.extractor()
            );
        }
        return receivedMessages;
    }

    public BooleanProperty sparkplugSubscribedProperty() {
        if (sparkplugSubscribedProperty == null) {
            sparkplugSubscribedProperty = new SimpleBooleanProperty(FALSE);
        }
        return sparkplugSubscribedProperty;
    }

    public void setSparkplugSubscribed(Boolean sparkplugSubscribed) {
        sparkplugSubscribedProperty().set(sparkplugSubscribed);
    }

    public Boolean isSparkplugSubscribed() {
        return sparkplugSubscribedProperty().get();
    }

    public BooleanProperty topicSubscribedProperty() {
        if (topicSubscribedProperty == null) {
            topicSubscribedProperty = new SimpleBooleanProperty(FALSE);
        }
        return topicSubscribedProperty;
    }

    public void setAnyTopicSubscribed(Boolean topicSubscribed) {
        topicSubscribedProperty().set(topicSubscribed);
    }

    /**
     * Checks the map, not the list, so a topic counts as subscribed as soon as
     * addSubscribedTopic's put has run, before the queued list insert.
     */
    public Boolean isTopicSubscribed(String topicName) {
        return getSubscribedTopicsMap().containsKey(topicName);
    }

    public BooleanProperty brokerConnectedProperty() {
        if (brokerConnectedProperty == null) {
            brokerConnectedProperty = new SimpleBooleanProperty(FALSE);
        }
        return brokerConnectedProperty;
    }

    public void setBrokerConnected(Boolean brokerConnected) {
        brokerConnectedProperty().set(brokerConnected);
    }

    public Boolean isBrokerConnected() {
        return brokerConnectedProperty().get();
    }

    public Boolean isBrokerDisconnected() {
        return !brokerConnectedProperty().get();
    }

    public MqttClient getMqttClient() {
        return mqttClientProperty().get();
    }

    /**
     * Logs the client identifier from the client's config when a client is attached, and a plain
     * notice when null detaches it.
     */
    public void setMqttClient(MqttClient mqttClient) {
        if (mqttClient == null) {
            LOGGER.info("MqttClient detached.");
        } else {
            LOGGER.info(String.format("MqttClient with ID %s assigned.", mqttClient.getConfig().getClientIdentifier()));
        }
        mqttClientProperty().setValue(mqttClient);
    }

    public ObjectProperty<MqttClient> mqttClientProperty() {
        if (mqttClientProperty == null) {
            mqttClientProperty = new SimpleObjectProperty<>();
        }
        return mqttClientProperty;
    }

    public ObservableList<Topic> getRecentSubscribedTopics() {
        if (recentSubscribedTopics == null) {
            recentSubscribedTopics = FXCollections.observableArrayList(Topic.extractor());
        }
        return recentSubscribedTopics;
    }

    public ObservableList<String> getRecentPublishTopics() {
        if (recentPublishTopics == null) {
            recentPublishTopics = FXCollections.observableArrayList();
        }
        return recentPublishTopics;
    }

    /**
     * Rebuilds the list and its mirror set from the same input, so later duplicate checks in
     * addRecentPublishTopic agree with what is shown.
     */
    public void setRecentPublishTopics(List<String> publishTopics) {
        getRecentPublishTopics().clear();
        getRecentPublishTopics().addAll(publishTopics);
        recentPublishTopicsSet.clear();       // keep in sync
        recentPublishTopicsSet.addAll(publishTopics);
    }

    public ObservableList<Topic> getSubscribedTopics() {
        if (subscribedTopics == null) {
            subscribedTopics = FXCollections.observableArrayList(Topic.extractor());
        }
        return subscribedTopics;
    }

    public ObservableList<ScriptAction> getScriptActions() {
        if (scriptActions == null) {
            scriptActions = FXCollections.observableArrayList();
        }
        return scriptActions;
    }

    public void setScriptActions(List<ScriptAction> scriptActions) {
        getScriptActions().setAll(scriptActions);
    }

    public ObservableList<Message> getPreDefinedMessages() {
        if (preDefinedMessages == null) {
            preDefinedMessages = FXCollections.observableArrayList(Message.extractor());
        }
        return preDefinedMessages;
    }

    /**
     * Replaces only the model's list; setConnectionProfile passes the profile's own list here.
     */
    public void setPreDefinedMessages(List<Message> messages) {
        getPreDefinedMessages().clear();
        getPreDefinedMessages().addAll(messages);
    }

    /**
     * Resets the last subscription topic to an empty Topic and clears recent subscriptions in the
     * model and the profile. Clearing the map fires its listener, which hands the model's recent
     * list to the profile.
     */
    public void clearProfileSubscriptionTopicsHistory() {
        lastSubscriptionTopicProperty().set(new Topic());
        getRecentSubscribedTopicsMap().clear();
        getRecentSubscribedTopics().clear();
        getConnectionProfile().setLastSubscriptionTopic(new Topic());
        getConnectionProfile().getRecentSubscriptionTopics().clear();
    }

    /**
     * Clears the list of not subscribed topics in the profile.
     */
    public void clearProfileNotSubscripedTopicsHistory() {
        // A recent topic stays only if a topic with the same name is currently subscribed.
        // Candidates are gathered first and removed afterwards, since removing map entries while
        // iterating its values view would throw ConcurrentModificationException.
        lastSubscriptionTopicProperty().set(new Topic());

        List<Topic> topicsToBeRemoved = new ArrayList<>();
        for (Topic recentTopic : getRecentSubscribedTopicsMap().values()) {
            if (!getSubscribedTopicsMap().containsKey(recentTopic.getName())) {
                topicsToBeRemoved.add(recentTopic);
            }
        }
        getRecentSubscribedTopics().removeAll(topicsToBeRemoved);
        topicsToBeRemoved.forEach(t -> getRecentSubscribedTopicsMap().remove(t.getName()));

        getConnectionProfile().getRecentSubscriptionTopics().removeAll(topicsToBeRemoved);
    }

    /**
     * Clears the publish list, its mirror set and the profile's copy, and sets the last publish
     * topic to an empty string in the model and the profile.
     */
    public void clearProfilePublishTopicsHistory() {
        lastPublishTopicProperty().set("");
        getRecentPublishTopics().clear();
        recentPublishTopicsSet.clear();
        getConnectionProfile().setLastPublishTopic("");
        getConnectionProfile().getRecentPublishTopics().clear();
    }

    public void clearConnectionProfile() {
        clearProfilePublishTopicsHistory();
        clearProfileSubscriptionTopicsHistory();
    }

    /**
     * Add a new message to the predefined messages. If it is already in the list, it will not be added.
     */
    public void addPreDefinedMessage(Message message) {
        // Duplicates are detected by name only, so a message with the same name but other content
        // is ignored. A new message goes into both the model list and the profile list.
        for (Message m : getPreDefinedMessages()) {
            if (m.getName().equals(message.getName())) {
                return;
            }
        }
        getPreDefinedMessages().add(message);
        getConnectionProfile().getPreDefinedMessages().add(message);
    }

    /**
     * No duplicate check here; the index must be valid, from 0 to the size, for both the model
     * list and the profile list.
     */
    public void addPreDefinedMessage(int index, Message message) {
        getPreDefinedMessages().add(index, message);
        getConnectionProfile().getPreDefinedMessages().add(index, message);
    }

    public void removePreDefinedMessage(Message message) {
        getPreDefinedMessages().remove(message);
        getConnectionProfile().getPreDefinedMessages().remove(message);
    }

    public ObjectProperty<ConnectionProfile> connectionProfileProperty() {
        if (connectionProfileProperty == null) {
            connectionProfileProperty = new SimpleObjectProperty<>();
        }
        return connectionProfileProperty;
    }

    public ConnectionProfile getConnectionProfile() {
        return connectionProfileProperty().get();
    }

    /**
     * Sets the ConnectionProfile and refreshes all properties. Is done only if the connection profile is a different instance.
     */
    public void setConnectionProfile(ConnectionProfile connectionProfile) {
        // A null profile, or the instance already held, is ignored. The property is set before
        // anything else because the setters that follow, and the listeners on notifications and
        // the latest-only filter, write through getConnectionProfile().
        if (connectionProfile != null && connectionProfile != getConnectionProfile()) {
            connectionProfileProperty().setValue(connectionProfile);

            setLastPublishTopic(connectionProfile.getLastPublishTopic());
            setLastSubscriptionTopic(connectionProfile.getLastSubscriptionTopic());
            setRecentSubscriptionTopics(connectionProfile.getRecentSubscriptionTopics());
            setRecentPublishTopics(connectionProfile.getRecentPublishTopics());
            setNotificationsEnabled(connectionProfile.isNotificatonsEnabled());
            setFilterShowLastestMessage(connectionProfile.isShowLastestMessagesOnly());
            setPreDefinedMessages(connectionProfile.getPreDefinedMessages());
            // The decoder found for the stored id is passed on, and setLastSelectedPayloadDecoder
            // writes its id back into the profile.
            if (addOnRegistry != null) {
                PayloadDecoder lastSelectedPayloadDecoder =
                        addOnRegistry.getPayloadDecoderById(connectionProfile.getLastSelectedPayloadDecoderId());
                setLastSelectedPayloadDecoder(lastSelectedPayloadDecoder);
            }
        }
    }

    public ObservableMap<String, Topic> getRecentSubscribedTopicsMap() {
        if (recentSubscribedTopicsMap == null) {
            recentSubscribedTopicsMap = FXCollections.observableHashMap();
            // Every put, replacement or removal writes the whole model recent list into the
            // profile, so the profile gets the list in its display form, with any prefix already
            // stripped.
            recentSubscribedTopicsMap.addListener((MapChangeListener<String, Topic>) change -> getConnectionProfile().setRecentSubscriptionTopics(getRecentSubscribedTopics()));
        }
        return recentSubscribedTopicsMap;
    }

    /**
     * The list is set before the map is refilled, so each map-listener call during the refill
     * writes the new list into the profile. The loop runs over a snapshot taken before the map is
     * cleared; null entries are logged and left out of the map.
     */
    private void setRecentSubscriptionTopics(List<Topic> subscriptionTopics) {
        getRecentSubscribedTopics().setAll(subscriptionTopics);
        List<Topic> tempList = new ArrayList<>(subscriptionTopics);
        getRecentSubscribedTopicsMap().clear();
        tempList.forEach(topic -> {
            if (topic == null) {
                LOGGER.error("Topic is NULL!");
                return;
            } else {
                getRecentSubscribedTopicsMap().put(topic.getName(), topic);
            }
        });
    }

    /**
     * A name already in the map is not added to the list again, but the put below still replaces
     * the stored Topic, so handleReconnectedTopic reuses the newest instance and its color.
     */
    public void addRecentSubscriptionTopic(Topic topic) {
        if (topic != null) {
            if (!getRecentSubscribedTopicsMap().containsKey(topic.getName())) {
                // The list entry has the leading prefix stripped, but the map key below keeps the
                // full name.
                if (topic.getName().startsWith(getGoogleCloudIotOptions().topicPrefix())) {
                    getRecentSubscribedTopics().add(new Topic(topic.getName().substring(getGoogleCloudIotOptions().topicPrefix().length())));
                } else {
                    getRecentSubscribedTopics().add(topic);
                }
            }
            getRecentSubscribedTopicsMap().put(topic.getName(), topic);
        }
    }

    /**
     * topic must be non-null and non-empty; Preconditions throws IllegalArgumentException for an
     * empty string. The prefix is stripped before the duplicate check, so a name with the prefix
     * and the same name without it count as one entry.
     */
    public void addRecentPublishTopic(String topic) {
        Preconditions.checkArgument(!topic.isEmpty(), "Given topic must not be empty String: " + topic);
        String cleaned = topic.startsWith(getGoogleCloudIotOptions().topicPrefix())
                ? topic.substring(getGoogleCloudIotOptions().topicPrefix().length())
                : topic;
        // Set.add returns false for a name already present. The set is updated at once on the
        // caller's thread, so two quick calls with the same name queue only one list add, even
        // before the first has run on the FX thread.
        if (!recentPublishTopicsSet.add(cleaned)) {
            // Already present; skip UI add
        } else {
            runOnFx(() -> {
                getRecentPublishTopics().add(cleaned);
                getConnectionProfile().getRecentPublishTopics().add(cleaned);
            });
        }
    }

    /**
     * Removes the exact string from the list and the set; entries are stored prefix-stripped, so
     * the caller must pass the stripped form.
     */
    public void removePublishTopic(String topic) {
        getRecentPublishTopics().remove(topic);
        recentPublishTopicsSet.remove(topic);
    }

    public ConnectionOptions getConnectionOptions() {
        return getConnectionProfile().getConnectionOptions();
    }

    public void setConnectionOptions(ConnectionOptions connectionOptions) {
        getConnectionProfile().setConnectionOptions(connectionOptions);
    }

    /**
     * Source of the topic prefix used throughout; calling it with no profile set throws
     * NullPointerException.
     */
    public GoogleCloudIotOptions getGoogleCloudIotOptions() {
        return getConnectionProfile().getGoogleCloudIotOptions();
    }

    public StringProperty lastPublishTopicProperty() {
        if (lastPublishTopicProperty == null) {
            lastPublishTopicProperty = new SimpleStringProperty();
        }
        return lastPublishTopicProperty;
    }

    public String getLastPublishTopic() {
        return lastPublishTopicProperty().getValue();
    }

    /**
     * Writes the model property and the profile together; the profile must be set.
     */
    public void setLastPublishTopic(String lastPublishTopic) {
        lastPublishTopicProperty().setValue(lastPublishTopic);
        getConnectionProfile().setLastPublishTopic(lastPublishTopic);
    }


    public ObjectProperty<Topic> lastSubscriptionTopicProperty() {
        if (lastSubscriptionTopicProperty == null) {
            lastSubscriptionTopicProperty = new SimpleObjectProperty<>();
        }
        return lastSubscriptionTopicProperty;
    }


    public Topic getLastSubscriptionTopic() {
        return lastSubscriptionTopicProperty().getValue();
    }

    /**
     * A name starting with the prefix is replaced by a new Topic built from the rest of the name
     * alone, so the stored and shown last subscription carries no prefix; e.g. with prefix p/ the
     * name p/a/b becomes a/b.
     */
    public void setLastSubscriptionTopic(Topic topic) {
        if (topic != null && topic.getName().startsWith(getGoogleCloudIotOptions().topicPrefix())) {
            topic = new Topic(topic.getName().substring(getGoogleCloudIotOptions().topicPrefix().length()));
        }
        lastSubscriptionTopicProperty().setValue(topic);
        getConnectionProfile().setLastSubscriptionTopic(topic);
    }


    /**
     * The whole reset runs on the FX thread under the same lock that addSubscribedTopic uses.
     * Messages, collected topics and subscriptions are dropped only when the app model's
     * clear-buffer-on-disconnect setting is on; the version and the connection flags are reset in
     * either case.
     */
    public void reset() {
        runOnFx(() -> {
            lock.lock();
            try {
                if (appModel.isClearMessageBufferOnDisconnectEnabled()) {
                    // Each topic's own messages are cleared before the map is emptied, because
                    // after the clear the map no longer reaches them; the map clear also schedules
                    // a rebuild, which then finds no topics.
                    getSubscribedTopicsMap().forEach((s, t) -> t.getMessages().clear());
                    clearCollectedTopics();
                    getSubscribedTopicsMap().clear();
                    getReceivedMessages().clear();
                    getSubscribedTopics().clear();
                    setRefreshBufferCounter(0);
                }
                // setMqttVersion queues its own FX task, so the version changes only after this
                // block has finished.
                setMqttVersion(MqttVersion.MQTT_3_1_1);
                setBrokerDisconnected();
            } finally {
                lock.unlock();
            }
        });
    }


    public void setBrokerDisconnected() {
        // Toggle to TRUE first so that a change to FALSE is always fired
        setBrokerConnected(TRUE);
        setBrokerConnected(FALSE);
        // The lost flag is reset too, so after this call both connection flags read false.
        setBrokerConnectionLost(FALSE);
    }

}
