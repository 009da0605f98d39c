/*
 * Mutable box for one String, so a value can be written back through a shared reference; it
 * defaults to null.
 */
package com.pelvonia.asteria.util.holder;

/**
 * 参照渡しに使用するStringクラス。
 */
public class StringHolder {
    public String value = null;
    public StringHolder() {}
    public StringHolder(String v) { value = v; }
}
