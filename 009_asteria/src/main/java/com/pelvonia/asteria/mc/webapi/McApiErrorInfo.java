package com.pelvonia.asteria.mc.webapi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Lists the error codes an API method can report.
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface McApiErrorInfo {
    public int[] errorCodes();
}
