/*
 * Holds a named group of typed variables, one per compiled XML element, and exposes them as one
 * property. compile reads Name, Type and Default, and decrypts the default when an encrypt key was
 * set beforehand. When macros are enabled and the element has a macro attribute, compile registers
 * a Velocity macro for that variable instead of using its default. Values live in a
 * VariableListEx, whose getValue fills a macro variable on its first read using the context given
 * to init and keeps that result until resetMacro clears the flags; clone and assign rebuild values
 * and macro entries so that copies evaluate their macros on their own.
 */
package com.pelvonia.asteria.flowlibrary2.property;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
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

/**
 * 変数群を１つのプロパティとして定義するときに使用する CategoryProperty です。<br>
 * 要素の Name, Type, Default 属性により変数を定義し、その変数をプロパティとして扱うことができます。<br>
 * 
 * <p>
 * macro 属性によるマクロ指定と、暗号化された初期値の復号をサポートします。
 * </p>
 * 
 */
public class SimpleCategoryProperty extends CategoryProperty {
	/*=========================================================================
	定数宣言/列挙型宣言
	=========================================================================*/
	/** 属性における 変数名 */
	protected static final String _A_NAME = "Name";
	/** 属性における 変数型 */
	protected static final String _A_TYPE = "Type";
	/** 属性における 初期値 */
	protected static final String _A_DEFAULT = "Default";
	/** 属性における Macro 指定 */
	private static final String _A_MACRO = "macro";
	
	/*=========================================================================
	インスタンス変数宣言
	=========================================================================*/
	/** 変数群を保存するリスト */
	protected VariableList _list = new VariableListEx();
	/** マクロを使うかどうかのフラグ */
	protected boolean _bUseMacro = true;
	/** マクロのリスト */
	protected Map<String, MacroInfo> _macroMap = null;
	/** 実行コンテキスト */
	protected ExecuteContext _context = null;

	/** 値の暗号化のキー */
	private String _valueEncryptKey = null;

	/*=========================================================================
	コンストラクタ
	=========================================================================*/
	/**
	 * 指定された名前でオブジェクトを作成します。<br>
	 * 変数の暗号化は行われません。
	 * 
	 * @param name
	 *            プロパティ名
	 */
	public SimpleCategoryProperty(String name) {
		super(name);
	}

	/*=========================================================================
	public メソッド
	=========================================================================*/
	/**
	 * このプロパティでマクロが使用可能かどうか調べます。
	 * 
	 * @return 使用可能なら true
	 */
	public boolean canUseMacro() {
		return _bUseMacro;
	}

	/**
	 * このプロパティでマクロを使用可能にするか否かを設定します。
	 * 
	 * @param b
	 *            使用可能なら true 、不可能なら false
	 */
	public void setUseMacro(boolean b) {
		// Affects only later compile calls; macros already registered stay in place.
		_bUseMacro = b;
	}

	/**
	 * 指定されたキーに関連付けられたインスタンスを返します。
	 * 
	 * @param key
	 *            キー名
	 */
	public Value getValue(String key) {
		// Reads go through VariableListEx, so a macro variable is filled at this point when a
		// context has been set.
		return _list.getValue(key);
	}

	/**
	 * Map.get 同じ
	 */
	public Value get(String key) {
		return getValue(key);
	}

	/**
	 * リストが未設定なら true を返します。
	 */
	public boolean isNull() {
		return _list.size() == 0;
	}

	/**
	 * キーの集合を返します。
	 */
	public Set<String> keySet() {
		return _list.keySet();
	}

	/**
	 * バッキングマップのサイズを返します。
	 */
	public int size() {
		return _list.size();
	}

