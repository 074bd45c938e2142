/*
 * Builds SSLSocketFactory objects for TLS client connections from certificate, private key and
 * keystore files, and provides the file loaders and console dumps they rely on. Each factory
 * overload gathers trust material, and sometimes client key material, either by parsing loose
 * files into fresh in-memory keystores or by opening keystore files through loadKeystore and
 * createTrustManagerFactory. It then hands the resulting key and trust managers to an SSLContext
 * for the requested protocol name. All methods are static and the class has no fields; the one
 * global effect is registering the BouncyCastle provider.
 */
package de.zentevex.mqttfx.ssl;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.io.pem.PemReader;

public class SSLFellow {

    /**
     * Mutual-TLS factory built from three loose files: pemFormat picks the loader for all three at
     * once, and the private key is always parsed as RSA. The password is only used to store and
     * then recover the key inside a throwaway keystore, and it must not be null because
     * toCharArray is called on it.
     */
    public static SSLSocketFactory createSSLSocketFactory(String caCertFile, String clientCertFile, String privateKeyFile, String password, String tlsVersion, boolean pemFormat)
            throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, InvalidKeySpecException {

        // Security.addProvider returns -1 without adding when the provider is already installed,
        // so repeated calls do not stack copies; a new provider is appended at lowest precedence.
        Security.addProvider(new BouncyCastleProvider());

        X509Certificate caCert = pemFormat ? loadX509CertificatePem(caCertFile) : loadX509Certificate(caCertFile);
        X509Certificate clientCert = pemFormat ? loadX509CertificatePem(clientCertFile) : loadX509Certificate(clientCertFile);
        PrivateKey privateKey = pemFormat ? loadPrivateKeyPem(privateKeyFile, "RSA") : loadPrivateKeyDer(privateKeyFile, "RSA");

        // create in-memory keystore containing the servers certificate
        KeyStore caKs = KeyStore.getInstance(KeyStore.getDefaultType());
        // A KeyStore must be loaded before entries can be set, and loading with null stream and
        // password creates an empty store instead of throwing KeyStoreException.
        caKs.load(null, null);
        caKs.setCertificateEntry("ca-certificate", caCert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust managers accept only server chains that lead to this single CA certificate.
        tmf.init(caKs);

        // create private keystore containing the clients certificate und clients private key
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setCertificateEntry("certificate", clientCert);
        // The chain holds just the client certificate, which is what the server receives during
        // client authentication.
        ks.setKeyEntry("private-key", privateKey, password.toCharArray(), new Certificate[]{clientCert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // Must use the same password as setKeyEntry above, otherwise the key manager cannot
        // recover the key and UnrecoverableKeyException is raised.
        kmf.init(ks, password.toCharArray());

        SSLContext context = SSLContext.getInstance(tlsVersion);
        // A null SecureRandom makes the context use the platform default source of randomness.
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        return context.getSocketFactory();
    }

    /**
     * Mutual-TLS factory that reads both sides from keystore files of the default type. The
     * keystore password only opens the client file, while clientKeyPairPassword must unlock the
     * key entries inside it.
     */
    public static SSLSocketFactory createSSLSocketFactory(String trustedKeystoreFile, String trustedKeystorePassword, String clientKeystoreFile, String clientKeystorePassword, String clientKeyPairPassword, String tlsVersion, boolean pemFormat)
            throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, InvalidKeySpecException {

        Security.addProvider(new BouncyCastleProvider());

        // create in-memory keystore containing the servers certificate
        TrustManagerFactory tmf = createTrustManagerFactory(trustedKeystoreFile, trustedKeystorePassword);
        KeyStore ks = loadKeystore(clientKeystoreFile, clientKeystorePassword);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, clientKeyPairPassword.toCharArray());

        SSLContext context = SSLContext.getInstance(tlsVersion);
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        return context.getSocketFactory();
    }

    /**
     * Falls back entirely on the JSSE defaults: passing null managers makes the context use the
     * installed default key and trust managers.
     */
    public static SSLSocketFactory createSSLSocketFactory(final String tlsVersion) throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext context = SSLContext.getInstance(tlsVersion);

        // create SSLSocketFactory with the default key and trust managers
        context.init(null, null, null);

        return context.getSocketFactory();
    }

    /**
     * Trust-only factory: no key managers are given, so the client cannot present a certificate if
     * the server asks for one.
     */
    public static SSLSocketFactory createSSLSocketFactory(String trustedKeystoreFile, String trustedKeystorePassword, String tlsVersion)
            throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, InvalidKeySpecException {

        // create in-memory keystore containing the servers certificates
        TrustManagerFactory tmf = createTrustManagerFactory(trustedKeystoreFile, trustedKeystorePassword);

        SSLContext context = SSLContext.getInstance(tlsVersion);
        context.init(null, tmf.getTrustManagers(), null);

        return context.getSocketFactory();
    }

    /**
     * Every trusted certificate entry in the loaded keystore becomes a trust anchor; the factory
     * is shared by two socket-factory overloads.
     */
    public static TrustManagerFactory createTrustManagerFactory(String trustedKeystoreFile, String trustedKeystorePassword)
            throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException {

        // create in-memory keystore containing the servers certificate
        KeyStore caKs = loadKeystore(trustedKeystoreFile, trustedKeystorePassword);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(caKs);

        return tmf;
    }

    /**
     * Shortcut for the DER path: certificates go through loadX509Certificate and the RSA private
     * key through loadPrivateKeyDer.
     */
    public static SSLSocketFactory createSSLSocketFactory(String caCrtFile, String clientCrtFile, String privateKeyFile, String password, String tlsVersion)
            throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, InvalidKeySpecException {

        return createSSLSocketFactory(caCrtFile, clientCrtFile, privateKeyFile, password, tlsVersion, false);
    }

    /**
     * Server-authentication-only factory trusting one CA file; the X.509 CertificateFactory
     * accepts both PEM and binary DER input, so either file form works here.
     */
    public static SSLSocketFactory createSSLSocketFactory(String caCrtFile, String tlsVersion)
            throws KeyManagementException, NoSuchAlgorithmException, IOException, KeyStoreException, CertificateException {

        SSLContext context = SSLContext.getInstance(tlsVersion);

        // load CA certificate
        X509Certificate caCertificate = loadX509Certificate(caCrtFile);

        // CA certificate is used to authenticate server
        KeyStore caKs = KeyStore.getInstance(KeyStore.getDefaultType());
        caKs.load(null, null);
        caKs.setCertificateEntry("ca-certificate", caCertificate);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(caKs);

        context.init(null, tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    /**
     * KeyStore.getCertificate returns null when the alias is absent, so callers must handle a null
     * result.
     */
    public static Certificate loadCertificateFromKeystore(String keyStoreFile, String password, String alias)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {

        KeyStore keyStore = loadKeystore(keyStoreFile, password);

        return keyStore.getCertificate(alias);
    }

    /**
     * Yields null when the alias has no key or holds a non-private key such as a secret key; the
     * public half comes from the certificate stored under the same alias.
     */
    public static KeyPair loadKeyPairFromKeystore(String keyStoreFile, String keyStorePassword, String alias, String aliasPassword)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {

        KeyPair keyPair = null;

        KeyStore keyStore = loadKeystore(keyStoreFile, keyStorePassword);

        java.security.Key key = keyStore.getKey(alias, aliasPassword.toCharArray());
        if (key instanceof PrivateKey) {
            Certificate cert = keyStore.getCertificate(alias);
            PublicKey publicKey = cert.getPublicKey();
            keyPair = new KeyPair(publicKey, (PrivateKey) key);
        }
        return keyPair;
    }

    /**
     * The keystore type comes from KeyStore.getDefaultType, so the file must be in that format;
     * the stream is closed by try-with-resources even when load fails.
     */
    public static KeyStore loadKeystore(String keyStoreFile, String password)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore;
        try (InputStream inStream = new FileInputStream(keyStoreFile)) {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(inStream, password.toCharArray());
        }
        return keyStore;
    }

    /**
     * Same parsing as loadX509Certificate, but the stream is closed by try-with-resources.
     */
    public static X509Certificate loadX509CertificatePem(String crtFile) throws CertificateException, IOException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate certificate;
        try (InputStream inStream = new FileInputStream(crtFile)) {
            certificate = (X509Certificate) cf.generateCertificate(inStream);
        }
        return certificate;
    }

    /**
     * Both files must be PEM and hold keys of the same algorithm, which names a KeyFactory
     * algorithm such as "RSA".
     */
    public static KeyPair loadKeyPairPem(String publicKeyPemFile, String privateKeyPemFile, String algorithm)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        return new KeyPair(loadPublicKeyPem(publicKeyPemFile, algorithm), loadPrivateKeyPem(privateKeyPemFile, algorithm));
    }

