/*
 * Holds a category: an ordered table of rows (CategoryItem) whose columns are Property objects
 * registered through addProperty. Rows are added, removed, moved or replaced through methods that
 * return an UndoableEdit and notify CategoryPropertyListener and MappingHolderListener listeners.
 * When the owner component has the named output connector, a FieldDefinition with one field per
 * row, at the same index, is kept in step with the rows. Rows load from and save to DOM Row
 * elements, with cells as attributes or nested Attr elements. It also supports search and replace
 * over cell text, conversion to a VariableList, and a Difference tree against another category.
 */
package com.pelvonia.asteria.flowbuilder2.property.category;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaDataParser;
import com.pelvonia.asteria.flowbuilder2.command.CategoryItemAddCommand;
import com.pelvonia.asteria.flowbuilder2.command.CategoryItemMacroCommand;
import com.pelvonia.asteria.flowbuilder2.command.CategoryItemRemoveCommand;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentUtil;
import com.pelvonia.asteria.flowbuilder2.event.CategoryPropertyEvent;
import com.pelvonia.asteria.flowbuilder2.event.CategoryPropertyListener;
import com.pelvonia.asteria.flowbuilder2.event.MappingHolderEvent;
import com.pelvonia.asteria.flowbuilder2.event.MappingHolderListener;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingHolderEx;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingIcons;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItem;
import com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.property.PasswordProperty;
import com.pelvonia.asteria.flowbuilder2.search.ReplaceEngine;
import com.pelvonia.asteria.flowbuilder2.search.SearchTarget;
import com.pelvonia.asteria.flowbuilder2.specs.SpecOutputPreparation;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;
import com.pelvonia.gui.diff.Difference;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.gui.property.provider.ChoiceItemProvider;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.ipex.util.NameCharacter;

import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.event.EventListenerList;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * カテゴリ情報。行の集合。
 */
public class CategoryProperty implements Cloneable, MappingHolderEx, AdditionalPropertyInterface, SpecOutputPreparation, SearchTarget{
	/**
	 * XML names used when loading and saving; assignTo adds the target element's prefix to Row,
	 * Attr and macro, but writes the name attribute without a prefix.
	 */
	private static final String E_ROW = "Row";
	private static final String E_ATTR = "Attr";
	private static final String A_NAME = "name";
	private static final String A_MACRO = "macro";
	
	// 名前と表示名
	private String _name, _displayName = null;
	/**
	 * Both mapping types are reported only while a key column is set; the getters return 0
	 * otherwise.
	 */
	private int _mappingType = 0;
	private int _mappingTypeForHelp = 0;
	private BaseObject _owner = null;
	/**
	 * _propList holds the column properties in column order and _itemList holds the rows. The
	 * column properties are shared by all rows and also serve as string converters during load,
	 * save and replace, so their current value is overwritten there.
	 */
	private List _propList = new ArrayList();
	private List _itemList = new ArrayList();
	/**
	 * _keyProp is the column whose cell names a row, used by getItemByKey, field renaming and
	 * itemNameChanged; _valueProp is the column whose cell is replaced by the row's macro text
	 * when the row has one.
	 */
	private Property _keyProp = null, _valueProp = null;
	/**
	 * Created lazily on the first column registered with a non-null value; columns whose value was
	 * null have no entry.
	 */
	private Map _defaultMap = null;
	// 列情報の連携先と、フィールド表現
	private String _syncConnector = null;
	/**
	 * Non-null only after setup found the connector, or after setSyncFieldDefinition; while set,
	 * field i always corresponds to row i, and every row add or remove updates it at the same
	 * index.
	 */
	private FieldDefinition _syncDef = null;
	// 読み取り専用か？
	private boolean _bReadOnly = false;
	// 行が存在すれば保存するか
	private boolean _bSaveRequired = true;
	// structureChangedイベントを発行するか
	private boolean _bFireStructureChanged = true;
	// 行を削除可能か
	private boolean _bDeletable = true;
	// アイコン
	private Icon _icon = MappingIcons.ICON_PROPERTY;
	private Font _font;
	private boolean _bVisible = true;
	
	/**
	 * One list holds both listener kinds, keyed by listener class.
	 */
	protected EventListenerList _listenerList = new EventListenerList();
	/**
	 * Used only to register and unregister editor components as undo listeners.
	 */
	private UndoManager _undoManager = null;
	
	
	// *******************************************************************************
	// Constructor
	// *******************************************************************************
	/**
	 * コンストラクタ。(実キー名)
	 */
	public CategoryProperty(String name){
		_name = name;
	}
	
	
	/*
	 * @see com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface#getName()
	 */
	public String getName(){
		return _name;
	}

	/*
	 * @see com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface#getPropertyFont()
	 */
	public Font getPropertyFont(){
		return _font;
	}

	/*
	 * @see com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface#setPropertyFont(java.awt.Font)
	 */
	public void setPropertyFont(Font font){
		_font = font;
	}
	
	
	/*
	 * @see com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface#getDisplayName()
	 */
	public String getDisplayName(){
		// Falls back to the real key name when no display name was set.
		return _displayName != null ? _displayName : _name;
	}
	/**
	 * 表示名を設定。
	 */
	public void setDisplayName(String name){
		_displayName = name;
	}

