/*
 * Manages one MQTT connection for the application through the HiveMQ client, in 3.x or 5 form, and
 * carries subscribe, unsubscribe and publish requests for the UI, recording outcomes in the shared
 * client model. For a broker profile, connect initialises the version's consumer, creates the
 * client, registers the consumer's inbound flow, and only after the blocking connect succeeds
 * stores the client in the model and binds the rate properties on the FX thread. Subscriptions
 * pass through the model's subscribed-topic map and an in-flight set so that each topic name is
 * requested once, and SUBACK results are handled on the FX thread. disconnect undoes connect in
 * reverse order: consumers, bindings and rates, any pending automatic reconnect through the gate
 * future, then the broker connection and the model. The broker connect and disconnect services are
 * built lazily and react to their outcomes by resetting the status model or resubscribing the
 * topics kept over a disconnect.
 */
package de.zentevex.mqttfx.client;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedContext;
import com.hivemq.client.mqtt.lifecycle.MqttClientReconnector;
import com.hivemq.client.mqtt.lifecycle.MqttDisconnectSource;
import com.hivemq.client.mqtt.mqtt3.Mqtt3BlockingClient;
import com.hivemq.client.mqtt.mqtt3.Mqtt3Client;
import com.hivemq.client.mqtt.mqtt3.exceptions.Mqtt3ConnAckException;
import com.hivemq.client.mqtt.mqtt3.message.connect.connack.Mqtt3ConnAck;
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.hivemq.client.mqtt.mqtt5.datatypes.Mqtt5UserProperties;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5PayloadFormatIndicator;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5PublishBuilder;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5PublishResult;
import com.hivemq.client.mqtt.mqtt5.message.subscribe.Mqtt5RetainHandling;

import de.zentevex.mqttfx.entities.Mqtt5UserProperty;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.BrokerStatusModel;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.services.BrokerConnectService;
import de.zentevex.mqttfx.services.BrokerDisconnectService;
import de.zentevex.mqttfx.trial.TrialSession;
import de.zentevex.mqttfx.ui.listeners.MqttFXClientDisconnectedListener;
import de.zentevex.mqttfx.ui.theme.ThemeManager;
import de.zentevex.mqttfx.util.JavaFXUtil;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.control.Alert;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Injected as a single shared instance, so every caller sees the same connection state, in-flight
 * set and reconnect gate held here.
 */
@Singleton
public class MqttFXClient {

    private static final Logger LOGGER = LogManager.getLogger(MqttFXClient.class);

    /**
     * Shared state that most methods read or write: connection profile and options, the live
     * client, the subscribed-topic map and the connected flag.
     */
    @Inject
    private MqttFXClientModel mqttFXClientModel;

    @Inject
    private TrialSession trialSession;

    @Inject
    private MqttFXAppModel mqttFXAppModel;

    @Inject
    private BrokerStatusModel brokerStatusModel;

    /**
     * Both consumers are injected, but on a broker connection only the one matching the MQTT
     * version is initialised, registered and bound; disconnect disposes both.
     */
    @Inject
    private Mqtt3Consumer mqtt3Consumer;

    @Inject
    private Mqtt5Consumer mqtt5Consumer;

    /**
     * Built on first request by getBrokerConnectService, which attaches its state listener at that
     * time, once.
     */
    private BrokerConnectService brokerConnectService;

    private BrokerDisconnectService brokerDisconnectService;

    /**
     * Created once and handed to every client the factory builds, so all connections report
     * through the same listener instance.
     */
    private MqttFXClientDisconnectedListener disconnectedListener;

    // UI-Properties (FX-Thread)
    private final DoubleProperty msgsPerSec = new SimpleDoubleProperty();
    private final DoubleProperty msgsPerSecEwma = new SimpleDoubleProperty();
    private final DoubleProperty kbPerSec = new SimpleDoubleProperty();

    // Topics, deren Subscribe-Request noch auf das SUBACK wartet
    private final Set<String> inFlightSubscriptions = ConcurrentHashMap.newKeySet();

    // Set by the user's disconnect until the next connect; an automatic reconnect then stops.
    private volatile boolean disconnectedByUser;
    // The pending reconnect attempt waits for this: true after its delay, false from disconnect().
    private volatile CompletableFuture<Boolean> reconnectGate = new CompletableFuture<>();

    /**
     * The UI reads or binds these; while connected they follow the active consumer's rates, and
     * disconnect sets them back to 0.
     */
    public DoubleProperty msgsPerSecProperty() { return msgsPerSec; }
    public DoubleProperty msgsPerSecEwmaProperty() { return msgsPerSecEwma; }
    public DoubleProperty kbPerSecProperty() { return kbPerSec; }


    /**
     * A non-null value marks the three rate properties as bound; the three binding fields are
     * always set and cleared together, so bindMetricsToActiveConsumer and disconnect test only
     * this one.
     */
    private DoubleBinding activeMsgsPerSecBinding;
    private DoubleBinding activeMsgsPerSecEwmaBinding;

    // --- Performance knobs ---
    private final int inboundBufferCap = 1024;   // inbound buffer
    /**
     * Fixed values handed to whichever consumer connects; they are set on it before registerFlow
     * so the flow is built with them.
     */
    private final int observeOnPrefetch = 64;    // consumer prefetch
    private final int fxBacklogCap = 20000;      // FX dispatch backlog

    // Bindings auf die Consumer-Properties (nur für den aktiven MQTT-Version-Consumer)
    private DoubleBinding activeKbPerSecBinding;

