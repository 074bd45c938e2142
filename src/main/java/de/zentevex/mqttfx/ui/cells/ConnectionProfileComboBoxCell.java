/*
 * Displays a connection profile in a list or combo box cell by its profile name.
 */
package de.zentevex.mqttfx.ui.cells;

import de.zentevex.mqttfx.configuration.ConnectionProfile;

import javafx.scene.control.ListCell;

public class ConnectionProfileComboBoxCell extends ListCell<ConnectionProfile> {

    @Override
    protected void updateItem(final ConnectionProfile connectionProfile, final boolean empty) {
        super.updateItem(connectionProfile, empty);
        // Empty cells are cleared rather than read, since their item may be null.
        if (!empty) {
            setText(connectionProfile.getProfileName());
        } else {
            setText(null);
        }
    }
}