	/*
	 * @see com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface#isSaveRequired()
	 */
	public boolean isSaveRequired(){
		// Both conditions are needed: an empty category is never saved, even when the flag is
		// true.
		return _bSaveRequired && _itemList.size() > 0;
	}
	/**
	 * 行が存在したときに保存するか。
	 */
	public void setSaveRequired(boolean saveRequired){
		_bSaveRequired = saveRequired;
	}
	
	/*
	 * @see com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface#isVisible()
	 */
	public boolean isVisible(){
		return _bVisible;
	}
	/*
	 * @see com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface#setVisible(boolean)
	 */
	public void setVisible(boolean visible){
		_bVisible = visible;
	}
	
	/**
	 * 行が削除可能か。
	 */
	public boolean isDeletable(){
		return _bDeletable;
	}
	/**
	 * 行が削除可能か。
	 */
	public void setDeletable(boolean deletable){
		_bDeletable = deletable;
	}
	
	/**
	 * プロパティを追加。
	 * これは列情報の設定に使われる。
	 * 既定値もこの時点の値が保持される。
	 */
	protected void addProperty(Property prop){
		// The column's value at this moment becomes its default, so a column registered while its
		// value is "abc" makes createNewItem fill "abc"; later uses of the property as a converter
		// do not change the stored default.
		_propList.add(prop);
		
		// 既定値を保持
		Object value = prop.getValue();
		if(value == null) return;
		if(_defaultMap == null) _defaultMap = new HashMap();
		_defaultMap.put(prop.getName(), value);
	}
	/**
	 * 既定値を取得。
	 */
	public Object getDefaultValue(String name){
		if(_defaultMap == null) return null;
		return _defaultMap.get(name);
	}
	
	/**
	 * 列情報のプロパティを取得。
	 */
	public Property getProperty(int idx){
		return (Property)_propList.get(idx);
	}
	/**
	 * 所有者を取得。
	 */
	public BaseObject getOwner(){
		return _owner;
	}
	/*
	 * @see com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface#setup(com.pelvonia.asteria.flowbuilder2.base.BaseObject)
	 */
	public void setup(BaseObject owner){
		// Acts only when the owner actually changes, so a second call with the same owner does not
		// rebuild the field list; the sync connector name must be set before this call for linking
		// to happen.
		if(_owner != owner){
			_owner = owner;
			// 構成要素で列情報の連携先が定義されている場合、フィールドと連携
			if(_owner instanceof Component && _syncConnector != null){
				Component c = (Component)_owner;
				ComponentOutputConnector con = ComponentUtil.getOutputConnector(c, _syncConnector);
				if(con != null){
					// A fresh field list is built with one field per existing row, in row order,
					// and installed as the connector's stream variables; if the connector is not
					// found, _syncDef keeps its previous value.
					_syncDef = new FieldDefinition();
					// 現在の設定に基づいて初期化
					if(getRowCount() > 0){
						for(int i = 0; i < getRowCount(); i++){
							_syncDef.add(createField(getItem(i)));
						}
					}
					con.setStreamVariables(_syncDef);
				}
			}
		}
	}
	/*
	 * @see com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface#cleanup(com.pelvonia.asteria.flowbuilder2.base.BaseObject)
	 */
	public void cleanup(BaseObject owner){
		// Only the owner is dropped; _syncDef stays set, so later row changes still update the
		// fields.
		_owner = null;
	}
	/**
	 * フィールド連携先の出力コネクタ名。
	 */
	public String getSyncConnectorName(){
		return _syncConnector;
	}
	/**
	 * フィールド連携先の出力コネクタ名を設定。
	 */
	public void setSyncConnectorName(String name){
		_syncConnector = name;
	}
	/**
	 * フィールド連携先の出力コネクタのフィールド情報。
	 */
	public FieldDefinition getSyncFieldDefinition(){
		return _syncDef;
	}
	/**
	 * フィールド連携先の出力コネクタのフィールド情報を設定。
	 */
	public void setSyncFieldDefinition(FieldDefinition fd){
		_syncDef = fd;
	}

	/**
	 * 読み取り専用か。所有者が読み取り専用の場合も真。
	 */
	public boolean isReadOnly(){
		// The category's own flag wins; otherwise the owner's read-only state is used, and with no
		// owner the result is false.
		if(_bReadOnly) return true;
		if(_owner != null) return _owner.isReadOnly();
		return false;
	}
	/**
	 * 読み取り専用かを設定。
	 */
	public void setReadOnly(boolean readOnly){
		_bReadOnly = readOnly;
	}
	
	// *******************************************************************************
	// Column
	// *******************************************************************************
	/**
	 * 名前で列情報のプロパティを取得。
	 */
	public Property getProperty(String name){
		// Linear search by exact name; returns the first column whose name equals the argument, or
		// null.
		for(int i = 0; i < _propList.size(); i++){
			Property prop = (Property)_propList.get(i);
			if(prop.getName().equals(name)) return prop;
		}
		return null;
	}
	/**
	 * 列情報のインデックスを取得。
	 * @param prop 列情報のプロパティ。
	 * @return プロパティのインデックス。prop が列情報のプロパティでない場合は、-1。
	 */
	public int indexOfProperty(Property prop){
		for(int i = 0; i < _propList.size(); i++){
			// Compares by identity, so an equal but different Property object gives -1.
			if(prop == _propList.get(i)) return i;
		}
		return -1;
	}
	
