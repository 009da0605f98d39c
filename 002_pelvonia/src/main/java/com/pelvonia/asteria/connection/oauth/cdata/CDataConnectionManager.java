/*
 * Creates Connection objects by reflection. The entry's connection type is looked up in a fixed
 * map to get a class name, that class is loaded, and its public constructor taking a
 * ConnectionEntry is called with the entry. If the class or the constructor cannot be found, the
 * error is printed and a NullConnection is returned. An exception thrown inside the constructor
 * surfaces as a RuntimeException instead.
 */
package com.pelvonia.asteria.connection.oauth.cdata;

import com.pelvonia.asteria.connection.Connection;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.NullConnection;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class CDataConnectionManager {

	/**
	 * コネクションタイプと実クラス名のマップ。
	 */
	private Map<String, String> _map = Map.ofEntries(
		Map.entry("CDataD365BusinessConnection", "cdata.asteria.d365businesscentral.CDataD365BusinessConnection")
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

    /**
     * コネクションタイプに対応するクラスを、エントリを引数にnewする。
     * クラスの取得に失敗した場合はNullConnectionを返す。
     */
	public Connection createConnection(ConnectionEntry entry) {
		try {
			// The key is the entry's connection type, matched exactly and case-sensitively; the
			// map built by Map.ofEntries is immutable.
			String classname = _map.get(entry.getConnectionType());

			// Loads and initializes the class by name; if the class is not a Connection,
			// asSubclass throws ClassCastException, which is not caught here.
			Class<? extends Connection> clazz = Class.forName(classname).asSubclass(Connection.class);
			Class<?>[] paramTypes = new Class<?>[]{ConnectionEntry.class};
			// Needs a public constructor with exactly one ConnectionEntry parameter; otherwise
			// NoSuchMethodException sends control to the outer catch and a NullConnection is
			// returned.
			Constructor<? extends Connection> constructor = clazz.getConstructor(paramTypes);

			if(null != constructor) {
				try {
					Object[] ctorArgs = new Object[] {entry};
					// newInstance wraps any exception thrown by the constructor in
					// InvocationTargetException, which is caught just below.
					return constructor.newInstance(ctorArgs);
				} catch (InvocationTargetException | IllegalAccessException | InstantiationException e){
					// コンストラクタ呼び出しの例外は実行時例外に詰め替えてスローする
					e.printStackTrace();
					// Only the exception's toString text is carried over, so the original stack
					// trace appears only in the printed output above.
					throw new RuntimeException(e.toString());
				}
			}
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalArgumentException e) {
			// クラス名に対してクラスの取得に失敗した場合と、取得したコンストラクタに対して
			// 不適切な引数を渡した場合の例外のみを許容し、ログ出力に回す
			e.printStackTrace();
		}
		// Reached after a caught lookup failure, for example a mapped class name that is not on
		// the classpath and so raises ClassNotFoundException.
		return new NullConnection(entry);
	}

}