    /**
     * Points the three rate properties at the active consumer: previous bindings are dropped, new
     * DoubleBindings are built over the v3 or v5 consumer's properties according to the profile's
     * MQTT version, and the bind itself is posted to the FX thread. Called by connectToMqttBroker
     * only after a successful connect.
     */
    private void bindMetricsToActiveConsumer() {
        // erst alles lösen
        if (activeMsgsPerSecBinding != null) {
            // Drops the previous connection's bindings so the old consumer's rates no longer drive
            // the UI; the fields are cleared too, so this block runs once per bound state.
            msgsPerSec.unbind();
            msgsPerSecEwma.unbind();
            kbPerSec.unbind();

            activeMsgsPerSecBinding = null;
            activeMsgsPerSecEwmaBinding = null;
            activeKbPerSecBinding = null;
        }

        // neue Bindings auf den aktiven Consumer bauen
        switch (mqttFXClientModel.getConnectionProfile().getConnectionOptions().mqttVersion()) {
            case MQTT_3_1, MQTT_3_1_1 -> {
                // Each binding names the consumer property as its dependency, so it recomputes
                // whenever the consumer updates that rate and passes the value through unchanged.
                activeMsgsPerSecBinding = Bindings.createDoubleBinding(
                        () -> mqtt3Consumer.msgPerSecProperty().get(),
                        mqtt3Consumer.msgPerSecProperty()
                );
                activeMsgsPerSecEwmaBinding = Bindings.createDoubleBinding(
                        () -> mqtt3Consumer.msgPerSecEwmaProperty().get(),
                        mqtt3Consumer.msgPerSecEwmaProperty()
                );
                activeKbPerSecBinding = Bindings.createDoubleBinding(
                        () -> mqtt3Consumer.kbPerSecProperty().get(),
                        mqtt3Consumer.kbPerSecProperty()
                );
            }
            case MQTT_5_0 -> {
                activeMsgsPerSecBinding = Bindings.createDoubleBinding(
                        () -> mqtt5Consumer.msgPerSecProperty().get(),
                        mqtt5Consumer.msgPerSecProperty()
                );
                activeMsgsPerSecEwmaBinding = Bindings.createDoubleBinding(
                        () -> mqtt5Consumer.msgPerSecEwmaProperty().get(),
                        mqtt5Consumer.msgPerSecEwmaProperty()
                );
                activeKbPerSecBinding = Bindings.createDoubleBinding(
                        () -> mqtt5Consumer.kbPerSecProperty().get(),
                        mqtt5Consumer.kbPerSecProperty()
                );
            }
        }

        // 1) lokale Snapshots vom aktuellen Thread ziehen
        DoubleBinding msgsBinding = activeMsgsPerSecBinding;
        DoubleBinding ewmaBinding = activeMsgsPerSecEwmaBinding;
        DoubleBinding kbBinding = activeKbPerSecBinding;

        // 2) ALLES im FX-Thread setzen
        Platform.runLater(() -> {
            // Binds the captured locals, not the fields, because disconnect may null the fields
            // before this posted task runs; the task still binds exactly what this call built.
            msgsPerSec.bind(msgsBinding);
            msgsPerSecEwma.bind(ewmaBinding);
            kbPerSec.bind(kbBinding);
        });
    }

    /**
     * Entry point for every connection; any exception from the chosen path reaches the caller.
     */
    public void connect() {
        // Reports each connection attempt to the trial session before anything else happens.
        trialSession.onUsage();
        // Cleared so that an automatic reconnect after this connection is not called off by an
        // earlier user disconnect; onUnexpectedDisconnect checks this flag.
        disconnectedByUser = false;

		// Any profile type other than GOOGLE_CLOUD_IOT takes the plain broker path.
		switch (mqttFXClientModel.getConnectionProfile().getProfileType()) {
            case GOOGLE_CLOUD_IOT -> gcpIoTconnect();
            case MQTT_BROKER -> connectToMqttBroker();
            default -> connectToMqttBroker();
        }
    }

    /**
     * Connects with a v3 client built from the profile and the model's cloud IoT options. Unlike
     * the broker path, it stores the client in the model before connecting and neither initialises
     * the consumer nor binds the rate properties.
     */
    public void gcpIoTconnect() {

        Mqtt3BlockingClient mqttClient = MqttClientFactory.get()
                                                          .createGoogleIoTMqttClient(mqttFXClientModel.getConnectionProfile(),
                                                                                     mqttFXClientModel.getGoogleCloudIotOptions());
        mqttFXClientModel.setMqttClient(mqttClient);
        // Every incoming publish goes to the v3 consumer; registering before connect means
        // publishes arriving right after the CONNACK already have a receiver.
        mqttClient.toAsync()
                  .publishes(MqttGlobalPublishFilter.ALL,
                             mqtt3Consumer);

        // Blocks until the CONNACK; a failure throws to the caller with the client already set in
        // the model.
        Mqtt3ConnAck mqttConnAck = mqttClient.toBlocking()
                                             .connect();
        LOGGER.info("connected: " + mqttConnAck.getType().name());
    }

