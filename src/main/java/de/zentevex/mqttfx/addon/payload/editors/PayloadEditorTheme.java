/*
 * Gives payload editors the stylesheets the ThemeManager currently returns for the application.
 */
package de.zentevex.mqttfx.addon.payload.editors;

import de.zentevex.mqttfx.ui.theme.ThemeManager;

public class PayloadEditorTheme {
	public static final String[] getApplicationStyles() {
		return ThemeManager.get().getApplicationStyles();
	}

}
