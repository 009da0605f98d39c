/*
 * Serves the administrator web API for the SFTP service: reading the stored settings, changing
 * them from a request, and storing an uploaded server key. Each handler loads the settings object
 * from ConfigurationUtils, reads or edits its contents, and calls write() to persist any change.
 * Configuration errors are rethrown as RestException; other failures get numeric error codes. The
 * class allows ADMINISTRATOR, and the read handler also admits DEVELOPER and OPERATOR. The key
 * upload goes through an UploadManager that is initialized before the parts are read, stages files
 * under a "temp" folder, and is always terminated afterwards.
 */
package com.pelvonia.asteria.mc.webapi.controller;

import com.pelvonia.asteria.asftp.sftpserver.SftpConfiguration;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.mc.webapi.ConfigurationConst;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.McApiRoleClass;
import com.pelvonia.asteria.mc.webapi.McApiRoleMethod;
import com.pelvonia.asteria.mc.webapi.UploadManager;
import com.pelvonia.asteria.mc.webapi.response.SuccessResponse;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.McAccessRole;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.SftpServiceXconf;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.SftpServiceXconfContents;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.HttpMethod;

import java.io.File;
import java.io.IOException;

/**
 * WEB API: SFTPサービス API のコントローラ処理
 *
 */
@McApiRoleClass(roles = { McAccessRole.ADMINISTRATOR })
public class SftpserviceController extends ControllerBase implements ConfigurationConst {

	// Base of the upload staging area: the data directory path plus separator plus "data";
	// getTempFolderForUpload adds "temp" beneath it.
	private static final String HOME_DATA_PATH = PathManager.getDataDirPath()
			+ PathManager.separator + "data";

	/**
	 * GET /configuration/get :
	 * 現在のSFTPサービス機能の設定情報を取得する。
	 * 
	 * @throws RestException
	 *             API実行に失敗した場合
	 */
	@Api(url = "/configuration/get", httpMethod = HttpMethod.GET)
	@McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
	public void getConfiguration() throws RestException {
		logInfo(1951, false);
		try {
			DataMap configuration = new DataMap();
			SftpServiceXconf ftpServiceXconf = ConfigurationUtils
					.getSftpServiceXconf();
			SftpServiceXconfContents ftpServiceXconfContents = ftpServiceXconf
					.getSftpServiceXconfContents();
			configuration.putNumber("port",
					ftpServiceXconfContents.getSftpPort());
			configuration.putNumber("idleTimeOut",
					ftpServiceXconfContents.getIdleTimeOut());
			configuration.putNumber("maxConnectionCount",
					ftpServiceXconfContents.getMaxConnectionCount());
			configuration.putString("defaultDomainName",
					ftpServiceXconfContents.getDefaultDomainName());
			configuration.putString("serverKeyFingerprint",
					ftpServiceXconfContents.getServerKeyFingerprint());
			// The stored type is compared case-insensitively. Any value other than PUBLICKEY or
			// PASSWORDANDKEY is reported as password. authId and authPk are only put when true, so
			// a false flag is simply absent from the map.
			String authType = ftpServiceXconfContents.getAuthenticationType();
			if (authType.equalsIgnoreCase(SftpConfiguration.AuthenticationType.PUBLICKEY
					.toString())) {
				configuration.putBoolean("authPk", true);
				configuration.putString("authType",
						"public key");
			} else if (authType.equalsIgnoreCase(SftpConfiguration.AuthenticationType.PASSWORDANDKEY
					.toString())) {
				configuration.putBoolean("authId", true);
				configuration.putBoolean("authPk", true);
				configuration.putString("authType",
						"password and public key");
			} else {
				configuration.putBoolean("authId", true);
				configuration.putString("authType", "password");
			}
			// The settings map is nested under "configuration", the same key setConfiguration
			// reads from the request.
			DataMap data = new DataMap();
			data.putDataMap("configuration", configuration);
			getContext().setResponseContents(new SuccessResponse(data));
		} catch (ConfigurationException e) {
			throw new RestException(e);
		} catch (DataParseException e) {
			throw new RestException(5003, e);
		}
		// Only reached on success, because every caught exception is rethrown.
		logInfo(1952, false);
	}

