// Stand-in for the ShichimiFX Dialogs class that no registry serves: only the members this program calls.
package de.jensd.shichimifx.dialog;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;

/**
 * Stand-in for the ShichimiFX Dialogs class that no registry serves: only the members this
 * program calls.
 */
public class Dialogs {

    private Dialogs() {
    }

    /**
     * Shows an error dialog with the exception message and, expandable, its stack trace; waits
     * until it is closed. Call on the FX thread.
     *
     * @param throwable the exception
     */
    public static void showException(Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        TextArea stackTraceArea = new TextArea(stackTrace.toString());
        stackTraceArea.setEditable(false);

        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setHeaderText(throwable.getClass().getSimpleName());
        alert.setContentText(throwable.getMessage());
        alert.getDialogPane().setExpandableContent(stackTraceArea);
        alert.showAndWait();
    }
}
