/*
 * Supplies default settings and choice lists for Google Cloud IoT connection profiles and creates
 * signed JSON Web Tokens. The four list methods build their list on the first call and return the
 * same static list afterwards, so a change made by one caller is seen by all. The two token
 * methods differ only in key type and signature algorithm.
 */
package de.zentevex.mqttfx.util;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;

import jakarta.inject.Singleton;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDateTime;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Helper class for the Google Cloud IoT platform.
 * <p>
 * Provides default values and utility operations.
 */
@Singleton
public class GoogleCloudIotUtils {

    public final static String DEFAULT_PROJECT_ID = "ENTER-YOUR-IOT-PROJECT-ID";
    public final static String DEFAULT_REGISTRY_ID = "ENTER-YOUR-REGISTRY-ID";
    public final static String DEFAULT_DEVICE_ID = "ENTER-YOUR-DEVICE-ID";
    public final static String DEFAULT_PRIVATE_KEY_FILE = "rsa_private_pkcs8";

    public final static String DEFAULT_CLOUD_REGION = "us-central1";
    public final static String DEFAULT_ALGORITHM = "RS256";
    /**
     * 1440 minutes is a token lifetime of 24 hours.
     */
    public final static int DEFAULT_TOKEN_EXP_MINS = 1440;
    public final static String DEFAULT_MQTT_BRIDGE_HOSTNAME = "mqtt.googleapis.com";

    public final static int DEFAULT_MQTT_BRIDGE_PORT = 8883;
    public final static String DEFAULT_MESSAGE_TYPE = "event";

    // Ports of the MQTT bridge: 8883 or 443.
    private static ObservableList<Integer> mqttBridgePorts;
    
    // The algorithm used to sign the JSON Web Token (JWT).
    // It must be RS256 or ES256
    private static ObservableList<String> algorithms;
    
    private static ObservableList<String> messageTypes;
    
    // The Google Cloud region where the device registry is 
    // deployed (e.g. us-central1).
    private static ObservableList<String> cloudRegions;
    
    public static ObservableList<Integer> mqttBridgePorts() {
		if(mqttBridgePorts == null) {
			mqttBridgePorts = FXCollections.observableArrayList();
			
			// default
			mqttBridgePorts.addAll(443, 8883);
		}
		return mqttBridgePorts;
    }
    
    public static ObservableList<String> algorithms() {
    	if(algorithms == null) {
    		algorithms = FXCollections.observableArrayList();
			
			// default
			algorithms.addAll("RS256", "ES256");
    	}
    	return algorithms;
    }

    public static ObservableList<String> messageTypes() {
    	if(messageTypes == null) {
			messageTypes = FXCollections.observableArrayList();
			
			// default
			messageTypes.addAll("event", "state");
		}
		return messageTypes;
    }

    public static ObservableList<String> cloudRegions() {
    	if(cloudRegions == null) {
			cloudRegions = FXCollections.observableArrayList();
			
			// default
			cloudRegions.addAll("us-central1", "europe-west1", "asia-east1");
		}
		return cloudRegions;
    }

    /**
     * Example: with expirationMinutes 60, the token expires 60 minutes after its issue time, and
     * the project ID is the only audience entry.
     */
    public static String createJwtRsa(String projectId, String privateKeyFile, int expirationMinutes)
            throws Exception {
        // One captured time feeds both claims, so expiry minus issue time equals exactly
        // expirationMinutes.
        LocalDateTime now = LocalDateTime.now();

		JwtBuilder jwtBuilder = Jwts.builder()
        		.issuedAt(DateUtils.asDate(now))
                .expiration(DateUtils.asDate(now.plusMinutes(expirationMinutes)))
                .audience().add(projectId)
                .and();

		// The file must hold raw PKCS#8 DER bytes, as PKCS8EncodedKeySpec expects. Read,
		// key-format and signing failures all propagate to the caller.
		byte[] keyBytes = Files.readAllBytes(Paths.get(privateKeyFile));
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
        // The key factory must match the RS256 signature chosen below; EC key bytes fail to
        // generate here.
        KeyFactory kf = KeyFactory.getInstance("RSA");

        return jwtBuilder.signWith(kf.generatePrivate(spec), Jwts.SIG.RS256).compact();
    }
    
    public static String createJwtEs(String projectId, String privateKeyFile, int expirationMinutes)
            throws Exception {
        LocalDateTime now = LocalDateTime.now();

		JwtBuilder jwtBuilder = Jwts.builder()
        		.issuedAt(DateUtils.asDate(now))
                .expiration(DateUtils.asDate(now.plusMinutes(expirationMinutes)))
                .audience().add(projectId)
                .and();

		byte[] keyBytes = Files.readAllBytes(Paths.get(privateKeyFile));
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
        // EC keys pair with ES256, mirroring the RSA method above.
        KeyFactory kf = KeyFactory.getInstance("EC");

        return jwtBuilder.signWith(kf.generatePrivate(spec), Jwts.SIG.ES256).compact();
    }
}
