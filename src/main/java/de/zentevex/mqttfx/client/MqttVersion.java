/*
 * Lists the supported MQTT protocol levels, each pairing a protocol version code with the display
 * string that toString returns. Codes 3 and 4 count as MQTT 3 and code 5 as MQTT 5, so each
 * constant answers true to exactly one check.
 */
package de.zentevex.mqttfx.client;

public enum MqttVersion {

	/**
	 * MQTT 3.1 (protocol version 3).
	 */
	MQTT_3_1(3, "3.1"),
	/**
	 * MQTT 3.1.1 (protocol version 4).
	 */
	MQTT_3_1_1(4, "3.1.1"),
	/**
	 * MQTT 5.0 (protocol version 5).
	 */
	MQTT_5_0(5, "5.0");

	private final int versionCode;
	private final String versionString;

	MqttVersion(final int v, final String vs) {
		this.versionCode = v;
		this.versionString = vs;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionString() {
		return versionString;
	}

	public boolean isMqtt3() {
		switch (versionCode) {
			case 3:
			case 4:
				return true;
		}
		return false;
	}

	public boolean isMqtt5() {
		switch (versionCode) {
			case 5:
				return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return versionString;
	}


}