    /**
     * Connects to a broker with the version the profile names. The steps keep a fixed order: the
     * consumer is initialised, the client is created with the shared disconnect listener, the
     * consumer's flow is registered on it, and only then is the blocking connect sent, so no
     * incoming publish arrives before a receiver exists. The model learns of the client only after
     * the CONNACK.
     */
    public void connectToMqttBroker() {
        LOGGER.info("attempt to connect with MQTT v" + mqttFXClientModel.getConnectionProfile()
                                                                        .getConnectionOptions()
                                                                        .mqttVersion());

        // 1) Consumer initialisieren
        // 2) Client anlegen
        // 3) Flow registrieren
        // 4) dann Broker connect
        switch (mqttFXClientModel.getConnectionProfile().getConnectionOptions().mqttVersion()) {
            case MQTT_3_1, MQTT_3_1_1 -> {
                mqtt3Consumer.init();

                Mqtt3BlockingClient mqtt3Client = MqttClientFactory.get()
                                                                  .createMqtt3Client(mqttFXClientModel.getConnectionProfile(),
                                                                                     getDisconnectedListener());

                // The knobs are set on the consumer first, and registerFlow comes last in the
                // chain so it sees their values.
                mqtt3Consumer.inboundBufferCap(inboundBufferCap)
                             .observeOnPrefetch(observeOnPrefetch)
                             .fxBacklogCap(fxBacklogCap)
                             .registerFlow(mqtt3Client);

                try {
                    // Blocking connect with the v3 options clean session and keep-alive; a refused
                    // or failed connect throws here.
                    mqtt3Client.toBlocking().connectWith()
                               .cleanSession(mqttFXClientModel.getConnectionOptions().isCleanSession())
                               .keepAlive(mqttFXClientModel.getConnectionOptions().getKeepAliveInterval())
                               .send();

                    // Reached only after the CONNACK, so on this path the model never holds a
                    // client whose connect failed. The stored version is the profile's, 3.1 or
                    // 3.1.1.
                    mqttFXClientModel.setMqttClient(mqtt3Client);
                    mqttFXClientModel.setMqttVersion(mqttFXClientModel.getConnectionProfile().getConnectionOptions().mqttVersion());

                    bindMetricsToActiveConsumer();
                } catch (Exception e) {
                    // Stops the consumer initialised above so a failed attempt leaves none
                    // running, then rethrows so the caller sees the failure.
                    mqtt3Consumer.dispose();
                    throw e;
                }
            }

            case MQTT_5_0 -> {
                mqtt5Consumer.init();

                Mqtt5BlockingClient mqtt5Client = MqttClientFactory.get()
                                                                  .createMqtt5Client(mqttFXClientModel.getConnectionProfile(),
                                                                                     getDisconnectedListener());

                mqtt5Consumer.inboundBufferCap(inboundBufferCap)
                             .observeOnPrefetch(observeOnPrefetch)
                             .fxBacklogCap(fxBacklogCap)
                             .registerFlow(mqtt5Client);

                try {
                    // The v5 connect uses clean start and a session expiry interval instead of
                    // clean session, plus the same keep-alive.
                    mqtt5Client.toBlocking().connectWith()
                               .cleanStart(mqttFXClientModel.getConnectionOptions().isCleanStart())
                               .sessionExpiryInterval(mqttFXClientModel.getConnectionOptions().getSessionExpiryInterval())
                               .keepAlive(mqttFXClientModel.getConnectionOptions().getKeepAliveInterval())
                               .send();

                    mqttFXClientModel.setMqttClient(mqtt5Client);
                    mqttFXClientModel.setMqttVersion(MqttVersion.MQTT_5_0);

                    bindMetricsToActiveConsumer();
                } catch (Exception e) {
                    mqtt5Consumer.dispose();
                    throw e;
                }
            }
        }
    }

    /**
     * Ends the connection at the user's request and resets the rates and the model. With no
     * client, or a client that is not connected, only the local teardown and the reconnect
     * cancellation happen.
     */
    public void disconnect() {
        // Taken first; a null client skips only the broker disconnect step below.
        MqttClient client = mqttFXClientModel.getMqttClient();

        // 1) Consumer stoppen
        mqtt3Consumer.dispose();
        mqtt5Consumer.dispose();
        // after dispose():
        JavaFXUtil.get().runOnUIThread(() -> {
            // Runs on the UI thread like the other property writes below, after the consumers have
            // been disposed.
            mqtt3Consumer.setMessagesIncomingPerSecondCounter(0);
            mqtt5Consumer.setMessagesIncomingPerSecondCounter(0);
        });

        // 2) Bindings lösen + Werte auf FX-Thread zurücksetzen
        if (activeMsgsPerSecBinding != null) {
            // on the FX thread too, after the bind that connect has posted there
            JavaFXUtil.get().runOnUIThread(() -> {
                msgsPerSec.unbind();
                msgsPerSecEwma.unbind();
                kbPerSec.unbind();
            });

            // The fields are cleared on the calling thread right away, which is why
            // bindMetricsToActiveConsumer's posted bind works from its own locals.
            activeKbPerSecBinding = null;
            activeMsgsPerSecEwmaBinding = null;
            activeMsgsPerSecBinding = null;
        }

        // Comes after the unbind task because a bound JavaFX property cannot be set; keeping this
        // order stops the reset from throwing.
        JavaFXUtil.get().runOnUIThread(() -> {
            msgsPerSec.set(0);
            msgsPerSecEwma.set(0);
            kbPerSec.set(0);
        });

        // 3) MQTT sauber trennen; a client that is still reconnecting stops trying
        disconnectedByUser = true;
        // Completing with false makes a reconnect still waiting in onUnexpectedDisconnect call
        // reconnect(false) and stop; if the gate has already completed, this call changes nothing.
        reconnectGate.complete(false);
        // A client that is still reconnecting is not connected, so the gate above stops it instead
        // of a DISCONNECT.
        if (client != null && client.getState().isConnected()) {
            switch (client.getConfig().getMqttVersion()) {
                // The library's client version is either MQTT_3_1_1 or MQTT_5_0, so these two
                // cases cover every client it builds.
                case MQTT_3_1_1 -> ((Mqtt3Client) client).toBlocking().disconnect();
                case MQTT_5_0 -> ((Mqtt5Client) client).toBlocking().disconnect();
            }
        }

        // 4) UI-Reset
        resetClientModel();
    }

