package de.zentevex.mqttfx.configuration;

import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.Topic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.beans.Observable;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.util.Callback;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents an MQTT broker connection configuration profile.
 * <p>
 * Encapsulates the settings needed to define a reusable broker connection
 * including broker address, connection options, and predefined
 * messages. Multiple profiles allow switching between different brokers or
 * configurations.
 * </p>
 *
 * <p>
 * Persistence: Serialized to XML via JAXB for storage in mqttfx-config.xml.
 * </p>
 *
 * @see ConnectionOptions for MQTT protocol-level settings
 * @see GoogleCloudIotOptions for Google Cloud IoT integration
 */
@XmlType(propOrder = { "profileName", "profileType", "brokerAddress", "brokerPort", "scriptsPath",
		"notificatonsEnabled", "showLastestMessagesOnly",
		"preDefinedMessages", "recentPublishTopics", "lastPublishTopic", "recentSubscriptionTopics", "lastSubscriptionTopic",
		"connectionOptions", "googleCloudIotOptions", "lastSelectedPayloadDecoderId", "namespaceExplorerOptions" })
public class ConnectionProfile implements Serializable, Comparable<ConnectionProfile> {

	/**
	 * Default payload decoder ID when none is specified.
	 */
	public static final String DEFAULT_PAYLOAD_DECODER_ID = "plain_text_decoder";

	/**
	 * Extractor so observable lists are notified when a profile name changes.
	 *
	 * @return Callback definition for extracting observable properties
	 */
	public static Callback<ConnectionProfile, Observable[]> extractor() {
		// Only profileName is exposed, so an extractor-backed ObservableList fires update events
		// for name changes only, not for other settings.
		return profile -> new Observable[] { profile.profileNameProperty() };
	}

	/**
	 * List of recently used subscription topics for quick access.
	 * <p>
	 * Persisted between sessions for convenience.
	 * </p>
	 */
	private List<Topic> recentSubscriptionTopics;

	/**
	 * List of recently used publish topics for quick access.
	 * <p>
	 * Persisted between sessions for convenience.
	 * </p>
	 */
	private List<String> recentPublishTopics;

	/**
	 * Predefined messages for quick publishing.
	 */
	private List<Message> preDefinedMessages;

	/**
	 * MQTT broker hostname or IP address.
	 */
	private String brokerAddress;

	/**
	 * MQTT broker port (typically 1883 for non-TLS, 8883 for TLS).
	 */
	private String brokerPort;

	/**
	 * Last used publish topic.
	 */
	private String lastPublishTopic;

	/**
	 * Last used subscription topic.
	 */
	private Topic lastSubscriptionTopic;

	/**
	 * Human-friendly name of this connection profile.
	 */
	private StringProperty profileName;

	/**
	 * Type of connection profile (MQTT_BROKER, GOOGLE_CLOUD_IOT, HIVEMQ_CLOUD, etc).
	 */
	private ProfileType profileType;

	/**
	 * Path to scripts associated with this profile.
	 */
	private String scriptsPath;

	/**
	 * MQTT connection options.
	 */
	private ConnectionOptions connectionOptions;

	/**
	 * Whether notifications are enabled for this profile.
	 */
	private boolean notificatonsEnabled;

	/**
	 * Whether to show only the latest message for each topic.
	 */
	private boolean showLastestMessagesOnly;

	/**
	 * ID of the last payload decoder selected for this profile.
	 */
	private String lastSelectedPayloadDecoderId;

	/**
	 * Google Cloud IoT-specific settings.
	 */
	private GoogleCloudIotOptions googleCloudIotOptions;

	/**
	 * Namespace explorer options.
	 */
	private NamespaceExplorerOptions namespaceExplorerOptions;

	/**
	 * Creates a new connection profile with default values.
	 * <p>
	 * Initializes with MQTT_BROKER type, 127.0.0.1:1883, and default options.
	 * </p>
	 */
	public ConnectionProfile() {
		init();
	}

	/**
	 * Initializes profile with default values.
	 * <p>
	 * Sets broker to 127.0.0.1:1883 and profile type to MQTT_BROKER.
	 * </p>
	 */
	private void init() {
		// Defaults go through the setters, so profileNameProperty() is created here and never
		// falls back to its lazy default name.
		setProfileType(ProfileType.MQTT_BROKER);
		setBrokerAddress("127.0.0.1");
		setBrokerPort("1883");
		setLastPublishTopic("");
		setScriptsPath("");
		setNotificatonsEnabled(false);
		setShowLastestMessagesOnly(false);
		setLastSelectedPayloadDecoderId(DEFAULT_PAYLOAD_DECODER_ID);
		setProfileName("default profile");

		// These option objects are always non-null after construction. dublicate(), equals() and
		// hashCode() rely on that.
		connectionOptions = ConnectionOptions.create();
		googleCloudIotOptions = GoogleCloudIotOptions.create();
		namespaceExplorerOptions = NamespaceExplorerOptions.create();
	}

