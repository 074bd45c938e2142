/*
 * Holds live broker statistics read from $SYS topics as JavaFX string properties, along with the
 * chosen broker type, a subscribed flag and the time of the last update. Two lazily built maps
 * translate display keys into topic strings, one map per broker, and getSysTopicsMap picks one
 * according to the current broker. addReceivedSysMessage resolves an incoming topic against that
 * map's values and stores the decoded payload in the matching property. Each property is created
 * on first access with a "-" placeholder, so getters, setters and bindings work in any order.
 * reset puts the listed statistics back to that placeholder and clears the subscribed flag.
 */
package de.zentevex.mqttfx.model;

import de.zentevex.mqttfx.util.TopicsScanner;
import jakarta.inject.Singleton;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import static java.lang.Boolean.FALSE;

/**
 * Marked as a jakarta.inject Singleton, so an injector hands every consumer the same instance, and
 * with it the same properties and cached topic maps.
 */
@Singleton
public class BrokerStatusModel {


    /**
     * Maps each display key to a Mosquitto topic; it stays null until getMosquittoSysTopicsMap
     * first builds it.
     */
    private Map<String, String> mosquittoSysTopicsMap;
    /**
     * Maps each display key to a HiveMQ topic; it stays null until getHiveMqSysTopicsMap first
     * builds it.
     */
    private Map<String, String> hiveMqSysTopicsMap;

    /**
     * Read again on every getSysTopicsMap call, so changing the broker redirects the next dispatch
     * at once, with no map rebuilt.
     */
    private ObjectProperty<Broker> brokerProperty;
    private StringProperty bytesReceivedProperty;   //Bytes Received
    private StringProperty bytesSentProperty;       //Bytes sent
    private StringProperty clientsActiveProperty;   //Clients Connected
    private StringProperty clientsExpiredProperty;   //Clients Expired
    private StringProperty clientsInactiveProperty; //Clients Disconnected
    private StringProperty clientsMaximumProperty;  //Clients Maximum
    private StringProperty clientsTotalProperty;    //Clients Total
    private StringProperty connectionProperty;      //Connection
    private StringProperty loadConnectionsProperty; //Load Connections
    private StringProperty loadBytesReceivedProperty; //Load Bytes Received
    private StringProperty loadBytesSentProperty;   //Load Bytes Sent
    private StringProperty loadMessagesReceivedProperty; //Load Messages Received
    private StringProperty loadMessagesSentProperty;    //Load Messages Sent
    private StringProperty loadPublishDroppedProperty;  //Load Publish Dropped
    private StringProperty loadPublishReceivedProperty; //Load Publish Received
    private StringProperty loadPublishSentProperty;     //Load Publish Sent
    private StringProperty loadSocketsCountProperty;    //Load Sockets Count
    /**
     * Like the fields above, these hold the raw payload text unparsed and start as "-" when their
     * accessor first creates them.
     */
    private StringProperty messagesInflightProperty;
    private StringProperty messagesReceivedProperty;
    private StringProperty messagesSentProperty;
    private StringProperty messagesStoredProperty;
    private StringProperty messagesRetainedProperty;
    private StringProperty publishedMessagesDroppedProperty;    //Published Messages Dropped
    private StringProperty publishedMessagesReceivedProperty;   //Published Messages Received
    private StringProperty publishedMessagesSentProperty;       //Published Messages Sent
    private StringProperty subscriptionsCountProperty;
    /**
     * Timestamp, uptime, version and changeset describe the broker itself rather than counters;
     * their topics can differ per broker, e.g. Time Stamp is $SYS/broker/timestamp for Mosquitto
     * and $SYS/broker/time for HiveMQ.
     */
    private StringProperty timestampProperty;
    private StringProperty uptimeProperty;
    private StringProperty versionProperty;
    private StringProperty changesetProperty;

    /**
     * Set to the current time at the end of each addReceivedSysMessage call that gets past
     * decoding and resolution, whether or not a statistic matched.
     */
    private ObjectProperty<LocalDateTime> lastUpdateTimeProperty;
    /**
     * This class only stores the flag; reset sets it back to false.
     */
    private BooleanProperty brokerStatusSubscribedProperty;

    /**
     * Filled on first access with both enum constants, in declaration order.
     */
    private ObservableList<Broker> supportedBrokersList;

    /**
     * MOSQUITTO, and any constant without its own case, gets the Mosquitto map; HIVE_MQ gets the
     * HiveMQ map. A null broker, which setBroker accepts, makes the enum switch throw
     * NullPointerException. The cached map itself is returned, not a copy.
     */
    public Map<String, String> getSysTopicsMap(){
        switch (getBroker()) {
            case MOSQUITTO:
                return getMosquittoSysTopicsMap();
            case HIVE_MQ:
                return getHiveMqSysTopicsMap();
            default:
                return getMosquittoSysTopicsMap();
        }
    }

