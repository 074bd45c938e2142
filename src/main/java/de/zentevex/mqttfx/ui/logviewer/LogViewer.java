/*
 * Declares the log viewer view as an FXMLView subtype with no own members.
 */
package de.zentevex.mqttfx.ui.logviewer;

import de.zentevex.mqttfx.cdi.FXMLView;

public class LogViewer extends FXMLView {
}
