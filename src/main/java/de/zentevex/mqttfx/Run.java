/*
 * Entry point: records in a system property whether a splash screen is showing, starts logging,
 * then passes the arguments to the UI's main.
 */
package de.zentevex.mqttfx;

import de.zentevex.mqttfx.configuration.Logging;
import de.zentevex.mqttfx.ui.MQTTFX;

import java.awt.SplashScreen;

public class Run {

	public static final String AWT_SPLASH_PROPERTY = "mqttfx.awt.splash";

	public static void main(String[] args) {
		if (SplashScreen.getSplashScreen() != null) {
			System.setProperty(AWT_SPLASH_PROPERTY, "true");
		}
		Logging.get().initLogging();
		MQTTFX.main(args);
	}
}
