package com.pelvonia.asteria.flowbuilder2.stream.field;

import com.pelvonia.asteria.flowbuilder2.constants.DefinitionConstants;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionEvent;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionListener;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingHolder;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingIcons;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItem;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.command.FieldAddCommand;
import com.pelvonia.asteria.flowbuilder2.stream.command.FieldDeleteCommand;
import com.pelvonia.asteria.flowbuilder2.stream.command.FieldMoveCommand;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.IOType;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.util.NamedList;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.event.EventListenerList;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * ストリームの属性定義を持つクラスです。<br>
 */
public class FieldDefinition implements Cloneable, MappingHolder
{
	/** このフィールドの属性定義のタイプがレコードであることを表す定数です。 */
	public static final String TYPE_RECORD = "Record";
	/** このフィールドの属性定義のタイプが単一属性であることを表す定数です。 */
	public static final String TYPE_SINGLE = "Single";
	/** このフィールドの属性定義のタイプが固定長データであることを表す定数です。 */
	public static final String TYPE_FIXED = "FixedLength";
	/** このフィールドの属性定義のタイプがXMLであることを表す定数です。 */
	public static final String TYPE_XML = "XML";
	/** このフィールドの属性定義のタイプがJSONであることを表す定数です。 */
	public static final String TYPE_JSON = "JSON";
	/** このフィールドの属性定義のタイプが可変長データであることを表す定数です。 */
	public static final String TYPE_VARIABLE = "Variable";

	/** 属性定義の列名称 */
	public static final String COLNAME_NAME  = "Name";
	/** 属性定義の列タイプ */
	public static final String COLNAME_TYPE  = "Type";
	/** 属性定義の列説明 */
	public static final String COLNAME_DESC  = "Description";

	/** デフォルトで受け入れるフィールドタイプ */
	private static final FieldType[] DEFAULT_ACCEPT_TYPES = new FieldType[]
		{FieldType.STRING, FieldType.INTEGER, FieldType.DOUBLE,
			FieldType.DECIMAL, FieldType.BOOLEAN, FieldType.DATETIME, FieldType.BINARY};

	/** デフォルトのレコード名 */
	private static final String DEFAULT_NAME = "Stream Data";

	/** "Field"エレメント */
	public static final String E_FIELD = "Field";
	/** "name"アトリビュート */
	public static final String A_NAME  = "name";

	/** 受け入れるフィールドタイプ */
	private FieldType[] _acceptTypes;

	/** このレコードの属性定義を保持します。リストの要素は{@link Field}クラスです。 */
	protected Vector _list = new Vector();

	/** レコード名を保持します。 */
	private String _name = DEFAULT_NAME;

	/** リスナリスト。 */
	private EventListenerList _listenerList = null;

	/** beginUpdate() の入れ子の深さ。0 より大きい間はイベントを保留します。 */
	private int _updateFlag = 0;
	/** イベントリスト */
	private List _updateList = null;

	/** ID のシリアライズ */
	private boolean _bSerializeFieldId = false;

	/** 読取専用項目 */
	private String[] _readOnlyColumns = null;

	/** 属性定義アイコン */
	private Icon _icon = MappingIcons.ICON_FIELD_VALUE;

	/**
	 * デフォルト引数なしのコンストラクタ。<br>
	 * デフォルトのフィールドタイプを受け入れます。
	 */
	public FieldDefinition()
	{
		this(DEFAULT_ACCEPT_TYPES);
	}

	/**
	 * 受け入れるフィールドタイプを指定したコンストラクタ
	 * @param acceptTypes 受け入れるフィールドタイプ
	 */
	public FieldDefinition(FieldType[] acceptTypes)
	{
		_acceptTypes = acceptTypes;
	}

	/**
	 * このレコードの種類を返します。<br>
	 * レコードの場合は必ず "Record" を返します
	 * @return {@link #TYPE_RECORD} の文字列。
	 */
	public String getType()
	{
		return TYPE_RECORD;
	}

	/**
	 * このレコードの名前を返します。
	 * @return このレコードの名前を返します。
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * このレコードの名前をセットします。
	 * @param name このレコードの名前をセットします。
	 */
	public void setName(String name)
	{
		_name = name;
	}

