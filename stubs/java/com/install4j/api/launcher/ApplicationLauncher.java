// Stand-in for the install4j launcher ApplicationLauncher class that no registry serves: only the members this program calls.
package com.install4j.api.launcher;

import java.io.IOException;

/**
 * Stand-in for the install4j launcher ApplicationLauncher class that no registry serves: only the
 * members this program calls. The installer runtime that runs launchers is not present, so
 * launching always fails with an IOException.
 */
public class ApplicationLauncher {

    private ApplicationLauncher() {
    }

    /**
     * Callback for the end of a launched application.
     */
    public interface Callback {
    }

    /**
     * Launches an installer launcher by id; always fails here.
     *
     * @param id the launcher id
     * @param arguments the launcher arguments
     * @param blocking whether to wait for the launcher
     * @param callback the callback, may be null
     * @throws IOException always: no installer runtime is present
     */
    public static void launchApplication(String id, String[] arguments, boolean blocking, Callback callback) throws IOException {
        throw new IOException("Cannot launch application " + id + ": no installer runtime is present");
    }
}
