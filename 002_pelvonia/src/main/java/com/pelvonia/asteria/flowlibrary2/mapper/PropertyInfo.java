/*
 * Describes one property of a mapper component plugin: its name, value type, required flag and
 * optional default. All of these are fixed at construction, and clone gives the copy its own
 * default Value.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.value.Value;

import java.io.Serializable;

/**
 * Mapperコンポーネントコンポーネントのプラグインのプロパティ情報を表す。
 */
public class PropertyInfo implements Serializable, Cloneable {
	private String _name;
	private Value.Type _type;
	private boolean _required;
	private Value _default;
	
	/**
	 * A fixed serialVersionUID keeps serialized instances readable across recompiles of the class.
	 */
	static final long serialVersionUID = 419861514069320722L;
	
	/**
	 * コンストラクタ
	 */
	public PropertyInfo(String name, Value.Type type, boolean required) {
		// With this constructor, getDefault returns null.
		this(name, type, required, null);
	}
	/**
	 * コンストラクタ
	 */
	public PropertyInfo(String name, Value.Type type, boolean required, Value def) {
		_name = name;
		_type = type;
		_required = required;
		_default = def;
	}
	
	/**
	 * プロパティ名を得る
	 */
	public String getName() {
		return _name;
	}
	
	/**
	 * データタイプを得る
	 */
	public Value.Type getType() {
		return _type;
	}
	/**
	 * 必須か否かを得る
	 */
	public boolean isRequired() {
		return _required;
	}
	/**
	 * デフォルト値を得る
	 */
	public Value getDefault() {
		return _default;
	}
	/**
	 * コピーを作成する
	 */
	public Object clone() {
		try {
			PropertyInfo ret = (PropertyInfo)super.clone();
			// Only the default Value gets a new copy, so changing the clone's default leaves the
			// original untouched. The name and type are shared by reference.
			if (_default != null) ret._default = new Value(_default);
			return ret;
		} catch (CloneNotSupportedException e) {
			// Since the class implements Cloneable, Object.clone does not throw here, so this
			// branch only guards the checked exception.
			throw new IllegalStateException();
		}
	}
}
