/*
 * Turns saved connection settings into connection objects for two MQTT client APIs.
 * createMqttConnectOptions fills an MqttConnectOptions from a ConnectionProfile: credentials,
 * will, one TLS socket factory from SSLFellow, and then optionally a proxy socket factory from
 * ProxyUtil that wraps it. The other builders feed the HiveMQ client API with will messages for
 * MQTT 3 and 5, username/password auth and an MqttClientSslConfig whose trust and key managers
 * come from SSLFellow or KeystoreUtil. Two methods build JWT passwords through GoogleCloudIotUtils
 * from GoogleCloudIotOptions. Apart from the shared instance the class keeps no state, so its
 * methods need no call order.
 */
package de.zentevex.mqttfx.client;

import com.google.common.base.Strings;
import com.hivemq.client.mqtt.MqttClientSslConfig;
import com.hivemq.client.mqtt.MqttClientSslConfigBuilder;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt3.message.auth.Mqtt3SimpleAuth;
import com.hivemq.client.mqtt.mqtt3.message.auth.Mqtt3SimpleAuthBuilder;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3PublishBuilder;
import com.hivemq.client.mqtt.mqtt5.message.auth.Mqtt5SimpleAuth;
import com.hivemq.client.mqtt.mqtt5.message.auth.Mqtt5SimpleAuthBuilder;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5WillPublish;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5WillPublishBuilder;

