/*
 * Renders a connection profile as an aligned multi-line text block for debugging, either returned
 * as a string or printed to standard output. The single shared instance is rebound on each get
 * call, so the text reflects the profile passed most recently. Google Cloud IoT profiles get their
 * own rows built from the cloud options. Every other profile type lists broker, authentication,
 * TLS, certificate, session and last-will settings.
 */
package de.zentevex.mqttfx.util;

import de.zentevex.mqttfx.client.MqttVersion;
import de.zentevex.mqttfx.configuration.ConnectionOptions;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.configuration.ProfileType;

/**
 * Utility for debug output of a connection profile.
 */
public class ConnectionProfileDebugUtil {

    /**
     * Created on first use and reused afterwards; its profile fields are overwritten on every get.
     */
    private static ConnectionProfileDebugUtil me;

    private ConnectionProfile connectionProfile;
    private ConnectionOptions connectionOptions;

    /**
     * Caches the profile's options next to it so the formatting code can read them directly. A
     * null profile throws when its options are read.
     */
    public static ConnectionProfileDebugUtil get(ConnectionProfile connectionProfile) {
        if(me == null) {
            me = new ConnectionProfileDebugUtil();
        }
        me.connectionProfile = connectionProfile;
        me.connectionOptions = connectionProfile.getConnectionOptions();
        return me;
    }
    
    public void printConnectOptions() {
        // Writes to System.out, not to the application logger.
        System.out.println(connectionOptionsAsString());
    }