    /**
     * Builds the map once and then returns the same mutable HashMap on every call, so a caller
     * that edits it changes what addReceivedSysMessage matches from then on. The keys are the
     * exact strings the dispatch looks up, so each key must be spelled identically in both places,
     * including the key for inactive clients.
     */
    public Map<String, String> getMosquittoSysTopicsMap(){
        if(mosquittoSysTopicsMap == null) {
            mosquittoSysTopicsMap = new HashMap<>();
            mosquittoSysTopicsMap.put("Version", "$SYS/broker/version");
            mosquittoSysTopicsMap.put("Time Stamp", "$SYS/broker/timestamp");
            mosquittoSysTopicsMap.put("Changeset", "$SYS/broker/changeset");
            mosquittoSysTopicsMap.put("Uptime", "$SYS/broker/uptime");
            mosquittoSysTopicsMap.put("Messages Stored", "$SYS/broker/messages/stored");
            mosquittoSysTopicsMap.put("Messages Received", "$SYS/broker/messages/received");
            mosquittoSysTopicsMap.put("Messages Sent", "$SYS/broker/messages/sent");
            mosquittoSysTopicsMap.put("Clients Total", "$SYS/broker/clients/total");
            mosquittoSysTopicsMap.put("Clients Disconneted", "$SYS/broker/clients/inactive");
            mosquittoSysTopicsMap.put("Clients Connected", "$SYS/broker/clients/active");
            mosquittoSysTopicsMap.put("Clients Maximum", "$SYS/broker/clients/maximum");
            mosquittoSysTopicsMap.put("Bytes Received", "$SYS/broker/bytes/received");
            mosquittoSysTopicsMap.put("Bytes Sent", "$SYS/broker/bytes/sent");
            mosquittoSysTopicsMap.put("Subscriptions Count", "$SYS/broker/subscriptions/count");
            mosquittoSysTopicsMap.put("Clients Expired", "$SYS/broker/clients/expired");
            // Subscription pattern with a multi-level wildcard; the dispatch matches incoming
            // topics against it.
            mosquittoSysTopicsMap.put("Connection", "$SYS/broker/connection/#");
            // Single-level wildcard pattern; the dispatch matches incoming topics against it.
            mosquittoSysTopicsMap.put("Load Connections", "$SYS/broker/load/connections/+");
            // The remaining load entries use the same single-level wildcard, so every interval
            // subtopic under one of them resolves to one pattern and feeds one property, and the
            // latest message wins.
            mosquittoSysTopicsMap.put("Load Bytes Received", "$SYS/broker/load/bytes/received/+");
            mosquittoSysTopicsMap.put("Load Bytes Sent", "$SYS/broker/load/bytes/sent/+");
            mosquittoSysTopicsMap.put("Load Messages Received", "$SYS/broker/load/messages/received/+");
            mosquittoSysTopicsMap.put("Load Messages Sent", "$SYS/broker/load/messages/sent/+");
            mosquittoSysTopicsMap.put("Load Publish Dropped", "$SYS/broker/load/publish/dropped/+");
            mosquittoSysTopicsMap.put("Load Publish Received", "$SYS/broker/load/publish/received/+");
            mosquittoSysTopicsMap.put("Load Publish Sent", "$SYS/broker/load/publish/sent/+");
            mosquittoSysTopicsMap.put("Load Sockets Count", "$SYS/broker/load/sockets/+");
            // The inflight, publish and retained entries are exact topics, so only an identical
            // incoming topic selects them; the retained topic contains a space, which MQTT allows
            // inside a topic level.
            mosquittoSysTopicsMap.put("Messages Inflight", "$SYS/broker/messages/inflight");
            mosquittoSysTopicsMap.put("Messages Publish Dropped", "$SYS/broker/publish/messages/dropped");
            mosquittoSysTopicsMap.put("Messages Publish Received", "$SYS/broker/publish/messages/received");
            mosquittoSysTopicsMap.put("Messages Publish Sent", "$SYS/broker/publish/messages/sent");
            mosquittoSysTopicsMap.put("Messages Retained", "$SYS/broker/retained messages/count");
        }
        return mosquittoSysTopicsMap;
    }

