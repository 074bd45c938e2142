/*
 * Empty FXMLView subclass; all behaviour is inherited, so the class serves only as a distinct view
 * type.
 */
package de.zentevex.mqttfx.ui.receive;

import de.zentevex.mqttfx.cdi.FXMLView;

public class ReceivedMessages extends FXMLView {}
