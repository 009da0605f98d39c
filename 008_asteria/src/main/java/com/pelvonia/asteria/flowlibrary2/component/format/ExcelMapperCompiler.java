/*
 * Parses a mapping property's XML into ExcelMapperProperty sheet objects when the component is
 * compiled. processOtherProperty handles only properties of the mapper type. For each Sheet
 * element under the root, it reads the value columns, builds a Sheet and adds it to the property
 * at once. It then fills that Sheet's input fields, output fields and cell definitions from its
 * Inputs, Outputs and Cells children. Bad numbers and missing content are reported through
 * onComponentError or onComponentWarning, not thrown. Parsing goes on after a report, and sheets,
 * fields and cells keep their XML order.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

//-----------------------------------------------------------------------------------------
class ExcelMapperCompiler extends ComponentCompiler implements ExcelMapperConstants
{
    //--------------------------------------------------------------------------------
    // Message IDs
    private static final int M_MISSING_MAPPING_CONTENTS = 1;
    /**
     * Reported for a row, column or value-column attribute that is not a non-negative integer; the
     * text is passed as name=value, e.g. row=abc.
     */
    private static final int M_INVALID_MAPPING_DEFNITION = 2;
    /**
     * Raised only as a warning, for a cell whose type attribute is the error type; such a cell is
     * not added to the sheet.
     */
    private static final int M_ERROR_IN_FORMULA = 3;
    
    //--------------------------------------------------------------------------------
    // Constructor
    ExcelMapperCompiler(Component com)
    {
        super(com);
    }

    //--------------------------------------------------------------------------------
    // Process property element
    protected boolean processOtherProperty(Property property, Element el)
    {
        // Excel Mappings declaration
        if (property.getType() != ExcelMapperProperty.PROPERTY_EXCEL_MAPPER) {
            // Returning false tells the caller this property was not handled here; any other
            // return below means it was handled, even if errors were reported.
            return false;
        }
        
    	Element elemRoot = DOMUtil.getChild(el, E_ROOT);
        if (elemRoot == null) {
            // A missing root element is reported, and the property still counts as handled, so it
            // ends up with no sheets.
            onComponentError(M_MISSING_MAPPING_CONTENTS);
            return true;
        }
        
        // Sheets
        for (Node nodeSheet = elemRoot.getFirstChild(); nodeSheet != null;
            nodeSheet = nodeSheet.getNextSibling())
        {
            // Only elements named Sheet with no namespace are taken; text nodes, comments and
            // other elements between them are passed over.
            if (DOMUtil.isQName(nodeSheet, null, E_SHEET)) {
                Element elemSheet = (Element)nodeSheet;
                
                // Worksheet name and type
                String sheetName = elemSheet.getAttribute(A_NAME);
                String sheetType = elemSheet.getAttribute(A_TYPE);
                // -1 means not set; a failed parse leaves it at -1, so the single < 0 check
                // catches both non-numeric text and negative numbers.
                int inputValueColumn = -1;
                int outputValueColumn = -1;
                
                // Value columns
                String strInputValueColumn = elemSheet.getAttribute(A_INPUT_VALUE_COLUMN);
                // getAttribute gives an empty string for an absent attribute, which parseInt
                // rejects, so a missing input column is reported as inputValueColumn= with nothing
                // after it.
                try {
                    inputValueColumn = Integer.parseInt(strInputValueColumn);
                } catch (NumberFormatException e) {
                }
                if (inputValueColumn < 0) {
                    // The error is recorded but parsing continues, so the sheet is still built,
                    // with -1 as its input column.
                    onComponentError(M_INVALID_MAPPING_DEFNITION, A_INPUT_VALUE_COLUMN + "=" + strInputValueColumn);
                }
                String strOutputValueColumn = elemSheet.getAttribute(A_OUTPUT_VALUE_COLUMN);
                // Unlike the input column, the output column is optional: an empty or absent
                // attribute skips parsing and leaves -1 without any error.
                if (strOutputValueColumn.length() != 0) {
                    try {
                        outputValueColumn = Integer.parseInt(strOutputValueColumn);
                    } catch (NumberFormatException e) {
                    }
                    if (outputValueColumn < 0) {
                        onComponentError(M_INVALID_MAPPING_DEFNITION, A_OUTPUT_VALUE_COLUMN + "=" + strOutputValueColumn);
                    }
                }

                // New mapping definition
                ExcelMapperProperty.Sheet sheet;
                // The four-argument constructor is used only when a valid output column was given;
                // e.g. outputValueColumn="3" gives 3 here, while "" or "-2" leads to the
                // three-argument form.
                if (outputValueColumn >= 0) {
                    sheet = new ExcelMapperProperty.Sheet(sheetName, sheetType, inputValueColumn, outputValueColumn);
                } else {
                    sheet = new ExcelMapperProperty.Sheet(sheetName, sheetType, inputValueColumn);
                }
                ((ExcelMapperProperty)property).addSheet(sheet);
                
                //--------------------------------------------------------------------------------
                // Inputs
                Element elemInputs = DOMUtil.getChild(elemSheet, E_INPUTS);
                // A sheet without an Inputs element simply has no input fields; the loop skips
                // non-Field children the same way as the sheet loop.
                if (elemInputs != null) {
                    for (Node nodeField = elemInputs.getFirstChild(); nodeField != null;
                        nodeField = nodeField.getNextSibling())
                    {
                        if (DOMUtil.isQName(nodeField, null, E_FIELD)) {
                            Element elemField = (Element)nodeField;
                            
                            // Field Mapping Definition
                            String fieldName = elemField.getAttribute(A_NAME);
                            String address = elemField.getAttribute(A_LOCATION);
                            ExcelMapperProperty.Field field =
                                new ExcelMapperProperty.Field(fieldName, address);
                            // The field is added to the sheet before its range is set, so setRange
                            // changes the same object the sheet already holds.
                            sheet.addInputField(field);
                            
                            // register range
                            String rangeName = elemField.getAttribute(A_RANGE_NAME);
                            // An empty rangeName, which is also what an absent attribute yields,
                            // leaves the field with no range; init later creates named ranges only
                            // for fields that have one.
                            if (rangeName != null && rangeName.length() != 0) {
                                field.setRange(rangeName);
                            }
                        }
                    }
                }

                //--------------------------------------------------------------------------------
                // Outputs
                Element elemOutputs = DOMUtil.getChild(elemSheet, E_OUTPUTS);
                if (elemOutputs != null) {
                    for (Node nodeField = elemOutputs.getFirstChild(); nodeField != null;
                        nodeField = nodeField.getNextSibling())
                    {
                        if (DOMUtil.isQName(nodeField, null, E_FIELD)) {
                            Element elemField = (Element)nodeField;
                            
                            // Field Mapping Definition
                            String fieldName = elemField.getAttribute(A_NAME);
                            String address = elemField.getAttribute(A_LOCATION);
                            ExcelMapperProperty.Field field =
                                new ExcelMapperProperty.Field(fieldName, address);
                            // Output fields are parsed exactly as input fields, but go into the
                            // sheet's output list, which is read back after calculation.
                            sheet.addOutputField(field);                

                            // register range
                            String rangeName = elemField.getAttribute(A_RANGE_NAME);
                            if (rangeName != null && rangeName.length() != 0) {
                                field.setRange(rangeName);
                            }
                        }
                    }
                }

                //--------------------------------------------------------------------------------
                // Cell data
                Element elemCells = DOMUtil.getChild(elemSheet, E_CELLS);
                if (elemCells != null) {
                    for (Node nodeCell = elemCells.getFirstChild(); nodeCell != null;
                        nodeCell = nodeCell.getNextSibling())
                    {
                        if (DOMUtil.isQName(nodeCell, null, E_CELL)) {
                            Element elemCell = (Element)nodeCell;
                            
                            // Row/Column
                            int row = -1;
                            String strRow = elemCell.getAttribute(A_ROW);
                            try {
                                row = Integer.parseInt(strRow);
                            } catch (NumberFormatException e) {
                            }
                            if (row < 0) {
                                onComponentError(M_INVALID_MAPPING_DEFNITION, A_ROW + "=" + strRow);
                                // A bad row skips only this cell, through continue; later cells in
                                // the same Cells element are still read.
                                continue;
                            }
                            
                            int column = -1;
                            String strColumn = elemCell.getAttribute(A_COLUMN);
                            try {
                                column = Integer.parseInt(strColumn);
                            } catch (NumberFormatException e) {
                            }
                            if (column < 0) {
                                onComponentError(M_INVALID_MAPPING_DEFNITION, A_COLUMN + "=" + strColumn);
                                // The same applies to a bad column: the cell is dropped and the
                                // loop moves on.
                                continue;
                            }

                            // New Cell Definition
                            String address = elemCell.getAttribute(A_LOCATION);
                            String value = elemCell.getAttribute(A_VALUE);
                            String cellType = elemCell.getAttribute(A_TYPE);
                            // Cells of the name type are dropped without any message.
                            if (cellType.equals(S_NAME_CELL)) {
                                continue;
                            }
                            else if (cellType.equals(S_ERROR_CELL)) {
                                // The warning carries the column text; no Cell object is created,
                                // so the cell gets no initial content in init.
                                onComponentWarning(M_ERROR_IN_FORMULA, 0, strColumn);
                            }
                            else {
                                // Every type other than name or error is kept. Only the formula
                                // type sets the formula flag, so value cells and unknown types are
                                // stored as plain values.
                                ExcelMapperProperty.Cell cell = 
                                    new ExcelMapperProperty.Cell(row, column, address, value,
                                    cellType.equals(S_FORMULA_CELL));
                                sheet.addCell(cell);
                            }
                        }
                    }
                }
            }
        }
        
        // Reaching this point means the property was of the mapper type, whatever errors were
        // reported along the way.
        return true;
    }
}
