/*
 * Builds CData connections by reflection from a fixed type-to-class map and drives their OAuth
 * handling. Per-type Metadata objects are loaded by class name, with DefaultMetadata as the
 * fallback. They decide whether OAuth applies and which parameters the GetOAuthAuthorizationURL
 * stored procedure receives. getOAuthAuthorizationURL runs that procedure on an open connection.
 * processAccessTokenRequest and validateConnection each open, then close, a temporary copy of an
 * entry carrying extra settings, including the OAuth settings file path that isTokenEnabled
 * inspects.
 */
package com.pelvonia.asteria.connection.oauth.cdata;

import com.pelvonia.asteria.connection.Connection;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.connection.NullConnection;
import com.pelvonia.asteria.connection.RDBConnection;
import com.pelvonia.asteria.connection.RDBConnectionEntry;
import com.pelvonia.asteria.connection.oauth.OAuthAuthenticationRequiredException;
import com.pelvonia.asteria.connection.oauth.cdata.metadata.CDataNetSuiteConnectionMetadata;
import com.pelvonia.asteria.connection.oauth.cdata.metadata.DefaultMetadata;
import com.pelvonia.asteria.util.ClassUtil;
import com.pelvonia.asteria.util.uuid.UUID;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;
import java.util.Objects;

/**
 * CDATA OAuth方式ユーティリティ
 */
public class CDataOAuthUtil {
	/**
	 * コネクションタイプと実クラス名のマップ。
	 */
	private static final Map<String, String> _connectionClassMap = Map.ofEntries(
		Map.entry("CDataD365BusinessCentralConnection", "cdata.asteria.d365businesscentral.CDataD365BusinessCentralConnection")
		,Map.entry("CDataDynamics365Connection", "cdata.asteria.dynamics365.CDataDynamics365Connection")
		,Map.entry("CDataDynamicsCRMConnection", "cdata.asteria.dynamicscrm.CDataDynamicsCRMConnection")
		,Map.entry("CDataDynamicsNAVConnection", "cdata.asteria.dynamicsnav.CDataDynamicsNAVConnection")
		,Map.entry("CDataFacebookConnection", "cdata.asteria.facebook.CDataFacebookConnection")
		,Map.entry("CDataGaroonConnection", "cdata.asteria.garoon.CDataGaroonConnection")
		,Map.entry("CDataGmailConnection", "cdata.asteria.gmail.CDataGmailConnection")
		,Map.entry("CDataGoogleAdsConnection", "cdata.asteria.googleads.CDataGoogleAdsConnection")
		,Map.entry("CDataGoogleAnalyticsConnection", "cdata.asteria.googleanalytics.CDataGoogleAnalyticsConnection")
		,Map.entry("CDataGoogleBigQueryConnection", "cdata.asteria.googlebigquery.CDataGoogleBigQueryConnection")
		,Map.entry("CDataGoogleCalendarConnection", "cdata.asteria.googlecalendar.CDataGoogleCalendarConnection")
		,Map.entry("CDataGoogleContactsConnection", "cdata.asteria.googlecontacts.CDataGoogleContactsConnection")
		,Map.entry("CDataGoogleDriveConnection", "cdata.asteria.googledrive.CDataGoogleDriveConnection")
		,Map.entry("CDataGoogleSheetsConnection", "cdata.asteria.googlesheets.CDataGoogleSheetsConnection")
		,Map.entry("CDataMarketoConnection", "cdata.asteria.marketo.CDataMarketoConnection")
		,Map.entry("CDataMFExpenseConnection", "cdata.asteria.mfexpense.CDataMFExpenseConnection")
		,Map.entry("CDataMSTeamsConnection", "cdata.asteria.msteams.CDataMSTeamsConnection")
		,Map.entry("CDataNetSuiteConnection", "cdata.asteria.netsuite.CDataNetSuiteConnection")
		,Map.entry("CDataOffice365Connection", "cdata.asteria.office365.CDataOffice365Connection")
		,Map.entry("CDataOracleEloquaConnection", "cdata.asteria.oracleeloqua.CDataOracleEloquaConnection")
		,Map.entry("CDataPCAAccountingConnection", "cdata.asteria.pcaaccounting.CDataPCAAccountingConnection")
		,Map.entry("CDataPCASalesConnection", "cdata.asteria.pcasales.CDataPCASalesConnection")
		,Map.entry("CDataSalesforceConnection", "cdata.asteria.salesforce.CDataSalesforceConnection")
		,Map.entry("CDataServiceNowConnection", "cdata.asteria.servicenow.CDataServiceNowConnection")
		,Map.entry("CDataSharePointConnection", "cdata.asteria.sharepoint.CDataSharePointConnection")
		,Map.entry("CDataSnowflakeConnection", "cdata.asteria.snowflake.CDataSnowflakeConnection")
	);