	/**
	 * 指定列がキー列か。
	 */
	public boolean isKeyColumn(int idx){
		if(_keyProp == null) return false;
		// For example, when the key property is the third column, isKeyColumn(2) is true and every
		// other index is false.
		return indexOfProperty(_keyProp) == idx;
	}
	public int getColumnCount(){
		return _propList.size();
	}

	// *******************************************************************************
	// Item
	// *******************************************************************************
	public int getRowCount(){
		return _itemList.size();
	}
	public CategoryItem getItem(int idx){
		return (CategoryItem)_itemList.get(idx);
	}
	
	/**
	 * キー情報でアイテムを検索。
	 */
	public CategoryItem getItemByKey(Object key){
		// The key column is the key property when set, otherwise the first column; with neither,
		// or a null key, the search returns null.
		String keyName = null;
		if(_keyProp != null){
			keyName = _keyProp.getName();
		}else if(getColumnCount() > 0){
			keyName = getProperty(0).getName();
		}
		if(key == null || keyName == null) return null;
		for(int i = 0; i < _itemList.size(); i++){
			CategoryItem item = (CategoryItem)_itemList.get(i);
			// Compares the given key against each row's key cell with equals; rows whose key cell
			// is null never match, and the first matching row is returned.
			if(key.equals(item.getValue(keyName))) return item;
		}
		return null;
	}
	
	/**
	 * 末尾にアイテムを追加。
	 */
	public UndoableEdit addItem(CategoryItem item){
		return addItem(item, _itemList.size());
	}
	/**
	 * アイテムを削除。
	 */
	public UndoableEdit removeItem(int idx){
		// The row is removed from the list and its field from _syncDef at the same index, keeping
		// them aligned; listeners may wrap the returned edit together with their own edits.
		CategoryItem item = (CategoryItem)_itemList.remove(idx);
		if(_syncDef != null) _syncDef.remove(idx);
		UndoableEdit ret = new CategoryItemRemoveCommand(this, item, idx);
		ret = fireItemEvent(item, idx, false, ret);
		if(_bFireStructureChanged) fireStructureChanged();
		return ret;
	}
	/**
	 * 指定位置にアイテムを追加。
	 */
	public UndoableEdit addItem(CategoryItem item, int idx){
		// idx must lie between 0 and the row count; the field is built from the row's Type cell
		// and inserted at the same index as the row.
		_itemList.add(idx, item);
		if(_syncDef != null) _syncDef.insert(createField(item), idx);
		UndoableEdit ret = new CategoryItemAddCommand(this, item, idx);
		ret = fireItemEvent(item, idx, true, ret);
		if(_bFireStructureChanged) fireStructureChanged();
		return ret;
	}
	
	/**
	 * アイテムに基づいてフィールドを生成。
	 */
	public static Field createField(CategoryItem item, FieldDefinition fd){
		// The field type comes from the row's Type cell via FieldType.strToType; when the cell is
		// absent, the string does not parse, or fd does not accept the type, STRING is used. For
		// example, a row without a Type cell always yields a STRING field named after the row.
		String name = item.getName();
		FieldType ft = FieldType.STRING;
		Object type;
		
		if((type = item.getValue("Type")) != null){
			ft = FieldType.strToType(type.toString());
		}
		if(ft == null || !fd.isAcceptType(ft)) ft = FieldType.STRING;
		return fd.createField(name, ft);
	}
	/**
	 * アイテムに基づいてフィールドを生成。
	 * このカテゴリのフィールド情報を用います。
	 */
	private Field createField(CategoryItem item){
		// Callers only reach this while _syncDef is non-null.
		return createField(item, _syncDef);
	}
	
	/**
	 * 全アイテムを削除。
	 */
	public void clearItems(){
		// Removes rows from last to first so the remaining indices do not shift, suppresses the
		// per-row structureChanged, batches field updates, and then fires a single
		// structureChanged; the edits returned by removeItem are not kept.
		if(_itemList.size() > 0){
			_bFireStructureChanged = false;
			if(_syncDef != null) _syncDef.beginUpdate();
			
			try{
				for(int i = _itemList.size() - 1; i >= 0; i--){
					removeItem(i);
				}
			}finally{
				if(_syncDef != null) _syncDef.endUpdate(null);
				_bFireStructureChanged = true;
			}
			
			fireStructureChanged();
		}
	}
	/**
	 * アイテム一覧のコピーを取得。
	 */
	public List getItemList(){
		// A new list is returned, but the row objects in it are the category's own rows.
		return new ArrayList(_itemList);
	}
	/**
	 * アイテム一覧を置き換える。
	 */
	public UndoableEdit setItemList(List list){
		// When both lists are empty nothing happens and null is returned; otherwise all rows are
		// removed in reverse, the new ones are appended in list order, every edit goes into one
		// ended CompoundEdit, and a single structureChanged is fired at the end.
		if(_itemList.size() == 0 && list.size() == 0) return null;
		CompoundEdit ce = new CompoundEdit();
		_bFireStructureChanged = false;
		if(_syncDef != null) _syncDef.beginUpdate();
		
		try{
			for(int i = _itemList.size() - 1; i >= 0; i--){
				ce.addEdit(removeItem(i));
			}
			for(int i = 0; i < list.size(); i++){
				ce.addEdit(addItem((CategoryItem)list.get(i)));
			}
			ce.end();
		}finally{
			if(_syncDef != null) _syncDef.endUpdate(null);
			_bFireStructureChanged = true;
		}
		
		fireStructureChanged();
		return ce;
	}
	/*
	 * @see com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface#assign(com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface)
	 */
	public UndoableEdit assign(AdditionalPropertyInterface api){
		// Any other property type is ignored and gives null; the source rows are cloned with this
		// category as the new owner, so the two categories do not share row objects.
		if(!(api instanceof CategoryProperty)) return null;
		CategoryProperty cp = (CategoryProperty)api;
		List list = cp.getItemList();
		List copy = new ArrayList(list.size());
		for(int i = 0; i < list.size(); i++){
			CategoryItem item = (CategoryItem)list.get(i);
			copy.add(item.clone(this));
		}
		return setItemList(copy);
	}
	
