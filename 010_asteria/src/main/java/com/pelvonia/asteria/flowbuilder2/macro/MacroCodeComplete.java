/*
 * Collects the macro entries offered in a "${...}" editor and answers completion requests against
 * them. The constructor builds one ordered root list. It holds the flow variables, the external
 * variables and the system variables, then either the preceding component with its stream or the
 * given component itself, and finally the items held in the static MACRO_ITEMS. That static must
 * be set before construction to be included. getCandidates returns every root after "$" or "${".
 * After "." it walks the typed dotted path through the item tree with searchItems and returns the
 * children of the last matched item.
 */
package com.pelvonia.asteria.flowbuilder2.macro;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingIcons;
import com.pelvonia.asteria.flowbuilder2.property.PropertyFilter;
import com.pelvonia.asteria.flowbuilder2.property.editor.CodeCompletePropertyFilter;
import com.pelvonia.asteria.flowbuilder2.property.editor.FlowCodeComplete;
import com.pelvonia.gui.namedef.NameDef;
import com.pelvonia.gui.util.CodeCompleteProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * マクロ入力支援クラス
 */
public class MacroCodeComplete implements CodeCompleteProvider {
	/**
	 * 構築済みマクロアイテムの取得
	 * @return	構築済みマクロアイテム
	 */
	public static MacroItem[] getInternalMacroItems() {
		return MACRO_ITEMS;
	}

	/**
	 * 構築済みマクロアイテムの設定
	 * @param items	構築済みマクロアイテム
	 */
	public static void setInternalMacroItems(MacroItem[] items) {
		MACRO_ITEMS = items;
	}

	/**
	 * Shared by every instance; null means no extra items are appended to the root list.
	 */
	private static MacroItem[] MACRO_ITEMS = null;

	private List _list = new ArrayList();

	/**
	 * コンストラクタ
	 * @param flow		フロー
	 * @param c			コンポーネント
	 * @param bPrev		前コンポーネントとストリームの値を含むかどうか
	 */
	public MacroCodeComplete(Flow flow, Component c, boolean bPrev) {
		MacroItemFactory factory = new MacroItemFactory();

		_list.add(factory.createFlowVarItem(flow.getFlowVariables(), "flow"));
		List evs = flow.getExternalVariables();
		if (evs != null) {
			MacroItem evItem = new MacroItem("exvar");
			evItem.setIcon(MappingIcons.ICON_EXVAR);
			evItem.setDotContains(true);
			for (int i = 0; i < evs.size(); i++) {
				ExternalVariables ev = (ExternalVariables) evs.get(i);
				evItem.addItem(factory.createExVarItem(ev, null));
			}
			_list.add(evItem);
		}
		_list.add(MacroItemFactory.createSysVarItem());

		if (c != null) {
			PropertyFilter filter = new CodeCompletePropertyFilter();
			// With bPrev, the entries describe the component feeding c through the connector
			// returned by FlowCodeComplete.getTargetConnector; if that is null, neither prev nor
			// stream is added.
			if (bPrev) {
				ComponentOutputConnector con = FlowCodeComplete.getTargetConnector(c);
				if (con != null) {
					Component prev = (Component) con.getOwnerObject();
					_list.add(factory.createComponentItem(prev, "prev", filter));
					_list.add(factory.createStreamVarItem(con, "stream"));
				}
			} else {
				_list.add(factory.createComponentItem(c, "component", filter));
			}
		}
		// List order is also search order in getCandidates, and the first match wins, so these
		// static items are tried last.
		if (MACRO_ITEMS != null) {
			for (int i = 0; i < MACRO_ITEMS.length; i++) {
				_list.add(MACRO_ITEMS[i]);
			}
		}
	}

	/**
	 * 補完表示させる文字列
	 * @return 補完表示させる文字列
	 */
	public String getTriggerKeys() {
		// The three characters for which getCandidates can return candidates.
		return "${.";
	}

	/**
	 * マクロアイテムの取得
	 * @return マクロアイテムの配列
	 */
	public MacroItem[] getMacroItems() {
		// Returns a new array on each call; the items in it are the ones held in the list.
		MacroItem[] ret = new MacroItem[_list.size()];
		return (MacroItem[]) _list.toArray(ret);
	}

	/**
	 * 候補の取得
	 * ${エディタ用の拡張メソッド
	 * @param current		入力されている文字列
	 * @param c				最後に入力された文字
	 * @return				候補の配列
	 */
	public NameDef[] getCandidates(String current, char c) {
		if (c == '$') {
			return getMacroItems();
		} else if (c == '{') {
			// Only the '{' of a "${" opens the root list; a '{' after any other character yields
			// null.
			if (current.length() >= 2 &&
				current.charAt(current.length() - 2) == '$') {
				return getMacroItems();
			}
		} else if (c == '.') {
			// Only the text after the last '$' (and its '{', if present) is matched, so earlier
			// macros in the text are ignored.
			int idx = current.lastIndexOf('$');
			if (idx == -1) {
				return null;
			}
			idx++;
			if (current.charAt(idx) == '{') {
				idx++;
			}
			// Example: for "${flow." idx is 2, the root whose name is "flow." matches at 2 and
			// ends at the end of the text, so its children are returned.
			for (int i = 0; i < _list.size(); i++) {
				MacroItem item = (MacroItem) _list.get(i);
				MacroItem[] ret = searchItems(current, idx, item);
				if (ret != null) {
					return ret;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the children of item when its decorated name starts exactly at spos and reaches the
	 * end of current; otherwise it recurses into the children from just past the name, and null
	 * means no path matched. A name without its own trailing dot gets one added here, so each
	 * level must be followed by '.'.
	 */
	private MacroItem[] searchItems(String current, int spos, MacroItem item) {
		String name = item.getName();
		if (!item.isDotContains()) {
			name += ".";
		}
		int idx = current.indexOf(name, spos);
		if (idx != spos) {
			return null;
		}
		MacroItem[] items = item.getItems();
		// A leaf cannot be completed further, so it never matches, even when the text ends with
		// it.
		if (items == null || items.length == 0) {
			return null;
		}
		int idx2 = idx + name.length();
		if (idx2 == current.length()) {
			return items;
		}
		for (int i = 0; i < items.length; i++) {
			MacroItem[] ret = searchItems(current, idx2, items[i]);
			if (ret != null) {
				return ret;
			}
		}
		return null;
	}

}
