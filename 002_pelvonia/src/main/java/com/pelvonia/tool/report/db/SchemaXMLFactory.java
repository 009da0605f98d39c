/*
 * Reads database structure through JDBC metadata for reporting: foreign-key references, primary
 * keys, column definitions and table listings, plus Oracle-only comment lookups. Every input comes
 * from a Condition keyed by names such as TableName, SchemaName, SQL, IsOracle, ItemType and
 * NamePattern, and no state is kept between calls. Schema names are upper-cased when the driver
 * does not store mixed-case identifiers. getItemList and the column lookup also drop the schema
 * when isSchemaSupported says so. getFieldList combines getPrimaryKeys,
 * getFieldsFromDatabaseMetaData and the Oracle column-comment map into one FieldInfo array, or
 * describes the columns of a caller-supplied SQL query instead.
 */
package com.pelvonia.tool.report.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no fields, so each call works only from the Connection and Condition handed to it.
 */
public class SchemaXMLFactory {
	/**
	 * Imported keys are added before exported keys, each tagged with its KEY kind, so callers can
	 * split the list by that tag. The schema is upper-cased here but is not cleared for databases
	 * that isSchemaSupported rejects. Any SQLException is wrapped in a plain Exception.
	 */
	public List<ReferenceInfo> getReferenceInfo(Connection connection, Condition condition) throws Exception {
		DatabaseMetaData dataBaseMetaData = null;
		String schema = getSchemaName(condition);
		try {
			dataBaseMetaData = connection.getMetaData();
			// A driver that does not keep mixed case stores names in one case, so a lower-case
			// SchemaName is upper-cased to match stored names.
			if (schema != null && (!dataBaseMetaData.storesMixedCaseIdentifiers())) {
				schema = schema.toUpperCase();
			}
		} catch (SQLException e) {
			throw new Exception(e);
		}
		
		List<ReferenceInfo> list = new ArrayList<>();
		
		try {
			// Indexes follow the JDBC key result layout: 3 and 4 are the primary-key table and
			// column, 7 and 8 the foreign-key table and column, 9 KEY_SEQ, 12 FK_NAME and 13
			// PK_NAME. A composite key yields one entry per column.
			ResultSet resultSet = dataBaseMetaData.getImportedKeys(null, schema, condition.getValue("TableName"));
			while(resultSet.next()) {
				ReferenceInfo ref = new ReferenceInfo(ReferenceInfo.KEY.IMPORTED);
				ref.setPKTable(resultSet.getString(3));
				ref.setPKColumn(resultSet.getString(4));
				ref.setFKTable(resultSet.getString(7));
				ref.setFKColumn(resultSet.getString(8));
				ref.setKeySeq(resultSet.getInt(9));
				ref.setFKName(resultSet.getString(12));
				ref.setPKName(resultSet.getString(13));
				list.add(ref);
			}
			resultSet.close();
			// Exported keys share the imported-key column layout, so the same mapping applies and
			// only the KEY tag differs.
			resultSet = dataBaseMetaData.getExportedKeys(null, schema, condition.getValue("TableName"));
			while(resultSet.next()) {
				ReferenceInfo ref = new ReferenceInfo(ReferenceInfo.KEY.EXPORTED);
				ref.setPKTable(resultSet.getString(3));
				ref.setPKColumn(resultSet.getString(4));
				ref.setFKTable(resultSet.getString(7));
				ref.setFKColumn(resultSet.getString(8));
				ref.setKeySeq(resultSet.getInt(9));
				ref.setFKName(resultSet.getString(12));
				ref.setPKName(resultSet.getString(13));
				list.add(ref);
			}
			resultSet.close();
			return list;
		} catch (SQLException e) {
			throw new Exception(e);
		}
	}
	
