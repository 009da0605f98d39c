/*
 * Resolves XPath function names for XSLT. When a name has no first part, it returns new objects
 * for the nine XSLT-specific functions, such as document and key. Any other name is passed to the
 * wrapped provider when one is given. The functions that need the process context, such as
 * document, key and format-number, share the context passed to the constructor. isAvailable must
 * list the same nine names that getFunction builds.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.xpath.Function;
import com.pelvonia.ipex.xpath.FunctionProvider;
import com.pelvonia.ipex.xpath.Name;

class XSLTFunctionProvider implements FunctionProvider {
	private ProcessContext	_context;
	/**
	 * Fallback provider for all names this class does not handle itself; it may be null.
	 */
	private FunctionProvider _functionProvider;
	
	public XSLTFunctionProvider(ProcessContext context, FunctionProvider functionProvider) {
		_context = context;
		_functionProvider = functionProvider;
	}
	
	/**
	 * Returns a fresh function object on each call, or null if neither this class nor the fallback
	 * knows the name. Only a name whose first part is null is matched against the XSLT functions.
	 * Any other name goes straight to the fallback.
	 */
	public Function getFunction(Name name) {
		Function function = null;
		
		if (name.first == null) {
			String	strLocalName = (String)name.second;
			// Switching on the first character limits the string comparisons to the candidates
			// that share it. A name whose first part is null and whose local name is empty throws
			// StringIndexOutOfBoundsException here.
			switch (strLocalName.charAt(0)) {
			case 'c' :
				if(strLocalName.compareTo("current") == 0)
					function = new FunctionCurrent();
				break;
			case 'd' :
				if(strLocalName.compareTo("document") == 0)
					function = new FunctionDocument(_context);
				break;
			case 'e' :
				if(strLocalName.compareTo("element-available") == 0)
					function = new FunctionElementAvailable(_context);
				break;
			case 'f' :
				if (strLocalName.compareTo("function-available") == 0)
					function = new FunctionFunctionAvailable(_context);
				else if(strLocalName.compareTo("format-number") == 0)
					function = new FunctionFormatNumber(_context);
				break;
			case 'g' :
				if (strLocalName.compareTo("generate-id") == 0)
					function = new FunctionGenerateId();
				break;
			case 'k' :
				if (strLocalName.compareTo("key") == 0)
					function = new FunctionKey(_context);
				break;
			case 's' :
				if (strLocalName.compareTo("system-property") == 0)
					function = new FunctionSystemProperty();
				break;
			case 'u' :
				if (strLocalName.compareTo("unparsed-entity-uri") == 0)
					function = new FunctionUnparsedEntityUri();
				break;
			}
		}
		
		// Reached for prefixed names and for unprefixed names that match none of the nine. With no
		// fallback provider, the result stays null.
		if (function == null && _functionProvider != null)
			function = _functionProvider.getFunction(name);
		
		return function;
	}
	
	/**
	 * Answers true for the same nine unprefixed names that getFunction builds, without creating
	 * any function objects. For all other names, it asks the fallback provider, if there is one.
	 */
	public boolean isAvailable(Name name) {
		boolean	bAvailable = false;
		
		if (name.first == null) {
			String	strLocalName = (String)name.second;
			
			bAvailable =
				strLocalName.compareTo("document") == 0 ||
				strLocalName.compareTo("key") == 0 ||
				strLocalName.compareTo("format-number") == 0 ||
				strLocalName.compareTo("current") == 0 ||
				strLocalName.compareTo("unparsed-entity-uri") == 0 ||
				strLocalName.compareTo("generate-id") == 0 ||
				strLocalName.compareTo("system-property") == 0 ||
				strLocalName.compareTo("element-available") == 0 ||
				strLocalName.compareTo("function-available") == 0;
		}
		
		if (!bAvailable && _functionProvider != null)
			bAvailable = _functionProvider.isAvailable(name);
		
		return bAvailable;
	}
}
