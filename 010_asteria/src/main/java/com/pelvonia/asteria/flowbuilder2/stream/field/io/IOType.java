/*
 * File kinds for import and export, each doubling as a Swing file-chooser filter. Each constant
 * holds a description and one or more extensions separated by ';'. The first extension is the
 * default. Directories are always accepted so the chooser can navigate.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field.io;

import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.io.File;
import java.util.StringTokenizer;

import javax.swing.filechooser.FileFilter;

/**
 * 入出力時に使われるファイル種類を表すクラス。
 */
public class IOType extends FileFilter {
	/**
	 * Callers compare these instances by identity, as Importer does, so the private constructor
	 * keeps the set fixed.
	 */
	public static final IOType FFT = new IOType(UI.FILE_DESCRIPTION_FFT, ".fft");
	public static final IOType XML = new IOType(UI.FILE_DESCRIPTION_XML, ".xml");
	public static final IOType JSON = new IOType(UI.FILE_DESCRIPTION_JSON, ".json");
	public static final IOType DTD = new IOType(UI.FILE_DESCRIPTION_DTD, ".dtd");
	public static final IOType CSV = new IOType(UI.FILE_DESCRIPTION_CSV, ".csv");
	public static final IOType HTML = new IOType(UI.FILE_DESCRIPTION_HTML_FORM, ".htm;.html;.vm");
	public static final IOType XML_TEXT = new IOType("", ".txt");
	
	private String _desc;
	private String[] _exts;
	
	private IOType(String desc, String exts) {
		_desc = desc;
		
		// For example, ".htm;.html;.vm" gives three extensions, and ".htm" becomes the default.
		StringTokenizer st = new StringTokenizer(exts, ";");
		_exts = new String[st.countTokens()];
		
		for (int i=0; i<_exts.length; i++) {
			_exts[i] = st.nextToken();
		}
	}
	
	/**
	 * 既定の拡張子を返す。
	 */
	public String getDefaultExt() { return _exts[0]; }
	
	/**
	 * @see javax.swing.filechooser.FileFilter#getDescription()
	 */
	@Override
	public String getDescription() {
		// For HTML this gives the description followed by "(*.htm;*.html;*.vm)"; XML_TEXT has an
		// empty description, so it shows only "(*.txt)".
		StringBuffer buf = new StringBuffer();
		buf.append(_desc).append('(');
		for (int i=0; i<_exts.length; i++) {
			if (i != 0) buf.append(';');
			buf.append('*').append(_exts[i]);
		}
		buf.append(')');
		return buf.toString();
	}
	
	/**
	 * @see javax.swing.filechooser.FileFilter#accept(File)
	 */
	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) return true;
		
		// The name is lower-cased and all extensions are lower case, so "FORM.HTML" matches
		// ".html".
		String name = f.getName().toLowerCase();
		for (int i=0; i<_exts.length; i++) {
			if (name.endsWith(_exts[i]))
				return true;
		}
		
		return false;
	}
}
