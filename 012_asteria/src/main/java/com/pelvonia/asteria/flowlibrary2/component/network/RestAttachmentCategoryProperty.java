/*
 * Holds REST attachment entries, each mapping a parameter name to a file path. Each entry is kept
 * both in a name-to-Value map and in an insertion-ordered field list. compile reads one XML
 * element per entry and may attach a macro (PropertyMacroByVelocity) to it. getValue expands that
 * macro once into the stored Value, using the context saved by init, until resetMacro clears the
 * done flags. getField refreshes a field's path from getValue before returning it, while clone and
 * assign rebuild the map and macro map with fresh done flags.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.macro.PropertyMacro;
import com.pelvonia.asteria.flowlibrary2.property.macro.PropertyMacroByVelocity;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * RESTの添付ファイルを保持する属性クラス
 * 
 * 
 */
public class RestAttachmentCategoryProperty extends CategoryProperty {

	/**
	 * These are the attribute names read from each compiled element; FileName is optional and
	 * falls back to the last part of FilePath.
	 */
	public static final String ATTRIBUTE_NAME = "Name";
	public static final String ATTRIBUTE_FILE_PATH = "FilePath";
	public static final String ATTRIBUTE_FILE_NAME = "FileName";

	/** マクロ属性 **/
	private static final String A_MACRO = "macro";
	
	/** 最新の実行情報 */
	protected ExecuteContext _context = null;
	
	/** マクロ文字列 */
	private Map<String, MacroInfo> _macroMap = null;
	
	/** 要素格納Map */
	private Map<String, Value> _map = new HashMap<String, Value>();
	
	/** 登録順を保持するためのリスト */
	private List<AttachementField> _fields = new ArrayList<AttachementField>();

	/**
	 * コンストラクタ
	 *
	 * @param name
	 */
	public RestAttachmentCategoryProperty(String name) {
		super(name);
	}
	
	/**
	 * 属性クラスを初期化する。<br>
	 * 引数のExecuteContextはマクロ展開用。
	 * 
	 * @param context フロー実行情報
	 */
    public void init(ExecuteContext context) {
        // Macros only expand once this has been called; with a null context getValue returns the
        // stored Value as is.
        _context = context;
    }

	/**
	 * 指定名に該当する値を取得する。
	 */
    @Override
	public Value getValue(String name) {
		
    	// An unknown name returns null, and then no macro is applied.
    	Value res = _map.get(name);
		
	    if (_macroMap != null && res != null && _context != null) {
			// マクロ展開文字列の設定
	        MacroInfo info = _macroMap.get(name);
			// bSetMacro limits expansion to once per reset, so later calls return the Value
			// already overwritten by the first expansion.
			if (info != null && info.bSetMacro == false) {
				
				String formatted = info.macro.format(_context);

				try {
					// The formatted text is converted to the Value's existing type and written
					// into the stored Value object itself, not into a new one.
					res.setValue(res.getType(), formatted);
				} catch (ValueConvertException e) {
					// On a conversion failure, a warning with code 1004 names the component, the
					// macro text and its output, and the value becomes null instead of the call
					// failing.
					_context.warn(
							1004,
							_context.getCurrentComponent().getName(),
							info.macro.getString(),
							formatted);
					res.setNull();
				}
				
				// The flag is set after a failure too, so a failing macro is not retried until
				// resetMacro.
				info.bSetMacro = true;
			}
		}
		
		return res;
	}

	/**
	 * 要素が1つも無い場合にnullとみなす。
	 */
    public boolean isNull(){
    	// Empty means the map has no entries, not that the stored values are null.
    	return (_map.size() == 0);
    }
	/**
	 * プロパティにセットされたアイテム総数を返す
	 * @return
	 */
	public int size(){
		return _map.size();
	}
	
	/**
	 * セットされている添付ファイルフィールド名一覧を返す。
	 * 
	 * @return
	 */
	public Set keySet() {
		return _map.keySet();
	}
	
	/**
	 * コンパイル処理を行う。要素単位に呼び出される。
	 */
	public void compile(Element el) throws CompileException {
		// パラメータ名
		String name = el.getAttribute(ATTRIBUTE_NAME);
		// DOM returns an empty string for a missing attribute, so both an absent and an empty Name
		// fail with code 2039.
		if (name.length () == 0)
			throw new CompileException(2039, name);

		// ファイルパス
		String filePath = el.getAttribute(ATTRIBUTE_FILE_PATH);

		// ファイル名(未指定時はファイルパスから取得)
		String fileName = el.getAttribute(ATTRIBUTE_FILE_NAME);
		// The list entry is added before the duplicate check below. With FilePath /data/a.txt and
		// no FileName, the file name becomes a.txt.
		_fields.add(new AttachementField(name, filePath, 
				(!StringUtil.isEmpty(fileName)) ? fileName : new File(filePath).getName() ));
		
		Value value = new Value(filePath);
		// put returns the previous value, so a second element with the same Name raises code 2015.
		if (_map.put(name, value) != null)
			throw new CompileException(2015, getName(), name);
		
		// マクロ対応
		if (el.getAttributeNodeNS(el.getNamespaceURI(), A_MACRO) != null) {
			// The macro attribute is read in the element's own namespace. An empty value registers
			// no macro, and a PropertyException while building it leaves the entry without one.
			try {
			    String macroStr = el.getAttributeNS(el.getNamespaceURI(), A_MACRO);
			    if (macroStr != null && macroStr.length() > 0) {
			        PropertyMacroByVelocity velocity = new PropertyMacroByVelocity(macroStr);
			        // The macro map is created lazily and stays null while no entry has a macro;
			        // getValue, clearMacro and cloneMacroMap all rely on that.
			        if (_macroMap == null) {
			            _macroMap = new HashMap<String, MacroInfo>();
			        }
			        _macroMap.put(name, new MacroInfo(velocity));
			    }
			} catch(PropertyException e) {
			}
		}
	}

