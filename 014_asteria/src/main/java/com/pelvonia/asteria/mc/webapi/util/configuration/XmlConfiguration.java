/*
 * Base for configuration files held as a DOM Document: the read variants load the file through
 * ResourceManager into _document, createNewDocument or setDocument replace it, subclasses edit it
 * via getDocument, and write saves it back to the deploy file. Failures surface as
 * ConfigurationException codes 5001 (not found), 5003 (read failure) and 5002 (write failure).
 */
package com.pelvonia.asteria.mc.webapi.util.configuration;

import com.pelvonia.asteria.iframework.res.ResourceException;
import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.mc.webapi.ConfigurationConst;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.io.IOException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;

/**
 * 设置ファイルの読み込み、データの更新が実装したXML设置ファイルのスーパークラス.
 * 
 */
public abstract class XmlConfiguration implements ConfigurationConst {

	private DOMUtil _domUtil = DOMUtil.newInstance();

	private String _filename = null;

	private Document _document = null;

	/**
	 * 构造器.
	 * 
	 * @param filename
	 *            设置文件名
	 */
	public XmlConfiguration(String filename) {
		_filename = filename;
	}

	/**
	 * 配置ファイルを読み込み.
	 * 
	 * @throws ConfigurationException
	 *             ファイル読み込みエラー
	 */
	protected void read() throws ConfigurationException {
		// Loads with no entity resolver and no entity expansion, leaving this instance's DOMUtil
		// settings untouched.
		readDocument(null, false);
	}

	
	protected void read(EntityResolver resolver, boolean expandEntityReference) throws ConfigurationException {
		// The resolver and flag are also stored on this instance's DOMUtil, which subclasses reach
		// through getDomUtil.
		_domUtil.setEntityResolver(resolver);
		_domUtil.setExpandEntityReferences(expandEntityReference);
		readDocument(resolver, expandEntityReference);
	}

	/** Loads the file through the resource manager with the given entity resolver and expansion setting. */
	private void readDocument(EntityResolver resolver, boolean expandEntityReference) throws ConfigurationException {
		try {
			_document = ResourceManager.getInstance().getResourceDocumentByFileName(_filename, resolver, expandEntityReference);
		} catch (ResourceNotFoundException e) {
			// Caught before the general ResourceException so that a missing file maps to 5001,
			// while any other load failure maps to 5003.
			throw new ConfigurationException(5001, getFileName(), e);
		} catch (ResourceException e) {
			// 设置ファイルの読み込みに失敗しました(e)
			throw new ConfigurationException(5003, getFileName(), e);
		}
	}
	
	/**
	 * 配置文件的参照，不能存在处错误后的处理方式 <br>
	 * 配置文件存在的场合，进行文件的参照<br>
	 * 设定配置文件为新构造的DOM对象
	 * @param fileExistAfterInstall 配置文件必须是存在的，如果不存在进行报错
	 * @throws ConfigurationException  报错
	 * 
	 */
	protected void read(boolean fileExistAfterInstall) throws ConfigurationException {
		try {
			read();
		} catch (ConfigurationException ex) {
			// 配置文件必须是存在的，如果不存在进行报错
			if (fileExistAfterInstall) {
				// Both 5001 and 5003 from read() are reported here as 5001, without the original
				// cause.
				throw new ConfigurationException(
						5001, getFileName());
			}
			// 配置文件不存在，设定为新构造的DOM对象
			createNewDocument();
		}
	}

	/**
	 * 构造Docuemnt.
	 * 
	 */
	protected void createNewDocument() {
		// Replaces any loaded content with an empty document built by this instance's DOMUtil.
		_document = _domUtil.createDocument();
	}

	/**
	 * 配置ファイルを保存.
	 * 
	 * @throws ConfigurationException
	 *             ファイル保存エラー
	 */
	protected synchronized void write() throws ConfigurationException {
		// Nothing is written while no document has been read, created or set.
		if (_document != null) {
			try {
				ResourceManager.getInstance().writeToDeployFileByFileName(_filename,_document);
			} catch (IOException e) {
				throw new ConfigurationException(5002,getFileName(), e);
			}
		}
	}
	
	public String getFileName() {
		return _filename;
	}

	/**
	 * 获取Document.
	 * 
	 */
	protected Document getDocument() {
		return _document;
	}

	/**
	 * 设定Document.
	 * 
	 */
	protected void setDocument(Document document) {
		_document = document;
	}

	protected DOMUtil getDomUtil() {
		return _domUtil;
	}

}
