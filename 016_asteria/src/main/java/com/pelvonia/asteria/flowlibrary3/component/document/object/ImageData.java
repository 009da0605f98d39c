/*
 * Pairs a file name with its file data, both kept as strings that start empty and are stored and
 * returned unchanged.
 */
package com.pelvonia.asteria.flowlibrary3.component.document.object;

public class ImageData
{
	private String filename = "";
	private String filedata = "";
	
	public ImageData() { }
	
	public void setFileName(String value)
	{
		this.filename = value;
	}
	
	public void setFileData(String value)
	{
		this.filedata = value;
	}
	
	public String getFileName()
	{
		return this.filename;
	}
	
	public String getFileData()
	{
		return this.filedata;
	}
}
