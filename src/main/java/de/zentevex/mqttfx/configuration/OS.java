package de.zentevex.mqttfx.configuration;

import java.util.Locale;

/**
 * Operating system specifics.
 */
public class OS {

    /**
     * Read once, when the class loads. The empty default keeps a missing property from failing,
     * and it then matches neither Windows nor macOS.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    /**
     * @return true when running on macOS
     */
    public static boolean isMac() {
        return OS_NAME.startsWith("mac");
    }

    /**
     * @return the folder under which the application keeps its MQTT-FX folder: %LOCALAPPDATA% on
     *         Windows, ~/Library/Application Support on macOS and the user's home elsewhere
     */
    public static String getSystemLocalAppDataPath() {
        String userHome = System.getProperty("user.home");
        if (OS_NAME.startsWith("windows")) {
            String localAppData = System.getenv("LOCALAPPDATA");
            // Falls back to the home folder when LOCALAPPDATA is unset.
            return localAppData != null ? localAppData : userHome;
        }
        if (isMac()) {
            return userHome + "/Library/Application Support";
        }
        return userHome;
    }
}
