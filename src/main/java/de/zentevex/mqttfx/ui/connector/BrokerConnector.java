/*
 * Empty view class; all its behaviour is inherited from FXMLView.
 */
package de.zentevex.mqttfx.ui.connector;

import de.zentevex.mqttfx.cdi.FXMLView;

public class BrokerConnector extends FXMLView {
}
