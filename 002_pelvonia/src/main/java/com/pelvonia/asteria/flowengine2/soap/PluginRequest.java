package com.pelvonia.asteria.flowengine2.soap;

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

public class PluginRequest implements Serializable
{
	private String _componentName;
	private VariableList _params = null;

	public PluginRequest(String componentName)
	{
		_componentName = componentName;
	}

	/**
	 * Get the component name
	 * @return The component name.
	 */
	public String getComponentName()
	{
		return _componentName;
	}

	/**
	 * Set the multiple parmeters
	 * @param value The parameter list
	 */
	public void setParams(VariableList value)
	{
		_params = value;
	}

	/**
	 * Get the multiple parameters
	 * @return The parameter list
	 */
	public VariableList getParams()
	{
		return _params;
	}

	/**
	 * Set the String parmeter
	 * @param name The parameter name
	 * @param value The string value
	 */
	public void setParamString(String name, String value)
	{
		if (_params == null)
			_params = new VariableList();
		_params.putValue(name, new Value(value));
	}

	/**
	 * Set the int parmeter
	 * @param name The parameter name
	 * @param value The int value
	 */
	public void setParamInt(String name, int value)
	{
		if (_params == null)
			_params = new VariableList();
		_params.putValue(name, new Value(value));
	}

	/**
	 * Set the boolean parmeter
	 * @param name The parameter name
	 * @param value The boolean value
	 */
	public void setParamBoolean(String name, boolean value)
	{
		if (_params == null)
			_params = new VariableList();
		_params.putValue(name, new Value(value));
	}

	/**
	 * Set the Date parmeter
	 * @param name The parameter name
	 * @param value The date value
	 */
	public void setParamDate(String name, Date value)
	{
		if (_params == null)
			_params = new VariableList();
		_params.putValue(name, new Value(value));
	}

	/**
	 * Get String value of the parameter
	 * @param name The parameter name
	 * @return The parameter value
	 */
	public String getParamString(String name)
	{
		Value v = doGetParam(name);
		return v == null ? null : v.strValue();
	}

	/**
	 * Get int value of the parameter
	 * @param name The parameter name
	 * @return The parameter value
	 */
	public int getParamInt(String name)
	{
		Value v = doGetParam(name);
		return v == null ? -1 : v.intValue();
	}

	/**
	 * Get boolean value of the parameter
	 * @param name The parameter name
	 * @return The parameter value
	 */
	public boolean getParamBoolean(String name)
	{
		Value v = doGetParam(name);
		return v == null ? false : v.booleanValue();
	}

	/**
	 * Get date value of the parameter
	 * @param name The parameter name
	 * @return The parameter value
	 */
	public Date getParamDate(String name)
	{
		Value v = doGetParam(name);
		return v == null ? null : v.dateValue();
	}

	//--- private methods

	private Value doGetParam(String name)
	{
		return _params == null ? null : _params.getValue(name);
	}

	public static String objectToStr(Serializable o)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {

			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(o);
			byte data[] = bos.toByteArray();
			bos.close();
			return Base64.encode(data);
		} catch (IOException e)
		{
			return null;
		}

	}

	public static Serializable strToObject(String s)
	{
		byte data[] = Base64.decode(s);

		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			ObjectInputStream ois =
				new ObjectInputStreamForStreamDataObject(bis);
			return (Serializable)ois.readObject();
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		return null;
	}
}
