/*
 * Holds why a flow run stopped on an exception: the failing component's name, its message and the
 * exception flow that ran. Values are set once by the constructor and only read after that.
 */
package com.pelvonia.asteria.flowengine2.execute;

import java.io.Serializable;

/**
 * 例外発生時の中断情報を表すクラスです。
 */
public class ExceptionBreakInfo implements Serializable
{
    private String _componentName;
    private String _message;
    private String _exceptionFlow;

    /**
     * Fixed so that serialized instances stay readable after the class is recompiled.
     */
    static final long serialVersionUID = 8970022047250917325L;

    /**
     * Package-private, so only code in this package can create instances; arguments are stored as
     * given, nulls included.
     */
    ExceptionBreakInfo(String component, String msg, String exceptionFlow)
    {
        this._componentName = component;
        this._message = msg;
        this._exceptionFlow = exceptionFlow;
    }

    /**
     * エラー発生コンポーネント名を取得します。
     * @return コンポーネント名
     */
    public String getComponentName()
    {
        return this._componentName;
    }

    /**
     * エラーメッセージを取得します。
     * @return エラーメッセージ
     */
    public String getExceptionMessage()
    {
        return this._message;
    }

    /**
     * 実行した例外フローのフロー名を取得します。
     * @return フロー名
     */
    public String getExceptionFlowName()
    {
        return this._exceptionFlow;
    }

}
