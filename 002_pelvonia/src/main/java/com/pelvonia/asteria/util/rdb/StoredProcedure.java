package com.pelvonia.asteria.util.rdb;

/**
 * RDBMS定数値クラスです。
 */
public class StoredProcedure
{
  /** Resultsetを書き込むパラメータ種別 */
  public final static int ORACLE_RESULTSET = -10;

}
