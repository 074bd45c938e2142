/*
 * Base for consumers that take MQTT messages, pass them through a bounded RxJava buffer onto a
 * worker scheduler, and report throughput as JavaFX properties. Subclasses implement init and call
 * markIncoming for each message; markDropped is called by the overflow callback in
 * applyBackpressure. Once startMessageRateLogger has been called, a task on this object's
 * scheduler turns the running totals into per-second rates every second. It hands all new values
 * to JavaFXUtil's runOnUIThread in one batch. Queue, flow registration and disposal hooks do
 * nothing here so subclasses can override them.
 */
package de.zentevex.mqttfx.client;

import de.zentevex.mqttfx.model.BrokerStatusModel;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.util.JavaFXUtil;

import io.reactivex.BackpressureOverflowStrategy;
import io.reactivex.schedulers.Schedulers;

import jakarta.inject.Inject;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class MqttConsumer {
	protected static final Logger LOGGER = LogManager.getLogger(MqttConsumer.class);

	/**
	 * Single-thread pool made per instance; it runs the once-a-second rate task.
	 */
	protected final ScheduledExecutorService scheduler;

	/**
	 * Running totals since construction; this class never resets them, and rates come from the
	 * difference between successive samples.
	 */
	private final java.util.concurrent.atomic.LongAdder totalMsgs = new LongAdder();
	private final java.util.concurrent.atomic.LongAdder totalBytes = new LongAdder();
	private final java.util.concurrent.atomic.LongAdder droppedMsgs = new LongAdder();

	protected final AtomicInteger messagesIncomingCount;
	protected final AtomicInteger messagesProcessingCount;

	protected volatile boolean initialized;
	protected volatile boolean unsubscribing;

	// Backpressure & rendering tunables
	private int inboundBufferCap = 10_000;       // buffer between MQTT client and RxJava → high-throughput sized
	private int fxBacklogCap = 20_000;           // re-queue onto FX thread if busy → high-throughput sized
	/**
	 * There is no setter, so subclasses reading it through getFxBatchBudget always see 2,000.
	 */
	private int fxBatchBudget = 2_000;           // how many msgs we pop per FX tick

	@Inject
	private MqttFXClientModel clientModel;
	@Inject
	private MqttFXAppModel appModel;
	@Inject
	private BrokerStatusModel brokerStatusModel;

	private IntegerProperty messagesIncomingPerSecondCounter;
	private IntegerProperty messagesProcessedPerSecondCounter;

	// Throughput tunables (prefetch for observeOn)
	private int observeOnPrefetch = 32;

	protected MqttConsumer() {
		messagesIncomingCount = new AtomicInteger(0);
		messagesProcessingCount = new AtomicInteger(0);
		this.scheduler = Executors.newScheduledThreadPool(1);
		unsubscribing = false;
	}

	/**
	 * Totals seen at the previous tick; each tick subtracts them from the current sums to get that
	 * second's counts.
	 */
	private volatile long lastMsgs = 0L;
	private volatile long lastBytes = 0L;
	private volatile long lastDropped = 0L;

	/**
	 * Written on the scheduler thread and read inside the UI-thread lambda, hence volatile.
	 */
	private volatile double msgPerSec = 0.0;
	private volatile double kbPerSec = 0.0;
	private volatile double msgPerSecEwma = 0.0;
	private volatile double droppedPerSec = 0.0;

	private javafx.beans.property.DoubleProperty msgPerSecProperty;
	private javafx.beans.property.DoubleProperty kbPerSecProperty;
	private javafx.beans.property.DoubleProperty msgPerSecEwmaProperty;
	private javafx.beans.property.DoubleProperty droppedPerSecProperty;

	/**
	 * Created on first call; later calls return the same instance, so a binding made early keeps
	 * receiving the updates the rate task sets.
	 */
	public javafx.beans.property.DoubleProperty msgPerSecProperty() {
		if (msgPerSecProperty == null) msgPerSecProperty = new javafx.beans.property.SimpleDoubleProperty();
		return msgPerSecProperty;
	}
	public javafx.beans.property.DoubleProperty kbPerSecProperty() {
		if (kbPerSecProperty == null) kbPerSecProperty = new javafx.beans.property.SimpleDoubleProperty();
		return kbPerSecProperty;
	}
	public javafx.beans.property.DoubleProperty msgPerSecEwmaProperty() {
		if (msgPerSecEwmaProperty == null) msgPerSecEwmaProperty = new javafx.beans.property.SimpleDoubleProperty();
		return msgPerSecEwmaProperty;
	}
	public javafx.beans.property.DoubleProperty droppedPerSecProperty() {
		if (droppedPerSecProperty == null) droppedPerSecProperty = new javafx.beans.property.SimpleDoubleProperty();
		return droppedPerSecProperty;
	}

	public abstract void init();

	/**
	 * Nothing here schedules this automatically, so a subclass must call it for the rate
	 * properties to change; the first tick comes one second after the call.
	 */
	protected void startMessageRateLogger() {
		scheduler.scheduleAtFixedRate(() -> {
			long curMsgs = totalMsgs.sum();
			long curBytes = totalBytes.sum();
			long curDropped = droppedMsgs.sum();
			// Example: totals of 12,500 now and 12,000 at the last tick give dMsgs 500, so
			// msgPerSec is 500.0; 2,048 new bytes give kbPerSec 2.0.
			long dMsgs = curMsgs - lastMsgs;
			long dBytes = curBytes - lastBytes;
			long dDropped = curDropped - lastDropped;
			lastMsgs = curMsgs;
			lastBytes = curBytes;
			lastDropped = curDropped;
			msgPerSec = dMsgs;
			kbPerSec = dBytes / 1024.0;
			droppedPerSec = dDropped;
			// EWMA smoothing: alpha 0.3 for responsive but smooth
			final double alpha = 0.3;
			// A zero average counts as not yet started and takes the raw rate directly. Example:
			// average 100 and a new rate of 200 give 0.3 × 200 + 0.7 × 100 = 130.
			msgPerSecEwma = (msgPerSecEwma == 0.0) ? msgPerSec : (alpha * msgPerSec + (1 - alpha) * msgPerSecEwma);
			JavaFXUtil.get().runOnUIThread(() -> {
				msgPerSecProperty().set(msgPerSec);
				kbPerSecProperty().set(kbPerSec);
				msgPerSecEwmaProperty().set(msgPerSecEwma);
				droppedPerSecProperty().set(droppedPerSec);
				// The integer counter gets the same per-second message count, with the fraction
				// truncated.
				setMessagesIncomingPerSecondCounter((int) msgPerSec);
			});
		}, 1, 1, TimeUnit.SECONDS);
	}

	/**
	 * Counts one message per call; a negative size adds no bytes but the message is still counted.
	 */
	protected void markIncoming(int payloadSizeBytes) {
		totalMsgs.add(1);
		totalBytes.add(Math.max(payloadSizeBytes, 0));
	}

	/**
	 * Zero or negative counts are ignored, so the dropped total only grows.
	 */
	protected void markDropped(long n) {
		if (n > 0) {
			droppedMsgs.add(n);
		}
	}

	/**
	 * Holds up to inboundBufferCap items while the worker lags. On overflow the oldest buffered
	 * item is discarded and one drop is recorded. Example: with the default 10,000 and nothing
	 * taken, item 10,001 evicts the first. observeOn then hands items to worker in order,
	 * requesting observeOnPrefetch at a time.
	 */
	protected <T> io.reactivex.Flowable<T> applyBackpressure(io.reactivex.Flowable<T> source, io.reactivex.Scheduler worker) {
		return source
				.onBackpressureBuffer(inboundBufferCap, () -> markDropped(1), BackpressureOverflowStrategy.DROP_OLDEST)
				.observeOn(worker, false, observeOnPrefetch); // delayError=false, deterministic FIFO with configurable prefetch
	}

	protected io.reactivex.Scheduler computation() {
		return Schedulers.computation();
	}

	/**
	 * Clamped to at least 128, so 50 becomes 128; it only affects flows built by later
	 * applyBackpressure calls.
	 */
	public MqttConsumer inboundBufferCap(int cap) {
		this.inboundBufferCap = Math.max(128, cap);
		return this;
	}

	public MqttConsumer observeOnPrefetch(int prefetch) {
		this.observeOnPrefetch = Math.max(1, prefetch);
		return this;
	}

	/**
	 * Clamped to at least 256; this class only stores it for subclasses to read through
	 * getFxBacklogCap.
	 */
	public MqttConsumer fxBacklogCap(int cap) {
		this.fxBacklogCap = Math.max(256, cap);
		return this;
	}

	protected int getFxBacklogCap() {
		return fxBacklogCap;
	}
	protected int getFxBatchBudget() {
		return fxBatchBudget;
	}

	public MqttFXClientModel getClientModel() {
		return clientModel;
	}
	public MqttFXAppModel getAppModel() {
		return appModel;
	}
	public BrokerStatusModel getBrokerStatusModel() {
		return brokerStatusModel;
	}

	/**
	 * Plain volatile flags; no code here sets them, so their meaning is left to subclasses and
	 * callers.
	 */
	public boolean isUnsubscribing() {
		return unsubscribing;
	}
	public void setUnsubscribing(boolean unsubscribing) {
		this.unsubscribing = unsubscribing;
	}

	public boolean isInitialized() {
		return initialized;
	}
	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	// --- counters ---
	private IntegerProperty messagesIncomingPerSecondCounterProperty() {
		if (messagesIncomingPerSecondCounter == null) {
			messagesIncomingPerSecondCounter = new SimpleIntegerProperty();
		}
		return messagesIncomingPerSecondCounter;
	}

	public int getMessagesIncomingPerSecondCounter() {
		return messagesIncomingPerSecondCounterProperty().get();
	}
	public void setMessagesIncomingPerSecondCounter(int messagesIncoming) {
		messagesIncomingPerSecondCounterProperty().setValue(messagesIncoming);
	}

	private IntegerProperty messagesProcessedPerSecondCounterProperty() {
		if (messagesProcessedPerSecondCounter == null) {
			messagesProcessedPerSecondCounter = new SimpleIntegerProperty();
		}
		return messagesProcessedPerSecondCounter;
	}
	public int getMessagesProcessedPerSecondCounter() {
		return messagesProcessedPerSecondCounterProperty().get();
	}
	public void setMessagesProcessedPerSecondCounter(int messagesProcessed) {
		messagesProcessedPerSecondCounterProperty().setValue(messagesProcessed);
	}
	// --- end counters ---

	// --- queue stubs ---
	protected void printMessageQueueStatus() {
		// no-op
	}
	/**
	 * Default hooks with no queue behind them: clearing does nothing and the queue is never
	 * reported full.
	 */
	public void clearMessageQueue() {
		// no-op
	}
	protected boolean isMessageQueueFull() {
		return false;
	}

	// common API for both v3 and v5 implementations
	public void registerFlow(com.hivemq.client.mqtt.mqtt3.Mqtt3Client mqtt3Client) {}
	/**
	 * This overload and the MQTT 3 one above do nothing here; a subclass overrides the one for its
	 * protocol.
	 */
	public void registerFlow(com.hivemq.client.mqtt.mqtt5.Mqtt5Client mqtt5Client) {}

	public void dispose() {
		// no-op
	}
}
