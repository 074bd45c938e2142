/*
 * Wraps one HiveMQ client whose protocol is chosen by the connection profile's MQTT version.
 * Callers must connect first, because subscribe, unsubscribe, publish and the two add…Consumer
 * methods return silently when no broker is connected. connect, unsubscribe and publish block the
 * caller, while subscribe sends asynchronously. An added consumer receives messages through an
 * RxJava buffer that drops the oldest on overflow and then runs on the computation scheduler;
 * deliveries and drops are counted in shared adders. A daemon meter posts the per-second
 * differences to two JavaFX properties. disconnect ends the stream, stops the meter and shuts its
 * executor down.
 */
package de.zentevex.mqttfx.client;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt3.Mqtt3BlockingClient;
import com.hivemq.client.mqtt.mqtt3.Mqtt3Client;
import com.hivemq.client.mqtt.mqtt3.message.connect.connack.Mqtt3ConnAck;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAck;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.trial.TrialSession;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class SimpleMqttFXClient {

	private static final Logger LOGGER = LogManager.getLogger(SimpleMqttFXClient.class);

	/**
	 * Required non-null; its MQTT version decides which client type connect builds and how other
	 * calls cast mqttClient.
	 */
	private final ConnectionProfile connectionProfile;
	private MqttClient mqttClient;

	// --- inbound rate meter (driven by actual deliveries after RxJava buffering/throttling) ---
    private final javafx.beans.property.DoubleProperty msgsPerSec = new javafx.beans.property.SimpleDoubleProperty(0);
    /**
     * Incremented once per message handed to the app consumer, on a computation thread;
     * lastDelivered is the sum seen at the previous meter tick.
     */
    private final LongAdder deliveredCounter = new LongAdder();
    private volatile long lastDelivered = 0;
    private final javafx.beans.property.DoubleProperty droppedPerSec = new javafx.beans.property.SimpleDoubleProperty(0);
    /**
     * Incremented by the buffer overflow callback, once per evicted message.
     */
    private final LongAdder droppedCounter = new LongAdder();
    private volatile long lastDropped = 0;

	/**
	 * A daemon thread, so a running meter does not keep the JVM alive. It is shut down in
	 * disconnect; startMeterIfNeeded makes a new one for a later connection.
	 */
	private final ThreadFactory meterThreads = r -> {
		Thread t = new Thread(r, "mqttfx-msg-meter");
		t.setDaemon(true);
		return t;
	};
	/**
	 * Replaced with a new executor by startMeterIfNeeded when disconnect has shut this one down.
	 */
	private ScheduledExecutorService meterScheduler = Executors.newSingleThreadScheduledExecutor(meterThreads);
	private ScheduledFuture<?> meterTask;
	/**
	 * Keeps a second add…Consumer call from scheduling another meter task; cleared by stopMeter.
	 */
	private volatile boolean meterStarted = false;

	// --- simple backpressure knobs for high-throughput handling ---
	private int inboundBufferCap = 1024;   // drop-oldest if consumer lags
	private int observeOnPrefetch = 64;    // smoother dispatch

	// keep only one subscription alive
	private io.reactivex.disposables.Disposable inboundSub;

	// Expose properties for UI bindings
	public javafx.beans.property.DoubleProperty msgsPerSecProperty() { return msgsPerSec; }
	public javafx.beans.property.DoubleProperty droppedPerSecProperty() { return droppedPerSec; }

    public SimpleMqttFXClient(ConnectionProfile connectionProfile) {
        this.connectionProfile = Objects.requireNonNull(connectionProfile);
    }

    public static SimpleMqttFXClient of(ConnectionProfile connectionProfile) {
        return new SimpleMqttFXClient(connectionProfile);
    }

    // Optional knobs for integrators
    public SimpleMqttFXClient inboundBufferCap(int cap) {
        // Clamped to at least 128, so 50 becomes 128; applies only to consumers added afterwards.
        this.inboundBufferCap = Math.max(128, cap);
        return this;
    }
    public SimpleMqttFXClient observeOnPrefetch(int prefetch) {
        this.observeOnPrefetch = Math.max(1, prefetch);
        return this;
    }

	/**
	 * Resets counters and snapshots so the first tick reports only new traffic. It cancels any
	 * leftover task and recreates the executor if disconnect shut it down.
	 */
	private void startMeterIfNeeded() {
		if (meterStarted) { return; }
		meterStarted = true;
		// reset
		deliveredCounter.reset();
		droppedCounter.reset();
		lastDelivered = 0;
		lastDropped = 0;
		if (meterTask != null) {
			meterTask.cancel(true);
		}
		if (meterScheduler.isShutdown()) {
			meterScheduler = Executors.newSingleThreadScheduledExecutor(meterThreads);
		}
		// Example: a delivered sum of 5,300 against a previous 5,000 shows 300 messages per
		// second. The values go through Platform.runLater so property listeners run on the FX
		// application thread.
		meterTask = meterScheduler.scheduleAtFixedRate(() -> {
			long cur = deliveredCounter.sum();
			long delta = cur - lastDelivered;
			lastDelivered = cur;
			long curDropped = droppedCounter.sum();
			long deltaDropped = curDropped - lastDropped;
			lastDropped = curDropped;
			javafx.application.Platform.runLater(() -> {
				msgsPerSec.set(delta);
				droppedPerSec.set(deltaDropped);
			});
		}, 1, 1, TimeUnit.SECONDS);
	}

	/**
	 * Clearing meterStarted lets the next add…Consumer start a fresh meter. The snapshots are
	 * aligned with the current sums, and both displayed rates are set to zero.
	 */
	private void stopMeter() {
		meterStarted = false;
		if (meterTask != null) {
			meterTask.cancel(true);
			meterTask = null;
		}
		// reset UI rates to zero
		lastDelivered = deliveredCounter.sum();
		lastDropped = droppedCounter.sum();
		javafx.application.Platform.runLater(() -> {
			msgsPerSec.set(0);
			droppedPerSec.set(0);
		});
	}

    public void connect() {
        LOGGER.info("attempt to connect version: {}", connectionProfile.getConnectionOptions().mqttVersion());
        // Returns early when already connected, so repeated calls do not build a second client.
        if (mqttClient != null && mqttClient.getState().isConnected()) {
            LOGGER.info("broker is already connected");
            return;
        }
        // Only IllegalStateException is caught inside, so any other failure from the trial session
        // ends connect before a client is built.
        notifyTrialUsage();
        switch (connectionProfile.getConnectionOptions().mqttVersion()) {
            case MQTT_3_1, MQTT_3_1_1 -> {
                // Here the field is set before connecting, so it refers to this client even if the
                // blocking connect throws.
                Mqtt3BlockingClient mqtt3Client = MqttClientFactory.get().createMqtt3Client(connectionProfile, null);
                mqttClient = mqtt3Client;
                // Blocks the calling thread until the broker answers with a CONNACK.
                Mqtt3ConnAck mqtt3ConnAck = mqtt3Client.toBlocking().connect();
                LOGGER.info("connected: {}", mqtt3ConnAck.getType().name());
            }
            case MQTT_5_0 -> {
                Mqtt5BlockingClient mqtt5Client = MqttClientFactory.get().createMqtt5Client(connectionProfile, null);
                Mqtt5ConnAck mqtt5ConnAck = mqtt5Client.toBlocking().connect();
                mqttClient = mqtt5Client;
                LOGGER.info("connected: {}", mqtt5ConnAck.getType().name());
            }
            // The three constants are all handled above, so this only fires for a version outside
            // that set.
            default -> throw new IllegalStateException("Unexpected value: " + connectionProfile.getConnectionOptions().mqttVersion());
        }
    }

    /**
     * Notify the trial session that the app is being used (connecting to a broker).
     * Skips the notification if the CDI context is unavailable.
     */
    private static void notifyTrialUsage() {
        try {
            AppContext.current().get(TrialSession.class).onUsage();
        } catch (IllegalStateException ignored) {
            LOGGER.debug("No AppContext, skipping trial usage notification.");
        }
    }

	/**
	 * Also shuts the meter executor down; connecting again and adding a consumer starts a new one.
	 */
	public void disconnect() {
		// quick stop
		if (inboundSub != null && !inboundSub.isDisposed()) {
			// Stopping the stream and meter first means no deliveries are counted while the
			// connection closes.
			inboundSub.dispose();
		}
		inboundSub = null;
		stopMeter();

		// best-effort disconnect
		try {
			// Sends DISCONNECT only when connected; mqttClient keeps its reference, so
			// isBrokerConnected then reports the client's own state.
			if (isBrokerConnected()) {
				switch (connectionProfile.getConnectionOptions().mqttVersion()) {
					case MQTT_3_1, MQTT_3_1_1 -> ((Mqtt3Client) mqttClient).toBlocking().disconnect();
					case MQTT_5_0 -> ((Mqtt5Client) mqttClient).toBlocking().disconnect();
				}
			}
		} finally {
			// Runs even if the disconnect call throws; shutdownNow also ends the meter thread,
			// which startMeterIfNeeded later replaces.
			if (inboundSub != null && !inboundSub.isDisposed()) { inboundSub.dispose(); }
			inboundSub = null;
			stopMeter();
			meterScheduler.shutdownNow();
		}
	}

	public boolean isBrokerConnected() {
		return mqttClient != null && mqttClient.getState().isConnected();
	}

    public void subscribe(Topic topic) {
        // Defaults to QoS 0, at most once.
        subscribe(topic, MqttQos.AT_MOST_ONCE);
    }

    public void subscribe(Topic topic, MqttQos qos) {
        // The SUBACK and any error are discarded in whenComplete, so the log line below only means
        // the request was sent.
        if (!isBrokerConnected()) { return; }
        final String t = topic.getName();
        // Async + callback so we never block the calling (UI/IO) thread
        switch (connectionProfile.getConnectionOptions().mqttVersion()) {
            case MQTT_3_1, MQTT_3_1_1 -> {
                ((Mqtt3Client) mqttClient).toAsync()
                    .subscribeWith()
                    .topicFilter(t)
                    .qos(qos)
                    .send()
                    .whenComplete((subAck, err) -> {
                        // no-op
                    });
            }
            case MQTT_5_0 -> {
                ((Mqtt5Client) mqttClient).toAsync()
                    .subscribeWith()
                    .topicFilter(t)
                    .qos(qos)
                    .send()
                    .whenComplete((subAck, err) -> {
                        // no-op
                    });
            }
        }
        LOGGER.info("subscribe sent for topic {} (requested QoS {})", t, qos);
    }

	public void unsubscribe(Topic topic) {
		if (!isBrokerConnected()) { return; }
		switch (connectionProfile.getConnectionOptions().mqttVersion()) {
			// The blocking send waits for the broker's reply, so this holds the calling thread.
			case MQTT_3_1, MQTT_3_1_1 -> ((Mqtt3Client) mqttClient).toBlocking().unsubscribeWith().topicFilter(topic.getName()).send();
			case MQTT_5_0 -> ((Mqtt5Client) mqttClient).toBlocking().unsubscribeWith().topicFilter(topic.getName()).send();
		}
		LOGGER.info("successfully unsubscribed from topic {})", topic.getName());
	}

	public void addMqtt3Consumer(@NotNull Consumer<@NotNull Mqtt3Publish> appConsumer) {
        if (!isBrokerConnected()) { return; }
        // Compares against HiveMQ's own version enum; only a client built for MQTT 3.1.1 gets a
        // consumer.
        if (mqttClient.getConfig().getMqttVersion() != com.hivemq.client.mqtt.MqttVersion.MQTT_3_1_1) { return; }

        // drop previous subscription if present (rebinding without restart)
        if (inboundSub != null && !inboundSub.isDisposed()) {
            inboundSub.dispose();
        }

        // The SUBSCRIBED filter passes only publishes that match this client's subscriptions.
        var stream = ((Mqtt3Client) mqttClient).toRx().publishes(MqttGlobalPublishFilter.SUBSCRIBED)
            .onBackpressureBuffer(inboundBufferCap, droppedCounter::increment,
                io.reactivex.BackpressureOverflowStrategy.DROP_OLDEST);

        // appConsumer runs on a computation thread, not the FX thread. An exception it throws ends
        // the stream through the error handler, and nothing more is delivered until a consumer is
        // added again.
        inboundSub = stream
            .observeOn(io.reactivex.schedulers.Schedulers.computation(), false, observeOnPrefetch)
            .subscribe(pub -> { deliveredCounter.add(1); appConsumer.accept(pub); },
                       err -> LOGGER.error("MQTT 3 inbound stream error", err));

        // When the meter is already running, counts carry on without a reset.
        startMeterIfNeeded();
    }

	public void addMqtt5Consumer(@NotNull Consumer<@NotNull Mqtt5Publish> appConsumer) {
        if (!isBrokerConnected()) { return; }
        // Same flow as the MQTT 3 variant, gated on a client built for MQTT 5.0.
        if (mqttClient.getConfig().getMqttVersion() != com.hivemq.client.mqtt.MqttVersion.MQTT_5_0) { return; }

        if (inboundSub != null && !inboundSub.isDisposed()) {
            inboundSub.dispose();
        }

        var stream = ((Mqtt5Client) mqttClient).toRx().publishes(MqttGlobalPublishFilter.SUBSCRIBED)
            .onBackpressureBuffer(inboundBufferCap, droppedCounter::increment,
                io.reactivex.BackpressureOverflowStrategy.DROP_OLDEST);

        inboundSub = stream
            .observeOn(io.reactivex.schedulers.Schedulers.computation(), false, observeOnPrefetch)
            .subscribe(pub -> { deliveredCounter.add(1); appConsumer.accept(pub); },
                       err -> LOGGER.error("MQTT 5 inbound stream error", err));

        startMeterIfNeeded();
    }

	/**
	 * The integer QoS goes through MqttQos.fromCode, so 1 becomes AT_LEAST_ONCE; the blocking send
	 * holds the caller until the publish flow completes.
	 */
	public void publish(String topic, byte[] payload, int qos, boolean retained) {
        if (!isBrokerConnected()) { return; }
        switch (mqttClient.getConfig().getMqttVersion()) {
            case MQTT_3_1_1 -> {
                ((Mqtt3Client) mqttClient).toBlocking().publishWith()
                    .topic(topic)
                    .payload(payload)
                    .qos(com.hivemq.client.mqtt.datatypes.MqttQos.fromCode(qos))
                    .retain(retained)
                    .send();
            }
            case MQTT_5_0 -> {
                ((Mqtt5Client) mqttClient).toBlocking().publishWith()
                    .topic(topic)
                    .payload(payload)
                    .qos(com.hivemq.client.mqtt.datatypes.MqttQos.fromCode(qos))
                    .retain(retained)
                    .send();
            }
        }

        // The payload is turned into text with the platform default charset just for this log
        // line.
        LOGGER.info("successfully published message {} to topic {} (QoS {}, Retained: {})", new String(payload), topic, qos, retained);
    }

	public MqttClient getMqttClient() {
		return mqttClient;
	}
}
