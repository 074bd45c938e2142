package de.zentevex.mqttfx.addon.payload.editors;

import de.jensd.addon.AddOn;

public interface PayloadEditor extends AddOn {
	String getResourceBundle();	
	String getTargetTopicName();
	String getVersion();
	String getId();
	String getDescription();
	String getName();
	/**
	 * Sort key for the editor list, ascending.
	 */
	int getIndex(); //position where the editor should be placed in the gui. 0=topmost, ...
}
