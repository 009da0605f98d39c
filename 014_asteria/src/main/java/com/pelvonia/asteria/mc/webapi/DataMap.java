package com.pelvonia.asteria.mc.webapi;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 動的な型のデータを保持するデータマップ。
 *
 * Json 形式等で扱う要素のうち、Object 型の要素を扱うコンテナクラスです。
 */
public class DataMap {
    
    private Map<String,Object> _map;
    
    public DataMap() {
        // LinkedHashMap keeps keys in insertion order, so keySet() and anything built from it
        // follow the order of the put calls.
        _map = new LinkedHashMap<String,Object>();
    }
    
    /**
     * マップのインスタンスを返します。
     * @return データのJavaバリューマップ
     */
    public Map<String,Object> getMap() {
        // Returns the backing map itself. Entries put here skip the null-key check and the
        // null-to-empty-string rule in put.
        return _map;
    }
    
    /**
     * 与えられたキーに対応する要素を取り出します。
     * 要素がない場合は null を返します。
     * @param key キー名
     * @return 要素
     */
    public Object get(String key) {
        return _map.get(key);
    }
    
    /**
     * 格納されている要素数を返します。
     * @return 要素数
     */
    public int size() {
        return _map.size();
    }
    
    /**
     * キーセットを返します。
     * @return キーセット
     */
    public Set<String> keySet(){
        return _map.keySet();
    }
    
    /**
     * ソートしたキーの String[] 配列を返します。
     * @return　ソートしたキーの配列
     */
    public String[] sortedKeyArray() {
        // Sorts by String natural order, which is case-sensitive; for example "b","a","B" become
        // "B","a","b". The result is a new array, and the map's insertion order is unchanged.
        String[] keys = keySet().toArray(new String[_map.size()]);
        Arrays.sort(keys);
        return keys;
    }
    
    /**
     * DataArray 型の要素を指定キーにセットします。
     * @param key キー名
     * @param value 要素
     * @return 以前に指定キーに対応していたオブジェクト。なければ null
     */
    public <T> Object putDataArray(String key, DataArray<T> value) {
        return put(key, value);
    }
    
    /**
     * 文字列配列要素を返します。
     * データ型が見つからない場合は null を返します。
     * 当メソッドを使って指定したキーに String 配列以外が格納されている場合は IllegalStateException をスローします。
     * 
     * @param key キー名
     * @return 文字列配列要素
     */
    public DataArray<String> getStringArray(String key){
        Object result = get(key);
        // A missing key and a value stored with putNull both return null. Any other stored type
        // raises IllegalStateException with message 2103 and is never converted.
        if (result == null) {
            return null;
        }
        // Checks the concrete StringArray class, so any other DataArray<String> stored under the
        // key is rejected.
        if (result instanceof StringArray) {
            return (StringArray) result;
        }
        throw new IllegalStateException(ErrorStatus.getMessage(2103, key, Const.TYPE_STRING_ARRAY));
    }
    
    /**
     * 文字列配列要素を返します。
     * 
     * @param key キー名
     * @param notNull キーが見つからない場合 true の場合はエラー
     * @return 文字列配列要素
     * @exception DataException 指定キーに値が見つからず、notNull が true だった場合
     */
    public DataArray<String> getStringArray(String key, boolean notNull) throws DataException{
        DataArray<String> result = getStringArray(key);
        if (result == null && notNull) {
            // Message 2102 means a required key is missing. getStatusByCode maps it, like 2103, to
            // 400.
            throw new DataException(ErrorStatus.getMessage(2102, key));
        }
        return result;
    }
    
    /**
     * 数値配列要素を返します。
     * データ型が見つからない場合は null を返します。
     * 当メソッドを使って指定したキーに IntegerArray 以外が格納されている場合は IllegalStateException をスローします。
     * 
     * @param key キー名
     * @return 数値配列要素
     */
    public DataArray<Integer> getIntegerArray(String key){
        Object result = get(key);
        if (result == null) {
            return null;
        }
        if (result instanceof IntegerArray) {
            return (IntegerArray) result;
        }
        throw new IllegalStateException(ErrorStatus.getMessage(2103, key, Const.TYPE_INTEGER_ARRAY));
    }
    