    /**
     * An SQL value longer than 10 characters takes precedence: "SELECT * FROM T" (15 characters)
     * is described by running it, and TableName, primary keys and Oracle comments are then
     * ignored. A value of 10 characters or fewer falls through to the metadata path.
     */
    public FieldInfo[] getFieldList(Connection connection, Condition condition) throws Exception{
        String sql = getSQL(condition);
        if((sql != null) && (sql.length() > 10)){
            return getFieldInfoList(connection, sql);
        }
        
        String schema = getSchemaName(condition);
        String table = condition.getValue("TableName");
        
        PrimaryKeyInfo[] pkeyInfo = getPrimaryKeys(connection, condition);        
        FieldInfo[] ret;
        ret = getFieldsFromDatabaseMetaData(connection, schema, table);
        HashMap<String, String> descriptionMap = null;
        // The map is built only when IsOracle is exactly "True". The loop below tests the same
        // value, so the map is never read while null.
        if ("True".equals(condition.getValue("IsOracle"))) {
        	descriptionMap = getOracleTableColumnDescriptionMap(connection, table);
        }

        for(FieldInfo info: ret){
            // Matching is an exact, case-sensitive name comparison against every key column, so a
            // column in a composite key is flagged just like a single-column key.
            for(PrimaryKeyInfo pkey: pkeyInfo){
                if(pkey.getColumnName().equals(info.getName())){
                    info.setPrimaryKey(true);
                }
            }
            if ("True".equals(condition.getValue("IsOracle"))) {
            	// Passes the map value, which is null for a column that has no comment row.
            	info.setDescription(descriptionMap.get(info.getName()));            	
            }
        }
        
        return ret;
    }

    /**
     * Unlike getReferenceInfo, an SQLException here yields an empty array rather than an
     * exception, so callers cannot tell a failure from a table without a key. Result columns read
     * are 2 TABLE_SCHEM, 3 TABLE_NAME, 4 COLUMN_NAME, 5 KEY_SEQ and 6 PK_NAME.
     */
    public PrimaryKeyInfo[] getPrimaryKeys(Connection connection, Condition condition) throws Exception{
        DatabaseMetaData dataBaseMetaData = null;
        String schema = getSchemaName(condition);      
        try {
	        dataBaseMetaData = connection.getMetaData();
	        if((schema != null) && (! dataBaseMetaData.storesMixedCaseIdentifiers())){
	            schema = schema.toUpperCase();
	        }
        } catch (SQLException e) {
        	return new PrimaryKeyInfo[0];
        }
        ResultSet pkResultSet = null;
        try{
            pkResultSet = dataBaseMetaData.getPrimaryKeys(null, schema, condition.getValue("TableName"));
            ArrayList<PrimaryKeyInfo> list = new ArrayList<PrimaryKeyInfo>();
            while(pkResultSet.next()){
                String pkSchema = pkResultSet.getString(2);
                String tab = pkResultSet.getString(3);
                String col = pkResultSet.getString(4);
                short seq = pkResultSet.getShort(5);
                String pknm = pkResultSet.getString(6);
                PrimaryKeyInfo info = new PrimaryKeyInfo(tab, col);
                list.add(info);
                info.setSchema(pkSchema);
                info.setKeySeq(seq);
                info.setPrimaryKeyName(pknm);
            }
            pkResultSet.close();           
            PrimaryKeyInfo[] ret = new PrimaryKeyInfo[list.size()];
            return list.toArray(ret);
        }catch(SQLException e){
        	return new PrimaryKeyInfo[0];
        }
    }
   
    /**
     * Runs the query only to read its ResultSetMetaData, and no rows are fetched. A failing query
     * prints its stack trace and returns an empty array. A failure creating or closing the
     * statement is wrapped and thrown.
     */
    protected FieldInfo[] getFieldInfoList(Connection connection, String sql) throws Exception{
        try {
            Statement stmt = connection.createStatement();
            try{
                ResultSet rs = stmt.executeQuery(sql);
                ResultSetMetaData meta = rs.getMetaData();
                int len = meta.getColumnCount();
                FieldInfo[] ret = new FieldInfo[len];
                for(int i = 0; i < len; i++){
                    int idx = i + 1;
                    int sqlType = meta.getColumnType(idx);
                    int length = meta.getPrecision(idx);
                    String size = String.valueOf(length);
                    int scale = meta.getScale(idx);
                    // Precision 10 with scale 2 gives "10,2", while precision 20 with scale 0
                    // stays "20".
                    if(scale != 0){
                        size = size + "," + String.valueOf(scale);
                    }
                    int colNull = nullableType(meta.isNullable(idx));

                    // Position is the 1-based column index in the query's select list.
                    int position = idx; 
                    ret[i] = new FieldInfo(meta.getColumnName(idx), null);
                    ret[i].setOriginalType(meta.getColumnTypeName(idx));
                    ret[i].setLength(size);
                    ret[i].setNullType(colNull);
                    ret[i].setPosition(position);
                    ret[i].setSqlType(sqlType);
                }
                rs.close();
                return ret;
            }catch(SQLException ex){
                ex.printStackTrace();
                return new FieldInfo[0];
            }finally{
                stmt.close();
            }
        }catch(SQLException e){
            throw new Exception(e);
        }
    }