    /**
     * Forgets in-flight subscribe requests at once and resets the model on the FX thread;
     * disconnect calls it, and so does an unexpected disconnect without reconnect.
     */
    public void resetClientModel() {
        // Cleared immediately so a later subscribe for the same names is not rejected as still in
        // flight; late SUBACK handlers only remove entries and cannot add them back.
        inFlightSubscriptions.clear();
        Platform.runLater(() -> {
            mqttFXClientModel.reset();
        });
    }

    /**
     * Marks the broker as disconnected in the model on the FX thread, without the full reset.
     */
    public void setClientModelDisconnected() {
        Platform.runLater(() -> {
            mqttFXClientModel.setBrokerDisconnected();
        });
    }

    /**
     * Only a disconnect that is neither started by the user nor followed by automatic reconnect
     * resets the model and shows a dialog; the other two cases are logged, and an automatic
     * reconnect is called off once the user has disconnected.
     */
    public void onUnexpectedDisconnect(MqttClientDisconnectedContext mqttClientDisconnectedContext) {
        // Disconnect initiated by user
        if (mqttClientDisconnectedContext.getSource() == MqttDisconnectSource.USER) {
            // A disconnect the client itself was asked for is only logged; disconnect() performs
            // the resets.
            LOGGER.info("Broker disconnected by user.");
        }
        // Automatic reconnect active, unless the user has disconnected meanwhile
        else if (mqttClientDisconnectedContext.getReconnector().isReconnect()) {
            MqttClientReconnector reconnector = mqttClientDisconnectedContext.getReconnector();
            // A user disconnect that arrives while the library is about to reconnect cancels the
            // attempt at once.
            if (disconnectedByUser) {
                reconnector.reconnect(false);
                return;
            }
            // The gate completes with true once the reconnector's delay has passed. Example: a 5 s
            // delay gives a gate that completes with true after 5,000,000,000 ns, unless
            // disconnect completes it with false first.
            CompletableFuture<Boolean> gate = new CompletableFuture<Boolean>()
                    .completeOnTimeout(true, reconnector.getDelay(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
            // Stored so that disconnect completes this attempt's gate and not the previous one.
            reconnectGate = gate;
            // The library waits for the gate and passes its value to reconnect: true lets the
            // attempt go ahead after the delay, and false cancels reconnecting.
            reconnector.reconnectWhen(gate, (reconnect, error) -> reconnector.reconnect(reconnect));
            LOGGER.info("Broker connection lost: automatic reconnect active (attempt {}), retrying...", mqttClientDisconnectedContext.getReconnector()
                                                                                                                                    .getAttempts());
        }
        // Disconnect without automatic reconnect
        else {
            // No automatic reconnect: a notice is built from the cause, the model is reset and the
            // notice is shown.
            String title = "Broker connection is disconnected";
            String message = title;
            String causeMessage = "";
            Throwable cause = mqttClientDisconnectedContext.getCause();
            // A v3 CONNACK refusal puts its return code into the header text; any other cause adds
            // only its message, and with no cause the content stays empty.
            if (cause instanceof Mqtt3ConnAckException) {
                causeMessage = ((Mqtt3ConnAckException) cause).getMqttMessage()
                                                               .getReturnCode()
                                                               .toString();
                message = message.concat(" because of negative CONNACK with code: ")
                                  .concat(causeMessage);
            } else if (cause != null) {
                causeMessage = cause.getMessage();
            }
            LOGGER.info("Broker disconnected: {} {}", message, causeMessage);

            // The reset is posted before the dialog, so the UI already shows the disconnected
            // state when the notice appears.
            resetClientModel();

            // Effectively final copies for the lambda, since message and causeMessage were
            // reassigned above.
            String header = message;
            String content = causeMessage;
            Platform.runLater(() -> {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle(title);
                alert.setHeaderText(header);
                alert.setContentText(content);
                alert.getDialogPane()
                     .getStylesheets()
                     .addAll(ThemeManager.get()
                                         .getApplicationStyles());
                // Owned by the primary stage and styled with the application theme; showAndWait
                // blocks inside the posted FX task until the user closes the dialog.
                alert.initOwner(mqttFXAppModel.getPrimaryStage());
                alert.showAndWait();
            });
        }
    }

    /**
     * Subscribes every recent topic of the profile with one QoS, using the default v5 options
     * rather than any stored per-topic ones; does nothing when not connected.
     */
    public void subscribeToAllRecentTopics(int qos) {
        LOGGER.info("subscribeToAllRecentTopics() with QoS " + qos);
        if (mqttFXClientModel.isBrokerConnected()) {
            // Iterates over a copy so any change to the profile's list while subscribing cannot
            // disturb the loop; topics already subscribed or in flight are skipped by subscribe.
            List<Topic> copy = new ArrayList<>(mqttFXClientModel.getConnectionProfile().getRecentSubscriptionTopics());
            copy.stream()
                .forEach(topic -> subscribe(topic, qos));
        }
    }

    /**
     * Unsubscribes every subscribed topic after clearing the message history, and does nothing
     * when not connected. The log line below follows sending the requests, not their
     * acknowledgements.
     */
    public void unsubscribeAllTopics() {
        LOGGER.info("unsubscribeAllTopics()");
        if (mqttFXClientModel.isBrokerConnected()) {
            mqttFXClientModel.clearMessagesHistory();
            // A copy is needed because unsubscribe removes each topic from the model while this
            // loop runs.
            List<Topic> copy = new ArrayList<>(mqttFXClientModel.getSubscribedTopics());
            copy.stream()
                .forEach(this::unsubscribe);
            LOGGER.info("successfully unsubscribed from all topics");
        }
    }

    /**
     * The short overloads default to QoS 0 and all end in the five-argument subscribe.
     */
    public void subscribe(Topic topic) {
        subscribe(topic, 0);
    }

    public void subscribe(String topicName) {
        subscribe(new Topic(topicName), 0);
    }

    public void subscribe(String topicName, int qos) {
        subscribe(new Topic(topicName), qos);
    }

    /**
     * Defaults for the v5-only options: local messages are delivered, the retain flag is not kept
     * as published, and retained messages are sent on subscribe; v3 ignores all three.
     */
    public void subscribe(Topic topic, int qos) {
        subscribe(topic, qos, false, false, Mqtt5RetainHandling.SEND);
    }

    /**
     * @param retainHandling    gibt an, ob bzw. wie Retained Messages (Nachrichten mit dem Retain-Flag) für das Topic bei Subscribe an den Client gesendet werden sollen.
     */
    public void subscribe(Topic topic, int qos, boolean noLocal, boolean retainAsPublished, Mqtt5RetainHandling retainHandling) {

        // Ignored silently when not connected: no dialog and no model change.
        if (!mqttFXClientModel.isBrokerConnected()) {
            return;
        }

        // A new subscribe ends any unsubscribing state on both consumers.
        mqtt3Consumer.setUnsubscribing(false);
        mqtt5Consumer.setUnsubscribing(false);

        // Bereits subscribed? -> sofort raus
        if (mqttFXClientModel.getSubscribedTopicsMap().containsKey(topic.getName())) {
            // A name already in the subscribed map is not requested again; resubscribeKeptTopics
            // removes entries first for this reason.
            return;
        }

        // Bereits subscribe-request in flight? -> sofort raus
        if (!inFlightSubscriptions.add(topic.getName())) {
            // add is atomic on the concurrent set, so only the first call for a name gets true.
            // Example: two quick requests for 'a/b' send one SUBSCRIBE; the second returns here
            // until the first one's completion removes the name.
            return;
        }

        topic.setEnabled(Boolean.TRUE);

        CompletableFuture<SubscribeResult> resultFuture;

        // The choice follows the live client's configured version, not the profile; qos must be 0,
        // 1 or 2, the codes MqttQos.fromCode maps.
        switch (mqttFXClientModel.getMqttClient().getConfig().getMqttVersion()) {
            case MQTT_3_1_1 -> resultFuture = subscribeMqtt3(topic.getName(), qos);
            case MQTT_5_0 -> resultFuture = subscribeMqtt5(topic.getName(), qos, noLocal, retainAsPublished, retainHandling);
            default -> {
                LOGGER.warn("Unsupported MQTT version");
                // The name leaves the in-flight set again, so a later call for it is not blocked
                // forever.
                inFlightSubscriptions.remove(topic.getName());
                return;
            }
        }

        // The topic joins the subscribed map as the request is sent, so the retained messages that
        // follow the SUBACK already find it; a failed SUBACK takes it out again.
        mqttFXClientModel.addSubscribedTopic(topic);

        // resultFuture comes from handle, so broker failures arrive as an unsuccessful result;
        // throwable is set only if that conversion itself failed.
        resultFuture.whenComplete((result, throwable) -> {
            Platform.runLater(() -> {
                // Removed on the FX thread, so a repeat request for the name stays rejected until
                // this task runs.
                inFlightSubscriptions.remove(topic.getName());

                if (throwable != null) {
                    LOGGER.warn("Subscribe failed for topic " + topic.getName() + ": " + throwable.getMessage());
                    mqttFXClientModel.removeSubscribedTopic(topic);
                    showSubscribeFailedDialog(topic, throwable.getMessage());
                    return;
                }

                // Success means the SUBACK granted at least one filter; the logged QoS is the
                // requested one, which the broker may have lowered.
                if (result.success()) {
                    LOGGER.info(String.format("Successfully subscribed to topic %s (QoS %s)", topic.getName(), qos));
                } else {
                    mqttFXClientModel.removeSubscribedTopic(topic);
                    showSubscribeFailedDialog(topic, result.message());
                }
            });
        });
    }

    /**
     * Sends a v3 SUBSCRIBE and turns every outcome into a SubscribeResult, so the returned future
     * completes normally for send errors and refusals alike.
     */
    private CompletableFuture<SubscribeResult> subscribeMqtt3(String topicName, int qos) {
        return ((Mqtt3Client) mqttFXClientModel.getMqttClient())
                .toAsync()
                .subscribeWith()
                .topicFilter(topicName)
                .qos(MqttQos.fromCode(qos))
                .send()
                .handle((sub3Ack, throwable) -> {
                    if (throwable != null) {
                        String m = "Subscribe failed (MQTT 3): " + throwable.getMessage();
                        LOGGER.warn(m);
                        return new SubscribeResult(false, m);
                    }

                    // Granted codes count as success even at a lower QoS. Example: a QoS 2 request
                    // answered with SUCCESS_MAXIMUM_QOS_1 succeeds, while one answered with
                    // FAILURE yields 'Subscribe failed: MQTT 3 SUBACK: FAILURE '.
                    boolean atLeastOneSuccess = sub3Ack.getReturnCodes()
                            .stream()
                            .anyMatch(rc -> !rc.isError());

                    StringBuilder msg = new StringBuilder("MQTT 3 SUBACK: ");
                    sub3Ack.getReturnCodes().forEach(rc -> msg.append(rc).append(" "));

                    if (atLeastOneSuccess) {
                        LOGGER.info(msg.toString());
                        return new SubscribeResult(true, msg.toString());
                    } else {
                        LOGGER.warn("Subscribe failed (MQTT 3): " + msg);
                        return new SubscribeResult(false, "Subscribe failed: " + msg);
                    }
                });
    }

    /**
     * Same conversion as subscribeMqtt3 for a v5 SUBSCRIBE, with noLocal, retain-as-published and
     * retain handling added to the request.
     */
    private CompletableFuture<SubscribeResult> subscribeMqtt5(String topicName, int qos, boolean noLocal, boolean retainAsPublished, Mqtt5RetainHandling retainHandling) {
        return ((Mqtt5Client) mqttFXClientModel.getMqttClient())
                .toAsync()
                .subscribeWith()
                .topicFilter(topicName)
                .qos(MqttQos.fromCode(qos))
                .noLocal(noLocal)
                .retainAsPublished(retainAsPublished)
                .retainHandling(retainHandling)
                .send()
                .handle((sub5Ack, throwable) -> {
                    if (throwable != null) {
                        String m = "Subscribe failed (MQTT 5): " + throwable.getMessage();
                        LOGGER.warn(m);
                        return new SubscribeResult(false, m);
                    }

                    boolean atLeastOneSuccess = sub5Ack.getReasonCodes()
                            .stream()
                            .anyMatch(rc -> !rc.isError());

                    StringBuilder msg = new StringBuilder("MQTT 5 SUBACK: ");
                    sub5Ack.getReasonCodes().forEach(rc -> msg.append(rc).append(" "));
                    // The broker's optional reason string is appended after the codes so it
                    // reaches the failure dialog.
                    sub5Ack.getReasonString().ifPresent(rs -> msg.append(" | Reason: ").append(rs));

                    if (atLeastOneSuccess) {
                        LOGGER.info(msg.toString());
                        return new SubscribeResult(true, msg.toString());
                    } else {
                        LOGGER.warn("Subscribe failed (MQTT 5): " + msg);
                        return new SubscribeResult(false, "Subscribe failed: " + msg);
                    }
                });
    }

    /**
     * Outcome of one subscribe request; message carries the SUBACK codes or the error text shown
     * to the user.
     */
    public record SubscribeResult(boolean success, String message) {
    }

    /**
     * Shows the failure as an error dialog, posted to the FX thread even when called from it, and
     * waits there until the dialog is closed.
     */
    private void showSubscribeFailedDialog(Topic topic, String message) {
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Subscribe failed");
            alert.setHeaderText("Could not subscribe to topic '" + topic.getName() + "'");
            alert.setContentText(message); // Reason(s) from broker SUBACK
            alert.showAndWait();
        });
    }

