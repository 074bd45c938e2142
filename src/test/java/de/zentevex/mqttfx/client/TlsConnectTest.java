/*
 * Creates certificates in a temp folder and starts one mosquitto with two TLS listeners on free
 * ports: one server-only, one that requires a client certificate. It then runs five profile setups
 * through connects on one shared armed context. The JVM trust store properties are set before the
 * broker starts and before any connect.
 */
package de.zentevex.mqttfx.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.configuration.ConnectionOptions;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.configuration.HiveMQCloudSettings;
import de.zentevex.mqttfx.configuration.ProfileType;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.testutil.Mosquitto;

/**
 * Connects through each of the five TLS modes of the profile editor to a mosquitto TLS listener
 * (server-only, or requiring a client certificate). The CA-signed mode is a HiveMQ Cloud profile
 * pointed at the local broker, whose CA is in the JVM's trust store.
 */
class TlsConnectTest {

    @Test
    void everyTlsModeConnects() throws Exception {
        Path dir = TlsFixture.certificates();
        // freePort closes its probe socket and returns the port; mosquitto binds that port
        // afterwards.
        int serverOnly = TlsFixture.freePort();
        int mutual = TlsFixture.freePort();
        // System properties apply to the whole JVM and stay set for the rest of the run.
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("trust.jks").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "trustpw");
        // Each listener string ends with a newline, so joining the two gives one valid config with
        // two listener blocks.
        try (Mosquitto ignored = Mosquitto.start(TlsFixture.tlsListener(dir, serverOnly, false)
                + TlsFixture.tlsListener(dir, mutual, true))) {
            AppContext context = TlsFixture.armedContext();

            // The HiveMQ Cloud mode takes its MQTT version, CA-signed flag and simple-auth flag
            // from the HiveMQCloudSettings constants, plus a user name and password, and uses the
            // server-only listener.
            connects(context, ProfileType.HIVEMQ_CLOUD, serverOnly, o -> {
                o.setMqttVersion(HiveMQCloudSettings.DEFAULT_MQTT_VERSION.getVersionString());
                o.setUseServerSignedCertificate(HiveMQCloudSettings.USE_CA_SIGNED_CERTIFICATE);
                o.setUseSimpleAuth(HiveMQCloudSettings.USE_SIMPLE_AUTH);
                o.setUserName("user");
                o.setPassword("secret");
            });
            // A self-created CA file alone is enough to trust the server on the server-only
            // listener.
            connects(context, ProfileType.MQTT_BROKER, serverOnly, o -> {
                o.setUseSelfCreatedCA(true);
                o.setSelfCreatedCaFile(dir.resolve("ca.pem").toString());
            });
            // B5: the trusted keystore must reach the trust manager
            connects(context, ProfileType.MQTT_BROKER, serverOnly, o -> {
                o.setUseTrustedKeystoreFile(true);
                o.setTrustedKeystoreOnlyFile(dir.resolve("trust.p12").toString());
                o.setTrustedKeystoreOnlyPassword("trustpw");
            });
            // The mutual listener needs a client certificate. The fixture creates client.key with
            // -nodes, so the key is not encrypted.
            connects(context, ProfileType.MQTT_BROKER, mutual, o -> {
                o.setUseCertificateFiles(true);
                o.setCertificateFilesPemFormat(true);
                o.setCaFile(dir.resolve("ca.pem").toString());
                o.setClientCertificateFile(dir.resolve("client.pem").toString());
                o.setClientKeyFile(dir.resolve("client.key").toString());
                o.setClientKeyPassword("any");
            });
            // B6, B7: PKCS12 trust store, JKS client store whose key pair has its own password
            connects(context, ProfileType.MQTT_BROKER, mutual, o -> {
                // The store types match how the fixture wrote the files: trust.p12 as PKCS12, and
                // client.jks as JKS with store password storepw and key password keypairpw.
                o.setUseKeystoreFiles(true);
                o.setTrustedKeystoreFile(dir.resolve("trust.p12").toString());
                o.setTrustedKeystorePassword("trustpw");
                o.setCaCertificateKeyStoreType("PKCS12");
                o.setClientKeystoreFile(dir.resolve("client.jks").toString());
                o.setClientKeystorePassword("storepw");
                o.setClientKeyPairPassword("keypairpw");
                o.setCertificatesKeyStoreType("JKS");
            });
        }
    }

    private static void connects(AppContext context, ProfileType type, int port, Consumer<ConnectionOptions> tls)
            throws Exception {
        ConnectionProfile profile = new ConnectionProfile();
        profile.setProfileType(type);
        profile.setBrokerAddress("127.0.0.1");
        profile.setBrokerPort(Integer.toString(port));
        // TLS is switched on here, so each consumer sets only the fields of its own mode.
        profile.getConnectionOptions().setEnableSSLTLS(true);
        tls.accept(profile.getConnectionOptions());
        TlsFixture.use(context, profile);
        MqttFXClient client = context.get(MqttFXClient.class);
        client.connect();
        assertTrue(context.get(MqttFXClientModel.class).getMqttClient().getState().isConnected());
        client.disconnect();
    }
}
