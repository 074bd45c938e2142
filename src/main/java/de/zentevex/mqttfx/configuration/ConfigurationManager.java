package de.zentevex.mqttfx.configuration;

import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.MqttFXAppModel;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Singleton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Singleton manager for MQTT.fx application configuration lifecycle.
 * <p>
 * Handles the configuration lifecycle including:
 * </p>
 * <ul>
 * <li>Loading configuration from mqttfx-config.xml</li>
 * <li>Creating default configuration</li>
 * <li>Saving configuration to XML (JAXB)</li>
 * <li>Managing connection profile list</li>
 * <li>Synchronizing UI settings with UI layer</li>
 * </ul>
 *
 * <p>
 * Configuration File Location: MQTT-FX/mqttfx-config.xml below the system's
 * local application data path.
 * </p>
 *
 * <p>
 * Lifecycle:
 * </p>
 * <ol>
 * <li>Without a readable configuration file: uses a default configuration with
 * ad-hoc profile + 2 example profiles</li>
 * <li>Otherwise: Loads existing configuration from XML</li>
 * <li>Changes are persisted via {@link #saveConfiguration()}</li>
 * </ol>
 *
 * <p>
 * Default Connection Profiles:
 * </p>
 * <ul>
 * <li><strong>Ad-hoc</strong> - Special profile for ad-hoc connections</li>
 * <li><strong>Local Broker</strong> - 127.0.0.1:1883 with example fountain
 * subscription/publish messages</li>
 * <li><strong>HiveMQ Cloud</strong> - Template for cloud MQTT broker setup</li>
 * </ul>
 *
 * @see Configuration root XML element
 * @see JAXBConfigurationHandler XML marshalling
 * @see UIConfiguration UI settings storage
 */
@Singleton
public final class ConfigurationManager {

	/**
	 * Logger for configuration manager operations.
	 */
	private static final Logger LOGGER = LogManager.getLogger(ConfigurationManager.class);

	/**
	 * Directory where the configuration file is stored.
	 */
	public final File configDir = new File(OS.getSystemLocalAppDataPath() + "/MQTT-FX");

	/**
	 * Configuration file path (mqttfx-config.xml).
	 * <p>
	 * XML format representing MQTT.fx persistent state.
	 * </p>
	 */
	public final File configFile = new File(configDir + "/mqttfx-config.xml");

	/**
	 * Loaded configuration object (in-memory representation).
	 */
	private Configuration config;

	/**
	 * JAXB handler for XML marshalling/unmarshalling.
	 */
	private JAXBConfigurationHandler jaxbConfigurationLoader;

	/**
	 * Initializes configuration manager after construction.
	 * <p>
	 * Loads configuration from XML or creates defaults.
	 * </p>
	 */
	@PostConstruct
	public void init() {
		jaxbConfigurationLoader = new JAXBConfigurationHandler();
		loadConfiguration();
	}

	/**
	 * Loads configuration from XML file or creates default.
	 * <p>
	 * Algorithm:
	 * </p>
	 * <ol>
	 * <li>Attempt to load config file from disk</li>
	 * <li>If nothing was loaded: use default configuration</li>
	 * <li>Log each profile and disable automatic reconnect for Google Cloud IoT profiles</li>
	 * <li>Apply buffer sizes from the UI configuration to the application model</li>
	 * <li>Log the configuration file location</li>
	 * </ol>
	 */
	private void loadConfiguration() {
		// createDefaultConfiguration runs only when nothing was loaded, since it also pushes its
		// fresh UIConfiguration into ConfigurationTransferManager.
		config = jaxbConfigurationLoader.load(configFile)
				.orElseGet(this::createDefaultConfiguration);

		// Requires a non-null profile list. Both the default configuration and a file with a
		// connectionProfiles wrapper satisfy this.
		config.getConnectionProfiles().forEach(profile -> {
			LOGGER.info(String.format("loadConfiguration(): ConnectionProfile found: %s -- %s",
					profile.getProfileName(), profile.getLastSelectedPayloadDecoderId()));

			// Automatic reconnect is disabled for Google Cloud IoT profiles
			if (profile.getProfileType() == ProfileType.GOOGLE_CLOUD_IOT) {
				// Enforced on load so that a value edited in the file cannot switch reconnect back
				// on for this profile type.
				profile.getConnectionOptions().setAutomaticReconnect(false);
			}
		});

		// Apply buffer and console sizes from the UI configuration
		MqttFXAppModel.RECEIVED_MESSAGES_BUFFER_SIZE = config.getUiConfiguration().getReceivedMessagesBufferSize();
		// These are global statics on the application model. Later changes to the UI configuration
		// do not reach them until the next load.
		MqttFXAppModel.TOPIC_MESSAGES_BUFFER_SIZE = config.getUiConfiguration().getTopicMessagesBufferSize();
		MqttFXAppModel.LOGGING_CONSOLE_MAX_CHARS = config.getUiConfiguration().getLoggingConsoleMaxChars();
		MqttFXAppModel.SCRIPTING_CONSOLE_MAX_CHARS = config.getUiConfiguration().getScriptingConsoleMaxChars();

		LOGGER.info("Configuration loaded from " + configFile);
	}

	/**
	 * Saves current configuration to disk in XML format.
	 */
	public void saveConfiguration() {
		if (!configDir.exists()) {
			configDir.mkdirs();
		}

		// Automatic reconnect is disabled for Google Cloud IoT profiles
		config.getConnectionProfiles().forEach(profile -> {
			if (profile.getProfileType() == ProfileType.GOOGLE_CLOUD_IOT) {
				profile.getConnectionOptions().setAutomaticReconnect(false);
			}
		});

		// Every save stamps the current schema version and overwrites whatever version the file
		// was loaded with.
		config.setMqttfxConfgVersion(AppInfo.MQTTFX_CONFIG_VERSION);
		jaxbConfigurationLoader.save(config, configFile);
	}

	/**
	 * Creates default configuration for a fresh installation.
	 * <p>
	 * Contents:
	 * </p>
	 * <ul>
	 * <li><strong>Ad-hoc profile</strong> - Profile for ad-hoc connections
	 * (localhost:1883)</li>
	 * <li><strong>Local broker profile</strong> - 127.0.0.1:1883 with pre-configured
	 * subscription and fountain messages</li>
	 * <li><strong>HiveMQ Cloud profile</strong> - Template for cloud broker</li>
	 * </ul>
	 *
	 * <p>
	 * UI Defaults:
	 * </p>
	 * <ul>
	 * <li>Theme: LIGHT</li>
	 * </ul>
	 *
	 * @return new Configuration with default values
	 */
	public Configuration createDefaultConfiguration() {
		Configuration newConfig = new Configuration();

		newConfig.setMqttfxConfgVersion(AppInfo.MQTTFX_CONFIG_VERSION);
		// The working directory defaults to the configuration directory itself.
		newConfig.setWorkingDir(configDir.getAbsolutePath());

		UIConfiguration uiConfiguration = new UIConfiguration();
		uiConfiguration.setStyleName("LIGHT");
		newConfig.setUiConfiguration(uiConfiguration);
		// Keeps the transient UI state holder pointing at the same instance that is persisted
		// here.
		ConfigurationTransferManager.get().setUiConfiguration(uiConfiguration);

		ConnectionProfile adHocConnectionProfile = new ConnectionProfile();
		adHocConnectionProfile.setProfileName(AppInfo.AD_HOC_PROFILE_NAME);
		adHocConnectionProfile.setBrokerAddress("localhost");
		adHocConnectionProfile.setBrokerPort("1883");
		newConfig.setAdHocConnectionProfile(adHocConnectionProfile);


		ConnectionProfile connectionProfile1 = new ConnectionProfile();
		Topic topic = new Topic("home/garden/fountain");

		connectionProfile1.setProfileName("local broker");
		connectionProfile1.setBrokerAddress("127.0.0.1");
		connectionProfile1.setBrokerPort("1883");

		connectionProfile1.setLastPublishTopic("home/garden/fountain");
		connectionProfile1.getRecentPublishTopics().add("home/garden/fountain");

		connectionProfile1.setLastSubscriptionTopic(topic);
		connectionProfile1.getRecentSubscriptionTopics().add(topic);

		// Must match connectionProfile1's name exactly, since the profile is referenced by name,
		// not by object.
		uiConfiguration.setLastConnectionProfileName("local broker");

		Message message = new Message();
		message.setName("Switch Fountain ON");
		// String.getBytes() uses the platform default charset. The ASCII payloads "ON" and "OFF"
		// encode identically under the common charsets.
		message.setPayload("ON".getBytes());
		message.setTopic(topic);
		connectionProfile1.getPreDefinedMessages().add(message);

		// A separate Topic instance with the same name, so the two predefined messages do not
		// share one topic object.
		topic = new Topic("home/garden/fountain");
		message = new Message();
		message.setName("Switch Fountain OFF");
		message.setPayload("OFF".getBytes());
		message.setTopic(topic);
		connectionProfile1.getPreDefinedMessages().add(message);

		ConnectionProfile connectionProfile2 = new ConnectionProfile();
		Topic topic2 = new Topic("hivemq/test");

		connectionProfile2.setProfileName("New HiveMQ Cloud Connection");
		connectionProfile2.setBrokerAddress("127.0.0.1");
		connectionProfile2.setBrokerPort("8883");

		connectionProfile2.getConnectionOptions().setMqttVersion(HiveMQCloudSettings.DEFAULT_MQTT_VERSION.getVersionString());
		connectionProfile2.getConnectionOptions().setMqttVersionUseDefault(HiveMQCloudSettings.MQTT_VERSION_USE_DEFAULT);
		connectionProfile2.setProfileType(ProfileType.HIVEMQ_CLOUD);

		connectionProfile2.setLastPublishTopic(topic2.getName());
		connectionProfile2.getRecentPublishTopics().add(topic2.getName());

		connectionProfile2.setLastSubscriptionTopic(topic2);
		connectionProfile2.getRecentSubscriptionTopics().add(topic2);

		List<ConnectionProfile> profiles = new ArrayList<>();
		profiles.add(connectionProfile1);
		profiles.add(connectionProfile2);
		newConfig.setConnectionProfiles(profiles);

		return newConfig;
	}

	/**
	 * Gets the special ad-hoc connection profile.
	 *
	 * @return ConnectionProfile for ad-hoc connections
	 */
	public ConnectionProfile getAdHocConnectionProfile() {
		// Delegates to the loaded config, so every accessor here requires init() to have run
		// first.
		return config.getAdHocConnectionProfile();
	}

	/**
	 * Sets the ad-hoc connection profile.
	 *
	 * @param adHocConnectionProfile the connection profile
	 */
	public void setAdHocConnectionProfile(final ConnectionProfile adHocConnectionProfile) {
		config.setAdHocConnectionProfile(adHocConnectionProfile);
	}

	/**
	 * Gets application working directory path from configuration.
	 *
	 * @return path to working directory
	 */
	public String getWorkingDir() {
		return config.getWorkingDir();
	}

	/**
	 * Sets application working directory path.
	 *
	 * @param workingDir new working directory path
	 */
	public void setWorkingDir(final String workingDir) {
		config.setWorkingDir(workingDir);
	}

	/**
	 * Gets UI configuration settings from application configuration.
	 *
	 * @return UIConfiguration instance
	 */
	public UIConfiguration getUiConfiguration() {
		return config.getUiConfiguration();
	}

	/**
	 * Sets UI configuration settings.
	 * <p>
	 * Also synchronizes with ConfigurationTransferManager for UI layer access.
	 * </p>
	 *
	 * @param uiConfiguration the UI configuration to set
	 */
	public void setUiConfiguration(final UIConfiguration uiConfiguration) {
		config.setUiConfiguration(uiConfiguration);
		// Both holders must be updated together, or the UI layer and the persisted configuration
		// would refer to different UIConfiguration objects.
		ConfigurationTransferManager.get().setUiConfiguration(uiConfiguration);
	}

	// ======================== Broker Connection Profiles  =========================

	/**
	 * Gets list of all saved broker connection profiles (excluding ad-hoc).
	 *
	 * @return list of connection profiles
	 */
	public List<ConnectionProfile> getConnectionProfiles() {
		// Returns the live list held by the configuration. Changes made through it are persisted
		// on the next saveConfiguration().
		return config.getConnectionProfiles();
	}

	/**
	 * Sets list of broker connection profiles.
	 *
	 * @param connectionProfiles profiles to persist
	 */
	public void setConnectionProfiles(final List<ConnectionProfile> connectionProfiles) {
		config.setConnectionProfiles(connectionProfiles);
	}

	// ======================== File I/O  =========================

	/**
	 * Gets configuration XML file path.
	 *
	 * @return File reference to mqttfx-config.xml
	 */
	public File getConfigFile() {
		return configFile;
	}

	/**
	 * Gets configuration directory.
	 *
	 * @return File reference to configuration directory
	 */
	public File getConfigDir() {
		return configDir;
	}

}