	/**
	 * このクラスのクローンを生成して返す
	 */
    @Override
	public Object clone() {
		// The map is rebuilt with a new Value per entry instead of being shared. The list copy
		// still holds the same AttachementField objects, which getField updates in place.
		RestAttachmentCategoryProperty ret = (RestAttachmentCategoryProperty)super.clone();
		ret._fields = new ArrayList<AttachementField>(_fields);
		ret._map = new HashMap<String, Value>();
        for(Map.Entry<String, Value>  entry : _map.entrySet()) {
        	ret._map.put( entry.getKey(), new Value( entry.getValue()) );
        }
        
        // マクロマップのクローン生成
        ret._macroMap = cloneMacroMap(_macroMap);

		return ret;
	}

	/**
	 * 指定プロパティの内容をコピーする
	 */
	public void assign(Property prop) {
		// Only a property with the same name may be assigned, otherwise IllegalStateException; the
		// cast below assumes it is this class.
		if (!prop.getName().equals(getName())) {
			throw new IllegalStateException();
		}
		
		RestAttachmentCategoryProperty cp = (RestAttachmentCategoryProperty)prop;
		_fields.clear();
		_fields.addAll(cp._fields);
		// Each Value is put as a new Value built from cp's one, and the macro map is rebuilt below
		// so every done flag starts false.
		for(Map.Entry<String, Value>  entry : cp._map.entrySet()) {
			_map.put(entry.getKey(), new Value(entry.getValue()));
		}
		
		// マクロマップのクローン生成
        _macroMap = cloneMacroMap(cp._macroMap);
	}

	/**
	 * Removing the last macro sets the map back to null, keeping the null-means-no-macros state
	 * that getValue checks.
	 */
	public void clearMacro(String name) {
        if (_macroMap != null) {
			_macroMap.remove(name);
			if (_macroMap.size() == 0) {
				_macroMap = null;
			}
        }
    }

    /**
     * Clears every done flag, so the next getValue for each name expands its macro again, for
     * example with a context passed to init since.
     */
    public void resetMacro() {
        if (_macroMap != null) {
            Iterator it = _macroMap.values().iterator();
            while (it.hasNext()) {
                MacroInfo info = (MacroInfo)it.next();
                info.bSetMacro = false;
            }
        }
    }
    /**
     * 登録されたフィールド数を返す
     *
     * @return
     */
	public int getFieldCount() {
		return _fields.size();
	}

	/**
	 * フィールドを追加する。
	 * @param name
	 * @param filePathValue
	 */
	public void addField(final String name, final Value filePathValue) {

		// Fields added here get the file name from the last part of the path and never get a
		// macro.
		final String filePath = filePathValue.strValue();
		_fields.add(new AttachementField(name, filePath, new File(filePath).getName() ));
		_map.put(name, filePathValue);
	}

	/**
	 * 任意のフィールドインスタンスを取得する
	 * @param i
	 * @return
	 */
	public AttachementField getField(int i) {
		// The field's file path is overwritten from getValue before returning, so a macro result
		// or a changed Value is visible to the caller.
		AttachementField field = _fields.get(i);
		field.setValue(this);
		return _fields.get(i);
	}

	//==========================================================================
	//
	//	クラス：パラメータフィールド
	//
	//==========================================================================
	/**
	 * 添付ファイルのフィールド
	 *
	 */
	public class AttachementField {
		
		//
		// Private メンバー変数
		//
		private String _name;
		private String _filePath;
		private String _fileName;
		
		//==================================================================
		//
		//	コンストラクタ
		//
		//==================================================================
		AttachementField(String name, String filePath, String fileName) {
			_name = name;
			_filePath = filePath;
			_fileName = fileName;
		}

        public String getName() {
            return _name;
        }
        
        public String getFilePath() {
        	return _filePath;
        }
        
        public String getFileName() {
        	return _fileName;
        }
        
        /**
         * Only the file path is refreshed; the file name fixed at creation stays, even if the
         * macro changes the path.
         */
        public void setValue(RestAttachmentCategoryProperty prop) {
        	Value value = prop.getValue(_name);
        	_filePath = value.strValue();
        }
    }  // Classの終端

	/**
	 * マクロマップクローン作成
	 *
	 * @param map
	 * @return Map<String, MacroInfo>のクローンを返す
	 */
	private static Map<String, MacroInfo> cloneMacroMap(Map<String,
	        MacroInfo> map) {
	    // A null map stays null, so the no-macro state carries over to the copy.
	    if (map == null) {
	        return null;
	    }
	    Map<String, MacroInfo> ret = new HashMap<String, MacroInfo>();
	    Iterator it = map.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry entry = (Map.Entry) it.next();
	        String name = (String) entry.getKey();
	        MacroInfo info = (MacroInfo) entry.getValue();
	        // The macro object is shared, but each copy gets a new MacroInfo with bSetMacro false,
	        // so the copy expands its macros again.
	        ret.put(name, new MacroInfo(info.macro));
	    }

	    return ret;
	}

	/**
	 * マクロ情報クラス
	 *
	 */
	private static class MacroInfo {
	    public PropertyMacro macro;
	    /**
	     * This becomes true once getValue has written this macro's result into the Value, and
	     * resetMacro sets it back to false.
	     */
	    public boolean bSetMacro = false;
	    
	    public MacroInfo(PropertyMacro m) {
	        macro = m;
	    }
	}
}  // Classの終端