    /**
     * 数値配列要素を返します。
     * 
     * @param key キー名
     * @param notNull キーが見つからない場合 true の場合はエラー
     * @return 数値配列要素
     * @throws DataException 指定キーに値が見つからず、notNull が true だった場合
     */
    public DataArray<Integer> getIntegerArray(String key, boolean notNull) throws DataException{
        DataArray<Integer> result = getIntegerArray(key);
        if (result == null && notNull) {
            throw new DataException(ErrorStatus.getMessage(2102, key));
        }
        return result;
    }
    
    /**
     * データマップ型要素配列を返します。
     * データ型が見つからない場合は null を返します。
     * 当メソッドを使って指定したキーに DataMapArray または空の StringArray 以外が格納されている場合は IllegalStateException をスローします。
     * 
     * @param key キー名
     * @return データマップ型配列要素
     */
    public DataArray<DataMap> getDataMapArray(String key){
        Object result = get(key);
        if (result == null) {
            return null;
        }
        if (result instanceof DataMapArray) {
            return (DataMapArray) result;
        }
        // An empty StringArray is read as an empty list of maps. Each call returns a fresh
        // DataMapArray that is not stored in the map, so elements added to it are not kept.
        if (result instanceof StringArray && ((StringArray)result).size() == 0) {
            // 空の文字列配列は空のデータマップ型配列として扱う。
            return new DataMapArray();
        }
        throw new IllegalStateException(ErrorStatus.getMessage(2103, key, Const.TYPE_DATAMAP_ARRAY));
    }
        
    /**
     * DataMap 型の要素を指定キーにセットします。
     * @param key キー名
     * @param value 要素
     * @return 以前に指定キーに対応していたオブジェクト。なければ null
     */
    public Object putDataMap(String key, DataMap value) {
        return put(key, value);
    }
    
    /**
     * データマップを返します。
     * データ型が見つからない場合は null を返します。
     * 当メソッドを使って指定したキーに DataMap 以外が格納されている場合は IllegalStateException をスローします。
     * 
     * @param key キー名
     * @return データマップ
     */
    public DataMap getDataMap(String key){
        Object result = get(key);
        if (result == null) {
            return null;
        }
        if (result instanceof DataMap) {
            return (DataMap)result;
        }
        throw new IllegalStateException(ErrorStatus.getMessage(2103, key, Const.TYPE_JSON_OBJECT));
    }
    
    /**
     * データマップを返します。
     * 当メソッドを使って指定したキーに DataMap 以外が格納されている場合は IllegalStateException をスローします。
     * 
     * @param key キー名
     * @param notNull キーが見つからない場合 true の場合はエラー
     * @return データマップ
     * @throws DataException 指定キーに値が見つからず、notNull が true だった場合
     */
    public DataMap getDataMap(String key, boolean notNull) throws DataException{
        DataMap result = getDataMap(key);
        if (result == null && notNull) {
            throw new DataException(ErrorStatus.getMessage(2102, key));
        }
        return result;
    }

    /**
     * String 型の要素を指定キーにセットします。
     * @param key キー名
     * @param value 要素
     * @return 以前に指定キーに対応していたオブジェクト。なければ null
     */
    public Object putString(String key, String value) {
        return put(key, value);
    }
    
    /**
     * 文字列要素を返します。
     * データ型が見つからない場合は null を返します。
     * 当メソッドを使って指定したキーに String 以外が格納されている場合は IllegalStateException をスローします。
     * 
     * @param key キー名
     * @return 文字列要素
     */
    public String getString(String key){
        Object result = get(key);
        if (result == null) {
            return null;
        }
        if (result instanceof String) {
            return (String)result;
        }
        throw new IllegalStateException(ErrorStatus.getMessage(2103, key, Const.TYPE_STRING));
    }
    
    /**
     * 文字列要素を返します。
     * 
     * @param key キー名
     * @param notNull キーが見つからない場合 true の場合はエラー
     * @return 文字列要素
     * @exception DataException 指定キーに値が見つからず、notNull が true だった場合 
     */
    public String getString(String key, boolean notNull) throws DataException {
        String result = getString(key);
        // notNull only rejects a missing or null value. An empty string, which put stores in place
        // of null, passes.
        if (notNull) {
            if (result == null) {
                throw new DataException(ErrorStatus.getMessage(2102, key));
            }
        }
        return result;
    }
    