    /**
     * Built once and reused, like the Mosquitto map. Most topics here sit directly under $SYS
     * rather than $SYS/broker, and the load entries carry no wildcard, so only an exact topic
     * selects them.
     */
    public Map<String, String> getHiveMqSysTopicsMap() {
        if(hiveMqSysTopicsMap == null) {
            hiveMqSysTopicsMap = new HashMap<>();
            hiveMqSysTopicsMap.put("Time Stamp", "$SYS/broker/time");
            hiveMqSysTopicsMap.put("Version", "$SYS/broker/version");
            hiveMqSysTopicsMap.put("Uptime", "$SYS/broker/uptime");
            hiveMqSysTopicsMap.put("Clients Connected", "$SYS/clients/connected");
            hiveMqSysTopicsMap.put("Clients Disconneted", "$SYS/clients/disconnected");
            hiveMqSysTopicsMap.put("Clients Maximum", "$SYS/clients/maximum");
            hiveMqSysTopicsMap.put("Clients Total", "$SYS/clients/total");
            hiveMqSysTopicsMap.put("Load Bytes Received", "$SYS/load/bytes/received");
            hiveMqSysTopicsMap.put("Load Bytes Sent", "$SYS/load/bytes/sent");
            hiveMqSysTopicsMap.put("Messages Publish Received", "$SYS/messages/publish/received");
            hiveMqSysTopicsMap.put("Messages Publish Sent", "$SYS/messages/publish/sent");
            hiveMqSysTopicsMap.put("Messages Received", "$SYS/messages/received");
            hiveMqSysTopicsMap.put("Messages Retained", "$SYS/messages/retained/count");
            hiveMqSysTopicsMap.put("Messages Sent", "$SYS/messages/sent");
            hiveMqSysTopicsMap.put("Messages Stored", "$SYS/messages/stored");
            hiveMqSysTopicsMap.put("Subscriptions Count", "$SYS/subscriptions/count");
            hiveMqSysTopicsMap.put("Bytes Received", "$SYS/bytes/received");
            hiveMqSysTopicsMap.put("Bytes Sent", "$SYS/bytes/sent");
            hiveMqSysTopicsMap.put("Clients Expired", "$SYS/clients/expired");
            // This is the only wildcard entry in this map, so a HiveMQ topic not listed verbatim
            // can only be resolved to this entry.
            hiveMqSysTopicsMap.put("Connection", "$SYS/connection/#");
            hiveMqSysTopicsMap.put("Load Connections", "$SYS/load/connections");
            hiveMqSysTopicsMap.put("Load Messages Received", "$SYS/load/messages/received");
            hiveMqSysTopicsMap.put("Load Messages Sent", "$SYS/load/messages/sent");
            hiveMqSysTopicsMap.put("Load Publish Dropped", "$SYS/load/publish/dropped");
            hiveMqSysTopicsMap.put("Load Publish Received", "$SYS/load/publish/received");
            hiveMqSysTopicsMap.put("Load Publish Sent", "$SYS/load/publish/sent");
            hiveMqSysTopicsMap.put("Load Sockets Count", "$SYS/load/sockets");
            hiveMqSysTopicsMap.put("Messages Inflight", "$SYS/messages/inflight");
            hiveMqSysTopicsMap.put("Messages Publish Dropped", "$SYS/messages/publish/dropped");
            hiveMqSysTopicsMap.put("Changeset", "$SYS/broker/changeset");
        }
        return hiveMqSysTopicsMap;
    }

    /**
     * Returns one shared observable list; each constant shows its readable name through toString
     * wherever the list is rendered by default.
     */
    public ObservableList<Broker> getSupportedBrokersList() {
        if(supportedBrokersList == null) {
            supportedBrokersList = FXCollections.observableArrayList();
            supportedBrokersList.add(Broker.MOSQUITTO);
            supportedBrokersList.add(Broker.HIVE_MQ);
        }
        return supportedBrokersList;
    }

