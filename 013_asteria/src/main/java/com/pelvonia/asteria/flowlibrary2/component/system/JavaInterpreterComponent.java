/*
 * Evaluates a user-written BeanShell script as a flow step and converts the value it returns into
 * an output stream that fits the output connector's factory. init creates the interpreter; execute
 * binds context and component into it, evaluates Source, then copies each user property onto the
 * output stream as a stream variable. pluginCall serves builder test requests: ComponentTest runs
 * a script against a fresh component that carries the supplied parameters, and FunctionTest runs
 * it with in and out value arrays. Both tests reply with text marked OK or NG.
 */
package com.pelvonia.asteria.flowlibrary2.component.system;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.execute.Transaction;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowengine2.flow.OutputConnector;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataBinary;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryXML;
import com.pelvonia.asteria.util.bsh.BeanShell;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

/**
 * JavaInterpreterコンポーネント
 * 
 */
public class JavaInterpreterComponent extends SimpleComponent
	implements Transaction {

	public static final String COMPONENT_NAME = "JavaInterpreter";

	/** 無効な戻り値です。{0} */
	public static final String INVALID_RETURNED_VALUE = "1";
	/** ソースが指定されていません。 */
	public static final String INVALID_SOURCE = "2";
	/** 実行時エラー。{0} */
	public static final String RUNTIME_ERROR = "3";

	public static final String PROPERTY_SOURCE = "Source";
	public static final String PROPERTY_PASSSTREAM = "PassStream";
	public static final String PROPERTY_PARAMETER = "UserProperties";

	/**
	 * Request parameter names shared with the editor: Method picks the test, PARAM_ names carry
	 * user property values, and INPUT_ names carry function inputs.
	 */
	public static final String PARAM_METHOD = "Method";
	public static final String PREFIX_PARAM = "PARAM_";
	public static final String PREFIX_INPUT = "INPUT_";

	public static final String COMPONENT_TEST = "ComponentTest";
	public static final String FUNCTION_TEST = "FunctionTest";

	public String getComponentName() {
		return "JavaInterpreter";
	}

	public String getLicenseStr() {
		return "plan-standard";
	}

	private BooleanProperty _prop_passstream =
		new BooleanProperty(PROPERTY_PASSSTREAM, true, false, false);
	private SimpleCategoryProperty _prop_parameter =
		new SimpleCategoryProperty(PROPERTY_PARAMETER);
	private StringProperty _prop_source =
		new StringProperty(PROPERTY_SOURCE, true, true);

	/**
	 * Null until init creates it. execute uses it without a null check, so init must have run
	 * first.
	 */
	private BeanShell _bsh = null;

	/**
	 * JavaInterpreterComponentを構築します。
	 */
	public JavaInterpreterComponent() {
		super();

		getInputConnector().setAcceptType(511);
		getInputConnector().setAcceptLinkCount(1);
		getOutputConnector().setAcceptType(511);

		registProperty(_prop_passstream);
		registProperty(_prop_parameter);
		registProperty(_prop_source);
	}

	public void init(ExecuteContext context) throws FlowException {
		_bsh = new BeanShell();
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		String source = _prop_source.strValue();
		// An empty Source fails with INVALID_SOURCE before anything is evaluated.
		if (source.length() > 0) {
			try {
				_bsh.set("context", context);
				_bsh.set("component", this);

				Object result = _bsh.eval(BeanShell.latin1escape(source));
				StreamDataObject os = null;
				// With PassStream on, the script's return value is ignored and the input stream
				// itself is forwarded. os still points at that stream, so the user properties
				// below are attached to the forwarded stream.
				if (_prop_passstream.booleanValue()) {
					os = getInputConnector().getStream();
					passStream();
				} else {
					// The returned object must fit the output factory. Null gives an empty stream,
					// bytes are always accepted, and a String needs a text factory. A
					// StreamDataObject must have exactly the factory's type, and a DOM Document
					// needs an XML factory. Any other object fails with INVALID_RETURNED_VALUE.
					StreamFactory factory = getOutputConnector().getStreamFactory();
					if (result == null) {
						// 空のストリームにする
						os = factory.createEmptyStream();
					} else if (result instanceof byte[]) {
						// bytes
						os = factory.create((byte[]) result);
					} else if (result instanceof String) {
						// 文字列形式の場合

						if (factory instanceof StreamFactoryText) {
							os = ((StreamFactoryText) factory).create((String) result);
						} else {
							throw new ComponentExceptionByMessageCode(this, INVALID_RETURNED_VALUE, result) ;
						}

					} else if (result instanceof StreamDataObject) {
						os = (StreamDataObject) result;
						if (factory.getType() != os.getType()) {
							throw new ComponentExceptionByMessageCode(this, INVALID_RETURNED_VALUE, result) ;
						}
					} else if (result instanceof org.w3c.dom.Document) {
						if (factory instanceof StreamFactoryXML) {
							os = ((StreamFactoryXML) factory).create((org.w3c.dom.Document) result);
						} else {
							throw new ComponentExceptionByMessageCode(this, INVALID_RETURNED_VALUE, result) ;
						}
					} else {
						throw new ComponentExceptionByMessageCode(this, INVALID_RETURNED_VALUE, result) ;
					}
				}
				// Every user property is copied onto the chosen stream as a stream variable under
				// its own name, before the stream is set as output.
				Iterator it = _prop_parameter.keySet().iterator();
				while(it.hasNext()) {
					String name = (String) it.next();
					os.putStreamVariable(name, _prop_parameter.getValue(name));
				}
				setOutputStream(os);
			} catch (Throwable t) {
				context.debugInfo(t);
				if (t instanceof FlowException) {
					throw (FlowException) t;
				} else {
					throw new ComponentExceptionByMessageCode(this, RUNTIME_ERROR, t.toString()) ;
				}
			}
		} else {
			throw new ComponentExceptionByMessageCode(this, INVALID_SOURCE) ;
		} // end if
		return true;
	}

	/**
	 * Lets a script read a user property by name, for example component.getParameter("count").
	 */
	public Value getParameter(String name) {
		return _prop_parameter.getValue(name);
	}

	/**
	 * These overrides only delegate to the superclass. They are public so that the script, which
	 * holds this object as component, can reach the connectors and set the output stream directly.
	 */
	@Override
	public InputConnector getInputConnector() {
		return super.getInputConnector();
	}

	@Override
	public OutputConnector getOutputConnector() {
		return super.getOutputConnector();
	}

	@Override
	public void setOutputStream(StreamDataObject stream)
			throws StreamException {
		super.setOutputStream(stream);
	}

	@Override
	public void setOutputStream(StreamDataObject stream, boolean isSetProperties)
			throws StreamException {
		super.setOutputStream(stream, isSetProperties);
	}

	/**
	 * Dispatches a builder test request by its Method parameter; any method other than the two
	 * test names throws IllegalArgumentException.
	 */
	public PluginResponse pluginCall(TestContext context, PluginRequest request) throws FlowException {
		String method = request.getParamString(PARAM_METHOD);

		if (COMPONENT_TEST.equals(method)) {
			return doComponentTest(context, request);
		} else if (FUNCTION_TEST.equals(method)) {
			return doFunctionTest(context, request);
		} else {
			throw new IllegalArgumentException(method);
		} // end if
	}

	/**
	 * Evaluates Source in a new interpreter against a new component, so this instance's
	 * interpreter is not used. The script is evaluated directly rather than through execute, so
	 * its result is only turned into text by convertResult and never checked against an output
	 * factory.
	 */
	private PluginResponse doComponentTest(TestContext context, PluginRequest request) {
		String source = request.getParamString(PROPERTY_SOURCE);
		BeanShell bsh = new BeanShell();

		try {
			JavaInterpreterComponent c = new JavaInterpreterComponent();
			c._prop_source.setString(source);

			Iterator it = request.getParams().keySet().iterator();
			while(it.hasNext()) {
				String key = (String) it.next();
				// A key such as "PARAM_count" loses its prefix and is stored as the user property
				// "count".
				if (key.startsWith(PREFIX_PARAM)) {
					int start = PREFIX_PARAM.length();
					String name = key.substring(start);
					c._prop_parameter.getVariables().putValue(name,
							request.getParams().getValue(key));
				}
			}

			bsh.set("context", context);
			bsh.set("component", c);

			Object result = bsh.eval(BeanShell.latin1escape(source));
			PluginResponse ret = new PluginResponse(convertResult(result));
			ret.getDocument().getDocumentElement().setAttribute("result", "OK");
			return ret;
		} catch (Throwable t) {
			context.error(t);
			String str = t.getMessage() == null ? t.toString() : t.getMessage();
			PluginResponse ret = new PluginResponse(str);
			ret.getDocument().getDocumentElement().setAttribute("result", "NG");
			return ret;
		} finally {
			context.term(2);
		}
	}

	/**
	 * Evaluates Source as a function body. in holds the values of all INPUT_ parameters, in the
	 * order the parameter key set yields them, and out holds the output values.
	 */
	private PluginResponse doFunctionTest(TestContext context, PluginRequest request) {
		String source = request.getParamString(PROPERTY_SOURCE);
		BeanShell bsh = new BeanShell();
		try {
			bsh.importClass("com.pelvonia.asteria.flowlibrary2.mapper.MapperException");

			List<Value> inList = new ArrayList<Value>();
			Iterator it = request.getParams().keySet().iterator();
			while(it.hasNext()) {
				String key = (String) it.next();
				if (key.startsWith(PREFIX_INPUT)) {
					inList.add(request.getParams().getValue(key));
				} // end if
			}

			bsh.set("context", context);
			Value[] in = new Value[inList.size()];
			inList.toArray(in);
			bsh.set("in", in);

			// A Count below 1 is raised to 1. With one output, out is a single Value; otherwise it
			// is an array, so Count 3 binds out to a Value[3] of string-typed values.
			int cnt = request.getParamInt("Count");
			if (cnt < 1) {
				cnt = 1;
			} // end if
			
			Value[] outs = new Value[cnt];
			for (int i = 0; i < cnt; i++) {
				outs[i] = new Value(Value.TYPE_STRING);
			}
			if (outs.length == 1) {
				bsh.set("out", outs[0]);
			} else {
				bsh.set("out", outs);
			}

			Object result = bsh.eval(BeanShell.latin1escape(source));

			// A non-null script result overwrites the first output, so returning "x" has the same
			// effect as setting out, or out[0], to "x".
			if (result != null) {
				outs[0].setValue(result);
			}

			String[] strOuts = new String[outs.length];
			for (int i = 0; i < strOuts.length; i++) {
				strOuts[i] = outs[i].strValue();
			}
			PluginResponse ret = new PluginResponse(strOuts);
			ret.getDocument().getDocumentElement().setAttribute("result", "OK");
			return ret;
		} catch (Throwable t) {
			context.error(t);

			String str = t.getMessage() == null ? t.toString() : t.getMessage();
			PluginResponse ret = new PluginResponse(str);
			ret.getDocument().getDocumentElement().setAttribute("result", "NG");
			return ret;
		} finally {
			context.term(2);
		}
	}

	/**
	 * Turns a script result into reply text. Null becomes an empty string and bytes are wrapped in
	 * StreamDataBinary. Streams use their own strValue, a DOM Document is serialized by DOMUtil,
	 * and anything else uses toString.
	 */
	private static String convertResult(Object o) throws StreamException {
		if (o == null) {
			return "";
		} else if (o instanceof byte[]) {
			return new StreamDataBinary((byte[]) o).strValue();
		} else if (o instanceof String) {
			return o.toString();
		} else if (o instanceof StreamDataObject) {
			return ((StreamDataObject) o).strValue();
		} else if (o instanceof Document) {
			return DOMUtil.getAsString((Document) o, true);
		} else {
			return o.toString();
		}
	}
}
