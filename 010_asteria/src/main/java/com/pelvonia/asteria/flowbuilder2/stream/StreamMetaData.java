/*
 * Holds what one stream type allows: its type code, icon, field definition type, accepted field
 * types, template properties, and property change listeners keyed by property name.
 * StreamFormatParser fills it through the package-private adders. Editors then call
 * cloneProperties to get fresh property copies with the listeners already attached. A static map,
 * set from outside, looks up the shared instance for a type code.
 */
package com.pelvonia.asteria.flowbuilder2.stream;

import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.event.PropertyChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

/***
 * テーブル種別メタ情報
 *
 */
public class StreamMetaData
{
	public static Map getInstanceMap()
	{
		return INSTANCE_MAP;
	}

	public static void setInstanceMap(Map map)
	{
		INSTANCE_MAP = map;
	}

	public static StreamMetaData getInstance(int type)
	{
		// Returns null when no map is set or the type has no entry; keys are Integer type codes.
		return INSTANCE_MAP == null ? null :
			(StreamMetaData)INSTANCE_MAP.get(new Integer(type));
	}

	private static Map INSTANCE_MAP = null;

	private int _type = 0;
	private List _propList = new ArrayList(); // Property
	private List _acceptFieldTypeList = new ArrayList();
	/**
	 * Stays null until the first listener is added, so every reader checks for null.
	 */
	private List _listenerList = null; // Pair<String, PropertyChangeListener>
	private ImageIcon _icon;
	private String _fieldDefType = null;

	/***
	 * インスタンスを生成
	 *
	 * @param type テーブル種別
	 * @see StreamType
	 */
	public StreamMetaData(int type)
	{
		_type = type;
	}

	/***
	 * テーブル種別の名前を取得
	 *
	 * @return テーブル種別の名前
	 * @see StreamType
	 */
	public String getName()
	{
		return StreamType.toString(_type);
	}

	/***
	 * テーブル種別を取得
	 *
	 * @return テーブル種別
	 * @see StreamType
	 */
	public int getType()
	{
		return _type;
	}

	/***
	 * プロパティを追加する
	 *
	 * @param prop プロパティ
	 */
	void addProperty(Property prop)
	{
		_propList.add(prop);
	}

	void addPropertyChangeListener(String propName,
			PropertyChangeListener listener)
	{
		if( _listenerList == null )
			_listenerList = new ArrayList();

		// Duplicate names are kept, so one property can have several listeners, returned in the
		// order they were added.
		_listenerList.add(new Pair(propName, listener));
	}

	public PropertyChangeListener[] getPropertyChangeListeners(String propName)
	{
		// Returns null, not an empty array, both when no listener was ever added and when none
		// matches propName.
		if( _listenerList == null )
		{
			return null;
		}
		else
		{
			List list = null;
			for( int i = 0; i < _listenerList.size(); i++ )
			{
				Pair pair = (Pair)_listenerList.get(i);
				String name = (String)pair.first;
				PropertyChangeListener listener =
					(PropertyChangeListener)pair.second;
				if( propName.equals(name) )
				{
					if( list == null )
						list = new ArrayList();
					list.add(listener);
				}
			}

			if( list == null )
			{
				return null;
			}
			else
			{
				PropertyChangeListener[] ret =
					new PropertyChangeListener[list.size()];
				list.toArray(ret);
				return ret;
			}
		}
	}

	/***
	 * 指定された名前のプロパティを取得する
	 *
	 * @param name プロパティ名
	 * @return プロパティ, 見つからない場合はnull
	 */
	public Property getProperty(String name)
	{
		return getProperty(_propList, name);
	}

	private Property getProperty(List list, String name)
	{
		// Linear search; with duplicate names the first property added wins.
		for( int i = 0; i < list.size(); i++ )
		{
			Property prop = (Property)list.get(i);
			if( prop.getName().equals(name) )
			{
				return prop;
			}
		}

		return null;
	}

	/***
	 * プロパティのコピーを取得
	 *
	 * @return プロパティのコピー
	 */
	public List cloneProperties()
	{
		// Each property is cloned, then listeners are attached to the clones by name. The same
		// listener instances are shared by every copy, and a listener whose name matches no
		// property is dropped.
		int len = _propList.size();
		List ret = new ArrayList(len);
		for( int i = 0; i < len; i++ )
		{
			Property prop = (Property)_propList.get(i);
			ret.add(prop.clone());
		}

		if( _listenerList != null )
		{
			for( int i = 0; i < _listenerList.size(); i++ )
			{
				Pair pair = (Pair)_listenerList.get(i);
				String name = (String)pair.first;
				PropertyChangeListener listener =
					(PropertyChangeListener)pair.second;

				Property prop = getProperty(ret, name);
				if( prop != null )
					prop.addPropertyChangeListener(listener);
			}
		}

		return ret;
	}

	/***
	 * テーブル種別アイコンを取得する
	 *
	 * @return テーブル種別アイコン
	 */
	public ImageIcon getIcon()
	{
		return _icon;
	}

	void setIcon(ImageIcon icon)
	{
		_icon = icon;
	}

	/***
	 * 有効なフィールド種別を取得する
	 *
	 * @return フィールド種別
	 */
	public FieldType[] getAcceptFieldTypes()
	{
		// Builds a new array on each call, in the order the parser added the types; it is empty
		// when FieldDef had no acceptFieldType.
		FieldType[] ret = new FieldType[_acceptFieldTypeList.size()];
		return (FieldType[])_acceptFieldTypeList.toArray(ret);
	}

	void addAcceptFieldType(FieldType fieldType)
	{
		_acceptFieldTypeList.add(fieldType);
	}

	public String getFieldDefinitionType()
	{
		// Null until a FieldDef element is parsed.
		return _fieldDefType;
	}

	void setFieldDefinitionType(String type)
	{
		_fieldDefType = type;
	}
}
