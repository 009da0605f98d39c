/*
 * Turns the SAX events of a definition document into Struct objects, collected in getStructList.
 * Only elements in the definition namespace take part. The state field tracks the nesting, a
 * shared Info holds the struct being built with its current property and param names, and a text
 * buffer gathers the element text that endElement stores as a value, a param or an array item.
 * Structs whose use value is not among the targets are skipped entirely.
 */
package com.pelvonia.asteria.definition;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds Structs. States go NONE to STRUCT, then VALUE for a plain property or
 * PROPERTY for param/array, then PARAM or ARRAY. Each end tag of a definition element steps back
 * one level.
 */
class DefinitionHandler extends DefaultHandler {

	private static final int STATE_NONE           = 0;
	private static final int STATE_STRUCT         = 1;
	private static final int STATE_PROPERTY       = 2;
	private static final int STATE_VALUE          = 3;
	private static final int STATE_PARAM          = 4;
	private static final int STATE_ARRAY          = 5;
	
	private Info _info = null;
	
	/**
	 * Cleared at every start tag in the definition namespace, so it holds only text that follows
	 * the most recently opened element.
	 */
	private StringBuilder _buf = new StringBuilder();
	
	private int _state = STATE_NONE;

	/**
	 * Must not be null; an empty list keeps every struct.
	 */
	private List<String> _targetList = null;
	
	private StructFactory _factory = null;
	
	private ArrayList<Struct> _structList = new ArrayList<Struct>();


	public DefinitionHandler(List<String> list, StructFactory factory) {
		_targetList = list;
		_factory = factory;
	}

	public ArrayList<Struct> getStructList() {
		return _structList;
	}
	
	public void startElement(
		String namespaceURI,
		String localName,
		String qName,
		Attributes atts)
		throws SAXException {
			
			if (!Constant.NSURI.equals(namespaceURI)) {
				return;
			}
			_buf.setLength(0);

			switch (Constant.getElementIndex(localName)) {
				case Constant.IDX_STRUCT:
					processStruct(
						atts.getValue(Constant.A_USE),
						atts.getValue(Constant.A_TYPE),
						atts.getValue(Constant.A_NAME));
					break;
				case Constant.IDX_PROPERTY:
					processProperty(atts.getValue( Constant.A_TYPE), atts.getValue( Constant.A_NAME ) );
					break;
				case Constant.IDX_PARAM:
					processParam( atts.getValue( Constant.A_NAME ) );
					break;
				case Constant.IDX_ARRAY:
					processArray();
					break;
				default:
			}
		}

	private void processStruct(String use, String type, String name) throws SAXException {
		if (type == null) {
			throw new ParseException(ParseException.ATTRIBUTE_NOT_FOUND, Constant.A_TYPE);
		}
		if (name == null) {
			throw new ParseException(ParseException.ATTRIBUTE_NOT_FOUND, Constant.A_NAME);
		}
		// When targets are set, a struct whose use value is missing from them leaves the state at
		// NONE, so its properties, params and arrays are ignored and its end tag adds nothing.
		// With targets [a], use="b" is skipped and use="a" is kept.
		if ( _targetList.size() > 0 && ! _targetList.contains(use)) {
			_state = STATE_NONE;
		} else {
			// The factory picks the Struct class from the type attribute; name and use are set
			// before any property arrives.
			Struct s = _factory.newInstance(type);
			s.setName( name );
			s.setUse( use );
			_info = new Info( s );
			_state = STATE_STRUCT;
		}
	}

	private void processProperty(String type, String name) throws SAXException {
		if (name == null) {
			throw new ParseException(ParseException.ATTRIBUTE_NOT_FOUND, Constant.A_NAME);
		}
		// A property counts only directly inside a kept struct and is ignored in any other state,
		// though a missing name still throws.
		if ( _state == STATE_STRUCT ) {
			_info.propertyName = name;
			switch ( Constant.getTypeIndex( type ) ) {
				case Constant.IDX_PROPERTY :
					_state = STATE_VALUE;
					break;
				case Constant.IDX_PARAM :
				case Constant.IDX_ARRAY :
					_state = STATE_PROPERTY;
					break;
				default :
					throw new IllegalStateException();
			}
		}
	}

