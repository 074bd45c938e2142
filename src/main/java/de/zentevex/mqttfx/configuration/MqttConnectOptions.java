/*
 * Collects the connect options for one connection, one setter at a time. The will message is set
 * as a single unit. getSocketFactory is the only getter in the class.
 */
package de.zentevex.mqttfx.configuration;

import de.zentevex.mqttfx.client.MqttVersion;

import javax.net.SocketFactory;

/**
 * Connect options built from a connection profile.
 */
public class MqttConnectOptions {

    private int connectionTimeout;
    private int keepAliveInterval;
    private boolean cleanSession;
    private boolean automaticReconnect;
    private int maxInflight;
    private MqttVersion mqttVersion;
    private String userName;
    /**
     * The caller's array is stored as is, not copied, so later changes to that array show up here.
     */
    private char[] password;
    private String willTopic;
    private byte[] willPayload;
    private int willQos;
    private boolean willRetained;
    private SocketFactory socketFactory;

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setKeepAliveInterval(int keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
    }

    public void setCleanSession(boolean cleanSession) {
        this.cleanSession = cleanSession;
    }

    public void setAutomaticReconnect(boolean automaticReconnect) {
        this.automaticReconnect = automaticReconnect;
    }

    public void setMaxInflight(int maxInflight) {
        this.maxInflight = maxInflight;
    }

    public void setMqttVersion(MqttVersion mqttVersion) {
        this.mqttVersion = mqttVersion;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    /**
     * Topic, payload, QoS and retained flag of the will are set together; there is no setter for
     * just one of them.
     */
    public void setWill(String topic, byte[] payload, int qos, boolean retained) {
        this.willTopic = topic;
        this.willPayload = payload;
        this.willQos = qos;
        this.willRetained = retained;
    }

    public void setSocketFactory(SocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    public SocketFactory getSocketFactory() {
        return socketFactory;
    }
}
