/*
 * Holds the Google Cloud IoT settings of a connection profile as a plain bean, with the XML
 * element order fixed by the XmlType annotation. Each new instance starts from the defaults in
 * GoogleCloudIotUtils. The setters then override them, or JAXB does when it reads a profile. The
 * device, project, registry and region ids feed the two derived values, the topic prefix and the
 * bridge client id. Copying, equality and hashing all cover the same eight fields.
 */
package de.zentevex.mqttfx.configuration;

import de.zentevex.mqttfx.util.GoogleCloudIotUtils;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlType;

/**
 * Google Cloud IoT settings of a connection profile.
 */
@XmlType(propOrder = {"projectId", "registryId", "deviceId", "privateKeyFile", "algorithm", "cloudRegion",
        "mqttBridgeHostname", "mqttBridgePort"})
public class GoogleCloudIotOptions implements Serializable {

    // Every field may hold null, since the setters store whatever they are given.
    private String projectId;
    private String registryId;
    private String deviceId;
    private String privateKeyFile;
    private String algorithm;
    private String cloudRegion;
    private String mqttBridgeHostname;
    // An Integer rather than an int, so an unset port can be null; equals and hashCode treat two
    // null ports as equal.
    private Integer mqttBridgePort;

    // JAXB needs this no-arg constructor. Elements missing from a profile's XML are not set, so
    // they keep these defaults.
    public GoogleCloudIotOptions() {
        projectId = GoogleCloudIotUtils.DEFAULT_PROJECT_ID;
        registryId = GoogleCloudIotUtils.DEFAULT_REGISTRY_ID;
        deviceId = GoogleCloudIotUtils.DEFAULT_DEVICE_ID;
        privateKeyFile = GoogleCloudIotUtils.DEFAULT_PRIVATE_KEY_FILE;
        algorithm = GoogleCloudIotUtils.DEFAULT_ALGORITHM;
        cloudRegion = GoogleCloudIotUtils.DEFAULT_CLOUD_REGION;
        mqttBridgeHostname = GoogleCloudIotUtils.DEFAULT_MQTT_BRIDGE_HOSTNAME;
        mqttBridgePort = GoogleCloudIotUtils.DEFAULT_MQTT_BRIDGE_PORT;
    }

    // Same as calling the constructor: a fresh instance holding the defaults.
    public static GoogleCloudIotOptions create() {
        return new GoogleCloudIotOptions();
    }

    // Starts from a default instance and overwrites all eight fields with this one's values, so
    // the copy equals the original. Later setter calls on either object leave the other unchanged.
    // Sharing the String and Integer values is harmless because they are immutable.
    public GoogleCloudIotOptions dublicate() {
        GoogleCloudIotOptions options = new GoogleCloudIotOptions();
        options.setProjectId(getProjectId());
        options.setRegistryId(getRegistryId());
        options.setDeviceId(getDeviceId());
        options.setPrivateKeyFile(getPrivateKeyFile());
        options.setAlgorithm(getAlgorithm());
        options.setCloudRegion(getCloudRegion());
        options.setMqttBridgeHostname(getMqttBridgeHostname());
        options.setMqttBridgePort(getMqttBridgePort());
        return options;
    }

    /**
     * @return the topic prefix of the device, e.g. {@code /devices/my-device/}; topics such as
     *         {@code events} or {@code state} follow it
     */
    public String topicPrefix() {
        // String concatenation writes a null device id as the text "null".
        return "/devices/" + deviceId + "/";
    }

    /**
     * @return the client id the MQTT bridge expects:
     *         {@code projects/<project>/locations/<region>/registries/<registry>/devices/<device>}
     */
    public String getGoogleCloudIotClientId() {
        // The arguments are in URL order, not field order, with the region second. For example,
        // project "p", region "europe-west1", registry "r" and device "d" give
        // "projects/p/locations/europe-west1/registries/r/devices/d".
        return String.format("projects/%s/locations/%s/registries/%s/devices/%s", projectId, cloudRegion, registryId, deviceId);
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getRegistryId() {
        return registryId;
    }

    public void setRegistryId(String registryId) {
        this.registryId = registryId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPrivateKeyFile() {
        return privateKeyFile;
    }

    public void setPrivateKeyFile(String privateKeyFile) {
        this.privateKeyFile = privateKeyFile;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getCloudRegion() {
        return cloudRegion;
    }

    public void setCloudRegion(String cloudRegion) {
        this.cloudRegion = cloudRegion;
    }

    public String getMqttBridgeHostname() {
        return mqttBridgeHostname;
    }

    public void setMqttBridgeHostname(String mqttBridgeHostname) {
        this.mqttBridgeHostname = mqttBridgeHostname;
    }

    public Integer getMqttBridgePort() {
        return mqttBridgePort;
    }

    public void setMqttBridgePort(Integer mqttBridgePort) {
        this.mqttBridgePort = mqttBridgePort;
    }

    @Override
    public boolean equals(Object otherObject) {
        // instanceof is false for null, so equals(null) returns false; subclass instances pass
        // this check.
        if (!(otherObject instanceof GoogleCloudIotOptions)) {
            return false;
        }
        GoogleCloudIotOptions other = (GoogleCloudIotOptions) otherObject;
        // Each field is compared with Objects.equals, so two nulls count as equal; a new field
        // must be added here and in hashCode.
        return Objects.equals(projectId, other.projectId)
                && Objects.equals(registryId, other.registryId)
                && Objects.equals(deviceId, other.deviceId)
                && Objects.equals(privateKeyFile, other.privateKeyFile)
                && Objects.equals(algorithm, other.algorithm)
                && Objects.equals(cloudRegion, other.cloudRegion)
                && Objects.equals(mqttBridgeHostname, other.mqttBridgeHostname)
                && Objects.equals(mqttBridgePort, other.mqttBridgePort);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal options always give equal hash
        // codes.
        return Objects.hash(projectId, registryId, deviceId, privateKeyFile, algorithm, cloudRegion, mqttBridgeHostname,
                mqttBridgePort);
    }
}
