/*
 * Gives REST access to function libraries in the FLOW context: listing libraries, reading one
 * library's info or one function, compiling library source and running a function on test values.
 * The three compile overloads all end in the String form, which sends the source text as the data
 * argument of compileFunctionLib. The Document and byte-array forms only convert their input to a
 * String first.
 */
package com.pelvonia.asteria.flowengine2.client;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.AsteriaSessionClientRest;
import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.flowengine2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowengine2.funclib.FunctionLibInfo;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.value.Value;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.Document;

public class FunctionLibClientRest extends AsteriaSessionClientRest {
	private static final CallHandlerInterface.ContextType CONTEXT = CallHandlerInterface.ContextType.FLOW;
	
	public FunctionLibClientRest(CallHandlerInterface callHandler) {
		super(callHandler);
	}

	public FunctionLibClientRest(AsteriaSessionClientRest asteriaClient) {
		super(asteriaClient);
	}
	
	@Override
	public CallHandlerInterface.ContextType getContextType() {
		return CONTEXT;
	}

	/**
	 * bFuncNames is forwarded unchanged, as a Boolean named argument, with a GET call.
	 */
	public FunctionLibInfo[] getFunctionLibList(boolean bFuncNames) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "getFunctionLibList", CallHandlerInterface.CallType.GET, FunctionLibInfo[].class,
				new Pair<String, Object>("bFuncNames", Boolean.valueOf(bFuncNames)));
	}
	
	public FunctionLibInfo getFunctionLibInfo(String filepath) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "getFunctionLibInfo", CallHandlerInterface.CallType.GET, FunctionLibInfo.class,
				new Pair<String, Object>("filepath", filepath));
	}
	
	public CompositeFunction getFunction(String filepath, String funcName) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "getFunction", CallHandlerInterface.CallType.GET, CompositeFunction.class,
				new Pair<String, Object>("filepath", filepath),
				new Pair<String, Object>("funcName", funcName));
	}
	
	public String compile(String filepath, Document doc) throws AsteriaClientException {
		String data = DOMUtil.getAsString(doc);
		return compile(filepath, data);
	}
	
	public String compile(String filepath, byte[] data, String encoding) throws AsteriaClientException {
		try {
			// Decodes the bytes with the named charset. An unknown charset name raises
			// UnsupportedEncodingException, which is rethrown as an unchecked
			// IllegalStateException carrying that exception's toString as its message.
			String strdata = new String(data, encoding);
			return compile(filepath, strdata);
		} catch(UnsupportedEncodingException e) {
			throw new IllegalStateException(e.toString());
		}
	}
	
	public String compile(String filepath, String data) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "compileFunctionLib", CallHandlerInterface.CallType.PROCESS, String.class,
				new Pair<String, Object>("filepath", filepath),
				new Pair<String, Object>("data", data));
	}	
	
	public Value[] test(String filepath, String funcname, Value[] in) throws AsteriaClientException {
		// A null input is replaced by an empty array, so the input argument always carries an
		// array; test("lib", "f", null) sends input as an empty Value array. The Java parameter
		// funcname is sent under the key funcName.
		if(in == null) in = new Value[0];
		
		return invokeMethod(CONTEXT, "testFunction", CallHandlerInterface.CallType.PROCESS, Value[].class,
				new Pair<String, Object>("filepath", filepath),
				new Pair<String, Object>("funcName", funcname),
				new Pair<String, Object>("input", in));
	}
}
