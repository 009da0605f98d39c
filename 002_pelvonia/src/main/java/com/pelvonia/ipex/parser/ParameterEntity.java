/*
 * Stores one parameter entity: an internal one with its literal text, or an external one with
 * public id, system id and base URI. getStream opens the text; external text goes through the
 * entity resolver first and then falls back to a URL. getContent copies the text into a caller's
 * buffer. For an external entity, getContentExternal first checks the source with a nested parser,
 * then reads it again from the start, drops a leading XML declaration, and caches the result so
 * later calls reuse it.
 */
package com.pelvonia.ipex.parser;

import com.pelvonia.ipex.stream.InputStream;
import com.pelvonia.ipex.stream.InputStreamByString;
import com.pelvonia.ipex.stream.InputStreamByURL;

import java.io.File;
import java.io.IOException;

public class ParameterEntity {
	public static final short TYPE_INTERNAL = 1;
	public static final short TYPE_EXTERNAL = 2;

	private short _type;

	private String _strName;
	private String _strData;
	private String _strPublicId;
	private String _strSystemId;
	private String _strBaseURI;

	private int _nLine;
	private int _nValueLine;

	private StringBuffer _strContent;
	/**
	 * Set only after a successful load into _strContent. From then on getStream and
	 * getContentExternal serve the cached text and do not reopen the source.
	 */
	private boolean _bLoadContent;

	public ParameterEntity(String strName, String strData, int nLine, int nValueLine) {
		_type = TYPE_INTERNAL;
		_strName = strName;
		_strData = strData;
		_bLoadContent = false;
		_nLine = nLine;
		_nValueLine = nValueLine;
		_strContent = new StringBuffer();
	}

	public ParameterEntity(String strName, String strPublicId, String strSystemId, String strBaseURI, int nLine) {
		_type = TYPE_EXTERNAL;
		_strName = strName;
		_strPublicId = strPublicId;
		_strSystemId = strSystemId;
		_strBaseURI = strBaseURI;
		_bLoadContent = false;
		_nLine = nLine;
		_nValueLine = 0;
		_strContent = new StringBuffer();
	}

	public short getType() {
		return _type;
	}

	public String getName() {
		return _strName;
	}

	public String getData() {
		return _strData;
	}

	public String getPublicId() {
		return _strPublicId;
	}

	public String getSystemId() {
		return _strSystemId;
	}

	public int getLine() {
		return _nLine;
	}

	public int getValueLine() {
		return _nValueLine;
	}

	public InputStream getStream(EntityResolver entityResolver) {
		InputStream stream = null;
		if (_type == TYPE_INTERNAL) {
			stream = new InputStreamByString(_strData,false);
		} else if (_type == TYPE_EXTERNAL) {
			if (_bLoadContent == true) {
				stream = new InputStreamByString(_strContent.substring(0),false);
			} else {
				if (entityResolver != null) {
					stream = entityResolver.resolveEntity(_strPublicId, _strSystemId, _strBaseURI);
				}

				// Reached when there is no resolver or it returned null. The system id is resolved
				// against the base URI, or against the working directory as a file URL when the
				// base URI is null or empty; with a base URI but no system id, the base URI itself
				// is opened.
				if (stream == null) {
					try {
						if (_strBaseURI == null || _strBaseURI.length() == 0) {
							stream = new InputStreamByURL(_strSystemId,
								new File(System.getProperty("user.dir")).toURI().toURL().toString());
						}
						else {
							if (_strSystemId == null || _strSystemId.length() == 0) {
								stream = new InputStreamByURL(_strBaseURI);
							} else {
								stream = new InputStreamByURL(_strSystemId, _strBaseURI);
							}
						}
					} catch (IOException e) {
						// nothing to do
						stream = null;
					} catch (IllegalArgumentException e) {
						// nothing to do
						stream = null;
					}
				}
			}
		}
		// Null means the source could not be opened; getContentExternal reports that as error 36
		// and returns false.
		return stream;
	}

	public boolean getContent(Parser parser, StringBuffer strContent) {
		if (getType() == TYPE_INTERNAL) {
			strContent.replace(0, strContent.length(), _strData);
		} else if (getType() == TYPE_EXTERNAL) {
			if (getContentExternal(parser, strContent) == false) return false;
		} else {
			return false;
		}

		return true;
	}

	private boolean getContentExternal(Parser parser, StringBuffer strContent){
		if (_bLoadContent == false) {
			InputStream stream = getStream(parser.getEntityResolver());
			if (stream == null) {
				parser.error((short) 36);
				return false;
			}

			DefaultDocumentHandler dh = new DefaultDocumentHandler();
			// The nested parser checks the external text before anything is cached. If it fails,
			// false is returned with _bLoadContent still false, so a later call tries again.
			Parser _parser = new Parser((short) 6, stream, dh, parser.getErrorHandler(), parser.getEntityResolver(), 0, 0, parser);
			if (_parser.parse() == false) return false;

			// Rewinds because the check parse has consumed the stream; the raw characters are
			// copied on a second pass.
			stream.seekBegin();

			boolean bSkip = false;
			boolean bXmlDeclCheck = false;
			while (stream.isEof() == false) {
				char c = stream.getChar();

				if (bSkip == true) {
					if (c == '>') {
						bSkip = false;
					}
					continue;
				} else {
					_strContent.append(c);

					// The check runs once, when exactly five characters are buffered. If they
					// spell "<?xml", they are dropped and bSkip discards input through the next
					// '>', which removes the declaration from the cached text.
					if (bXmlDeclCheck == false && _strContent.length() == "<?xml".length()) {
						bXmlDeclCheck = true;

						if (_strContent.substring(0).equals("<?xml")) {
							_strContent.setLength(0);
							bSkip = true;
						}
					}
				}
			}

			_bLoadContent = true;
		}

		strContent.replace(0, strContent.length(), _strContent.substring(0));

		return true;
	}
}
