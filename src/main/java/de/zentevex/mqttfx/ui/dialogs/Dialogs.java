package de.zentevex.mqttfx.ui.dialogs;

public class Dialogs {

    /**
     * Blocks until the dialog is closed.
     */
    public static void showException(Throwable throwable) {
        new ExceptionDialog(throwable).showAndWait();
    }
}
