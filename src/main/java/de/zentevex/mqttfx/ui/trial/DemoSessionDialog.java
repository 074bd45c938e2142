package de.zentevex.mqttfx.ui.trial;

import de.zentevex.mqttfx.cdi.FXMLView;

/**
 * Trial dialog.
 */
public class DemoSessionDialog extends FXMLView {
}