    /**
     * Both consumers are flagged whatever the version; subscribe and a successful unsubscribe
     * clear the flag.
     */
    private void setUnsubscribingStatus() {
        mqtt3Consumer.setUnsubscribing(true);
        mqtt5Consumer.setUnsubscribing(true);
    }

    /**
     * Removes the topic locally first and, when connected, sends UNSUBSCRIBE for its name. The
     * model entry goes even if the broker later refuses, and when not connected only the local
     * removal happens.
     */
    public void unsubscribe(Topic topic) {
        setUnsubscribingStatus();
        clearMessageQueue();
        mqttFXClientModel.removeSubscribedTopic(topic);

        if (mqttFXClientModel.isBrokerConnected()) {
            // Dropping the topic's stored messages depends on a user setting.
            if (mqttFXAppModel.isClearMessageBufferOnUnsubscribeEnabled()) {
                topic.getMessages().clear();
            }

            switch (mqttFXClientModel.getMqttClient().getConfig().getMqttVersion()) {
                case MQTT_3_1_1 -> {
                    ((Mqtt3Client) mqttFXClientModel.getMqttClient())
                            .toAsync()
                            .unsubscribeWith()
                            .topicFilter(topic.getName())
                            .send()
                            .whenComplete((ack, throwable) -> onUnsubscribeComplete(topic, throwable));
                }

                case MQTT_5_0 -> {
                    ((Mqtt5Client) mqttFXClientModel.getMqttClient())
                            .toAsync()
                            .unsubscribeWith()
                            .topicFilter(topic.getName())
                            .send()
                            .whenComplete((ack, throwable) -> onUnsubscribeComplete(topic, throwable));
                }
            }
        }
    }

