/*
 * Builds MacroItem trees for each kind of value a macro can refer to: flow variables, external
 * variables, system variables, component properties, and the stream variables arriving at a
 * connector. Each root is dot-flagged and carries a category icon, and its children get value
 * icons. The instance flag _bGet is passed to the children that take a get-method setting, so
 * names that are not identifiers are written as get("..."). The static methods are shortcuts that
 * build with the get flag on and fixed root names. createSysVarItem reads the application's system
 * variable definitions.
 */
package com.pelvonia.asteria.flowbuilder2.macro;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingIcons;
import com.pelvonia.asteria.flowbuilder2.property.PropertyFilter;
import com.pelvonia.asteria.flowbuilder2.property.PropertyNameProperty;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamVariables;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableFilter;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.gui.namedef.NameDef;
import com.pelvonia.gui.namedef.NameDefList;
import com.pelvonia.gui.property.Property;

import java.util.Iterator;

/**
 * マクロアイテムファクタリーメソッド
 */
public class MacroItemFactory {
	/**
	 * マクロアイテムを生成
	 * @param	fd フィールド定義
	 * @return	フロー変数アイテム
	 */
	public static MacroItem createFlowVarItem(FieldDefinition fd) {
		return new MacroItemFactory().createFlowVarItem(fd, "flow");
	}

	/**
	 * マクロアイテムを生成
	 * @param	ev 外部変数
	 * @return	外部変数アイテム
	 */
	public static MacroItem createExVarItem(ExternalVariables ev) {
		return new MacroItemFactory().createExVarItem(ev, null);
	}

	/**
	 * マクロアイテムを生成
	 * @param	c コンポーネント
	 * @return	コンポーネントアイテム
	 */
	public static MacroItem createComponentItem(Component c) {
		return new MacroItemFactory(true).createComponentItem(c, "component", null);
	}

	/**
	 * マクロアイテムを生成
	 * @return	システム変数アイテム
	 */
	public static MacroItem createSysVarItem() {
		// The "system" root and its children never take the get flag, so system variable names are
		// used undecorated.
		MacroItem item = new MacroItem("system");
		item.setIcon(MappingIcons.ICON_SYSVAR);
		item.setDotContains(true);

		NameDefList varDef = Application.getInstance().getSystemVarDef();
		for (Iterator it = varDef.getNameDefinitions(); it.hasNext(); ) {
			NameDef nd = (NameDef) it.next();
			MacroItem child = new MacroItem(nd.getName());
			// When the display name differs, the label becomes "Display(Name)" so the real name
			// stays visible; getName still returns the plain name.
			if (!nd.getName().equals(nd.getDisplayName())) {
				StringBuilder buf = new StringBuilder();
				buf.append(nd.getDisplayName()).append('(').append(nd.getName()).append(')');
				child.setDisplayName(buf.toString());
			}
			child.setIcon(MappingIcons.ICON_SYSVAR_VALUE);
			child.setTooltip(nd.getDescription());
			item.addItem(child);
		}
		return item;
	}

	/**
	 * Copied to children through setGetMethod; true for the no-argument constructor and for every
	 * static shortcut.
	 */
	private boolean _bGet;

	/**
	 * コンストラクタ
	 */
	public MacroItemFactory() {
		this(true);
	}

	/**
	 * コンストラクタ
	 * @param bGet Getメソッドを使うかどうか
	 */
	public MacroItemFactory(boolean bGet) {
		_bGet = bGet;
	}

	/**
	 * マクロアイテムを生成
	 * @param	fd フィールド定義
	 * @param	itemName	アイテム名
	 * @return	フロー変数アイテム
	 */
	public MacroItem createFlowVarItem(FieldDefinition fd, String itemName) {
		MacroItem item = new MacroItem(itemName);
		item.setIcon(MappingIcons.ICON_FLOWVAR);
		item.setDotContains(true);

		// One child per field, in field order; the root item itself is not get-flagged.
		for (int i = 0; i < fd.size(); i++) {
			MacroItem child = new MacroItem(fd.getField(i).getName());
			child.setIcon(MappingIcons.ICON_FLOWVAR_VALUE);
			child.setGetMethod(_bGet);
			item.addItem(child);
		}
		return item;
	}

