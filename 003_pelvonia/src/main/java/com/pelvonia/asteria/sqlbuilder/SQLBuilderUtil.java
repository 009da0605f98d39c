package com.pelvonia.asteria.sqlbuilder;

import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.Table;

/**
 * SQLBuilder の機能の一部を実装するクラスです。<br>
 */
public class SQLBuilderUtil
{

	/**
	 * 指定の名前がテーブル中のカラム名として使用可能か調べます。<br>
	 * <br>
	 * 
	 * @param table
	 *            テーブル
	 * @param name
	 *            チェック対象名
	 * 
	 * @return true: 使用可（空でなく、同名のカラムがない）、false: 使用不可
	 */
	public static boolean checkColumnName( Table table, String name )
	{
		// A null or empty name is never usable.
		if( name == null || name.length() == 0 )
			return false;
		for( int i=0; i < table.getColumnCount(); ++i )
		{
			Column c = table.getColumn( i );
			// Exact, case-sensitive comparison: with a column "ID" present, "id" is still
			// accepted.
			if( c.getName().equals( name ) )
				return false;
		}
		return true;
	}
}
