/*
 * Turns one string value into a T; implementations choose the conversion.
 */
package com.pelvonia.asteria.util.json;

public interface XMLXsiTypeConverter<T> {
    T convert(String value);
}
