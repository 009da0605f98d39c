/*
 * Marker annotation for methods only, kept at run time so reflection can find it on a method; it
 * carries no values.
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
public @interface JSONPropertyIgnore {
}
