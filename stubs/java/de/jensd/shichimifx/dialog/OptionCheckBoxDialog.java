// Stand-in for the ShichimiFX OptionCheckBoxDialog class that no registry serves: only the members this program calls.
package de.jensd.shichimifx.dialog;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;

/**
 * Stand-in for the ShichimiFX OptionCheckBoxDialog class that no registry serves: only the
 * members this program calls. A YES/NO dialog with an option check box beside the buttons.
 */
public class OptionCheckBoxDialog extends Dialog<ButtonType> {

    private final CheckBox optionCheckBox;

    /**
     * Creates the dialog.
     *
     * @param optionMessage the text of the option check box
     */
    public OptionCheckBoxDialog(String optionMessage) {
        optionCheckBox = new CheckBox(optionMessage);
        // The details button of a dialog pane sits in the button bar; here it is the check box.
        DialogPane dialogPane = new DialogPane() {
            @Override
            protected Node createDetailsButton() {
                return optionCheckBox;
            }
        };
        setDialogPane(dialogPane);
        dialogPane.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);
        // Expandable content makes the pane show its details button.
        dialogPane.setExpandableContent(new Group());
        dialogPane.setExpanded(true);
        setResultConverter(buttonType -> buttonType);
    }

    public void setOptionSeleted(boolean selected) {
        optionCheckBox.setSelected(selected);
    }

    public boolean isOptionSelected() {
        return optionCheckBox.isSelected();
    }
}
