/*
 * Turns an XML Item element and its nested Item elements into a MacroItem tree, reading the name,
 * displayName, toolTip and dot attributes; parse recurses once per accepted child element.
 */
package com.pelvonia.asteria.flowbuilder2.macro;

import com.pelvonia.asteria.flowbuilder2.constants.DefinitionConstants;
import com.pelvonia.asteria.flowbuilder2.parser.ParserBase;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* マクロアイテムパーサークラス
* XML拡張設定情報解析を行う
*/
public class MacroItemParser extends ParserBase implements DefinitionConstants {

	/**
	* コンストラクタ
	* @param	targetNamespace ターゲットネームスペース
	*/
	public MacroItemParser(String targetNamespace) {
		super(targetNamespace);
	}

	/**
	 * ドキュメントオブジェクトからマクロアイテムを生成する
	 * @param el マクロアイテムエレメント
	 * @return	マクロアイテム
	 */
	public MacroItem parse(Element el) {
		String name = el.getAttribute("name");
		String displayName = el.getAttribute("displayName");
		String tooltip = el.getAttribute("toolTip");
		// An element without a name yields null, and its parent then drops it together with all
		// its descendants.
		if (name.length() == 0) {
			return null;
		}
		MacroItem ret = new MacroItem(name);
		if (displayName.length() > 0) {
			ret.setDisplayName(displayName);
		}
		if (tooltip.length() > 0) {
			ret.setTooltip(tooltip);
		}
		// Only a value of "true", in any letter case, sets the dot flag; a missing attribute reads
		// as "" and gives false.
		ret.setDotContains(Boolean.valueOf(el.getAttribute("dot")).booleanValue());

		// Accepted child elements are parsed in document order; nodes that isTarget does not
		// accept as Item are skipped.
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (isTarget(node, "Item")) {
				MacroItem child = parse((Element) node);
				if (child != null) {
					ret.addItem(child);
				}
			}
		}
		return ret;
	}
}
