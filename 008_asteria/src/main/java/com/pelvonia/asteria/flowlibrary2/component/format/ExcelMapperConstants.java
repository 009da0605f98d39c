/*
 * Element names, attribute names and enumerated values of the mapping XML, shared by the compiler
 * that parses it and the component that acts on its sheet and cell types.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

//-----------------------------------------------------------------------------------------
public interface ExcelMapperConstants
{
    // root element
    public static final String E_ROOT = "ExcelMappings";
    
    // Worksheet definitions
    public static final String E_SHEET = "Sheet";
    public static final String A_WORK_AREA_COLUMNS = "workAreaColumns";
    public static final String A_INPUT_VALUE_COLUMN = "inputValueColumn";
    public static final String A_OUTPUT_VALUE_COLUMN = "outputValueColumn";

    // Input/output field definitions
    public static final String E_INPUTS = "Inputs";
    public static final String E_OUTPUTS = "Outputs";
    public static final String E_FIELD = "Field";
    /**
     * Used for both sheet names and field names.
     */
    public static final String A_NAME = "name";
    public static final String A_RANGE_NAME = "rangeName";
    public static final String A_REFERENCED = "referenced";
    /**
     * Holds the cell address for both Field and Cell elements.
     */
    public static final String A_LOCATION = "location";
    
    // Cell definitions
    public static final String E_CELLS = "Cells";
    public static final String E_CELL = "Cell";
    public static final String A_ROW = "row";
    public static final String A_COLUMN = "column";
    public static final String A_VALUE = "value";
    /**
     * Read on Sheet elements as the sheet type and on Cell elements as the cell type.
     */
    public static final String A_TYPE = "type";
    
	//--------------------------------------------------------------------------------
	// Sheet types
    public static final String S_FIELD_SHEET = "field";
	/**
	 * Sheet type values, compared with each sheet's type in execute to decide when its cells are
	 * written.
	 */
	public static final String S_STREAM_VAR_SHEET = "streamVar";
	public static final String S_FLOW_VAR_SHEET = "flowVar";
	public static final String S_MAPPER_VAR_SHEET = "mapperVar";
	public static final String S_SYSTEM_VAR_SHEET = "systemVar";

	// Cell types
    public static final String S_NAME_CELL = "name";
	/**
	 * Cell type values: the compiler skips name cells and warns on error cells, formula cells set
	 * the formula flag, and any other value is stored as plain content.
	 */
	public static final String S_FORMULA_CELL = "formula";
	public static final String S_VALUE_CELL = "value";
	public static final String S_ERROR_CELL = "error";
}
