package de.zentevex.mqttfx.scripts;

import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.MqttFXAppModel;

import jakarta.inject.Inject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.LockSupport;

/**
 * Publish and subscription helpers for scripts. The pacing state is a plain field with no locking,
 * so the rate rule only holds while calls come from one thread.
 */
public class MqttManager {

    private static final long WAIT_FOR_MILLIS_LONG = 50L;
    // Pause before each publish in milliseconds.
    // Configure: -Dmqttfx.script.publishDelayMs=10 (0 disables).
    private static final long PUBLISH_DELAY_MS = Long.getLong("mqttfx.script.publishDelayMs", 0L);
    // Cap on publishes that may be awaiting completion at once.
    // Configure: -Dmqttfx.script.maxInflight=10 (0 disables the limit).
    private static final int MAX_INFLIGHT = Integer.getInteger("mqttfx.script.maxInflight", 0);
    // Target publish rate in messages/second. The throttle applies in addition
    // to MAX_INFLIGHT and PUBLISH_DELAY_MS.
    // Configure: -Dmqttfx.script.publishRate=100 (0 disables).
    private static final long PUBLISH_RATE = Long.getLong("mqttfx.script.publishRate", 10000L);

    @Inject
    private MqttFXClient mqttClient;
    @Inject
    private MqttFXAppModel appModel;

    /**
     * Null when MAX_INFLIGHT is 0 or negative, which selects the ungated branch in publish.
     */
    private final Semaphore inflightGate = MAX_INFLIGHT > 0 ? new Semaphore(MAX_INFLIGHT) : null;
    /**
     * Zero means no publish has been scheduled yet, and paceToRate then starts the schedule at the
     * current time.
     */
    private long nextPublishNanos = 0L;

    public MqttManager() {

    }

    /**
     * The two-argument form uses QoS 0 and sets no retained flag.
     */
    public void publish(String topic, String messageBody) throws InterruptedException {
        publish(topic, messageBody, 0, false);
    }

    /**
     * This overload always publishes with the retained flag set.
     */
    public void publish(String topic, String messageBody, int qos) throws InterruptedException {
        publish(topic, messageBody, qos, true);
    }

    public void publish(String topic, String messageBody, int qos, boolean retained) throws InterruptedException {
        // This clears the interrupt flag, so a cancelled script fails before any sleep, pacing or
        // publish happens.
        if (Thread.interrupted()) {
            throw new InterruptedException("script cancelled");
        }
        if (PUBLISH_DELAY_MS > 0) {
            Thread.sleep(PUBLISH_DELAY_MS);
        }
        paceToRate();
        // Limit the number of publishes awaiting completion; the permit is
        // released once the publish completes.
        if (inflightGate != null) {
            // This blocks once MAX_INFLIGHT permits are held. The permit comes back only through
            // the whenComplete callback, so a publish that never completes keeps its permit.
            inflightGate.acquire();
            mqttClient.publish(topic, messageBody.getBytes(StandardCharsets.UTF_8), qos, retained)
                      .whenComplete((r, t) -> inflightGate.release());
        } else {
            mqttClient.publish(topic, messageBody.getBytes(StandardCharsets.UTF_8), qos, retained);
        }
    }

    /**
     * Injects a wait so the average publish rate stays at PUBLISH_RATE msg/sec.
     * Messages are scheduled at nextPublishNanos and each call advances the next
     * slot by the inter-message interval. If the schedule has fallen more than one
     * interval behind, it is reset to the current time.
     */
    private void paceToRate() {
        if (PUBLISH_RATE <= 0) return;
        // For example, 10000 msg/s gives 100000 ns between messages. A rate above one billion
        // makes this 0, and then no pacing happens.
        long spacing = 1_000_000_000L / PUBLISH_RATE;
        long now = System.nanoTime();
        // When the caller has been idle for more than one interval, the schedule restarts at now.
        // Without this, the missed slots would be spent in a burst with no waits.
        if (nextPublishNanos == 0L || nextPublishNanos < now - spacing) {
            nextPublishNanos = now;
        }
        long wait = nextPublishNanos - now;
        if (wait > 0) {
            LockSupport.parkNanos(wait);
        }
        // The next slot is measured from the planned slot, not from now, so short oversleeps don't
        // lower the average rate.
        nextPublishNanos += spacing;
    }

    public void subscribe(String topicFilter) throws InterruptedException {
        subscribe(topicFilter, 0);
    }

    public void subscribe(String topicFilter, int qos) throws InterruptedException {
        // This fixed 50 ms pause runs before every subscribe, so a script that subscribes to many
        // filters is slowed by 50 ms each.
        Thread.sleep(WAIT_FOR_MILLIS_LONG);
        mqttClient.subscribe(new Topic(topicFilter), qos);
    }

    public void unsubscribe(String topicFilter) throws InterruptedException {
        Thread.sleep(WAIT_FOR_MILLIS_LONG);
        mqttClient.unsubscribe(new Topic(topicFilter));
    }
}