	private CDataOAuthUtil() {
	}

    /**
     * コネクションタイプに対応するクラスを、エントリを引数にnewする。
     * クラスの取得に失敗した場合はNullConnectionを返す。
     */
	public static Connection createConnection(ConnectionEntry entry) {
		try {
			String classname = _connectionClassMap.get(entry.getConnectionType());
			// An unmapped type returns a NullConnection here rather than passing null to
			// Class.forName.
			if(null == classname) {
				return new NullConnection(entry);
			}

			// A mapped class that is not a Connection makes asSubclass throw ClassCastException,
			// which propagates.
			Class<? extends Connection> clazz = Class.forName(classname).asSubclass(Connection.class);
			Class<?>[] paramTypes = new Class<?>[]{ConnectionEntry.class};
			// Requires a public one-argument constructor taking ConnectionEntry; if it is missing,
			// the exception is caught below and a NullConnection is returned.
			Constructor<? extends Connection> constructor = clazz.getConstructor(paramTypes);

			if(null != constructor) {
				try {
					Object[] ctorArgs = new Object[] {entry};
					return constructor.newInstance(ctorArgs);
				} catch (InvocationTargetException | IllegalAccessException | InstantiationException e){
					// コンストラクタ呼び出しの例外は実行時例外に詰め替えてスローする
					e.printStackTrace();
					// Constructor failures propagate unchecked and carry only the cause's toString
					// text.
					throw new RuntimeException(e.toString());
				}
			}
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalArgumentException e) {
			// クラス名に対してクラスの取得に失敗した場合と、取得したコンストラクタに対して
			// 不適切な引数を渡した場合の例外のみを許容し、ログ出力に回す
			e.printStackTrace();
		}
		return new NullConnection(entry);
	}

	public static boolean isOAuthEnabled(ConnectionEntry entry) {
		String type = entry.getStructType();
		// Only struct types beginning with CData are asked; every other type reports OAuth as
		// disabled. This uses the struct type, not the connection type that createConnection maps.
		if(type.startsWith("CData")) {
			Metadata metadata = getCDataConnectionMetadata(type);
			return metadata.isOAuthEnabled(entry);
		} else {
			return false;
		}
	}

	public static boolean isTokenEnabled(RDBConnectionEntry entry) {
	    // A missing settings file counts as no token, and nothing is opened.
	    if (!Files.exists(Paths.get(entry.getCdataOauthSettingsPath()))) {
	        return false;
	    }

	    try (BufferedReader reader = new BufferedReader(new FileReader(entry.getCdataOauthSettingsPath()))) {
            // ファイルの最初の行を読み込む
	        String firstLine = reader.readLine();

	        if (firstLine != null) {
	            // Only the first line is read. The token counts as present when that line has at
	            // least 100 characters; an empty file (readLine returns null) or a shorter line
	            // gives false.
	            return firstLine.length() >= 100;
	        }
	    } catch (IOException e) {
	        // Read failures are printed and fall through to false.
	        e.printStackTrace();
	    }

	    return false;
	}