    /**
     * Decodes the payload with the platform default charset and stores it as text, so every value
     * stays a string. The first branch whose topic string exactly equals the incoming topic wins,
     * and later branches for the same key are never reached. A topic that equals no entry is
     * replaced by the first wildcard entry ("#" or "+") it matches. A null topicName throws before
     * any property changes.
     */
    public void addReceivedSysMessage(String topicName, byte[] payloadByte) {
        // Decoding with the default charset means the same bytes can give different text on
        // machines with different defaults; a null payload throws NullPointerException here,
        // before the topic is resolved.
        String payload = new String(payloadByte);
        // Resolution runs only for topics not listed verbatim. For example, the Mosquitto topic
        // $SYS/broker/load/bytes/received/1min is absent from the values; if the scanner matches
        // it to $SYS/broker/load/bytes/received/+, that pattern replaces topicName and the Load
        // Bytes Received branch fires. The values come from a HashMap, so when several patterns
        // match, which one comes first depends on HashMap iteration order.
        topicName = getSysTopicsMap().containsValue(topicName) ? topicName : TopicsScanner
                .findMatchingTopics(getSysTopicsMap().values(), topicName).stream().findFirst().orElse(topicName);

        // Each branch does a fresh lookup in the current map; a key missing from that map would
        // return null, equals(null) is false, and the branch would be skipped rather than fail. A
        // topic that equals no value falls through every branch and leaves all statistics
        // unchanged.
        if (topicName.equals(getSysTopicsMap().get("Changeset"))) {
            setChangeset(payload);
        } else if (topicName.equals(getSysTopicsMap().get("Time Stamp"))) {
            setTimestamp(payload);
        } else if (topicName.equals(getSysTopicsMap().get("Uptime"))) {
            setUptime(payload);
        } else if (topicName.equals(getSysTopicsMap().get("Version"))) {
            setVersion(payload);
        } else if (topicName.equals(getSysTopicsMap().get("Messages Inflight"))) {
            setMessagesInflight(payload);
        } else if (topicName.equals(getSysTopicsMap().get("Messages Received"))) {
            setMessagesReceived(payload);
        } else if (topicName.equals(getSysTopicsMap().get("Messages Sent"))) {
            setMessagesSent(payload);
        } else if (topicName.equals(getSysTopicsMap().get("Messages Stored"))) {
            setMessagesStored(payload);
        } else if (topicName.equals(getSysTopicsMap().get("Messages Retained"))) {
            setMessagesRetained(payload);
        } else if (topicName.equals(getSysTopicsMap().get("Bytes Received"))) {
            setBytesReceived(payload);
        } else if (topicName.equals(getSysTopicsMap().get("Bytes Sent"))) {
            setBytesSent(payload);
        } else if (topicName.equals(getSysTopicsMap().get("Clients Connected"))) {
            // The Clients Connected key feeds the active-clients property, and the next key feeds
            // the inactive one, so labels and property names differ.
            setClientsActive(payload);
        } else if (topicName.equals(getSysTopicsMap().get("Clients Disconneted"))) {
            setClientsInactive(payload);
        } else if (topicName.equals(getSysTopicsMap().get("Clients Expired"))) {
            setClientsExpired(payload);
        } else if (topicName.equals(getSysTopicsMap().get("Clients Maximum"))) {
            setClientsMaximum(payload);
        } else if (topicName.equals(getSysTopicsMap().get("Clients Total"))) {
            setClientsTotal(payload);
        } else if (topicName.equals(getSysTopicsMap().get("Load Bytes Received"))) {
            setLoadBytesReceived(payload);
        } else if (topicName.equals(getSysTopicsMap().get("Load Bytes Sent"))) {
            setLoadBytesSent(payload);
        } else if (topicName.equals(getSysTopicsMap().get("Load Messages Received"))) {
            setLoadMessagesReceived(payload);
        } else if (topicName.equals(getSysTopicsMap().get("Load Messages Sent"))) {
            setLoadMessagesSent(payload);
        } else if (topicName.equals(getSysTopicsMap().get("Load Publish Dropped"))) {
            setLoadPublishDropped(payload);
        } else if (topicName.equals(getSysTopicsMap().get("Load Publish Received"))) {
            setLoadPublishReceived(payload);
        } else if (topicName.equals(getSysTopicsMap().get("Load Publish Sent"))) {
            setLoadPublishSent(payload);
        } else if (topicName.equals(getSysTopicsMap().get("Messages Publish Dropped"))) {
            // The three Messages Publish keys feed the publishedMessages properties.
            setPublishedMessagesDropped(payload);
        } else if (topicName.equals(getSysTopicsMap().get("Messages Publish Received"))) {
            setPublishedMessagesReceived(payload);
        } else if (topicName.equals(getSysTopicsMap().get("Messages Publish Sent"))) {
            setPublishedMessagesSent(payload);
        } else if (topicName.equals(getSysTopicsMap().get("Load Sockets Count"))) {
            setLoadSocketsCount(payload);
        } else if (topicName.equals(getSysTopicsMap().get("Load Connections"))) {
            setLoadConnections(payload);
        } else if (topicName.equals(getSysTopicsMap().get("Bytes Sent"))) {
            setBytesSent(payload);
        } else if (topicName.equals(getSysTopicsMap().get("Bytes Received"))) {
            setBytesReceived(payload);
        } else if (topicName.equals(getSysTopicsMap().get("Subscriptions Count"))) {
            setSubscriptionsCount(payload);
        }

        // This also runs when the topic matched no branch, so it marks the arrival of a message
        // rather than a changed statistic.
        setLastUpdateTime(LocalDateTime.now());
    }

