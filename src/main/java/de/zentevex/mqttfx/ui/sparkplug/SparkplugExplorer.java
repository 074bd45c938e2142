/*
 * Empty FXMLView subclass; it declares nothing and only inherits behaviour from FXMLView.
 */
package de.zentevex.mqttfx.ui.sparkplug;

import de.zentevex.mqttfx.cdi.FXMLView;

public class SparkplugExplorer extends FXMLView {

}
