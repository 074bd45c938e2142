/*
 * Collects messages from the broker through a separate client of its own. Each run copies the
 * connection profile with a fresh random client id, connects without automatic reconnect,
 * registers an MQTT 3 and an MQTT 5 consumer, binds the rate property and subscribes to the topic
 * filter. It then polls until cancelled and calls stopCollecting, which unsubscribes and
 * disconnects. The consumers turn each publish into a numbered Message and place it in
 * collectedMessage on the UI thread. The connection profile must be set before start, runLock
 * keeps runs from overlapping, and the stopped flag makes consumers drop messages once stopping
 * begins.
 */
package de.zentevex.mqttfx.services;

import com.hivemq.client.mqtt.datatypes.MqttTopic;
import com.hivemq.client.mqtt.datatypes.MqttUtf8String;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5PayloadFormatIndicator;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

import de.zentevex.mqttfx.client.MqttConnectOptionsFactory;
import de.zentevex.mqttfx.client.SimpleMqttFXClient;
import de.zentevex.mqttfx.configuration.ConnectionOptions;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.configuration.MqttConnectOptions;
import de.zentevex.mqttfx.configuration.UIConfiguration;
import de.zentevex.mqttfx.entities.ExplorerNode;
import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.Mqtt5Message;
import de.zentevex.mqttfx.entities.Mqtt5UserProperty;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.util.JavaFXUtil;
import de.zentevex.mqttfx.util.PayloadConverterUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class TopicsCollectorService extends Service<Void> {
    private static final Logger LOGGER = LogManager.getLogger(TopicsCollectorService.class);

    /**
     * Replaced by a new client on every run; stopCollecting uses the current value to unsubscribe
     * and disconnect.
     */
    private SimpleMqttFXClient mqttFXClient;
    private ObservableList<String> collectedTopics;
    /**
     * Each received message replaces the previous value; listeners on the UI thread see every
     * replacement.
     */
    private final ObjectProperty<Message> collectedMessage;
    /**
     * Incremented with ++ by both consumers, so it numbers messages from 1 across MQTT 3 and MQTT
     * 5 alike and is not reset between runs.
     */
    private int receivedMessagesCounter;
    private ConnectionProfile connectionProfile;
    /**
     * Incremented as soon as a consumer accepts a message that is not dropped.
     */
    private final AtomicInteger messagesIncomingCount;
    private UIConfiguration uiConfiguration;
    /**
     * Incremented after conversion and display preparation, just before the message is handed to
     * the UI thread.
     */
    private final AtomicInteger messagesProcessingCount;
    private final ScheduledExecutorService scheduler;

    // live data (shared across threads)
    private final DoubleProperty msgsPerSec = new SimpleDoubleProperty(0.0);
    /**
     * Read only when a run subscribes, so a change takes effect on the next run.
     */
    private final StringProperty topicFilter = new SimpleStringProperty("#");

    // filter currently subscribed, used for unsubscribe
    private volatile Topic subscribedFilter = new Topic("#");

    /** Stop flag checked by consumers to drop incoming messages when true. */
    private volatile boolean stopped;
    /** Held by a run from its start until it has stopped collecting, so runs never overlap. */
    private final ReentrantLock runLock = new ReentrantLock();

    public TopicsCollectorService() {
        // Message counters
        this.messagesIncomingCount = new AtomicInteger(0);
        this.messagesProcessingCount = new AtomicInteger(0);
        this.collectedMessage = new SimpleObjectProperty<>();
        this.scheduler = Executors.newScheduledThreadPool(1);
        setStopped(false);
    }

    /**
     * Stores the UI configuration for later use by the service.
     */
    public void initWithUiConfiguration(@NotNull UIConfiguration uiConfiguration) {
        this.uiConfiguration = uiConfiguration;
    }

    /**
     * Must be called before start, because every run copies this profile to build its client.
     */
    public void initWithConnectionProfile(@NotNull ConnectionProfile connectionProfile) {
        this.connectionProfile = connectionProfile;
    }

    // live accessors for UI binding
    public String getTopicFilter() {
        return topicFilter.get();
    }

    /**
     * Null or blank input becomes "#", which subscribes to all topics; other input is trimmed, so
     * "  a/b " is stored as "a/b".
     */
    public void setTopicFilter(String filter) {
        if (filter == null || filter.isBlank()) {
            topicFilter.set("#");
        } else {
            topicFilter.set(filter.trim());
        }
    }

    public StringProperty topicFilterProperty() {
        return topicFilter;
    }

    public void clearCollection() {
        getCollectedTopics().clear();
    }

    /**
     * Created on first access, so clearCollection works even before any topic list exists.
     */
    public ObservableList<String> getCollectedTopics() {
        if (collectedTopics == null) {
            collectedTopics = FXCollections.observableArrayList();
        }
        return collectedTopics;
    }

    public DoubleProperty msgsPerSecProperty() {
        return msgsPerSec;
    }

    public double getMsgsPerSec() {
        return msgsPerSec.get();
    }

    @Override
    public void start() {
        // Cleared here as well as in the task, so isStopped reads false as soon as start is
        // called.
        setStopped(false);
        super.start();
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<>() {
            @Override
            protected Void call() {
                // A run cancelled by restart may still be stopping: it would stop this run's client.
                runLock.lock();
                // Cleared again after taking the lock, because a previous run that finished
                // stopping while this run waited has just set the flag to true.
                setStopped(false);
                try {
                    MqttConnectOptions mqttConnectOptions = MqttConnectOptionsFactory.get().createMqttConnectOptions(connectionProfile);
                    mqttConnectOptions.setAutomaticReconnect(false);
                    // A random UUID without dashes is 32 hex characters; with the "xxx" suffix
                    // below, the client id is 35 characters, distinct from the profile's own id.
                    String clientId = UUID.randomUUID().toString().replaceAll("-", "");
                    LOGGER.info("Connecting to {}", connectionProfile.getBrokerAddress());

                    // Create a separate ConnectionProfile copy with a different clientId
                    ConnectionProfile copy = connectionProfile.dublicate();
                    ConnectionOptions optsCopy = connectionProfile.getConnectionOptions().dublicate();
                    optsCopy.setClientId(clientId + "xxx");
                    optsCopy.setAutomaticReconnect(false);
                    copy.setConnectionOptions(optsCopy);

                    // Client with a bounded inbound buffer and prefetch
                    mqttFXClient = SimpleMqttFXClient.of(copy)
                            .inboundBufferCap(1024)
                            .observeOnPrefetch(64);
                    // Connecting happens on the worker thread; any exception here goes to the
                    // catch block below.
                    mqttFXClient.connect();
                    LOGGER.info("Connected.");

                    // Consumers are registered before subscribing, so messages delivered in
                    // response to the subscription already find them.
                    mqttFXClient.addMqtt3Consumer(new Topics3Consumer());
                    mqttFXClient.addMqtt5Consumer(new Topics5Consumer());

                    // bind msgsPerSec to the client's message rate
                    if (msgsPerSec.isBound()) {
                        msgsPerSec.unbind();
                    }
                    msgsPerSec.bind(mqttFXClient.msgsPerSecProperty());

                    // subscribe using the configured topic filter
                    Topic filter = resolveFilter();
                    // Recorded before subscribing, so stopCollecting unsubscribes exactly this
                    // filter even if topicFilter changes during the run.
                    subscribedFilter = filter;
                    LOGGER.info("Subscribing to '{}'", filter.toString());
                    mqttFXClient.subscribe(filter);
                } catch (Exception ex) {
                    // Any setup failure ends the task as failed and skips the wait loop;
                    // stopCollecting still releases a client that has already connected.
                    stopCollecting();
                    runLock.unlock();
                    throw new RuntimeException(ex);
                }

                // Wait until canceled
                while (!isCancelled()) {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                        // Restores the interrupt status before leaving the loop so the
                        // interruption is not lost.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }

                // Runs before the lock is released, so a run waiting on the lock starts only after
                // this run's client has been unsubscribed and disconnected.
                stopCollecting();
                runLock.unlock();
                return null;
            }
        };
    }

    /**
     * Applies the same normalisation as setTopicFilter, covering values set directly through the
     * bound property.
     */
    private Topic resolveFilter() {
        String f = topicFilter.get();
        if (f == null || f.isBlank()) {
            return new Topic("#");
        }
        return new Topic(f.trim());
    }

    private void stopCollecting() {
        LOGGER.info("Stop collecting.");
        // Set first so consumers drop any messages that arrive while unsubscribing and
        // disconnecting.
        setStopped(true);

        // Unbind msgsPerSec
        if (msgsPerSec.isBound()) {
            msgsPerSec.unbind();
        }
        // The rate is reset on the UI thread because UI controls may be bound to this property.
        JavaFXUtil.get().runOnUIThread(() -> msgsPerSec.set(0.0));

        // Unsubscribe using previously subscribed filter (or default #)
        if (mqttFXClient != null) {
            Topic filter = (subscribedFilter != null) ? subscribedFilter : new Topic("#");
            // Each call has its own try block, so a failed unsubscribe still lets the disconnect
            // run, and neither failure escapes stopCollecting.
            try {
                LOGGER.info("Unsubscribing from '{}'", filter.toString());
                mqttFXClient.unsubscribe(filter);
            } catch (Exception ignored) {
            }
            try {
                mqttFXClient.disconnect();
            } catch (Exception ignored) {
            }
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public int getReceivedMessagesCounter() {
        return receivedMessagesCounter;
    }

    public ObjectProperty<Message> collectedMessageProperty() {
        return collectedMessage;
    }

    /**
     * Handles MQTT 3 publishes: drops them when stopped, otherwise converts, numbers and prepares
     * each one, then publishes it to the UI.
     */
    private class Topics3Consumer implements Consumer<Mqtt3Publish> {

        @Override
        public void accept(Mqtt3Publish p) {
            if (isStopped()) {
                return;
            }
            messagesIncomingCount.incrementAndGet();

            final Message m = asMessage(p);
            // Pre-increment gives the first message sequence number 1.
            m.setSequenceNo(++receivedMessagesCounter);
            ExplorerNode.prepareForDisplay(m);

            messagesProcessingCount.incrementAndGet();

            // m is final and fully prepared before it is handed to the UI thread, so the listener
            // receives a complete message.
            JavaFXUtil.get().runOnUIThread(() -> collectedMessageProperty().set(m));
        }
    }

    /**
     * Handles MQTT 5 publishes the same way as Topics3Consumer, using the MQTT 5 conversion.
     */
    private class Topics5Consumer implements Consumer<Mqtt5Publish> {
        @Override
        public void accept(Mqtt5Publish p) {
            if (isStopped()) {
                return;
            }
            messagesIncomingCount.incrementAndGet();

            final Message m = asMessage(p);
            m.setSequenceNo(++receivedMessagesCounter);
            ExplorerNode.prepareForDisplay(m);

            messagesProcessingCount.incrementAndGet();

            JavaFXUtil.get().runOnUIThread(() -> collectedMessageProperty().set(m));
        }
    }

    @NotNull
    private Message asMessage(@NotNull final Mqtt5Publish mqtt5Publish) {

        List<Mqtt5UserProperty> userProperties = new ArrayList<>();
    	mqtt5Publish.getUserProperties().asList().forEach(up -> 
    		userProperties.add(Mqtt5UserProperty.of(up.getName().toString(), up.getValue().toString())));
    	
    	final String contentType = mqtt5Publish.getContentType().isPresent() ? mqtt5Publish.getContentType().get().toString() : "-";
    	final String responseTopic = mqtt5Publish.getResponseTopic().isPresent() ? mqtt5Publish.getResponseTopic().get().toString() : "-";
    	final Long mei = mqtt5Publish.getMessageExpiryInterval().isPresent() ? mqtt5Publish.getMessageExpiryInterval().getAsLong() : 0L;
    	final String meiStr = mei == 0L ? "-" : String.valueOf(mei);
    	final String correlationData = mqtt5Publish.getCorrelationData().isPresent() ? PayloadConverterUtil.byteBufferToString(mqtt5Publish.getCorrelationData().get()) : "-";
    	final String pfi = mqtt5Publish.getPayloadFormatIndicator().isPresent() ? mqtt5Publish.getPayloadFormatIndicator().get().toString() : "-";    	
   	
        // The publish object's hashCode is used as the message id, and the topic is built from the
        // publish topic's string form.
        return Mqtt5Message.of(
                mqtt5Publish.hashCode(),
                Topic.from(mqtt5Publish.getTopic().toString()),
                mqtt5Publish.getPayloadAsBytes(),
                mqtt5Publish.getQos().getCode(),
                mqtt5Publish.isRetain(),
                false,
                mqtt5Publish.getUserProperties(),
                contentType,
                responseTopic,
                meiStr, 
                correlationData,
                pfi);
    }

    @NotNull
    private Message asMessage(@NotNull final Mqtt3Publish mqtt3Publish) {
        return Message.of(
                mqtt3Publish.hashCode(),
                new Topic(mqtt3Publish.getTopic().toString()),
                mqtt3Publish.getPayloadAsBytes(),
                mqtt3Publish.getQos().getCode(),
                mqtt3Publish.isRetain(),
                false);
    }
}
