// Stand-in for the ShichimiFX SimpleInputConstraints class that no registry serves: only the members this program calls.
package de.jensd.shichimifx.utils;

import java.util.function.Predicate;

import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputControl;

/**
 * Stand-in for the ShichimiFX SimpleInputConstraints class that no registry serves: only the
 * members this program calls. Rejects edits that would break a constraint.
 */
public class SimpleInputConstraints {

    private SimpleInputConstraints() {
    }

    /**
     * Lets the control hold digits only.
     *
     * @param control the text control
     */
    public static void numbersOnly(TextInputControl control) {
        constrain(control, text -> text.matches("\\d*"));
    }

    /**
     * Lets the control's text not start with a blank.
     *
     * @param control the text control
     */
    public static void noLeadingBlanks(TextInputControl control) {
        constrain(control, text -> text.isEmpty() || !Character.isWhitespace(text.charAt(0)));
    }

    private static void constrain(TextInputControl control, Predicate<String> allowed) {
        control.setTextFormatter(new TextFormatter<>(change -> allowed.test(change.getControlNewText()) ? change : null));
    }
}