	/**
	 * USER_TAB_COMMENTS covers only tables owned by the connected user. The method returns the
	 * first non-null comment, or null when there is no row or any SQLException occurs.
	 */
	protected static String getOracleTableDescription(Connection connection, String tableName) {
        try {
            PreparedStatement stmt = connection.prepareStatement(
            	"select COMMENTS from USER_TAB_COMMENTS where comments is not NULL and TABLE_NAME = ?");
            try{
            	stmt.setString(1, tableName);
                ResultSet rs = stmt.executeQuery();
                try {
	                if (rs.next()) {
	                	return rs.getString(1);
	                }
                } finally {
	                rs.close();
                }
            }catch(SQLException ex){
                ex.printStackTrace();
            }finally{
                stmt.close();
            }
        }catch(SQLException ex){
            ex.printStackTrace();
        }
        return null;
    }
	

	/**
	 * Builds a map from COLUMN_NAME to COMMENTS for columns that have a comment. The map is
	 * created up front and always returned, so on error the caller gets it empty or partly filled,
	 * never null.
	 */
	protected static HashMap<String, String> getOracleTableColumnDescriptionMap(Connection connection, String tableName) {
		HashMap<String, String> map = new HashMap<String, String>(); 
        try {
            PreparedStatement stmt = connection.prepareStatement(
            	"select COLUMN_NAME, COMMENTS from USER_COL_COMMENTS where comments is not NULL and TABLE_NAME = ?");
            try{
            	stmt.setString(1, tableName);
                ResultSet rs = stmt.executeQuery();
	            while (rs.next()) {
	            	map.put(rs.getString(1), rs.getString(2));
	            }
                rs.close();
            }catch(SQLException ex){
                ex.printStackTrace();
            }finally{
                stmt.close();
            }
        }catch(SQLException ex){
            ex.printStackTrace();
        }
        return map;
    }
    
    /**
     * Returns null, not an empty array, when metadata or the table listing fails. Bits in ItemType
     * pick the table types. The default 67 is 64 + 2 + 1, which selects TABLE, VIEW and SYNONYM,
     * and a non-numeric ItemType keeps that default.
     */
    public static ItemInfo[] getItemList(Connection connection, Condition condition)
    {
		DatabaseMetaData dataBaseMetaData = null;
		try {
			dataBaseMetaData = connection.getMetaData();
		} catch (SQLException e) {
			return null;
		}

		int type = 67;
		if (!condition.isNull("ItemType")) {
			try {
				type = Integer.parseInt(condition.getValue("ItemType"));
			} catch (NumberFormatException e) {
			}
		}
		
		// A null result means no name filter; see matchName.
		String[] nameptn = convertNamePattern(condition.getValue("NamePattern"));
			
		ResultSet tableResultSet = null;
		try {
			String schema = getSchemaName(condition);
			if (schema != null && (!dataBaseMetaData.storesMixedCaseIdentifiers())) {
				schema = schema.toUpperCase();
			}
			if (!isSchemaSupported(dataBaseMetaData)) {
				schema = null;
			}
			// Every table name is fetched with "%" and filtered client-side, so NamePattern can
			// hold comma-separated regular-expression parts that a JDBC pattern cannot.
			tableResultSet = dataBaseMetaData.getTables(null, schema, "%", typeToStr(type));
			ArrayList<ItemInfo> list = new ArrayList<ItemInfo>();
			while(tableResultSet.next()){
				String name = tableResultSet.getString(3);
				if (!matchName(nameptn, name)) {
					continue;
				}
				String tbtype = tableResultSet.getString(4);
				ItemInfo itemInfo = new ItemInfo(name, tbtype);
				String description = null;
	            // On Oracle each matching table costs one extra comment query. Elsewhere the
	            // description is the REMARKS column, index 5.
	            if ("True".equals(condition.getValue("IsOracle"))) {
	            	description = getOracleTableDescription(connection, name);
	            } else {
	            	description = tableResultSet.getString(5);
	            }
	            itemInfo.putAttribute("DESCRIPTION", description);
				list.add(itemInfo);
			}
			tableResultSet.close();
			ItemInfo[] ret = new ItemInfo[list.size()];
			return list.toArray(ret);
		} catch (SQLException e) {
			return null;
		}
    }
    
    
    /**
     * A null return is passed as the schema to metadata calls, which JDBC treats as not narrowing
     * the search by schema.
     */
    protected static String getSchemaName(Condition condition){
        if(condition.isNull("SchemaName")) {
            return null;
        }
        return condition.getValue("SchemaName");
    }
    