    /**
     * On failure only a warning is logged, and the consumers keep their unsubscribing flag until
     * the next subscribe clears it.
     */
    private void onUnsubscribeComplete(Topic topic, Throwable throwable) {
        if (throwable != null) {
            LOGGER.warn("Unsubscribe failed for topic " + topic.getName() + ": " + throwable.getMessage());
            return;
        }

        cleanupAfterUnsubscribe(topic);
    }

    /**
     * Ends the unsubscribing state on both consumers once the broker has acknowledged the request.
     */
    private void cleanupAfterUnsubscribe(Topic topic) {
        mqtt3Consumer.setUnsubscribing(false);
        mqtt5Consumer.setUnsubscribing(false);

        LOGGER.info("successfully unsubscribed from topic: " + topic.getName());
    }

    /**
     * Minimal publish: QoS 0, not retained, no user properties. Through the main method's null and
     * empty checks, content type, expiry and response topic stay out of a v5 message, while the
     * UTF-8 format indicator and the empty correlation data array are still set.
     */
    public CompletableFuture<?> publish(String topic, byte[] payload) {
        return this.publish(topic, payload, 0, false, Collections.emptyList(), "", Mqtt5PayloadFormatIndicator.UTF_8, 0L, "", "".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Defaults to QoS 0; the four-argument form fills the v5 options as above.
     */
    public CompletableFuture<?> publish(String topic, byte[] payload, boolean retained) {
        return this.publish(topic, payload, 0, retained);
    }

    public CompletableFuture<?> publish(String topic, byte[] payload, int qos, boolean retained) {
        return this.publish(topic, payload, qos, retained, Collections.emptyList(), "", Mqtt5PayloadFormatIndicator.UTF_8, 0L, "", "".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Publishes asynchronously with the live client's version and returns the library's send
     * future after a logging stage, so callers still see a failure as exceptional completion. When
     * not connected, or for a client of another version, nothing is sent and an already completed
     * future holds null.
     */
    public CompletableFuture<?> publish(String topic, byte[] payload, int qos, boolean retained, List<Mqtt5UserProperty> userProperties, String contentType, Mqtt5PayloadFormatIndicator payloadFormatIndicator, Long messageExpiryInterval, String responseTopic, byte[] correlationData
    ) {

        CompletableFuture<?> result;
        if (mqttFXClientModel.isBrokerConnected()) {
            switch (mqttFXClientModel.getMqttClient().getConfig().getMqttVersion()) {
                case MQTT_3_1_1 -> {
                    // The v3 publish uses only topic, payload, QoS and retain; the v5 arguments
                    // are ignored.
                    result = ((Mqtt3Client) mqttFXClientModel.getMqttClient()).toAsync()
                                                                               .publishWith()
                                                                               .topic(topic)
                                                                               .payload(payload)
                                                                               .qos(MqttQos.fromCode(qos))
                                                                               .retain(retained)
                                                                               .send()
                                                                               .whenComplete((mqtt3Publish, throwable) -> {
                                                                                   if (throwable != null) {
                                                                                       // Errors are logged at info level and not rethrown
                                                                                       // here; the payload is decoded with the platform
                                                                                       // default charset only for the log.
                                                                                       LOGGER.info(
                                                                                               String.format("error when publishing the message %s to topic %s (QoS %s, Retained: %s): %s",
                                                                                                             new String(payload),
                                                                                                             topic,
                                                                                                             qos,
                                                                                                             retained,
                                                                                                             throwable.getMessage()));
                                                                                   } else {
                                                                                       // The message text is built only when debug logging
                                                                                       // is on, since building it decodes the whole
                                                                                       // payload.
                                                                                       if (LOGGER.isDebugEnabled()) {
                                                                                           LOGGER.debug(String.format(
                                                                                                   "successfully published message %s to topic %s (QoS %s, Retained: %s)",
                                                                                                   new String(mqtt3Publish.getPayloadAsBytes()),
                                                                                                   mqtt3Publish.getTopic(),
                                                                                                   mqtt3Publish.getQos(),
                                                                                                   mqtt3Publish.isRetain()));
                                                                                       }
                                                                                   }
                                                                               });
                }

                case MQTT_5_0 -> {
                    // The app's user properties are copied into the library type by name and
                    // value, keeping their order.
                    Collection<com.hivemq.client.mqtt.mqtt5.datatypes.Mqtt5UserProperty> hiveMqUserProperties = new ArrayList<>();
                    if (userProperties != null && !userProperties.isEmpty()) {
                        userProperties.forEach(up -> hiveMqUserProperties.add(com.hivemq.client.mqtt.mqtt5.datatypes.Mqtt5UserProperty.of(up.getName(), up.getValue())));
                    }
                    Mqtt5AsyncClient asyncClient = ((Mqtt5Client) mqttFXClientModel.getMqttClient()).toAsync();
                    // The optional v5 fields are added to this builder below, each only when a
                    // value is present.
                    Mqtt5PublishBuilder.Send.@NotNull Complete<CompletableFuture<Mqtt5PublishResult>>
                            completable = asyncClient.publishWith()
                                                     .topic(topic)
                                                     .payload(payload)
                                                     .qos(MqttQos.fromCode(qos))
                                                     .retain(retained);
                    if (userProperties != null && !userProperties.isEmpty()) {
                        completable.userProperties(Mqtt5UserProperties.of(hiveMqUserProperties));
                    }
                    if (contentType != null && !contentType.isEmpty()) {
                        completable.contentType(contentType);
                    }
                    if (payloadFormatIndicator != null) {
                        completable.payloadFormatIndicator(payloadFormatIndicator);
                    }
                    // Only a positive expiry is sent; null or 0 leaves the message without an
                    // expiry.
                    if (messageExpiryInterval != null && messageExpiryInterval > 0) {
                        completable.messageExpiryInterval(messageExpiryInterval);
                    }
                    if (responseTopic != null && !responseTopic.isEmpty()) {
                        completable.responseTopic(responseTopic);
                    }
                    // Correlation data is set whenever it is non-null, an empty array included.
                    if (correlationData != null) {
                        completable.correlationData(correlationData);
                    }
                    result = completable.send()
                                        .whenComplete((mqtt5PublishResult, throwable) -> {
                                            if (throwable != null) {
                                                LOGGER.info(String.format(
                                                        "error when publishing the message %s to topic %s (QoS %s, Retained: %s): %s",
                                                        new String(payload),
                                                        topic,
                                                        qos,
                                                        retained,
                                                        throwable.getMessage()));
                                            } else {
                                                if (LOGGER.isDebugEnabled()) {
                                                    Mqtt5Publish mqtt5Publish = mqtt5PublishResult.getPublish();
                                                    LOGGER.debug(String.format(
                                                            "successfully published message %s to topic %s (QoS %s, Retained: %s, ContentType: %s)",
                                                            new String(mqtt5Publish.getPayloadAsBytes()),
                                                            mqtt5Publish.getTopic(),
                                                            mqtt5Publish.getQos(),
                                                            mqtt5Publish.isRetain(),
                                                            mqtt5Publish.getContentType()));
                                                }
                                            }
                                        });
                }

                default -> {
                    // Other versions send nothing, but the topic is still recorded below.
                    result = CompletableFuture.completedFuture(null);
                }
            }

            // Recorded as soon as sending starts, whatever the outcome.
            mqttFXClientModel.addRecentPublishTopic(topic);
        } else {
            // Not connected: no send and no recent-topic entry.
            result = CompletableFuture.completedFuture(null);
        }
        return result;
    }

    /**
     * With automatic reconnect the library retries, so only a log line is written; otherwise the
     * model is flagged as lost and reset on the FX thread.
     */
    public void connectionLost() {
        if (mqttFXClientModel.getConnectionOptions().isAutomaticReconnect()) {
            LOGGER.info("Broker connection lost: Retrying...");
        } else {
            LOGGER.info("Broker connection lost: Resetting client.");
            Platform.runLater(() -> {
                mqttFXClientModel.setBrokerConnectionLost(Boolean.TRUE);
                mqttFXClientModel.reset();
            });
        }
    }

    /**
     * Created lazily so the listener gets this instance, then reused for every client built later.
     */
    private MqttFXClientDisconnectedListener getDisconnectedListener() {
        if (disconnectedListener == null) {
            disconnectedListener = new MqttFXClientDisconnectedListener(this);
        }
        return disconnectedListener;
    }

    /**
     * Built once; its listener resubscribes the topics kept over a disconnect after a successful
     * connect and resets the status model after a failed one. Other states are ignored.
     */
    public BrokerConnectService getBrokerConnectService() {
        if (brokerConnectService == null) {
            brokerConnectService = new BrokerConnectService(this, mqttFXClientModel);
            brokerConnectService.stateProperty()
                                .addListener((observable, oldValue, newValue) -> {
                                    switch (newValue) {
                                        case SUCCEEDED -> {
                                            // The subscribed status is cleared before the kept
                                            // topics are requested again.
                                            brokerStatusModel.setBrokerStatusSubscribed(Boolean.FALSE);
                                            resubscribeKeptTopics();
                                        }

                                        case FAILED -> {
                                            brokerStatusModel.reset();
                                        }
                                    }
                                });
        }
        return brokerConnectService;
    }

    /**
     * The topics the model kept over a disconnect are taken out of the model and subscribed again
     * with their own options, since the broker holds them only if it kept the session.
     */
    private void resubscribeKeptTopics() {
        // Iterates over a copy of the map's values because each topic is removed from the map
        // inside the loop.
        new ArrayList<>(mqttFXClientModel.getSubscribedTopicsMap().values()).forEach(topic -> {
            // The removal is required: subscribe returns early for a name already in the map, so
            // without it nothing would be sent.
            mqttFXClientModel.removeSubscribedTopic(topic);
            // Each topic keeps its own QoS and v5 options; its retain handling is matched to the
            // library enum by constant name, and valueOf throws if a name has no match.
            subscribe(topic, topic.getQos(), topic.isNoLocal(), topic.isRetainAsPublished(), Mqtt5RetainHandling.valueOf(topic.getRetainHandling().name()));
        });
    }

    /**
     * Built once; both a successful and a failed disconnect reset the status model.
     */
    public BrokerDisconnectService getBrokerDisconnectService() {
        if (brokerDisconnectService == null) {
            brokerDisconnectService = new BrokerDisconnectService(this, mqttFXClientModel);
            brokerDisconnectService.stateProperty()
                                   .addListener((observable, oldValue, newValue) -> {
                                       switch (newValue) {
                                           case SUCCEEDED -> {
                                               brokerStatusModel.reset();
                                           }

                                           case FAILED -> {
                                               brokerStatusModel.reset();
                                           }
                                       }
                                   });
        }
        return brokerDisconnectService;
    }

    /**
     * The version that connectToMqttBroker stored in the model after a successful connect.
     */
    public MqttVersion getMqttVersion() {
        return mqttFXClientModel.getMqttVersion();
    }

    /**
     * Clears the queue of the consumer matching the live client's version; the model must hold a
     * client, since its config is read here.
     */
    public void clearMessageQueue() {
        switch (mqttFXClientModel.getMqttClient().getConfig().getMqttVersion()) {
            case MQTT_3_1_1 -> mqtt3Consumer.clearMessageQueue();
            case MQTT_5_0 -> mqtt5Consumer.clearMessageQueue();
        }
    }
}
