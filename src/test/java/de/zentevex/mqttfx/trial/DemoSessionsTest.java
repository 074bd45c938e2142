package de.zentevex.mqttfx.trial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

import de.zentevex.mqttfx.testutil.Fx;

/**
 * The demo-session counter that the gate rests on: it is kept in two stores, and neither a
 * rolled-back nor an altered store gives sessions back.
 */
class DemoSessionsTest {

    @Test
    void counterSurvivesRollbackAndAlteredValueExhausts() throws Exception {
        Fx.freshHome();
        // A fresh home starts with 5 sessions.
        assertEquals(5, new DemoSessions().remaining());

        new DemoSessions().consumeOne();
        assertEquals(4, new DemoSessions().remaining());

        // Removing one store does not give the session back: the file still counts it.
        Preferences.userRoot().node("de/zentevex/mqttfx").removeNode();
        assertEquals(4, new DemoSessions().remaining());

        // An edited value fails its seal and counts as exhausted.
        Path file = Path.of(System.getProperty("user.home"), "MQTT-FX", ".mqttfx-ds");
        // Changes the leading "1:" of the stored value to "0:" without renewing its seal.
        Files.writeString(file, Files.readString(file).replaceFirst("^1:", "0:"));
        assertFalse(new DemoSessions().hasRemaining());

        // Leaves a fresh home so later tests in this JVM do not see the exhausted counter.
        Fx.freshHome();
    }
}
