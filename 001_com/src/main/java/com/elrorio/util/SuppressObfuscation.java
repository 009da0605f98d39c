package com.elrorio.util;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type or member whose names must be kept as written (reflection, serialization).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface SuppressObfuscation {
}