	/**
	 * 2つのアイテムの位置を入れ替える。
	 */
	public UndoableEdit swap(int idx1, int idx2){
		// 常に idx1>=idx2 とするため、swap
		if(idx2 > idx1){
			// After this exchange idx1 is the larger index; that row is removed first and then
			// reinserted at idx2. For example, with rows A, B, C, swap(1, 0) removes B to give A,
			// C and then inserts B at 0 to give B, A, C.
			int temp = idx1;
			idx1 = idx2;
			idx2 = temp;
		}
		CategoryItem item = getItem(idx1);
		_bFireStructureChanged = false;
		if(_syncDef != null) _syncDef.beginUpdate();
		
		CompoundEdit ce = new CompoundEdit();
		try{
			ce.addEdit(removeItem(idx1));
			ce.addEdit(addItem(item, idx2));
			ce.end();
		}finally{
			if(_syncDef != null) _syncDef.endUpdate(null);
			_bFireStructureChanged = true;
		}
		
		fireStructureChanged();
		return ce;
	}
	
	// *******************************************************************************
	// Mapping
	// *******************************************************************************
	/**
	 * キー列情報を取得。
	 */
	public Property getKeyProperty(){
		return _keyProp;
	}
	/**
	 * キー列情報を設定。
	 */
	protected void setKeyProperty(Property prop){
		_keyProp = prop;
		if(prop != null){
			// A key column of type "string" gets the cached "string2" editor; key columns of other
			// types keep their editor.
			if("string".equals(prop.getType())){
				prop.setEditor(EditorCache.getInstance().getEditor("string2"));
			}
		}
	}

	/**
	 * 値列情報を取得。
	 */
	public Property getValueProperty(){
		return _valueProp;
	}
	/**
	 * 値列情報を設定。
	 */
	protected void setValueProperty(Property prop){
		_valueProp = prop;
	}
	/*
	 * @see com.pelvonia.asteria.flowbuilder2.mapper.MappingHolder#getMappingType()
	 */
	public int getMappingType(){
		// マッピングキーが存在しない場合はマッピングなし
		return _keyProp == null ? 0 : _mappingType;
	}
	/**
	 * ヘルプ用のマッピングタイプを取得。
	 */
	public int getMappingTypeForHelp() {
		// マッピングキーが存在しない場合はマッピングなし
		return _keyProp == null ? 0 : _mappingTypeForHelp;
	}
	/**
	 * マッピングタイプを設定。ヘルプ用のマッピングタイプも同じ値になる。
	 */
	public void setMappingType(int type){
		// This also overwrites the help mapping type, so a different help type must be set
		// afterwards with setMappingTypeForHelp.
		_mappingType = type;
		_mappingTypeForHelp = type;
	}
	/**
	 * ヘルプ用のマッピングタイプを設定。
	 */
	public void setMappingTypeForHelp(int type){
		_mappingTypeForHelp = type;
	}
	/**
	 * マクロが有効か。
	 */
	public boolean isEnableMacro(){
		// マクロ定義プロパティが指定されていること
		int type = getMappingType();
		// Macros require both a key column and a value column, plus mapping type 2 or 3; because
		// getMappingType returns 0 without a key column, the key check is effectively applied
		// twice.
		return getKeyProperty() != null && getValueProperty() != null
			&& (type == 3 || type == 2);
	}

	/*
	 * @see com.pelvonia.asteria.flowbuilder2.mapper.MappingHolderEx#getMappingItemCount()
	 */
	public int getMappingItemCount(){
		// The mapping items are the rows themselves, in row order.
		return getRowCount();
	}
	/*
	 * @see com.pelvonia.asteria.flowbuilder2.mapper.MappingHolderEx#getMappingItem(int)
	 */
	public MappingItem getMappingItem(int idx){
		return getItem(idx);
	}
	
	// *******************************************************************************
	// Clone
	// *******************************************************************************
	/*
	 * @see java.lang.Object#clone()
	 */
	public Object clone(){
		try{
			// super.clone copies fields shallowly, so the column list, defaults and key/value
			// properties stay shared with the original; the rows are cloned for the new owner, and
			// the owner, undo manager, field list and listeners are reset rather than carried
			// over.
			CategoryProperty ret = (CategoryProperty)super.clone();
			ret._itemList = new ArrayList(_itemList.size());
			ret._undoManager = null;
			ret._owner = null;
			ret._syncDef = null;
			ret._listenerList = new EventListenerList();
			
			for(int i = 0; i < _itemList.size(); i++){
				ret._itemList.add(getItem(i).clone(ret));
			}
			return ret;
		}catch(CloneNotSupportedException e){
			// Not expected to be thrown, since the class implements Cloneable.
			throw new IllegalStateException();
		}
	}
	
