/*
 * Runtime-retained method annotation holding a url string and an HttpMethod that defaults to GET.
 */
package com.pelvonia.asteria.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Api {
	String	url();
	HttpMethod httpMethod() default HttpMethod.GET;

}