	/**
	 * マクロアイテムを生成
	 * @param	c コンポーネント
	 * @param	itemName	アイテム名
	 * @param	filter	プロパティフィルター
	 * @return	コンポーネントアイテム
	 */
	public MacroItem createComponentItem(Component c, String itemName, PropertyFilter filter) {
		MacroItem item = new MacroItem(itemName);
		item.setIcon(MappingIcons.ICON_COMPONENT);
		item.setDotContains(true);

		// Only visible properties accepted by filter are listed; a null filter accepts every
		// visible one.
		for (Iterator it = c.getProperties(true); it.hasNext(); ) {
			Property prop = (Property) it.next();
			if (!prop.isVisible()) {
				continue;
			}
			if (filter != null && !filter.match(prop)) {
				continue;
			}
			MacroItem child = new MacroItem(prop.getName());
			if (!prop.getName().equals(prop.getDisplayName())) {
				StringBuilder buf = new StringBuilder();
				buf.append(prop.getDisplayName()).append('(').append(prop.getName()).append(')');
				child.setDisplayName(buf.toString());
			}
			child.setGetMethod(_bGet);
			child.setIcon(MappingIcons.ICON_PROPERTY);
			child.setTooltip(prop.getTooltip());
			item.addItem(child);
		}
		// Each SPECIALS pair holds the name in first and the label in second, so a pair (x, y)
		// appears as "y(x)". These entries skip the filter and the get flag.
		Pair[] specials = PropertyNameProperty.SPECIALS;
		for (int i = 0; i < specials.length; i++) {
			MacroItem child = new MacroItem((String) specials[i].first);
			StringBuilder buf = new StringBuilder();
			buf.append(specials[i].second).append('(').append(specials[i].first).append(')');
			child.setDisplayName(buf.toString());
			child.setIcon(MappingIcons.ICON_PROPERTY);
			item.addItem(child);
		}

		// Only the CategoryProperty entries among the additional properties are used. Each becomes
		// a dot-flagged holder whose rows become its children, giving paths such as
		// component.Holder.Row.
		for (Iterator it = c.getAdditionalProperties(); it.hasNext(); ) {
			Object o = it.next();
			if (!(o instanceof CategoryProperty)) {
				continue;
			}
			CategoryProperty prop = (CategoryProperty) o;
			MacroItem child = new MacroItem(prop.getName());
			if (!prop.getName().equals(prop.getDisplayName())) {
				StringBuilder buf = new StringBuilder();
				buf.append(prop.getDisplayName()).append('(').append(prop.getName()).append(')');
				child.setDisplayName(buf.toString());
			}
			child.setGetMethod(_bGet);
			child.setIcon(MappingIcons.ICON_PROPERTY_HOLDER);
			child.setDotContains(true);
			item.addItem(child);

			for (int i = 0; i < prop.getRowCount(); i++) {
				CategoryItem ci = prop.getItem(i);

				MacroItem subChild = new MacroItem(ci.getName());
				subChild.setGetMethod(_bGet);
				subChild.setIcon(MappingIcons.ICON_PROPERTY);
				child.addItem(subChild);
			}
		}

		// A Name entry is added only when no child so far has the decorated name "Name", so an
		// existing property of that name is not duplicated.
		if (item.getChild("Name") == null) {
			MacroItem child = new MacroItem("Name");
			child.setDisplayName(UI.COMPONENT_NAME + "(Name)");
			child.setIcon(MappingIcons.ICON_PROPERTY);
			child.setTooltip(UI.COMPONENT_NAME);
			item.addItem(child);
		}

		return item;
	}

	/**
	 * マクロアイテムを生成
	 * @param	ev 外部変数
	 * @param	filter	変数フィルター
	 * @return	外部変数アイテム
	 */
	public MacroItem createExVarItem(ExternalVariables ev, VariableFilter filter) {
		// Unlike the other roots, the external variable holder itself takes the get flag, because
		// its name is a path segment below exvar.
		MacroItem item = new MacroItem(ev.getName());
		item.setIcon(MappingIcons.ICON_EXVAR_HOLDER);
		item.setGetMethod(_bGet);
		item.setDotContains(true);

		FieldDefinition fd = ev.getVariables();
		for (int i = 0; i < fd.size(); i++) {
			Variable v = (Variable) fd.getField(i);
			// A null filter keeps every variable.
			if (filter != null && !filter.match(v)) {
				continue;
			}
			MacroItem child = new MacroItem(v.getName());
			child.setIcon(v.getIcon());
			child.setGetMethod(_bGet);
			item.addItem(child);
		}
		return item;
	}

	/**
	 * ストリーム変数アイテムを生成
	 * @param	con 出力コネクタ
	 * @param	itemName	アイテム名
	 * @return	ストリーム変数アイテム
	 */
	public MacroItem createStreamVarItem(ComponentOutputConnector con, String itemName) {
		MacroItem item = new MacroItem(itemName);
		item.setIcon(MappingIcons.ICON_STREAMVAR);
		item.setDotContains(true);

		// A fresh StreamVariables is filled from the connector and set up before its fields are
		// read; release runs in the finally block even when merging or setup throws.
		StreamVariables sv = new StreamVariables();
		try {
			con.mergeStreamVariables(sv);
			sv.setup();

			for (int i = 0; i < sv.size(); i++) {
				MacroItem child = new MacroItem(sv.getField(i).getName());
				child.setIcon(MappingIcons.ICON_STREAMVAR_VALUE);
				child.setGetMethod(_bGet);
				item.addItem(child);
			}
			// RecordNo and RecordCount are offered once each, even when the stream does not define
			// them.
			if (sv.getField("RecordNo") == null) {
				MacroItem child = new MacroItem("RecordNo");
				child.setIcon(MappingIcons.ICON_STREAMVAR_VALUE);
				child.setGetMethod(_bGet);
				item.addItem(child);
			}
			if (sv.getField("RecordCount") == null) {
				MacroItem child = new MacroItem("RecordCount");
				child.setIcon(MappingIcons.ICON_STREAMVAR_VALUE);
				child.setGetMethod(_bGet);
				item.addItem(child);
			}
		} finally {
			sv.release();
		}
		return item;
	}

}
