/*
 * Holds a component's settings for the SDK wizard, seeded from an existing Component: its
 * PassStream flag, its Source text (handed to parseSource), one PropertyBuilder per row of its
 * UserProperties category, and the stream type of its default output connector. The input-side
 * fields are not read from the component and keep their initial values. Wizard pages read the
 * fields through the getters and store edits through the setters. The Str getters give text forms
 * of the same values.
 */
package com.pelvonia.asteria.flowbuilder2.sdk.component;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.sdk.BaseObjectBuilder;
import com.pelvonia.asteria.flowbuilder2.sdk.PropertyBuilder;
import com.pelvonia.asteria.flowbuilder2.sdk.SDKUtil;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.gui.property.Property;

public class ComponentBuilder extends BaseObjectBuilder
{
	/**
	 * The format fields are int masks, built by StreamSelectPanel with bitwise OR. Both input and
	 * output start from 511.
	 */
	private int _acceptInputStreamFormat = 511;
	
	private int _inputStreamDefault = 0;
	
	/**
	 * A value of -1 stands for an unbounded count, as getAcceptInputCountStr shows.
	 */
	private int _acceptInputCount = 1;
	
	private boolean _bStreamPassThrough = false;
	
	private int _acceptOutputStreamFormat = 511;
	
	private int _outputStreamDefault = 0;
	
	
	public ComponentBuilder(Component c) {
		Property prop = c.getProperty("PassStream");
		if(prop != null) {
			String s = prop.getValueAsString();
			// Boolean.valueOf is true only for "true" in any letter case; any other text, or null,
			// gives false.
			_bStreamPassThrough = Boolean.valueOf(s).booleanValue();
		}
		
		prop = c.getProperty("Source");
		if(prop != null) {
			String s = prop.getValueAsString();
			parseSource(s);
		}
		
		CategoryProperty catProp = (CategoryProperty)c.getAdditionalProperty("UserProperties");
		if(catProp != null) {
			for(int i=0;i<catProp.getRowCount();i++) {
				CategoryItem item = catProp.getItem(i);
				PropertyBuilder pb = new PropertyBuilder();
				pb.setName((String)item.getValue("Name"));
				pb.setType(SDKUtil.valueTypeToPropertyType((String)item.getValue("Type")));
				pb.setDefaultValue((String)item.getValue("Default"));
				addProperty(pb);
			}
		}
		
		// Both the accepted output format and the output default are replaced by the connector's
		// single stream type. The default output connector must exist and be a
		// ComponentOutputConnector.
		StreamDefinition sd = ((ComponentOutputConnector)c.getDefaultOutputConnector()).getStreamDefinition();
		_acceptOutputStreamFormat = sd.getStreamType();
		_outputStreamDefault = sd.getStreamType();
		
	}
	
	

	public int getAcceptInputStreamFormat() {
		return _acceptInputStreamFormat;
	}
	public void setAcceptInputStreamFormat(int n) {
		_acceptInputStreamFormat = n;
	}
	public String getAcceptInputStreamStr() {
		return StreamType.toString(_acceptInputStreamFormat, ";");
	}

	public int getInputStreamDefault() {
		return _inputStreamDefault;
	}
	public void setInputStreamDefault(int n) {
		_inputStreamDefault = n;
	}
	public String getInputStreamDefaultStr() {
		return getStreamDefaultStr(_inputStreamDefault);
	}
	
	public int getAcceptInputCount() {
		return _acceptInputCount;
	}
	public void setAcceptInputCount(int n) {
		_acceptInputCount = n;
	}
	public String getAcceptInputCountStr() {
		// For example, 3 gives "3" and -1 gives "unbounded".
		return _acceptInputCount == -1 ? "unbounded" : Integer.toString(_acceptInputCount);
	}

	public boolean isStreamPassThrough() {
		return _bStreamPassThrough;
	}
	public void setStreamPassThrough(boolean b) {
		_bStreamPassThrough = b;
	}
	
	public int getAcceptOutputStreamFormat() {
		return _acceptOutputStreamFormat;
	}
	public void setAcceptOutputStreamFormat(int n) {
		_acceptOutputStreamFormat = n;
	}
	public String getAcceptOutputStreamStr() {
		return StreamType.toString(_acceptOutputStreamFormat, ";");
	}

	public int getOutputStreamDefault() {
		return _outputStreamDefault;
	}
	public void setOutputStreamDefault(int n) {
		_outputStreamDefault = n;
	}
	public String getOutputStreamDefaultStr() {
		return getStreamDefaultStr(_outputStreamDefault);
	}
	
	/**
	 * Zero goes through toStringArray and yields its first name, or an empty string when that
	 * array is empty. Any other value goes through StreamType.toString.
	 */
	private String getStreamDefaultStr(int n) {
		if(n == 0) {
			String[] array = StreamType.toStringArray(n);
			return array.length == 0 ? "" : array[0];
		} else {
			return StreamType.toString(n);
		}
	}
}
