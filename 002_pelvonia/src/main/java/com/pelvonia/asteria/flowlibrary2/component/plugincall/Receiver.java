/*
 * Dispatches a plugin request by reflection to a public method of the concrete subclass. receive
 * reads the "method.name" parameter, invokes the method of that name with the request, and
 * requires a Processor as the result. It then hands that Processor to response, which runs process
 * and always calls terminate in a finally block. Each failure is reported to the TestContext and
 * then rethrown as a FlowException. Plugin attributes are a plain map that is set from outside and
 * read by key.
 */
package com.pelvonia.asteria.flowlibrary2.component.plugincall;

import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class Receiver {

	/** テストコンテキスト */
	protected TestContext _testContext = null;
	private Map<String, Object> _pluginAttributeMap = null;

	public Receiver(TestContext testContext) {
		_testContext = testContext;
	}
	
	/**
	 * テストコンテキストを取得する。
	 * @return テストコンテキスト
	 */
	protected final TestContext getTestContext() {
		return _testContext;
	}
	
	public final PluginResponse receive(PluginRequest request) throws FlowException {
		String methodName = request.getParamString("method.name");
		if(methodName != null && !methodName.isEmpty()) {
			try {
				Class<? extends Receiver> c = getClass();
				// getMethod finds only public methods, including inherited ones, that take exactly
				// one PluginRequest; e.g. method.name "send" needs a public send(PluginRequest).
				Method method = c.getMethod(methodName, PluginRequest.class);
				Object obj = method.invoke(this, request);
				if(obj instanceof Processor) {
					Processor proc = (Processor)obj;
					return response(proc);
				} else {
					String msg = methodName + " : Response is not a Processor.";
					_testContext.error(msg);
					throw new FlowException(msg);
				}
			} catch (IllegalAccessException ie) {
				_testContext.error(methodName, ie);
				throw new FlowException(ie);
			} catch (IllegalArgumentException iae) {
				_testContext.error(methodName, iae);
				throw new FlowException(iae);
			} catch (InvocationTargetException ite) {
				Throwable cause = ite.getCause(); 
				// A FlowException thrown by the target method is rethrown as is, so callers see it
				// unwrapped; any other cause is wrapped together with its
				// InvocationTargetException.
				if (cause instanceof FlowException) {
					FlowException fe = (FlowException) cause;
					_testContext.error(fe);
					throw fe;
				} else {
					_testContext.error(methodName, ite);
				}
				throw new FlowException(ite);
			} catch (NoSuchMethodException nme) {
				_testContext.error(methodName, nme);
				throw new FlowException(nme);
			} catch (SecurityException se) {
				_testContext.error(methodName, se);
				throw new FlowException(se);
			}
		}
		// Reached only when method.name is null or empty, and this exception is unchecked rather
		// than a FlowException.
		throw new IllegalArgumentException("Method name is null");
	}
	
	/**
	 * Processorのprocessメソッドを実行し、その結果を返す。
	 * 例外が発生した場合はFlowExceptionでtestを中断する。終了時には必ずterminateを呼び出す。
	 * 
	 * @param proc 実行するProcessor
	 * @return Processorのprocess()で返却されたレスポンスオブジェクト
	 * @throws FlowException process()の実行中に例外が発生した場合
	 */
	private final PluginResponse response(Processor proc) throws FlowException {
		PluginResponse response;
		try {
			response = proc.process();
		} catch (Exception e) {
			_testContext.error(e);
			throw new FlowException(e);
		} finally {
			// terminate runs whether process returns or throws.
			proc.terminate();
		}
		return response;
	}

	
	public void setPluginAttributes(Map<String, Object> pluginAttributeMap) {
		_pluginAttributeMap = pluginAttributeMap;
	}

	protected Object getPluginAttribute(String key) {
		return _pluginAttributeMap.get(key);
	}

}
