/*
 * Declares an empty FXMLView subclass; all behaviour comes from its base.
 */
package de.zentevex.mqttfx.ui.explorer;

import de.zentevex.mqttfx.cdi.FXMLView;

public class Explorer extends FXMLView {

}
