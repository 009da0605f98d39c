/*
 * Builds an extension-to-icon map from the children of an XML element. Icon children load image
 * files, resolved against a base directory when relative and cached by filename across parse
 * calls. SysIcon children take a built-in icon by name. Children are matched by name and the
 * optional namespace URI.
 */
package com.pelvonia.asteria.filechooser;

import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * ファイル拡張子に表示したいアイコンのマップを作成
 *
 */
public class IconMapParser {
	private static final String	E_ICON = "Icon";
	private static final String	E_SYSICON = "SysIcon";
	private static final String	A_EXT = "ext";
	private static final String A_FILENAME = "filename";

	private File	_baseDir;
	private String	_nsuri;
	private Map	_cache = new HashMap();

	public IconMapParser(File baseDir) {
		this(baseDir, null);
	}

	public IconMapParser(File baseDir, String nsuri) {
		_baseDir = baseDir;
		_nsuri = nsuri;
	}

	public Map parse(Element el) {
		Node node = el.getFirstChild();
		Map	map = new HashMap();
		// A later child for the same extension replaces the earlier entry.
		for (; node != null; node = node.getNextSibling()) {
			if (DOMUtil.isQName(node, _nsuri, E_ICON)) {
				parseIcon((Element)node, map);
			}
			else if (DOMUtil.isQName(node, _nsuri, E_SYSICON)) {
				parseSysIcon((Element)node, map);
			}
		}

		return map;
	}

	private void parseIcon(Element el, Map map) {
		String	ext = el.getAttribute(A_EXT);
		String	filename = el.getAttribute(A_FILENAME);

		// A child missing either attribute is skipped.
		if (ext.length() == 0 || filename.length() == 0) {
			return;
		}

		Icon	icon = (Icon)_cache.get(filename);
		if (icon != null) {
			map.put(ext, icon);
			return;
		}

		// An absolute filename is used as is; "x.png" becomes baseDir/x.png.
		File	f = new File(filename);
		if (!f.isAbsolute()) {
			f = new File(_baseDir, filename);
		}

		icon = new ImageIcon(f.toString());
		map.put(ext, icon);
		_cache.put(filename, icon);
	}

	private void parseSysIcon(Element el, Map map) {
		String	ext = el.getAttribute(A_EXT);
		String	filename = el.getAttribute(A_FILENAME);

		// No attribute check here, so an empty ext or filename is still stored.
		map.put(ext, IconConstants.getImageIcon(filename));
	}
}
