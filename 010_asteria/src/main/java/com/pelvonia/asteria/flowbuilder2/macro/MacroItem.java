/*
 * Represents one node of the macro tree: a name, optional children, an icon, and a tooltip kept as
 * the NameDef description. getName returns the text that goes into a macro. It wraps names that
 * are not plain identifiers in get("...") when the get-method flag is on, and appends '.' when the
 * dot flag is on. Completion matching, child lookup and macro building all rely on that decorated
 * form. The child list is created on the first addItem.
 */
package com.pelvonia.asteria.flowbuilder2.macro;

import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.gui.namedef.NameDef;
import com.pelvonia.swing.tree.NodeIconProvider;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * マクロアイテムクラス
 */
public class MacroItem extends NameDef implements NodeIconProvider {
	private static final Icon MACRO_ICON = IconConstants.getImageIcon("macro.png");

	private List _list = null;
	private boolean _bDot = false;
	private Icon _icon = null;
	/**
	 * When true, names that checkGet does not accept as identifiers are wrapped in get("...").
	 */
	private boolean _bGet = false;

	/**
	 * コンストラクタ
	 * @param name 名前
	 */
	public MacroItem(String name) {
		super(name);
	}

	/**
	 * 名前の取得
	 */
	public String getName() {
		String ret = super.getName();
		// Example: "my var" with this flag gives get("my var"), and with the dot flag also get("my
		// var").; "Name" stays Name.
		if (_bGet && checkGet(ret)) {
			ret = "get(\"" + ret + "\")";
		}
		if (_bDot) {
			ret += ".";
		}
		return ret;
	}

	/**
	 * 子アイテムの追加
	 * @param item 追加するアイテム
	 */
	public void addItem(MacroItem item) {
		if (_list == null) {
			_list = new ArrayList();
		}
		_list.add(item);
	}

	/**
	 * 子アイテムがあるかどうか
	 * @return 子アイテムがある場合はtrue
	 */
	public boolean hasItem() {
		return _list != null && _list.size() > 0;
	}

	/**
	 * 子アイテムを取得
	 * @return 子アイテムの配列
	 */
	public MacroItem[] getItems() {
		// Null when no child was ever added, which differs from an empty array; hasItem treats
		// both as no children.
		if (_list == null) {
			return null;
		}
		MacroItem[] ret = new MacroItem[_list.size()];
		return (MacroItem[]) _list.toArray(ret);
	}

	/**
	 * 特定名前の子アイテムを取得
	 * @param name 名前
	 * @return 子アイテム
	 */
	public MacroItem getChild(String name) {
		if (_list == null) {
			return null;
		}
		for (int i = 0; i < _list.size(); i++) {
			MacroItem item = (MacroItem) _list.get(i);
			// Compares against the decorated name, so a dot-flagged child is found only with its
			// trailing '.'.
			if (item.getName().equals(name)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * "."を含むか(含む場合は末尾が"."となる)
	 * @return "."を含む場合はtrue
	 */
	public boolean isDotContains() {
		return _bDot;
	}

	/**
	 * "."を含むかどうかを設定
	 * @param b "."を含む場合はtrue
	 */
	public void setDotContains(boolean b) {
		_bDot = b;
	}

	/**
	 * アイコン
	 */
	public Icon getIcon() {
		return _icon;
	}

	/**
	 * アイコンを設定
	 * @param icon アイコン
	 */
	public void setIcon(Icon icon) {
		_icon = icon;
	}

	/**
	 * ツールチップ
	 * @return ツールチップ
	 */
	public String getTooltip() {
		return getDescription();
	}

	/**
	 * ツールチップを設定
	 * @param s ツールチップ
	 */
	public void setTooltip(String s) {
		setDescription(s);
	}

	/**
	 * True when s is not an identifier: it must start with an ASCII letter and continue with
	 * letters, digits, '-' or '_'. Null or empty names are left undecorated. Example: "1abc" and
	 * "a b" need get, "a-1" does not.
	 */
	private boolean checkGet(String s) {
		if (s == null || s.length() == 0) {
			return false;
		}
		char c = s.charAt(0);
		if (!isAlpha(c)) {
			return true;
		}
		for (int i = 1; i < s.length(); i++) {
			c = s.charAt(i);
			if (!isValidChar(c)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Getメソッドが必要かどうか
	 * @return Getメソッドが必要な場合はtrue
	 */
	public boolean isGetMethod() {
		return _bGet;
	}

	/**
	 * Getメソッドが必要かどうかを設定
	 * @param b Getメソッドが必要な場合はtrue
	 */
	public void setGetMethod(boolean b) {
		_bGet = b;
	}

	/**
	 * リーフのアイコンを返す
	 * @return	アイコン
	 */
	public Icon getLeafIcon() {
		return _icon;
	}

	/**
	 * ノードが展開しているときのアイコンを返す
	 * @return	アイコン
	 */
	public Icon getOpenIcon() {
		// Nodes without their own icon fall back to the shared macro icon when shown as branches;
		// the leaf icon is returned as is, possibly null.
		return (_icon != null) ? _icon : MACRO_ICON;
	}

	/**
	 * ノードが閉じられているときのアイコンを返す
	 * @return	アイコン
	 */
	public Icon getClosedIcon() {
		return (_icon != null) ? _icon : MACRO_ICON;
	}

	private static boolean isAlpha(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	private static boolean isValidChar(char c) {
		return isAlpha(c) || (c >= '0' && c <= '9') || c == '-' || c == '_';
	}

}