	public void setupMappingInfo(){
		// A temporary table model is built only to run its mapping setup against the owner
		// component, and it is not kept afterwards.
		CategoryPropertyTableModel csm = new CategoryPropertyTableModel(this);
		if(getOwner() instanceof Component){
			csm.setupMappingInfo((Component)getOwner());
		}
	}
	
	// *******************************************************************************
	// for TableEditor
	// *******************************************************************************
	public java.awt.Component createEditorComponent(){
		// The editor is registered with the undo manager and its model as a mapping-holder
		// listener; releaseEditorComponent must receive this same component to remove both
		// registrations again.
		CategoryPropertyEditor editor = new CategoryPropertyEditor(this);
		editor.setFont(_font);
		if(_undoManager != null) _undoManager.addUndoManagerListener(editor);
		CategoryPropertyTableModel model = editor.getModel();
		if(getOwner() instanceof Component){
			model.setupMappingInfo((Component)getOwner());
		}
		addMappingHolderListener(model);
		return editor;
	}
	public void releaseEditorComponent(java.awt.Component c){
		if(c instanceof CategoryPropertyEditor){
			CategoryPropertyEditor editor = (CategoryPropertyEditor)c;
			if(_undoManager != null) _undoManager.removeUndoManagerListener(editor);
			CategoryPropertyTableModel model = editor.getModel();
			removeMappingHolderListener(model);
		}
	}
	public void setEditable(java.awt.Component c, boolean editable){
		if(c instanceof CategoryPropertyEditor){
			CategoryPropertyEditor editor = (CategoryPropertyEditor)c;
			editor.setEditable(editable);
		}
	}
	
	// *******************************************************************************
	// Create Item/Clone
	// *******************************************************************************
	/**
	 * 新しいアイテムを生成。
	 */
	public CategoryItem createNewItem(){
		// Every column is set to its captured default, which is null for columns that had no
		// default when they were registered.
		CategoryItem item = new CategoryItem(this);
		for(int i = 0; i < getColumnCount(); i++){
			Property prop = getProperty(i);
			item.setValue(prop.getName(), getDefaultValue(prop.getName()));
		}
		return item;
	}
	
	// *******************************************************************************
	// Undo
	// *******************************************************************************
	public void setUndoManager(UndoManager um){
		_undoManager = um;
	}
	public UndoManager getUndoManager(){
		return _undoManager;
	}
	
	
	// *******************************************************************************
	// Save/Load
	// *******************************************************************************
	public void assign(Element el){
		// Loading replaces all rows: they are cleared, then one row is added per child element
		// named Row in el's namespace; other children are ignored, and the add/remove edits are
		// not kept.
		String nsuri = el.getNamespaceURI();
		if(_syncDef != null) _syncDef.beginUpdate();
		clearItems();
		for(Node n = el.getFirstChild(); n != null; n = n.getNextSibling()){
			if(n.getNodeType() == Node.ELEMENT_NODE && DOMUtil.isQName(n, nsuri, E_ROW)){
				CategoryItem item = createCategoryItem((Element)n);
				addItem(item);
			}
		}
		if(_syncDef != null) _syncDef.endUpdate(null);
	}
	private CategoryItem createCategoryItem(Element el){
		String nsuri = el.getNamespaceURI();
		CategoryItem item = new CategoryItem(this);
		// 属性値の読み込み既定値を設定
		for(int i = 0; i < _propList.size(); i++){
			Object entry = _propList.get(i);
			if(entry instanceof FlowProperty){
				FlowProperty prop = (FlowProperty)entry;
				String value = prop.getLoadingDefault();
				if(value != null){
					String name = prop.getName();
					try{
						prop.setValueAsString(value);
						item.setValue(name, prop.getValue());
					}catch(PropertyException e){
					}
				}
			}
		}
		
		// Attributes are matched by local name, or by node name when the DOM is not
		// namespace-aware. The macro attribute is accepted only when its namespace equals the
		// element's, or both are null; other attributes are matched to columns, and unknown ones
		// are dropped.
		NamedNodeMap attrs = el.getAttributes();
		for(int i = 0; i < attrs.getLength(); i++){
			Node attr = attrs.item(i);
			String name = attr.getLocalName();
			if(name == null) name = attr.getNodeName();
			String value = attr.getNodeValue();
			
			if(A_MACRO.equals(name) && ((nsuri != null && nsuri.equals(attr.getNamespaceURI())) || (nsuri == null && attr.getNamespaceURI() == null))){
				item.setMacro(value);
			}else{
				Property prop = getProperty(name);
				// 既定値は常に大文字スタートで統一とする
				if(prop == null && "default".equals(name)){
					name = "Default";
					prop = getProperty(name);
				}
				if(prop != null) setItemValue(prop, item, name, value);
			}
		}
		// Attr children carry cells whose column names cannot be written as attributes; the column
		// name comes from the name attribute, and an element with no text is skipped.
		for(Node n = el.getFirstChild(); n != null; n = n.getNextSibling()){
			if(n.getNodeType() == Node.ELEMENT_NODE && DOMUtil.isQName(n, nsuri, E_ATTR)){
				Element attr = (Element)n;
				String name = attr.getAttribute(A_NAME);
				String value = DOMUtil.getChildText(attr);
				if(value == null) continue;
				
				Property prop = getProperty(name);
				if(prop != null) setItemValue(prop, item, name, value);
			}
		}
		return item;
	}
	private void setItemValue(Property prop, CategoryItem item, String name, String value){
		// Password columns are stored encrypted, so the unwrapped property receives the text
		// through setEncryptValue; other columns parse it as a string. The shared column property
		// then provides the typed value, and parse errors leave the cell unchanged.
		Property naked = PropertyUtil.getNakedProperty(prop);
		try{
			if(naked instanceof PasswordProperty){
				((PasswordProperty)naked).setEncryptValue(value);
			}else{
				prop.setValueAsString(value);
			}
			item.setValue(name, prop.getValue());
		}catch(PropertyException e){
		}
	}

