// Stand-in for the install4j launcher SplashScreen class that no registry serves: only the members this program calls.
package com.install4j.api.launcher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stand-in for the install4j launcher SplashScreen class that no registry serves: only the
 * members this program calls. Without the installer runtime there is no installer splash screen,
 * so messages only go to the log and hiding does nothing.
 */
public class SplashScreen {

    private static final Logger LOGGER = LogManager.getLogger(SplashScreen.class);

    private SplashScreen() {
    }

    /**
     * Logs the message that an installer splash screen would show.
     *
     * @param message the status message
     */
    public static void writeMessage(String message) {
        LOGGER.debug("Splash screen message: " + message);
    }

    /**
     * Hides the installer splash screen; there is none here.
     */
    public static void hide() {
        // no installer splash screen is shown
    }
}
