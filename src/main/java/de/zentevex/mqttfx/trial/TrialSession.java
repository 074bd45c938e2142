package de.zentevex.mqttfx.trial;

import jakarta.inject.Singleton;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages the lifetime of a demo session:
 * - a demo session (cap: {@link DemoSessions#MAX_SESSIONS} per machine) period starts on the
 *   first user activity (= first broker connect), not at app start,
 * - warns 30 minutes before the end,
 * - and runs the expiry callback when the 120 minutes are over.
 */
@Singleton
public class TrialSession {

	private static final Logger LOGGER = LogManager.getLogger(TrialSession.class);

	/** Length of a single demo session in minutes. */
	public static final long DEFAULT_TRIAL_MINUTES = 120L;

	/** Minutes before the end at which the user is warned. */
	public static final long WARN_BEFORE_END_MINUTES = 30L;

	/** JVM system property name (raw minutes) for the trial duration. */
	public static final String TRIAL_MINUTES_PROPERTY = "mqttfx.trial.minutes";

	/**
	 * Whether {@link #TRIAL_MINUTES_PROPERTY} may override the trial duration;
	 * disabled, so {@link #DEFAULT_TRIAL_MINUTES} applies.
	 */
	private static final boolean ALLOW_TRIAL_MINUTES_OVERRIDE = false;

	private final long trialDurationMillis = resolveTrialMillis();
	private long startNanos = -1L;
	private boolean active;
	private volatile boolean armed;
	private PauseTransition timer;
	private PauseTransition warnTimer;
	private Runnable onStarted;
	private Runnable onExpired;
	private Runnable onWarning;

	private static long resolveTrialMillis() {
		long minutes = DEFAULT_TRIAL_MINUTES;
		return minutes * 60_000L;
	}

	/**
	 * Arms the demo session: the remaining time does NOT start counting down yet.
	 * The period begins with the first broker connect (see {@link #onUsage()}).
	 *
	 * @param onStarted runs once the period actually begins
	 * @param onExpired runs on the FX thread when the demo session is over
	 * @param onWarning runs on the FX thread {@value #WARN_BEFORE_END_MINUTES}
	 *                  minutes before the end
	 */
	public void arm(Runnable onStarted, Runnable onExpired, Runnable onWarning) {
		// Arming is one-shot. Later calls while armed or running keep the first set of callbacks.
		if (armed || active) {
			return;
		}
		this.onStarted = onStarted;
		this.onExpired = onExpired;
		this.onWarning = onWarning;
		this.armed = true;
		LOGGER.info("Demo session armed: starts on the first broker connect.");
	}

	/**
	 * Called on every real user activity (broker connect); begins the
	 * countdown with the first call after {@link #arm}. No-op when not armed
	 * or already active.
	 */
	public void onUsage() {
		if (!armed) {
			return;
		}
		// The timers are PauseTransitions, which are driven by the FX thread, so the countdown
		// must start there.
		if (Platform.isFxApplicationThread()) {
			beginNow("first broker connect");
		} else {
			// Several connects can queue beginNow before the first one runs. The re-check in
			// beginNow makes sure only one of them starts the period.
			Platform.runLater(() -> beginNow("first broker connect"));
		}
	}

	private void beginNow(final String reason) {
		if (!armed || active) {
			return;
		}
		// Cleared before start so onUsage stops scheduling work. Cleared before onStarted so that
		// callback already sees isArmed() as false.
		armed = false;
		LOGGER.info("Demo session begins ({}).", reason);
		start(onExpired, onWarning);
		if (onStarted != null) {
			onStarted.run();
		}
	}

	/**
	 * Starts the demo period immediately. Prefer {@link #arm} plus
	 * {@link #onUsage()} so the period is anchored to actual use.
	 *
	 * @param onExpired runs on the FX thread when the demo session is over
	 * @param onWarning runs on the FX thread {@code WARN_BEFORE_END_MINUTES} minutes before the end
	 */
	public void start(final Runnable onExpired, final Runnable onWarning) {
		// Also guards direct calls, so a second start cannot create duplicate timers.
		if (active) {
			return;
		}
		active = true;
		// nanoTime is monotonic, so changes to the wall clock do not shorten or stretch
		// remainingMillis.
		startNanos = System.nanoTime();
		LOGGER.info("Trial started: {} minute(s).", trialDurationMillis / 60_000);
		// With 120 and 30 minutes, the warning fires after 90 minutes, which is 5,400,000 ms. If
		// the trial were 30 minutes or shorter, no warning would be scheduled.
		long warnAfter = trialDurationMillis - WARN_BEFORE_END_MINUTES * 60_000L;
		if (onWarning != null && warnAfter > 0) {
			warnTimer = new PauseTransition(Duration.millis(warnAfter));
			warnTimer.setOnFinished(event -> {
				LOGGER.info("Trial running low: {} minute(s) left.", WARN_BEFORE_END_MINUTES);
				onWarning.run();
			});
			warnTimer.play();
		}
		timer = new PauseTransition(Duration.millis(trialDurationMillis));
		timer.setOnFinished(event -> {
			// Cleared before onExpired runs, so the callback sees isActive() as false and
			// remainingMillis() as 0.
			active = false;
			LOGGER.info("Trial expired.");
			onExpired.run();
		});
		timer.play();
	}

	public boolean isActive() {
		return active;
	}

	/** @return true while the session waits for its first connect to start counting */
	public boolean isArmed() {
		return armed;
	}

	/** @return remaining milliseconds, 0 if not active */
	public long remainingMillis() {
		if (!active || startNanos < 0) {
			return 0;
		}
		// Nanoseconds are converted to milliseconds. The result is floored at 0 because the FX
		// timer can fire slightly after the computed end.
		long elapsed = (System.nanoTime() - startNanos) / 1_000_000L;
		return Math.max(0, trialDurationMillis - elapsed);
	}

	/**
	 * Resets both states, so arm can be called again afterwards. startNanos is left as it is, but
	 * remainingMillis returns 0 because active is false.
	 */
	public void cancel() {
		active = false;
		armed = false;
		if (warnTimer != null) {
			warnTimer.stop();
		}
		if (timer != null) {
			timer.stop();
		}
	}

	public long getTrialDurationMillis() {
		return trialDurationMillis;
	}

}