	public void assignTo(Element el){
		// Writes the category name, then one Row element per row in row order, in el's namespace
		// and with el's prefix.
		Document doc = el.getOwnerDocument();
		String prefix = el.getPrefix();
		String nsuri = el.getNamespaceURI();
		
		String rowName = E_ROW;
		String attrName = E_ATTR;
		String macroName = A_MACRO;
		if(prefix != null && prefix.length() > 0){
			rowName = prefix + ":" + rowName;
			attrName = prefix + ":" + attrName;
			macroName = prefix + ":" + macroName;
		}
		el.setAttribute(A_NAME, getName());
		
		for(int i = 0; i < getRowCount(); i++){
			CategoryItem item = getItem(i);
			Element row = doc.createElementNS(nsuri, rowName);
			for(int j = 0; j < _propList.size(); j++){
				Property prop = (Property)_propList.get(j);
				// On the value column, a row's macro is written as the macro attribute instead of
				// the cell value.
				if(prop == _valueProp && item.getMacro() != null){
					row.setAttributeNS(nsuri, macroName, item.getMacro());
					continue;
				}
				
				Object value = item.getValue(prop.getName());
				// Null cells are not written, so on reload such a cell gets only the loading
				// default, if any.
				if(value == null) continue;
				try{
					if(value instanceof String){
						prop.setValueAsString((String)value, false);
					}else{
						prop.setValue(value, false);
					}
					String strValue = prop.getValueAsString();
					// パスワードの設定値は暗号化して保持する
					Property naked = PropertyUtil.getNakedProperty(prop);
					if(naked instanceof PasswordProperty) strValue = ((PasswordProperty)naked).getEncryptValue();
					
					// Column names that are valid NCNames become attributes; other names are
					// written as an Attr child element holding the name and the text, which
					// createCategoryItem reads back.
					if(NameCharacter.validNCName(prop.getName())){
						row.setAttribute(prop.getName(), strValue);
					}else{
						Element attr = doc.createElementNS(nsuri, attrName);
						attr.setAttribute(A_NAME, prop.getName());
						DOMUtil.setChildText(attr, strValue);
						row.appendChild(attr);
					}
				}catch(PropertyException e){
					// A cell that fails to convert is skipped with a stack trace, and the
					// remaining cells are still written.
					e.printStackTrace();
				}
			}
			el.appendChild(row);
		}
	}
	
	// *******************************************************************************
	// events
	// *******************************************************************************
	/*
	 * @see com.pelvonia.asteria.flowbuilder2.mapper.MappingHolder#addMappingHolderListener(com.pelvonia.asteria.flowbuilder2.event.MappingHolderListener)
	 */
	public void addMappingHolderListener(MappingHolderListener l){
		_listenerList.add(MappingHolderListener.class, l);
	}
	/*
	 * @see com.pelvonia.asteria.flowbuilder2.mapper.MappingHolder#removeMappingHolderListener(com.pelvonia.asteria.flowbuilder2.event.MappingHolderListener)
	 */
	public void removeMappingHolderListener(MappingHolderListener l){
		_listenerList.remove(MappingHolderListener.class, l);
	}
	
	/**
	 * リスナを追加。
	 */
	public void addCategoryPropertyListener(CategoryPropertyListener l){
		_listenerList.add(CategoryPropertyListener.class, l);
	}
	/**
	 * リスナを削除。
	 */
	public void removeCategoryPropertyListener(CategoryPropertyListener l){
		_listenerList.remove(CategoryPropertyListener.class, l);
	}

	
	private UndoableEdit fireItemEvent(CategoryItem item, int idx, boolean bAdd, UndoableEdit undo){
		// With no listeners the original edit is returned unchanged; listeners may add edits to
		// the event's compound undo list, which are then combined after the original into one
		// ended CompoundEdit so they undo together.
		CategoryPropertyListener[] ls = _listenerList.getListeners(CategoryPropertyListener.class);
		if(ls.length == 0) return undo;
		
		// 2: 追加, 3: 削除
		CategoryPropertyEvent e = new CategoryPropertyEvent(this, item, idx, bAdd ? 2 : 3);
		for(int i = 0; i < ls.length; i++){
			if(bAdd){
				ls[i].itemAdded(e);
			}else{
				ls[i].itemRemoved(e);
			}
		}
		List list = e.getCompoundUndoList();
		if(list == null) return undo;
		CompoundEdit ce = new CompoundEdit();
		ce.addEdit(undo);
		for(int i = 0; i < list.size(); i++) ce.addEdit((UndoableEdit)list.get(i));
		ce.end();
		return ce;
	}
	
