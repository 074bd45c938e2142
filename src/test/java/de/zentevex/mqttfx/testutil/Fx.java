package de.zentevex.mqttfx.testutil;

import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javafx.application.Platform;

/**
 * The JavaFX toolkit and a throw-away home folder for tests.
 */
public final class Fx {

    private Fx() {
    }

    /**
     * Points user.home at a new empty folder and removes the program's stored preferences, so a
     * test starts as on a fresh machine.
     */
    public static void freshHome() throws Exception {
        // Only the home folder is replaced; the stored preferences are removed on their own below.
        System.setProperty("user.home", Files.createTempDirectory("mqttfx-home").toString());
        Preferences root = Preferences.userRoot();
        if (root.nodeExists("de/zentevex/mqttfx")) {
            root.node("de/zentevex/mqttfx").removeNode();
            // Writes the removal to the backing store now rather than leaving it to a later sync.
            root.flush();
        }
    }

    /** Starts the toolkit once for this JVM. */
    public static void start() {
        try {
            // Platform.startup throws IllegalStateException once the toolkit is running in this
            // JVM.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test of this JVM
        }
        // Without this, closing the last window would end the toolkit, and later tests in this JVM
        // could not use it.
        Platform.setImplicitExit(false);
    }

    /** Runs the call on the FX thread and returns its result. */
    public static <T> T call(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        // Must not be called on the FX thread: the task would queue behind the waiting caller, and
        // get() would time out after 60 s.
        Platform.runLater(task);
        return task.get(60, TimeUnit.SECONDS);
    }

    /** Waits up to the given seconds until the condition holds. */
    public static void waitFor(int seconds, BooleanSupplier condition) throws InterruptedException, IOException {
        // The long factor keeps the product from overflowing an int. For example, 30 s ends about
        // 30 000 ms from now, checked every 100 ms on the calling thread.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IOException("condition not met within " + seconds + " s");
            }
            Thread.sleep(100);
        }
    }
}
