/*
 * Lets the user subscribe to, or unsubscribe from, every topic in the model's system topic map
 * through one toggle button. One-way bindings copy each broker status property into a label. The
 * connection state from the client model and the subscribed flag of the broker status model decide
 * which controls are enabled or visible. Listeners on both turn the toggle off, which runs the
 * unsubscribe path. The broker combo box writes the chosen broker back to the model. A background
 * Service updates the models when it succeeds, fails or is cancelled, and while it runs it
 * disables the toggle and shows a progress indicator.
 */
package de.zentevex.mqttfx.ui.brokerstatus;

import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.BrokerStatusModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.ui.dialogs.Dialogs;

import jakarta.inject.Inject;

import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BrokerStatusController extends VBox {

    private static final Logger LOGGER = LogManager.getLogger(BrokerStatusController.class);

    @FXML
    private ResourceBundle resources;

    @FXML
    private ToggleButton subscriptionToggleButton;

    @FXML
    private Label timestampLabel;

    @FXML
    private Label versionLabel;

    @FXML
    private Label subscriptionsCountLabel;

    @FXML
    private Label changesetLabel;

    @FXML
    private Label uptimeLabel;

    @FXML
    private Label messagesStoredLabel;

    @FXML
    private Label messagesInflightLabel;

    @FXML
    private Label messagesSentLabel;

    @FXML
    private Label messagesReceivedLabel;

    @FXML
    private Label messagesRetainedCountLabel;

    @FXML
    private Label bytesSentLabel;

    @FXML
    private Label bytesReceivedLabel;

    @FXML
    private Label clientsExpiredLabel;

    @FXML
    private Label clientsActiveLabel;

    @FXML
    private Label clientsInactiveLabel;

    @FXML
    private Label clientsTotalLabel;

    @FXML
    private Label clientsMaximumLabel;

    @FXML
    private Label loadSocketsCountLabel;

    @FXML
    private Label loadMessagesReceivedLabel;

    @FXML
    private Label loadBytesSentLabel;

    @FXML
    private Label loadBytesReceivedLabel;

    @FXML
    private Label loadConnectionsLabel;

    @FXML
    private Label loadMessagesSentLabel;

    @FXML
    private Label loadPublishDroppedLabel;

    @FXML
    private Label loadPublishSentLabel;

    @FXML
    private Label loadPublishReceivedLabel;

    @FXML
    private Label lastUpdateLabel;

    @FXML
    private HBox lastUpdateTimeBox;

    @FXML
    private HBox brokerStatusDataBox;

    @FXML
    private ProgressIndicator sysTopicSubscriptionProgressIndicator;

    @FXML
    private ComboBox<BrokerStatusModel.Broker> brokerComboBox;

    @Inject
    private MqttFXClientModel clientModel;

    @Inject
    private BrokerStatusModel brokerStatusModel;

    @Inject
    private MqttFXClient mqttFXClient;

    /**
     * Created in initialize before bindProperties, which binds to its runningProperty; reversing
     * that order would throw a NullPointerException.
     */
    private SysTopicSubscribeService sysTopicSubscribeService;

    @FXML
    public void initialize() {
        brokerComboBox.setItems(brokerStatusModel.getSupportedBrokersList());
        // The first broker is selected before bindProperties adds the value listener, so this
        // initial choice is not passed to brokerStatusModel.setBroker.
        brokerComboBox.getSelectionModel()
                .selectFirst();
        // The listener reads isSelected rather than newValue, with the same result. The button
        // text switches to the opposite action, and a missing bundle key throws
        // MissingResourceException.
        subscriptionToggleButton.selectedProperty()
                .addListener((observable, oldValue, newValue) -> {
                    if (subscriptionToggleButton.isSelected()) {
                        subscriptionToggleButton.setText(resources.getString("broker.status.button.Unsubscribe"));
                        subscribeSysTopics();
                    } else {
                        subscriptionToggleButton.setText(resources.getString("broker.status.button.Subscribe"));
                        unSubscribeSysTopics();
                    }
                });
        sysTopicSubscribeService = new SysTopicSubscribeService();
        bindProperties();
    }

    @FXML
    public void subscribeSysTopics() {
        // Each topic is subscribed only while the client model reports a connection. The
        // subscribed flag is set afterwards even if the broker was not connected and nothing was
        // subscribed.
        for (String sysTopic : brokerStatusModel.getSysTopicsMap()
                .values()) {
            if (clientModel.isBrokerConnected()) {
                mqttFXClient.subscribe(new Topic(sysTopic));
            }
        }
        brokerStatusModel.setBrokerStatusSubscribed(true);
    }

    @FXML
    public void unSubscribeSysTopics() {
        // Mirrors subscribeSysTopics; reset runs whatever the connection state, so the model is
        // also cleared after a disconnect.
        for (String sysTopic : brokerStatusModel.getSysTopicsMap()
                .values()) {
            if (clientModel.isBrokerConnected()) {
                mqttFXClient.unsubscribe(new Topic(sysTopic));
            }
        }
        brokerStatusModel.reset();
    }

    /**
     * Each label's text is bound one way, so calling setText on any of these labels afterwards
     * throws, because a bound property cannot be set.
     */
    private void bindProperties() {
        versionLabel.textProperty()
                .bind(brokerStatusModel.versionProperty());
        uptimeLabel.textProperty()
                .bind(brokerStatusModel.uptimeProperty());
        timestampLabel.textProperty()
                .bind(brokerStatusModel.timestampProperty());
        subscriptionsCountLabel.textProperty()
                .bind(brokerStatusModel.subscriptionsCountProperty());
        changesetLabel.textProperty()
                .bind(brokerStatusModel.changesetProperty());
        messagesStoredLabel.textProperty()
                .bind(brokerStatusModel.messagesStoredProperty());
        messagesInflightLabel.textProperty()
                .bind(brokerStatusModel.messagesInflightProperty());
        messagesSentLabel.textProperty()
                .bind(brokerStatusModel.messagesSentProperty());
        messagesReceivedLabel.textProperty()
                .bind(brokerStatusModel.messagesReceivedProperty());
        messagesRetainedCountLabel.textProperty()
                .bind(brokerStatusModel.messagesRetainedProperty());
        bytesSentLabel.textProperty()
                .bind(brokerStatusModel.bytesSentProperty());
        bytesReceivedLabel.textProperty()
                .bind(brokerStatusModel.bytesReceivedProperty());
        clientsExpiredLabel.textProperty()
                .bind(brokerStatusModel.clientsExpiredProperty());
        clientsActiveLabel.textProperty()
                .bind(brokerStatusModel.clientsActiveProperty());
        clientsInactiveLabel.textProperty()
                .bind(brokerStatusModel.clientsInactiveProperty());
        clientsTotalLabel.textProperty()
                .bind(brokerStatusModel.clientsTotalProperty());
        clientsMaximumLabel.textProperty()
                .bind(brokerStatusModel.clientsMaximumProperty());
        loadSocketsCountLabel.textProperty()
                .bind(brokerStatusModel.loadSocketsCountProperty());
        loadMessagesReceivedLabel.textProperty()
                .bind(brokerStatusModel.loadMessagesReceivedProperty());
        loadBytesSentLabel.textProperty()
                .bind(brokerStatusModel.loadBytesSentProperty());
        loadBytesReceivedLabel.textProperty()
                .bind(brokerStatusModel.loadBytesReceivedProperty());
        loadConnectionsLabel.textProperty()
                .bind(brokerStatusModel.loadConnectionsProperty());
        loadMessagesSentLabel.textProperty()
                .bind(brokerStatusModel.loadMessagesSentProperty());
        loadPublishDroppedLabel.textProperty()
                .bind(brokerStatusModel.loadPublishDroppedProperty());
        loadPublishSentLabel.textProperty()
                .bind(brokerStatusModel.loadPublishSentProperty());
        loadPublishReceivedLabel.textProperty()
                .bind(brokerStatusModel.loadPublishReceivedProperty());
        // This binding is bidirectional and uses a Format. Model time values appear as day, month
        // and year, the word at, then hours, minutes and seconds. Text written to the label is
        // parsed back with the same pattern.
        lastUpdateLabel.textProperty()
                .bindBidirectional(brokerStatusModel.lastUpdateTimeProperty(), DateTimeFormatter.ofPattern(
                        "dd.MM.yyyy 'at' HH:mm:ss")
                        .toFormat());
        // Both boxes follow the subscribed flag: the last-update box appears, and the data box
        // becomes usable, only while subscribed.
        lastUpdateTimeBox.visibleProperty()
                .bind(brokerStatusModel.brokerStatusSubscribedProperty());
        brokerStatusDataBox.disableProperty()
                .bind(brokerStatusModel.brokerStatusSubscribedProperty()
                        .not());
        // The toggle can be used only while the broker is connected and the service is not
        // running.
        subscriptionToggleButton.disableProperty()
                .bind(clientModel.brokerConnectedProperty()
                        .not()
                        .or(sysTopicSubscribeService.runningProperty()));
        sysTopicSubscriptionProgressIndicator.visibleProperty()
                .bind(sysTopicSubscribeService.runningProperty());
        // The broker can be changed only while connected and not subscribed, so it stays fixed for
        // the length of a subscription.
        brokerComboBox.disableProperty()
                .bind(brokerStatusModel.brokerStatusSubscribedProperty()
                        .or(clientModel.brokerConnectedProperty()
                                .not()));
        // On disconnect this deselects the toggle. If it was selected, the toggle listener then
        // runs unSubscribeSysTopics, whose connection check skips every unsubscribe call before
        // the model is reset.
        clientModel.brokerConnectedProperty()
                .addListener((observable, oldValue, newValue) -> {
                    if (!clientModel.isBrokerConnected()) {
                        subscriptionToggleButton.setSelected(false);
                    }
                });
        // Whenever the subscribed flag turns false, the toggle is turned off as well; if it was
        // on, that runs the unsubscribe path again.
        brokerStatusModel.brokerStatusSubscribedProperty()
                .addListener((observable, oldValue, newValue) -> {
                    if (!brokerStatusModel.isBrokerStatusSubscribed()) {
                        subscriptionToggleButton.setSelected(false);
                    }
                });
        brokerComboBox.valueProperty()
                .addListener(observable -> brokerStatusModel.setBroker(brokerComboBox.getValue()));
    }

    /**
     * The succeeded, failed and cancelled callbacks run on the JavaFX application thread, so they
     * can update the models that the labels are bound to.
     */
    private class SysTopicSubscribeService extends Service<Void> {

        /**
         * Defaults to false, so a run that ends without a prior setSubscribe(true) resets the
         * model instead of marking it subscribed.
         */
        private boolean subscribe = false;

        public void setSubscribe(boolean subscribe) {
            this.subscribe = subscribe;
        }

        @Override
        protected void succeeded() {
            if (subscribe) {
                brokerStatusModel.setBrokerStatusSubscribed(subscribe);
            } else {
                brokerStatusModel.reset();
            }
        }

        @Override
        protected void failed() {
            // A failure clears both the client and the broker status models before the exception
            // is logged and shown.
            clientModel.reset();
            brokerStatusModel.reset();
            LOGGER.error(getException()
                    .getMessage());
            Dialogs.showException(getException());
        }

        @Override
        protected void cancelled() {
            super.cancelled();
            LOGGER.info("cancelled.");
            brokerStatusModel.reset();
        }

        @Override
        protected Task<Void> createTask() {
            // The task does no work and returns null at once, so each run goes straight to
            // succeeded.
            return new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                    return null;
                }
            };
        }

    }

}
