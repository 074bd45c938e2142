/*
 * Moves MQTT 3 publishes from the client's threads into the JavaFX model without blocking either
 * side. Messages come in through accept or through the backpressured Rx stream that registerFlow
 * subscribes to, and both paths end in enqueueInbound. It snapshots each publish into a UiUpdate,
 * keeps the queue at or below the backlog cap by dropping the oldest entries, and schedules a
 * single drain. drainOnFx then takes at most one batch budget per FX turn and reschedules itself
 * until the queue is empty. The queue, the scheduled flag and the generation counter are touched
 * only under the queue's lock, and dispose bumps the generation so that drains scheduled earlier
 * do nothing.
 */
package de.zentevex.mqttfx.client;

import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.mqtt3.Mqtt3Client;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;

import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.util.TopicsScanner;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;

import jakarta.inject.Singleton;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

@Singleton
public class Mqtt3Consumer extends MqttConsumer implements Consumer<Mqtt3Publish> {
	private static final Logger LOGGER = LogManager.getLogger(Mqtt3Consumer.class);

	// ---- RxJava inbound (backpressure) ----
	private Disposable inboundSub;

	// ---- UI batching (bounded, drop-oldest) ----
	private final ArrayDeque<UiUpdate> pendingUiUpdates = new ArrayDeque<>(1024);
	/**
	 * True while a drain is queued on the FX thread, so a burst of arrivals schedules one runLater
	 * instead of one per message; it is read and written only under the queue's lock.
	 */
	private boolean uiUpdateScheduled = false;

	// generation counter to invalidate pending FX callbacks on dispose
	private long generation = 0L;

	public Mqtt3Consumer() {
	}

	/**
	 * Consumer implementation: called when a new message arrives.
	 * May run on the MQTT callback thread; UI work is scheduled via Platform.runLater.
	 */
	@Override
	public void accept(@NotNull Mqtt3Publish p) {
		// The message is dropped while unsubscribing, before it is counted or measured.
		if (isUnsubscribing()) return;

		messagesIncomingCount.incrementAndGet();
		markIncoming(p.getPayload().map(bb -> bb.remaining()).orElse(0));
		enqueueInbound(p);
	}

	@Override
	public void init() {
		if (isInitialized()) return;
		startMessageRateLogger();
		setInitialized(true);
	}

	@Override
	public void registerFlow(@NotNull Mqtt3Client client) {
		// dispose cancels any earlier stream and empties the queue, and init starts the rate
		// logger only once, so a repeated registerFlow never leaves two subscriptions feeding the
		// same queue.
		dispose();
		init();

		Flowable<Mqtt3Publish> stream = client.toRx()
				.publishes(MqttGlobalPublishFilter.SUBSCRIBED)
				.doOnNext(p -> markIncoming(p.getPayload().map(bb -> bb.remaining()).orElse(0)));

		inboundSub = applyBackpressure(stream, computation())
				.subscribe(pub -> {
							if (isUnsubscribing()) return;
							enqueueInbound(pub);
						},
						err -> LOGGER.error("MQTT3 inbound stream error", err));
	}

	@Override
	public void dispose() {
		if (inboundSub != null && !inboundSub.isDisposed()) inboundSub.dispose();
		inboundSub = null;

		synchronized (pendingUiUpdates) {
			pendingUiUpdates.clear();
			uiUpdateScheduled = false;
			// Bumping the generation makes any drain already handed to runLater see a mismatch and
			// stop, instead of applying data from the previous session.
			generation++;
		}
	}

	@Override
	public void clearMessageQueue() {
		synchronized (pendingUiUpdates) {
			pendingUiUpdates.clear();
			uiUpdateScheduled = false;
		}
	}

	/**
	 * Queues an inbound message for the UI (bounded, drop-oldest) and schedules a drain on the FX thread.
	 */
	private void enqueueInbound(@NotNull Mqtt3Publish p) {
		// These checks run before the copy, so an unsubscribe or a disconnected broker costs no
		// copying. The unsubscribe check is repeated under the lock because it can change in
		// between.
		if (isUnsubscribing()) return;
		if (getClientModel().isBrokerDisconnected()) return;

		// copy message data before queueing
		String topicName = p.getTopic().toString();
		byte[] payload = p.getPayloadAsBytes();
		int qos = p.getQos().getCode();
		boolean retain = p.isRetain();

		synchronized (pendingUiUpdates) {
			if (isUnsubscribing()) return;

			// backlog bounding (drop oldest)
			int cap = getFxBacklogCap();
			// At the cap, each new entry pushes out one old entry. With a cap of 3 and three
			// entries queued, the first is polled and counted as dropped, and the new entry brings
			// the count back to three.
			while (pendingUiUpdates.size() >= cap) {
				pendingUiUpdates.pollFirst(); // drop oldest
				markDropped(1);
			}

			pendingUiUpdates.addLast(new UiUpdate(topicName, payload, qos, retain));

			if (!uiUpdateScheduled) {
				uiUpdateScheduled = true;
				// The current generation is captured so that a dispose before the drain runs is
				// detected.
				final long myGen = generation;
				Platform.runLater(() -> drainOnFx(myGen));
			}
		}
	}

