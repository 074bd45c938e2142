package de.zentevex.mqttfx.validators;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Class-level constraint: the property fieldName must not be empty while the boolean property
 * dependFieldName is true. Checked by NotEmptyIfTrueValidator.
 */
@Documented
@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = NotEmptyIfTrueValidator.class)
@Repeatable(NotEmptyIfTrue.List.class)
public @interface NotEmptyIfTrue {

    // The braces take the attribute values, e.g. fieldName "host" and dependFieldName "useProxy"
    // give "host must not be empty when useProxy is selected".
    String message() default "{fieldName} must not be empty when {dependFieldName} is selected";

    // Bean Validation requires groups and payload on every constraint annotation.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * @return the name of the property that must not be empty
     */
    String fieldName();

    /**
     * @return the name of the boolean property that switches the check on
     */
    String dependFieldName();

    /**
     * Holds several NotEmptyIfTrue constraints on one type.
     */
    @Documented
    @Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE})
    @Retention(RetentionPolicy.RUNTIME)
    @interface List {

        // Filled when the annotation is written more than once on one type.
        NotEmptyIfTrue[] value();
    }
}
