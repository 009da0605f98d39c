/*
 * Holds one search hit: where it was found, which object and property matched, the matched value,
 * and the state of a later replace on it. The target field decides how the two shared name fields
 * are read: with TARGET_PROJECT they are project and flow names, with TARGET_FUNCLIB they are
 * function-library and function names, and the getters of the other view return null. Selection,
 * replace status, replaced value and undo edit are set by callers during replacement, and
 * isSelected and isReplaceable combine these with the stored fields.
 */
package com.pelvonia.asteria.flowbuilder2.search;

import javax.swing.undo.UndoableEdit;

/************************************************************
 * 検索結果格納オブジェクト
 ************************************************************/
public class SearchResult implements Cloneable
{
    /*****************************
     * 定数定義
     *****************************/

    /** プロジェクト検索の場合は1 */
    public static final int TARGET_PROJECT = 1;
    /** ファンクションライブラリ検索の場合は2 */
    public static final int TARGET_FUNCLIB = 2;


    /*****************************
     * フィールド変数
     *****************************/

    /** 検索結果ターゲット */
    private int _target = TARGET_PROJECT;

    /** 発見されたファイルパス */
    private String _filepath = null;
    /** 発見されたプロジェクト */
    /** Flow/Function->Project */
    private String _project = null;
    /** 発見されたフロー */
    /** Flow/Function->Flow    */
    private String _flow = null;
    /** 発見されたオブジェクト名1 */
    private String _object1 = null;
    /** 発見されたオブジェクト名2 */
    private String _object2 = null;
    /** 発見されたオブジェクト種類 */
    private String _type = null;
    /** 発見されたプロパティ名 */
    private String _prop = null;
    /** 発見されたレイヤ */
    private String _layer = null;
    /** 発見されたプロパティ値 */
    private String _value = null;
    /** 「選択項目を置換」で置換された後の値 */
    private String _replaced = null;
    /** 「選択項目を置換」の取り消し用UndoableEdit */
    private UndoableEdit _undo = null;

    /** 結果オブジェクト選択中の場合はtrue */
    private boolean _bSelected = false;
    /** 置換ステータス */
    private ReplaceStatus _replaceStatus = ReplaceStatus.NONE;


    /*****************************
     * コンストラクタ
     *****************************/

    public SearchResult(int target)
    {
        // Any int is stored; a value other than TARGET_PROJECT or TARGET_FUNCLIB makes all four
        // name getters return null.
        _target = target;
    }


    /*****************************
     * アクセッサ
     *****************************/

    public int getTarget()
    {
        return _target;
    }

    public void setTarget(int n)
    {
        _target = n;
    }

    public String getFilePath()
    {
        return _filepath;
    }

    public void setFilePath(String v)
    {
        _filepath = v;
    }

    public String getProjectName()
    {
        // Returns null for a library hit even though the shared field is set.
        return (_target == TARGET_PROJECT) ? _project : null;
    }

    public void setProjectName(String v)
    {
        // Writes the same field as setFunctionLibName, so the last call of either wins.
        _project = v;
    }

    public String getFlowName()
    {
        return (_target == TARGET_PROJECT) ? _flow : null;
    }

    public void setFlowName(String v)
    {
        // Shares its field with setFunctionName in the same way.
        _flow = v;
    }

    public String getFunctionLibName()
    {
        // Example: target 2 with _project set to "LibA" returns "LibA" here and null from
        // getProjectName.
        return (_target == TARGET_FUNCLIB) ? _project : null;
    }

    public void setFunctionLibName(String v)
    {
        _project = v;
    }

    public String getFunctionName()
    {
        return (_target == TARGET_FUNCLIB) ? _flow : null;
    }

    public void setFunctionName(String v)
    {
        _flow = v;
    }

    public String getObjectName1()
    {
        return _object1;
    }

    public void setObjectName1(String v)
    {
        _object1 = v;
    }

    public String getObjectName2()
    {
        return _object2;
    }

    public void setObjectName2(String v)
    {
        _object2 = v;
    }

    public String getObjectType()
    {
        return _type;
    }

    public void setObjectType(String v)
    {
        _type = v;
    }

    public String getPropertyName()
    {
        return _prop;
    }

    public void setPropertyName(String v)
    {
        _prop = v;
    }

    public String getLayer()
    {
        return _layer;
    }

    public void setLayer(String v)
    {
        _layer = v;
    }

    public String getValue()
    {
        return _value;
    }

    public void setValue(String v)
    {
        _value = v;
    }

    public boolean isProject()
    {
        return _target == TARGET_PROJECT;
    }

    public boolean isFunctionLib()
    {
        return _target == TARGET_FUNCLIB;
    }


    /*****************************
     * メソッド
     *****************************/

    /**
     * デバッグ用表示
     */
    public String toString()
    {
        // Prints the raw fields regardless of target, so unset parts appear as "null".
        return _filepath + ": " + _project + ": " + _flow + ": " +
                _object1 + ": " + _object2 + ": " +
                _type + ": " + _prop + ": " + _layer + ": " + _value;
    }

    public Object clone()
    {
        try {
            // Object.clone makes a shallow copy, so the clone shares the same UndoableEdit object
            // and strings.
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            // Not reached in practice, since the class implements Cloneable.
            throw new IllegalStateException();
        }
    }

    /**
     * 「選択項目を置換」で置換された後の値を返します。
     */
    public String getReplacedValue()
    {
        return _replaced;
    }

    /**
     * 「選択項目を置換」で置換された後の値を設定します。
     */
    public void setReplacedValue(String s)
    {
        _replaced = s;
    }

    /**
     * 「選択項目を置換」の取り消し用UndoableEditを取得します。
     */
    public UndoableEdit getUndo()
    {
        return _undo;
    }

    /**
     * 「選択項目を置換」の取り消し用UndoableEditを設定します。
     */
    public void setUndo(UndoableEdit undo)
    {
        _undo = undo;
    }

    /**
     * 結果オブジェクトが選択中かどうかを返します。
     *
     * @return 結果オブジェクト選択中の場合はtrue
     */
    public boolean isSelected()
    {
        // A hit counts as selected only while its replace status is NONE; any other status masks
        // the flag without clearing it, so it returns if the status is reset.
        return _bSelected && (_replaceStatus == ReplaceStatus.NONE);
    }

    /**
     * 結果オブジェクト選択状態を設定します。
     *
     * @param b 選択状態の場合はtrue
     */
    public void setSelected(boolean b)
    {
        _bSelected = b;
    }

    public ReplaceStatus getReplaceStatus()
    {
        return _replaceStatus;
    }

    public void setReplaceStatus(ReplaceStatus n)
    {
        _replaceStatus = n;
    }

    /**
     * 検索結果の値が置き換え可能かどうかを返します。
     */
    public boolean isReplaceable()
    {
        // ・コンポーネント種別列は変更不可
        if ("#Type".equals(_prop)) {
            return false;
        }

        // ・外部変数の値は変更不可
        if (SearchUtil.TYPE_EXVAR.equals(_type)) {
            return false;
        }

        // Every other property and object type may be replaced.
        return true;
    }
}
