/*
 * Gathers from a Component the settings used to generate its SDK source: the pass-through flag,
 * the parsed Source property, one PropertyBuilder per user property row, and the output stream
 * type of the default output connector. The constructor reads the component once, and after that
 * the fields change only through the setters. The Str getters turn the int stream flags into text
 * through StreamType. Input stream settings are never read from the component and keep their
 * initial values until they are set.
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

public class ComponentBuilder extends BaseObjectBuilder {	
	/**
	 * Stream formats are bit sets, where 1023 sets all ten stream bits and a default of 0 means
	 * none chosen.
	 */
	private int _acceptInputStreamFormat = 1023;
	private int _inputStreamDefault = 0;
	/**
	 * A value of -1 means no upper limit and is shown as "unbounded".
	 */
	private int _acceptInputCount = 1;
	
	private boolean _bStreamPassThrough = false;
	
	private int _acceptOutputStreamFormat = 1023;
	private int _outputStreamDefault = 0;
	
	public ComponentBuilder(Component component) {
		// set _bStreamPassThrough
		Property prop = component.getProperty("StreamPassThrough");
		if ( prop != null ) {
			// Boolean.valueOf is true only for "true" in any letter case, so any other text leaves
			// the flag false.
			_bStreamPassThrough = Boolean.valueOf(prop.getValueAsString()).booleanValue();
		}
		
		// parse the component source
		prop = component.getProperty("Source");
		if ( prop != null ) {
			parseSource(prop.getValueAsString());
		}
		
		// set user properties
		CategoryProperty catProp = (CategoryProperty) component.getAdditionalProperty("UserProperties");
		// Each row of the category table becomes one property, with its Value type name mapped to
		// a property type, so a decimal column becomes int.
		if ( catProp != null ) {
			for ( int i = 0; i < catProp.getRowCount(); i++ ) {
				CategoryItem item = catProp.getItem(i);
				
				PropertyBuilder pb = new PropertyBuilder();
				pb.setName((String) item.getValue("Name"));
				pb.setType(SDKUtil.valueTypeToPropertyType((String) item.getValue("Type")));
				pb.setDefaultValue((String) item.getValue("Default"));
				
				addProperty(pb);
			}
		}
		
		// Both output fields take the connector's stream type, replacing the 1023 and 0
		// initializers. The cast requires the default output connector to be a
		// ComponentOutputConnector.
		StreamDefinition sd = ((ComponentOutputConnector) component.getDefaultOutputConnector()).getStreamDefinition();
		_acceptOutputStreamFormat = sd.getStreamType();
		_outputStreamDefault = sd.getStreamType();
	}
	
	public int getAcceptInputStreamFormat() {
		return _acceptInputStreamFormat;
	}
	public void setAcceptInputStreamFormat(int format) {
		_acceptInputStreamFormat = format;
	}
	
	public String getAcceptInputStreamStr() {
		// The names of all set bits are joined with ";".
		return StreamType.toString(_acceptInputStreamFormat, ";");
	}
	
	
	public int getInputStreamDefault() {
		return _inputStreamDefault;
	}
	public void setInputStreamDefault(int streamDefault) {
		_inputStreamDefault = streamDefault;
	}
	
	public String getInputStreamDefaultStr() {
		return getStreamDefaultStr(_inputStreamDefault);
	}
	
	
	public int getAcceptInputCount() {
		return _acceptInputCount;
	}
	public void setAcceptInputCount(int count) {
		_acceptInputCount = count;
	}
	
	public String getAcceptInputCountStr() {
		return _acceptInputCount == -1 ? "unbounded" : Integer.toString(_acceptInputCount);
	}
	
	
	public boolean isStreamPassThrough() {
		return _bStreamPassThrough;
	}
	public void setStreamPassThrough(boolean streamPassThrough) {
		_bStreamPassThrough = streamPassThrough;
	}
	
	
	public int getAcceptOutputStreamFormat() {
		return _acceptOutputStreamFormat;
	}
	public void setAcceptOutputStreamFormat(int format) {
		_acceptOutputStreamFormat = format;
	}
	
	public String getAcceptOutputStreamStr() {
		return StreamType.toString(_acceptOutputStreamFormat, ";");
	}
	
	
	public int getOutputStreamDefault() {
		return _outputStreamDefault;
	}
	public void setOutputStreamDefault(int streamDefault) {
		_outputStreamDefault = streamDefault;
	}
	
	public String getOutputStreamDefaultStr() {
		return getStreamDefaultStr(_outputStreamDefault);
	}
	
	private String getStreamDefaultStr(int streamDefault) {
		// A zero default takes the first name StreamType gives for 0, or an empty string if it
		// gives none, while any other value goes through StreamType.toString.
		if ( streamDefault == 0 ) {
			String[] array = StreamType.toStringArray(streamDefault);
			return array.length == 0 ? "" : array[0];
		}
		else {
			return StreamType.toString(streamDefault);
		}
	}
}