	/**
	 * <code>compile</code> の実装です。<br>
	 * <code>compile</code> 処理の中でこのメソッドが呼び出されます。
	 */
	public void compile(Element el) throws CompileException {
		String name = el.getAttribute(_A_NAME);
		String strType = el.getAttribute(_A_TYPE);
		// An empty Type attribute means string; an unknown type name is rejected below with
		// message 2012.
		if (strType.length() == 0) {
			strType = Value.TYPE_STRING.toString();
		}
		String def = el.getAttribute(_A_DEFAULT);
		// DOM getAttribute returns "" for a missing attribute, so an absent name and an empty name
		// both fail here.
		if (name.length() == 0) {
			throw new CompileException(2039, name);
		}

		Value.Type type = Value.strToType(strType);
		if (type == null) {
			throw new CompileException(2012, getName(), name, strType);
		}

		// An empty Default becomes null, so the Value starts with no initial value and decryption
		// is skipped.
		if (def.length() == 0) {
			def = null;
		}
		// Decryption happens only when setValueEncryptKey was called before compile. A failure
		// reports message 2014 with the still-encrypted text.
		if (def != null && _valueEncryptKey != null) {
			try {
				def = Encrypt.decryptText(def, _valueEncryptKey);
			} catch (Exception e) {
				throw new CompileException(2014, getName() + "." + name, def);
			}
		}

		if (canUseMacro()) {
			// The macro attribute is looked up in the element's own namespace, and an empty
			// attribute registers nothing.
			if (el.getAttributeNodeNS(el.getNamespaceURI(), _A_MACRO) != null) {
				try {
					String macroStr = el.getAttributeNS(el.getNamespaceURI(), _A_MACRO);
					if (macroStr != null && macroStr.length() > 0) {
						// If the macro constructor throws PropertyException, the catch below
						// leaves def as it was and registers no macro for this name.
						PropertyMacro macro = new PropertyMacroByVelocity(macroStr);
						if (_macroMap == null) {
							_macroMap = new HashMap<String, MacroInfo>();
						}
						_macroMap.put(name, new MacroInfo(macro));
						def = null; // 初期値のパースはしない
					}
				} catch (PropertyException e) {
				}
			}
		}
		
		try {
			// A default that cannot be converted to the type raises message 2014 with the text
			// that failed.
			Value value = new Value(type, def);
			_list.putValue(name, value);
		} catch (ValueConvertException e) {
			throw new CompileException(2014, getName() + "." + name, def);
		}
	}

	/**
	 * バッキングマップを直接取得できます。
	 */
	public VariableList getVariables() {
		return _list;
	}

	/**
	 * 変数値の暗号化に使う鍵を取得します。
	 */
	public String getValueEncryptKey() {
		return _valueEncryptKey;
	}

	/**
	 * 変数値の暗号化に使う鍵を設定します。<br>
	 * この鍵によって暗号化されていた変数値は自動的に復号化されます。
	 * 
	 * @param s
	 *            鍵
	 */
	public void setValueEncryptKey(String s) {
		_valueEncryptKey = s;
	}

	/*=========================================================================
	Cloneable Assignable オーバーライド
	=========================================================================*/
	/**
	 * {@inheritDoc}
	 */
	public Object clone() {
		SimpleCategoryProperty ret = (SimpleCategoryProperty) super.clone();
		// ret.new binds the new list to the clone, so its getValue reads the clone's macro map and
		// context rather than this object's.
		ret._list = ret.new VariableListEx();
		// Values are read through this object's getValue, so a pending macro here is evaluated
		// before copying when a context is set.
		ret.assignVariables(_list);
		ret._macroMap = cloneMacroMap(_macroMap);

		return ret;
	}

	/**
	 * {@inheritDoc}
	 */
	public void assign(Property prop) {
		if (!prop.getName().equals(getName())) {
			throw new IllegalStateException();
		}

		SimpleCategoryProperty cp = (SimpleCategoryProperty) prop;
		// Like clone, this reads the source through its getValue, which may evaluate the source's
		// pending macros.
		assignVariables(cp._list);
		_macroMap = cloneMacroMap(cp._macroMap);
	}

