package com.pelvonia.gui.diff;

import java.util.ArrayList;
import java.util.List;

/**
 * データの差分単位
 */
public class Difference {
	public static final int ADDED     = 1;
	public static final int DELETED   = 2;
	public static final int MODIFIED  = 3;

	private int    _type;
	private String _name;
	private String _oldValue;
	private String _newValue;
	/**
	 * Null until the first add; null means no children.
	 */
	private List _list;
	private Object _owner;

	/**
	 * コンストラクタ
	 *
	 * @param owner オーナ
	 * @param name 要素名
	 * @param type 種類
	 */
	public Difference( Object owner, String name, int type ){
		_owner = owner;
		_name  = name;
		_type  = type;
	}

	/**
	 * @return オーナ
	 */
	public Object getOwner(){
		return _owner;
	}

	/**
	 * @return 要素名
	 */
	public String getName() {
		return _name;
	}

	/**
	 * @return 種類
	 */
	public int getType() {
		return _type;
	}

	/**
	 * @return 値
	 */
	public String getOldValue() {
		return _oldValue;
	}
	public void setOldValue( String value ){
		_oldValue = value;
	}

	/**
	 * @return 値
	 */
	public String getNewValue() {
		return _newValue;
	}
	public void setNewValue( String value ){
		_newValue = value;
	}

	/**
	 * 要素を追加します。
	 */
	public void add( Difference diff ){
		if( _list == null )
			_list = new ArrayList();

		_list.add( diff );
	}
	
	/**
	 * @return 子要素の数
	 */
	public int getChildCount(){
		return _list == null ? 0 : _list.size();
	}

	/**
	 * index の位置にある子要素を返します。
	 *
	 * @param idx
	 * @return 子要素
	 */
	public Difference getChild( int idx ){
		// An index at or beyond the child count gives null. A negative index reaches List.get and
		// throws.
		if( _list != null && idx < _list.size() )
			return (Difference)_list.get( idx );

		return null;
	}

	/**
	 * name に一致した子要素を返します。
	 *
	 * @param name
	 * @return 子要素
	 */
	public Difference getChild( String name ){
		if( _list == null )
			return null;

		// name must not be null once children exist. With duplicate names, the first child added
		// wins.
		for( int i=0; i < _list.size(); ++i ){
			Difference child = (Difference)_list.get(i);
			if( name.equals( child.getName() ) )
				return child;
		}
		return null;
	}

	/**
	 * 子ノードを保持しているかどうかを返します。
	 *
	 * @return &lt;code&gt;true&lt;/code&gt; - 子ノードを保持している
	 * &lt;code&gt;false&lt;/code&gt; - 子ノードを保持していない
	 */
	public boolean hasChildren(){
		return (_list != null && _list.size() > 0);
	}

	/**
	 * @return 旧値または新値を保持しているかどうか
	 */
	public boolean hasValue(){
		// True when either value is set, so a side without a value can still count.
		return (_oldValue != null || _newValue != null);
	}
}
