/*
 * Declares an empty FXMLView subclass; all behaviour comes from its base.
 */
package de.zentevex.mqttfx.ui.exporttopics;

import de.zentevex.mqttfx.cdi.FXMLView;

public class ExportAssistant extends FXMLView {

}
