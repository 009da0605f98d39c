/*
 * Mutable box for one boolean, read and written through the public field b.
 */
package com.pelvonia.asteria.util.holder;

/**
 * boolean型ホルダクラス。
 */
public class BooleanHolder {
    public boolean b;
    public BooleanHolder(boolean v) { b = v; }
}
