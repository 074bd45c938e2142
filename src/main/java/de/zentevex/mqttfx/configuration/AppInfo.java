package de.zentevex.mqttfx.configuration;

/**
 * Container for application metadata.
 *
 * <p>
 * Provides compile-time information about the running MQTT.fx application
 * including branding, version information, URLs, and resource paths.
 * All fields are public static final for easy access without instantiation.
 * </p>
 *
 * <p>
 * Typical values:
 * </p>
 * <ul>
 * <li>Application name: "MQTT.fx"</li>
 * <li>Config version: "5.3.0"</li>
 * <li>Edition: COMMUNITY, STANDARD, or ENTERPRISE</li>
 * <li>Documentation URL: external links to user manual and update server</li>
 * </ul>
 *
 * @see Configuration
 */
public class AppInfo {

    /** Current MQTT.fx edition flag. */
    public static final Edition MQTTFX_EDITION = Edition.STANDARD;
    /** Configuration schema version written into the configuration file. */
    public static final String MQTTFX_CONFIG_VERSION = "5.3.0";
    /** Application name. */
    public static final String APPLICATION_NAME = "MQTT.fx";
    /** Application working directory name. */
    public static final String APPLICATION_WORKING_DIR_NAME = "MQTT-FX";
    /** Command-line client name. */
    public static final String APPLICATION_CLI_NAME = "mqttfx";
    /** Application addons directory name. */
    public static final String APPLICATION_ADDONS_DIR_NAME = "addons";
    /** Application version including edition suffix. */
    public static final String APPLICATION_VERSION = "5.14.1 - " + MQTTFX_EDITION;
    /** URL of the auto-update appcast file. */
    public static final String APPLICATION_UPDATE_URL = "https://www.vendor.example/apps/mqttfx/appcast.xml";
    /** URL to the online user manual. */
    public static final String APPLICATION_USER_MANUAL_URL = "https://mqttfx-manual.vendor-docs.example/";
    /** Copyright notice. */
    public static final String APPLICATION_COPYRIGHT = "(c) copyright 2014-2026 Example Vendor Ltd";
    /** Classpath location of the main application icon. */
    public static final String APPLICATION_ICON = "/images/MQTT.fx-icon.png";
    /** Classpath location of release notes HTML file. */
    public static final String APPLICATION_RELEASE_NOTES_FILE = "/RELEASE_NOTES.html";
    /** Classpath location of software license terms and conditions HTML file. */
    public static final String APPLICATION_LICENSE_FILE = "/licenses/zentevex_terms_and_conditions.html";
    /** Classpath location of the third-party notices file. */
    public static final String THIRD_PARTY_LICENSE_FILE = "/licenses/THIRD-PARTY-NOTICES.txt";
    /** Default name for ad-hoc connection profiles. */
    public static final String AD_HOC_PROFILE_NAME = "Ad-Hoc Profile";

    /** PayPal donation page URL. */
    public static final String DONATION_PAYPAL_URL = "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID";
    /** Free trial registration URL. */
    public static final String FREE_TRIAL_URL = "https://www.vendor.example/freetrial/";
    /** Commercial license purchase URL. */
    public static final String LICENSE_PURCHASE_URL = "https://www.vendor.example";

    /**
     * Private constructor to prevent instantiation.
     * All fields are static constants.
     */
    private AppInfo() {
    }

    /**
     * Indicates whether this build uses the standard edition.
     *
     * @return true when the current edition is {@link Edition#STANDARD}
     */
    public static boolean isStandardEdition() {
        // The edition is fixed at compile time in MQTTFX_EDITION, so exactly one of the three
        // edition checks returns true for a given build.
        return MQTTFX_EDITION.equals(Edition.STANDARD);
    }

    /**
     * Indicates whether this build uses the enterprise edition.
     *
     * @return true when the current edition is {@link Edition#ENTERPRISE}
     */
    public static boolean isEnterpriseEdition() {
        // Same rule as isStandardEdition: true only when the constant was compiled as ENTERPRISE.
        return MQTTFX_EDITION.equals(Edition.ENTERPRISE);
    }

    /**
     * Indicates whether this build uses the community edition.
     *
     * @return true when the current edition is {@link Edition#COMMUNITY}
     */
    public static boolean isCommunityEdition() {
        // Same rule as isStandardEdition: true only when the constant was compiled as COMMUNITY.
        return MQTTFX_EDITION.equals(Edition.COMMUNITY);
    }
}
