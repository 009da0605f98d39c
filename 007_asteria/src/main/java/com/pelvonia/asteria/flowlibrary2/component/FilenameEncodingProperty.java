/*
 * Stores a character-encoding name as a string property whose default comes from a Charset.
 * getCharset converts it back and turns the JISAutoDetect name, or any name Charset.forName
 * rejects, into a PropertyException built from message 2102 with the property name and the value.
 */
package com.pelvonia.asteria.flowlibrary2.component;

import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;

import java.nio.charset.Charset;

public class FilenameEncodingProperty extends StringProperty {

	@SuppressWarnings("deprecation")
	public FilenameEncodingProperty(String name, boolean required, boolean mapable, Charset defaultValue) {
		super(name, required, mapable, defaultValue.toString());
	}

	public Charset getCharset() throws PropertyException {
		String encoding = strValue();
		
		if ("JISAutoDetect".equals(encoding)) {
			throw createPropertyException(encoding);
		}
		try {
			return Charset.forName(encoding);
			
		} catch (Exception e) {
			throw createPropertyException(encoding);
		}
	}

	private PropertyException createPropertyException(String encoding) {
		String msg = ExecuteInfo.getInstance().
			getMessage(2102, getName(), encoding);
		return new PropertyException(msg);
	}

}
