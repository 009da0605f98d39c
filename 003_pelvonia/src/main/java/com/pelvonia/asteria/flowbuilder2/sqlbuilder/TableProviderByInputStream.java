package com.pelvonia.asteria.flowbuilder2.sqlbuilder;

import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.model.TableProvider;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.util.rdb.SchemasInfo;
import com.pelvonia.asteria.value.VariableList;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Exposes the streams linked into an input connector as pseudo-tables named "in[1]", "in[2]" and
 * so on, with columns named "field[1]", "field[2]" and so on.
 */
public class TableProviderByInputStream implements TableProvider
{
	private ComponentInputConnector _con;
	
	public TableProviderByInputStream(ComponentInputConnector con)
	{
		_con = con;
	}
	
	/**
	 * オーナー名の取得
	 * @return　オーナー名
	 */
	public String getSchemaName()
	{
		// Not Supported
		return null;
	}
	
	/**
	 * テーブル名リストの取得
	 * @return　テーブル名
	 */
	public String[] getTableNames()
	{
		// 先行処理ﾘｽﾄの取得
		List list = getComponentList();
		
		// テーブル名の作成
		String[] ret = new String[list.size()];

		// Numbers are 1-based positions in the filtered list, not link indexes. If link 0 has an
		// unsupported stream type, link 1 becomes "in[1]".
		for(int i=0; i<list.size(); i++)
		{
			ret[i]="in["+Integer.toString(i+1)+"]";
		}
		return ret;
	}
	
	/**
	 * 先行処理リストの取得
	 * @return　先行処理リスト
	 */
	private List getComponentList()
	{
		// リストの作成
		List list = new ArrayList();
		for(int i=0; i<_con.getLinkCount(); i++)
		{
			ComponentOutputConnector ocon = (ComponentOutputConnector)_con.getLink(i).getStartConnector();
			StreamDefinition sd = ocon.getStreamDefinition();
			// A missing stream definition counts as type 0, so that link is skipped.
			int type = sd==null?0:sd.getStreamType();
			// テーブルとして扱えるストリーム種別のみ対象とする
			switch(type)
			{
				case 16:
				case 32:
				case 64:
					list.add(ocon);
					break;
			}
		}
		
		return list;
	}
	
    /**
	 * テーブルの取得。テーブルが見つからない場合は null が返る。
	 * @param name	テーブルの論理名
	 * @return			テーブル
	 */
	public Table getTable(String name)
	{
		// 左括弧の検索
		int idx1 = name.indexOf('[');
		// Uses the first '[' and the first ']', with at least one character between them. "in[2]"
		// gives n=1, while "in[]" and "in[x]" give null. Text before '[' is not checked. The list
		// is rebuilt on every call, so a name maps to whatever link holds that position now.
		int idx2 = name.indexOf(']');
		
		// 値の判定
		if(idx1==-1||idx2<=idx1+1) return null;

		// 数値の取得
		try
		{
			// 数値の取得
			int n = Integer.parseInt(name.substring(idx1+1,idx2))-1;

			// リストの取得
			List list = getComponentList();
			
			// 範囲外
			if(n<0||n>=list.size()) return null;
			
			// テーブルの作成
			ComponentOutputConnector ocon = (ComponentOutputConnector)list.get(n);
			// Passes the 1-based number so the table name matches getTableNames.
			return createTable(ocon,n+1);
		}
		catch(NumberFormatException e)
		{
			
		}
		return null;
	}
	
	private Table createTable(ComponentOutputConnector ocon,int idx)
	{
		// テーブルの作成
		Table table = new Table(null,"in["+idx+"]");
		table.setDisplayName(ocon.getOwnerObject().getName());
		
		// 項目定義の取得
		FieldDefinition fd = ocon.getStreamDefinition().getFieldDefinition();
		for(int i=0; i<fd.size(); i++)
		{
			Field f = fd.getField(i);
			// Any type index not listed below stays VARCHAR. Indexes 2 and 6 both map to INTEGER.
			int type = Types.VARCHAR;
			// 値の型インデックスからSQL型へ変換
			switch(f.getType().toValueType().getIndex())
			{
				case 1:
					type = Types.BOOLEAN;
					break;
				case 2:
					type = Types.INTEGER;
					break;
				case 3:
					type = Types.DOUBLE;
					break;
				case 4:
					type = Types.DECIMAL;
					break;
				case 5:
					type = Types.VARCHAR;
					break;
				case 6:
					type = Types.INTEGER;
					break;
				case 7:
					type = Types.BINARY;
					break;
			}

			// カラムの作成
			Column col = new Column(new ColumnInfo("field["+Integer.toString(i+1)+"]",type));
			col.setDisplayName(f.getName());
			
			// 追加
			table.addColumn(col);
		}
		
		return table;
	}
	
	public boolean isOracle()
	{
		return false;
	}
	
    /**
	 * 実行テストのサポート有無の判定
	 * 実行テストをサポートする場合は true、サポートしない場合は false
	 * @return  判定結果
	 */
	public boolean isTestSupported()
	{
		return false;
	}
	
    /**
	 * SELECT文のテスト実行
	 * @param sql				 実行するSQL文
	 * @param params		パラメータ値
	 * @param max				最大取得件数 0=無制限
	 * @param bHeader			ヘッダ行を取得するかどうか
	 * @return					 カラム名、複数のタイプ付きの値のリスト
	 * @exception SQLException	 SQLに起因するエラーが発生した場合
	 */
	public List selectTest(String sql,VariableList params,int max,boolean bHeader) throws SQLException
	{
	    // 型マップなしで実行
	    return selectTest(sql,params,max,bHeader, null );
	}
	
	/**
     * SELECT文のテスト実行
     * @param sql               実行するSQL文
     * @param params        パラメータ値
     * @param max               最大取得件数 0=無制限
     * @param bHeader           ヘッダ行を取得するかどうか
     * @param sqlTypeMap        SQL型のマップ
     * @return                   カラム名、複数のタイプ付きの値のリスト
     * @exception SQLException   SQLに起因するエラーが発生した場合
     */
	public List selectTest(String sql,VariableList params,int max,boolean bHeader, Map sqlTypeMap) throws SQLException
	{
	    // Test execution is unsupported here (see isTestSupported), so the result is always null.
	    return null;
	}
	
    /**
	 * 接続先のデータベースが複数のスキーマをサポートするかどうか、それをコントロールできるか
	 * どうかを返す。
	 * @return	 判定結果
	 * @exception SQLException	 SQLに起因するエラーが発生した場合
	 */
	public SchemasInfo supportsSchemasInformation() throws SQLException
	{
		return new SchemasInfo(0);
	}
}
