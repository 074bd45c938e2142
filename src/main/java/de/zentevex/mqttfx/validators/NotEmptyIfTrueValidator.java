/*
 * Bean Validation check on a whole object: it reads two properties named by the annotation as
 * strings through BeanUtils and, when the dependent one reads true, requires the other to be
 * non-null and non-empty.
 */
package de.zentevex.mqttfx.validators;

import java.lang.reflect.InvocationTargetException;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.beanutils.BeanUtils;

public class NotEmptyIfTrueValidator implements ConstraintValidator<NotEmptyIfTrue, Object> {

  private String fieldName;
  private String dependFieldName;

  @Override
  public void initialize(final NotEmptyIfTrue constraintAnnotation) {
    this.fieldName = constraintAnnotation.fieldName();
    this.dependFieldName = constraintAnnotation.dependFieldName();
  }

  @Override
  public boolean isValid(final Object value, final ConstraintValidatorContext context) {
    // A null object passes, so only present beans are checked.
    if (value == null) {
      return true;
    }
    try {
      final String fieldValue = BeanUtils.getProperty(value, this.fieldName);
      final String dependFieldValue = BeanUtils.getProperty(value, this.dependFieldName);
      // Only case-insensitive "true" counts as selected; null or any other text lets the check
      // pass.
      final boolean selected = Boolean.valueOf(dependFieldValue);
      if (!selected || (fieldValue != null && !fieldValue.isEmpty())) {
        return true;
      }
      // The default message is replaced so that the violation names both fields and sits under the
      // checked field's node.
      context.disableDefaultConstraintViolation();
      context.buildConstraintViolationWithTemplate(this.fieldName + " must not be empty when " + this.dependFieldName + " is selected.")
          .addPropertyNode(this.fieldName).addConstraintViolation();
      return false;
    } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }
}
