/*
 * Resolves the addon directory under the platform's local app-data path and creates it, with any
 * missing parents, when it does not exist yet. One instance is shared through get(), and building
 * it runs the directory check once.
 */
package de.zentevex.mqttfx.addon.payload;

import de.zentevex.mqttfx.configuration.OS;

import jakarta.inject.Singleton;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Singleton
public final class AddonManager {
	
	private static final Logger LOGGER = LogManager.getLogger(AddonManager.class);

	private static AddonManager me;
	
	private final String addonLookupPath = OS.getSystemLocalAppDataPath() + "/MQTT-FX/addons";
	private File addonLookupDir;

    private AddonManager() {
    	super();
    	init();
    }
	
    /**
     * Creates the instance on the first call only, so the directory is checked or created at that
     * point; later calls return the same object.
     */
    public static AddonManager get() {
    	if (me == null) {
    		me = new AddonManager();
    	}

    	return me;
    }

	
	private void init() {
		addonLookupDir = new File(getAddonLookupPath());
		verifyAddonLookupPathExists();
	}
	
	public File getAddonLookupDir() {
		return addonLookupDir;
	}

	public String getAddonLookupPath() {
		return addonLookupPath;
	}
	
	/**
	 * Creates the directory and its parents when it is missing, then reports whether
	 * it exists now.
	 */
	public boolean verifyAddonLookupPathExists() {
		LOGGER.info("Verifing wether AddonLookupPath " + getAddonLookupDir().getAbsolutePath() + "exists:");
		if (!getAddonLookupDir().exists()) {
			LOGGER.info("AddonLookupPath not found, let me create it für you.");
			getAddonLookupDir().mkdirs();
		}
		LOGGER.info("Done. Place your addons here: " + getAddonLookupDir().getAbsolutePath());
		return getAddonLookupDir().exists();
	}

}
