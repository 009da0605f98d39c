package com.pelvonia.asteria.mc.webapi;

/**
 * 数値配列を扱うクラス。
 */
public class IntegerArray extends DataArrayBase<Integer> {
}
