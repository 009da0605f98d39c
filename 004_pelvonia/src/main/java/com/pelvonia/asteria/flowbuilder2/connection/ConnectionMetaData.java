/*
 * Holds per-type settings for connection wrappers: entry class name, tree order, read-only and
 * testable flags, and required license. It also converts between a ConnectionWrapper's properties
 * and a ConnectionEntry. setupWrapper fills a wrapper from an entry, and createEntry builds an
 * entry from a wrapper. Both match properties to entry values by name, fall back to the "Param"
 * parameter group, and copy category properties as key/value parameters. Both also scale "timeout"
 * by 1000 when the entry asks for it. compareTo orders types by index.
 */
package com.pelvonia.asteria.flowbuilder2.connection;

import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.util.ClassUtil;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;

import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 接続テンプレート、メタ情報
 * 
 */
public class ConnectionMetaData extends BaseObjectMetaData implements Comparable {
	
	/**
	 * Class name handed to ClassUtil.newInstance in createEntry.
	 */
	private String _entryClass = null;
	/**
	 * Sort key compared by compareTo.
	 */
	private int _index = 0;
	private boolean _bReadOnly = false;
	private boolean _bTestEnabled = false;

	/**
	 * ConnectionEntryタイプを返す。
	 * 
	 * @return 継承するConnectionEntryのクラス名
	 */
	public String getEntryClass() {
		return _entryClass;
	}
	
	/**
	 * ConnectionEntryタイプを設定する。
	 * 
	 * @param clazz 継承するConnectionEntryのクラス名
	 */
	void setEntryClass(String clazz) {
		_entryClass = clazz;
	}
	
	/**
	 * TreeView上の順序を取得する。
	 * 
	 * @return TreeView上の順序
	 */
	public int getIndex() {
		return _index;
	}
	
	/**
	 * TreeView上の順序を設定する。
	 * 
	 * @param n TreeView上の順序
	 */
	void setIndex(int n) {
		_index = n;
	}
	
	/**
	 * Transferableを返す。
	 * 
	 * @return 常にnull
	 */
	public Transferable getTransferable() {
		return null;
	}

	/**
	 * オブジェクトラッパーを作成する。
	 * 
	 * @return ConnectionWrapper
	 */
	protected BaseObject createObject() {
		return new ConnectionWrapper(this);
	}
	

	/**
	 * ヘルプファイルはないので、必ずnullを返す。
	 * 
	 * @return null
	 */
	public File getHelpFile() {
		return null;
	}
	
	/**
	 * 指定したConnectionEntryを持つ、コネクションラッパーを生成する。
	 * 
	 * @param entry ConnectionEntry
	 * @return ConnectionWrapper
	 */
	public ConnectionWrapper newInstance(ConnectionEntry entry) {
		// The cast relies on newInstance() producing the wrapper built by createObject; the entry
		// is stored on the wrapper, not copied into its properties here.
		ConnectionWrapper ret = (ConnectionWrapper)newInstance();
		ret.setConnectionEntry(entry);
		return ret;
	}
	
	/**
	 * 読み取り専用かどうかを判定する。
	 * 
	 * @return true=読み取り専用
	 */
	public boolean isReadOnly() {
		return _bReadOnly;
	}
	
	/**
	 * 読み取り専用かどうかを設定する。
	 * 
	 * @param b true=読み取り専用
	 */
	void setReadOnly(boolean b) {
		_bReadOnly = b;
	}

	/**
	 * テスト実行可能かどうかを判定する。
	 * 
	 * @return true=テスト実行可能
	 */
	public boolean isTestEnabled() {
		return _bTestEnabled;
	}
	
	/**
	 * テスト実行可能かどうかを設定する。
	 * 
	 * @param b true=テスト実行可能
	 */
	void setTestEnabled(boolean b) {
		_bTestEnabled = b;
	}
	
	/**
	 * オブジェクトに割り当てる、デフォルトアイコンを指定する。
	 * 
	 * @param name 画像ファイル名
	 */
	public void setDefaultIcon(String name) {
		super.setDefaultIcon(name);
		// Besides recording the name in the superclass, it loads the icon image for this type.
		setIcon(IconConstants.getImageIcon(name));
	}
	
