/*
 * Method-only annotation kept at run time, whose single string value reflection can read from an
 * annotated method.
 */
package com.pelvonia.asteria.util.json;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = { ElementType.METHOD })
public @interface JSONPropertyName {
    String value();
}
