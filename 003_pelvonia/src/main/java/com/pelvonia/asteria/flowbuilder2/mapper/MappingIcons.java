/*
 * Holds the 16-pixel icons used for mapping rows and mapper controls as constants, each loaded
 * through IconConstants by file name when the interface is first initialised. Types that implement
 * or reference this interface share the same Icon instances instead of loading their own.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.gui.img.IconConstants;

import javax.swing.Icon;

public interface MappingIcons {
    /**
     * Icons for the kinds of source and target items, with "_VALUE" and "_HOLDER" variants marking
     * values and holders of a kind.
     */
    public static final Icon ICON_COMPONENT = IconConstants.getImageIcon("component16.png");

    public static final Icon ICON_EXVAR = IconConstants.getImageIcon("exvar16.png");
    public static final Icon ICON_EXVAR_HOLDER = IconConstants.getImageIcon("exvar_holder16.png");
    public static final Icon ICON_FIELD = IconConstants.getImageIcon("field16.png");
    public static final Icon ICON_HIDE_FIELD = IconConstants.getImageIcon("hide_field16.png");
    public static final Icon ICON_FIELD_VALUE = IconConstants.getImageIcon("field_value16.png");
    public static final Icon ICON_FLOWVAR = IconConstants.getImageIcon("flowvar16.png");
    public static final Icon ICON_FLOWVAR_VALUE = IconConstants.getImageIcon("flowvar_value16.png");
    public static final Icon ICON_STREAMVAR = IconConstants.getImageIcon("streamvar16.png");
    public static final Icon ICON_STREAMVAR_VALUE = IconConstants.getImageIcon("streamvar_value16.png");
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
     * Previous and next search buttons reuse the generic move-up and move-down images.
     */
    public static final Icon ICON_SEARCH_PREV = IconConstants.getImageIcon("move_up16.png");
    public static final Icon ICON_SEARCH_NEXT = IconConstants.getImageIcon("move_down16.png");
    
    /**
     * Icons for the settings control and the switch that shows or hides hidden fields.
     */
    public static final Icon ICON_SETTING = IconConstants.getImageIcon("macro.png");    
    public static final Icon ICON_HIDE_FIELD_VISIBLE = IconConstants.getImageIcon("hide_field_switch.png");

    /**
     * Icons for function inputs, outputs and properties, again with value variants.
     */
    public static final Icon ICON_FUNC_INPUT = IconConstants.getImageIcon("funcinput16.png");
    public static final Icon ICON_FUNC_INPUT_VALUE = IconConstants.getImageIcon("funcinput_value16.png");
    public static final Icon ICON_FUNC_OUTPUT = IconConstants.getImageIcon("funcoutput16.png");
    public static final Icon ICON_FUNC_OUTPUT_VALUE = IconConstants.getImageIcon("funcoutput_value16.png");
    public static final Icon ICON_FUNC_PROPERTY = IconConstants.getImageIcon("funcproperty16.png");
}
