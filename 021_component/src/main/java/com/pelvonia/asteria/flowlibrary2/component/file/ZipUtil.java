/*
 * Supplies each new Zip instance, license already set, for the zip components.
 */
package com.pelvonia.asteria.flowlibrary2.component.file;

import ipworkszip.Zip;

public class ZipUtil {
	private ZipUtil()
	{

	}
	
	public static Zip getZip()
	{
		Zip zip = new Zip();
		zip.setRuntimeLicense("YOUR_RUNTIME_LICENSE");
		return zip; 
	}
    
    
}