	// ======================== Connection Configuration =========================

	/**
	 * Checks if MQTT 3.x protocol is enabled for this connection.
	 *
	 * @return true if MQTT 3.x should be used
	 */
	public boolean isUseMqtt3() {
		return connectionOptions.mqttVersion().isMqtt3();
	}

	/**
	 * Checks if MQTT 5 protocol is enabled for this connection.
	 *
	 * @return true if MQTT 5 should be used
	 */
	public boolean isUseMqtt5() {
		return connectionOptions.mqttVersion().isMqtt5();
	}

	/**
	 * Gets Google Cloud IoT-specific configuration options.
	 *
	 * @return options for Google Cloud IoT
	 */
	public GoogleCloudIotOptions getGoogleCloudIotOptions() {
		return googleCloudIotOptions;
	}

	/**
	 * Sets Google Cloud IoT-specific options.
	 *
	 * @param googleCloudIotOptions the options to set
	 */
	public void setGoogleCloudIotOptions(final GoogleCloudIotOptions googleCloudIotOptions) {
		this.googleCloudIotOptions = googleCloudIotOptions;
	}

	public NamespaceExplorerOptions getNamespaceExplorerOptions() {
		return namespaceExplorerOptions;
	}

	public void setNamespaceExplorerOptions(final NamespaceExplorerOptions namespaceExplorerOptions) {
		this.namespaceExplorerOptions = namespaceExplorerOptions;
	}

	// ======================== Connection Profile Configuration =========================

	/**
	 * Gets the connection profile type.
	 *
	 * @return ProfileType (MQTT_BROKER, GOOGLE_CLOUD_IOT, etc), MQTT_BROKER if unset
	 */
	public ProfileType getProfileType() {
		// The getter fills in MQTT_BROKER when the field is null, for example when the XML omits
		// profileType. The first read therefore mutates the object.
		if (profileType == null) {
			setProfileType(ProfileType.MQTT_BROKER);
		}

		return profileType;
	}

	/**
	 * Sets the connection profile type.
	 *
	 * @param profileType the profile type to set
	 */
	public void setProfileType(final ProfileType profileType) {
		this.profileType = profileType;
	}

	/**
	 * Gets the ID of the last payload decoder selected for this profile.
	 *
	 * @return decoder identifier, {@link #DEFAULT_PAYLOAD_DECODER_ID} if unset
	 */
	public String getLastSelectedPayloadDecoderId() {
		// An empty string is treated the same as null, so callers never see an empty decoder id.
		if (lastSelectedPayloadDecoderId == null || lastSelectedPayloadDecoderId.isEmpty()) {
			// Fallback to default if not set
			return DEFAULT_PAYLOAD_DECODER_ID;
		}

		return lastSelectedPayloadDecoderId;
	}

	/**
	 * Sets the ID of the payload decoder to use.
	 *
	 * @param lastSelectedPayloadDecoderId the decoder identifier
	 */
	public void setLastSelectedPayloadDecoderId(final String lastSelectedPayloadDecoderId) {
		this.lastSelectedPayloadDecoderId = lastSelectedPayloadDecoderId;
	}

	/**
	 * Checks if notifications are enabled for this profile.
	 *
	 * @return true if notifications should be shown
	 */
	public boolean isNotificatonsEnabled() {
		return notificatonsEnabled;
	}

	/**
	 * Sets whether notifications are enabled.
	 *
	 * @param notificatonsEnabled true to enable notifications
	 */
	public void setNotificatonsEnabled(final boolean notificatonsEnabled) {
		this.notificatonsEnabled = notificatonsEnabled;
	}

	/**
	 * Checks if only the latest message per topic should be displayed.
	 *
	 * @return whether to show only latest
	 */
	public boolean isShowLastestMessagesOnly() {
		return showLastestMessagesOnly;
	}

	/**
	 * Sets whether to show only the latest message per topic.
	 *
	 * @param showLastestMessagesOnly the setting
	 */
	public void setShowLastestMessagesOnly(final boolean showLastestMessagesOnly) {
		this.showLastestMessagesOnly = showLastestMessagesOnly;
	}

