/*
 * Builds a DOM in the palette definition format that PaletteParser reads: one PaletteDefine root,
 * a Palette per palette of the manager, PartsTab children, and a Parts element per item holding
 * only its name. The whole document is built in the constructor, so it is a snapshot; palette
 * changes made later need a new serializer before saveToFile or getText.
 */
package com.pelvonia.asteria.flowbuilder2.palette;

import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.constants.PaletteConstants;
import com.pelvonia.asteria.flowbuilder2.parser.SerializerBase;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * パレット情報をXMLに変換します。
 * 
 *
 */
public class PaletteSerializer
	extends SerializerBase
	implements PaletteConstants
{
	/**
	 * コンストラクタ。
	 * 
	 * @param manager
	 *            設定するパレットマネージャ。
	 */
	public PaletteSerializer(PaletteManager manager) {
		// The namespace and root name must match the ones PaletteParser checks, or a saved file
		// would be ignored on reading.
		super(null, "http://www.pelvonia.com/asteria/flowengine/palette", "PaletteDefine", false);
		Document doc = getDocument();

		for (Iterator it = manager.getPalettes(); it.hasNext();) {
			Palette p = (Palette)it.next();
			processPalette(p, doc.getDocumentElement());
		}
	}

	private void processPalette(Palette p, Element el) {
		Element elPalette = createElement("Palette");
		// The common tab is written before the ordinary tabs with common=true, which PaletteParser
		// maps back to getCommonTab instead of a named tab.
		elPalette.setAttribute("name", p.getName());

		// 共通タブは中身がある場合のみ保存する
		if (p.hasCommonTab() && p.getCommonTab().size() > 0)
			processPartsTab(p.getCommonTab(), elPalette, true);

		for (Iterator it = p.getPartsTabs(); it.hasNext();) {
			PartsTab tab = (PartsTab)it.next();
			processPartsTab(tab, elPalette, false);
		}
		el.appendChild(elPalette);
	}

	private void processPartsTab(PartsTab tab, Element el, boolean bCommon) {
		Element elPartsTab = createElement("PartsTab");
		elPartsTab.setAttribute("name", tab.getName());
		if (bCommon)
			elPartsTab.setAttribute("common", Boolean.TRUE.toString());

		// Visibility 2 is written as "false" and 3 as "never", the two values the parser maps
		// back; any other value writes no attribute.
		if (tab.getVisible() == 2)
			elPartsTab.setAttribute("visible", Boolean.FALSE.toString());
		else if (tab.getVisible() == 3)
			elPartsTab.setAttribute("visible", "never");

		for (Iterator it = tab.getObjects(); it.hasNext();) {
			BaseObjectMetaData meta = (BaseObjectMetaData)it.next();
			Element elParts = createElement("Parts");
			elParts.setAttribute("name", meta.getName());
			elPartsTab.appendChild(elParts);
		}
		el.appendChild(elPartsTab);
	}

	/**
	 * XMLをファイルに保存します。
	 * 
	 * @param f
	 *            保存するファイル。
	 * @throws IOException
	 *             入出力例外。
	 */
	public void saveToFile(File f)
		throws IOException
	{
		saveToFile(getDocument(), f);
	}

	/**
	 * XMLテキストを取得します。
	 * @return XMLテキスト。
	 */
	public String getText() {
		return getText(getDocument().getDocumentElement());
	}
}
