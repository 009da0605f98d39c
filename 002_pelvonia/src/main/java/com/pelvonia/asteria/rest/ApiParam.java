/*
 * Runtime-retained parameter annotation, shaped like ApiHeader: a value string and a required
 * flag, true unless set.
 */
package com.pelvonia.asteria.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiParam {
	String value();
	boolean required() default true;
}
