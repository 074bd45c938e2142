package de.zentevex.mqttfx.util;

import de.zentevex.mqttfx.configuration.KeyStoreType;
import de.zentevex.mqttfx.configuration.TrustStoreType;
import de.zentevex.mqttfx.ssl.SSLFellow;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Objects;
import java.util.Optional;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

/**
 * Helper for loading key material for secure connections<br>
 */
public class KeystoreUtil
{
	/**
	 * Lazily created singleton. The check-then-assign is unsynchronized, so concurrent first calls
	 * may each create an instance.
	 */
	private static KeystoreUtil me;
	
	private KeystoreUtil()
	{
		
	}
	
	/**
	 * Getting singleton instance
	 * @return singleton instance
	 */
	public static KeystoreUtil get()
	{
		if(me == null) {
			me = new KeystoreUtil();
		}
		return me;
	}
	
	/**
	 * Building trust manager factory based on the given parameters
	 * 
	 * @param trustStoreType
	 *            type of a trust store
	 * @param password
	 *            trust store password (may be null)
	 * @param truststorePath
	 *            trust store path<br>
	 * @return TrustManagerFactory instance, where composed trust material(may be empty)
	 * @throws SSLException exception
	 */
	public Optional<TrustManagerFactory> buildTrustManagerFactory(TrustStoreType trustStoreType, String password, String truststorePath) throws SSLException
	{
		TrustManagerFactory result = null;
		switch (trustStoreType) {
			case JKS:
				result = buildTrustManagerFactoryFromJKS(password, truststorePath);
				break;
			case PKCS12:
			// PKCS12 and P12 are treated as the same format.
			case P12:
				result = buildTrustManagerFactoryFromP12(password, truststorePath);
				break;
			default:
				break;
		}

		return Optional.ofNullable(result);
	}
	
	/**
	 * Building key manager factory based on the given parameters
	 * 
	 * @param keyStoreType
	 *            type of a key store
	 * @param clientKeyStorePassword
	 *            client key store password (may be null)
	 * @param clientKeyPairPassword
	 *            client key pair password (may be null)
	 * @param keyStorePath
	 *            client key store path<br>
	 * @return KeyManagerFactory instance, where composed key material(may be empty)
	 * @throws SSLException exception
	 */
	public Optional<KeyManagerFactory> buildKeyManagerFactory(KeyStoreType keyStoreType, String clientKeyStorePassword, String clientKeyPairPassword, String keyStorePath) throws SSLException
	{
		KeyManagerFactory result = null;
		switch (keyStoreType) {
			case JKS:
				result = buildKeyManagerFactoryFromJKS(clientKeyStorePassword, clientKeyPairPassword, keyStorePath);
				break;
			case PKCS12:
			case P12:
				result = buildKeyManagerFactoryFromP12(clientKeyStorePassword, clientKeyPairPassword, keyStorePath);
				break;
			default:
				break;
		}

		return Optional.ofNullable(result);
	}
	
