/*
 * Placeholder adapter: isAvailable and initialize both return false, and the workbook, attribute
 * and color factories all return null. ExcelUtilProvider.getInstance therefore discards any
 * instance of it through the isAvailable check.
 */
package com.pelvonia.asteria.excel;

import java.io.IOException;

public class ExcelUtilJNIWrapper extends ExcelUtil {
  private static int _threadCount = 0;
  public boolean isAvailable() {
    return false;
  }

  public boolean dateSupported() {
    return false;
  }
  public boolean booleanSupported() {
    return true;
  }


  public ExcelCellAttributes createCellAttributes(int mask) {
    return null;
  }

  public boolean initialize() {
    return false;
  }
  public void terminate() {
  }
  public ExcelWorkbook openWorkbook(byte[] inputBytes, boolean readOnly) throws IOException {
    return null;
  }
  public ExcelWorkbook openWorkbook(String filepath, boolean readOnly) {
    return null;
  }


  protected ExcelColor parseColor(String s) {
    return null;
  }
}
