/*
 * Mutable box for one int; value starts at 0 unless a value is passed to the constructor.
 */
package com.pelvonia.asteria.util.holder;

/**
 * int型ホルダクラス。
 */
public class IntHolder {
    public int value = 0;
    public IntHolder() {}
    public IntHolder(int v) { value = v; }
}
