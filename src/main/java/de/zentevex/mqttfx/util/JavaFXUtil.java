package de.zentevex.mqttfx.util;

import javafx.application.Platform;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

/**
 * JavaFX helpers shared by the views and the client code. One instance, reached through get().
 */
public class JavaFXUtil {

    private static JavaFXUtil me;

    private JavaFXUtil() {
    }

    public static JavaFXUtil get() {
        // Created on the first call; later calls return the same instance.
        if (me == null) {
            me = new JavaFXUtil();
        }
        return me;
    }

    /**
     * Runs the runnable at once when called on the JavaFX application thread, otherwise queues it
     * there with Platform.runLater.
     *
     * @param runnable the UI work
     */
    public void runOnUIThread(Runnable runnable) {
        if (Platform.isFxApplicationThread()) {
            // On the FX thread the work is done before this returns; elsewhere the call returns at
            // once and the work runs later.
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }

    /**
     * Keeps one toggle of the group selected: a click on the selected toggle does not deselect it.
     *
     * @param toggleGroup the group to guard
     */
    public void addAlwaysOneSelectedSupport(ToggleGroup toggleGroup) {
        toggleGroup.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
            // Any clearing, by a click on the selected toggle or by code, is undone by selecting
            // the old toggle again.
            if (newToggle == null && oldToggle != null) {
                toggleGroup.selectToggle(oldToggle);
            }
        });
    }

    /**
     * Puts the text on the system clipboard. Must be called on the JavaFX application thread.
     *
     * @param text the text to copy
     */
    public void copyToClipboard(String text) {
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        Clipboard.getSystemClipboard().setContent(content);
    }
}
