package com.pelvonia.asteria.flowengine2.search;

import com.pelvonia.asteria.repository.search.SearchOption;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * <p>Title: SearchOptionEx </p>
 * <p>Description: 検索時の拡張オプション</p>
 *
  */
public class SearchOptionEx extends SearchOption {
    
    /** V1 */
    public static final int XFP_V1 = 1;
    /** V2 */
    public static final int XFP_V2 = 2;
    
    /** コンポーネント検索 */
    public static final int TARGET_COMPONENT = 1;
    /** ファンクション検索 */
    public static final int TARGET_FUNCTION = 2;
    /** 変数検索 */
    public static final int TARGET_VARIABLES = 4;
    
    /** xfpのみを対象 */
    public static final int EXT_XFP = 1;
    /** xmpのみを対象 */
    public static final int EXT_XMP = 2;
    /** 全てのファイルを対象 */
    public static final int EXT_BOTH = 3;
    
    /** コンポーネント,ファンクション,変数検索 */
    public static final int TARGET_ALL=TARGET_COMPONENT+TARGET_FUNCTION+TARGET_VARIABLES;
    
    /**
     * Only XFP_V1 and XFP_V2 are defined; SearchEngine.searchProperty accepts only XFP_V2.
     */
    private int _xfpVersion;
    /**
     * SearchEngine compares this by equality, so only EXT_XFP, EXT_XMP and EXT_BOTH select include
     * patterns.
     */
    private int _targetExt;
    private boolean _bDescription;
    private boolean _bPowerSearch;
    /**
     * Not set in the constructor, so it starts false.
     */
    private boolean _bPropertyTypeSearch;
    /**
     * Bit set of TARGET_* flags. The default is TARGET_ALL = 1+2+4 = 7, which equals their OR
     * because each flag is a distinct bit.
     */
    private int _searchTarget;
    /**
     * Used as a set, with each key mapped to itself. Null means no restriction.
     */
    private Map<String, String> _targetMap;
    private Map<String, String> _checkProperties;

    /**
     * Must stay unchanged so already serialized options can still be read.
     */
    static final long serialVersionUID = 6780381421585790573L;
    
    /**
     * コンストラクタ
     * @param xfpVersion 対象とするxfpのバージョン
     */
    public SearchOptionEx(int xfpVersion) {
        super();
        _targetExt=EXT_XFP;
        _bDescription=false;
        _bPowerSearch=false;
        _searchTarget=TARGET_ALL;
        _targetMap=null;
        _checkProperties=null;
        _xfpVersion = xfpVersion;
    }
    
    /**
     * 対象とするxfpのバージョン
     * @return
     */
    public int getXFPVersion() {
        return _xfpVersion;
    }
    
    /**
     * 検索対象の拡張子を取得する
     * @return 拡張子 (xfp:1, xmp:2, both:3)
     */
    public int getTargetExt() {
        return _targetExt;
    }
    
    /**
     * 検索対象の拡張子を設定する
     * @param targetExt 拡張子 (xfp:1, xmp:2, both:3)
     */
    public void setTargetExt(int targetExt) {
        _targetExt = targetExt;
    }
    
    /**
     * 説明検索か
     * @return 説明検索のときtrue
     */
    public boolean isSearchDescription() {
        return _bDescription;
    }
    
    /**
     * 説明検索を設定する
     * @param searchDescription 説明検索のときtrue
     */
    public void setSearchDescription(boolean searchDescription) {
        _bDescription = searchDescription;
    }
    
    /**
     * パワーサーチか
     * @return パワーサーチのときtrue
     */
    public boolean isPowerSearch() {
        return _bPowerSearch;
    }
    
    /**
     * パワーサーチの設定をする
     * @param powerSearch パワーサーチのときtrue
     */
    public void setPowerSearch(boolean powerSearch) {
        _bPowerSearch = powerSearch;
    }
    
    /**
     * 検索対象を取得する
     * @return 検索対象 (コンポーネント:1, ファンクション:2, 変数:4)
     */
    public int getSearchTarget() {
        return _searchTarget;
    }
    
    /**
     * 検索対象を設定する
     * @param searchTarget 検索対象 (コンポーネント:1, ファンクション:2, 変数:4)
     */
    public void setSearchTarget(int searchTarget) {
        _searchTarget = searchTarget;
    }
    
    /**
     * プロパティの型を探すか
     * @return 探すときtrue
     */
    public boolean isPropertyTypeSearch() {
        return _bPropertyTypeSearch;
    }
    
    /**
     * プロパティの型を探すことを設定する
     * @param propertyTypeSearch
     */
    public void setPropertyTypeSearch(boolean propertyTypeSearch) {
        this._bPropertyTypeSearch = propertyTypeSearch;
    }
    
    /**
     * コンポーネントを検索対象とするか
     * @return 検索対象のときtrue
     */
    public boolean isSearchComponent() {
        // Bit test. For example, a target of 5 (component + variables) gives true here and false
        // in isSearchFunction.
        return ((_searchTarget&TARGET_COMPONENT)==TARGET_COMPONENT);
    }
    
    /**
     * ファンクションを検索対象とするか
     * @return 検索対象のときtrue
     */
    public boolean isSearchFunction() {
        return ((_searchTarget&TARGET_FUNCTION)==TARGET_FUNCTION);
    }
    
    /**
     * 変数を検索対象とするか
     * @return 検索対象のときtrue
     */
    public boolean isSearchVariables() {
        return ((_searchTarget&TARGET_VARIABLES)==TARGET_VARIABLES);
    }
    
    /**
     * プロパティの追加チェックのマップを取得する
     * @return Map
     */
    public Map<String, String> getCheckProperties() {
        // Returns the internal map itself, or null if no property has been added.
        return _checkProperties;
    }
    
    /**
     * プロパティをチェックするよう追加
     * @param id ID
     * @param name 名前
     */
    public void addCheckProperty(String id,String name) {
        if (_checkProperties==null) {
            _checkProperties=new HashMap<>();
        }
        // Adding the same id again replaces its name.
        _checkProperties.put(id, name);
    }
    
    /**
     * 対象を追加
     * @param id ID
     */
    public void addTargetType(String id) {
        if (_targetMap==null) {
            _targetMap=new HashMap<>();
        }
        _targetMap.put(id, id);
    }
    
    /**
     * 対象かどうか
     * @param id ID
     * @return 対象のときtrue
     */
    public boolean isTargetType(String id) {
        // With no type added, every id counts as a target, while hasTargetType returns false.
        if (_targetMap==null) return true;
        return _targetMap.get(id)!=null;
    }
    
    /**
     * 対象指定ありのときtrue
     * @return 対象指定ありのときtrue
     */
    public boolean hasTargetType() {
        // The map is created only when a type is added, so in practice it is either null or
        // non-empty.
        return(_targetMap!=null && _targetMap.size()>0);
    }
}
