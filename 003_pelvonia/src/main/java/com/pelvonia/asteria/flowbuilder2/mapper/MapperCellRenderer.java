/*
 * Colors mapper table cells by mapping state, on top of what ExpandItemRenderer produces. Colors
 * are loaded once from the UI profile, with a built-in default for each. For every cell, a series
 * of rules picks a foreground and background, with later rules overriding earlier ones. Colors
 * still unset are then taken from the mapping wrapper and, failing that, from the table.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.swing.table.ExpandItemRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class MapperCellRenderer extends ExpandItemRenderer{
	
	/**
	 * Derived from the renderer's initial font; used only for MappingWrapper values that are not
	 * MappingItemWrapper.
	 */
	private final Font BOLD_FONT = getFont().deriveFont(Font.BOLD);
	
	public static Color DISABLE_FORE = Color.BLACK;
	public static Color DISABLE_BACK = Color.LIGHT_GRAY;
	public static Color OTHER_LAYER_FORE = Color.BLACK;
	public static Color OTHER_LAYER_BACK = Color.CYAN;
	public static Color BOLD_FORE = Color.BLACK;
	public static Color BOLD_BACK = Color.ORANGE;
	public static Color UNKNOWN_FORE = Color.WHITE;
	public static Color UNKNOWN_BACK = Color.RED;
	public static Color SEARCH_FORE = Color.YELLOW;
	public static Color SEARCH_BACK = Color.ORANGE;
	public static Color SEARCH_SELECTED_FORE = Color.RED;
	public static Color SEARCH_SELECTED_BACK = Color.PINK;
	
	static{
		UserProfile profile = UIProfile.getInstance();
		DISABLE_FORE = ParserUtil.strToColor(profile.getString("Mapper.disable.foreground"), Color.BLACK);
		DISABLE_BACK = ParserUtil.strToColor(profile.getString("Mapper.disable.background"), Color.LIGHT_GRAY);
		OTHER_LAYER_FORE = ParserUtil.strToColor(profile.getString("Mapper.otherLayer.foreground"), Color.BLACK);
		OTHER_LAYER_BACK = ParserUtil.strToColor(profile.getString("Mapper.otherLayer.background"), Color.CYAN);
		BOLD_FORE = ParserUtil.strToColor(profile.getString("Mapper.bold.foreground"), Color.BLACK);
		BOLD_BACK = ParserUtil.strToColor(profile.getString("Mapper.bold.background"), Color.ORANGE);
		UNKNOWN_FORE = ParserUtil.strToColor(profile.getString("Mapper.unknown.foreground"), Color.WHITE);
		UNKNOWN_BACK = ParserUtil.strToColor(profile.getString("Mapper.unknown.background"), Color.RED);
		SEARCH_FORE = ParserUtil.strToColor(profile.getString("Mapper.search.foreground"), Color.YELLOW);
		SEARCH_BACK = ParserUtil.strToColor(profile.getString("Mapper.search.background"), Color.ORANGE);
		SEARCH_SELECTED_FORE = ParserUtil.strToColor(profile.getString("Mapper.search.selected.foreground"), Color.RED);
		SEARCH_SELECTED_BACK = ParserUtil.strToColor(profile.getString("Mapper.search.seelcted.background"), Color.PINK);
	}

	public MapperCellRenderer(){
		super(true);
	}

	public Component getTableCellRendererComponent(JTable table,
		Object value, boolean isSelected,
		boolean hasFocus, int row, int column){

		Component ret = super.getTableCellRendererComponent(table, value,
			isSelected, hasFocus, row, column);

		Color fc = null;
		Color bc = null;
		Font font = table.getFont();
		// The current layer comes from the enclosing MapperContainer; with no container the layer
		// is null and the layer checks below are skipped.
		MapperContainer mc = (MapperContainer)SwingUtilities.getAncestorOfClass(MapperContainer.class, table);
		String layer = (mc != null) ? mc.getCurrentLayer() : null;

		MapperTableModel model =
			(MapperTableModel)table.getModel();
		// A selected cell that cannot be mapped in this layer, or whose field is hidden, shows
		// disabled colors instead of selection colors.
		if(isSelected){
			if(!model.canMapping(value, layer) || (mc != null && mc.isHideField(model, value))){
				fc = DISABLE_FORE;
				bc = DISABLE_BACK;
			}else{
				fc = table.getSelectionForeground();
				bc = table.getSelectionBackground();
			}
		}else{
			// An unselected single-link target gets other-layer colors when any of its links
			// belongs to another layer; a link with no layer counts as DEFAULT_LAYER. Example:
			// current layer "L2" with a link whose layer is null is tinted unless DEFAULT_LAYER is
			// "L2".
			if(layer != null && (value instanceof MappingItemWrapper)){
				MappingItemWrapper mi = (MappingItemWrapper)value;
				MapperConnector mcon = mi.getConnector();
				if(mcon != null && !mcon.isAcceptMultiLink() && 
					mcon.getLinkCount() > 0){
					
					for(int i=0;i<mcon.getLinkCount();i++){
						String linkLayer = mcon.getLink(i).getLayer();
						if(linkLayer == null)
							linkLayer = Mappings.DEFAULT_LAYER;
						if(!layer.equals(linkLayer)){
							fc = OTHER_LAYER_FORE;
							bc = OTHER_LAYER_BACK;
							break;
						}
					}
				}
			}
		}

		// Precedence from lowest to highest: selection or other-layer colors, disabled foreground,
		// bold, unknown, then search-hit colors. The wrapper's own colors only fill what is still
		// unset before the search check.
		if(value instanceof MappingWrapper){
			MappingWrapper mb = (MappingWrapper)value;
			if(value instanceof MappingItemWrapper){
				MappingItemWrapper mi = (MappingItemWrapper)value;
				if(!mi.canMapping(model.isInputModel())){
					fc = DISABLE_FORE;
				}
				if(mi.isBold()){
					fc = BOLD_FORE;
					bc = BOLD_BACK;
				}
			}else{
				font = BOLD_FONT;
			}

			if(mb.isUnknown()){
				fc = UNKNOWN_FORE;
				bc = UNKNOWN_BACK;
			}
			
			if(fc == null)
				fc = mb.getForeground();
			if(bc == null)
				bc = mb.getBackground();
			
			// A search hit returns foreground at index 0 and background at index 1.
			Color[] colors = (mc != null) ? mc.getColorIfSearchResultField(model, mb) : null;
			if(colors != null){
				fc = colors[0];
				bc = colors[1];
			}
		}
		
		// Non-wrapper values and any still-unset color fall back to the table's own colors.
		if(fc == null)
			fc = table.getForeground();
		if(bc == null)
			bc = table.getBackground();
		
		setForeground(fc);
		setBackground(bc);
		// The font is set on every call, so rows that are not bold revert to the table font.
		setFont(font);

		return ret;
	}
}