    public String connectionOptionsAsString() {
        StringBuilder builder = new StringBuilder();
        // Two leading line separators set the block apart from earlier output. Every label is
        // padded with dots to the same width so that the values line up in one column.
        builder.append(String.format("%n%nProfile Name ...................................: %s%n", connectionProfile.getProfileName()));
        builder.append(String.format("Profile Type ...................................: %s%n", connectionProfile.getProfileType()));

        // This branch reads host, port and client ID from the cloud options rather than from the
        // profile's broker fields.
        if(connectionProfile.getProfileType().equals(ProfileType.GOOGLE_CLOUD_IOT)) {
        	builder.append(String.format("Broker Address .................................: %s%n", connectionProfile.getGoogleCloudIotOptions().getMqttBridgeHostname()));
        	builder.append(String.format("Broker Port ....................................: %s%n", connectionProfile.getGoogleCloudIotOptions().getMqttBridgePort()));
        	
        	builder.append(String.format("Client ID ......................................: %s%n", connectionProfile.getGoogleCloudIotOptions().getGoogleCloudIotClientId()));
        	// The MQTT version, SimpleAuth, username and password rows here are fixed texts, not
        	// values read from the profile: 3.1.1, true, an empty marker and JWT.
        	builder.append(String.format("MQTT Version ...................................: %s%n", MqttVersion.MQTT_3_1_1));
        	
	        builder.append(String.format("Algorithm ......................................: %s%n", connectionProfile.getGoogleCloudIotOptions().getAlgorithm()));
	        
	        builder.append(String.format("Use SimpleAuth .................................: %s%n", true));
	        builder.append(String.format("Username .......................................: %s%n", "<EMPTY>"));

	        builder.append(String.format("Password .......................................: %s%n", "JWT"));

	        builder.append(String.format("Project ID .....................................: %s%n", connectionProfile.getGoogleCloudIotOptions().getProjectId()));
	        builder.append(String.format("Registry ID ....................................: %s%n", connectionProfile.getGoogleCloudIotOptions().getRegistryId()));
	        builder.append(String.format("Device ID ......................................: %s%n", connectionProfile.getGoogleCloudIotOptions().getDeviceId()));
	        
	        builder.append(String.format("CloudRegion ....................................: %s%n", connectionProfile.getGoogleCloudIotOptions().getCloudRegion()));
	        // Only the key file path is printed, not its contents.
	        builder.append(String.format("Private Key File Location ......................: %s%n", connectionProfile.getGoogleCloudIotOptions().getPrivateKeyFile()));
        	
        } else {
	        builder.append(String.format("Broker Address .................................: %s%n", connectionProfile.getBrokerAddress()));
	        builder.append(String.format("Broker Port ....................................: %s%n", connectionProfile.getBrokerPort()));
	
	        builder.append(String.format("Client ID ......................................: %s%n", connectionProfile.getConnectionOptions().getClientId()));
	        builder.append(String.format("MQTT Version ...................................: %s%n", connectionOptions.getMqttVersion()));
	
	        builder.append(String.format("Use SimpleAuth .................................: %s%n", connectionOptions.isUseSimpleAuth()));
	        builder.append(String.format("Username .......................................: %s%n", connectionOptions.getUserName()));
	        // Shows only whether a password is set. A non-empty password becomes a fixed row of
	        // asterisks, so its length is not revealed.
	        if (!connectionOptions.getPassword().isEmpty()) {
	            builder.append(String.format("Password .......................................: %s%n", "**************"));
	        } else {
	            builder.append(String.format("Password .......................................: %s%n", "<empty>"));
	        }
	
	        /*
	         * SSL-TLS
	         */
	
	        builder.append(String.format("Use SSL/TLS ....................................: %s%n", connectionOptions.isEnableSSLTLS()));
	        // Protocol and hostname settings are printed even when SSL/TLS is off, so these rows
	        // may describe settings that are not in effect.
	        builder.append(String.format("SSL/TLS version ................................: %s%n", connectionOptions.getSslTlsProtocol()));
	        builder.append(String.format("Trust all Hostnames ............................: %s%n", connectionOptions.isTrustAllHostnames()));
	
	        /*
	         * CA Certificate Section
	         */
	
	        builder.append(String.format("Use default CA certificate .....................: %s%n", connectionOptions.isUseServerSignedCertificate()));
	        // The three CA choices are printed as separate flags, so the output shows which CA
	        // source is chosen without naming any file.
	        builder.append(String.format("Use CA certificate file ........................: %s%n", connectionOptions.isUseSelfCreatedCA()));
	        builder.append(String.format("Use CA certificate Keystore (JKS) ..............: %s%n", connectionOptions.isUseTrustedKeystoreFile()));
	
	        /*
	         * Advanced Section
	         */
	
	        // Client Certs Section
	        builder.append(String.format("Use Certificate Files...........................: %s%n", connectionOptions.isUseCertificateFiles()));
	        // Client-certificate source flags and the key algorithm; no certificate paths,
	        // keystore paths or passwords appear in the output.
	        builder.append(String.format("Use Certificates from trusted Keystore (JKS) ...: %s%n", connectionOptions.isUseKeystoreFiles()));
	        builder.append(String.format("Use Key Algorithm ..............................: %s%n", connectionOptions.getKeyAlgorithm()));
	
	        // MQTT Options
	        builder.append(String.format("Auto Reconnect .................................: %s%n", connectionOptions.isAutomaticReconnect()));
	        // Timeout and keepalive values are printed as stored, without units.
	        builder.append(String.format("Connection Timeout .............................: %s%n", connectionOptions.getConnectionTimeout()));
	        builder.append(String.format("Keepalive Interval .............................: %s%n", connectionOptions.getKeepAliveInterval()));
	        builder.append(String.format("Clean Session ..................................: %s%n", connectionOptions.isCleanSession()));
	        // Both session flags are listed whatever MQTT version was printed above.
	        builder.append(String.format("Clean Start ....................................: %s%n", connectionOptions.isCleanStart()));
	        builder.append(String.format("Session Expiry Interval ........................: %s%n", connectionOptions.getSessionExpiryInterval()));
	
	        // Last Will and Topic
	        builder.append(String.format("Use Last Will & Testament ......................: %s%n", connectionOptions.isUseLWT()));
	        // The last-will rows appear even when Use Last Will is false.
	        builder.append(String.format("Last Will Destination ..........................: %s%n", connectionOptions.getLastWillDestination()));
	        builder.append(String.format("Last Will QOS ..................................: %s%n", connectionOptions.getLwtQos()));
	        builder.append(String.format("Last Will Retained .............................: %s%n", connectionOptions.isLwtRetained()));
        }
        return builder.toString();
    }

}
