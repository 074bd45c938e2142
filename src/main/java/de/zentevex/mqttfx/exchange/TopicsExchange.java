/*
 * Holds the subscribe topics, publish topics and clipboard messages as three observable lists,
 * each created empty on first access, so no getter ever returns null. The setters copy new
 * contents into the existing list instead of replacing it, which keeps listeners and bindings
 * attached to that list. A null argument clears the list. The has- and count-methods all go
 * through the getters, so calling them also creates any list that is still missing.
 */
package de.zentevex.mqttfx.exchange;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class TopicsExchange {

    private ObservableList<SubscribeTopic> subscribeTopics;
    private ObservableList<PublishTopic> publishTopics;
    private ObservableList<ClipboardMessage> clipboardMessages;

    public ObservableList<SubscribeTopic> getSubscribeTopics() {
        // Lazy creation also covers an instance whose fields were never set, for example one built
        // field by field through its setters.
        if (this.subscribeTopics == null) {
            this.subscribeTopics = FXCollections.observableArrayList();
        }
        return subscribeTopics;
    }

    public void setSubscribeTopics(final List<SubscribeTopic> subscribeTopics) {
        if (subscribeTopics == null) {
            getSubscribeTopics().clear();
        } else {
            // setAll replaces the contents in one change event; the caller's list object itself is
            // not kept.
            getSubscribeTopics().setAll(subscribeTopics);
        }
    }

    public ObservableList<PublishTopic> getPublishTopics() {
        if (this.publishTopics == null) {
            this.publishTopics = FXCollections.observableArrayList();
        }
        return publishTopics;
    }

    public void setPublishTopics(final List<PublishTopic> publishTopics) {
        if (publishTopics == null) {
            getPublishTopics().clear();
        } else {
            getPublishTopics().setAll(publishTopics);
        }
    }

    public ObservableList<ClipboardMessage> getClipboardMessages() {
        if (this.clipboardMessages == null) {
            this.clipboardMessages = FXCollections.observableArrayList();
        }
        return clipboardMessages;
    }

    public void setClipboardMessages(final List<ClipboardMessage> clipboardMessages) {
        if (clipboardMessages == null) {
            getClipboardMessages().clear();
        } else {
            getClipboardMessages().setAll(clipboardMessages);
        }
    }

    /**
     * True only when all three lists are empty; one clipboard message alone makes it false.
     */
    public boolean hasNoContent() {
        return !hasPublishTopics() && !hasSubscribeTopics() && !hasClipboardMessages();
    }

    public boolean hasPublishTopics() {
        return !getPublishTopics().isEmpty();
    }

    public boolean hasSubscribeTopics() {
        return !getSubscribeTopics().isEmpty();
    }

    public boolean hasClipboardMessages() {
        return !getClipboardMessages().isEmpty();
    }

    public int publishTopicsCount() {
        return getPublishTopics().size();
    }

    public int subscribeTopicsCount() {
        return getSubscribeTopics().size();
    }

    public int clipboardMessagesCount() {
        return getClipboardMessages().size();
    }
}
