/*
 * Reports the installed product version, license plan and installed adapters to an update server.
 * check() runs only when the inherited permission() allows it, then checkUpdate() splits the
 * version, maps the license plan, builds a VersionUpdateInfo from the adapter list and hands it to
 * an UpdateClient. IO and HTTP failures are logged rather than thrown.
 */
package com.pelvonia.asteria.monitor;

import com.pelvonia.asteria.httpclient.HttpClientException;
import com.pelvonia.asteria.license.LicenseUtil;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.monitor.net.UpdateClient;
import com.pelvonia.asteria.monitor.util.csv.AdapterCsv;
import com.pelvonia.asteria.monitor.util.csv.AdapterCsvInfo;
import com.pelvonia.asteria.version.ProductInfo;

import java.io.IOException;

public class VersionUpdater extends ProcessPerSecond {
	private static final String FLOWSERVICE_OPTION_LICENSE_PREFIX = "flowservice-";
	private String _updateServerUrl = "";

	public VersionUpdater( String url, String checkFileDirectory, Logger logger, boolean enableErrorLog ) {
		super( checkFileDirectory, logger, enableErrorLog );
		_updateServerUrl = url;
	}

	/**
	 * 実行間隔のトリガーで行う確認処理。
	 */
	public void check() {
		try {
			if( permission() ) {
				// 実行が許可されていれば、サーバー確認処理を続ける。
				checkUpdate();
			}
		} catch( IOException | HttpClientException e ) {
			error( "Failed to check system update.", e );
		}
	}

	/**
	 * システムの更新があるかを確認。
	 */
	private void checkUpdate() throws IOException, HttpClientException {
		debug( "VersionUpdater checkUpdate" );

		// version
		String versionString = ProductInfo.getVersion();
		// Without a dot, indexOf returns -1 and the substring calls below would throw, so a fixed
		// fallback that contains a dot is used instead.
		if( versionString.indexOf( "." ) < 0 ) {
			versionString = "1610.0001";
		}
		// The string is split at its first dot; for "2.5.1", version is "2" and subversion is
		// "5.1".
		String version = versionString.substring( 0, versionString.indexOf( "." ) );
		String subversion = versionString.substring( versionString.indexOf( "." ) + 1 );
		// plan
		String plan = getLicensePlanString();
		// ライセンス情報の処理に失敗している場合 情報送信せずに処理終了
		if( plan == null ) {
			return;
		}

		// 通知情報
		VersionUpdateInfo updateInfo = generateVersionUpdateInfo( version, plan );

		// サーバーへバージョンとオプションを送信
		UpdateClient client = new UpdateClient( _updateServerUrl, enableErrorLog(), updateInfo );
		// The logger is set before execute() so the client logs to the same logger as this
		// monitor.
		client.setLogger( _logger );
		client.execute();
	}

	private VersionUpdateInfo generateVersionUpdateInfo( String version, String plan ) throws IOException {

		VersionUpdateInfo updateInfo = new VersionUpdateInfo();
		// update info
		updateInfo.setVersion( version );
		updateInfo.setPlan( plan );
		// Each adapter name lands in at most one list; adapters of any other type are left out.
		for( AdapterCsvInfo adapter : AdapterCsv.getInstalledAdapters() ) {
			if( adapter.getType() == AdapterCsvInfo.Type.INTERNAL ) {
				updateInfo.getInternalOptions().add( adapter.getName() );
			} else if( adapter.getType() == AdapterCsvInfo.Type.OPTION ) {
				updateInfo.getOptions().add( adapter.getName() );
			} else if( adapter.getType() == AdapterCsvInfo.Type.THIRD_PARTY ) {
				updateInfo.getThirdParties().add( adapter.getName() );
			} else if( adapter.getType() == AdapterCsvInfo.Type.EXPERIMENTAL ) {
				updateInfo.getExperimental().add( adapter.getName() );
			}
		}

		return updateInfo;
	}

	/**
	 * Maps a license plan id to the short name sent to the server, e.g. "plan-core" to "core"; a
	 * null or unrecognized plan returns null, which makes checkUpdate stop without sending.
	 */
	private String getLicensePlanString() {
		String plan = LicenseUtil.getLicensePlan();
		if( plan != null ) {
			if( "plan-enterprise".equals( plan ) ) {
				return "enterprise";
			} else if( "plan-standard".equals( plan ) ) {
				return "standard";
			} else if( "plan-coreplus".equals( plan ) ) {
				return "coreplus";
			} else if( "plan-core".equals( plan ) ) {
				return "core";
			}
		}
		return null;
	}
}
