/*
 * Moves MQTT 5 publishes from the client's threads into the JavaFX model in bounded batches,
 * including their MQTT 5 properties. accept and the backpressured Rx stream set up by registerFlow
 * both call enqueuePublish. It queues the publish object itself, drops the oldest entries beyond
 * the backlog cap and schedules one flushOnFx. Each flush takes at most the batch budget, hands it
 * to applyFxBatch and reschedules until the queue is empty. An atomic epoch ties all this work to
 * one session: dispose and registerFlow increment it, and the subscriber, enqueue, flush and apply
 * steps each compare their captured value and stop on a mismatch.
 */
package de.zentevex.mqttfx.client;

import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.Mqtt5Message;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.util.PayloadConverterUtil;
import de.zentevex.mqttfx.util.TopicsScanner;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;

import jakarta.inject.Singleton;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.ObservableList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

@Singleton
public class Mqtt5Consumer extends MqttConsumer implements Consumer<Mqtt5Publish> {
	private static final Logger LOGGER = LogManager.getLogger(Mqtt5Consumer.class);

	// ---- RxJava inbound (backpressure) ----
	private Disposable inboundSub;

	// ---- Session epoch (invalidate in-flight work on dispose) ----
	private final AtomicLong epoch = new AtomicLong(0);

	// Pending UI work (bounded)
	private final ArrayDeque<Mqtt5Publish> pendingPublishes = new ArrayDeque<>(1024);
	/**
	 * True while a flush is queued on the FX thread, so a burst of arrivals schedules one
	 * runLater; it is read and written only under the queue's lock.
	 */
	private boolean flushScheduled = false;

	public Mqtt5Consumer() {
	}

	@Override
	public void init() {
		if (isInitialized()) return;
		startMessageRateLogger();
		setInitialized(true);
	}

	/**
	 * MQTT callback: enqueue UI work (bounded) and schedule one flush on the FX thread.
	 */
	@Override
	public void accept(@NotNull Mqtt5Publish p) {
		// Nothing is counted or queued while unsubscribing.
		if (isUnsubscribing()) return;

		messagesIncomingCount.incrementAndGet();
		markIncoming(p.getPayload().map(bb -> bb.remaining()).orElse(0));
		enqueuePublish(p);
	}

	@Override
	public void registerFlow(@NotNull Mqtt5Client client) {
		// stop old in-flight + create new session epoch
		dispose();
		init();
		// dispose has already incremented the epoch, and this second increment gives the new
		// stream its own value. Each registerFlow therefore advances the epoch by two, and the
		// subscriber below enqueues only while no later dispose or registerFlow has run.
		final long myEpoch = epoch.incrementAndGet();

		// --- RxJava inbound backpressure ---
		Flowable<Mqtt5Publish> stream = client.toRx()
				.publishes(MqttGlobalPublishFilter.SUBSCRIBED)
				.doOnNext(p -> markIncoming(p.getPayload().map(bb -> bb.remaining()).orElse(0)));

		inboundSub = applyBackpressure(stream, computation())
				.subscribe(pub -> {
							if (isUnsubscribing()) return;
							if (myEpoch != epoch.get()) return;
							enqueuePublish(pub);
						},
						err -> LOGGER.error("MQTT5 inbound stream error", err));
	}

	@Override
	public void dispose() {
		// The epoch is raised before the stream is cancelled and the queue cleared, so an enqueue
		// racing with dispose fails its epoch check under the lock instead of refilling the queue.
		epoch.incrementAndGet();

		if (inboundSub != null && !inboundSub.isDisposed()) {
			inboundSub.dispose();
		}
		inboundSub = null;

		synchronized (pendingPublishes) {
			pendingPublishes.clear();
			flushScheduled = false;
		}
	}

	@Override
	public void clearMessageQueue() {
		synchronized (pendingPublishes) {
			pendingPublishes.clear();
			flushScheduled = false;
		}
	}

	// ----------------------------------------------------------------------------------------
	//  Enqueue (MQTT thread) -> bounded, then schedule one flush
	// ----------------------------------------------------------------------------------------

	private void enqueuePublish(@NotNull Mqtt5Publish p) {
		if (isUnsubscribing()) return;

		// The epoch is read outside the lock. If dispose runs before the lock is taken, the check
		// below sees the new epoch and the publish is discarded.
		final long myEpoch = epoch.get();

		synchronized (pendingPublishes) {
			if (isUnsubscribing()) return;
			if (myEpoch != epoch.get()) return;

			int cap = getFxBacklogCap();
			// Drop-oldest: with a cap of 2 and two entries queued, one is removed and counted as
			// dropped before the new one is added.
			while (pendingPublishes.size() >= cap) {
				pendingPublishes.pollFirst(); // drop oldest
				markDropped(1);
			}

			pendingPublishes.addLast(p);

			// A flush is already pending and will pick up this entry, since flushes continue until
			// the queue is empty.
			if (flushScheduled) return;
			flushScheduled = true;

			Platform.runLater(() -> flushOnFx(myEpoch));
		}
	}

	// ----------------------------------------------------------------------------------------
	//  Flush (JavaFX thread) -> bounded budget
	// ----------------------------------------------------------------------------------------