	/**
	 * Building key manager factory based on specified certificates
	 * 
	 * @param clientCertificatePath
	 *            client certificate path
	 * @param privateKeyPath
	 *            private key path
	 * @param algorithm
	 *            private key algorithm
	 * @param pemFormat
	 *            certificates format flag
	 * @param keyPairPassword
	 *            key pair password
	 * @return KeyManagerFactory instance, where composed key material
	 * @throws SSLException
	 *             possible exception
	 */
	public KeyManagerFactory buildKeyManagerFactoryFromClientCertificates(String clientCertificatePath, String privateKeyPath, String algorithm, boolean pemFormat, String keyPairPassword) throws SSLException
	{
		try {
			X509Certificate clientCertificate = pemFormat ? SSLFellow.loadX509CertificatePem(clientCertificatePath) : SSLFellow.loadX509Certificate(clientCertificatePath);

			PrivateKey privateKey = pemFormat ? SSLFellow.loadPrivateKeyPem(privateKeyPath, algorithm) : SSLFellow.loadPrivateKeyDer(privateKeyPath, "RSA");

			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			// An in-memory store must be loaded with a null stream before entries can be set, or
			// setCertificateEntry throws KeyStoreException.
			ks.load(null, null);
			ks.setCertificateEntry("certificate", clientCertificate);
			// The key entry carries the client certificate as its chain so the key manager can
			// present it during the handshake.
			ks.setKeyEntry("private-key", privateKey, keyPairPassword.toCharArray(), new Certificate[] { clientCertificate });
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// Must be the same password used for setKeyEntry, or init cannot recover the key.
			keyManagerFactory.init(ks, keyPairPassword.toCharArray());
			return keyManagerFactory;
		} catch (IOException | KeyStoreException e) {
			// Every failure is wrapped in SSLException naming the certificate path, even when the
			// private key file was the cause.
			throw new SSLException("Not able to create KeyStore from \"" + clientCertificatePath + "\"", e);
		} catch (CertificateException | NoSuchAlgorithmException | InvalidKeySpecException e1) {
			throw new SSLException("Not able to read certificate from \"" + clientCertificatePath + "\"", e1);
		} catch (UnrecoverableKeyException e2) {
			throw new SSLException("Not able to read key from \"" + clientCertificatePath + "\"", e2);
		}
	}

	/**
	 * Building trust manager factory based on specified CA certificate
	 * 
	 * @param caCertificatePath
	 *            CA certificate path
	 * @param pemFormat
	 *            certificate format flag
	 * @return TrustManagerFactory instance, where composed trust material
	 * @throws SSLException
	 *             possible exception
	 */
	public TrustManagerFactory buildTrustManagerFactoryFromCACertificatePath(String caCertificatePath, boolean pemFormat) throws SSLException
	{
		try {
			X509Certificate caCertificate = pemFormat ? SSLFellow.loadX509CertificatePem(caCertificatePath) : SSLFellow.loadX509Certificate(caCertificatePath);
			KeyStore caKs = KeyStore.getInstance(KeyStore.getDefaultType());
			caKs.load(null, null);
			caKs.setCertificateEntry("ca-certificate", caCertificate);
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(caKs);
			return trustManagerFactory;
		} catch (IOException | KeyStoreException e) {
			throw new SSLException("Not able to find or open CA certificate file \"" + caCertificatePath + "\"", e);
		} catch (CertificateException | NoSuchAlgorithmException e1) {
			throw new SSLException("Not able to read CA certificate file \"" + caCertificatePath + "\"", e1);
		}
	}

	/**
	 * Building trust manager factory based on specified trust store
	 * 
	 * @param password
	 *            trust store password
	 * @param truststorePath
	 *            trust store path
	 * @return TrustManagerFactory instance, where composed JKS trust store
	 * @throws SSLException
	 *             possible exception
	 */
	public TrustManagerFactory buildTrustManagerFactoryFromJKS(String password, String truststorePath) throws SSLException
	{
		try {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null password loads the store without an integrity check instead of failing.
			char[] checkedPassword = password == null ? null : password.toCharArray();
			KeyStore ks = KeyStore.getInstance("JKS");
			// The input stream is never closed, so each call leaves the file handle open until
			// garbage collection.
			ks.load(new FileInputStream(new File(truststorePath)), checkedPassword);
			trustManagerFactory.init(ks);
			return trustManagerFactory;
		} catch (IOException | KeyStoreException e) {
			throw new SSLException("Not able to find or open jks truststore file \"" + truststorePath + "\"", e);
		} catch (CertificateException | NoSuchAlgorithmException e1) {
			throw new SSLException("Not able to read certificate from jks truststore \"" + truststorePath + "\"", e1);
		}
	}
	