	/**
	 * ConnectionEntryの内容を、コネクションラッパーに設定する。
	 * 
	 * @param ret コネクションラッパー
	 * @param entry 設定元のConnectionEntry
	 */
	void setupWrapper(ConnectionWrapper ret, ConnectionEntry entry) {
		ret.setName(entry.getName());

		Set paramProp = null;
		Iterator it = ret.getProperties(true);
		while (it.hasNext()) {
			Property prop = (Property)it.next();
			
			// Lookup order: the entry value with the property's name, then the "Param" map under
			// that name. "LogLevel" is the exception and reads key "" of the "level" map.
			String value = entry.getValue(prop.getName());
			if (value == null) {
				//値がない場合はParam(LogLevelはlevel)から取得する。
				String pname = prop.getName().equals("LogLevel") ? "level" : "Param";
				String key = prop.getName().equals("LogLevel") ? "" : prop.getName();
				Map map = entry.getParam(pname);
				if (map != null) {
					value = (String)map.get(key);
					if (value != null) {
						// Records Param keys already used, so the category pass below does not add
						// them a second time.
						if (paramProp == null)
							paramProp = new HashSet();
						paramProp.add(key);
					}
				}
			}
			if (value != null) {
				//1000で割り戻す。
				if (entry.needsConvertTimeout() && prop.getName().equals("timeout")) {
					try {
						int n = Integer.parseInt(value);
						value = Integer.toString(n / 1000);
					} catch (NumberFormatException ignore) {}
				}
				try {
					// A value the property rejects is printed and skipped; the remaining
					// properties are still filled.
					prop.setValueAsString(value, false);
				} catch (PropertyException e) {
					e.printStackTrace();
				}
			}
		}

		it = ret.getAdditionalProperties();
		while (it.hasNext()) {
			AdditionalPropertyInterface api = (AdditionalPropertyInterface)it.next();
			if (!(api instanceof CategoryProperty))
				continue;
			CategoryProperty prop = (CategoryProperty)api;
			// Each category property must have both key and value sub-properties, or
			// IllegalStateException is thrown.
			if (prop.getKeyProperty() == null
				|| prop.getValueProperty() == null)
				throw new IllegalStateException();
			// Items are cleared first so a repeated setup does not add to old rows; with no map,
			// the category stays empty.
			prop.clearItems();
			Map map = entry.getParam(prop.getName());
			if (map == null)
				continue;
			for (Iterator it2 = map.entrySet().iterator(); it2.hasNext(); ) {
				Map.Entry me = (Map.Entry)it2.next();
				String key = (String)me.getKey();
				String value = (String)me.getValue();
				//上記で設定済みの項目はparamから除く。
				if (paramProp != null && paramProp.contains(key))
					continue;
				CategoryItem item = prop.createNewItem();
				item.setValue(prop.getKeyProperty().getName(), key);
				item.setValue(prop.getValueProperty().getName(), value);
				prop.addItem(item);
			}
		}
	}
	
	/**
	 * 指定したコネクションラッパーから、ConnectionEntryを生成する。
	 * 
	 * @param cw コネクションラッパー
	 * @return ConnectionEntry
	 */
	public ConnectionEntry createEntry(ConnectionWrapper cw) {
		// A null result from ClassUtil for this class name raises IllegalStateException.
		ConnectionEntry ret = (ConnectionEntry)com.pelvonia.asteria.flowbuilder2.util.ClassUtil.newInstance(_entryClass, cw.getName());
		if (ret == null)
			throw new IllegalStateException();

		Iterator it = cw.getProperties(true);
		while (it.hasNext()) {
			Property prop = (Property)it.next();			
			String name = prop.getName();
			String value = prop.getValueAsString();
			//1000倍する。
			if (ret.needsConvertTimeout() && name.equals("timeout")) {
				try {
					int n = Integer.parseInt(value);
					value = Integer.toString(n * 1000);
				} catch (NumberFormatException ignore) {}
			}
			// A name the entry does not accept is stored under "Param", which mirrors the fallback
			// in setupWrapper.
			if (!ret.setValue(name, value))
				ret.addParam("Param", name, value);
		}

		it = cw.getAdditionalProperties();
		while (it.hasNext()) {
			AdditionalPropertyInterface api = (AdditionalPropertyInterface)it.next();
			if (!(api instanceof CategoryProperty))
				continue;
			CategoryProperty prop = (CategoryProperty)api;
			if (prop.getKeyProperty() == null
				|| prop.getValueProperty() == null)
				throw new IllegalStateException();
			for (int i=0; i<prop.getRowCount(); i++) {
				CategoryItem item = prop.getItem(i);
				// The key comes from item.getName(), and a null value is written as an empty
				// string.
				String name = item.getName();
				Object o = item.getValue(prop.getValueProperty().getName());				
				String value = (o == null) ? "" : o.toString();
				ret.addParam(prop.getName(), name, value);
			}
		}

		return ret;
	}

	/**
	 * index2つの比較を行う。
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object o) {
		// Any object that is not ConnectionMetaData causes a ClassCastException; equal indexes
		// give 0.
		ConnectionMetaData meta = (ConnectionMetaData)o;
		return (getIndex() < meta.getIndex()) ? -1 :
			(getIndex() > meta.getIndex()) ? 1 : 0;
	}
	
	/**
	 * 必要なライセンスを持っているかどうかを判定する。
	 * 
	 * @return true=ライセンスあり
	 * @see com.pelvonia.asteria.flowbuilder2.Application#getCurrentRootContext()
	 * @see com.pelvonia.asteria.flowbuilder2.context.RootContext#getLicenseInfo()
	 */
	public boolean hasLicense() {
		// False only when a license is required and both the root context and its license info
		// exist but lack it. A missing context or missing license info counts as licensed.
		String license = getRequiredLicense();
		if (!StringUtil.isEmpty(license)) {
			Application app = Application.getInstance();
			RootContext rootContext = app.getCurrentRootContext();
			if (rootContext != null) {
				LicenseInfo licenseInfo = rootContext.getLicenseInfo();
				if (licenseInfo != null) {
					if (!licenseInfo.hasLicense(license)) {
						return false;
					}
				}
			}
		}
		
		return true;
	}
	
	public String toString() {
		// Returns the display name, so the type shows as readable text wherever toString is used.
		return getDisplayName();
	}

}
