/*
 * Builds a connection at run time from the component's own property values and places it in the
 * execution context for the rest of the flow. Type and Connection are fixed properties. Any other
 * name asked for through getProperty(String) is created and registered on demand, so the
 * properties past _initialPropCount hold the connection settings. execute copies those settings
 * into a new ConnectionEntry of the chosen type, initialises it, stores it in the context and
 * passes the stream on, and clone carries the same settings over to a copy.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.definition.StructFactory;
import com.pelvonia.asteria.flowengine2.connection.FlowConnectionException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.property.PasswordProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DynamicConnectionComponent extends SimpleComponent {

	private static final String CONNECTION_USED = "1";	// メッセージコード
	public static final String COMPONENT_NAME = "DynamicConnection";
    public String getComponentName() { return COMPONENT_NAME; };

	// license
	public String getLicenseStr() { return "plan-standard"; }

	private StringProperty _typeProp = new StringProperty("Type", true, false);
	private StringProperty _connectionProp = new StringProperty("Connection", true, false);

	/**
	 * Number of properties present once construction ends. Indexes from here on belong to
	 * properties created by getProperty(String), and only those are read by execute and copied by
	 * clone.
	 */
	private int _initialPropCount;

	/**
	 * Names that getProperty(String) creates as PasswordProperty, and that the builder side maps
	 * with mapping type 2. Matching is exact and case-sensitive through List.contains.
	 */
	public static final List<String> PASSWORD_KEY_LIST = Collections.unmodifiableList(Arrays.asList(
			"password",
			"smtppassword",
			"secretKey",
			"keyfilepassphrase",
			"apiToken",
			"basicAuthPassword"
	));

	public DynamicConnectionComponent() {		
		// accept any stream
		getInputConnector().setAcceptType(511);
		getOutputConnector().setAcceptType(511);

		// type and connection
		registProperty(_typeProp);
		registProperty(_connectionProp);

		_initialPropCount = getPropertyCount();
	}

	/** execute */
	public boolean execute(ExecuteContext context) throws FlowException {

		String conType = _typeProp.strValue();
		String conName = _connectionProp.strValue();

		// connectionが既に使われている場合にはエラー
		if (context.isConnectionUsed(conType, conName))	{
			// A type and name pair that the context already reports as used is refused before any
			// entry is built.
			throw new ComponentExceptionByMessageCode(this, CONNECTION_USED, conType, conName);
		}

		// ConnectionEntryを取得
		StructFactory factory = ConnectionManager.getConnectionEntryFactory();
		ConnectionEntry entry = (ConnectionEntry)factory.newInstance(conType);

		for (int i = _initialPropCount; i < getPropertyCount(); i++) {
			Property prop = getProperty(i);

			if (prop instanceof StringProperty) {
				StringProperty sp = (StringProperty)prop;
				String name = sp.getName();
				String value = sp.strValue();

				// timeoutは秒数からミリ秒に補正
				if ("timeout".equals(name)) {
					try {
						int n = Integer.parseInt(value);
						// For example "30" becomes "30000". A value that does not parse as an int
						// is passed on unchanged.
						value = Integer.toString(n * 1000);
					}
					catch (NumberFormatException e) {}
				}

				// 先にコネクションに定義されているかどうかを調べる
				if (!entry.setValue(name, value)) {
					// When setValue returns false, the value goes to the generic "Param" category
					// and is not dropped.
					entry.addParam("Param", name, value);
				}
			}
			else if (prop instanceof SimpleCategoryProperty) {
				// SimpleCategoryProperty カテゴリ名は指定不要
				SimpleCategoryProperty cp = (SimpleCategoryProperty)prop;
				Iterator it = cp.keySet().iterator();
				while (it.hasNext()) {
					String name = (String)it.next();
					String value = cp.getValue(name).strValue();
					// Each key becomes a parameter grouped under the category's own name, either
					// "Param" or "MaskedParam".
					entry.addParam(cp.getName(), name, value);
				}
			}
		}

		// 初期化
		try {
			entry.init();
		}
		catch (ConnectionException e) {
			throw new FlowConnectionException(e);
		}

		// 一時的にコネクションをContextに設定する
		ConnectionProperty conProp = new ConnectionProperty(conType, "Connection");
		conProp.setValue(conName);
		// The entry is stored under the same type and name pair that isConnectionUsed checks at
		// the start of execute.
		context.setConnectionEntry(conProp, entry);

		// execute
		passStream();
		return true;
	}

	public static boolean isPasswordProp(String name) {
		return PASSWORD_KEY_LIST.contains(name);
	}

	/**
	 * getProperty
	 * プロパティを取得する。無ければ生成する。
	 */
	public Property getProperty(String name) {
		Property ret = super.getProperty(name);
		if (ret != null) {
			return ret;
		}

		if ("Param".equals(name) || "MaskedParam".equals(name)) {
			// 名前からプロパティ生成
			SimpleCategoryProperty prop = new SimpleCategoryProperty(name);
			if ("MaskedParam".equals(name)) {
				prop.setValueEncryptKey(""); // プロパティ単位で暗号化フラグを有効にする
			}
			registProperty(prop);
			return prop;
		}

		//その他
		if(isPasswordProp(name)) {
			ret = new PasswordProperty(name, false, true);
		} else {
			ret = new StringProperty(name, false, true);
		}
		registProperty(ret);

		return ret;
	}

	public Object clone() {
		DynamicConnectionComponent ret = (DynamicConnectionComponent)super.clone();
		// Each property from _initialPropCount onward is cloned and registered on the copy.
		for (int i = _initialPropCount; i < getPropertyCount(); i++) {
			Property prop = getProperty(i);
			ret.registProperty((Property)prop.clone());
		}
		return ret;
	}

}
