/*
 * Plain mutable holder for an upload session id and a file size, both kept as strings; each field
 * stays null until its setter is called.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.rest.json;

public class FileUpload {
	private String uploadSessionId;
	private String fileSize;
	
	public String getUploadSessionId() {
		return uploadSessionId;
	}
	public void setUploadSessionId(String uploadSessionId) {
		this.uploadSessionId = uploadSessionId;
	}
	public String getFileSize() {
		return fileSize;
	}
	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}
}