    /**
     * getSysTopicsMap switches on these constants, and each constant carries a display name.
     */
    public enum Broker{
        MOSQUITTO("Mosquitto")
        ,HIVE_MQ("Hive MQ")
        ;

        private final String name;

        Broker(String name) {

            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the display name rather than the constant name, so default rendering shows Hive
         * MQ instead of HIVE_MQ; Broker.valueOf still expects the constant name.
         */
        @Override
        public String toString() {
            return getName();
        }

    }


    /**
     * Created on first access holding MOSQUITTO, so getSysTopicsMap works before any broker is
     * chosen; listeners attached here see every later setBroker change.
     */
    public ObjectProperty<Broker> brokerProperty() {
        if(brokerProperty == null){
            brokerProperty = new SimpleObjectProperty<>(Broker.MOSQUITTO);
        }
        return brokerProperty;
    }
    public Broker getBroker() {
        return brokerProperty().get();
    }
    /**
     * Accepts null, but a null broker makes the next getSysTopicsMap call, and so
     * addReceivedSysMessage, throw.
     */
    public void setBroker(Broker broker) {
        brokerProperty().set(broker);
    }

    /**
     * Starts false; the boxed FALSE constant is unboxed into the property's primitive value.
     */
    public BooleanProperty brokerStatusSubscribedProperty() {
        if(brokerStatusSubscribedProperty == null){
            brokerStatusSubscribedProperty = new SimpleBooleanProperty(FALSE);
        }
        return brokerStatusSubscribedProperty;
    }
    /**
     * Boxes the primitive value, so the result is never null; this method and
     * getBrokerStatusSubscribed return the same value.
     */
    public Boolean isBrokerStatusSubscribed() {
        return brokerStatusSubscribedProperty().get();
    }
    public Boolean getBrokerStatusSubscribed() {
        return brokerStatusSubscribedProperty().get();
    }
    /**
     * Unboxes the argument, so passing null throws NullPointerException; listeners are notified
     * only when the value actually changes.
     */
    public void setBrokerStatusSubscribed(Boolean brokerStatusSubscribed) {
        brokerStatusSubscribedProperty().set(brokerStatusSubscribed);
    }

    /**
     * Initialized with the time of first access, so a view that reads it before any message
     * arrives shows that moment.
     */
    public ObjectProperty<LocalDateTime> lastUpdateTimeProperty() {
        if(lastUpdateTimeProperty == null){
            lastUpdateTimeProperty = new SimpleObjectProperty<>(LocalDateTime.now());
        }
        return lastUpdateTimeProperty;
    }
    public LocalDateTime getLastUpdateTime() {
        return lastUpdateTimeProperty().get();
    }
    public void setLastUpdateTime(LocalDateTime lastUpdateTime) {
        lastUpdateTimeProperty().set(lastUpdateTime);
    }

    /**
     * Fed by the Time Stamp entry; like the other statistics it starts as "-", the same
     * placeholder reset restores, so a view cannot tell a value never reported from one that was
     * reset.
     */
    public StringProperty timestampProperty() {
        if(timestampProperty == null){
            timestampProperty = new SimpleStringProperty("-");
        }
        return timestampProperty;
    }
    public String getTimestamp() {
        return timestampProperty().get();
    }
    /**
     * Like every setter here, it stores the text as given. JavaFX calls change listeners
     * synchronously on the calling thread, and only when the new string differs from the old one.
     * set throws if the property is bound.
     */
    public void setTimestamp(String timestamp) {
        timestampProperty().set(timestamp);
    }

    /**
     * The uptime text is kept as the broker sends it, with no parsing into a duration.
     */
    public StringProperty uptimeProperty() {
        if(uptimeProperty == null){
            uptimeProperty = new SimpleStringProperty("-");
        }
        return uptimeProperty;
    }
    public String getUptime() {
        return uptimeProperty().get();
    }
    public void setUptime(String uptime) {
        uptimeProperty().set(uptime);
    }

    /**
     * Both maps read the version from the same $SYS/broker/version topic.
     */
    public StringProperty versionProperty() {
        if(versionProperty == null){
            versionProperty = new SimpleStringProperty("-");
        }
        return versionProperty;
    }
    public String getVersion() {
        return versionProperty().get();
    }
    public void setVersion(String version) {
        versionProperty().set(version);
    }

