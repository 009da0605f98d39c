/*
 * Aborts a flow directly and is built in one of two ways. From an End component, it takes that
 * component's final stream unless the stream is the empty marker. From another exception, it keeps
 * that exception as the original and, when it is a FlowException, copies over its state, params,
 * stream, object map and error code.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataNULL;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;

public class SubFlowAbortException extends FlowException {

    static final long serialVersionUID = 1478215161252200546L;

    /**
     * 制御コンポーネントからフローを直接中断させる場合に発行される例外です。
     *
     * @param c End コンポーネント
     * @param msg エラーメッセージ
     */
    public SubFlowAbortException(EndComponent c, String msg) {
        super(msg);
        StreamDataObject stream = c.getFinalStream();
        if(stream != StreamDataNULL.INSTANCE ){
            setStream(c.getFinalStream());
        }
    }

    /**
     * 外の例外を直接中断させる場合に発行されます。
     *
     * @param e Exception
     * @param msg エラーメッセージ
     */
    public SubFlowAbortException(Exception e, String msg) {
        super(msg);
        setOriginalException(e);
        // Any other kind of exception contributes only the message and the original exception.
        if(e instanceof FlowException ){
            FlowException fe = (FlowException)e;
            setState(fe.getState());
            setParams(fe.getParams());
            setStream(fe.getStream());
            setObjectMap(fe.getObjectMap());
            setErrorCode(fe.getErrorCode());
        }
    }

}
