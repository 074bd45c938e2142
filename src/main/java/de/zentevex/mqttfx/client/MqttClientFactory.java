/*
 * Builds HiveMQ blocking clients from a connection profile: an MQTT 3 client for the Google Cloud
 * IoT bridge, and general MQTT 3 and MQTT 5 clients. The general builders set identifier, host and
 * port first. They then add SSL, a disconnect listener, simple auth, a last will, automatic
 * reconnect and an HTTP proxy, each only when its option is on, before building. SSL, auth and
 * will objects come from the MqttConnectOptionsFactory singleton, and this factory is likewise a
 * lazily created singleton reached through get.
 */
package de.zentevex.mqttfx.client;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttClientBuilder;
import com.hivemq.client.mqtt.MqttClientBuilderBase;
import com.hivemq.client.mqtt.MqttProxyConfig;
import com.hivemq.client.mqtt.MqttProxyConfigBuilder;
import com.hivemq.client.mqtt.MqttProxyProtocol;
import com.hivemq.client.mqtt.mqtt3.Mqtt3BlockingClient;
import com.hivemq.client.mqtt.mqtt3.Mqtt3ClientBuilder;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5ClientBuilder;

import de.zentevex.mqttfx.configuration.ConnectionOptions;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.configuration.GoogleCloudIotOptions;
import de.zentevex.mqttfx.ui.listeners.MqttFXClientDisconnectedListener;

public class MqttClientFactory {
	/**
	 * The instance is created on the first get call and reused afterwards.
	 */
	private static MqttClientFactory me;
	
	
	private MqttClientFactory() {
      // Exists only to defeat instantiation.
	}
	
	public final static MqttClientFactory get() {
		if (me == null) {
			me = new MqttClientFactory();
		}
		return me;
	}
	
	/**
	 * Host, port, client id and credentials all come from the profile's Google Cloud IoT options.
	 * SSL is always configured, and any failure is printed and wrapped in a RuntimeException.
	 */
	public final Mqtt3BlockingClient createGoogleIoTMqttClient(ConnectionProfile connectionProfile, GoogleCloudIotOptions options) {
		try {
		  return MqttClient.builder()
			  .identifier(connectionProfile.getGoogleCloudIotOptions().getGoogleCloudIotClientId())
		  	  .serverHost(connectionProfile.getGoogleCloudIotOptions().getMqttBridgeHostname())
			  .serverPort(connectionProfile.getGoogleCloudIotOptions().getMqttBridgePort())
			  .useMqttVersion3()
			  .sslConfig(MqttConnectOptionsFactory.get().createMqttClientSslConfig(connectionProfile.getConnectionOptions()))		  
			  .simpleAuth(MqttConnectOptionsFactory.get().createMqtt3GoogleIoTSimpleAuth(connectionProfile.getGoogleCloudIotOptions()))
			  .buildBlocking();
		} catch(Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}	
	}
	
	/**
	 * The broker port is stored as a string, so a non-numeric value makes Integer.parseInt throw
	 * NumberFormatException before anything else is configured.
	 */
	public final Mqtt3BlockingClient createMqtt3Client(ConnectionProfile connectionProfile, MqttFXClientDisconnectedListener disconnectedListener) {				
  	Mqtt3ClientBuilder mqtt3ClientBuilder = MqttClient.builder()
  				.identifier(connectionProfile.getConnectionOptions().getClientId())
  				.serverHost(connectionProfile.getBrokerAddress())
  				.serverPort(Integer.parseInt(connectionProfile.getBrokerPort()))
  				.useMqttVersion3();     

		if (connectionProfile.getConnectionOptions().isEnableSSLTLS()) {
			try {
				// Building the SSL config can throw; the exception is printed and rethrown as a
				// RuntimeException, which ends the build.
				mqtt3ClientBuilder.sslConfig(MqttConnectOptionsFactory.get().createMqttClientSslConfig(connectionProfile.getConnectionOptions()));
			} catch(Exception ex) {
				ex.printStackTrace();
				throw new RuntimeException(ex);
			}
		}
  
  	// A null listener is allowed and is simply not registered.
  	if(disconnectedListener != null) {
  		mqtt3ClientBuilder.addDisconnectedListener(disconnectedListener);
    } 		
     
    if (connectionProfile.getConnectionOptions().isUseSimpleAuth()) {
      mqtt3ClientBuilder.simpleAuth(MqttConnectOptionsFactory.get().createMqtt3SimpleAuth(connectionProfile.getConnectionOptions()));    	
    }
     
    if (connectionProfile.getConnectionOptions().isUseLWT()) {
    	mqtt3ClientBuilder.willPublish(MqttConnectOptionsFactory.get().createMqtt3WillPublish(connectionProfile.getConnectionOptions()));    	
    }
     
    if (connectionProfile.getConnectionOptions().isAutomaticReconnect()) {
    	// The library's default reconnect settings are used; nothing from the profile tunes them.
    	mqtt3ClientBuilder.automaticReconnectWithDefaultConfig();
    }
    // Proxy settings are applied last; applyProxy returns at once when no proxy is configured.
    applyProxy(mqtt3ClientBuilder, connectionProfile.getConnectionOptions());
     
    return mqtt3ClientBuilder.buildBlocking();     		 
	}
	