	/**
	 * このレコードの名前ラベルを返します。
	 * @return このレコードの名前ラベルを返します。
	 */
	public String getNameLabel()
	{
		return UI.FIELD_NAME;
	}

	/**
	 * ユーザが編集可能なフィールド定義であればtrueを返します。
	 */
	public boolean isUserDefinable()
	{
		return true;
	}

	/**
	 * 変更不可な列名称を返します。
	 * @return 変更不可の列名称（ない場合は null)を返します。
	 */
	public String[] getReadOnlyColumns()
	{
		return _readOnlyColumns;
	}

	/**
	 * 指定パラメータが変更不可な列の場合は true、それ以外の場合は false を返します。
	 * @param columnName 列名称
	 * @return true=読取専用 / false=編集可能
	 */
	public boolean isReadOnlyColumn(String columnName)
	{
		// No read-only columns are held as null, not as an empty array.
		if(_readOnlyColumns == null)
		{
			return false;
		}

		for(int i=0; i<_readOnlyColumns.length; i++)
		{
			if(_readOnlyColumns[i].equals(columnName))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * フィールド定義で読み取り参照する属性を追加します。
	 * @param columnName
	 */
	public void addReadOnlyColumn(DefinitionConstants.FIELD_DEFINITION_READONLY_VALUES columnName)
	{
		if(columnName == null)
		{
			return;
		}
		if(_readOnlyColumns == null)
		{
			// 初回追加の場合
			_readOnlyColumns = new String[1];
			// The enum constant's name() is stored. isNameLock therefore matches only if that name
			// is exactly "Name".
			_readOnlyColumns[0] = columnName.name();
		}
		else
		{
			// 列：追加済みの場合
			if(isReadOnlyColumn(columnName.name()))
			{
				return;
			}
			// The array is always replaced, never changed in place, so a clone that shares the old
			// array is not affected.
			String[] temp = new String[_readOnlyColumns.length + 1];
			System.arraycopy(_readOnlyColumns, 0, temp, 0, _readOnlyColumns.length);
			temp[temp.length - 1] = columnName.name();
			_readOnlyColumns = temp;
		}
	}

	/**
	 * フィールド定義で読み取り参照する属性を削除します。
	 * @param columnName
	 */
	public void removeReadOnlyColumn(String columnName)
	{
		if(_readOnlyColumns == null)
		{
			return;
		}
		if(isReadOnlyColumn(columnName))
		{
			if(_readOnlyColumns.length == 1)
			{
				// カラムを１件のみ持っている場合
				_readOnlyColumns = null;
			}
			else
			{
				// 複数のカラムを持っている場合
				String[] temp = new String[_readOnlyColumns.length - 1];
				int idx = 0;
				for(int i=0; i<_readOnlyColumns.length; i++)
				{
					if(!_readOnlyColumns[i].equals(columnName))
					{
						temp[idx++] = _readOnlyColumns[i];
					}
				}
				_readOnlyColumns = temp;
			}
		}
	}

	/**
	 * 名前列が変更不可かを返します。
	 * @return 名前列が読取専用の場合は true
	 */
	public boolean isNameLock()
	{
		return isReadOnlyColumn(COLNAME_NAME);
	}

	/**
	 * フィールドの列属性において読取専用項目が存在する場合は true を返します。<br>
	 * 例えば、属性名称は読み取り専用、属性詳細だけは編集可能のような場合に使います。
	 * @return READONLY項目あり=true / READONLY項目なし=false
	 */
	public boolean hasReadOnlyColumn()
	{
		return _readOnlyColumns != null && _readOnlyColumns.length > 0;
	}

	/**
	 * 受け入れるフィールドタイプを返します。
	 * @return 受け入れるフィールドタイプを返します。
	 */
	public FieldType[] getAcceptTypes()
	{
		return _acceptTypes;
	}

	/**
	 * 受け入れるフィールドタイプをセットします。
	 * @param types 受け入れるフィールドタイプをセットします。
	 */
	public void setAcceptTypes(FieldType[] types)
	{
		_acceptTypes = types;
	}

	/**
	 * 受け入れるフィールドタイプの判定を行います。
	 * @param ft 判定対象フィールドタイプ
	 * @return true = 受け入れOK / false = 受け入れNG
	 */
	 public boolean isAcceptType(FieldType ft)
	 {
	 	for(int i=0; i<_acceptTypes.length; i++)
	 	{
	 		// Types are compared by identity.
	 		if(_acceptTypes[i] == ft)
	 		{
	 			return true;
	 		}
	 	}
	 	return false;
	}

	/**
	 * レコードにフィールドを一つ追加します。<br>
	 * レコードの後尾に追加されます。
	 * @param f 追加するフィールド
	 * @return アンドゥコマンド
	 */
	public UndoableEdit add(Field f)
	{
		return insert(f, _list.size());
	}

	/**
	 * レコードに指定のインデックスにフィールドを一つ追加します。<br>
	 * @param f 追加するフィールド
	 * @param idx インデックス
	 * @return アンドゥコマンド
	 */
	public UndoableEdit insert(Field f, int idx)
	{
		// An idx at or past the end appends. A negative idx throws from insertElementAt.
		if(idx >= _list.size())
		{
			_list.add(f);
		}
		else
		{
			_list.insertElementAt(f, idx);
		}
		f.setOwner(this);
		UndoableEdit undo = new FieldAddCommand(this, f, idx);
		undo = fireEvent(3, f, idx, undo, null);
		return undo;
	}

	/**
	 * フィールド定義から、指定したフィールドを削除します。
	 * @param f 削除するフィールド
	 * @return アンドゥコマンド
	 */
	public UndoableEdit remove(Field f)
	{
		// The index is taken before removal so the delete command can put the field back at the
		// same position.
		int idx = _list.indexOf(f);
		if(idx == -1)
		{
			return null;
		}
		_list.remove(f);
		f.setOwner(null);
		UndoableEdit undo = new FieldDeleteCommand(this, f, idx);
		undo = fireEvent(4, f, idx, undo, null);
		return undo;
	}

	/**
	 * 指定インデックスのフィールドが存在する場合は、そのフィールドを削除します。
	 * @param idx インデックス
	 * @return アンドゥコマンド
	 */
	public UndoableEdit remove(int idx)
	{
		return remove(getField(idx));
	}

	/**
	 * 指定範囲のフィールドを削除します。
	 * @param start 開始インデックス
	 * @param end 終了インデックス
	 * @return アンドゥコマンド
	 */
	public UndoableEdit remove(int start, int end)
	{
		// subList is a view, so it is copied before removeAll changes the list. end is exclusive,
		// and a bad range throws IndexOutOfBoundsException.
		List ret = new ArrayList(_list.subList(start, end));
		_list.removeAll(ret);
		UndoableEdit undo = new FieldDeleteCommand(this, ret, start);
		beginUpdate();
		// Every event reports start as its index. Removing [2,5) drops three fields, and all three
		// events carry index 2.
		for(int i=0; i<ret.size(); i++)
		{
			fireEvent(4,
				(Field)ret.get(i), start, undo, null);
		}
		undo = endUpdate(undo);
		return undo;
	}

	/**
	 * 引数で指定したフィールドが、現在の定義の中で上に移動できる場合は
	 * true を返します。falseは一番上にあるなどの場合に返します。
	 * @param f　フィールド
	 * @return 移動可能 = true / 移動不可能 = false
	 */
	public boolean canMoveUp(Field f)
	{
		int idx = _list.indexOf(f);
		return idx > 0;
	}

	/**
	 * 引数で指定したフィールドを、上の位置に接して移動します。<br>
	 * 引数で指定したフィールドがレコード中に存在しない場合は何もせず
	 * nullを返します。
	 * @param f フィールド
	 * @return アンドゥコマンド
	 */
	public UndoableEdit moveUp(Field f)
	{
		if(!canMoveUp(f))
		{
			return null;
		}

		int idx = _list.indexOf(f);
		swap(idx, idx - 1);
		UndoableEdit undo = undo = new FieldMoveCommand(this, f, true);
		// The event carries the index from before the swap.
		undo = fireEvent(5, f, idx, undo, null);
		return undo;
	}

	/**
	 * 引数で指定したフィールドが、現在の定義の中で下に移動できる場合は
	 * true を返します。falseは一番下にあるなどの場合に返します。
	 * @param f　フィールド
	 * @return 移動可能 = true / 移動不可能 = false
	 */
	public boolean canMoveDown(Field f)
	{
		int idx = _list.indexOf(f);
		// The -1 check is needed because -1 < size()-1 would otherwise report a missing field as
		// movable. canMoveUp needs no such check, since idx > 0 already excludes -1.
		return idx != -1 && idx < _list.size() - 1;
	}

	/**
	 * 引数で指定したフィールドを、下の位置に接して移動します。<br>
	 * 引数で指定したフィールドがレコード中に存在しない場合は何もせず
	 * nullを返します。
	 * @param f フィールド
	 * @return アンドゥコマンド
	 */
	public UndoableEdit moveDown(Field f)
	{
		if(!canMoveDown(f))
		{
			return null;
		}

		int idx = _list.indexOf(f);
		swap(idx, idx + 1);
		UndoableEdit undo = new FieldMoveCommand(this, f, false);
		undo = fireEvent(6, f, idx, undo, null);
		return undo;
	}

	/**
	 * 2つのインデックスのデータを交換します。
	 */
	private void swap(int idx1, int idx2)
	{
		Object o1 = _list.get(idx1);
		Object o2 = _list.get(idx2);
		_list.set(idx1, o2);
		_list.set(idx2, o1);
	}

	/**
	 * このレコードのフィールド個数を返します。
	 * @return このレコードのフィールド個数を返します。
	 */
	public int size()
	{
		return _list.size();
	}

	/**
	 * Returns the fields of this record in order, as a new list.
	 * @return the fields of this record
	 */
	public List<Field> getFieldList()
	{
		List<Field> ret = new ArrayList<Field>(_list.size());
		for(int i=0; i<_list.size(); i++)
		{
			ret.add((Field)_list.get(i));
		}
		return ret;
	}

	/**
	 * このレコードのフィールドの一つを返します。
	 * @param idx インデックスを指定します
	 * @return このレコードのフィールドを返します。
	 */
	public Field getField(int idx)
	{
		// An out-of-range index gives null rather than throwing. remove(int) relies on this:
		// remove(null) finds no index and returns null.
		if(idx < 0 || idx >= _list.size())
		{
			return null;
		}
		else
		{
			return (Field) _list.get(idx);
		}
	}

	/**
	 * このレコードのフィールドの一つを返します。
	 * @param name フィールドの名前を指定します
	 * @return このレコードのフィールドを返します。
	 */
	public Field getField(String name)
	{
		return getField(indexOfName(name));
	}

	/**
	 * IDを指定し、フィールドを取得します。<br>
	 * 合致するフィールドが存在しない場合はnullを返します。
	 * @param id フィールド固有のID
	 * @return フィールド定義
	 */
	public Field getFieldById(String id)
	{
		for(int i=0; i<_list.size(); i++)
		{
			Field f = getField(i);
			// Stops at the first field whose id matches.
			if(f.getId().equals(id))
			{
				return f;
			}
		}
		return null;
	}

	/**
	 * このフィールド定義の新しいテーブルモデルを返します。
	 * @return テーブルモデルを返します。
	 */
	public FieldTableModel getModel()
	{
		// Each call returns a new model.
		return new FieldTableModel(this);
	}

	/**
	 * 指定のフィールドのインデックスを返します。
	 * @return 指定のフィールドのインデックスを返します。
	 */
	public int indexOf(Field f)
	{
		return _list.indexOf(f);
	}

	/**
	 * 指定のフィールドの名前のインデックスを返します。
	 * @param name フィールド名
	 * @return 指定のフィールドのインデックスを返します。
	 */
	public int indexOfName(String name)
	{
		// Names may repeat, and the first match wins.
		for(int i=0; i<_list.size(); i++)
		{
			Field f = getField(i);
			if(f.getName().equals(name))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * 同じ名前のフィールドが存在するかを判定します
	 * @param name フィールド名
	 * @return true = 存在する / false = 存在しない
	 */
	public boolean containsName(String name)
	{
		return indexOfName(name) != -1;
	}

	/**
	 * 新しいフィールドインスタンスを生成して返します<br>
	 * デフォルトのフィールドタイプで作成します。
	 * @param name フィールドの名前を指定します。
	 * @return 生成されたフィールド
	 */
	public Field createField(String name)
	{
		// Uses the first accepted type. An empty accept array throws
		// ArrayIndexOutOfBoundsException.
		return createField(name, getAcceptTypes()[0]);
	}

	/**
	 * 新しいフィールドインスタンスを生成して返します。
	 * @param name フィールドの名前を指定します。
	 * @param type フィールドの型を指定します。
	 * @return 生成されたフィールド
	 */
	public Field createField(String name, FieldType type)
	{
		return new Field(name, type);
	}

	/**
	 * 指定したタイプのインポート処理をサポートしているか判定します。
	 * @param type IO種別
	 * @return true = サポートしている / false = サポートしていない
	 */
	public boolean isImportSupport(IOType type)
	{
		IOType[] supports = supportImportTypes();
		for(int i=0; i<supports.length; i++)
		{
			if(supports[i] == type)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * 指定したタイプのエクスポート処理をサポートしているか判定します。
	 * supportExportTypes() との一致を判定します。
	 */
	public boolean isExportSupport(IOType type)
	{
		IOType[] supports = supportExportTypes();
		for(int i=0; i<supports.length; i++)
		{
			if(supports[i] == type)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * このフィールド定義においてサポートするインポートタイプを返します。
	 */
	public IOType[] supportImportTypes()
	{
		IOType[] ret = new IOType[]
		{
			IOType.FFT, IOType.CSV, IOType.HTML
		};
		return ret;
	}

	/**
	 * このフィールド定義においてサポートするエクスポートタイプを返します。
	 */
	public IOType[] supportExportTypes()
	{
		IOType[] ret = new IOType[]
		{
			IOType.FFT, IOType.CSV
		};
		return ret;
	}

	/**
	 * 指定された名前が有効かを判定します。
	 */
	public boolean validName(String name)
	{
		return name != null && name.length() > 0;
	}

	/**
	 * このフィールド定義が持っているデータの最低限のバリデーションを
	 * 行います。
	 * @exception Exception バリデーションエラーが発生した場合の例外
	 */
	public void validate() throws Exception
	{
		BuilderInfo MF = BuilderInfo.getInstance();
		StringBuffer buf = null;

		for(int i=0; i<_list.size(); i++)
		{
			Field f = getField(i);

			// 名前の妥当性のチェック
			if(!validName(f.getName()))
			{
				if(buf == null)
				{
					buf = new StringBuffer();
				}
				else
				{
					buf.append("\n");
				}
				buf.append(MF.getFormatString(
					2001,
					getNameLabel(), f.getName()));
			}

			// フィールドタイプ
			if(!isAcceptType(f.getType()))
			{
				if(buf == null)
				{
					buf = new StringBuffer();
				}
				else
				{
					buf.append("\n");
				}
				buf.append(MF.getFormatString(
					2206,
					f.getName(), f.getType()));
			}

			// 名前の重複のチェック
			for(int j=0; j<i; j++)
			{
				if(getField(j).getName().equals(f.getName()))
				{
					if(buf == null)
					{
						buf = new StringBuffer();
					}
					else
					{
						buf.append("\n");
					}
					buf.append(MF.getFormatString(
						2202,
						getNameLabel(), f.getName()));
				}
			}
		}
		if(buf != null)
		{
			// All problems are gathered first, one per line, and thrown together as a single
			// Exception.
			throw new Exception(buf.toString());
		}
	}

	/**
	 * このインスタンスをディープコピーします。
	 * @return このインスタンスをディープコピーします。
	 */
	public Object clone()
	{
		try
		{
			FieldDefinition ret = (FieldDefinition)super.clone();
			// The copy starts with no listeners, so adding the cloned fields fires nothing and the
			// original's listeners are never told about the copy.
			ret._listenerList = null;
			// A fresh Vector keeps the copy from sharing the original's list. add() also makes the
			// copy the owner of each cloned field.
			ret._list = new Vector(_list.size());
			for(int i=0; i<_list.size(); i++)
			{
				ret.add((Field) getField(i).clone());
			}

			return ret;
		} catch(CloneNotSupportedException e)
		{
			throw new IllegalStateException();
		}
	}

	public boolean equals(Object o)
	{
		if(o == this)
		{
			return true;
		}

		if(o instanceof FieldDefinition)
		{
			FieldDefinition fd = (FieldDefinition) o;
			// Compares the name and the fields by position, ignoring field ids. Accept types and
			// read-only columns are not compared.
			if(!_name.equals(fd.getName()))
			{
				return false;
			}
			if(size() != fd.size())
			{
				return false;
			}
			for(int i=0; i<size(); i++)
			{
				if(!getField(i).equalsIgnoreId(fd.getField(i)))
				{
					return false;
				}
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * このフィールド定義の内容を指定のElementに書き出します。
	 */
	public void assignTo(Element el)
	{
		Document doc = el.getOwnerDocument();
		String nsuri = el.getNamespaceURI();
		String name = E_FIELD;
		// Child elements reuse the parent's prefix and namespace, so assign finds them again with
		// isQName.
		if(el.getPrefix() != null)
		{
			name = el.getPrefix() + ":" + name;
		}
		// The default name is not written, and assign keeps the current name when the attribute is
		// absent.
		if(!_name.equals(DEFAULT_NAME))
		{
			// デフォルト名の場合は出力しない
			el.setAttribute(A_NAME, _name);
		}

		for(int i=0; i<_list.size(); i++)
		{
			Element elField = doc.createElementNS(nsuri, name);
			getField(i).assignTo(elField);
			el.appendChild(elField);
		}
	}

	/**
	 * Elementから属性情報を取得します。
	 */
	public void assign(Element el)
	{
		// Replaces the fields without firing events or creating an undo. Only direct children
		// named Field in el's own namespace are read.
		_list.clear();

		// With no name attribute the current name is kept. This pairs with assignTo, which omits
		// the attribute for the default name.
		if(el.getAttributeNode(A_NAME) != null)
		{
			_name = el.getAttribute(A_NAME);
		}

		for(Node node = el.getFirstChild();
			node != null;
			node = node.getNextSibling())
		{

			if(node.getNodeType() == Node.ELEMENT_NODE &&
				DOMUtil.isQName(node, el.getNamespaceURI(), E_FIELD))
			{
				Element child = (Element)node;
				// The field is first created with the first accepted type. f.assign then reads the
				// stored values into it.
				Field f = createField(child.getAttribute(A_NAME));
				f.assign(child);
				f.setOwner(this);
				_list.add(f);
			}
		}

	}

	// ================================================================
	// インタフェース MappingHolder の実装
	// ================================================================

	/**
	 * 持っているMappingItemの数を返します。
	 */
	public int getMappingItemCount()
	{
		return size();
	}

	/**
	 * 持っているMappingItemを返します。
	 * @param idx インデックス
	 * @return 指定のインデックスのマッピングアイテムを返します。
	 * ヌルの場合は登録されていないことを表します。
	 */
	public MappingItem getMappingItem(int idx)
	{
		return getField(idx);
	}

	// ================================================================
	// イベント処理
	// ================================================================

	/**
	 * リスナを追加します。
	 * @param l リスナ
	 */
	public void addFieldDefinitionListener(FieldDefinitionListener l)
	{
		if(_listenerList == null)
		{
			_listenerList = new EventListenerList();
		}
		_listenerList.add(FieldDefinitionListener.class, l);
	}

	/**
	 * リスナを削除します。
	 * @param l リスナ
	 */
	public void removeFieldDefinitionListener(FieldDefinitionListener l)
	{
		if(_listenerList != null)
		{
			_listenerList.remove(FieldDefinitionListener.class, l);
		}
	}

	/**
	 * リスナを返します。
	 * @return リスナ
	 */
	public FieldDefinitionListener[] getFieldDefinitionListeners()
	{
		// Returns null until a listener has been added, and an empty array once all of them are
		// removed.
		if(_listenerList == null)
		{
			return null;
		}
		return
			_listenerList.getListeners(FieldDefinitionListener.class);
	}

	/**
	 * イベントの開始を指定します。<br>
	 * 主に複合操作のイベント開始を指定します。このメソッドを call
	 * することにより、これ以降の {@link #fireEvent(FieldDefinitionEvent, UndoableEdit)} の
	 * イベントが {@link #endUpdate(UndoableEdit)} を call されるまで
	 * 一時保留されます。
	 */
	public void beginUpdate()
	{
		_updateFlag++;
	}

	/**
	 * イベント終了を指定します。<br>
	 * {@link #beginUpdate()} で指定したイベントの発行を終了します。フラグが有効の時だけ
	 * 意味があります。
	 * @param undo アンドゥ／リドゥ コマンド
	 * @return 指定のアンドゥ／リドゥ コマンド
	 */
	public UndoableEdit endUpdate(UndoableEdit undo)
	{
		// Calls nest, and each one must pair with a beginUpdate. Only the outermost call, which
		// brings the depth back to 0, sends the queued events; inner calls just return undo
		// unchanged.
		_updateFlag--;
		if(_updateFlag == 0 && _updateList != null)
		{
			CompoundEdit ce = null;
			for(int i=0; i<_updateList.size(); i++)
			{
				FieldDefinitionEvent e = (FieldDefinitionEvent)
					_updateList.get(i);
				// Every queued event gets one series type except the last, which gets the other,
				// so listeners can tell when a batch is over.
				e.setSeriesType(i == _updateList.size() - 1 ?
					3 :
					2);
				// The private overload goes straight to the listeners, bypassing the queue.
				// Passing null keeps it from wrapping edits, because the merging is done here
				// instead.
				fireEvent(e, null);
				List list = e.getCompoundUndoList();
				if(list != null)
				{
					if(ce == null)
					{
						ce = new CompoundEdit();
						// The compound edit starts with the caller's undo, followed by every edit
						// the listeners attached, in event order. If no listener attaches an edit,
						// the caller's undo is returned as it was.
						if(undo != null)
						{
							ce.addEdit(undo);
						}
					}
					for(int j=0; j<list.size(); j++)
					{
						ce.addEdit((UndoableEdit)list.get(j));
					}
				}
			}
			// Clearing the queue lets the next batch start empty.
			_updateList = null;
			if(ce != null)
			{
				ce.end();
				undo = ce;
			}
		}
		return undo;
	}

	/**
	 * 指定のイベントを発行します。
	 * @param id イベントID
	 * @param f フィールド
	 * @param undo アンドゥ／リドゥ コマンド
	 * @return 指定のアンドゥ／リドゥ コマンド
	 */
	public UndoableEdit fireEvent(int id, Field f, UndoableEdit undo, Object old)
	{
		return fireEvent(id, f, _list.indexOf(f), undo, old);
	}

	/**
	 * 指定のイベントを発行します。
	 * @param id イベントID
	 * @param f フィールド
	 * @param index フィールドの位置
	 * @param undo アンドゥ／リドゥ コマンド
	 * @return 指定のアンドゥ／リドゥ コマンド
	 */
	public UndoableEdit fireEvent(int id, Field f, int index, UndoableEdit undo,
		Object old)
	{
		// リスナがいなければ何もしない
		if(_listenerList == null ||
			_listenerList.getListenerCount(
				FieldDefinitionListener.class) == 0)
		{
			return undo;
		}

		FieldDefinitionEvent e =
			new FieldDefinitionEvent(this, id, f, index, old);
		// While a batch is open, the event is queued and the caller's undo is returned as is.
		// Edits that listeners attach are merged later, in endUpdate.
		if(_updateFlag == 0)
		{
			return fireEvent(e, undo);
		}
		if(_updateList == null)
		{
			_updateList = new ArrayList();
		}
		_updateList.add(e);

		return undo;
	}

	private UndoableEdit fireEvent(FieldDefinitionEvent e, UndoableEdit undo)
	{
		FieldDefinitionListener[] ls =

				_listenerList.getListeners(
					FieldDefinitionListener.class);
		if(ls.length == 0)
		{
			return undo;
		}
		for(int i=0; i<ls.length; i++)
		{
			ls[i].fieldChanged(e);
		}

		// A null undo, as passed on undo/redo replay, makes any edits the listeners attached get
		// dropped.
		if(undo == null)
		{
			return null;
		}

		List list = e.getCompoundUndoList();
		if(list == null)
		{
			return undo;
		}

		CompoundEdit ce = new CompoundEdit();
		ce.addEdit(undo);
		for(int i=0; i<list.size(); i++)
		{
			ce.addEdit((UndoableEdit)list.get(i));
		}
		ce.end();
		return ce;
	}

	/**
	 * フィールドIDのシリアライズ対象とするかを返します。
	 * @return デフォルト= false
	 */
	public boolean isSerializeFieldId()
	{
		return _bSerializeFieldId;
	}

	/**
	 * フィールドIDのシリアライズ対象とするか設定します。
	 * @param b シリアライズ対象とするならtrue 対象外の場合は false
	 */
	public void setSerializeFieldId(boolean b)
	{
		_bSerializeFieldId = b;
	}

	/**
	 * 指定の属性定義をインポートします。
	 * もし、既存の属性定義が存在する場合には強制的に上書きしてインポートします。
	 * @param fd 属性定義
	 * @param keepFieldId フィールドIDをそのまま保持するかを指定
	 * @param oldName 前のフィールド定義の名称
	 * @return アンドゥ／リドゥ コマンド
	 */
	public UndoableEdit importFieldDefinition(FieldDefinition fd,
		boolean keepFieldId, String oldName)
	{
		// The source must report the same getType() string as this definition, or
		// IllegalStateException is thrown.
		if(!fd.getType().equals(getType()))
		{
			throw new IllegalStateException();
		}

		List newList = new ArrayList(fd._list.size());
		for(int i=0; i<fd._list.size(); i++)
		{
			Field f = (Field) fd._list.get(i);
			newList.add(f.clone(keepFieldId));
		}

		// This is a snapshot of the current fields, carrying oldName. It is passed to listeners as
		// the old value and kept for undo.
		List oldList = new NamedList(oldName);
		oldList.addAll(_list);
		// The command gets its own copy of the new list.
		UndoableEdit ret = new ImportCommand(oldList, new ArrayList(newList));
		ret = doImport(oldList, newList, ret);
		return ret;
	}

	/**
	 * 指定の属性定義をインポートします。
	 * もし、既存の属性定義が存在する場合には強制的に上書きしてインポートします。
	 * @param fd 属性定義
	 * @param keepFieldId フィールドIDをそのまま保持するかを指定
	 * @return アンドゥ／リドゥ コマンド
	 */
	public UndoableEdit importFieldDefinition(FieldDefinition fd,
		boolean keepFieldId)
	{
		return importFieldDefinition(fd, keepFieldId, null);
	}

	/**
	 * 指定の属性定義をインポートします。
	 * もし、既存の属性定義が存在する場合には強制的に上書きしてインポートします。
	 * @return アンドゥ／リドゥ コマンド
	 * @param fd 属性定義
	 */
	public UndoableEdit importFieldDefinition(FieldDefinition fd)
	{
		return importFieldDefinition(fd, false, null);
	}

	/**
	 * フィールドのリストを置き換え、インポートイベントを発行します。
	 * Undo/Redo コマンドからも使用されます。
	 */
	private UndoableEdit doImport(List oldList, List list, UndoableEdit undo)
	{
		_list.clear();
		for(int i=0; i<list.size(); i++)
		{
			Field f = (Field) list.get(i);
			f.setOwner(this);
		}
		_list.addAll(list);
		// The event carries no field and index -1 because the whole list was replaced. oldList is
		// passed as the old value.
		return fireEvent(9, null, -1, undo, oldList);
	}

	/**
	 * フィールド定義の属性定義を一括インポートにおけるアンドゥ、リドゥ
	 * のための実装
	 */
	private class ImportCommand extends AbstractUndoableEdit
	{
		private List _oldList;
		private List _newList;

		public ImportCommand(List oldList, List newList)
		{
			_oldList = oldList;
			_newList = newList;
		}

		public void undo() throws CannotUndoException
		{
			super.undo();
			// super.undo() runs first, so an edit in the wrong state throws before the list
			// changes. null undo means replay collects no listener edits.
			doImport(_newList, _oldList, null);
		}

		public void redo() throws CannotRedoException
		{
			super.redo();
			doImport(_oldList, _newList, null);
		}
	}

	/**
	 * このフィールド定義に関係するアイコンを取得します。
	 * @return アイコン
	 */
	public Icon getFieldIcon()
	{
		return _icon;
	}

	/**
	 * このフィールド定義に関係するアイコンを設定します。
	 * @param icon アイコン
	 */
	public void setFieldIcon(Icon icon)
	{
		_icon = icon;
	}
}
