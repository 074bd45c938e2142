package de.zentevex.mqttfx.ui.sparkplug;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javafx.util.StringConverter;

/**
 * Converts the value of a DatePicker to and from text in a fixed date pattern, e.g. "yyyy-MM-dd".
 * A null date gives empty text, and empty text gives null.
 */
public class DatePickerConverter extends StringConverter<LocalDate> {

    private final DateTimeFormatter formatter;

    public DatePickerConverter(String pattern) {
        // An invalid pattern throws IllegalArgumentException here, at construction.
        this.formatter = DateTimeFormatter.ofPattern(pattern);
    }

    @Override
    public String toString(LocalDate date) {
        return date == null ? "" : formatter.format(date);
    }

    @Override
    public LocalDate fromString(String text) {
        // Text is trimmed before parsing; text that does not match the pattern throws
        // DateTimeParseException.
        return text == null || text.isBlank() ? null : LocalDate.parse(text.trim(), formatter);
    }
}
