/*
 * Rebuilds a dynamic connection component's properties from the connection definition named by its
 * Type and Connection values. When a value changes on a component in the current flow, outside
 * undo/redo, a replace action is created and run later on the Swing event thread; setupReplace
 * then copies the connection type's properties, groups and additional properties onto the
 * replacement. During loading, the same copying is applied to the loading object itself. Copied
 * leaves get mapping type 2 for names in the component's password list and 3 otherwise.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.component.ComponentProperty;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionWrapper;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.plugin.ReplaceComponent;
import com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface;
import com.pelvonia.asteria.flowbuilder2.property.PropertyGroup;
import com.pelvonia.asteria.flowbuilder2.property.TypeSerializeProperty;
import com.pelvonia.asteria.util.NamedMap;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyFilter;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.gui.undo.UndoManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Action;
import javax.swing.SwingUtilities;

public class DynamicConnectionController2 extends ReplaceComponent implements PropertyChangeListener {

	@Override
	public void propertyChanging(PropertyChangeEvent e) throws PropertyChangeVetoException {
	}

	@Override
	public void propertyChanged(PropertyChangeEvent e) {
		BaseObject obj = (BaseObject)e.getProperty().getOwner();

		// IMPORTANT ロード時にも このMethodが呼び出される!!!!
		if (obj.isLoading()) {
			// On load the component is set up in place, and the flow, undo and replace checks
			// below are skipped.
			doSetup(obj, obj);
			return;
		}
		
		// ConnectionType または Connection の値変更時に replaceを実行する
		BaseHolder holder = getCurrentBaseHolder(obj);
		if (holder == null) {
			return;
		}
		
		UndoManager um = UndoManager.getCurrentUndoManager();
		if (um != null && um.inProcess()) {
			return;	// 取り消し/やり直し時にはUndochain動作不要
		}
		
		// replaceするのは Flow上に配置されているコンポーネントのみ!!!
		RootContext rc = holder.getContext().getRootContext();
		if (!(rc instanceof HomeNode)) {
			return;
		}
		
		BaseObjectUndoableEvent event = new BaseObjectUndoableEvent(holder, obj, true, 0);
		NamedMap map = new NamedMap(obj.getObjectName());
		
		final Action action = createReplaceAction(event, map);
		if (action.isEnabled()) {
			// SwingUtilitiesで後から呼び出す
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					action.actionPerformed(null);
				}
			});
		}
	}

	/**
	 * Returns the current flow only when it contains obj; other open flows are not searched.
	 */
	private static BaseHolder getCurrentBaseHolder(BaseObject obj) {
		// 現在のフローのみを検索する
		BaseHolder ret = AppUtil.getCurrentFlow();
		if (ret != null && ret.containsObject(obj)) {
			return ret;
		}
		return null;
	}

	/**
	 * @see #doSetup を参照すること!
	 */
	protected void setupReplace(BaseObject original, BaseObject replace, Map propMap, PropertyFilter filter) {
		super.setupReplace(original, replace, propMap, filter);

		doSetup(original, replace);
	}

	private void doSetup(BaseObject original, BaseObject replace) {
		// Values are read from original and properties are added to replace, which is the same
		// object during loading.
		String conType = original.getProperty("Type").getValueAsString();
		String conName = original.getProperty("Connection").getValueAsString();

		// ConnectionWrapperを情報源にする
		if (conType == null || conName == null) {
			return;
		}

		// HomeNode以外の場合は 何もしない
		RootContext rc = Application.getInstance().getCurrentRootContext();
		if (!(rc instanceof HomeNode)) {
			return;
		}
		
		// An unknown type yields no wrapper, so no properties are added.
		ConnectionWrapper wrapper = Application.getInstance().getConnectionManager().newInstance(conType);
		if (wrapper == null) {
			return;
		}

		// ConnectionProviderを取得
		ConnectionProvider provider = ((HomeNode)rc).getConnectionProvider();
		try {
			// If reading the entry fails, the error is printed and the wrapper's properties are
			// still copied.
			ConnectionEntry entry = provider.getConnectionEntry(conType, conName);
			wrapper.setConnectionEntry(entry);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Iterator it = wrapper.getProperties();
		while(it.hasNext()) {
			Property prop = PropertyUtil.getNakedProperty((Property)it.next());
			String name = prop.getName();

			// "pool" and "dynamic" are not exposed on the component.
			if (name.equals("pool") || name.equals("dynamic")) {
				continue;
			}

			if (prop.getType().equals("group")) {
				replace.addProperty(createPropertyGroup((PropertyGroup)prop));
			}
			else {
				ComponentProperty cp = new ComponentProperty(new TypeSerializeProperty((Property)prop.clone()));
				cp.setVisible(true);
				cp.setMappingType(DynamicConnectionComponent.isPasswordProp(name) ? 2 : 3);
				replace.addProperty(cp);
			}
		}

		// 追加プロパティ
		it = wrapper.getAdditionalProperties();
		while(it.hasNext()) {
			AdditionalPropertyInterface api = (AdditionalPropertyInterface)it.next();
			replace.addAdditionalProperty((AdditionalPropertyInterface)api.clone());
		}
	}

	/**
	 * Copies a group recursively. The copy keeps the name and display name and is shown unfolded;
	 * nested groups are rebuilt the same way, and each leaf is wrapped with the same
	 * password-dependent mapping type that doSetup uses.
	 */
	private Property createPropertyGroup(PropertyGroup group) {
		PropertyGroup ret = new PropertyGroup(group.getName());
		ret.setDisplayName(group.getDisplayName());
		ret.setUnfold(true);

		for (int i = 0; i < group.getChildCount(); i++) {
			Property prop = PropertyUtil.getNakedProperty(group.getChild(i));
			String name = prop.getName();
			
			if (prop.getType().equals("group")) {
				ret.addChild(createPropertyGroup((PropertyGroup)prop));
			}
			else {
				ComponentProperty cp = new ComponentProperty(new TypeSerializeProperty((Property)prop.clone()));
				cp.setVisible(true);
				cp.setMappingType(DynamicConnectionComponent.isPasswordProp(name) ? 2 : 3);
				ret.addChild(cp);
			}
		}
		
		return ret;
	}
}
