/*
 * Names the XML elements, the attributes and the fixed attribute values used when a SQLBuilder
 * model is read from or written to a DOM element. As interface fields they are implicitly public
 * static final. OrderByColumn, for one, reads and writes its descending flag under A_ASC.
 */
package com.pelvonia.asteria.sqlbuilder.model;

public interface SQLBuilderConstants {
	/* 엘리먼트 이름들 */
	String E_COLUMN = "Column";
	String E_CONDITION = "Condition";
	String E_LINK = "Link";
	String E_OPTION = "Option";
	String E_ORDERBY = "OrderBy";
	String E_GROUPBY= "GroupBy";
	String E_PARAM = "Param";
	String E_RELATION = "Relation";
	String E_SELECT = "Select";
	String E_SQLBUILDER = "SQLBuilder";
	String E_TABLE = "Table";

	/* 어트리뷰트 이름들 */
	String A_AGGREGATE = "aggregate";
	/**
	 * OrderByColumn reads this with Boolean.valueOf, so any value other than "true", ignoring
	 * case, loads as descending.
	 */
	String A_ASC = "asc";
	String A_BOUNDS = "bounds";
	String A_COLUMN = "column";
	String A_COLUMN1 = "column1";
	String A_COLUMN2 = "column2";
	String A_DBMS = "dbms";
	String A_DEFAULT_SCHEMA = "defaultSchema";
	String A_DISPLAYNAME = "displayName";
	String A_DISTINCT = "distinct";
	String A_TID = "tid";
	String A_INDENT_SQL = "indentSQL";
	String A_LINE = "line";
	String A_NAME = "name";
	String A_OMIT_DEFAULT_SCHEMA = "omitDefaultSchema";
	String A_OP = "op";
	String A_QUOTE = "quote";
	String A_QUOTE_NAME = "quoteName";
	String A_RELATION = "relation";
	String A_RELATION_WITH_PREV = "relationWithPrev";
	String A_REVERSE = "reverse";
	String A_SCHEMA = "schema";
	String A_SYNC_SQL = "syncSQL";
	String A_TABLE = "table";
	String A_TABLE1 = "table1";
	String A_TABLE2 = "table2";
	String A_TID1 = "tid1";
	String A_TID2 = "tid2";
	String A_TYPE = "type";
	String A_TYPENAME = "typeName";
	String A_USE_TABLE_ALIAS = "useTableAlias";
	String A_VALUE = "value";

	/* 속성값 */
	String V_ORACLE = "Oracle";
	/**
	 * Fixed attribute values, as opposed to the attribute names above.
	 */
	String V_EAST = "east";
	String V_WEST = "west";
}
