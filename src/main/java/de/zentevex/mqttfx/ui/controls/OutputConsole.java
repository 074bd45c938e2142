package de.zentevex.mqttfx.ui.controls;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.control.TextArea;

import org.jetbrains.annotations.NotNull;

public class OutputConsole extends TextArea {
    public static final int DEFAULT_MAX_LENGTH = 20000;

    private IntegerProperty maxLength;

    public OutputConsole() {
        this(DEFAULT_MAX_LENGTH);
    }

    public OutputConsole(int maxLength) {
        setMaxLength(maxLength);
    }

    /**
     * Created lazily on first access; the constructors always touch it through setMaxLength.
     */
    public IntegerProperty maxLengthProperty() {
        if (maxLength == null) {
            maxLength = new SimpleIntegerProperty();
        }
        return maxLength;
    }

    public Integer getMaxLength() {
        return maxLengthProperty().getValue();
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLengthProperty().set(maxLength);
    }

    public int length() {
        return getText().length();
    }

    public int lineCount() {
        // The text area keeps its lines joined by a bare newline on every platform.
        return getText().split("\n").length;
    }

    @Override
    public void appendText(@NotNull String text) {
        // 1. With a max length below one nothing can be kept
        if (getMaxLength() < 1) {
            clear();
            return;
        }
        // 2. If the text exceeded max length, strip it according to the range
        int newLength = text.length();
        if (newLength > getMaxLength()) {
            // Keeps the last maxLength-1 characters of an oversized chunk; with max 10 and a
            // 25-char text, beginIndex 16 keeps 9 chars.
            var beginIndex = Math.max(0, newLength - getMaxLength() + 1);
            var endIndex = Math.min(newLength, beginIndex + getMaxLength());
            if (endIndex <= beginIndex || beginIndex >= newLength) return;
            text = text.substring(beginIndex, endIndex);
            newLength = text.length();
        }
        // 3. If current content concatenated with new content exceed the range
        int currentLength = length();
        if (currentLength + newLength > getMaxLength()) {
            // 4. Delete a range of characters in current content, (0, delIndex)
            var deleteIndex = Math.min(currentLength, currentLength + newLength - getMaxLength());
            deleteText(0, deleteIndex);
        }
        // Appends only after trimming so the text area never holds more than maxLength characters.
        super.appendText(text);
    }

}
