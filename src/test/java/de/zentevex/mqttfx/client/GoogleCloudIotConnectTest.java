/*
 * Starts a mosquitto TLS listener on a free port with certificates from TlsFixture, then for each
 * of two key types builds a Google Cloud IoT profile pointed at that listener and connects through
 * the program's client. After each connect it takes the password the client was configured with,
 * verifies it as a JWT with the matching public key, and checks its algorithm, audience and the
 * client identifier. Both iterations share one context, so each ends with a disconnect.
 */
package de.zentevex.mqttfx.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.hivemq.client.mqtt.mqtt3.Mqtt3Client;

import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.configuration.GoogleCloudIotOptions;
import de.zentevex.mqttfx.configuration.ProfileType;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.testutil.Mosquitto;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

/**
 * A Google Cloud IoT profile whose bridge host is pointed at a local mosquitto TLS listener
 * connects with a JWT password signed by the profile's private key, RS256 and ES256.
 */
class GoogleCloudIotConnectTest {

    @Test
    void connectsWithJwtSignedByTheProfileKey() throws Exception {
        Path dir = TlsFixture.certificates();
        int port = TlsFixture.freePort();
        try (Mosquitto ignored = Mosquitto.start(TlsFixture.tlsListener(dir, port, false))) {
            AppContext context = TlsFixture.armedContext();
            // Each row holds the JWT algorithm, the file stem of the key pair in the fixture
            // directory and the KeyFactory algorithm: {"ES256", "ec", "EC"} signs with ec.der and
            // verifies with ec.pub.der.
            for (String[] key : new String[][] {{"RS256", "rsa", "RSA"}, {"ES256", "ec", "EC"}}) {
                ConnectionProfile profile = new ConnectionProfile();
                profile.setProfileType(ProfileType.GOOGLE_CLOUD_IOT);
                profile.getConnectionOptions().setEnableSSLTLS(true);
                // The listener's certificate is checked against ca.pem from the same fixture
                // directory.
                profile.getConnectionOptions().setUseSelfCreatedCA(true);
                profile.getConnectionOptions().setSelfCreatedCaFile(dir.resolve("ca.pem").toString());
                GoogleCloudIotOptions gcp = profile.getGoogleCloudIotOptions();
                gcp.setMqttBridgeHostname("127.0.0.1");
                gcp.setMqttBridgePort(port);
                gcp.setProjectId("test-project");
                gcp.setAlgorithm(key[0]);
                gcp.setPrivateKeyFile(dir.resolve(key[1] + ".der").toString());
                TlsFixture.use(context, profile);
                MqttFXClient client = context.get(MqttFXClient.class);
                client.connect();
                // The cast assumes the client model built an MQTT 3 client for this profile.
                Mqtt3Client mqttClient = (Mqtt3Client) context.get(MqttFXClientModel.class).getMqttClient();
                assertTrue(mqttClient.getState().isConnected());

                // The JWT travels as the simple-auth password, so it is decoded from the password
                // bytes in the client's configuration.
                String jwt = StandardCharsets.UTF_8.decode(mqttClient.getConfig().getSimpleAuth().orElseThrow()
                        .getPassword().orElseThrow()).toString();
                PublicKey publicKey = KeyFactory.getInstance(key[2])
                        .generatePublic(new X509EncodedKeySpec(Files.readAllBytes(dir.resolve(key[1] + ".pub.der"))));
                Jws<Claims> signed = Jwts.parser().verifyWith(publicKey).build().parseSignedClaims(jwt);
                assertEquals(key[0], signed.getHeader().getAlgorithm());
                assertEquals(Set.of("test-project"), signed.getPayload().getAudience());
                // The expected identifier uses the region us-central1 and whatever registry and
                // device ids the profile holds by default, since the test sets neither.
                assertEquals("projects/test-project/locations/us-central1/registries/"
                        + gcp.getRegistryId() + "/devices/" + gcp.getDeviceId(),
                        mqttClient.getConfig().getClientIdentifier().orElseThrow().toString());
                // Disconnecting lets the next key connect again through the same client.
                client.disconnect();
            }
        }
    }
}
