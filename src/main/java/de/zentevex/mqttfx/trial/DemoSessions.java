package de.zentevex.mqttfx.trial;

import de.zentevex.mqttfx.configuration.OS;
import de.zentevex.mqttfx.license.LicenseIntegrity;

import jakarta.inject.Singleton;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Persists and verifies the trial demo-session counter: the user may start at
 * most {@value #MAX_SESSIONS} demo sessions.
 *
 * The counter is written to the preference store and a SHA-256-sealed file
 * under the local application data folder, so a single deleted store does not
 * reset the allowance.
 */
@Singleton
public class DemoSessions {

	private static final Logger LOGGER = LogManager.getLogger(DemoSessions.class);

	/** Maximum number of trial demo sessions per machine. */
	public static final int MAX_SESSIONS = 5;

	private static final String SALT = "mqttfx-demo-sessions-v1:";
	private static final String PREFS_NODE = "de/zentevex/mqttfx";
	private static final String PREFS_KEY = "dsc";
	private static final String FILE_NAME = ".mqttfx-ds";

	/** Cached value; -1 means not loaded yet. */
	private int used = -1;

	/** @return the number of demo sessions already used */
	public synchronized int used() {
		if (used < 0) {
			// Taking the larger of the two stores means deleting or rolling back one of them
			// cannot lower the count. A store that failed verification reads as MAX_SESSIONS, so
			// it wins here.
			used = Math.max(readFromPrefs(), readFromFile());
		}
		return used;
	}

	/** @return the number of demo sessions left for this machine */
	public synchronized int remaining() {
		return Math.max(0, MAX_SESSIONS - used());
	}

	/** @return true if at least one demo session is still available */
	public synchronized boolean hasRemaining() {
		return remaining() > 0;
	}

	/**
	 * Persists one more consumed demo session.
	 */
	public synchronized void consumeOne() {
		// Clamped so repeated calls after exhaustion stay at MAX_SESSIONS, which decode accepts as
		// valid.
		used = Math.min(MAX_SESSIONS, used() + 1);
		LOGGER.info("Demo session consumed: {} of {} used.", used, MAX_SESSIONS);
		// Both stores get the same value. A failure in one is only logged, so the other still
		// holds the count.
		writeToPrefs(used);
		writeToFile(used);
	}

	private static String encode(int count) {
		// For count 3 this yields "3:" followed by the SHA-256 hex of SALT + "3". Changing SALT
		// makes every stored value fail verification.
		return count + ":" + LicenseIntegrity.sha256Hex((SALT + count).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Decodes a stored value, verifying its integrity seal.
	 * A missing value is 0; a seal mismatch (tampering) counts as exhausted allowance.
	 */
	private static int decode(String value) {
		if (value == null || value.isBlank()) {
			return 0;
		}
		int sep = value.indexOf(':');
		if (sep > 0) {
			try {
				int count = Integer.parseInt(value.substring(0, sep).trim());
				// The count must lie in 0..MAX_SESSIONS and re-encode to exactly the trimmed
				// stored text. Any edited number or seal fails this check.
				if (count >= 0 && count <= MAX_SESSIONS && encode(count).equals(value.trim())) {
					return count;
				}
			} catch (NumberFormatException ignore) {
				// fall through to the tampering branch
			}
		}
		LOGGER.warn("Demo session counter failed verification, treating as exhausted.");
		return MAX_SESSIONS;
	}

	private int readFromPrefs() {
		try {
			return decode(Preferences.userRoot().node(PREFS_NODE).get(PREFS_KEY, null));
		} catch (Exception e) {
			LOGGER.warn("Could not read demo session counter from preferences: {}", e.toString());
			// An unreadable store counts as 0. The other store can still hold the real value
			// through the max in used().
			return 0;
		}
	}

	private void writeToPrefs(int count) {
		try {
			var node = Preferences.userRoot().node(PREFS_NODE);
			node.put(PREFS_KEY, encode(count));
			node.flush();
		} catch (Exception e) {
			LOGGER.warn("Could not persist demo session counter to preferences: {}", e.toString());
		}
	}

	private static Path counterFile() {
		return Path.of(OS.getSystemLocalAppDataPath(), "MQTT-FX", FILE_NAME);
	}

	private int readFromFile() {
		try {
			Path file = counterFile();
			// A missing file means no session has been used yet. This case is separate from a
			// present but invalid file, which counts as exhausted.
			if (!Files.exists(file)) {
				return 0;
			}
			return decode(Files.readString(file, StandardCharsets.UTF_8));
		} catch (Exception e) {
			LOGGER.warn("Could not read demo session counter file: {}", e.toString());
			return 0;
		}
	}

	private void writeToFile(int count) {
		try {
			Path file = counterFile();
			// The parent folder may not exist on first use. writeString replaces any earlier
			// content.
			Files.createDirectories(file.getParent());
			Files.writeString(file, encode(count), StandardCharsets.UTF_8);
		} catch (Exception e) {
			LOGGER.warn("Could not persist demo session counter file: {}", e.toString());
		}
	}

}