	/**
	 * Looks in three places, and the first match wins. First the entry's own value, then an exact,
	 * case-sensitive key in the advanced parameter map, then a key=value pair in that map's Other
	 * string, matched case-insensitively.
	 */
	public static String getPropertyValue(ConnectionEntry entry, String targetKey) {
		String value = entry.getValue(targetKey);
		if(null != value) {
			return value;
		}

		Map<String, Object> advanced = entry.getParam("advanced");
		if(null != advanced) {
			if(advanced.containsKey(targetKey)) {
				// A key that is present with a null value returns null without consulting Other.
				return (String)advanced.get(targetKey);
			}

			String other = (String)advanced.get("Other");

			if(null != other) {
				// Example: Other "Scope = read; Timeout=30" with targetKey "timeout" splits into
				// "Scope = read" and " Timeout=30". The second trims to key Timeout and value 30,
				// so "30" is returned.
				String[] pairs = other.split(";");
				for (String pair : pairs) {
					// The limit of 2 keeps any later '=' in the value, so "a=b=c" gives the value
					// "b=c"; segments without '=' are skipped.
					String[] keyValue = pair.split("=", 2);
					if (keyValue.length == 2) {
						String k = keyValue[0].trim();
						String v = keyValue[1].trim();

						if (k.equalsIgnoreCase(targetKey)) {
			                return v;
			            }
					}
				}
			}
		}
		return null;
	}

	public static Metadata getCDataConnectionMetadata(String type) {
		// The class name is the type plus a Metadata suffix in the metadata package, so
		// CDataNetSuiteConnection resolves to CDataNetSuiteConnectionMetadata; a null result falls
		// back to DefaultMetadata.
		Object metadataInstance = ClassUtil.newInstance("com.pelvonia.asteria.connection.oauth.cdata.metadata." + type + "Metadata");
		if(metadataInstance != null) {
			return (Metadata)metadataInstance;
		}
		return new DefaultMetadata();
	}

	/**
	 * Runs GetOAuthAuthorizationURL on the connection's JDBC connection, binding the callback URL
	 * plus each parameter the metadata lists. It returns the Url column of the first result row,
	 * and closes the statement and result set whether it succeeds or fails.
	 */
	public static String getOAuthAuthorizationURL(RDBConnection rdbConnection, String callbackUrl) throws SQLException {
		RDBConnectionEntry entry = (RDBConnectionEntry)rdbConnection.getEntry();
	    java.sql.Connection connection = rdbConnection.getConnection();
		Metadata metadata = CDataOAuthUtil.getCDataConnectionMetadata(entry.getStructType());
	    String[] parameters = metadata.getParametersForOAuthAuthorizationUrl();

	    try (CallableStatement stmt = getOAuthAuthorizationUrlStatement(connection, callbackUrl, parameters, metadata)) {
		    stmt.execute();
		    try (ResultSet rs = stmt.getResultSet()) {
			    rs.next();
		        return rs.getString("Url");
		    }
	    }
	}

	public static void processAccessTokenRequest(RDBConnection rdbConnection, String code, String callbackUrl) throws ConnectionException {
		RDBConnectionEntry entry = (RDBConnectionEntry)rdbConnection.getEntry();
		// Map.of rejects null values, so a null code, callback URL or settings path throws
		// NullPointerException before any connection is attempted. The code is set as
		// OAuthVerifier on a temporary connection that is opened and closed; nothing is returned.
		CDataOAuthUtil.establishEphemeralConnection(entry, Map.of(
				"OAuthVerifier",             code
				, "CallbackURL",               callbackUrl
				, "OAuthSettingsLocation",     entry.getCdataOauthSettingsPath()
		));
	}

	/**
	 * Opens a temporary connection with ConnectOnOpen set. Only a ConnectionException becomes an
	 * OAuthAuthenticationRequiredException; runtime exceptions, such as a failing connection
	 * constructor, pass through unchanged.
	 */
	public static void validateConnection(RDBConnectionEntry entry) throws ConnectionException {
		try {
			establishEphemeralConnection(entry, Map.of(
					"OAuthSettingsLocation", entry.getCdataOauthSettingsPath()
					, "ConnectOnOpen",       "true"
			));
		} catch(ConnectionException e) {
			// 一時的な接続の確立に失敗した＝再認証が必要と考えられるのでOAuthAuthenticationRequiredExceptionをスローする
			throw new OAuthAuthenticationRequiredException(e);
		}
	}

