/*
 * Holds a named group of typed variables compiled from XML elements, with optional decryption of
 * defaults and Velocity macros that fill a variable's value when it is first read. compile stores
 * each variable in an inner VariableListEx and records its declared type name in _typeMap; macros
 * go into _macroMap keyed by variable name. The list's getValue consults _macroMap and the
 * execution context, so init must run before reads can apply macros. clone and assign copy values,
 * type names and macros into separate maps.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sns;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.macro.PropertyMacro;
import com.pelvonia.asteria.flowlibrary2.property.macro.PropertyMacroByVelocity;
import com.pelvonia.asteria.util.Encrypt;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.asteria.value.VariableList;

import java.io.ObjectStreamException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class SNSCategoryProperty extends CategoryProperty 
{
	protected static final String _A_NAME = "Name";
	protected static final String _A_TYPE = "Type";
	protected static final String _A_DEFAULT = "Default";
	private static final String TYPE_STRING_ARRAY = "String.Array";
	// 変数属性値用マクロ属性
	private static final String _A_MACRO = "macro";
	
	/**
	 * Inner-class instance: its getValue reads this object's _macroMap and _context, which is why
	 * clone rebuilds it with ret.new.
	 */
	protected VariableList _list = new VariableListEx();

	protected boolean _bUseMacro = true;
	protected Map<String, MacroInfo>  _macroMap = null;		// マクロ対応
	protected ExecuteContext _context = null;
	private String _valueEncryptKey = null;
	/**
	 * Stores the Type attribute as written, so a variable declared String.Array reports that name
	 * from getDataType even though its Value holds a String.
	 */
	Map<String,String> _typeMap = new HashMap<String,String>(); // resetを行う為変数の型を保持する

	public SNSCategoryProperty(String name)
	{
		super(name);
	}

	public boolean canUseMacro()
	{
		return _bUseMacro;
	}
	public void setUseMacro(boolean b)
	{
		_bUseMacro = b;
	}
	
	public Value getValue(String name)
	{
		Value ret = _list.getValue(name);
		return ret;
	}	
	public Value get(String name)
	{
		return getValue(name);
	}	
	
	public boolean isNull()
	{
		return _list.size() == 0;
	}
	public Set keySet()
	{
		return _list.keySet();
	}
	public int size()
	{
		return _list.size();
	}

	//Compile
	public void compile(Element el) throws CompileException   
	{
		String name = el.getAttribute(_A_NAME);
		String strType = el.getAttribute(_A_TYPE);
		String def = el.getAttribute(_A_DEFAULT);
		// An empty Name fails with 2039; an absent or empty Type falls back to the String type
		// name.
		if (name.length() == 0) throw new CompileException(2039, name);
		if (strType.length() == 0) strType = Value.TYPE_STRING.toString();

		Value.Type type = Value.strToType(strType);
		if (type == null)
		{
			// Among names strToType cannot resolve, only String.Array is accepted;
			// Type="String.Array" compiles to a String value, while any other unknown name fails
			// with 2012.
			if (!strType.equals(TYPE_STRING_ARRAY)) {
				throw new CompileException(2012, getName(), name, strType);
			} else {
				// String.Array型はString型に変換。
				type = Value.TYPE_STRING;
			}
		}
		if (def.length() == 0) def = null;
		if (def != null)
		{
			// Decryption happens only if setValueEncryptKey ran before compile; a default that
			// fails to decrypt raises 2014 with the undecrypted text.
			if (_valueEncryptKey != null)
			{
				try
				{
					def = Encrypt.decryptText(def, _valueEncryptKey);
				}
				catch(Exception e)
				{
					throw new CompileException(2014, getName() + '.' + name, def);
				}
			}
		}

		// マクロ対応
		if (canUseMacro() && el.getAttributeNodeNS(el.getNamespaceURI(), _A_MACRO) != null)
		{
			try
			{
				String macroStr = el.getAttributeNS(el.getNamespaceURI(), _A_MACRO);	
				if (macroStr != null && macroStr.length() > 0)
				{
					PropertyMacro macro = new PropertyMacroByVelocity(macroStr);
					if (_macroMap == null)
					{
						_macroMap = new HashMap<String, MacroInfo>();
					}
					// A non-empty macro takes the place of the default: def is cleared, so the
					// variable is created without one and gets its content from the macro when
					// first read.
					_macroMap.put(name, new MacroInfo(macro));
					def = null;
				}
			}
			catch(PropertyException pe)
			{
			}
		}

		Value value;
		try
		{
			// A default that will not convert to the declared type fails with 2014; the type name
			// is recorded only after the value is stored.
			value = new Value(type, def);
			_list.putValue(name, value);
			// resetを行う為変数の型を保持する
			_typeMap.put(name, strType);
		}
		catch(ValueConvertException e)
		{
			throw new CompileException(2014, getName() + '.' + name, def);
		}
	}

	/**
	 * 指定された変数の型を返します。
	 */
	public String getDataType(String name)
	{
		return _typeMap.get(name);
	}

	public VariableList getVariables()
	{
		return _list;
	}

	public String getValueEncryptKey() { return _valueEncryptKey; }
	public void   setValueEncryptKey(String s) { _valueEncryptKey = s; }
	
	@Override
	public Object clone()
	{
		SNSCategoryProperty ret = (SNSCategoryProperty)super.clone();
		// super.clone is shallow, so the copy gets its own VariableListEx bound to itself; reading
		// the source list here goes through its macro-evaluating getValue.
		ret._list = ret.new VariableListEx();
		ret.assignVariables(_list);
		// Copied MacroInfo entries start with bSetMacro false, so the clone applies its macros
		// again on first read.
		ret._macroMap = cloneMacroMap(_macroMap);
		ret._typeMap = cloneType(_typeMap);
		return ret;
	}
	public void assign(Property prop)
	{
		// Only a property with the same name may be assigned, and it must be an
		// SNSCategoryProperty or the cast fails.
		if (!prop.getName().equals(getName())) throw new IllegalStateException();

		SNSCategoryProperty cp = (SNSCategoryProperty)prop;
		assignVariables(cp._list);
		_macroMap = cloneMacroMap(cp._macroMap);	// マクロ対応
		_typeMap = cloneType(cp._typeMap);
	}
	// resetを行う為変数の型を保持する
	private static Map<String,String> cloneType(Map<String,String> map)
	{
		if (map == null) return null;
		return new HashMap<String,String>(map);
	}
	// マクロ対応
	private static  Map<String,MacroInfo> cloneMacroMap(Map<String,MacroInfo> map)
	{
		if (map == null) return null;
		Map<String,MacroInfo> ret = new HashMap<String,MacroInfo>();
		Iterator it = map.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			String name = (String)entry.getKey();
			MacroInfo info = (MacroInfo)entry.getValue();
			ret.put(name, new MacroInfo(info.macro));
		}
		return ret;
	}
	private void assignVariables(VariableList list)
	{
		// Replaces all existing entries rather than merging; each stored entry is a new Value
		// built from the source's.
		_list.clear();
		Iterator it = list.keySet().iterator();
		while(it.hasNext())
		{
			String key = (String)it.next();
			Value v = list.getValue(key);
			_list.putValue(key, new Value(v));
		}
	}
	
	// マクロ対応
	public void init(ExecuteContext context)
	{
		_context = context;
	}
	// マクロ対応
	public void clearMacro(String name)
	{
		if (_macroMap != null)
		{
			_macroMap.remove(name);
			// An empty map is dropped to null so getValue skips the macro lookup entirely.
			if (_macroMap.size() == 0)
			{
				_macroMap = null;
			}
		}
	}
	// resetを行う為の対応（マクロを有効にする）
	public void resetMacro()
	{
		if (_macroMap != null)
		{
			Iterator<MacroInfo> it = _macroMap.values().iterator();
			while(it.hasNext())
			{
				MacroInfo info = it.next();
				info.bSetMacro = false;
			}
		}
	}
	// マクロ対応
	private class VariableListEx extends VariableList
	{
		@Override
		public Value getValue(String name)
		{
			Value ret = super.getValue(name);
			// Macros run only when a map, a stored value and a context from init all exist;
			// otherwise the compiled default is returned as is.
			if (_macroMap != null && ret != null && _context != null)
			{
				MacroInfo info = _macroMap.get(name);
				if (info != null && !info.bSetMacro)
				{
					String str = info.macro.format(_context);
					try
					{
						// The stored Value is updated in place, so the macro result persists for
						// later reads until resetMacro re-arms it; a result that will not convert
						// to the variable's type logs warning 1004 and sets the value to null.
						ret.setValue(ret.getType(), str);
					}
					catch (ValueConvertException vce)
					{
						_context.warn(1004, _context.getCurrentComponent().getName(), info.macro.getString(), str);
						ret.setNull();
					}
					// resetを行う為、マクロは削除せず適用済みとして記録する
					info.bSetMacro = true;
				}
			}
			return ret;
		}
		
		private Object writeReplace() throws ObjectStreamException
		{
		    // When written by Java serialization, the list becomes a plain VariableList of values
		    // read through getValue, so pending macros are evaluated first and the enclosing
		    // property is not carried along.
		    VariableList list = new VariableList();
			Iterator it = keySet().iterator();
			while(it.hasNext())
			{
				String key = (String)it.next();
				Value v = getValue(key);
				list.putValue(key, new Value(v));
			}
			return list;
		}
	}
	
	// マクロ対応
    private static class MacroInfo
    {
    	public PropertyMacro macro;
    	public boolean bSetMacro = false;
    	public MacroInfo(PropertyMacro m) { macro = m; }
    }

}
