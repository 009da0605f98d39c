/*
 * Marks a type with the McAccessRole values given in roles(), which is empty when omitted. Runtime
 * retention keeps it readable through reflection.
 */
package com.pelvonia.asteria.mc.webapi;

import com.pelvonia.asteria.mc.webapi.user.McAccessRole;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface McApiRoleClass {
	public McAccessRole[] roles() default {};
}
