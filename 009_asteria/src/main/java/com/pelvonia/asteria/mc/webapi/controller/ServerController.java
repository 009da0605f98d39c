/*
 * Builds a read-only snapshot of the server for the info endpoint: product version, installation
 * and data directories, license details with option names, operating system and Java runtime.
 * show() fills five separate DataMaps and nests them under fixed keys in one SuccessResponse.
 * Before the license section is read, ALM.reload() is called on every request, so the response
 * follows the license state at call time. The private helper only rewrites the product name placed
 * in the license section.
 */
package com.pelvonia.asteria.mc.webapi.controller;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.license.ALM;
import com.pelvonia.asteria.license.LicenseKey;
import com.pelvonia.asteria.mc.webapi.DataArray;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataMapArray;
import com.pelvonia.asteria.mc.webapi.McApiRoleMethod;
import com.pelvonia.asteria.mc.webapi.response.SuccessResponse;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.McAccessRole;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.HttpMethod;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.version.ProductInfo;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The RestController class for handling server-related API requests.
 * <p>
 * The ServerController class provides a REST API endpoint returning information about the server,
 * such as version, installation location, license, operating system and Java runtime.
 * </p>
 * @see        ControllerBase
 */
public class ServerController extends ControllerBase {

	/**
	 * {@code
	 *   {"version":{"major":"major_version","build":"build_version"},
	 *    "location":{"installationDirectory":"directory_path","dataDirectory":"data_directory_path"},
	 *    "license":{"type":"license_category","name":"product_name","expireDate":"yyyy-MM-dd","options":[{"name":"option_name_1"},...]},
	 *    "os":{"architecture":"os_architecture","name":"os_name","version":"os_version","locale":"locale_code","timezone":"timezone"},
	 *    "java":{"vendor":"java_vendor","version":"java_version","dataModel":"java_data_model"}}
	 * }
	 *
	 * @throws RestException If there is an error that occurs generating the response.
	 */
	@Api(url = "/info/show", httpMethod = HttpMethod.GET)
	@McApiRoleMethod(roles={McAccessRole.ADMINISTRATOR, McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
	public void show() throws RestException {
		this.logInfo(2401, false);

		// version
		DataMap version = new DataMap();
		version.putString("major", ProductInfo.getVersion(1));
		version.putString("build", ProductInfo.getVersion(2));

		// location
		DataMap location = new DataMap();
		location.putString("installationDirectory", FileUtil.normalizeSeparator(PathManager.getInstallationPath()));
		location.putString("dataDirectory", FileUtil.normalizeSeparator(PathManager.getDataDirPath()));

		// license
		ALM.reload();
		LicenseKey[] licenses = ALM.getLicenseKeys();
		DataMap license = new DataMap();
		// Each key whose product type is not "lic" overwrites "type", "name" and "expireDate", so
		// with several such keys the last one in the array wins. With none, the license map holds
		// only "options".
		for (int i = 0; i < licenses.length; i++) {
            if ( ! licenses[i].getProductType().equals("lic")) {
                license.putString("type", licenses[i].getProductType());
                license.putString("name", this.generateLicenseName(licenses[i].getProductName(), ProductInfo.getName()));
                license.putString("expireDate", licenses[i].getExpiryDateByString("yyyy-MM-dd"));
            }
		}

		// option
		String[] items = ALM.getLicenseDispNames(2, this.getLocale().toString());
		DataArray<DataMap> dataMapList = new DataMapArray();
		for (int i = 0; i < items.length; i++) {
		  DataMap item = new DataMap();
		  item.putString("name", items[i].toString());
		  dataMapList.add(item);
		}
		// "options" is added even when the loop did not run, so clients always get an array,
		// possibly empty.
		license.putDataArray("options", dataMapList);

		// os
		DataMap os = new DataMap();
		os.putString("architecture", System.getProperty("os.arch"));
		os.putString("name", System.getProperty("os.name"));
		os.putString("version", System.getProperty("os.version"));
		os.putString("locale", Locale.getDefault().toString());
		// toZoneId().getId() yields a region or offset ID such as "Europe/Paris", not an
		// abbreviation like "CET".
		os.putString("timezone", TimeZone.getDefault().toZoneId().getId());

		// java
		DataMap java = new DataMap();
		java.putString("vendor", System.getProperty("java.vendor"));
		java.putString("version", System.getProperty("java.version"));
		// This property is specific to some JVMs; System.getProperty returns null where the
		// runtime does not define it.
		java.putString("dataModel", System.getProperty("sun.arch.data.model"));

		DataMap dataMap = new DataMap();
		dataMap.putDataMap("version", version);
		dataMap.putDataMap("location", location);
		dataMap.putDataMap("license", license);
		dataMap.putDataMap("os", os);
		dataMap.putDataMap("java", java);
		this.getContext().setResponseContents(new SuccessResponse(dataMap));
		this.logInfo(2402, false);
	}
	private String generateLicenseName(String nameOfLicense, String nameOfAsVersion) {
		// replaceAll replaces every match, so "ASTERIA Warp Core" with a product name "X" becomes
		// "X Core". Its pattern has no regex metacharacters, but "$" or "\" in the product name
		// would be read as replacement syntax.
		return nameOfLicense.replaceAll("ASTERIA Warp", nameOfAsVersion);
	}
}
