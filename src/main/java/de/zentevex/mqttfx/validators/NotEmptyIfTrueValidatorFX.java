/*
 * JavaFX control validator that flags empty text, but only while the given toggle button is
 * selected.
 */
package de.zentevex.mqttfx.validators;

import javafx.scene.control.Control;
import javafx.scene.control.ToggleButton;

import org.controlsfx.validation.ValidationResult;
import org.controlsfx.validation.Validator;

public class NotEmptyIfTrueValidatorFX implements Validator<String> {

  private final ToggleButton toggleButton;

  public NotEmptyIfTrueValidatorFX(final ToggleButton toggleButton) {
    this.toggleButton = toggleButton;
  }

  @Override
  public ValidationResult apply(final Control c, final String text) {
    // Text made only of whitespace counts as filled, and null text would throw here.
    return ValidationResult.fromErrorIf(c, "Must not be empty", text.isEmpty() && toggleButton.isSelected());
  }
}
