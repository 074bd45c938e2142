/*
 * Declares no members of its own, so every behaviour comes from FXMLView.
 */
package de.zentevex.mqttfx.ui.brokerstatus;

import de.zentevex.mqttfx.cdi.FXMLView;

public class BrokerStatus extends FXMLView {}
