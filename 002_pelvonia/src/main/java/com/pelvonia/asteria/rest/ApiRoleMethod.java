/*
 * Method-level counterpart of ApiRoleClass: a runtime-visible roles array, empty by default.
 */
package com.pelvonia.asteria.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiRoleMethod {
	String[] roles() default {};

}
