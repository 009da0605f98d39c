/*
 * Gives callers a session client for function libraries in the FLOW context, with list and lookup
 * calls (GET), compilation and test runs (PROCESS), all sent through invokeMethod. The compile
 * overloads turn a DOM Document or raw bytes into a String and pass it to the one String form,
 * which is the only one that talks to the remote side. Unlike FlowExecuteClient, it lets
 * AsteriaClientException reach the caller unwrapped.
 */
package com.pelvonia.asteria.flowengine2.client;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.AsteriaSessionClient;
import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.flowengine2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowengine2.funclib.FunctionLibInfo;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.value.Value;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.Document;

public class FunctionLibClient extends AsteriaSessionClient {

    /**
     * Shared by getContextType and every call below.
     */
    private static final CallHandlerInterface.ContextType CONTEXT = CallHandlerInterface.ContextType.FLOW;

    public FunctionLibClient(CallHandlerInterface callHandler) {
        super(callHandler);
    }

    public FunctionLibClient(AsteriaSessionClient asteriaClient) {
        super(asteriaClient);
    }

    @Override
    public CallHandlerInterface.ContextType getContextType() { return CONTEXT; }

    /**
     * bFuncNames is passed through as a flag; the reply is read as an array of FunctionLibInfo.
     */
    public FunctionLibInfo[] getFunctionLibList(boolean bFuncNames) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "getFunctionLibList", CallHandlerInterface.CallType.GET, FunctionLibInfo[].class,
            new Pair<String, Object>("bFuncNames", bFuncNames));
    }

    public FunctionLibInfo getFunctionLibInfo(String filepath) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "getFunctionLibInfo", CallHandlerInterface.CallType.GET, FunctionLibInfo.class,
            new Pair<String, Object>("filepath", filepath));
    }

    /**
     * The Java parameter name is sent under the key "funcName".
     */
    public CompositeFunction getFunction(String filepath, String name) throws AsteriaClientException {
        return invokeMethod(CONTEXT, "getFunction", CallHandlerInterface.CallType.GET, CompositeFunction.class,
            new Pair<String, Object>("filepath", filepath),
            new Pair<String, Object>("funcName", name));
    }

    /**
     * Serialises the Document with DOMUtil.getAsString and hands the text to compile(filepath,
     * String).
     */
    public String compile(String filepath, Document doc) throws AsteriaClientException {
        return compile(filepath, DOMUtil.getAsString(doc));
    }

    public String compile(String filepath, byte[] data, String enc) throws AsteriaClientException {
        try {
            // The bytes are decoded with the named charset. An unknown charset name becomes an
            // IllegalStateException that carries only the original exception's text.
            return compile(filepath, new String(data, enc));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public String compile(String filepath, String data) throws AsteriaClientException {
        // Every compile overload ends here, under the remote name "compileFunctionLib".
        return invokeMethod(CONTEXT, "compileFunctionLib", CallHandlerInterface.CallType.PROCESS, String.class,
            new Pair<String, Object>("filepath", filepath),
            new Pair<String, Object>("data", data));
    }

    public Value[] test(String filepath, String funcname, Value[] in) throws AsteriaClientException {
        // A null input is replaced by an empty array, so "input" is always sent as a Value array.
        if  (in == null)    in = new Value[0];
        return invokeMethod(CONTEXT, "testFunction", CallHandlerInterface.CallType.PROCESS, Value[].class,
            new Pair<String, Object>("filepath", filepath),
            new Pair<String, Object>("funcName", funcname),
            new Pair<String, Object>("input", in));
    }
}