    protected String getSQL(Condition condition){
        if(condition.isNull("SQL")) {
            return null;
        }else{
           return condition.getValue("SQL"); 
        }
    }

    /**
     * Maps JDBC nullability codes to 30 for no nulls, 20 for nullable and 10 for unknown or any
     * other value. The ResultSetMetaData and DatabaseMetaData codes share values 0, 1 and 2, so
     * both callers can use it. For example, columnNullable (1) gives 20.
     */
    public static final int nullableType(int dbtype){
        switch(dbtype){
         case ResultSetMetaData.columnNoNulls:
             return 30;
         case ResultSetMetaData.columnNullable:
             return 20;
         case ResultSetMetaData.columnNullableUnknown:
         default:
             return 10;
        }
    }

    /**
     * Returns false when either schema-support flag is false or the product name is exactly "HSQL
     * Database Engine" or "PostgreSQL". An SQLException gives true, so the schema is kept.
     */
    public static boolean isSchemaSupported(DatabaseMetaData meta){
        try {
            if(!meta.supportsSchemasInDataManipulation() || !meta.supportsSchemasInTableDefinitions()){
                return false;
            }
            String productName = meta.getDatabaseProductName();
            if(productName.equals("HSQL Database Engine")){
                return false;
            }
            if(productName.equals("PostgreSQL")){
                return false;
            }
            return true;
        } catch (SQLException e) {
            return true;
        }
    }

    /**
     * The first pass counts set bits among the low seven so the array is sized exactly, and the
     * second fills it in bit order. Higher bits are ignored. For example, 67 gives {"TABLE",
     * "VIEW", "SYNONYM"} and 0 gives an empty array.
     */
    protected static String[] typeToStr(int type){
        int cnt = 0;
        if((type & 1) == 1){
            cnt++;
        }
        if((type & 2) == 2){
            cnt++;
        }
        if((type & 4) == 4){
            cnt++;
        }
        if((type & 8) == 8){
            cnt++;
        }
        if((type & 16) == 16){
            cnt++;
        }
        if((type & 32) == 32){
            cnt++;
        }
        if((type & 64) == 64){
            cnt++;
        }
        String[] ret = new String[cnt];
        int idx = 0;
        if((type & 1) == 1){
            ret[idx++] = "TABLE";
        }
        if((type & 2) == 2){
            ret[idx++] = "VIEW";
        }
        if((type & 4) == 4){
            ret[idx++] = "SYSTEM TABLE";
        }
        if((type & 8) == 8){
            ret[idx++] = "GLOBAL TEMPORARY";
        }
        if((type & 16) == 16){
            ret[idx++] = "LOCAL TEMPORARY";
        }
        if((type & 32) == 32){
            ret[idx++] = "ALIAS";
        }
        if((type & 64) == 64){
            ret[idx++] = "SYNONYM";
        }
        return ret;
    }

