package de.zentevex.mqttfx.model;

import de.zentevex.mqttfx.entities.SparkplugMessage;

import jakarta.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * One shared instance keeps the received Sparkplug messages, grouped by topic. Each topic has one
 * observable history list, created on first access, so views that wrap it see later additions.
 */
@Singleton
public class SparkplugMessagesModel {

    /**
     * Neither the map nor the lists are synchronized, so add and history must be called from one
     * thread.
     */
    private final Map<String, ObservableList<SparkplugMessage>> historyByTopic = new HashMap<>();

    /**
     * Appends the message to the history of its topic.
     *
     * @param message the received Sparkplug message
     */
    public void add(SparkplugMessage message) {
        history(message.getTopic()).add(message);
    }

    /**
     * @param topic the topic name
     * @return the live history list of the topic, oldest message first; never null
     */
    public ObservableList<SparkplugMessage> history(String topic) {
        // Creates the list once, so every caller for a topic shares it. A null topic is an
        // ordinary key here.
        return historyByTopic.computeIfAbsent(topic, t -> FXCollections.observableArrayList());
    }
}
