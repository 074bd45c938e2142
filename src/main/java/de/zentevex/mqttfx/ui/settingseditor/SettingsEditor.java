/*
 * An empty subclass of FXMLView; all of its behaviour is inherited.
 */
package de.zentevex.mqttfx.ui.settingseditor;

import de.zentevex.mqttfx.cdi.FXMLView;

public class SettingsEditor extends FXMLView {

}