	private void fireStructureChanged(){
		// Only MappingHolderListeners are notified, with an event that carries no row.
		MappingHolderListener[] ls = _listenerList.getListeners(MappingHolderListener.class);
		if(ls.length == 0) return;
		MappingHolderEvent e = new MappingHolderEvent(this);
		for(int i = 0; i < ls.length; i++){
			ls[i].structureChanged(e);
		}
	}
	UndoableEdit fireItemChanged(CategoryItem item, String name, Object oldValue, Object newValue, UndoableEdit undo){
		// The row is located with indexOf and then checked by identity, so a row that is not in
		// the list, or an equal but different object, leaves the edit unchanged and fires no
		// events.
		int idx = _itemList.indexOf(item);
		if(idx == -1) return undo;
		if(getItem(idx) != item) return undo;
		
		// フィールドを連携中の場合、フィールドの変更を適用
		if(_syncDef != null){
			// Relies on field idx matching row idx. A key-column change renames the field, so its
			// new value must be a String; a Type change applies only when the type parses and is
			// accepted, otherwise the field keeps its old type.
			Field field = _syncDef.getField(idx);
			if(_keyProp != null && name.equals(_keyProp.getName())) field.setName((String)newValue);
			if(name.equals("Type") && newValue != null){
				FieldType ft = FieldType.strToType(newValue.toString());
				// カテゴリが受理可能なタイプなら設定
				if(ft != null && _syncDef.isAcceptType(ft)) field.setType(ft);
			}
		}
		
		// CategoryPropertyEvent
		CategoryPropertyListener[] ls = _listenerList.getListeners(CategoryPropertyListener.class);
		if(ls.length > 0){
			CategoryPropertyEvent e = new CategoryPropertyEvent(this, item, idx, name, oldValue, newValue, 1);
			for(int i = 0; i < ls.length; i++){
				ls[i].propertyChanged(e);
			}
			List list = e.getCompoundUndoList();
			if(list != null){
				// 復元情報の拡張
				CompoundEdit ce = new CompoundEdit();
				ce.addEdit(undo);
				for(int i = 0; i < list.size(); i++) ce.addEdit((UndoableEdit)list.get(i));
				ce.end();
				undo = ce;
			}
		}
		// MappingHolderListener
		boolean bEvent = true;
		// マッピングキー名が変更された場合だけ
		if(_keyProp == null || !name.equals(_keyProp.getName())) bEvent = false;
		MappingHolderListener[] mappingListeners = _listenerList.getListeners(MappingHolderListener.class);
		if(mappingListeners.length == 0) bEvent = false;
		
		if(bEvent){
			MappingHolderEvent e = new MappingHolderEvent(this, item);
			for(int i = 0; i < mappingListeners.length; i++){
				mappingListeners[i].itemNameChanged(e);
			}
		}
		return undo;
	}
	
	// *******************************************************************************
	// BaseObjectMetaData
	// *******************************************************************************
	public void setup(BaseObjectMetaData meta, BaseObjectMetaDataParser parentParser, Element el){
		// Column and metadata setup are delegated to a parser bound to this category.
		CategoryMetaDataParser parser = new CategoryMetaDataParser(meta, parentParser, this);
		parser.setup(el);
	}
	
	// *******************************************************************************
	// SearchTarget
	// *******************************************************************************
	/*
	 * @see com.pelvonia.asteria.flowbuilder2.search.SearchTarget#getTargetStrings()
	 */
	public String[] getTargetStrings(){
		// Collects cell text row by row and column by column; the macro stands in for the value
		// column, and null cells are skipped. For example, two rows by three columns with one null
		// cell give five strings.
		List list = new ArrayList();
		for(int i = 0; i < getRowCount(); i++){
			CategoryItem item = getItem(i);
			for(int j = 0; j < getColumnCount(); j++){
				Property prop = getProperty(j);
				
				if(prop == getValueProperty() && item.getMacro() != null){
					list.add(item.getMacro());
				}else{
					Object value = item.getValue(prop.getName());
					if(value != null) list.add(value.toString());
				}
			}
		}
		String[] ret = new String[list.size()];
		return (String[])list.toArray(ret);
	}
	/*
	 * @see com.pelvonia.asteria.flowbuilder2.search.SearchTarget#replace(java.util.regex.Pattern, java.lang.String, java.lang.String)
	 */
	public UndoableEdit replace(Pattern pattern, String targetStr, String replaceStr) throws PropertyException, PropertyChangeVetoException{
		// quoteReplacement makes $ and \ in the replacement literal. Only a cell whose whole text
		// equals targetStr is handled: the first such cell is replaced and its edit returned; if
		// that cell is read-only or not editable, a veto is thrown instead, and when no cell
		// matches the result is null.
		replaceStr = Matcher.quoteReplacement(replaceStr);
		List list = new ArrayList();
		for(int i = 0; i < getRowCount(); i++){
			CategoryItem item = getItem(i);
			for(int j = 0; j < getColumnCount(); j++){
				Property prop = getProperty(j);
				String oldStr = null;
				if(prop == getValueProperty() && item.getMacro() != null){
					oldStr = item.getMacro();
				}else{
					Object value = item.getValue(prop.getName());
					oldStr = (value == null ? null : value.toString());
				}
				if(oldStr == null || !oldStr.equals(targetStr)) continue;
				if(!isReadOnly() && prop.isEditable()){
					String newStr = pattern.matcher(oldStr).replaceAll(replaceStr);
					// マクロ定義欄だったらitemのマクロを更新
					if(prop == getValueProperty() && item.getMacro() != null){
						item.setMacro(newStr);
						return new CategoryItemMacroCommand(item, oldStr, newStr);
					}else{
						// An invalid result throws a PropertyException carrying the new text, and
						// the cell stays unchanged.
						if(!ReplaceEngine.isValidReplaceValue(prop, newStr)) throw new PropertyException(newStr);
						
						// The text is parsed through the column property so that the row receives
						// a value of the column's type; the row's setValue supplies the undo edit.
						prop.setValueAsString(newStr);
						Object newValue = prop.getValue();
						return item.setValue(prop.getName(), newValue);
					}
				}
				throw new PropertyChangeVetoException();
			}
		}
		return null;
	}
	
