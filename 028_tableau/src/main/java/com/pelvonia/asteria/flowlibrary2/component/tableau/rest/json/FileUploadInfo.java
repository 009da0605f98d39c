/*
 * Outer wrapper that holds one FileUpload under the fileUpload property.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.rest.json;

public class FileUploadInfo {
	private FileUpload fileUpload;
	
	public FileUpload getFileUpload() {
		return fileUpload;
	}
	public void setFileUpload(FileUpload fileUpload) {
		this.fileUpload = fileUpload;
	}
}