    /**
     * Changeset uses $SYS/broker/changeset in both maps, and it is the first branch tested in
     * addReceivedSysMessage.
     */
    public StringProperty changesetProperty() {
        if(changesetProperty == null){
            changesetProperty = new SimpleStringProperty("-");
        }
        return changesetProperty;
    }
    public String getChangeset() {
        return changesetProperty().get();
    }
    public void setChangeset(String changeset) {
        changesetProperty().set(changeset);
    }

    /**
     * Fed by $SYS/broker/messages/inflight on Mosquitto and by $SYS/messages/inflight on HiveMQ.
     */
    public StringProperty messagesInflightProperty() {
        if(messagesInflightProperty == null){
            messagesInflightProperty = new SimpleStringProperty("-");
        }
        return messagesInflightProperty;
    }
    public String getMessagesInflight() {
        return messagesInflightProperty().get();
    }
    public void setMessagesInflight(String messagesInflight) {
        messagesInflightProperty().set(messagesInflight);
    }

    public StringProperty messagesReceivedProperty() {
        if(messagesReceivedProperty == null){
            messagesReceivedProperty = new SimpleStringProperty("-");
        }
        return messagesReceivedProperty;
    }
    public String getMessagesReceived() {
        return messagesReceivedProperty().get();
    }
    public void setMessagesReceived(String messagesReceived) {
        messagesReceivedProperty().set(messagesReceived);
    }

    public StringProperty messagesSentProperty() {
        if(messagesSentProperty == null){
            messagesSentProperty = new SimpleStringProperty("-");
        }
        return messagesSentProperty;
    }
    public String getMessagesSent() {
        return messagesSentProperty().get();
    }
    public void setMessagesSent(String messagesSent) {
        messagesSentProperty().set(messagesSent);
    }

    public StringProperty messagesStoredProperty() {
        if(messagesStoredProperty == null){
            messagesStoredProperty = new SimpleStringProperty("-");
        }
        return messagesStoredProperty;
    }
    public String getMessagesStored() {
        return messagesStoredProperty().get();
    }
    public void setMessagesStored(String messagesStored) {
        messagesStoredProperty().set(messagesStored);
    }

    public StringProperty bytesReceivedProperty() {
        if(bytesReceivedProperty == null){
            bytesReceivedProperty = new SimpleStringProperty("-");
        }
        return bytesReceivedProperty;
    }
    public String getBytesReceived() {
        return bytesReceivedProperty().get();
    }
    public void setBytesReceived(String bytesReceived) {
        bytesReceivedProperty().set(bytesReceived);
    }

    public StringProperty bytesSentProperty() {
        if(bytesSentProperty == null){
            bytesSentProperty = new SimpleStringProperty("-");
        }
        return bytesSentProperty;
    }
    public String getBytesSent() {
        return bytesSentProperty().get();
    }
    public void setBytesSent(String bytesSent) {
        bytesSentProperty().set(bytesSent);
    }

    /**
     * Holds the Clients Connected value: $SYS/broker/clients/active on Mosquitto and
     * $SYS/clients/connected on HiveMQ.
     */
    public StringProperty clientsActiveProperty() {
        if(clientsActiveProperty == null){
            clientsActiveProperty = new SimpleStringProperty("-");
        }
        return clientsActiveProperty;
    }
    public String getClientsActive() {
        return clientsActiveProperty().get();
    }
    public void setClientsActive(String clientsActive) {
        clientsActiveProperty().set(clientsActive);
    }

    public StringProperty clientsExpiredProperty() {
        if(clientsExpiredProperty == null){
            clientsExpiredProperty = new SimpleStringProperty("-");
        }
        return clientsExpiredProperty;
    }
    public String getClientsExpired() {
        return clientsExpiredProperty().get();
    }
    public void setClientsExpired(String clientsExpired) {
        clientsExpiredProperty().set(clientsExpired);
    }

    /**
     * Fed by $SYS/broker/clients/inactive on Mosquitto and by $SYS/clients/disconnected on HiveMQ.
     */
    public StringProperty clientsInactiveProperty() {
        if(clientsInactiveProperty == null){
            clientsInactiveProperty = new SimpleStringProperty("-");
        }
        return clientsInactiveProperty;
    }
    public String getClientsInactive() {
        return clientsInactiveProperty().get();
    }
    public void setClientsInactive(String clientsInactive) {
        clientsInactiveProperty().set(clientsInactive);
    }

    public StringProperty clientsMaximumProperty() {
        if(clientsMaximumProperty == null){
            clientsMaximumProperty = new SimpleStringProperty("-");
        }
        return clientsMaximumProperty;
    }
    public String getClientsMaximum() {
        return clientsMaximumProperty().get();
    }
    public void setClientsMaximum(String clientsMaximum) {
        clientsMaximumProperty().set(clientsMaximum);
    }

