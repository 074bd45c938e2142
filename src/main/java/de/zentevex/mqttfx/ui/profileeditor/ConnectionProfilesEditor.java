/*
 * Empty FXMLView subclass; all behaviour is inherited, so the class serves only as a distinct view
 * type.
 */
package de.zentevex.mqttfx.ui.profileeditor;

import de.zentevex.mqttfx.cdi.FXMLView;

public class ConnectionProfilesEditor extends FXMLView {}