	/**
	 * 与えられたエントリにパラメータをセットした一時的な名前の接続エントリを用いて、一時的なコネクションの確立を試みる。
	 */
	private static void establishEphemeralConnection(RDBConnectionEntry entry, Map<String, String> parameterMap) throws ConnectionException {
		Connection con = null;
		try {
			// The new UUID suffix gives the copy a name distinct from the original entry's.
			String tempConnectionName = entry.getName() + "_" + new UUID().toString("");
			RDBConnectionEntry newEntry = (RDBConnectionEntry)ConnectionManager.getConnectionEntryFactory().newInstance(entry.getStructType(), tempConnectionName);

			// assign runs before the parameter values are set, so parameterMap entries are applied
			// after whatever assign brings over.
			newEntry.assign(entry);

			parameterMap.forEach((key, value) -> {
				newEntry.setValue(key, value);
			});

			newEntry.init();

			con = CDataOAuthUtil.createConnection(newEntry);
			if (con != null) {
				// A ConnectionException from open propagates to the caller once the finally block
				// has closed the connection.
				con.open();
			} else {
				throw new ConnectionException("Failed to create a temporary connection: " + newEntry.getName());
			}
		} finally {
			// 接続オブジェクトは呼び出し元には提供しないため即時にcloseする
			if (con != null) {
				try {
					// Close errors are printed and swallowed, so they cannot replace an exception
					// already thrown by open.
					con.close();
				} catch (ConnectionException e) {
					e.printStackTrace();
				}
			}
		}
	}

    /**
     * 引数からストアドプロシージャの呼び出しクエリをセットアップする。
     *
     * @param storedProcedureName ストアドプロシージャの名前
     * @param parameterCount パラメータの数
     * @return ストアドプロシージャの呼び出しクエリ
     */
    private static String generateStoredProcedureQuery(String storedProcedureName, int parameterCount) {
        // Example: the name GetOAuthAuthorizationURL with a count of 3 gives {call
        // GetOAuthAuthorizationURL(?,?,?)}; a count of 0 gives empty parentheses.
        StringBuilder sb = new StringBuilder("{call ").append(storedProcedureName).append("(");
        for (int i = 0; i < parameterCount; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        sb.append(")}");
        return sb.toString();
    }

	private static CallableStatement getOAuthAuthorizationUrlStatement(java.sql.Connection connection, String callbackUrl, String[] parameters, Metadata metadata) throws SQLException {
		// One placeholder per metadata parameter plus one for CallbackUrl, so two metadata
		// parameters give three placeholders.
		String query = generateStoredProcedureQuery("GetOAuthAuthorizationURL", parameters.length + 1);
		CallableStatement stmt = connection.prepareCall(query);
		// Parameters are bound by name through the CallableStatement named-parameter setters, not
		// by position.
		stmt.setString("CallbackUrl", callbackUrl);
		bindParametersToStatement(stmt, parameters, metadata);
		return stmt;
	}
	private static CallableStatement bindParametersToStatement(CallableStatement stmt, String[] parameters, Metadata metadata) throws SQLException {
		for (String parameter : parameters) {
		    // Either spelling of the grant type parameter is set to Code, and NetSuite metadata
		    // gets a fixed Scope. Every other listed parameter is bound to SQL NULL as VARCHAR, so
		    // each named parameter receives a value.
		    if (Objects.equals(parameter, "Grant_Type") || Objects.equals(parameter, "GrantType")) {
		        stmt.setString(parameter, "Code");
		    } else if (metadata instanceof CDataNetSuiteConnectionMetadata && Objects.equals(parameter, "Scope")) {
		        stmt.setString(parameter, "restlets rest_webservices");
		    } else {
                stmt.setNull(parameter, Types.VARCHAR);
		    }
		}
		return stmt;
	}

}