	/**
	 * Gets path to scripts for this profile.
	 *
	 * @return scripts path (empty if not configured)
	 */
	public String getScriptsPath() {
		return scriptsPath;
	}

	/**
	 * Sets path to scripts.
	 *
	 * @param scriptsPath the scripts path
	 */
	public void setScriptsPath(final String scriptsPath) {
		this.scriptsPath = scriptsPath;
	}
	// ================== Recent topics ===========================

	/**
	 * Gets recent publish topics.
	 * <p>
	 * Lazily initializes collection on first access.
	 * </p>
	 *
	 * @return list of recently used publish topics
	 */
	@XmlElementWrapper
	@XmlElement(name = "topic")
	public List<String> getRecentPublishTopics() {
		if (recentPublishTopics == null) {
			recentPublishTopics = new ArrayList<>();
		}

		return recentPublishTopics;
	}

	public void setRecentPublishTopics(final List<String> publishTopics) {
		// Copies the elements into the existing list instead of adopting the argument, so the list
		// object that JAXB and other holders reference stays the same.
		getRecentPublishTopics().clear();
		getRecentPublishTopics().addAll(publishTopics);
	}

	/**
	 * Gets recent subscription topics.
	 * <p>
	 * Lazily initializes collection on first access.
	 * </p>
	 *
	 * @return list of recently used subscription topics
	 */
	@XmlElementWrapper
	@XmlElement(name = "topic")
	public List<Topic> getRecentSubscriptionTopics() {
		if (recentSubscriptionTopics == null) {
			recentSubscriptionTopics = new ArrayList<>();
		}

		return recentSubscriptionTopics;
	}

	public void setRecentSubscriptionTopics(final List<Topic> subscriptionTopics) {
		getRecentSubscriptionTopics().clear();
		getRecentSubscriptionTopics().addAll(subscriptionTopics);
	}

	// ================== Predefined Message List ===================================

	/**
	 * Gets list of predefined messages for quick publishing.
	 * <p>
	 * Lazily initializes collection on first access.
	 * </p>
	 *
	 * @return list of predefined messages
	 */
	@XmlElementWrapper
	@XmlElement(name = "message")
	public List<Message> getPreDefinedMessages() {
		if (preDefinedMessages == null) {
			preDefinedMessages = new ArrayList<>();
		}

		return preDefinedMessages;
	}

	/**
	 * Sets predefined messages, replacing existing list.
	 *
	 * @param messages the predefined messages to set
	 */
	public void setPreDefinedMessages(final List<Message> messages) {
		getPreDefinedMessages().clear();
		getPreDefinedMessages().addAll(messages);
	}

	// ================== Getters / Setters ===========================

	public String getBrokerAddress() {
		return brokerAddress;
	}

	public void setBrokerAddress(final String brokerAddress) {
		this.brokerAddress = brokerAddress;
	}

	public String getBrokerPort() {
		return brokerPort;
	}

	public void setBrokerPort(final String brokerPort) {
		this.brokerPort = brokerPort;
	}

	@XmlElement
	public ConnectionOptions getConnectionOptions() {
		return connectionOptions;
	}

	public void setConnectionOptions(final ConnectionOptions connectionOptions) {
		this.connectionOptions = connectionOptions;
	}

	public String getLastPublishTopic() {
		return lastPublishTopic;
	}

	public void setLastPublishTopic(final String lastPublishTopic) {
		this.lastPublishTopic = lastPublishTopic;
	}

	public Topic getLastSubscriptionTopic() {
		return lastSubscriptionTopic;
	}

	public void setLastSubscriptionTopic(final Topic lastSubscriptionTopic) {
		this.lastSubscriptionTopic = lastSubscriptionTopic;
	}

	public StringProperty profileNameProperty() {
		if (profileName == null) {
			// The fallback name applies only if the property is read before any name is set. The
			// constructor always sets one.
			profileName = new SimpleStringProperty("no profile name given");
		}

		return profileName;
	}

	public String getProfileName() {
		return profileNameProperty().get();
	}

	public void setProfileName(final String profileName) {
		profileNameProperty().set(profileName);
	}

	// ======================== Object Operations =========================