	/**
	 * POST /configuration/set :
	 * SFTPサービス機能の設定情報を変更する。<br>
	 * 
	 * @throws RestException
	 *             API実行に失敗した場合
	 */
	@Api(url = "/configuration/set", httpMethod = HttpMethod.POST)
	public synchronized void setConfiguration() throws RestException {
		logInfo(1953, false);
		try {
			DataMap requestData = getRequestContentsAsDataMap();
			DataMap configuration = requestData.getDataMap("configuration",
					true);
			SftpServiceXconf ftpServiceXconf = ConfigurationUtils
					.getSftpServiceXconf();
			SftpServiceXconfContents ftpServiceXconfContents = ftpServiceXconf.getSftpServiceXconfContents();
			// Records whether any field was applied, so a request with no recognized fields leaves
			// the stored file untouched.
			boolean isXconfChanged = false;
			// Each numeric or string field is optional: a null lookup keeps the stored value, so
			// the request can send only the fields that change.
			if (configuration.getNumber("port") != null) {
				ftpServiceXconfContents
						.setSftpPort(configuration.getNumber("port")
								.intValue());
				isXconfChanged = true;
			}
			if (configuration.getNumber("idleTimeOut") != null) {
				ftpServiceXconfContents
						.setIdleTimeOut(configuration.getNumber("idleTimeOut")
								.intValue());
				isXconfChanged = true;
			}
			if (configuration.getNumber("maxConnectionCount") != null) {
				ftpServiceXconfContents
						.setMaxConnectionCount(configuration.getNumber("maxConnectionCount")
								.intValue());
				isXconfChanged = true;
			}
			if (configuration.getString("defaultDomainName") != null) {
				ftpServiceXconfContents
						.setDefaultDomainName(configuration
								.getString("defaultDomainName"));
				isXconfChanged = true;
			}
			// The two flags select the authentication type: authId and authPk give PASSWORDANDKEY,
			// authId alone gives PASSWORD, and authPk alone gives PUBLICKEY. If neither is true,
			// the stored type is kept and nothing is marked changed.
			if (configuration.getBoolean("authId")) {
				if (configuration.getBoolean("authPk")) {
					ftpServiceXconfContents
							.setAuthenticationType(SftpConfiguration.AuthenticationType.PASSWORDANDKEY
									.toString());
				} else {
					ftpServiceXconfContents
							.setAuthenticationType(SftpConfiguration.AuthenticationType.PASSWORD
									.toString());
				}
				isXconfChanged = true;
			} else {
				if (configuration.getBoolean("authPk")) {
					ftpServiceXconfContents
							.setAuthenticationType(SftpConfiguration.AuthenticationType.PUBLICKEY
									.toString());
					isXconfChanged = true;
				}
			}
			if (isXconfChanged) {
				ftpServiceXconf.write();
			}
			DataMap data = new DataMap();
			getContext().setResponseContents(new SuccessResponse(data));
		} catch (ConfigurationException e) {
			throw new RestException(e);
		} catch(IllegalStateException e) {
			throw new RestException(2103, e);
		} catch (DataException e) {
			throw new RestException(2102, e);
		}
		logInfo(1954, false);
	}

	/**
	 * POST /serverkey/set :
	 * サーバ秘密鍵を設定する。
	 * 
	 * @throws RestException
	 *             API実行に失敗した場合
	 */
	@Api(url = "/serverkey/set", httpMethod = HttpMethod.POST)
	public void setServerKeyFile() throws RestException {
		logInfo(1955, false);
		// The manager wraps the current request and stages uploaded parts in the temp folder,
		// which is created here if it is missing.
		UploadManager uploadManager = new UploadManager(getContext()
				.getRequest(), getTempFolderForUpload(), true, true);
		try {
			uploadManager.initialize();
			File uploadFile = uploadManager.getUploadFile("serverKey", true);
			// A missing serverKey part is rejected with code 2102 and the field name, before any
			// directory or settings change is made.
			if (uploadFile == null) {
				throw new RestException(2102,
						"serverKey");
			}
			String passphrase = uploadManager.getString("serverKeyPassphrase",
					false);
			File keyFile = SftpConfiguration.getHostKeyFile();
			// The key file's parent directory is created in advance, so that storing the key does
			// not hit a missing keystore directory.
			File keystoreDirectory = keyFile.getParentFile();
			if (!keystoreDirectory.exists()) {
				keystoreDirectory.mkdirs();
			}
			SftpServiceXconf ftpServiceXconf = ConfigurationUtils
					.getSftpServiceXconf();
			SftpServiceXconfContents ftpServiceXconfContents = ftpServiceXconf.getSftpServiceXconfContents();
			// The uploaded file and the passphrase are handed over together. Unlike
			// setConfiguration, the settings are written on every successful upload.
			ftpServiceXconfContents.setServerKey(uploadFile,
					passphrase);
			ftpServiceXconf.write();
			DataMap data = new DataMap();
			getContext().setResponseContents(new SuccessResponse(data));
		} catch (ConfigurationException e) {
			throw new RestException(e);
		} catch (IOException e) {
			// IO failures map to code 5002, and IllegalStateException maps to 2103, as in
			// setConfiguration.
			throw new RestException(5002, e);
		} catch(IllegalStateException e) {
			throw new RestException(2103, e);
		} finally {
			// Runs on success and on every exception, so staged upload resources are released
			// either way.
			uploadManager.terminate();
		}
		logInfo(1956, false);
	}

	// Resolves the temp directory under HOME_DATA_PATH, creating it on each call if it does not
	// exist.
	private File getTempFolderForUpload() {
		File tempDirectory = new File(HOME_DATA_PATH, "temp");
		if (!tempDirectory.exists()) {
			tempDirectory.mkdirs();
		}
		return tempDirectory;
	}

}
