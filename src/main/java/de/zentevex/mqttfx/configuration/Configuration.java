package de.zentevex.mqttfx.configuration;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB Configuration root element for MQTT.fx settings persistence.
 * <p>
 * Represents the application's configuration state that persists between
 * sessions.
 * Handles XML object mapping to and from mqttfx-config.xml.
 * </p>
 *
 * <p>
 * Serialized Properties:
 * </p>
 * <ul>
 * <li>mqttfxConfgVersion - Configuration schema version</li>
 * <li>workingDir - Application working directory path</li>
 * <li>uiConfiguration - UI settings</li>
 * <li>connectionProfiles - List of saved broker connection profiles</li>
 * <li>adHocConnectionProfile - Profile for ad-hoc connections</li>
 * </ul>
 *
 * <p>
 * JAXB Annotations:
 * </p>
 * <ul>
 * <li>@XmlRootElement - Defines root XML element</li>
 * <li>@XmlAccessorType(FIELD) - Accesses fields directly</li>
 * <li>@XmlType propOrder - Guarantees element sequence in XML output</li>
 * <li>@XmlElementWrapper/@XmlElement - Structures collection serialization</li>
 * </ul>
 *
 * @see ConfigurationManager
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {
		"mqttfxConfgVersion",
		"workingDir",
		"uiConfiguration",
		"connectionProfiles",
		"adHocConnectionProfile"
})
public class Configuration implements Serializable {

	// Changing this value makes Java-serialized instances from earlier builds fail to deserialize.
	// It has no effect on the XML file.
	private static final long serialVersionUID = 1L;

	// Field names are referenced as strings in propOrder. Renaming a field without updating that
	// list makes the JAXB context fail to build.
	private String mqttfxConfgVersion;

	// Written by ConfigurationManager as the absolute path of the configuration directory when
	// defaults are created.
	private String workingDir;

	// ConfigurationManager.loadConfiguration dereferences this without a null check, so a loaded
	// file must contain a uiConfiguration element.
	private UIConfiguration uiConfiguration;

	// Kept outside connectionProfiles, so it never appears in the list of saved profiles.
	private ConnectionProfile adHocConnectionProfile;

	// Serialized as
	// <connectionProfiles><connectionProfile>…</connectionProfile></connectionProfiles>. If the
	// wrapper is absent from the XML, JAXB leaves this field null, and ConfigurationManager
	// iterates it without a check.
	@XmlElementWrapper(name = "connectionProfiles")
	@XmlElement(name = "connectionProfile")
	private List<ConnectionProfile> connectionProfiles;

	/**
	 * Gets the configuration schema version.
	 *
	 * @return mqttfx configuration version string
	 */
	public String getMqttfxConfgVersion() {
		return mqttfxConfgVersion;
	}

	/**
	 * Sets the configuration schema version.
	 *
	 * @param mqttfxConfgVersion the version string to set
	 */
	public void setMqttfxConfgVersion(final String mqttfxConfgVersion) {
		this.mqttfxConfgVersion = mqttfxConfgVersion;
	}

	/**
	 * Gets the special ad-hoc connection profile.
	 *
	 * @return ConnectionProfile for ad-hoc connections
	 */
	public ConnectionProfile getAdHocConnectionProfile() {
		return adHocConnectionProfile;
	}

	/**
	 * Sets the ad-hoc connection profile.
	 *
	 * @param adHocConnectionProfile the connection profile
	 */
	public void setAdHocConnectionProfile(final ConnectionProfile adHocConnectionProfile) {
		this.adHocConnectionProfile = adHocConnectionProfile;
	}

	/**
	 * Gets UI configuration settings.
	 *
	 * @return UIConfiguration instance
	 */
	public UIConfiguration getUiConfiguration() {
		return uiConfiguration;
	}

	/**
	 * Sets UI configuration settings.
	 *
	 * @param uiConfiguration the UI configuration to set
	 */
	public void setUiConfiguration(final UIConfiguration uiConfiguration) {
		this.uiConfiguration = uiConfiguration;
	}

	/**
	 * Gets the application working directory path.
	 *
	 * @return path to working directory
	 */
	public String getWorkingDir() {
		return workingDir;
	}

	/**
	 * Sets the application working directory path.
	 *
	 * @param workingDir the directory path
	 */
	public void setWorkingDir(final String workingDir) {
		this.workingDir = workingDir;
	}

	/**
	 * Gets all saved broker connection profiles.
	 *
	 * @return list of connection profiles (may be null)
	 */
	public List<ConnectionProfile> getConnectionProfiles() {
		return connectionProfiles;
	}

	/**
	 * Sets the list of broker connection profiles.
	 *
	 * @param connectionProfiles the profiles to persist
	 */
	public void setConnectionProfiles(final List<ConnectionProfile> connectionProfiles) {
		this.connectionProfiles = connectionProfiles;
	}

}
