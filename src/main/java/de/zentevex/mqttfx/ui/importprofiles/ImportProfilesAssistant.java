/*
 * Declares an empty FXMLView subclass, so it inherits all behavior from FXMLView.
 */
package de.zentevex.mqttfx.ui.importprofiles;

import de.zentevex.mqttfx.cdi.FXMLView;

public class ImportProfilesAssistant extends FXMLView {
}