    /**
     * The PEM body is fed straight into PKCS8EncodedKeySpec, so the file must hold a PKCS#8 key
     * ("BEGIN PRIVATE KEY"); other structures raise InvalidKeySpecException.
     */
    public static PrivateKey loadPrivateKeyPem(String keyPemFile, String algorithm) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(loadPem(keyPemFile));
        return KeyFactory.getInstance(algorithm).generatePrivate(privateKeySpec);
    }

    /**
     * Expects an X.509 SubjectPublicKeyInfo body, the "BEGIN PUBLIC KEY" form.
     */
    public static PublicKey loadPublicKeyPem(String keyPemFile, String algorithm) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(loadPem(keyPemFile));
        return KeyFactory.getInstance(algorithm).generatePublic(publicKeySpec);
    }

    public static KeyPair loadKeyPair(String publicKeyFile, String privateKeyFile, String algorithm) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        return new KeyPair(loadPublicKeyDer(publicKeyFile, algorithm), loadPrivateKeyDer(privateKeyFile, algorithm));
    }

    public static X509Certificate loadX509Certificate(String crtFile) throws CertificateException, IOException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream inStream = new FileInputStream(crtFile);
        X509Certificate certificate = (X509Certificate) cf.generateCertificate(inStream);
        inStream.close();
        return certificate;
    }

    /**
     * The bytes must form a PKCS#8 structure readable by the KeyFactory for the given algorithm.
     */
    public static PrivateKey loadPrivateKeyDer(String keyFile, String algorithm) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        // The file content is passed through as binary DER.
        PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(loadDer(keyFile));
        return KeyFactory.getInstance(algorithm).generatePrivate(privateKeySpec);
    }

    public static PublicKey loadPublicKeyDer(String keyFile, String algorithm) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        // The raw file bytes are interpreted as an X.509 SubjectPublicKeyInfo encoding.
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(loadDer(keyFile));
        return KeyFactory.getInstance(algorithm).generatePublic(publicKeySpec);
    }

    /**
     * PemReader strips the header, footer and Base64 armour and returns the decoded bytes of the
     * first PEM object only; later objects in the file are ignored.
     */
    public static byte[] loadPem(String file) throws IOException {
        PemReader pemReader = new PemReader(new FileReader(file));
        return pemReader.readPemObject().getContent();
    }

    public static byte[] loadDer(String file) throws IOException {
        FileInputStream inStream = new FileInputStream(file);
        // The buffer is sized from available() and filled by a single read call.
        byte[] encodedData = new byte[inStream.available()];
        inStream.read(encodedData);
        inStream.close();

        return encodedData;
    }

    /**
     * Prints nothing for a null certificate; the fields come straight from the X509Certificate
     * getters.
     */
    public static void dumpX509Certificate(X509Certificate certificate) {
        if (certificate != null) {
            System.out.println("-----[X509Certificate]-----");
            System.out.println("Subject DN: " + certificate.getSubjectDN());
            System.out.println("Type: " + certificate.getType());
            System.out.println("Version: " + certificate.getVersion());
            System.out.println("Serial Number:" + certificate.getSerialNumber());
            System.out.println("Valid From: " + certificate.getNotBefore());
            System.out.println("Valid To: " + certificate.getNotAfter());
            System.out.println("-----[END]");
        }
    }

    /**
     * Prints nothing for a null pair; otherwise both halves are printed as hex via dumpHexKey.
     */
    public static void dumpKeyPair(KeyPair keyPair) {
        if (keyPair != null) {
            PublicKey publicKey = keyPair.getPublic();
            PrivateKey privateKey = keyPair.getPrivate();
            dumpHexKey("Public Key", publicKey);
            dumpHexKey("Private Key", privateKey);
        }
    }

    public static void dumpHexKey(String label, java.security.Key key) {
        System.out.println("-----[" + label + "]-----");
        // getEncoded gives the key's standard encoding, for example X.509 for a public key and
        // PKCS#8 for an RSA private key.
        System.out.println(encodeAsString(key.getEncoded()));
        System.out.println("-----[END]");
    }

    /**
     * Produces two lowercase hex digits per byte.
     */
    public static String encodeAsString(byte[] b) {
        String result = "";
        for (int i = 0; i < b.length; i++) {
            // Adding 0x100 forces a three-digit hex string whose leading "1" is dropped, which
            // keeps leading zeros. For example, byte 0x0a gives 10+256=266, or "10a", and then
            // "0a"; byte -1 gives 255+256=511, or "1ff", and then "ff".
            result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
        }

        return result;
    }
}
