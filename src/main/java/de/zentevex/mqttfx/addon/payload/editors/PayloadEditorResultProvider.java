/*
 * Results an editor dialog returns: a key-value map, a string, and the button pressed.
 */
package de.zentevex.mqttfx.addon.payload.editors;

import java.util.Map;

import javafx.scene.control.ButtonType;

public interface PayloadEditorResultProvider {
	Map<String, String> getResultsMap();
	ButtonType getResponse();
	
	String getResultsString();
}