	/**
	 * Creates a copy of this connection profile.
	 * <p>
	 * Predefined messages, scripts path and display flags are not copied.
	 * </p>
	 *
	 * @return new ConnectionProfile copy with "Copy of " prefix in name
	 */
	public ConnectionProfile dublicate() {
		// The new profile starts from constructor defaults. Fields not copied below (predefined
		// messages, scripts path, notification and latest-only flags) keep those defaults.
		ConnectionProfile connectionProfileNew = new ConnectionProfile();

		// Example: duplicating "local broker" yields "Copy of local broker". Duplicating again
		// gives "Copy of Copy of local broker".
		connectionProfileNew.setProfileName("Copy of " + getProfileName());
		connectionProfileNew.setProfileType(getProfileType());
		connectionProfileNew.setBrokerAddress(getBrokerAddress());
		connectionProfileNew.setBrokerPort(getBrokerPort());
		// The list is new, but the Topic elements are the same instances as in the source profile.
		connectionProfileNew.setRecentSubscriptionTopics(getRecentSubscriptionTopics());
		connectionProfileNew.setRecentPublishTopics(getRecentPublishTopics());

		connectionProfileNew.setConnectionOptions(connectionOptions.dublicate());
		connectionProfileNew.setGoogleCloudIotOptions(googleCloudIotOptions.dublicate());

		connectionProfileNew.setLastPublishTopic(getLastPublishTopic());
		// Shares the same Topic object with the source profile rather than a copy.
		connectionProfileNew.setLastSubscriptionTopic(getLastSubscriptionTopic());
		connectionProfileNew.setLastSelectedPayloadDecoderId(getLastSelectedPayloadDecoderId());
		connectionProfileNew.setNamespaceExplorerOptions(namespaceExplorerOptions.dublicate());

		return connectionProfileNew;
	}

	/**
	 * Checks equality with another connection profile.
	 * <p>
	 * Compares the relevant settings to determine if profiles are identical.
	 * </p>
	 *
	 * @param otherObject the object to compare
	 * @return true if profiles have identical configuration
	 */
	@Override
	public boolean equals(final Object otherObject) {
		// Predefined messages, scripts path, the display flags and the last publish/subscription
		// topics take no part in equality.
		if (!(otherObject instanceof ConnectionProfile) && otherObject != this) {
			return false;
		}

		ConnectionProfile otherProfile = (ConnectionProfile) otherObject;

		return getBrokerAddress().equals(otherProfile.getBrokerAddress())
				&& getBrokerPort().equals(otherProfile.getBrokerPort())
				&& getProfileName().equals(otherProfile.getProfileName())
				&& getProfileType().equals(otherProfile.getProfileType())
				&& getConnectionOptions().equals(otherProfile.getConnectionOptions())
				&& getGoogleCloudIotOptions().equals(otherProfile.getGoogleCloudIotOptions())
				&& getRecentPublishTopics().equals(otherProfile.getRecentPublishTopics())
				&& getRecentSubscriptionTopics().equals(otherProfile.getRecentSubscriptionTopics())
				&& getLastSelectedPayloadDecoderId().equals(otherProfile.getLastSelectedPayloadDecoderId())
				&& getNamespaceExplorerOptions().equals(otherProfile.getNamespaceExplorerOptions());
	}

	/**
	 * Computes hash code for this connection profile.
	 * <p>
	 * Used in collections like HashSet or HashMap.
	 * </p>
	 *
	 * @return hash code based on key settings
	 */
	@Override
	public int hashCode() {
		// Standard multiply-and-add mixing. Each field shifts the previous result by a factor of
		// 43, so the field order changes the hash.
		int hashCode = 5;
		int prime = 43;

		hashCode = hashCode * prime + brokerAddress.hashCode();
		hashCode = hashCode * prime + brokerPort.hashCode();
		hashCode = hashCode * prime + Objects.hashCode(getProfileName());
		hashCode = hashCode * prime + getProfileType().hashCode();
		hashCode = hashCode * prime + connectionOptions.hashCode();
		hashCode = hashCode * prime + googleCloudIotOptions.hashCode();
		hashCode = hashCode * prime + getLastSelectedPayloadDecoderId().hashCode();
		hashCode = hashCode * prime + namespaceExplorerOptions.hashCode();

		return hashCode;
	}

	/**
	 * Compares this connection profile with another by profile name.
	 *
	 * @param other the profile to compare
	 * @return result of comparing the profile names, 0 if other is null
	 */
	@Override
	public int compareTo(final ConnectionProfile other) {
		if (other == null) {
			return 0;
		}

		// Case-sensitive String ordering: "Zeta" sorts before "alpha" because uppercase code
		// points are lower.
		return getProfileName().compareTo(other.getProfileName());
	}

}
