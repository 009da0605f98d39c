/*
 * Carries a call to a plugin component: the component name, fixed at construction, and a
 * VariableList of named parameters filled through typed setters and read back through typed
 * getters. Two static helpers turn any Serializable into a Base64 string of its Java serialization
 * and back again, so objects can travel as text.
 */
package com.pelvonia.asteria.flowengine2.interfaces;

import com.pelvonia.asteria.monitor.util.Base64;
import com.pelvonia.asteria.util.io.ObjectInputStreamForStreamDataObject;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

/**
 * 플러그인 호출 요청 데이터 객체.
 */
public class PluginRequest implements Serializable {
	private static final long serialVersionUID = -7095827267662959146L;
	private String _componentName;
	private VariableList _params = null;


	public PluginRequest(String componentName) {
		_componentName = componentName;
	}

	public String getComponentName() {
		return _componentName;
	}

	@Deprecated
	public void setParams(VariableList value){
		_params = value;
	}
	public VariableList getParams(){
		return _params;
	}

	public void setParamString(String name, String value) {
		// Each typed setter creates the parameter list on first use, so a request with no
		// parameters set keeps a null list.
		if (_params == null) _params = new VariableList();
		_params.putValue(name, new Value(value));
	}
	public void setParamInt(String name, int value) {
		if (_params == null) _params = new VariableList();
		_params.putValue(name, new Value(value));
	}
	public void setParamBoolean(String name, boolean value) {
		if (_params == null) _params = new VariableList();
		_params.putValue(name, new Value(value));
	}
	public void setParamDate(String name, Date value) {
		if (_params == null) _params = new VariableList();
		_params.putValue(name, new Value(value));
	}

	public String getParamString(String name) {
		Value v = doGetParam(name);
		return (v == null)? null: v.strValue();
	}
	public int getParamInt(String name) {
		Value v = doGetParam(name);
		// A missing name gives -1, which callers cannot tell apart from a stored -1. The other
		// getters return null or false when the name is absent.
		return (v == null)? -1: v.intValue();
	}
	public boolean getParamBoolean(String name) {
		Value v = doGetParam(name);
		return (v == null)? false: v.booleanValue();
	}
	public Date getParamDate(String name) {
		Value v = doGetParam(name);
		return (v == null)? null: v.dateValue();
	}

	private Value doGetParam(String name) {
		// Null when no parameter was ever set or when the list has no entry under the given name.
		return (_params == null)? null: _params.getValue(name);
	}


	public static String objectToStr(Serializable o) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// Encodes the object's Java serialization bytes as Base64; any IOException makes the
			// method return null.
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(o);

            byte[] data = bos.toByteArray();
            bos.close();

            return Base64.encode(data);

		} catch (IOException e) { }
		return null;
	}

	public static Serializable strToObject(String s) {
		byte[] data = Base64.decode(s);

		Serializable ret = null;
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			// Reads back what objectToStr wrote, using the project's
			// ObjectInputStreamForStreamDataObject. On ClassNotFoundException or IOException the
			// stack trace is printed and null is returned.
			ObjectInputStream ois = new ObjectInputStreamForStreamDataObject(bis);

			Object  o = ois.readObject();
			ret = (Serializable)o;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ret;
	}
}