	private void processParam( String name ) throws SAXException {
		if ( name == null ) {
			throw new ParseException(ParseException.ATTRIBUTE_NOT_FOUND, Constant.A_NAME);
		}
		// Accepted inside a property of type param or array, since both types set STATE_PROPERTY;
		// anywhere else the tag is ignored.
		if ( _state == STATE_PROPERTY ) {
			_info.paramName = name;
			_state = STATE_PARAM;
		}
	}

	private void processArray() throws SAXException {
		// Same rule as Param: an Array counts only right inside a param- or array-typed property.
		if ( _state == STATE_PROPERTY ) {
			_state = STATE_ARRAY;
		}
	}
	
	public void characters(char[] ch, int start, int length)
		throws SAXException {
			
			switch ( _state ) {
				case STATE_VALUE :
				case STATE_PARAM :
				case STATE_ARRAY :
					// SAX may split one text node over several calls, so text is appended.
					// Whitespace between the child elements of a struct or of a param/array
					// property is not collected, because those states are not listed here.
					_buf.append( new String( ch, start, length ) );
					break;
			}
		}
		
	private String getText( String value ) {
		// The struct decides per property whether to decrypt, and decryption applies to the whole
		// collected text.
		if ( _info.struct.isEncrypt( _info.propertyName ) ) {
			return _info.struct.getDecryptText( value );
		}
		return value; 
	}
	
	public void endElement(
		String namespaceURI,
		String localName,
		String qName) 
		throws SAXException {
			// Elements outside the definition namespace and unknown elements end nothing.
			if (!Constant.NSURI.equals(namespaceURI)) {
				return;
			}
			switch (Constant.getElementIndex(localName)) {
				case Constant.IDX_STRUCT:
				case Constant.IDX_PROPERTY:
				case Constant.IDX_PARAM:
				case Constant.IDX_ARRAY:
					break;
				default:
					return;
			}
			// Empty text stores nothing, so <Property name="x"/> leaves the property unset.
			if ( _buf.length() > 0 ) {
				
				// Trace: <Property name="host">db1</Property> gives setValue("host", "db1");
				// inside a param-typed property, <Param name="k">v</Param> gives
				// addParam(property, "k", "v"). When that property then ends, the leftover text
				// from its last child is ignored, because STATE_PROPERTY has no case here.
				switch ( _state ) {
					case STATE_VALUE :
						_info.struct.setValue(
										_info.propertyName,
										getText( _buf.toString() ) );
						break;
					case STATE_PARAM :
						_info.struct.addParam(
										_info.propertyName,
										_info.paramName,
										getText( _buf.toString() ) );
						break;
					case STATE_ARRAY :
						_info.struct.addArray(
										_info.propertyName,
										getText( _buf.toString() ) );
						break;
				}
			}
			
			// Steps back one level. The end of a struct is the only point where a finished struct
			// joins the result list, and NONE stays NONE, so skipped structs end without effect.
			switch ( _state ) {
				case STATE_STRUCT :
					_structList.add( _info.struct );
					_info = null;
					_state = STATE_NONE;
					break;
				case STATE_PROPERTY :
				case STATE_VALUE :
					_state = STATE_STRUCT;
					break;
				case STATE_PARAM :
				case STATE_ARRAY :
					_state = STATE_PROPERTY;
					break;
			}
		}

	/**
	 * Working data for the struct currently open; paramName is overwritten by each Param.
	 */
	private static class Info {
		
		public Struct struct = null;
		public String propertyName = null;
		public String paramName = null;
		
		public Info(Struct struct) {
			this.struct = struct;
		}
	}
}
