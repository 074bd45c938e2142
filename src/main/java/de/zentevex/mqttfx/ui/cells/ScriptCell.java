/*
 * Displays a script action in a list cell by its name.
 */
package de.zentevex.mqttfx.ui.cells;

import de.zentevex.mqttfx.scripts.ScriptAction;

import javafx.scene.control.ListCell;

public class ScriptCell extends ListCell<ScriptAction> {

    @Override
    protected void updateItem(final ScriptAction scriptAction, final boolean empty) {
        super.updateItem(scriptAction, empty);
        // Text is reset on empty cells so that a reused cell shows no leftover name.
        if (!empty) {
            setText(scriptAction.getName());
        } else {
            setText(null);
        }
    }
}
