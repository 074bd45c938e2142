/*
 * Orders payload editors by ascending index, so an index of 0 sorts first.
 */
package de.zentevex.mqttfx.addon.payload.editors;

import java.util.Comparator;

public class PayloadEditorPositionComparator implements Comparator<PayloadEditor> {

	@Override
	public int compare(PayloadEditor o1, PayloadEditor o2) {
		return Integer.compare(o1.getIndex(), o2.getIndex());
	}

}
