/*
 * Calls a SOAP method as a flow component. init takes the SOAP client from the HTTP connection
 * named by the Connection property, execute uses it, and term drops it, so execute works only
 * between init and term. For each argument configured in Field(Input), in compile order, execute
 * reads the field of the same name from the incoming parameter list, converts it to the recorded
 * Java class and adds it to a call built from ObjectUri and MethodName. Before the result is
 * written to a new parameter list and sent on, it is checked against the first output field for
 * both array-ness and value type.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.connection.HTTPConnection;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.soap.ASOAPException;
import com.pelvonia.asteria.soap.ASOAPFaultException;
import com.pelvonia.asteria.soap.SOAPClient;
import com.pelvonia.asteria.value.Value;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class SOAPClientComponent extends SimpleComponent {
	public static final String COMPONENT_NAME = "SOAP(Client)";
	public String getComponentName(){
		return COMPONENT_NAME;
	}
	
	/**
	 * Message keys passed to getMessage when execute fails, one per kind of failure;
	 * SOAP_EXCEPTION and SOAP_FAULT also carry the cause's text, and TYPE_MISMATCH carries the
	 * returned class name.
	 */
	private static final String SOAP_EXCEPTION = "1";
	private static final String SOAP_FAULT = "2";
	private static final String TYPE_MISMATCH = "3";
	private static final String INVALID_FIELD_DEFINITION = "4";

	/**
	 * Resolved to an HTTPConnection through context.getConnection in init.
	 */
	private ConnectionProperty _connection = new ConnectionProperty("HTTPConnection", "Connection");
	/**
	 * ObjectUri and MethodName are read on every execute to choose the call target, so property
	 * changes take effect on the next call.
	 */
	private StringProperty _objectURI = new StringProperty("ObjectUri", true, true);
	private StringProperty _methodName = new StringProperty("MethodName", true, true);
	/**
	 * Ordered argument names with the Java class each argument is converted to; see
	 * SOAPInputFieldProperty.
	 */
	private SOAPInputFieldProperty _inputField = new SOAPInputFieldProperty("Field(Input)");
	private StringProperty _soapAction = new StringProperty("SOAPAction", false, true);
	/**
	 * Set in init and cleared in term; execute dereferences it without a null check.
	 */
	private SOAPClient _client;
	
	public SOAPClientComponent(){
		getInputConnector().setAcceptType(8);
		// The input takes a single link and no container, so getStream in execute yields one
		// stream.
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptContainer(false);
		getOutputConnector().setAcceptType(8);
		
		registProperty(_connection);
		registProperty(_objectURI);
		registProperty(_methodName);
		registProperty(_inputField);
		registProperty(_soapAction);
		registProperty(new StringProperty("Url", false, false));
		registProperty(new StringProperty("Protocol", false, false));
		registProperty(new StringProperty("PortName", false, false));
		registProperty(new StringProperty("ServiceName", false, false));
		registProperty(new StringProperty("FilePath", false, false));
	}
	
	/* （非 Javadoc）
	 * @see com.pelvonia.asteria.flowengine2.flow.Component#init(com.pelvonia.asteria.flowengine2.execute.ExecuteContext)
	 */
	public void init(ExecuteContext context) throws FlowException {
		//	関連付けられたHTTP connectionオブジェクトを取得
		HTTPConnection connection = (HTTPConnection)context.getConnection(_connection);
		// The cast requires the configured connection to be an HTTPConnection; any other kind
		// fails here with ClassCastException.
		_client = connection.getSOAPClient();
	}

	/* （非 Javadoc）
	 * @see com.pelvonia.asteria.flowengine2.flow.Component#term(com.pelvonia.asteria.flowengine2.execute.ExecuteContext)
	 */
	public void term(ExecuteContext context) {
		// Dropping the reference ties the client's lifetime to one init/term cycle.
		_client = null;
	}

	/* （非 Javadoc）
	 * @see com.pelvonia.asteria.flowengine2.flow.Component#execute(com.pelvonia.asteria.flowengine2.execute.ExecuteContext)
	 */
	public boolean execute(ExecuteContext context) throws FlowException {
		// The input must be a StreamDataParameterList, because arguments are looked up in it by
		// field name.
		StreamDataParameterList input = (StreamDataParameterList)getInputConnector().getStream();
		
		// The SOAPAction header lives on the shared client, so it is reset before each call.
		_client.setSOAPAction(_soapAction.strValue());	
		SOAPClient.SOAPCall call = _client.getCall(_objectURI.strValue(), _methodName.strValue());
		
		// 引数の追加
		FieldDefinition definition = input.getFieldDefinition();
		int count = _inputField.size();
		for (int i = 0; i < count; i++){
			String name = _inputField.getName(i);
			Field f = definition.getField(name);
			// Every configured argument must exist in the input's field definition; a missing one
			// stops execution before any request is sent.
			if (f == null){
				throw new ComponentException(getMessage(INVALID_FIELD_DEFINITION));
			}
			Class clazz = _inputField.getJavaClass(name);
			// A missing or null input value becomes a null argument, except for String[], which is
			// always read through getObjectArray.
			Object arg = getObjectFromParameterList(name, clazz, input);
			call.addArgument(clazz, arg);
		}
		
		// Only the invocation and result handling are guarded; argument errors above propagate
		// unchanged.
		try{
			// 呼び出しを実行
			Object ret = call.invoke();
			
			// 戻り値を設定
			StreamDataParameterList output = new StreamDataParameterList(getOutputConnector().getStreamFactory().getFieldDefinition());
			// A null return leaves the output field unset, but the output stream is still sent.
			if (ret != null){
				Field f = output.getFieldDefinition().getField(0);
				Class clazz = ret.getClass();
				// byte[] is a single binary value rather than an array, so it is rejected only
				// when the output field is an array.
				if (clazz.equals(byte[].class)){
					if (f.isArray()){
						throw new ComponentException(getMessage(TYPE_MISMATCH, clazz.getName()));
					}
				}
				else{
					// For every other class, array-ness must match the field: a String[] result
					// fails against a non-array field, but against an array field it continues
					// with the element class String.
					if (clazz.isArray() != f.isArray()){
						throw new ComponentException(getMessage(TYPE_MISMATCH, clazz.getName()));
					}
					else if (clazz.isArray()){
						clazz = clazz.getComponentType();
					}
				}
				// classToType yields null for classes with no Value type; otherwise the type must
				// equal the output field's type.
				Value.Type valueType = Value.classToType(clazz);
				if (valueType == null || !valueType.equals(FieldType.toValueType(f.getType()))){
					throw new ComponentException(getMessage(TYPE_MISMATCH, clazz.getName()));
				}

				if (f.isArray()){
					// Each element goes to field 0 in order; a null element becomes an empty Value
					// of the checked type so that its position is still filled.
					Object array[] = (Object[])ret;
					for (int i = 0; i < array.length; i++){
						if (array[i] == null){
							output.setValue(0, new Value(valueType));
						} else {
							output.setValue(0, Value.create(array[i]));
						}
					}
				}
				else{
					output.setValue(0, Value.create(ret));
				}
			}
			getOutputConnector().setStream(output);
			
		}catch (ASOAPException se){
			// Prefer the wrapped cause so the reported message comes from the underlying error;
			// fall back to the SOAP exception itself when there is none.
			Throwable t = se.getTargetException();
			if (t == null) t = se;
			context.debugInfo(t);
			throw new ComponentException(getMessage(SOAP_EXCEPTION, t.getMessage()));
			
		}catch (ASOAPFaultException sfe){
			context.debug(sfe);
			// The server's fault string becomes the component error text.
			throw new ComponentException(getMessage(SOAP_FAULT, sfe.getFault().getFaultString()));
		}
		return true;
	}
	
	// パラメータリストから指定したクラスのオブジェクトへ変換します。
	private Object getObjectFromParameterList(String name, Class clazz, StreamDataParameterList stream){
		// String[] is handled first because it is taken from the stream as an array, while every
		// other class is built from a single Value.
		if (clazz == String[].class) return stream.getObjectArray(name);
		
		Value value = stream.getValue(name);
		if (value == null || value.isNull()) return null;
		// Byte and Short are narrowed from long by cast, so out-of-range values wrap: 300 becomes
		// the byte 44.
		if (clazz == Byte.class) return new Byte((byte)value.longValue());
		if (clazz == Short.class) return new Short((short)value.longValue());
		if (clazz == Integer.class) return new Integer(value.intValue());
		if (clazz == Long.class) return new Long(value.longValue());
		// Float is built from the double value, so precision beyond float range is lost.
		if (clazz == Float.class) return new Float(value.doubleValue());
		if (clazz == Double.class) return new Double(value.doubleValue());
		if (clazz == BigInteger.class) return value.decimalValue().toBigInteger();
		if (clazz == BigDecimal.class) return value.decimalValue();
		// Only the first character is used, and an empty string gives a null argument rather than
		// an error.
		if (clazz == Character.class) {
			String t = value.strValue();
			return (t.length() == 0) ? null : new Character(t.charAt(0));
		}
		if (clazz == String.class) return value.strValue();
		if (clazz == Date.class) return value.dateValue();
		if (clazz == byte[].class) return value.byteValue();
		if (clazz == boolean.class) return new Boolean(value.booleanValue());
		// Any class not matched above ends here.
		throw new IllegalStateException();
	}

	/**
	 * Property that records the SOAP arguments from compile, keeping names in a list for execute's
	 * index loop and a name-to-class map for type lookup.
	 */
	private static class SOAPInputFieldProperty extends CategoryProperty {
		private static final String _A_NAME = "Name";
		private static final String _A_TYPE = "Type";
		private static final String _A_JAVATYPE = "JavaType";
		
		private List _list = new ArrayList();
		private Map _map = new HashMap();
		
		public SOAPInputFieldProperty(String name){
			super(name);
		}
		
		// 変数名のリストを取得する
		public Set keySet(){
			return _map.keySet();
		}
		
		public boolean isNull(){ return _map.size() == 0; }
		/**
		 * Values are never stored here; argument values come from the input stream at execute
		 * time.
		 */
		public Value getValue(String name){ return null; }
		
		// 変数のクラスを取得する
		public Class getJavaClass(String name){ return (Class)_map.get(name); }
		public String getName(int idx){ return (String)_list.get(idx); }
		public int size(){ return _map.size(); }
		
		/**
		 * The other property's list and map are shared rather than copied, so later compile calls
		 * on either one change both. A property with a different name is rejected.
		 */
		public void assign(Property prop){
			if (!prop.getName().equals(getName())){
				throw new IllegalStateException();
			}
			SOAPInputFieldProperty other = (SOAPInputFieldProperty)prop;
			_map = other._map;
			_list = other._list;
		}
		
		/**
		 * Called once per argument element, appending one name and its class.
		 */
		public void compile(Element el) throws CompileException {
			String name = el.getAttribute(_A_NAME);
			String javaType = el.getAttribute(_A_JAVATYPE);
			
			if (name.length() == 0){
				throw new CompileException(2039, name);
			}
			// JavaType takes priority; only when it names no known class is the Type attribute
			// mapped through FieldType, and if that also yields no class the argument is rejected.
			Class clazz = SOAPClientComponent.strToClass(javaType);
			if (clazz == null){
				String strType = el.getAttribute(_A_TYPE);
				clazz = FieldType.toClass(FieldType.strToType(strType));
				if (clazz == null){
					throw new CompileException(2012, getName(), name, strType);
				}
			}
			
			_list.add(name);
			_map.put(name, clazz);
		}
	}
	
	/**
	 * Maps a JavaType name to the class used for conversion: primitive names give wrapper classes,
	 * matching the checks in getObjectFromParameterList, except boolean, which gives
	 * boolean.class. An unknown name gives null.
	 */
	private static Class strToClass(String className){
		if (className.equals("byte")) return Byte.class;
		else if (className.equals("short")) return Short.class;
		else if (className.equals("int")) return Integer.class;
		else if (className.equals("long")) return Long.class;
		else if (className.equals("float")) return Float.class;
		else if (className.equals("double")) return Double.class;
		else if (className.equals("BigInteger")) return BigInteger.class;
		else if (className.equals("BigDecimal")) return BigDecimal.class;
		else if (className.equals("char")) return Character.class;
		else if (className.equals("String")) return String.class;
		else if (className.equals("Date")) return Date.class;
		else if (className.equals("byte[]")) return byte[].class;
		else if (className.equals("boolean")) return boolean.class;
		else if (className.equals("String[]")) return String[].class;
		else return null;
	}

}
