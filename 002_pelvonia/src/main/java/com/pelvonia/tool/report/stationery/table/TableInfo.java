package com.pelvonia.tool.report.stationery.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * テーブル情報（テーブル名、項目情報）を格納するクラスです。<br>
 *
 */
public class TableInfo {
    private String _name = null;
    private String _author = null;
    private String _created = null;
    private String _desc = null;
    /**
     * Names stay in insertion order, duplicates included. The two maps are keyed by name, so a
     * repeated name keeps only its last option or detail, and every index holding that name reads
     * the same value.
     */
    private List<String> _fields = new ArrayList<>();
    private Map<String, String> _options = new HashMap<>();
    /**
     * Only the six-argument addField fills this map. Fields added with the other overloads have no
     * entry here.
     */
    private Map<String, List<String>> _fieldDetails = new HashMap<>();
    private List<String> _keyInfos = new ArrayList<>();

    /**
     * デフォルトコンストラクタ
     */
    public TableInfo() {
    }
    /**
     * コンストラクタ
     * @param name　テーブル名
     */
    public TableInfo(String name) {
        _name = name;
    }
    /**
     * テーブル名をセットします。
     * @param value　テーブル名
     */
    public void setName(String value) {
        _name = value;
    }
    /**
     * テーブル名を取得します。
     * @return　テーブル名
     */
    public String getName() {
        return _name;
    }

    /**
     * 作成者情報をセットします。
     * @param value　作成者情報
     */
    public void setAuthor(String value) {
        _author = value;
    }
    /**
     * 作成者情報を取得します。
     * @return　作成者情報
     */
    public String getAuthor() {
        return _author;
    }

    /**
     * 作成日情報をセットします。
     * @param value　作成日情報
     */
    public void setCreated(String value) {
        _created = value;
    }
    /**
     * 作成日情報を取得します。
     * @return　作成日情報
     */
    public String getCraeted() {
        return _created;
    }

    /**
     * 説明をセットします。
     * @param value　説明
     */
    public void setDescription(String value) {
        _desc = value;
    }
    /**
     * 説明を取得します。
     * @return　説明
     */
    public String getDescription() {
        return _desc;
    }

    /**
     * １行のテーブル項目（フィールド）情報をセットします。
     * @param name　フィールド名
     * @param option　オプション文字列
     */
    public void addField(String name, String option) {
        // Both lists and maps must be updated together, because getFieldOption and getFieldDetail
        // look up the map through the name stored at an index.
        _fields.add(name);
        _options.put(name, option);
    }
    
    /**
     * １行のテーブル項目（フィールド）情報を登録します。<br>
     * オプション文字列は空とします。<br>
     * @param name　フィールド名
     */
    public void addField(String name) {
       _fields.add(name);
       _options.put(name, "");
    }
    
    /**
     * テーブル項目（フィールド）情報を登録します。<br>
     * @param name　フィールド名
     * @param type　フィールドタイプ
     * @param length　長さ
     * @param defaultValue　デフォルト値
     * @param notnull　必須 true|false
     * @param desc　説明
     */
    public void addField(String name, String type, String length, String defaultValue, String notnull, String desc) {
        _fields.add(name);
        List<String> values = new ArrayList<>();
        values.add(name);
        values.add(type);
        values.add(length);
        values.add(defaultValue);
        values.add(notnull);
        values.add(desc);
        // Detail order is name, type, length, defaultValue, notnull, desc. For example, index 2 of
        // getFieldDetail holds the length.
        _fieldDetails.put(name, values);
        // The description doubles as the option string, so getFieldOption returns it for fields
        // added this way.
        _options.put(name, desc);
    }

    /**
     * フィールド数を取得します。
     * @return 　フィールド数
     */
    public int getFieldSize() {
        return _fields.size();
    }

    /**
     * フィールド名を取得します。
     * @param no フィールドのインデックス
     * @return　フィールド名
     */
    public String getField(int no) {
        return _fields.get(no);
    }

    /**
     * 最大フィールド名の長さを取得します。<br>
     * @return　フィールド名の最大長
     */
    public int getMaxFieldNameLenght() {
        // Starting at zero means an empty table yields 0. A null field name here throws
        // NullPointerException.
        int size = 0;
        for (int i = 0; i < _fields.size(); i++) {
            String name = _fields.get(i);
            if (name.length() > size) {
                size = name.length();
            }
        }
        return size;
    }

    /**
     * オプション文字列を取得します.
     * @param no　フィールドのインデックス
     * @return　オプション文字列
     */
    public String getFieldOption(int no) {
        // An index outside 0 to getFieldSize() - 1 throws IndexOutOfBoundsException from the list.
        return _options.get(_fields.get(no));
    }

    /**
     * 行属性を取得します.
     * @param no　フィールドのインデックス
     * @return　行属性
     */
    public List<String> getFieldDetail(int no) {
        // Returns null for fields added with the one- or two-argument addField.
        return _fieldDetails.get(_fields.get(no));
    }

    /**
     * キー情報を登録します。<br>
     * 複数回当メソッドを呼び出すことにより追加されます。
     * @param value　キー情報
     */
    public void addKeyInfo(String value) {
        _keyInfos.add(value);
    }

    /**
     * キー情報を取得します。
     * @return　キー情報のリスト
     */
    public List<String> getKeyInfo() {
        // Returns the internal list itself, so changes made by the caller alter this table's key
        // info.
        return _keyInfos;
    }
}
