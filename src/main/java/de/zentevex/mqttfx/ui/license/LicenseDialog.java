/*
 * Declares the license dialog view as an FXMLView subtype with no own members.
 */
package de.zentevex.mqttfx.ui.license;

import de.zentevex.mqttfx.cdi.FXMLView;

public class LicenseDialog extends FXMLView {
}
