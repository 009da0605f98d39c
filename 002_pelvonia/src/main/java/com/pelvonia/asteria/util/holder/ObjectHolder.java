/*
 * Mutable box for any object reference; the field starts null and is set directly.
 */
package com.pelvonia.asteria.util.holder;

/**
 * Object型ホルダクラス。
 */
public class ObjectHolder {
    public Object object = null;
    public ObjectHolder() {
    }
}
