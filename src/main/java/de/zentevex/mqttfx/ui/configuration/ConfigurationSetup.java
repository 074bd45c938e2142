/*
 * Empty FXMLView subclass; all view behavior comes from its superclass.
 */
package de.zentevex.mqttfx.ui.configuration;

import de.zentevex.mqttfx.cdi.FXMLView;

public class ConfigurationSetup extends FXMLView {

}