    /**
     * 文字列要素を返します。
     * 
     * @param key キー名
     * @param defaultValue 値が見つからない場合の初期値
     * @return 文字列要素
     */
    public String getString(String key, String defaultValue){
        String result = getString(key);
        if (result == null) {
            result = defaultValue;
        }
        return result;
    }
    
    /**
     * Number 型の要素を指定キーにセットします。
     * @param key キー名
     * @param value 要素
     * @return 以前に指定キーに対応していたオブジェクト。なければ null
     */
    public Object putNumber(String key, Number value) {
        return put(key, value);
    }
    
    /**
     * 数値要素を返します。
     * データ型が見つからない場合は null を返します。
     * 当メソッドを使って指定したキーに Number 以外が格納されている場合は IllegalStateException をスローします。
     * 
     * @param key キー名
     * @return 数値要素
     */
    public Number getNumber(String key){
        Object result = get(key);
        if (result == null) {
            return null;
        }
        if (result instanceof Number) {
            return (Number)result;
        }
        throw new IllegalStateException(ErrorStatus.getMessage(2103, key, Const.TYPE_NUMBER));
    }
    
    /**
     * 数値要素を返します。
     * 
     * @param key キー名
     * @param notNull キーが見つからない場合 true の場合はエラー
     * @return 数値要素
     * @exception DataException 指定キーに値が見つからず、notNull が true だった場合
     */
    public Number getNumber(String key, boolean notNull) throws DataException{
        Number result = getNumber(key);
        if (notNull) {
            if (result == null) {
                throw new DataException(ErrorStatus.getMessage(2102, key));
            }
        }
        return result;
    }
    
    /**
     * 数値要素を返します。
     * 
     * @param key キー名
     * @param defaultValue 値が見つからない場合の初期値
     * @return 数値要素
     */
    public Number getNumber(String key, int defaultValue){
        Number result = getNumber(key);
        if (result == null) {
            // The int default is autoboxed to Integer, so the caller may get an Integer where
            // stored values are other Number types.
            result = defaultValue;
        }
        return result;
    }
    
    /**
     * Boolean型の要素を指定キーにセットします。
     * 
     * @param key キー名
     * @param bool 要素
     * @return 以前に指定キーに対応していたオブジェクト。なければ null
     */
    public Object putBoolean(String key, Boolean bool) {
        return put(key, bool);
    }
    
    /**
     * ブール値を返します。
     * @param key キー名
     * @return ブール値
     */
    public Boolean getBoolean(String key) {
        Object result = get(key);
        if (result == null) {
            return null;
        }
        if (result instanceof Boolean) {
            return (Boolean)result;
        }
        throw new IllegalStateException(ErrorStatus.getMessage(2103, key, Const.TYPE_BOOLEAN));
    }
    
    /**
     * ブール値を返します。
     * 
     * @param key キー名
     * @param notNull キーが見つからない場合 true の場合はエラー
     * @return ブール値
     * @exception DataException 指定キーに値が見つからなかった場合
     */
    public Boolean getBoolean(String key, boolean notNull) throws DataException{
        Boolean result = getBoolean(key);
        if (notNull) {
            if (result == null) {
                throw new DataException(ErrorStatus.getMessage(2102, key));
            }
        }
        return result;
    }
    
    /**
     * null 要素を指定キーにセットします。
     * 
     * @param key キー名
     * @return 以前に指定キーに対応していたオブジェクト。なければ null
     */
    public Object putNull(String key) {
        // This is the only put that stores a real null. The typed getters then return null for
        // this key, just as for a missing key.
        return put(key, null, true);
    }
    
    private Object put(String key, Object value) {
        return put(key, value, false);
    }
    
    private Object put(String key, Object value, boolean allowNull) {
        // A null key is rejected before anything is stored, so the map never holds a null key
        // through the put methods.
        if (key == null) {
            throw new IllegalArgumentException("key is null"); 
        }
        // Every put except putNull turns null into "". So putString(k, null) reads back as "", and
        // getNumber or getBoolean on that key throws IllegalStateException.
        if (value == null && !allowNull) {
            value = "";
        }
        // Returns the previous value. This is null both when the key was absent and when it was
        // stored with putNull.
        return _map.put(key, value);
    }

}
