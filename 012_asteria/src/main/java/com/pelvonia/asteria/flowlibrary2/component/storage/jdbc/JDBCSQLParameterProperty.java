/*
 * Holds the named parameters of a JDBC SQL call, which compile parses one XML element at a time
 * into a map of Entry records (direction, SQL type, value and optional Velocity macro). At run
 * time init supplies the ExecuteContext, and getParameterValue formats each macro once into its
 * stored Value. resetMacro clears those once-only flags, so the next read formats again. At most
 * one parameter may be an output result set, and getResultSetParameterName returns its name.
 * assign deep-copies another property's entries, whereas clone puts the same Entry objects into
 * the new map.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage.jdbc;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.macro.PropertyMacro;
import com.pelvonia.asteria.flowlibrary2.property.macro.PropertyMacroByVelocity;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class JDBCSQLParameterProperty extends CategoryProperty {
	private static final String _A_NAME = "Name";
	private static final String _A_IO = "InOut";
	private static final String _A_TYPE = "Type";
	private static final String _A_DEFAULT = "Default";
	private static final String _A_MACRO = "macro";
	
	public static final int IO_IN = 1;
	public static final int IO_OUT = 2;
	public static final int IO_INOUT = 3;
	
	/**
	 * Stays null until init is called; while it is null, macros are not applied and stored values
	 * are returned as they are.
	 */
	protected ExecuteContext _context = null;
	private Map _map = new HashMap();
	private String _resultSetParameter = null;
	
	public JDBCSQLParameterProperty(String name) {
		super(name);
	}

	public void init(ExecuteContext context) {
		_context = context;
	}

	private Entry getEntry(String name) {
		return (Entry)_map.get(name);
	}

	public Value getValue(String name) {
		return getParameterValue(name);
	}

	/**
	 * An unknown name makes getEntry return null, so this method and getParameterIO throw
	 * NullPointerException.
	 */
	public int getParameterType(String parameterName) {
        Entry entry = getEntry(parameterName);
		return entry.type;
	}

	public int getParameterIO(String parameterName) {
        Entry entry = getEntry(parameterName);
		return entry.io;
	}

	public Value getParameterValue(String name) {
		Entry entry = getEntry(name);
		if (entry == null) return null;

        Value returnValue = entry.value;

		// The macro result is written into the entry's own Value, so every later caller sees it.
		// bSetMacro stops it from being formatted again until resetMacro runs.
		if (entry.macro != null && _context != null) {
            if (!entry.bSetMacro) {
    			String macroValue = entry.macro.format(_context);
                try { 
                    returnValue.setValue(returnValue.getType(), macroValue);
                } catch (ValueConvertException e) { 
                    // A macro result that cannot convert to the parameter's type is reported as
                    // warning 1004 and the value is set to null, instead of the call failing.
                    _context.warn(1004, _context.getCurrentComponent().getName(),entry.macro.getString(), macroValue);
                    returnValue.setNull();
                }
                
                entry.bSetMacro = true;
            }
			return returnValue;
        } else {
		    return returnValue;
        }
	}
	
	public boolean isNull() {
		return _map.size() == 0;
	}

	public Set keySet() {
		return _map.keySet();
	}
	
	public int size() {
		return _map.size();
	}
	
	public String getResultSetParameterName() {
		return _resultSetParameter;
	}
	
	public void compile(Element el) throws CompileException {
		String name = el.getAttribute(_A_NAME);
		String strIO = el.getAttribute(_A_IO);
		String strType = el.getAttribute(_A_TYPE);
		String defaultValue = el.getAttribute(_A_DEFAULT);
		Value value;
		int io, type;
		
		if (name.length() == 0)
			throw new CompileException(2039, name);
		
		// Direction keywords match case-insensitively, so "IN/OUT" gives IO_INOUT. Anything else,
		// including an empty attribute, is a compile error.
		if (strIO.equalsIgnoreCase("in"))
			io = IO_IN;
		else if (strIO.equalsIgnoreCase("out"))
			io = IO_OUT;
		else if (strIO.equalsIgnoreCase("in/out"))
			io = IO_INOUT;
		else
			throw new CompileException(2034, this.getName() + '.' + name, strIO);
		
		// Unlike the direction, the type name is matched case-sensitively. A result-set parameter
		// must be OUT and only one is allowed; it is stored with no value and type -10.
		if (strType.equals("RESULTSET")) {
			if (io != IO_OUT) 
				throw new CompileException(2034, this.getName() + '.' + name, strIO);
			
			if (_resultSetParameter != null)
				throw new CompileException(2301);
			
			_map.put(name, new Entry(null, io, -10));
			_resultSetParameter = name;
			
			return;
		}
		
		// A type that has no Value type mapping is rejected here.
		type = ColumnInfo.strToSQLType(strType);
		Value.Type vt = ColumnInfo.sqlTypeToValueType(type);
		if (vt == null)
			throw new CompileException(2034, this.getName() + '.' + name, strType);
		
		if (defaultValue.length() == 0) defaultValue = null;
			
		// マクロが設定されていればマクロ形式に
		PropertyMacroByVelocity velocity = null;
		// A non-empty macro attribute in the element's own namespace replaces the default value.
		// If the macro cannot be built, the exception is ignored and the default is kept.
		if (el.getAttributeNodeNS(el.getNamespaceURI(), _A_MACRO) != null) {
			try {
				String macroStr = el.getAttributeNS(el.getNamespaceURI(), _A_MACRO);
				if (macroStr != null && macroStr.length() > 0) {
					velocity = new PropertyMacroByVelocity(macroStr);
					defaultValue = null;
				}
			}
			catch (PropertyException ex) {}				
		}

		try {
			value = new Value(vt, defaultValue);
			_map.put(name, new Entry(value, io, type, velocity));
		}
		catch (ValueConvertException e) {
			// The default text must convert to the type; it is null when empty or when a macro
			// replaced it. If it does not convert, compilation fails and the error names the
			// parameter as property.parameter.
			throw new CompileException(2014, this.getName() + '.' + name, defaultValue);
		}
	}
	
	static class Entry implements Cloneable {
		public Value value;
		public PropertyMacro macro;
		public int io;
		public int type;
        public boolean bSetMacro = false;
		
		public Entry(Value value, int io, int type) {
			this.value = value;
			this.io = io;
			this.type = type;
		}

		public Entry(Value value, int io, int type, PropertyMacro macro) {
			this.value = value;
			this.io = io;
			this.type = type;
			this.macro = macro;
		}

		/**
		 * Copies the value but shares the macro, and leaves bSetMacro false, so the copied entry
		 * formats its macro afresh.
		 */
		public Entry(Entry entry) {
			io = entry.io;
			type = entry.type;
			value = entry.value == null ? null : new Value(entry.value);
			macro = entry.macro;
		}

		public Object clone() {
			try {
				Entry ret = (Entry)super.clone();
				// Unlike the copy constructor, clone rebuilds the macro from its string as the
				// same kind. If rebuilding throws, the clone keeps the macro reference it got from
				// super.clone.
				ret.value = value == null ? null : new Value(value);
				if (macro != null) {
					try {
						ret.macro = macro instanceof PropertyMacroByVelocity
							? new PropertyMacroByVelocity(macro.getString())
							: new PropertyMacro(macro.getString());
					}
					catch (PropertyException e) {}
				}
				return ret;
			}
			catch (CloneNotSupportedException e) {
				throw new IllegalStateException();
			}
		}
	}
	
    /**
     * After this, getParameterValue returns the stored value for that name without formatting.
     */
    public void clearMacro(String name) {
		if (_map != null) {
			Entry entry = (Entry) (_map.get(name));
			if (entry != null) entry.macro = null;
		}
    }

    public void resetMacro() {
        
        if (_map != null) {
            Iterator it = _map.keySet().iterator();
            Entry entry;
            
            while (it.hasNext()) {
                // compile only ever puts new Entry objects in the map, so no null check is needed.
                entry = (Entry)_map.get(it.next()); 
                entry.bSetMacro = false;
            }
        }
    }
    
	public Object clone() {
		JDBCSQLParameterProperty ret = (JDBCSQLParameterProperty)super.clone();
		Map.Entry entry;
		
		ret._map = new HashMap();
		
		Iterator it = _map.entrySet().iterator();
		while (it.hasNext()) {
			entry = (Map.Entry)it.next();
			// The entries are shared by reference, so values and macro flags changed through one
			// property show in the other.
			ret._map.put(entry.getKey(), entry.getValue());
		}
		
		return ret;
	}
	
	public void assign(Property prop) {
		Iterator it;
		Map.Entry entry;
		
		// Only a property with the same name may be assigned. A property of a different class then
		// fails on the cast below with ClassCastException.
		if (!prop.getName().equals(this.getName()))
			throw new IllegalStateException();
		
		JDBCSQLParameterProperty sp = (JDBCSQLParameterProperty)prop;
		
		_map.clear();
		it = sp._map.entrySet().iterator();
		while (it.hasNext()) {
			entry = (Map.Entry)it.next();
			_map.put(entry.getKey(), new Entry((Entry)entry.getValue()));
		}
		
		_resultSetParameter = sp._resultSetParameter;
	}
}