    public StringProperty clientsTotalProperty() {
        if(clientsTotalProperty == null){
            clientsTotalProperty = new SimpleStringProperty("-");
        }
        return clientsTotalProperty;
    }
    public String getClientsTotal() {
        return clientsTotalProperty().get();
    }
    public void setClientsTotal(String clientsTotal) {
        clientsTotalProperty().set(clientsTotal);
    }

    /**
     * On Mosquitto this holds whichever interval message under load/connections arrived last,
     * because all of them resolve to the same wildcard pattern; on HiveMQ only the exact
     * $SYS/load/connections topic feeds it.
     */
    public StringProperty loadConnectionsProperty() {
        if(loadConnectionsProperty == null){
            loadConnectionsProperty = new SimpleStringProperty("-");
        }
        return loadConnectionsProperty;
    }
    public String getLoadConnections() {
        return loadConnectionsProperty().get();
    }
    public void setLoadConnections(String loadConnections) {
        loadConnectionsProperty().set(loadConnections);
    }

    public StringProperty loadBytesReceivedProperty() {
        if(loadBytesReceivedProperty == null){
            loadBytesReceivedProperty = new SimpleStringProperty("-");
        }
        return loadBytesReceivedProperty;
    }
    public String getLoadBytesReceived() {
        return loadBytesReceivedProperty().get();
    }
    public void setLoadBytesReceived(String loadBytesReceived) {
        loadBytesReceivedProperty().set(loadBytesReceived);
    }

    public StringProperty loadBytesSentProperty() {
        if(loadBytesSentProperty == null){
            loadBytesSentProperty = new SimpleStringProperty("-");
        }
        return loadBytesSentProperty;
    }
    public String getLoadBytesSent() {
        return loadBytesSentProperty().get();
    }
    public void setLoadBytesSent(String loadBytesSent) {
        loadBytesSentProperty().set(loadBytesSent);
    }

    public StringProperty loadMessagesReceivedProperty() {
        if(loadMessagesReceivedProperty == null){
            loadMessagesReceivedProperty = new SimpleStringProperty("-");
        }
        return loadMessagesReceivedProperty;
    }
    public String getLoadMessagesReceived() {
        return loadMessagesReceivedProperty().get();
    }
    public void setLoadMessagesReceived(String loadMessagesReceived) {
        loadMessagesReceivedProperty().set(loadMessagesReceived);
    }

    public StringProperty loadMessagesSentProperty() {
        if(loadMessagesSentProperty == null){
            loadMessagesSentProperty = new SimpleStringProperty("-");
        }
        return loadMessagesSentProperty;
    }
    public String getLoadMessagesSent() {
        return loadMessagesSentProperty().get();
    }
    public void setLoadMessagesSent(String loadMessagesSent) {
        loadMessagesSentProperty().set(loadMessagesSent);
    }

    public StringProperty loadPublishDroppedProperty() {
        if(loadPublishDroppedProperty == null){
            loadPublishDroppedProperty = new SimpleStringProperty("-");
        }
        return loadPublishDroppedProperty;
    }
    public String getLoadPublishDropped() {
        return loadPublishDroppedProperty().get();
    }
    public void setLoadPublishDropped(String loadPublishDropped) {
        loadPublishDroppedProperty().set(loadPublishDropped);
    }

    public StringProperty loadPublishReceivedProperty() {
        if(loadPublishReceivedProperty == null){
            loadPublishReceivedProperty = new SimpleStringProperty("-");
        }
        return loadPublishReceivedProperty;
    }
    public String getLoadPublishReceived() {
        return loadPublishReceivedProperty().get();
    }
    public void setLoadPublishReceived(String loadPublishReceived) {
        loadPublishReceivedProperty().set(loadPublishReceived);
    }

    public StringProperty loadPublishSentProperty() {
        if(loadPublishSentProperty == null){
            loadPublishSentProperty = new SimpleStringProperty("-");
        }
        return loadPublishSentProperty;
    }
    public String getLoadPublishSent() {
        return loadPublishSentProperty().get();
    }
    public void setLoadPublishSent(String loadPublishSent) {
        loadPublishSentProperty().set(loadPublishSent);
    }

    /**
     * Fed by $SYS/broker/load/sockets/+ on Mosquitto and by $SYS/load/sockets on HiveMQ.
     */
    public StringProperty loadSocketsCountProperty() {
        if(loadSocketsCountProperty == null){
            loadSocketsCountProperty = new SimpleStringProperty("-");
        }
        return loadSocketsCountProperty;
    }
    public String getLoadSocketsCount() {
        return loadSocketsCountProperty().get();
    }
    public void setLoadSocketsCount(String loadSocketsCount) {
        loadSocketsCountProperty().set(loadSocketsCount);
    }