	/**
	 * マッピングタブのアイコンを取得。
	 */
	public Icon getItemIcon(){
		return _icon;
	}
	/**
	 * このプロパティのマッピングタブのアイコンを設定。
	 */
	public void setItemIcon(Icon icon){
		_icon = icon;
	}

	/**
	 * このカテゴリから変数リストを作る。
	 * 変数名は item.getName() に依存。
	 */
	public VariableList toVariableList(){
		// Each row becomes one variable named by the row's name; its value comes from the value
		// column through Value.create, and an empty string-typed Value is used when there is no
		// value column or create returns null.
		VariableList ret = new VariableList();
		for(int i = 0; i < getRowCount(); i++){
			CategoryItem item = getItem(i);
			String name = item.getName();
			Value v = null;
			if(_valueProp != null){
				v = Value.create(item.getValue(_valueProp.getName()));
			}
			if(v == null) v = new Value(Value.TYPE_STRING);
			
			ret.putValue(name, v);
			
		}
		return ret;
	}
	
	/*
	 * @see com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface#getDifference(com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface)
	 */
	public Difference getDifference(AdditionalPropertyInterface api){
		// A property of another type yields a single difference holding both class names as the
		// old and new values.
		if(!(api instanceof CategoryProperty)){
			Difference diff = new Difference(this, getDisplayName(), 3);
			diff.setOldValue(getClass().getName());
			diff.setNewValue(api.getClass().getName());
			return diff;
		}
		Difference diff = new Difference(this, getDisplayName(), 3);
		CategoryProperty cp = (CategoryProperty)api;
		// Rows of the other category are matched by this row's name through its getItemByKey.
		// Unmatched rows here get kind 2, matched but unequal rows get kind 3 with per-column
		// children, and rows left in the other get kind 1. For example, this [A, B] against the
		// other [B', C] gives A:2, B:3, C:1, and with no children the result is null.
		List itemList = new LinkedList();
		for(int i = 0; i < cp.getRowCount(); i++) itemList.add(cp.getItem(i));
		// 列情報が異なる場合を考慮はしない
		
		for(int i = 0; i < getRowCount(); i++){
			CategoryItem item1 = getItem(i);
			CategoryItem item2 = cp.getItemByKey(item1.getName());
			if(item2 == null){
				Difference child = new Difference(item1, item1.getName(), 2);
				diff.add(child);
			}else{
				// Each matched row is taken out of the list, so only the other category's
				// unmatched rows remain at the end.
				itemList.remove(item2);
				if(!item1.equalsIgnoreOwner(item2)){
					Difference child = new Difference(item1, item1.getName(), 3);
					buildChildDiff(child, item1, item2);
					diff.add(child);
				}
			}
		}
		if(itemList.size() > 0){
			for(Iterator it = itemList.iterator(); it.hasNext(); ){
				CategoryItem item2 = (CategoryItem)it.next();
				Difference child = new Difference(item2, item2.getName(), 1);
				diff.add(child);
			}
		}
		return diff.getChildCount() == 0 ? null : diff;
	}
	private void buildChildDiff(Difference diff, CategoryItem item1, CategoryItem item2){
		// This category's columns are used for both rows; on the value column a macro takes the
		// place of the cell value, and values are shown through the column's choice display names
		// when it provides them.
		for(int i = 0; i < getColumnCount(); i++){
			Property prop = getProperty(i);
			ChoiceItemProvider cip = (ChoiceItemProvider)prop.getAdapter(ChoiceItemProvider.class);
			Object v1 = prop == getValueProperty() && item1.getMacro() != null ? item1.getMacro() : item1.getValue(prop.getName());
			Object v2 = prop == getValueProperty() && item2.getMacro() != null ? item2.getMacro() : item2.getValue(prop.getName());
			// Two nulls count as equal; any other pair differs unless v1.equals(v2), and this
			// includes a non-null v1 against a null v2.
			if((v1 == null && v2 != null) || (v1 != null && !v1.equals(v2))){
				Difference child = new Difference(item1, prop.getDisplayName(), 3);
				if(v1 != null){
					if(cip != null && cip.getChoiceItemDisplayNameProvider() != null) v1 = cip.getChoiceItemDisplayNameProvider().getDisplayName(v1);
					child.setOldValue(v1.toString());
				}
				if(v2 != null){
					if(cip != null && cip.getChoiceItemDisplayNameProvider() != null) v2 = cip.getChoiceItemDisplayNameProvider().getDisplayName(v2);
					child.setNewValue(v2.toString());
				}
				diff.add(child);
			}
		}
	}
}
