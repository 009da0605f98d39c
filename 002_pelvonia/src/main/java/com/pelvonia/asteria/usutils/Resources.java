/*
 * Looks up display strings and icons for one resource package given in dotted form. A string comes
 * from the locale's StringsTranslate bundle, then from StringsNoTranslate, then from a default.
 * For menus, '&' marks the mnemonic character and "&&" stands for a literal '&'. Icons are
 * class-path files in the package directory, and setBundle swaps both bundles and that directory.
 */
package com.pelvonia.asteria.usutils;

import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
   <P>   リソース操作用のユーティリティクラスです。
   <P>   - ロケールごとの文字列
   <P>   - 翻訳対象外の文字列
   <P>   - アイコン(.gif, .png)
   <P>の取得をサポートします。
 */
public class Resources {
	private ResourceBundle ntStrings;
	private ResourceBundle tStrings;
	private String resourcePath;

	/**
	 * @param resourcePackage
	 */
	public Resources(String resourcePackage, Locale locale) {
		// The trailing slash lets bundle and icon names be appended directly;
		// ResourceBundle.getBundle throws MissingResourceException if a bundle is not found.
		resourcePath = resourcePackage.replace('.', '/') + "/";
		ntStrings = ResourceBundle.getBundle(resourcePath + "StringsNoTranslate");
		tStrings = ResourceBundle.getBundle(resourcePath + "StringsTranslate", locale);
	}
	
	/**
	 * @param resourcePackage
	 */
   public Resources(String resourcePackage){
		this(resourcePackage, Locale.getDefault());
	}

	/**
		StringTranslation をロケールによって解決します。
	
		@param key : StringTranslation中のkeyを指定します。
		@param defaultString : keyが存在しない場合の返値を指定します。
	 */
	public String getString(String key, String defaultString) {
		String ret = null;

		// 翻訳対象から取得
		try {
			// A failed lookup, such as a missing key, is swallowed so that the next source is
			// tried.
			ret = tStrings.getString(key);
		}catch (Exception e) {
		}

		// 翻訳不要の文字列から取得
		if (ret == null) {
			try {
				ret = ntStrings.getString(key);
			}catch (Exception e) {
			}
		}

		// デフォルトを返す
		if (ret == null) {
			ret = defaultString;
		}

		return ret;
	}
	
	private static final String defaultStringTemplate = "String \"{0}\" is missing!";

	/**
	  StringTranslation をロケールによって解決します。
	
	  @param key : StringTranslation中のkeyを指定します。
	 */
	public String getString(String key) {
		Object[] args = {key};
		String def = MessageFormat.format(defaultStringTemplate, args);

		return getString(key, def);
	}
	/**
	 * タグを考慮して、メニューに表示する名前を取得します。
	 * "&"を除去して、返します。
	 */
	private final static char MENU_MNEMONIC_TAG = '&';
	public String getMnemonicString(String key) {
		String text = getString(key);
		int ndx = 0;
		// Each '&' is removed, then the index steps past the character after it, so "Save &As"
		// becomes "Save As" and "A&&B" becomes "A&B".
		while (ndx < text.length() && (ndx = text.indexOf(MENU_MNEMONIC_TAG, ndx)) != -1) {
			if (text.length() > ndx) {
				text = text.substring(0, ndx) + text.substring(ndx + 1);
				ndx++;
			}
		}

		return text;
	}
	/**
	 * タグを考慮して、メニューのMnemonicに使う文字を取得します。
	 * "&"を参照して、返します。
	 */

	public char getMnemonicChar(String key) {
		String text = getString(key);
		int ndx = 0;
		// A doubled '&' is a literal, and both characters are skipped; the first other '&' yields
		// the character after it. So "A&&B&C" gives 'C', and text with no mnemonic gives char 0.
		while (ndx < text.length() && (ndx = text.indexOf(MENU_MNEMONIC_TAG, ndx)) != -1) {
			if (text.length() > ndx) {
				if (text.charAt(ndx+1) != MENU_MNEMONIC_TAG) {
					return text.charAt(ndx+1);
				}
				ndx += 2;
			}
		}

		return (char)0;
	}

	/**
		リソース名からアイコンリソースを取得します
	 */
	private ImageIcon getIconResource(String resname) {
		URL iconURL = Resources.class.getClassLoader().getResource(resname);
		if (iconURL!=null){
			return new ImageIcon(iconURL);
		}
		return null;
	}

	/**
		keyに対応するアイコンを取得します。
	
		@param defaultIcon : keyが存在しない場合に使われるデフォルトを指定します。
	 */
	public ImageIcon getIcon(String key, ImageIcon defaultIcon) {
		// For key "OPEN_FILE" under package a.b, this tries a/b/open-file.gif and then
		// a/b/open-file.png.
		String basename = resourcePath + key.toLowerCase().replace('_', '-');
		ImageIcon ret = getIconResource(basename + ".gif");
		if (ret == null) {
			ret = getIconResource(basename + ".png");
		}

		// デフォルトを返す
		if (ret == null) {
			ret = defaultIcon;
		}

		return ret;
	}
	public ImageIcon getIcon(String key) {
		return getIcon(key, null);
	}

	public void setBundle(String resourcePackage, Locale locale) {
		// Clearing the cache makes getBundle reload the files instead of returning bundles it
		// loaded earlier; resourcePath changes only after both new bundles have loaded.
		ResourceBundle.clearCache();
		String newPath = resourcePackage.replace('.', '/') + "/";
		ntStrings = ResourceBundle.getBundle(newPath + "StringsNoTranslate");
		tStrings = ResourceBundle.getBundle(newPath + "StringsTranslate", locale);
		resourcePath = newPath;
	}
}