    /**
     * Null, empty or "*" means match everything and returns null. Otherwise each comma-separated
     * part becomes a regex with "*" turned into ".*", so "EMP*,DEPT" gives {"EMP.*", "DEPT"}.
     * Parts are not trimmed, and other regex characters such as "." keep their regex meaning.
     */
    protected static String[] convertNamePattern(String pattern)
    {
        if (pattern == null || pattern.equals("*") || pattern.length() == 0) {
            return null;
        }

        ArrayList<String> list = new ArrayList<String>();
        String[] parts = pattern.split(",");
        for (int j = 0; j < parts.length; j++)
        {
            if (parts[j].indexOf("*") != -1)        // wild card character included
            {
                list.add(parts[j].replaceAll("\\*", "\\.\\*"));
            }
            else
            {
                list.add(parts[j]);
            }
        }

        return list.toArray(new String[list.size()]);
    }

    /**
     * String.matches must cover the whole name, so "EMP" does not match "EMPLOYEE" but "EMP.*"
     * does. Matching is case-sensitive, and a null name fails whenever patterns exist.
     */
    protected static boolean matchName(String[] patterns, String name)
    {
        if (patterns == null) {            // no pattern
            return true;
        }

        if (name == null) {
            return false;
        }

        for (int k = 0; k < patterns.length; k++)
        {
            if (name.matches(patterns[k])) {
                return true;
            }
        }

        return false;
    }

    // DatabaseMetaDataからフィールド情報を取得する
    // Accessの場合は備考と位置を読まない
    protected FieldInfo[] getFieldsFromDatabaseMetaData(Connection connection, String schema, String table) throws Exception{
        // Unlike getPrimaryKeys, a metadata failure here is wrapped and thrown.
        DatabaseMetaData dataBaseMetaData = null;
        try {
	        dataBaseMetaData = connection.getMetaData();
	        if((schema != null) && (! dataBaseMetaData.storesMixedCaseIdentifiers())){
	            schema = schema.toUpperCase();
	        }
	        if(! isSchemaSupported(dataBaseMetaData)){
	            schema = null;      // Schemaを無視する
	        }
        } catch (SQLException e) {
        	throw new Exception(e);
        }

        boolean isAccess = false;
        // This call sits outside the try, so its SQLException propagates unwrapped.
        String productName = dataBaseMetaData.getDatabaseProductName();
        if (productName.startsWith("ACCESS")) {
        	isAccess = true;
        }

        ResultSet columnResultSet = null;
        try{
            // Indexes follow the JDBC column layout: 4 COLUMN_NAME, 5 DATA_TYPE, 6 TYPE_NAME, 7
            // COLUMN_SIZE, 9 DECIMAL_DIGITS, 11 NULLABLE, 12 REMARKS and 17 ORDINAL_POSITION. The
            // table argument is used as a JDBC name pattern.
            columnResultSet = dataBaseMetaData.getColumns(null, schema, table, "%");
            ArrayList<FieldInfo> list = new ArrayList<FieldInfo>();
            while(columnResultSet.next()){
                String name = columnResultSet.getString(4);
                int sqlType = columnResultSet.getShort(5);
                String typeName = columnResultSet.getString(6);
                int length = columnResultSet.getInt(7);
                if(length < 0){
                	// 負の長さは0として扱う
                	length = 0;
                }
                String size = String.valueOf(length);
                // getInt returns 0 for a null DECIMAL_DIGITS, so no suffix is added. Size 7 with 2
                // digits gives "7,2".
                int decimalDegits = columnResultSet.getInt(9);
                if(decimalDegits != 0){
                    size = size + "," + String.valueOf(decimalDegits);
                }
                int colNull = nullableType(columnResultSet.getInt(11));
                FieldInfo f = new FieldInfo(name, null);
                f.setOriginalType(typeName);
                f.setLength(size);
                f.setNullType(colNull);
                // Besides the remarks and position, Access columns also get no SQL type set.
                if (! isAccess) {
                    String comment = columnResultSet.getString(12);
                    int position = columnResultSet.getInt(17);
                    f.setPosition(position);
                    f.setSqlType(sqlType);
	                // A null remark leaves the FieldInfo description as constructed.
	                if (comment != null) {
		                f.setDescription(comment);
	                }
                }

                list.add(f);
            }
            columnResultSet.close();
            FieldInfo[] ret = new FieldInfo[list.size()];
            return list.toArray(ret);
        }catch(SQLException e){
            throw new Exception(e);
        }
    }
}
