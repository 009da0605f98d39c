/*
 * Supplies the fixed license feature string that ExcelInputComponent reports.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

public class ExcelLicenseManager {

	private static final String LICENSE_FEATURE = "flowservice-excel";
	
	public static String getLicenseStr() {
		return LICENSE_FEATURE;
	}
	
}
