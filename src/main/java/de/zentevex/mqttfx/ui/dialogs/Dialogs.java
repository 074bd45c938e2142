/*
 * Shows a Throwable in a ControlsFX exception dialog, blocking until closed.
 */
package de.zentevex.mqttfx.ui.dialogs;

import org.controlsfx.dialog.ExceptionDialog;

public class Dialogs {

    public static void showException(Throwable throwable) {
        new ExceptionDialog(throwable).showAndWait();
    }
}
