/*
 * Supplies a chooser's per-file icons and type descriptions. Icons are looked up first in a shared
 * extension map set through setIconMap. If that finds nothing, they fall back to the directory or
 * file icon. Type descriptions are look-and-feel strings read once in the constructor. Name and
 * traversability return null, so the file system view decides them.
 */
package com.pelvonia.asteria.filechooser;

import com.pelvonia.asteria.gui.img.IconConstants;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.filechooser.FileView;

public class AFileView
    extends FileView
{
	public static final Icon	DIRECTORY_ICON = UIManager.getIcon("FileView.directoryIcon");
	public static final Icon	FILE_ICON = IconConstants.getImageIcon("file16.png");

	private String fileDescriptionText;
	private String directoryDescriptionText;
	/**
	 * Shared by all instances and keyed by extension including the dot, e.g. ".xml". While null,
	 * getIcon uses only the fallback icons.
	 */
	private static Map	ICON_MAP = null;

	public static Map getIconMap() {
		return ICON_MAP;
	}

	public static void setIconMap(Map map) {
		ICON_MAP = map;
	}

	public static Icon getIconByExt(String ext) {
		return ICON_MAP == null ? null : (Icon)ICON_MAP.get(ext);
	}

	public AFileView(JFileChooser fc) {
		// Strings are read with the chooser's locale at construction, so a later locale change
		// does not update them.
		Locale	l = fc.getLocale();
		fileDescriptionText = UIManager.getString("FileChooser.fileDescriptionText", l);
		directoryDescriptionText = UIManager.getString("FileChooser.directoryDescriptionText", l);
	}

	/**
	 * Returns <code>null</code> so that the file system view decides the name.
	 */
	@Override
	public String getName(File f) {
		return null;
	}

	/**
	 * Returns the file name as description, or <code>null</code> for no file.
	 */
	@Override
	public String getDescription(File f) {
		return (f != null ? f.getName() : null);
	}

	/**
	 * Returns the file type.
	 */
	@Override
	public String getTypeDescription(File f) {
		if (f == null) {
			return null;
		}
		if (f.isDirectory()) {
			return directoryDescriptionText;
		}
		return fileDescriptionText;
	}

	@Override
	public Icon getIcon(File f) {
		if (f == null) {
			return null;
		}
		if (ICON_MAP != null) {
			String	name = f.getName();
			// The extension starts at the last dot, so "a.tar.gz" looks up ".gz". A name with no
			// dot skips the map.
			int	idx = name.lastIndexOf('.');
			if (idx != -1) {
				Icon	ret = (Icon)ICON_MAP.get(name.substring(idx));
				if (ret != null) {
					return ret;
				}
			}
		}
		if (f.isDirectory()) {
			return DIRECTORY_ICON;
		}
		return FILE_ICON;
	}

	/**
	 * Returns <code>null</code> so that the file system view decides traversability.
	 */
	@Override
	public Boolean isTraversable(File f) {
		return null;
	}

}
