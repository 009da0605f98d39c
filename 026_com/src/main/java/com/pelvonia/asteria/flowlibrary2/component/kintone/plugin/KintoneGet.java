/*
 * Runs one record query against a kintone app and puts the raw JSON result, unparsed, as the text
 * of the "kintoneget" root element. The app id and query come from the "applicationId" and "query"
 * parameters, with an optional space-separated "columns" list. The connection is opened for this
 * call only and closed in finally.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone.plugin;

import com.cybozu.kintone.database.exception.DBException;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowlibrary2.component.kintone.connection.KintoneConnection;
import com.pelvonia.asteria.flowlibrary2.component.kintone.connection.KintoneConnectionEntry;
import com.pelvonia.asteria.connection.kintone.Connection;
import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

public class KintoneGet extends BasePluginMethod {
	@Override
	public String getMethodName() {
		return "kintoneget";
	}

	@Override
	public void createXML(TestContext context, VariableList param) throws FlowException {
		KintoneConnection kc = null;
		try {
			/* 接続情報準備 */
			KintoneConnectionEntry entry = getKintoneConnection(context, param);
			// KintoneのアプリID
			Value appId = param.getValue("applicationId");
			// レコード取得クエリ
			Value query = param.getValue("query");
			// Kintoneのフィールドコードの値をスペースで区切って指定
			Value columns = param.getValue("columns");

			kc = new KintoneConnection(entry);
			kc.open();
			Connection cybozuConnection = kc.getConnection();

			String columnsString = columns != null ? columns.strValue() : "";
			// A missing or empty "columns" parameter passes null. Splitting on a single space
			// turns "a b" into ["a","b"] but turns "a  b" into ["a","","b"].
			String[] columnsList = columnsString.length() == 0 ? null : columnsString.split(" ");
			// applicationId and query must be present, because their values are used without a
			// null check.
			String json = cybozuConnection.selectAsJson(appId.longValue(), query.strValue(), columnsList);

			// setTextContent replaces any children of the root with one text node that holds the
			// whole JSON string.
			_root.setTextContent(json);

		} catch (DBException | ConnectionException e) {
			throw new FlowException(e);
		} finally {
			if (kc != null) {
				try {
					// A ConnectionException from close replaces any exception already leaving the
					// try block.
					kc.close();
				} catch (ConnectionException e) {
					throw new FlowException(e);
				}
			}
		}
	}
}