	/**
	 * This builder follows the same steps as the MQTT 3 builder, but uses the MQTT 5 variants of
	 * simple auth and the will publish.
	 */
	public final Mqtt5BlockingClient createMqtt5Client(ConnectionProfile connectionProfile, MqttFXClientDisconnectedListener disconnectedListener) {				
  	Mqtt5ClientBuilder mqtt5ClientBuilder = MqttClient.builder()
  				.identifier(connectionProfile.getConnectionOptions().getClientId())
  				.serverHost(connectionProfile.getBrokerAddress())
  				.serverPort(Integer.parseInt(connectionProfile.getBrokerPort()))
  				.useMqttVersion5();     

		if (connectionProfile.getConnectionOptions().isEnableSSLTLS()) {
			try {
	  		mqtt5ClientBuilder.sslConfig(MqttConnectOptionsFactory.get().createMqttClientSslConfig(connectionProfile.getConnectionOptions()));
			} catch(Exception ex) {
				ex.printStackTrace();
				throw new RuntimeException(ex);
			}
		}
  
  	if(disconnectedListener != null) {
  		mqtt5ClientBuilder.addDisconnectedListener(disconnectedListener);
    } 		
     
    if (connectionProfile.getConnectionOptions().isUseSimpleAuth()) {
      mqtt5ClientBuilder.simpleAuth(MqttConnectOptionsFactory.get().createMqtt5SimpleAuth(connectionProfile.getConnectionOptions()));    	
    }
     
    if (connectionProfile.getConnectionOptions().isUseLWT()) {
    	mqtt5ClientBuilder.willPublish(MqttConnectOptionsFactory.get().createMqtt5WillPublish(connectionProfile.getConnectionOptions()));    	
    }
     
    if (connectionProfile.getConnectionOptions().isAutomaticReconnect()) {
    	mqtt5ClientBuilder.automaticReconnectWithDefaultConfig();
    }
    applyProxy(mqtt5ClientBuilder, connectionProfile.getConnectionOptions());
     
    return mqtt5ClientBuilder.buildBlocking();     		 
	}

	/**
	 * Hands the profile's proxy to the client's own proxy settings (HTTP CONNECT); the HTTPS fields
	 * when the HTTPS proxy is chosen. Credentials only when a user is set.
	 */
	private static void applyProxy(MqttClientBuilderBase<?> builder, ConnectionOptions options) {
		if (!options.isUseProxy()) {
			return;
		}
		// Both proxy kinds use the HTTP protocol here. The HTTPS flag only selects which host and
		// port fields are read, and the port string is parsed, so a non-numeric value throws
		// NumberFormatException.
		MqttProxyConfigBuilder proxy = MqttProxyConfig.builder().protocol(MqttProxyProtocol.HTTP)
				.host(options.isUseHttpsProxy() ? options.getHttpsProxyHost() : options.getHttpProxyHost())
				.port(Integer.parseInt(options.isUseHttpsProxy() ? options.getHttpsProxyPort() : options.getHttpProxyPort()));
		// Credentials always come from the HTTP proxy user and password fields, even when the
		// HTTPS host is used.
		if (options.getHttpProxyUser() != null && !options.getHttpProxyUser().isEmpty()) {
			proxy.username(options.getHttpProxyUser()).password(options.getHttpProxyPassword());
		}
		// transportConfig opens a nested builder, and applyTransportConfig hands the result back
		// to the client builder, so the proxy becomes part of the client's transport settings.
		builder.transportConfig().proxyConfig(proxy.build()).applyTransportConfig();
	}
}
