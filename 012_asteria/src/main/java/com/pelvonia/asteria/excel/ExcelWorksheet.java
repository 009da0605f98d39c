/*
 * Backend-neutral worksheet contract in which every cell is addressed by a string, for reading raw
 * or formatted values, writing values with attributes, clearing cells and placing images.
 */
package com.pelvonia.asteria.excel;

public interface ExcelWorksheet {

    String getSheetName();

    Object getValue(String addr);

    boolean setValue(String addr, Object value, ExcelCellAttributes attributes);

    boolean expandCellForImage(String addr, String img);

    boolean setImage(String addr, int width, String filepath);

    int expandRecord(int j, int i, int j2, int i2, String name, int count, int rowValue, int colValue);

    boolean clearValue(String addr);
    
    ExcelCellAttributes getAttrbutes(String addr, int rowValue);
    
    String getFormattedValue(String addr);

}
