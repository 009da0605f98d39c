package com.pelvonia.asteria.flowengine2.tool;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.definition.Struct;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 接続定義をあらわすファイルです。
 * 
 * XCNとは、接続定義 XML ファイルの拡張子です。
 */
public class ConnectionDefine extends DefineBase
{
	/** ルート要素の要素名 */
	public static final String E_CONNECTION_DEFINE = "ConnectionDefine";

	/** コンテンツ要素の要素名 */
	public static final String E_XCN = "xcn";

	/**
	 * The Connection element of a connection type: its name, connection and entry classes, and
	 * for the designer one Property per PROP_ constant of the entry's own classes that the entry
	 * takes as a value, in their order: a password where the entry stores it encrypted, required
	 * where the entry's check refuses it missing, else the value the check sets as its default.
	 * The designer's elements of the data files (value types, choices, test) are merged in.
	 */
	public Element createConnection(String type, Class<?> conn, Class<?> entryClass) throws ReflectiveOperationException
	{
		Element ret = _doc.createElement("Connection");
		ret.setAttribute(A_NAME, type);
		ret.setAttribute("class", conn.getName());
		ret.setAttribute("entry", entryClass.getName());
		ConnectionEntry entry = (ConnectionEntry)entryClass.getConstructor(String.class).newInstance(type);
		Method supports = Struct.class.getDeclaredMethod("isSupportProperty", String.class, int.class);
		Method encrypted = Struct.class.getDeclaredMethod("isEncrypt", String.class);
		supports.setAccessible(true);
		encrypted.setAccessible(true);
		List<String> names = new ArrayList<String>();
		for( Class<?> c = entryClass; c != ConnectionEntry.class; c = c.getSuperclass() )
		{
			for( Field f : c.getDeclaredFields() )
			{
				int m = f.getModifiers();
				if( !f.getName().startsWith("PROP_") || !Modifier.isPublic(m) || !Modifier.isStatic(m) || f.getType() != String.class ) continue;
				String name = (String)f.get(null);
				if( !names.contains(name) && (Boolean)supports.invoke(entry, name, Struct.TYPE_STRING) ) names.add(name);
			}
		}
		// the entry's check, given each value it refuses missing (2001, or 2004 without a value) in turn
		List<String> required = new ArrayList<String>();
		for( ; ; )
		{
			try
			{
				entry.init();
				break;
			}
			catch(ConnectionException e)
			{
				Object name = e.getHint1();
				if( e.getCode() != 2001 && (e.getCode() != 2004 || e.getHint2() != null) || !names.contains(name) || required.contains(name) ) break;
				required.add((String)name);
				entry.setValue((String)name, "1");
			}
			catch(RuntimeException e)
			{
				break;
			}
		}
		for( String name : names )
		{
			Element prop = _doc.createElement(E_PROPERTY);
			prop.setAttribute(A_NAME, name);
			prop.setAttribute(A_TYPE, (Boolean)encrypted.invoke(entry, name) ? "password" : V_STRING);
			if( required.contains(name) ) prop.setAttribute("required", Boolean.TRUE.toString());
			else if( entry.getValue(name) != null ) DOMUtil.setChildText(prop, entry.getValue(name));
			ret.appendChild(prop);
		}
		mergeDesignerDefines(ret);
		return ret;
	}
}