	/**
	 * Building trust manager factory based on specified PKCS12 file trust store
	 * 
	 * @param password
	 *            trust store password
	 * @param truststorePath
	 *            trust store path
	 * @return TrustManagerFactory instance, where composed PKCS12 file trust store
	 * @throws SSLException
	 *             possible exception
	 */
	public TrustManagerFactory buildTrustManagerFactoryFromP12(String password, String truststorePath) throws SSLException
	{
		try {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			char[] checkedPassword = password == null ? null : password.toCharArray();
			// A null path fails here with NullPointerException, which is outside the caught
			// exception types and therefore not wrapped.
			String trustStorePath = Objects.requireNonNull(truststorePath);
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new FileInputStream(trustStorePath), checkedPassword);
			trustManagerFactory.init(ks);
			return trustManagerFactory;
		} catch (IOException | KeyStoreException e) {
			// The messages say jks even though this loads a PKCS12 store.
			throw new SSLException("Not able to find or open jks truststore file \"" + truststorePath + "\"", e);
		} catch (CertificateException | NoSuchAlgorithmException e1) {
			throw new SSLException("Not able to read certificate from jks truststore \"" + truststorePath + "\"", e1);
		}
	}

	/**
	 * Building key manager factory from specified JKS file
	 * 
	 * @param clientKeyStorePassword
	 *            client key store password
	 * @param clientKeyPairPassword
	 *            client key pair password
	 * @param keyStorePath
	 *            client key store path
	 * @return KeyManagerFactory instance where composed JKS file key store
	 * @throws SSLException
	 *             possible client configuration exception
	 */
	public KeyManagerFactory buildKeyManagerFactoryFromJKS(String clientKeyStorePassword, String clientKeyPairPassword, String keyStorePath) throws SSLException
	{
		try {
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			char[] checkedClientKeyStorePassword = clientKeyStorePassword == null ? null : clientKeyStorePassword.toCharArray();
			char[] checkedClientKeyPairPassword = clientKeyPairPassword == null ? null : clientKeyPairPassword.toCharArray();
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(new FileInputStream(keyStorePath), checkedClientKeyStorePassword);
			// The key pair password, not the store password, is what unlocks private keys. A wrong
			// value surfaces as UnrecoverableKeyException.
			keyManagerFactory.init(ks, checkedClientKeyPairPassword);
			return keyManagerFactory;
		} catch (IOException | KeyStoreException e) {
			throw new SSLException("Not able to open or read jks keystore \"" + keyStorePath + "\", please check your configuration", e);
		} catch (CertificateException | NoSuchAlgorithmException e1) {
			throw new SSLException("Not able to read certificate from JKS keystore \"" + keyStorePath + "\", please check your configuration", e1);
		} catch (UnrecoverableKeyException e2) {
			throw new SSLException("Not able to recover key from JKS keystore, please check your private-key-password", e2);
		}
	}

	/**
	 * Building key manager factory from specified PKCS12 file
	 * 
	 * @param clientKeyStorePassword
	 *            client key store password
	 * @param clientKeyPairPassword
	 *            client key pair password
	 * @param keyStorePath
	 *            PKCS12 file path
	 * @return KeyManagerFactory instance where composed PKCS12 file key store
	 * @throws SSLException
	 *             possible client configuration exception
	 */
	public KeyManagerFactory buildKeyManagerFactoryFromP12(String clientKeyStorePassword, String clientKeyPairPassword, String keyStorePath) throws SSLException
	{
		try {
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			char[] checkedClientKeyStorePassword = clientKeyStorePassword == null ? null : clientKeyStorePassword.toCharArray();
			char[] checkedclientKeyPairPassword = clientKeyPairPassword == null ? null : clientKeyPairPassword.toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new FileInputStream(keyStorePath), checkedClientKeyStorePassword);
			keyManagerFactory.init(ks, checkedclientKeyPairPassword);
			return keyManagerFactory;
		} catch (IOException | KeyStoreException e) {
			throw new SSLException("Not able to find or open PKCS12 file \"" + keyStorePath + "\"", e);
		} catch (CertificateException | NoSuchAlgorithmException | UnrecoverableKeyException e1) {
			throw new SSLException("Not able to read certificate from PKCS12 file \"" + keyStorePath + "\"", e1);
		}
	}	

}
