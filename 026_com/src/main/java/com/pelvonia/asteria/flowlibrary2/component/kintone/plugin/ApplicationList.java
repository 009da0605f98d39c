/*
 * Lists kintone apps as XML under the "applist" root. With API-token authentication, each app id
 * in the connection entry is fetched one at a time through app.json. Otherwise apps.json is read
 * in pages of 100. Either way, each response goes through createXMLFromJSON, which appends one
 * element per app to the root.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone.plugin;

import com.cybozu.kintone.database.exception.DBException;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowlibrary2.component.kintone.connection.KintoneConnection;
import com.pelvonia.asteria.flowlibrary2.component.kintone.connection.KintoneConnectionEntry;
import com.pelvonia.asteria.connection.kintone.Connection;
import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.value.VariableList;

import org.json.JSONException;

public class ApplicationList extends BasePluginMethod {
	@Override
	public String getMethodName() {
		return "applist";
	}

	@Override
	public void createXML(TestContext context, VariableList param) throws FlowException {
		KintoneConnection kintoneConnection = null;
		try {
			/* 接続情報準備 */
			KintoneConnectionEntry entry = getKintoneConnection(context, param);
			kintoneConnection = new KintoneConnection(entry);
			kintoneConnection.open();
			Connection connection = kintoneConnection.getConnection();
			/* API_TOKENの場合は無条件に紐づけされているAPPIDをセット */
			if (entry.isAuthApiToken()) {
				for (String appId : entry.getAppIds()) {
					// An app id that is not numeric makes Long.parseLong throw
					// NumberFormatException, which the catch clause below does not wrap.
					createXMLFromJSON(app(connection, Long.parseLong(appId)));
				}
			} else {
				int offset = 0;
				int appCount = 0;
				/* 100件ずつページングして全アプリを取得 */
				do {
					String json = apps(connection, offset);
					// The count is one element per "apps" array item only while "apps" is the
					// response's sole top-level key. For example, 250 apps give pages of 100, 100
					// and 50, and the loop stops after the third.
					appCount = createXMLFromJSON(json);
					offset += 100;
				} while (appCount == 100);
			}
		} catch (DBException | ConnectionException | JSONException e) {
			throw new FlowException(e);
		} finally {
			if (kintoneConnection != null) {
				try {
					kintoneConnection.close();
				} catch (ConnectionException e) {
					throw new FlowException(e);
				}
			}
		}
	}

	/**
	 * Wraps the single app body as {"apps":[...]}, so it becomes an <apps> element like those
	 * produced by the paged listing.
	 */
	private String app(Connection connection, long appId) throws DBException {
		String app = connection.request("GET", "app.json?id=" + appId, null);
		StringBuilder sb = new StringBuilder(128);
		sb.append("{\"apps\":[");
		sb.append(app);
		sb.append("]}");
		return sb.toString();
	}

	/**
	 * Builds the query "limit=100&offset=N"; the limit must stay equal to the 100 that the loop in
	 * createXML compares against and adds to offset.
	 */
	private String apps(Connection connection, int offset) throws DBException {
		StringBuilder sb = new StringBuilder(128);
		sb.append("limit=");
		sb.append(100);
		sb.append("&offset=");
		sb.append(offset);

		String query = new String(sb);

		return connection.request("GET", "apps.json?" + query, null);
	}

}