	private void flushOnFx(long myEpoch) {
		// A stale flush leaves the queue alone: dispose already cleared the old epoch's entries,
		// and what is queued now belongs to the new epoch's own flush.
		if (myEpoch != epoch.get()) return;
		// A cancelled flush clears the queue, so nothing queued so far is applied later.
		if (isUnsubscribing()) {
			synchronized (pendingPublishes) {
				pendingPublishes.clear();
				flushScheduled = false;
			}
			return;
		}

		List<Mqtt5Publish> batch;
		boolean more;

		synchronized (pendingPublishes) {
			// With a budget of 50 and 120 entries queued, successive flushes take 50, 50 and 20.
			// The flag stays set until the last flush finds the queue empty.
			int n = Math.min(getFxBatchBudget(), pendingPublishes.size());
			batch = new ArrayList<>(n);
			for (int i = 0; i < n; i++) {
				batch.add(pendingPublishes.pollFirst());
			}
			more = !pendingPublishes.isEmpty();
			flushScheduled = more;
		}

		// The batch is applied outside the lock so MQTT threads can keep enqueuing during model
		// updates. The epoch is passed on so that a dispose during the batch stops it.
		applyFxBatch(batch, myEpoch);

		if (more) {
			// Each follow-up flush carries the same epoch and hits the stale check once a dispose
			// has run.
			Platform.runLater(() -> flushOnFx(myEpoch));
		}
	}

	// ----------------------------------------------------------------------------------------
	//  Apply batch to the model, including MQTT5 properties (JavaFX thread)
	// ----------------------------------------------------------------------------------------

	private void applyFxBatch(List<Mqtt5Publish> batch, long myEpoch) {
		if (batch.isEmpty()) return;
		if (isUnsubscribing()) return;
		if (myEpoch != epoch.get()) return;

		try {
			MqttFXClientModel model = getClientModel();
			boolean needRebuild = false;

			for (Mqtt5Publish p : batch) {
				Message lastMsg = null;
				// These checks run per message, so a dispose, unsubscribe or disconnect in the
				// middle of a batch drops the remaining messages.
				if (isUnsubscribing() || myEpoch != epoch.get()) break;
				if (model.isBrokerDisconnected()) break;

				String topicName = p.getTopic().toString();
				if (topicName.startsWith("$SYS")) getBrokerStatusModel().addReceivedSysMessage(topicName, p.getPayloadAsBytes());
				// $SYS messages always reach the broker status model. Only an explicit false for
				// SYS subscriptions skips them here; a null value does not.
				if (topicName.startsWith("$SYS") && Boolean.FALSE.equals(getAppModel().isSysTopicsSubscritionsEnabled())) continue;

				// collected topics always; table add only if a subscription matches
				model.addCollectedTopic(topicName);

				Set<String> subscribedTopics = model.getSubscribedTopicsMap().keySet();
				List<String> affectedTopics = TopicsScanner.findMatchingTopics(subscribedTopics, topicName);
				if (affectedTopics.isEmpty()) continue;

				for (String t : affectedTopics) {
					Topic topicFromMap = model.getSubscribedTopicsMap().get(t);
					if (topicFromMap != null && !topicFromMap.isEnabled()) continue;

					model.addReceivedMessagesCount();
					int seq = model.getReceivedMessagesCount();

					// MQTT 5 properties are rendered as strings, with "-" for any property the
					// publish lacks. They are built again for each matching subscription.
					String contentType = p.getContentType().map(Object::toString).orElse("-");
					String responseTopic = p.getResponseTopic().map(Object::toString).orElse("-");
					String meiStr = p.getMessageExpiryInterval().isPresent() ?
							String.valueOf(p.getMessageExpiryInterval().getAsLong()) : "-";
					String correlationData = p.getCorrelationData().isPresent() ?
							PayloadConverterUtil.byteBufferToString(p.getCorrelationData().get()) : "-";
					String pfi = p.getPayloadFormatIndicator().map(Object::toString).orElse("-");

					Message msg = Mqtt5Message.of(
							seq, Topic.from(topicName), p.getPayloadAsBytes(),
							p.getQos().getCode(), p.isRetain(), false,
							p.getUserProperties(),
							contentType, responseTopic, meiStr, correlationData, pfi
					);

					Topic topicToUse = model.getSubscribedTopicsMap().get(t);
					// Only a match with a map entry is added to the received list and can become
					// the last message; the message built for any other match goes unused.
					if (topicToUse != null) {
						if (topicToUse.isWildcardTopic()) msg.setWildcardTopic(topicToUse);
						else msg.setTopic(topicToUse);

						model.getReceivedMessages().add(msg);

						ObservableList<Message> list = (topicFromMap == null) ? null : topicFromMap.getMessages();
						if (list != null) {
							list.add(msg);
							// The processing count rises only when the message also lands in the
							// subscription's own list.
							messagesProcessingCount.incrementAndGet();
						}

						lastMsg = msg;
					}
				}
				// Once per received message, so listeners see every message of the batch.
				if (lastMsg != null) model.setLastReceivedMessage(lastMsg);

				// The need to rebuild is recorded per message, but the rebuild runs only once,
				// after the loop.
				if (model.isFilterShowLastestMessage()) needRebuild = true;
			}

			if (needRebuild) model.rebuildMessagesList();

		} catch (Exception e) {
			// Failures are only logged, so flushOnFx still reschedules when more entries are
			// queued.
			LOGGER.error("FX batch apply failed", e);
		}
	}
}
