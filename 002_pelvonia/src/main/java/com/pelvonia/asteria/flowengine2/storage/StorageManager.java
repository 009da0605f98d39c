/*
 * Declares the storage operations for a user's projects and files: loading and saving project DOM
 * documents by ProjectId or filename, listing, reading and deleting XFP entries, and reading,
 * writing and deleting raw byte files. Every method except getUser can throw IOException.
 */
package com.pelvonia.asteria.flowengine2.storage;

import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.flow.XFPInfo;
import com.pelvonia.asteria.security.aac.User;

import java.io.IOException;

import org.w3c.dom.Document;

public interface StorageManager {
	public User getUser();
	public Document loadProject(ProjectId id) throws IOException;
	public void saveProject(ProjectId id, Document doc) throws IOException;
	public void saveProject(ProjectId id, Document doc, String flowname) throws IOException;
	public void saveConvertedProject(ProjectId id, Document doc) throws IOException;
	public void saveProject(String filename, Document doc) throws IOException;
	public XFPInfo[] getXFPList() throws IOException;
	public byte[] getXFP(String filename) throws IOException;
	/**
	 * Returns a boolean, so callers must check the result as well as handle IOException.
	 */
	public boolean deleteXFP(String filename) throws IOException;
	
	public byte[] loadFile(String filename) throws IOException;
	public void saveFile(String filename, byte[] data) throws IOException;
	public boolean deleteFile(String filename) throws IOException;
}
