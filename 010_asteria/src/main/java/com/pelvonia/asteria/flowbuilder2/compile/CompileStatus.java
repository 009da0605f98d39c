/*
 * Integer codes for a compile state: not compiled, compiled OK, or compile failed.
 */
package com.pelvonia.asteria.flowbuilder2.compile;

public class CompileStatus {

  // コンパイルされていない
  public static final int	COMPILE_NONE = 0;

  // コンパイルOK
  public static final int	COMPILE_OK = 1;

  // コンパイルNG
  public static final int	COMPILE_NG = 2;

}