import de.zentevex.mqttfx.configuration.ConnectionOptions;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.configuration.GoogleCloudIotOptions;
import de.zentevex.mqttfx.configuration.KeyStoreType;
import de.zentevex.mqttfx.configuration.MqttConnectOptions;
import de.zentevex.mqttfx.configuration.TrustStoreType;
import de.zentevex.mqttfx.proxy.ProxyUtil;
import de.zentevex.mqttfx.ssl.SSLFellow;
import de.zentevex.mqttfx.util.GoogleCloudIotUtils;
import de.zentevex.mqttfx.util.KeystoreUtil;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collection;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class MqttConnectOptionsFactory {

    /**
     * The single shared instance. It is created on the first call to get() and reused afterwards.
     */
    private static MqttConnectOptionsFactory me;

    /**
     * Private, so get() is the only way to obtain an instance.
     */
    private MqttConnectOptionsFactory() {
    }

    /**
     * Returns the shared instance, creating it lazily on the first call.
     */
    public static MqttConnectOptionsFactory get() {
        if (me == null) {
            me = new MqttConnectOptionsFactory();
        }
        return me;
    }
    
    /**
     * Builds options whose password is a signed JWT; the caller does not supply a password. Any
     * failure, including an unsupported algorithm, reaches the caller as an unchecked
     * RuntimeException.
     */
    public MqttConnectOptions createGoogleIotMqttConnectOptions(GoogleCloudIotOptions options) {
        MqttConnectOptions connectOptions = new MqttConnectOptions();
        // The protocol version is fixed here and not read from the options.
        connectOptions.setMqttVersion(MqttVersion.MQTT_3_1_1);
        // The literal "unused" fills the username field, because authentication is carried by the
        // JWT set as the password below.
        connectOptions.setUserName("unused");
        try {
            // Switching on a String throws NullPointerException when getAlgorithm() is null. That
            // exception is thrown inside the try, so it is also wrapped at the end.
            switch (options.getAlgorithm()) {
                case "RS256":
                    // The third argument is 1440 here, while createMqtt3GoogleIoTSimpleAuth passes
                    // 5 to the same utility.
                    connectOptions.setPassword(GoogleCloudIotUtils.createJwtRsa(options.getProjectId(),
                                    options.getPrivateKeyFile(), 1440).toCharArray());
                    break;
                case "ES256":
                    connectOptions.setPassword(GoogleCloudIotUtils.createJwtEs(options.getProjectId(),
                            options.getPrivateKeyFile(), 1440).toCharArray());
                    break;
                default:
                    // The catch below also catches this exception. The caller therefore gets a
                    // RuntimeException whose cause is this IllegalArgumentException, for example
                    // for "HS256".
                    throw new IllegalArgumentException("Invalid algorithm " + options.getAlgorithm()
                            + ". Should be one of 'RS256' or 'ES256'.");
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return connectOptions;
    }

    /**
     * Copies the profile's connection options field by field. It then layers credentials, will,
     * TLS and proxy settings in that order, because the proxy step reuses the socket factory
     * chosen by the TLS step.
     */
    public final MqttConnectOptions createMqttConnectOptions(ConnectionProfile connectionProfile) throws Exception {
        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        ConnectionOptions connectionOptions = connectionProfile.getConnectionOptions();

        mqttConnectOptions.setConnectionTimeout(connectionOptions.getConnectionTimeout());
        mqttConnectOptions.setKeepAliveInterval(connectionOptions.getKeepAliveInterval());
        mqttConnectOptions.setCleanSession(connectionOptions.isCleanSession());
        mqttConnectOptions.setAutomaticReconnect(connectionOptions.isAutomaticReconnect());
        mqttConnectOptions.setMaxInflight(connectionOptions.getMaxInflight());
        mqttConnectOptions.setMqttVersion(connectionOptions.mqttVersion());

        // A null or empty username skips credentials entirely. A password is then ignored even if
        // one is configured.
        if (connectionOptions.getUserName() != null && !connectionOptions.getUserName().isEmpty()) {
            mqttConnectOptions.setUserName(connectionOptions.getUserName());
            // A null password leaves the password unset, while an empty string sets a zero-length
            // array.
            if (connectionOptions.getPassword() != null) {
                char[] password = connectionOptions.getPassword().toCharArray();
                mqttConnectOptions.setPassword(password);
            }
        }

        // A null testament yields an empty payload, so a will can still be sent with no body.
        byte[] payload = new byte[0];
        if (connectionOptions.getTestament() != null) {
            payload = connectionOptions.getTestament().getBytes();
        }

        // Normalising null to "" lets a single isEmpty check decide whether a will is registered.
        String lastWill = "";
        if (connectionOptions.getLastWillDestination() != null) {
            lastWill = connectionOptions.getLastWillDestination();
        }

        // The will is registered only for a non-empty destination. Whitespace-only text still
        // counts as a destination here, unlike in the will-publish builders below.
        if (!lastWill.isEmpty()) {
            mqttConnectOptions.setWill(lastWill, payload, connectionOptions.getLwtQos(),
                    connectionOptions.isLwtRetained());
        }

        // The else-if chain applies at most one mode, and the first true flag wins. If both
        // server-signed and self-created CA are set, only the server-signed factory is used. If no
        // flag is true, the socket factory is left unchanged.
        if (connectionOptions.isEnableSSLTLS()) {
            String protocolVersion = connectionOptions.getSslTlsProtocol();

            if (connectionOptions.isUseServerSignedCertificate()) {
                // Only the protocol version is passed, so no custom trust material is supplied for
                // this mode.
                SocketFactory socketFactory = SSLFellow.createSSLSocketFactory(protocolVersion);
                mqttConnectOptions.setSocketFactory(socketFactory);
            } else if (connectionOptions.isUseSelfCreatedCA()) {

                String caCrtFile = connectionOptions.getSelfCreatedCaFile();

                SocketFactory socketFactory = SSLFellow.createSSLSocketFactory(caCrtFile, protocolVersion);
                mqttConnectOptions.setSocketFactory(socketFactory);

            } else if (connectionOptions.isUseTrustedKeystoreFile()) {

                String trustedKeystoreFile = connectionOptions.getTrustedKeystoreOnlyFile();
                String trustedKeystorePassword = connectionOptions.getTrustedKeystoreOnlyPassword();

                // Trust comes from a keystore file and password alone; no client key material is
                // passed.
                SocketFactory socketFactory = SSLFellow.createSSLSocketFactory(trustedKeystoreFile,
                        trustedKeystorePassword, protocolVersion);
                mqttConnectOptions.setSocketFactory(socketFactory);

            } else if (connectionOptions.isUseCertificateFiles()) {

                String caCertFile = connectionOptions.getCaFile();
                String clientCertFile = connectionOptions.getClientCertificateFile();
                String privateKeyFile = connectionOptions.getClientKeyFile();
                String password = connectionOptions.getClientKeyPassword();
                boolean pemFormat = connectionOptions.isCertificateFilesPemFormat();

                // Takes separate CA, client certificate and private-key files; pemFormat tells
                // SSLFellow how to read them.
                SSLSocketFactory sslSocketFactory = SSLFellow.createSSLSocketFactory(caCertFile, clientCertFile,
                        privateKeyFile, password, protocolVersion, pemFormat);
                mqttConnectOptions.setSocketFactory(sslSocketFactory);

            } else if (connectionOptions.isUseKeystoreFiles()) {

                String trustedKeystoreFile = connectionOptions.getTrustedKeystoreFile();
                String trustedKeystorePassword = connectionOptions.getTrustedKeystorePassword();
                String clientKeystoreFile = connectionOptions.getClientKeystoreFile();
                String clientKeystorePassword = connectionOptions.getClientKeystorePassword();
                String clientKeyPairPassword = connectionOptions.getClientKeyPairPassword();
                boolean pemFormat = connectionOptions.isClientKeystoreFilesPemFormat();

                // This is the only mode that passes both a trust store and a client keystore. The
                // client keystore has a store password and a separate key-pair password.
                SSLSocketFactory sslSocketFactory = SSLFellow.createSSLSocketFactory(trustedKeystoreFile,
                        trustedKeystorePassword, clientKeystoreFile, clientKeystorePassword, clientKeyPairPassword,
                        protocolVersion, pemFormat);
                mqttConnectOptions.setSocketFactory(sslSocketFactory);

            }
        }
        
        // The proxy settings are read again through connectionProfile.getConnectionOptions()
        // instead of the local connectionOptions variable.
        if (connectionProfile.getConnectionOptions().isUseProxy()) {

            String proxyHost = connectionProfile.getConnectionOptions().getHttpProxyHost();
            // The port is stored as text. A non-numeric or empty value makes parseInt throw
            // NumberFormatException, which this method passes on to the caller.
            int proxyPort = Integer.parseInt(connectionProfile.getConnectionOptions().getHttpProxyPort());

            String proxyUser = connectionProfile.getConnectionOptions().getHttpProxyUser();
            String proxyPassword = connectionProfile.getConnectionOptions().getHttpProxyPassword();
            String proxyHeaderUserAgent = connectionProfile.getConnectionOptions().getHttpProxyHeaderUserAgent();

            // The cast expects the factory installed by the TLS chain above to be an
            // SSLSocketFactory, so it depends on that chain having run first.
            if (connectionProfile.getConnectionOptions().isEnableSSLTLS()) {
                // case proxy + ssl/tls: the TLS socket factory built above runs over the tunnel
                mqttConnectOptions.setSocketFactory(ProxyUtil.createProxySSLSocketFactory(proxyHost, proxyPort,
                        proxyUser, proxyPassword, proxyHeaderUserAgent, (SSLSocketFactory) mqttConnectOptions.getSocketFactory()));
            } else { // case proxy / no ssl
                // Without TLS, the proxy factory replaces any socket factory set earlier.
                mqttConnectOptions
                        .setSocketFactory(ProxyUtil.createProxySocketFactory(proxyHost, proxyPort, proxyUser,
                                proxyPassword, proxyHeaderUserAgent));
            }

        }
        
        return mqttConnectOptions;
    }

    /**
     * Builds the MQTT 3 will message. The topic falls back to "/" and the payload is chosen by
     * precedence: raw will payload first, then testament text, then empty.
     */
    public final Mqtt3Publish createMqtt3WillPublish(ConnectionOptions connectionOptions) {
        Mqtt3PublishBuilder builder = Mqtt3Publish.builder();
        String topic = "/";
        // isBlank also rejects whitespace-only text. For example, "  " falls back to the "/"
        // topic.
        if(connectionOptions.getLastWillDestination() != null && !connectionOptions.getLastWillDestination().isBlank()) {
            topic = connectionOptions.getLastWillDestination() ;
        }
        // getBytes() uses the platform default charset. A null testament becomes an empty payload.
        byte[] payload = Strings.nullToEmpty(connectionOptions.getTestament()).getBytes();
        // A non-null binary will payload replaces the testament text, even if it is empty.
        if(connectionOptions.getWillPayload() != null) {
            payload = connectionOptions.getWillPayload();
        }
        
        // The QoS code comes straight from getLwtQos() and is converted by MqttQos.fromCode.
        return builder.topic(topic)
                .qos(MqttQos.fromCode(connectionOptions.getLwtQos()))
                .payload(payload)
                .retain(connectionOptions.isLwtRetained())
                .build();
    }

    /**
     * Same topic and payload rules as createMqtt3WillPublish, built as an MQTT 5 will type.
     */
    public final Mqtt5WillPublish createMqtt5WillPublish(ConnectionOptions connectionOptions) {
        Mqtt5WillPublishBuilder builder = Mqtt5WillPublish.builder();
        String topic = "/";
        if(connectionOptions.getLastWillDestination() != null && !connectionOptions.getLastWillDestination().isBlank()) {
            topic = connectionOptions.getLastWillDestination() ;
        }
        byte[] payload = Strings.nullToEmpty(connectionOptions.getTestament()).getBytes();
        if(connectionOptions.getWillPayload() != null) {
            payload = connectionOptions.getWillPayload();
        }
        return builder.topic(topic)
                .qos(MqttQos.fromCode(connectionOptions.getLwtQos()))
                .payload(payload)
                .retain(connectionOptions.isLwtRetained())
                .build();
    }

    
    /**
     * Unlike createGoogleIotMqttConnectOptions, this method rejects no algorithm. Anything other
     * than "RS256" takes the ES path, and checked failures propagate as declared.
     */
    public final Mqtt3SimpleAuth createMqtt3GoogleIoTSimpleAuth(GoogleCloudIotOptions googleCloudIotOptions) throws Exception {
        // equals is called on the algorithm, so a null algorithm throws NullPointerException here.
        if(googleCloudIotOptions.getAlgorithm().equals("RS256")){
            // The username is an empty string, and the JWT from GoogleCloudIotUtils is sent as the
            // password bytes. The third argument is 5.
            return Mqtt3SimpleAuth.builder()
                    .username("")
                    .password(GoogleCloudIotUtils.createJwtRsa(googleCloudIotOptions.getProjectId(), googleCloudIotOptions.getPrivateKeyFile(), 5).getBytes())
                    .build();
        }else{
            return Mqtt3SimpleAuth.builder()
                    .username("")
                    .password(GoogleCloudIotUtils.createJwtEs(googleCloudIotOptions.getProjectId(), googleCloudIotOptions.getPrivateKeyFile(), 5).getBytes())
                    .build();
        }
    }
    
    /**
     * The username is passed through as stored. A null password becomes an empty byte array using
     * the default charset.
     */
    public final Mqtt3SimpleAuth createMqtt3SimpleAuth(ConnectionOptions connectionOptions) {
        return Mqtt3SimpleAuth.builder()
                .username(connectionOptions.getUserName())
                .password(Strings.nullToEmpty(connectionOptions.getPassword()).getBytes())
                .build();
    }

    /**
     * Same mapping as createMqtt3SimpleAuth, for the MQTT 5 auth type.
     */
    public final Mqtt5SimpleAuth createMqtt5SimpleAuth(ConnectionOptions connectionOptions) {
        return Mqtt5SimpleAuth.builder()
                .username(connectionOptions.getUserName())
                .password(Strings.nullToEmpty(connectionOptions.getPassword()).getBytes())
                .build();
    }

    /**
     * Mirrors the TLS chain of createMqttConnectOptions, but returns an MqttClientSslConfig. The
     * same flags are checked in the same order, and the first true flag wins.
     */
    public final MqttClientSslConfig createMqttClientSslConfig(ConnectionOptions connectionOptions)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException,
            InvalidKeySpecException, UnrecoverableKeyException {
        // Runs on every call. Security.addProvider returns -1 and changes nothing when a provider
        // with that name is already installed, so repeated calls add no duplicates.
        Security.addProvider(new BouncyCastleProvider());

        // Exactly one protocol, the configured TLS version, is offered to the builder.
        Collection<String> protocols = new ArrayList<>();
        protocols.add(connectionOptions.getSslTlsProtocol());

        // Fallback result when no mode flag is set: only the protocol list, with the builder's
        // default trust and key managers.
        MqttClientSslConfig mqttClientSslConfig = MqttClientSslConfig.builder()
                .protocols(protocols).build();

        // No trust manager factory is set in this mode, so the builder's default trust is used.
        if (connectionOptions.isUseServerSignedCertificate()) {

            MqttClientSslConfigBuilder builder = MqttClientSslConfig.builder()
                    .protocols(protocols);

            // When trustAllHostnames is set, the verifier returns true for every hostname. Server
            // hostname matching is then not applied, though certificate chain checks still go
            // through the trust manager.
            if (connectionOptions.isTrustAllHostnames()) {
                HostnameVerifier allHostsValid = new HostnameVerifier() {
                    public boolean verify(String hostname, SSLSession session) {
                        return true; // Accept all hostnames
                    }
                };

                builder.hostnameVerifier(allHostsValid);
            }
            mqttClientSslConfig = builder.build();

        } else if (connectionOptions.isUseSelfCreatedCA()) {

            String caCrtFile = connectionOptions.getSelfCreatedCaFile();

            // PEM format is fixed here rather than read from the options as in the
            // certificate-files mode.
            boolean pemFormat = true;
            TrustManagerFactory trustManagerFactory = KeystoreUtil.get()
                    .buildTrustManagerFactoryFromCACertificatePath(caCrtFile, pemFormat);

            MqttClientSslConfigBuilder builder = MqttClientSslConfig.builder()
                    .trustManagerFactory(trustManagerFactory)
                    .protocols(protocols);

            if (connectionOptions.isTrustAllHostnames()) {
                HostnameVerifier allHostsValid = new HostnameVerifier() {
                    public boolean verify(String hostname, SSLSession session) {
                        return true; // Accept all hostnames
                    }
                };
                builder.hostnameVerifier(allHostsValid);
            }

            mqttClientSslConfig = builder.build();

        } else if (connectionOptions.isUseTrustedKeystoreFile()) {

            String trustedKeystoreFile = connectionOptions.getTrustedKeystoreOnlyFile();
            String trustedKeystorePassword = connectionOptions.getTrustedKeystoreOnlyPassword();
 
            // Only a trust manager factory is built; no key manager is added, so no client
            // certificate is presented.
            TrustManagerFactory trustManagerFactory = SSLFellow.createTrustManagerFactory(trustedKeystoreFile,
                    trustedKeystorePassword);
 
            MqttClientSslConfigBuilder builder = MqttClientSslConfig.builder()
                    .trustManagerFactory(trustManagerFactory)
                    .protocols(protocols);

            if (connectionOptions.isTrustAllHostnames()) {
                HostnameVerifier allHostsValid = new HostnameVerifier() {
                    public boolean verify(String hostname, SSLSession session) {
                        return true; // Accept all hostnames
                    }
                };
                builder.hostnameVerifier(allHostsValid);
            }

            mqttClientSslConfig = builder.build();

        } else if (connectionOptions.isUseCertificateFiles()) {

            String caCertFile = connectionOptions.getCaFile();
            String clientCertFile = connectionOptions.getClientCertificateFile();
            String privateKeyFile = connectionOptions.getClientKeyFile();
            String password = connectionOptions.getClientKeyPassword();
            boolean pemFormat = connectionOptions.isCertificateFilesPemFormat();

            // The key algorithm tells KeystoreUtil how to read the private key file. The same
            // pemFormat flag applies to the CA file and to the client files.
            String algorithm = connectionOptions.getKeyAlgorithm();

            TrustManagerFactory trustManagerFactory = KeystoreUtil.get()
                    .buildTrustManagerFactoryFromCACertificatePath(caCertFile, pemFormat);
            // The key password is passed last, after the format flag, in this utility's parameter
            // order.
            KeyManagerFactory keyManagerFactory = KeystoreUtil.get()
                    .buildKeyManagerFactoryFromClientCertificates(clientCertFile, privateKeyFile, algorithm, pemFormat,
                            password);

            MqttClientSslConfigBuilder builder = MqttClientSslConfig.builder()
                    .trustManagerFactory(trustManagerFactory)
                    .keyManagerFactory(keyManagerFactory)
                    .protocols(protocols);

            if (connectionOptions.isTrustAllHostnames()) {
                HostnameVerifier allHostsValid = new HostnameVerifier() {
                    public boolean verify(String hostname, SSLSession session) {
                        return true; // Accept all hostnames
                    }
                };

                builder.hostnameVerifier(allHostsValid);
            }

            mqttClientSslConfig = builder.build();

        } else if (connectionOptions.isUseKeystoreFiles()) {

            String trustedKeyStorePath = connectionOptions.getTrustedKeystoreFile();
            String trustedKeyStorePassword = connectionOptions.getTrustedKeystorePassword();
            String clientKeyStorePath = connectionOptions.getClientKeystoreFile();
            String clientKeyStorePassword = connectionOptions.getClientKeystorePassword();
            String clientKeyStorePrivateKeyPassword = connectionOptions.getClientKeyPairPassword();

            // valueOf needs the stored text to match an enum constant name exactly. A value such
            // as "jks" versus "JKS" would throw IllegalArgumentException.
            KeyStoreType keyStoreType = KeyStoreType.valueOf(connectionOptions.getCertificatesKeyStoreType());
            TrustStoreType trustStoreType = TrustStoreType.valueOf(connectionOptions.getCaCertificateKeyStoreType());

            // The trailing get() takes the built factory out of the value KeystoreUtil returns,
            // before it is handed to the builder.
            TrustManagerFactory trustManagerFactory = KeystoreUtil.get()
                    .buildTrustManagerFactory(trustStoreType,
                            trustedKeyStorePassword, trustedKeyStorePath).get();
            // The client keystore needs two passwords: one for the store and one for the private
            // key entry inside it.
            KeyManagerFactory keyManagerFactory = KeystoreUtil.get().buildKeyManagerFactory(keyStoreType,
                    clientKeyStorePassword,clientKeyStorePrivateKeyPassword, clientKeyStorePath).get();

            MqttClientSslConfigBuilder builder = MqttClientSslConfig.builder()
                    .trustManagerFactory(trustManagerFactory)
                    .keyManagerFactory(keyManagerFactory)
                    .protocols(protocols);

            if (connectionOptions.isTrustAllHostnames()) {
                HostnameVerifier allHostsValid = new HostnameVerifier() {
                    public boolean verify(String hostname, SSLSession session) {
                        return true; // Accept all hostnames
                    }
                };
                builder.hostnameVerifier(allHostsValid);
            }

            mqttClientSslConfig = builder.build();
        }
        // Returns the fallback built before the chain unless one of the modes replaced it.
        return mqttClientSslConfig;
    }

}