    /**
     * Starts as "-"; its map entry is the multi-level wildcard pattern in both maps.
     */
    public StringProperty connectionProperty() {
        if(connectionProperty == null){
            connectionProperty = new SimpleStringProperty("-");
        }
        return connectionProperty;
    }
    public String getConnection() {
        return connectionProperty().get();
    }
    public void setConnection(String connection) {
        connectionProperty().set(connection);
    }

    /**
     * Fed by the Messages Publish Dropped key: $SYS/broker/publish/messages/dropped on Mosquitto
     * and $SYS/messages/publish/dropped on HiveMQ.
     */
    public StringProperty publishedMessagesDroppedProperty() {
        if(publishedMessagesDroppedProperty == null){
            publishedMessagesDroppedProperty = new SimpleStringProperty("-");
        }
        return publishedMessagesDroppedProperty;
    }
    public String getPublishedMessagesDropped() {
        return publishedMessagesDroppedProperty().get();
    }
    public void setPublishedMessagesDropped(String publishedMessagesDropped) {
        publishedMessagesDroppedProperty().set(publishedMessagesDropped);
    }

    public StringProperty publishedMessagesReceivedProperty() {
        if(publishedMessagesReceivedProperty == null){
            publishedMessagesReceivedProperty = new SimpleStringProperty("-");
        }
        return publishedMessagesReceivedProperty;
    }
    public String getPublishedMessagesReceived() {
        return publishedMessagesReceivedProperty().get();
    }
    public void setPublishedMessagesReceived(String publishedMessagesReceived) {
        publishedMessagesReceivedProperty().set(publishedMessagesReceived);
    }

    public StringProperty publishedMessagesSentProperty() {
        if(publishedMessagesSentProperty == null){
            publishedMessagesSentProperty = new SimpleStringProperty("-");
        }
        return publishedMessagesSentProperty;
    }
    public String getPublishedMessagesSent() {
        return publishedMessagesSentProperty().get();
    }
    public void setPublishedMessagesSent(String publishedMessagesSent) {
        publishedMessagesSentProperty().set(publishedMessagesSent);
    }

    /**
     * Mosquitto reports this on a topic containing a space, while HiveMQ uses
     * $SYS/messages/retained/count.
     */
    public StringProperty messagesRetainedProperty() {
        if(messagesRetainedProperty == null){
            messagesRetainedProperty = new SimpleStringProperty("-");
        }
        return messagesRetainedProperty;
    }
    public String getMessagesRetained() {
        return messagesRetainedProperty().get();
    }
    public void setMessagesRetained(String messagesRetained) {
        messagesRetainedProperty().set(messagesRetained);
    }

    /**
     * Fed by the Subscriptions Count entry, the last branch tested in addReceivedSysMessage.
     */
    public StringProperty subscriptionsCountProperty() {
        if(subscriptionsCountProperty == null){
            subscriptionsCountProperty = new SimpleStringProperty("-");
        }
        return subscriptionsCountProperty;
    }
    public String getSubscriptionsCount() {
        return subscriptionsCountProperty().get();
    }
    public void setSubscriptionsCount(String subscriptionsCount) {
        subscriptionsCountProperty().set(subscriptionsCount);
    }

    /**
     * Restores "-" to each statistic it lists and clears the subscribed flag, but leaves the
     * broker choice, the cached topic maps and lastUpdateTime unchanged. Listeners fire only for
     * properties whose value was not already "-".
     */
    public void reset(){
        setChangeset("-");
        setTimestamp("-");
        setUptime("-");
        setVersion("-");
        setMessagesInflight("-");
        setMessagesReceived("-");
        setMessagesSent("-");
        setMessagesStored("-");
        setBytesReceived("-");
        setBytesSent("-");
        setClientsActive("-");
        setClientsInactive("-");
        setClientsExpired("-");
        setClientsMaximum("-");
        setClientsTotal("-");
        setLoadBytesReceived("-");
        setLoadBytesSent("-");
        setLoadMessagesReceived("-");
        setLoadMessagesSent("-");
        setLoadPublishDropped("-");
        setLoadPublishReceived("-");
        setLoadPublishSent("-");
        setLoadSocketsCount("-");
        setLoadConnections("-");
        setBytesSent("-");
        setBytesReceived("-");
        setSubscriptionsCount("-");
        // The flag is cleared last, so listeners on it run after the listed statistics have
        // already been reset.
        setBrokerStatusSubscribed(FALSE);
    }
}
