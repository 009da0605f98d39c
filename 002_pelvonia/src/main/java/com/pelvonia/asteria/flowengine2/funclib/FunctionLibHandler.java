/*
 * SAX handler that reads a function library file and builds a FunctionLibInfo from it. The first
 * element must be FunctionLib in the flowengine namespace with a name attribute, or parsing fails
 * with message 2501. With bFuncName false, parsing stops right after the root; otherwise the names
 * of all Function elements in that namespace are added to the result.
 */
package com.pelvonia.asteria.flowengine2.funclib;

import com.pelvonia.asteria.flowengine2.resource.CompileInfo;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperConstants;
import com.pelvonia.asteria.util.xml.SAXParseBreakException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FunctionLibHandler extends DefaultHandler implements MapperConstants {

	private boolean _bFuncName;
	private boolean _bFirst = true;
	private String _filepath;
	private FunctionLibInfo _result = null;
	
	public FunctionLibHandler(String filepath, boolean bFuncName) {
		_filepath = filepath;
		_bFuncName = bFuncName;
	}
	
	public FunctionLibInfo getFunctionLibInfo() {
		return _result;
	}
	
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Only the first element reaches this check, because _bFirst is cleared once a valid root
		// is accepted.
		if (_bFirst) {
			if ("http://www.pelvonia.com/asteria/flowengine".equals(namespaceURI)
				&& "FunctionLib".equals(localName)) {
				String name = atts.getValue("name");
				if (name != null) {
					_result = new FunctionLibInfo(_filepath, name);
					if (_bFuncName) {
						_bFirst = false;
					} else {
						// _result is already set before the break is thrown, so getFunctionLibInfo
						// still returns the library name.
						throw new SAXParseBreakException();
					}
					return;
				}
			}
			String msg = CompileInfo.getInstance().getMessage(2501, _filepath);
			throw new SAXException(msg);
		}
		// Function elements match at any depth, and those without a name attribute are skipped.
		if ("http://www.pelvonia.com/asteria/flowengine".equals(namespaceURI)
			&& "Function".equals(localName)) {
			String name = atts.getValue("name");
			if (name != null) {
				_result.addFunctionName(name);
			}
		}
	}

}
