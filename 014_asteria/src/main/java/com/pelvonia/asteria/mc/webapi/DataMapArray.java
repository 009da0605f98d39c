package com.pelvonia.asteria.mc.webapi;

/**
 * データマップ配列を扱うクラス。
 */
public class DataMapArray extends DataArrayBase<DataMap> {
}
