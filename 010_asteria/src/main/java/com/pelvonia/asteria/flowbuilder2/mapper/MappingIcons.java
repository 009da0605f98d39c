/*
 * Holds the shared Swing icons for the mapper tree as interface constants. Each one is loaded once
 * through IconConstants.getImageIcon from an image file name when the interface is first
 * initialized. Every class that reads a constant therefore gets the same Icon instance, and
 * implementations of MappingItem can hand these to MappingItemWrapper through getIcon.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.gui.img.IconConstants;

import javax.swing.Icon;

/**
 * {@link MappingWrapper}의 아이콘 목록을 가지고 있는 인터페이스
 * 
 * 
 * 
 */
public interface MappingIcons {

	/**
	 * Most icons come in groups: a base icon, often paired with a variant loaded from a file with
	 * a matching _value or _holder suffix. The constant name mirrors the file name. Adding an icon
	 * means adding its image file under the same naming and a constant here.
	 */
	public static final Icon ICON_COMPONENT = IconConstants.getImageIcon("component16.png");

	public static final Icon ICON_EXVAR = IconConstants.getImageIcon("exvar16.png");

	public static final Icon ICON_EXVAR_HOLDER = IconConstants.getImageIcon("exvar_holder16.png");

	public static final Icon ICON_FIELD = IconConstants.getImageIcon("field16.png");

	public static final Icon ICON_FIELD_VALUE = IconConstants.getImageIcon("field_value16.png");

	public static final Icon ICON_FLOWVAR = IconConstants.getImageIcon("flowvar16.png");

	public static final Icon ICON_FLOWVAR_VALUE = IconConstants.getImageIcon("flowvar_value16.png");

	public static final Icon ICON_STREAMVAR = IconConstants.getImageIcon("streamvar16.png");

	public static final Icon ICON_STREAMVAR_VALUE = IconConstants.getImageIcon("streamvar_value16.png");

	/**
	 * LOG, PROPERTY and the two RECORD icons stand apart from the value pairs. PROPERTY has a
	 * holder variant instead of a value variant.
	 */
	public static final Icon ICON_LOG = IconConstants.getImageIcon("log16.png");

	public static final Icon ICON_MAPVAR = IconConstants.getImageIcon("mapvar16.png");

	public static final Icon ICON_MAPVAR_VALUE = IconConstants.getImageIcon("mapvar_value16.png");

	public static final Icon ICON_PROPERTY = IconConstants.getImageIcon("property16.png");

	public static final Icon ICON_PROPERTY_HOLDER = IconConstants.getImageIcon("property_holder16.png");

	public static final Icon ICON_RECORD_COUNT = IconConstants.getImageIcon("record_count16.png");

	public static final Icon ICON_RECORD_NO = IconConstants.getImageIcon("record_no16.png");

	public static final Icon ICON_STREAM = IconConstants.getImageIcon("stream16.png");

	public static final Icon ICON_SYSVAR = IconConstants.getImageIcon("sysvar16.png");

	public static final Icon ICON_SYSVAR_VALUE = IconConstants.getImageIcon("sysvar_value16.png");

	/**
	 * The FUNC_ group pairs input and output each with a value variant, and adds a single property
	 * icon with no variant.
	 */
	public static final Icon ICON_FUNC_INPUT = IconConstants.getImageIcon("funcinput16.png");

	public static final Icon ICON_FUNC_INPUT_VALUE = IconConstants.getImageIcon("funcinput_value16.png");

	public static final Icon ICON_FUNC_OUTPUT = IconConstants.getImageIcon("funcoutput16.png");

	public static final Icon ICON_FUNC_OUTPUT_VALUE = IconConstants.getImageIcon("funcoutput_value16.png");

	public static final Icon ICON_FUNC_PROPERTY = IconConstants.getImageIcon("funcproperty16.png");
}