	private void drainOnFx(long expectedGen) {
		if (!Platform.isFxApplicationThread()) {
			// must run on the FX thread
			Platform.runLater(() -> drainOnFx(expectedGen));
			return;
		}

		final List<UiUpdate> batch;
		final boolean more;

		synchronized (pendingUiUpdates) {
			// A drain from before the last dispose empties the queue and clears the flag instead
			// of applying anything.
			if (expectedGen != generation) {
				// stale drain (dispose happened)
				pendingUiUpdates.clear();
				uiUpdateScheduled = false;
				return;
			}

			// Example: a budget of 100 with 250 entries queued gives batches of 100, 100 and 50.
			// Only the last batch leaves more false and clears the flag, so the next arrival
			// schedules a new drain.
			int n = Math.min(getFxBatchBudget(), pendingUiUpdates.size());
			batch = new ArrayList<>(n);
			for (int i = 0; i < n; i++) {
				batch.add(pendingUiUpdates.pollFirst());
			}
			more = !pendingUiUpdates.isEmpty();
			uiUpdateScheduled = more;
		}

		// The batch is applied outside the lock, so MQTT threads can keep enqueuing while the
		// model is updated.
		applyUiBatch(batch);

		if (more) {
			// The drain is rescheduled with the same generation, so a dispose between batches
			// still stops the chain.
			Platform.runLater(() -> drainOnFx(expectedGen));
		}
	}

	private void applyUiBatch(List<UiUpdate> batch) {
		if (batch.isEmpty()) return;
		if (isUnsubscribing()) return;

		MqttFXClientModel model = getClientModel();
		if (model.isBrokerDisconnected()) return;

		try {
			for (UiUpdate u : batch) {
				Message last = null;
				String topicName = u.topicName;
				// $SYS topics also go to the broker status model with their raw payload, whether
				// or not a subscription matches.
				if (topicName.startsWith("$SYS")) getBrokerStatusModel().addReceivedSysMessage(topicName, u.payload);

				// collect always, but add to observable structures only if a subscription matches
				model.addCollectedTopic(topicName);

				Set<String> subscribedTopics = model.getSubscribedTopicsMap().keySet();
				List<String> affectedTopics = TopicsScanner.findMatchingTopics(subscribedTopics, topicName);
				if (affectedTopics.isEmpty()) continue;

				for (String t : affectedTopics) {
					Topic topicFromMap = model.getSubscribedTopicsMap().get(t);
					// A disabled subscription is skipped; a match with no map entry is still
					// processed.
					if (topicFromMap != null && !topicFromMap.isEnabled()) continue;

					model.addReceivedMessagesCount();
					// Each matching subscription gets its own sequence number. For example, a
					// message on a/b that matches both a/# and a/b becomes two Messages, numbered
					// 7 and 8.
					int seq = model.getReceivedMessagesCount();

					Message msg = Message.of(seq, Topic.from(topicName), u.payload, u.qos, u.retain, false);

					Topic topicToUse = model.getSubscribedTopicsMap().get(t);
					if (topicToUse != null) {
						// A wildcard subscription is attached through setWildcardTopic; any other
						// subscription is set as the message's topic.
						if (topicToUse.isWildcardTopic()) msg.setWildcardTopic(topicToUse);
						else msg.setTopic(topicToUse);
					}

					model.getReceivedMessages().add(msg);
					if (topicFromMap != null) topicFromMap.getMessages().add(msg);

					messagesProcessingCount.incrementAndGet();
					last = msg;
				}
				// Once per received message, so listeners see every message of the batch.
				if (last != null) model.setLastReceivedMessage(last);
			}

			// The list is rebuilt once per batch, after all messages are added, rather than once
			// per message.
			if (model.isFilterShowLastestMessage()) {
				model.rebuildMessagesList();
			}

		} catch (Exception e) {
			LOGGER.error("UI batch update failed (MQTT3)", e);
		}
	}

	/**
	 * Holds the four values the FX side needs, copied on the MQTT thread so the queue holds no
	 * publish objects.
	 */
	private static final class UiUpdate {
		final String topicName;
		final byte[] payload;
		final int qos;
		final boolean retain;

		UiUpdate(String topicName, byte[] payload, int qos, boolean retain) {
			this.topicName = topicName;
			this.payload = payload;
			this.qos = qos;
			this.retain = retain;
		}
	}
}
