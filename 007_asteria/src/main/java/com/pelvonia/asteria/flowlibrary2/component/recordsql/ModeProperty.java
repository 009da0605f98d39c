package com.pelvonia.asteria.flowlibrary2.component.recordsql;

import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;

/**
 * モードプロパティクラス
 */
public class ModeProperty extends EnumProperty {

    /** 処理モード(DB) */
    public static final String MODE_RDB = "RDB";
    /** 処理モード(メモリー) */
    public static final String MODE_ONMEMORY = "OnMemory";
    /** 接続プロパティ*/
    private ConnectionProperty _conProp = null;

    /**
     * インスタンス生成
     * (プロパティ定義時に使用)
     *
     * @param name String プロパティ名
     */
    public ModeProperty(String name) {
        super(name);
        addEnumeration();
    }

    /**
     * インスタンス生成
     * (プロパティ定義時に使用)
     *
     * @param name String プロパティ名
     * @param require boolean 必須フラグ
     */
    public ModeProperty(String name,
                        boolean require) {
        super(name, require);
        addEnumeration();
    }

    /**
     * インスタンス生成
     * (プロパティ定義時に使用)
     *
     * @param name String プロパティ名
     * @param require boolean 必須フラグ
     * @param mappable boolean マッピング可能フラグ
     */
    public ModeProperty(String name, boolean require,
        boolean mappable) {
        super(name, require, mappable);
        addEnumeration();
    }

    /**
     * インスタンス生成
     * (プロパティ定義時に使用)
     *
     * @param name String プロパティ名
     * @param require boolean 必須フラグ
     * @param mappable boolean マッピング可能フラグ
     * @param defaultValue String デフォルト値
     */
    public ModeProperty(String name, boolean require,
        boolean mappable, String defaultValue) {
        super(name, require, mappable, defaultValue);
        addEnumeration();
    }

    /**
     * 接続プロパティを設定する
     * 
     * @param conProp 接続プロパティ
     */
    public void setConnectionProperty(ConnectionProperty conProp) {
        this._conProp = conProp;
    }

    /**
     * プロパティチェック時に、値と接続プロパティを同期させる
     * 
     * @param str プロパティ設定値
     * @throws PropertyException
     */
    public void setString(String str) throws PropertyException {

        // The value is stored first so that strValue() below reads the new value.
        super.setString(str);

        // With no connection property attached, only the value changes.
        if(this._conProp != null) {
            // RDBモードのとき、接続情報を使用するようにマーキングする。
            this._conProp.setUse(MODE_RDB.equals(this.strValue()));
        }
    }

    /**
     * 列挙値は固定のため、外部からの追加は無視する
     */
    public void addEnumeration(String value) {
    }

    /**
     * メモリーモードのとき、true
     * 
     * @return boolean
     */
    public boolean isOnMemory() throws PropertyException {

        // Only the exact value "OnMemory" counts; "RDB" and anything else give false.
        return MODE_ONMEMORY.equals(this.strValue());
    }

    public Object clone() {

        ModeProperty ret = (ModeProperty)super.clone();
        // A clone starts with no connection property, so setting its value never changes the
        // original's connection use flag.
        ret._conProp = null;

        return ret;
    }

	public void assign(Property prop){
		super.assign(prop);
        // Same rule as clone: after copying another property's value, this one holds no connection
        // property until one is set again.
        _conProp = null;
    }

    private void addEnumeration(){
		// Calls the superclass directly because this class's own addEnumeration(String) ignores
		// every value; going through it would leave the list empty.
		super.addEnumeration(MODE_ONMEMORY);
		super.addEnumeration(MODE_RDB);
    }
}
