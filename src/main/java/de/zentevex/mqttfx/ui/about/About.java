/*
 * Declares no members of its own, so every behaviour comes from FXMLView.
 */
package de.zentevex.mqttfx.ui.about;

import de.zentevex.mqttfx.cdi.FXMLView;

public class About extends FXMLView {}