	private static Map<String, MacroInfo> cloneMacroMap(Map<String, MacroInfo> map) {
		if (map == null) {
			return null;
		}

		Map<String, MacroInfo> ret = new HashMap<String, MacroInfo>();
		for (Iterator<Map.Entry<String, MacroInfo>> it = map.entrySet().iterator() ; it.hasNext() ; ) {
			Map.Entry<String, MacroInfo> entry = it.next();
			String name = entry.getKey();
			MacroInfo info = entry.getValue();
			// Each entry gets a new MacroInfo that shares the PropertyMacro but starts with
			// bSetMacro false, so the copy evaluates the macro again on its first read.
			ret.put(name, new MacroInfo(info.macro));
		}
		return ret;
	}

	private void assignVariables(VariableList list) {
		// Existing entries are dropped first, so variables missing from the source do not survive.
		_list.clear();
		for (Iterator<String> it = list.keySet().iterator() ; it.hasNext() ; ) {
			String key = it.next();
			Value v = list.getValue(key);
			_list.putValue(key, new Value(v));
		}
	}

	/*=========================================================================
	DynamicCompositeProperty オーバーライド
	=========================================================================*/
	/**
	 * {@inheritDoc}
	 * 
	 * <p>
	 * 実行コンテキストを保持します。
	 * </p>
	 */
	public void init(ExecuteContext context) {
		// Until this is called, VariableListEx returns stored values unchanged, so macros take
		// effect only after init.
		_context = context;
	}

	/**
	 * {@inheritDoc}
	 */
	public void clearMacro(String name) {
		if (_macroMap != null) {
			_macroMap.remove(name);
			// An emptied map becomes null so that getValue skips the macro lookup entirely.
			if (_macroMap.size() == 0) {
				_macroMap = null;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void resetMacro() {
		if (_macroMap != null) {
			for (Iterator<MacroInfo> it = _macroMap.values().iterator() ; it.hasNext() ; ) {
				MacroInfo info = it.next();
				// With the flags cleared, the next getValue of each macro variable formats it
				// again.
				info.bSetMacro = false;
			}
		}
	}

	/*=========================================================================
	内部/ユーティリティクラス
	=========================================================================*/

	/**
	 * マクロ機能をサポートする VariableList です。<br>
	 * シリアライズ時は通常の VariableList に置き換えられます。
	 * 
	 */
	private class VariableListEx extends VariableList {
		public Value getValue(String name) {
			Value ret = super.getValue(name);
			// A macro is applied only when the variable exists, a context is set and its flag is
			// false. The result is written into the stored Value, so later reads return it without
			// formatting again.
			if (_macroMap != null && ret != null && _context != null) {
				MacroInfo info = _macroMap.get(name);
				if (info != null && !info.bSetMacro) {
					String str = info.macro.format(_context);
					try {
						ret.setValue(ret.getType(), str);
					} catch (ValueConvertException e) {
						// A macro result that does not convert to the variable's type produces
						// warning 1004 and a null value. The flag is still set, so the warning is
						// not repeated until resetMacro.
						_context.warn(1004, _context.getCurrentComponent().getName(), info.macro
								.getString(), str);
						ret.setNull();
					}
					info.bSetMacro = true;
				}
			}
			return ret;
		}

		/**
		 * Serialization hook that writes a plain VariableList in place of this inner class. Each
		 * value is read through getValue, so macro results are stored in it.
		 */
		private Object writeReplace() throws ObjectStreamException {
			VariableList list = new VariableList();
			for (Iterator<String> it = keySet().iterator() ; it.hasNext() ; ) {
				String key = it.next();
				Value v = getValue(key);
				list.putValue(key, new Value(v));
			}
			return list;
		}
	}
	
	/**
	 * bSetMacro records whether the macro's output is already in the variable's Value.
	 */
	private static class MacroInfo {
		public PropertyMacro macro;
		public boolean bSetMacro = false;
		public MacroInfo(PropertyMacro m) {
			macro = m;
		}
	}
}
// End of SimpleCategoryProperty.java
