/*
 * Declares an empty FXMLView subclass; all behaviour comes from its base.
 */
package de.zentevex.mqttfx.ui.exportprofiles;

import de.zentevex.mqttfx.cdi.FXMLView;

public class ExportProfilesAssistant extends FXMLView {

}
