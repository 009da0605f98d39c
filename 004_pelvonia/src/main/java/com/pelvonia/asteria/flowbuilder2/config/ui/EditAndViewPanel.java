/*
 * Builds a configuration page of grid, font, quick-icon, flow, mapper and description settings,
 * and moves those settings between its controls and a UserProfile. The constructor lays out four
 * titled sections stacked vertically. setupProfile reads each profile key into its control, using
 * a built-in default when the key is absent. collectProfile writes the same keys back from the
 * controls. The two link-type combo boxes hold LinkInfo items, so the profile stores the item's
 * type string while the user sees its label.
 */
package com.pelvonia.asteria.flowbuilder2.config.ui;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.description.DescriptionSettingPanel;
import com.pelvonia.gui.util.GuiUtil;
import com.pelvonia.swing.JNumberField;
import com.jidesoft.combobox.ColorComboBox;
import com.jidesoft.combobox.FontComboBox;
import com.jidesoft.swing.JideBoxLayout;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Each profile key read in setupProfile is written back under the same name in collectProfile, so
 * a key renamed in one method must be renamed in the other.
 */
public class EditAndViewPanel extends ConfigPanel{
	private JCheckBox _chkDisplayGrid; 
	/**
	 * Holds the grid width as text, and collectProfile stores it under Grid.width as a long.
	 */
	private JNumberField _txtGridWidth;
	private ColorComboBox _cmbGridColor;		
	private JCheckBox _chkAdjustObject;
	private JCheckBox _chkAdjustDesc;
	private JCheckBox _chkSelectionNumber;	
	private JCheckBox _chkOpenBinderChild;
	private JCheckBox _chkDisplayQuickIcon;
	private JCheckBox _chkDisplayQuickIconDelete;
	private ColorComboBox _cmbQuickIconColor;	
	private FontComboBox _cmbFont;
	/**
	 * Items are LinkInfo objects, so the selected item must be cast back to LinkInfo to get the
	 * stored type.
	 */
	private JComboBox _cmbFlowLink;
	private JCheckBox _chkFlowAutoLink;
	private JCheckBox _chkFlowAutoLinkEmptyOnly;	
	/**
	 * A checkbox standing for a numeric distance: nonzero means selected.
	 */
	private JCheckBox _chkFlowShutin;
	private JCheckBox _chkFlowCloseMapper;
	private JCheckBox _chkFlowCloseProject;
	private JCheckBox _chkFlowDeleteWithRestoreLink;
	private JComboBox _cmbMapperLink;
	private JCheckBox _chkMapperBold;
	private JCheckBox _chkFuncCloseLib;
	private JCheckBox _chkMapperDeleteWithRestoreLink;
	/**
	 * Supplies the description font and colours that collectProfile reads back.
	 */
	private DescriptionSettingPanel _pnlDesc;
	
	/**
	 * Only builds and arranges the controls, leaving them unfilled until setupProfile is called.
	 */
	public EditAndViewPanel(){
		super(UI.LABEL_EDIT_AND_VIEW);
		setLayout(new JideBoxLayout(this, JideBoxLayout.Y_AXIS));

		// create common panel
		JPanel pnlCommon = new JPanel();
		pnlCommon.setLayout(new JideBoxLayout(pnlCommon, JideBoxLayout.Y_AXIS));
		pnlCommon.setBorder(new TitledBorder(UI.LABEL_COMMON));
		
		// grid
		JPanel pnlGrid = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 5));
		_chkDisplayGrid = new JCheckBox(UI.LABEL_DISPLAY_GRID + "    ");

		JLabel lblGridWidth = new JLabel(UI.LABEL_GRID_WIDTH + "    ");
		// Whole, non-negative numbers of at most two digits, so the width field accepts values
		// from 0 to 99.
		_txtGridWidth = new JNumberField(100L);
		_txtGridWidth.setAllowDouble(false);
		_txtGridWidth.setAllowNegative(false);
		_txtGridWidth.setMaxLength(2);
		
		JLabel lblGridColor = new JLabel("    " + UI.LABEL_COLOR + "    ");
		_cmbGridColor = new ColorComboBox();
		// The quick-icon colour box below is configured with the same calls, so both colour
		// pickers behave alike.
		_cmbGridColor.setColorMode(1);
		_cmbGridColor.setAllowMoreColors(true);
		_cmbGridColor.setAllowDefaultColor(false);
		_cmbGridColor.setAllowMoreColors(true);
		
		pnlGrid.add(_chkDisplayGrid);
		pnlGrid.add(lblGridWidth);
		pnlGrid.add(_txtGridWidth);
		pnlGrid.add(lblGridColor);
		pnlGrid.add(_cmbGridColor);

		// grid adjustment
		_chkAdjustObject = new JCheckBox(UI.LABEL_ADJUST_OBJECT);		
		_chkAdjustDesc = new JCheckBox(UI.LABEL_ADJUST_DESC);
		
		_chkSelectionNumber = new JCheckBox(UI.LABEL_SELECTION_LINK_NUMBER);		
		_chkOpenBinderChild = new JCheckBox(UI.LABEL_OPEN_BINDER_CHILD);
		
		JPanel pnlAdjust = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		pnlAdjust.add(_chkAdjustObject);
		pnlAdjust.add(_chkAdjustDesc);
		
		// font
		JPanel pnlFont = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));	
		_cmbFont = new FontComboBox();
		pnlFont.add(new JLabel(UI.LABEL_PROPERTY_FONT + "    "));
		pnlFont.add(_cmbFont);
		
		// quick icon
		JPanel pnlQuickIcon = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 5));
		_chkDisplayQuickIcon = new JCheckBox(UI.LABEL_USE_QUICK_ICON);
		
		JLabel lblQIColor = new JLabel("    " + UI.LABEL_COLOR + "    ");
		_cmbQuickIconColor = new ColorComboBox();
		_cmbQuickIconColor.setColorMode(1);
		_cmbQuickIconColor.setAllowMoreColors(true);
		_cmbQuickIconColor.setAllowDefaultColor(false);
		_cmbQuickIconColor.setAllowMoreColors(true);
		
		_chkDisplayQuickIconDelete = new JCheckBox(UI.LABEL_USE_QUICK_ICON_DELETE);
				
		pnlQuickIcon.add(_chkDisplayQuickIcon);
		pnlQuickIcon.add(lblQIColor);
		pnlQuickIcon.add(_cmbQuickIconColor);
		pnlQuickIcon.add(new JLabel("  "));
		pnlQuickIcon.add(_chkDisplayQuickIconDelete);
		
		// FIX keeps each row at its preferred height in the vertical JideBoxLayout instead of
		// stretching it.
		pnlCommon.add(pnlGrid, JideBoxLayout.FIX);
		pnlCommon.add(pnlAdjust, JideBoxLayout.FIX);	
		pnlCommon.add(_chkSelectionNumber, JideBoxLayout.FIX);
		pnlCommon.add(_chkOpenBinderChild, JideBoxLayout.FIX);
		pnlCommon.add(pnlFont, JideBoxLayout.FIX);
		pnlCommon.add(pnlQuickIcon, JideBoxLayout.FIX);
		
		// link types shared by the flow and mapper combo boxes
		LinkInfo[] linkItems = new LinkInfo[] {
				new LinkInfo("Direct", UI.DIRECT_LINK), 
				new LinkInfo("Hooked", UI.HOOKED_LINK), 
				new LinkInfo("Curved", UI.CURVED_LINK)
		};
		
		// create flow panel
		JPanel pnlFlow = new JPanel();
		pnlFlow.setLayout(new JideBoxLayout(pnlFlow, JideBoxLayout.Y_AXIS));
		pnlFlow.setBorder(new TitledBorder(UI.LABEL_FLOW));
		
		// The flow and mapper boxes are built from the same array, but each JComboBox builds its
		// own model, so their selections stay independent.
		_cmbFlowLink = new JComboBox(linkItems);		
		_chkFlowAutoLink = new JCheckBox(UI.LABEL_FLOW_AUTOLINK_ENABLED);
		
		_chkFlowAutoLinkEmptyOnly = new JCheckBox(UI.LABEL_FLOW_AUTOLINK_EMPTY_ONLY);
				
		_chkFlowShutin = new JCheckBox(UI.LABEL_FLOW_SHUTIN);		
		_chkFlowCloseMapper = new JCheckBox(UI.LABEL_FLOW_CLOSE_MAPPER);
		_chkFlowCloseProject = new JCheckBox(UI.LABEL_FLOW_CLOSE_PROJECT);		
		// The label is built from two UI strings, giving a form like "Delete with restore
		// link(passthrough only)".
		_chkFlowDeleteWithRestoreLink = new JCheckBox(UI.LABEL_DELETE_WITH_RESTORE_LINK + "(" + UI.LABEL_STREAM_PASSTHROUGH_ONLY + ")");

		pnlFlow.add(createDefaultLinkPanel(_cmbFlowLink));
		pnlFlow.add(_chkFlowAutoLink);
		pnlFlow.add(_chkFlowAutoLinkEmptyOnly);
		pnlFlow.add(_chkFlowShutin);
		pnlFlow.add(_chkFlowCloseMapper);
		pnlFlow.add(_chkFlowCloseProject);
		pnlFlow.add(_chkFlowDeleteWithRestoreLink);
		
		// mapper panel
		JPanel pnlMapper = new JPanel();
		pnlMapper.setLayout(new JideBoxLayout(pnlMapper, JideBoxLayout.Y_AXIS));	
		pnlMapper.setBorder(new TitledBorder(UI.LABEL_MAPPER_AND_FUNCLIB));
		
		_cmbMapperLink = new JComboBox(linkItems);
		_chkMapperBold = new JCheckBox(UI.LABEL_MAPPER_BOLD);
		_chkFuncCloseLib = new JCheckBox(UI.LABEL_FUNC_CLOSE_LIB);
		_chkMapperDeleteWithRestoreLink = new JCheckBox(UI.LABEL_DELETE_WITH_RESTORE_LINK);
		
		pnlMapper.add(createDefaultLinkPanel(_cmbMapperLink));
		pnlMapper.add(_chkMapperBold);
		pnlMapper.add(_chkFuncCloseLib);
		pnlMapper.add(_chkMapperDeleteWithRestoreLink);

		// description panel
		_pnlDesc = new DescriptionSettingPanel();
		_pnlDesc.setBorder(new TitledBorder(UI.LABEL_DESCRIPTION_SETTING));
		
		// add to panel
		add(pnlCommon, JideBoxLayout.FIX);
		add(pnlFlow, JideBoxLayout.FIX);
		add(pnlMapper, JideBoxLayout.FIX);
		add(_pnlDesc, JideBoxLayout.FIX);
		
		// Called after both boxes are filled, so the preferred size can take their items into
		// account.
		GuiUtil.adjustPreferredSize(_cmbFlowLink);
		GuiUtil.adjustPreferredSize(_cmbMapperLink);
	}

	/**
	 * Puts the shared default-link-type label in front of the given box. The flow and mapper
	 * sections each pass their own box.
	 */
	private JPanel createDefaultLinkPanel(JComboBox cmb){
		JPanel pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pnl.add(new JLabel(UI.LABEL_DEFAULT_LINK_TYPE + "  "));
		pnl.add(cmb);
		
		return pnl;
	}

	/**
	 * Fills every control from the profile. Where a second argument is given, it is the value used
	 * when the key is missing. Without this call, the controls keep the states set when they were
	 * built.
	 */
	@Override
	public void setupProfile(UserProfile profile) {
		_chkDisplayGrid.setSelected(profile.getBoolean("Grid.display", true));
		// The width is kept as a string and shown as is, so a stored value longer than two digits
		// still appears here.
		_txtGridWidth.setText(profile.getString("Grid.width", "34"));
		// A missing or unreadable colour string is passed with black as its fallback, and the
		// quick-icon colour below falls back to cyan.
		Color color = ParserUtil.strToColor(profile.getString("Grid.color"), Color.black);
		_cmbGridColor.setSelectedColor(color);
		
		_chkAdjustObject.setSelected(profile.getBoolean("Grid.adjustment", true));
		_chkAdjustDesc.setSelected(profile.getBoolean("Grid.adjustmentDesc", false));
		_chkSelectionNumber.setSelected(profile.getBoolean("Grid.selectionNumber", true));
		
		_chkOpenBinderChild.setSelected(profile.getBoolean("FrameContent.openChild", true));
		
		// The stored string is parsed with Font.decode, so it must use that method's
		// name-style-size form.
		String strFont = profile.getString("Property.font", "Dialog--12");
		_cmbFont.setSelectedFont(Font.decode(strFont));
		
		_chkDisplayQuickIcon.setSelected(profile.getBoolean("QuickIcon.display", true));
		Color qicolor = ParserUtil.strToColor(profile.getString("QuickIcon.color"), Color.CYAN);
		_cmbQuickIconColor.setSelectedColor(qicolor);
		_chkDisplayQuickIconDelete.setSelected(profile.getBoolean("QuickIcon.display.delete", true));
	
		// A missing Flow.defaultLine key gives null, which setupLinkComboBox turns into the first
		// item, Direct.
		setupLinkComboBox(_cmbFlowLink, profile.getString("Flow.defaultLine"));
		
		_chkFlowAutoLink.setSelected(profile.getBoolean("Flow.autoLink", false));
		_chkFlowAutoLinkEmptyOnly.setSelected(profile.getBoolean("Flow.autoLinkEmptyOnly", true));
		
		// Only zero clears the box. For example, a stored 0 leaves it unchecked, and any other
		// stored distance checks it.
		_chkFlowShutin.setSelected(profile.getInt("Flow.shutinDistance") != 0);		
		_chkFlowCloseMapper.setSelected(profile.getBoolean("FrameContent.closeChildren", true));
		_chkFlowCloseProject.setSelected(profile.getBoolean("FrameContent.closeProject", false));
		_chkFlowDeleteWithRestoreLink.setSelected(profile.getBoolean("Flow.deleteWithRestoreLink", true));
		
		setupLinkComboBox(_cmbMapperLink, profile.getString("Mapper.defaultLine"));
		
		_chkMapperBold.setSelected(profile.getBoolean("Mapper.selectionBold", false));
		_chkFuncCloseLib.setSelected(profile.getBoolean("FrameContent.closeFunctionLib", false));
		_chkMapperDeleteWithRestoreLink.setSelected(profile.getBoolean("Mapper.deleteWithRestoreLink", true));
		
		// The description settings are used only when all three keys are present.
		String strFore;
		String strBack;
		strFont = profile.getString("Description.font");
		strFore = profile.getString("Description.foreground");
		strBack = profile.getString("Description.background");
		
		Description d = new Description();
		// If any one of the three strings is null, a new Description with its own defaults is
		// shown. Otherwise the stored font is decoded, and each colour falls back to that
		// Description's matching colour.
		if(strFont == null || strFore == null || strBack == null){
			_pnlDesc.setDescription(d);
		}else{
			_pnlDesc.setDefaultSetting(Font.decode(strFont), 
					ParserUtil.strToColor(strFore, d.getForeground()),
					ParserUtil.strToColor(strBack, d.getBackground()));
		}
	}
    
	/**
	 * Selects the item whose type equals the stored string.
	 */
	private void setupLinkComboBox(JComboBox cmb, String data){	
		
		for(int i = 0; i < cmb.getItemCount(); i++){
			LinkInfo info = (LinkInfo) cmb.getItemAt(i);
			// The call is made on the item's non-null type, so a null data simply matches nothing
			// and reaches the null check below.
			if(info.type.equals(data)){
				cmb.setSelectedIndex(i);
				return;
			}
		}
		
		// A missing (null) value selects the first link type.
		if(data == null){
			cmb.setSelectedIndex(0);
			return;
		}
		
		// Any other stored value that matches none of the three link types fails here.
		throw new IllegalStateException();
	}

	/**
	 * Writes every control back to the profile under the keys setupProfile reads. The three
	 * Description keys are always written, so the next setupProfile takes the setDefaultSetting
	 * branch.
	 */
	@Override
	public void collectProfile(UserProfile profile) {
		
		profile.set("Grid.display", _chkDisplayGrid.isSelected());
		// The field's text is stored as a long, not as the string setupProfile reads back.
		profile.set("Grid.width", _txtGridWidth.longValue());
		profile.set("Grid.color", ParserUtil.colorToStr(_cmbGridColor.getSelectedColor()));
		
		profile.set("Grid.adjustment", _chkAdjustObject.isSelected());
		profile.set("Grid.adjustmentDesc", _chkAdjustDesc.isSelected());
		profile.set("Grid.selectionNumber", _chkSelectionNumber.isSelected());
		
		profile.set("FrameContent.openChild", _chkOpenBinderChild.isSelected());
		
		// Uses DescriptionSettingPanel's font-to-string converter, the same one used for
		// Description.font below.
		profile.set("Property.font", DescriptionSettingPanel.fontToStr(_cmbFont.getSelectedFont()));
		
		profile.set("QuickIcon.display", _chkDisplayQuickIcon.isSelected());
		profile.set("QuickIcon.display.delete", _chkDisplayQuickIconDelete.isSelected());
		profile.set("QuickIcon.color", ParserUtil.colorToStr(_cmbQuickIconColor.getSelectedColor()));
		
		// A JComboBox built from a non-empty array selects its first item by default, so the cast
		// gets a LinkInfo here. Its type, not its shown label, goes into the profile.
		profile.set("Flow.defaultLine", ((LinkInfo) _cmbFlowLink.getSelectedItem()).type);

		profile.set("Flow.autoLink", _chkFlowAutoLink.isSelected());
		profile.set("Flow.autoLinkEmptyOnly", _chkFlowAutoLinkEmptyOnly.isSelected());
		
		// A checked box always stores 68, so any stored nonzero distance, for example 20, comes
		// back as 68 after one setup-and-collect cycle.
		profile.set("Flow.shutinDistance", _chkFlowShutin.isSelected() ? 68 : 0);
		profile.set("FrameContent.closeChildren", _chkFlowCloseMapper.isSelected());
		profile.set("FrameContent.closeProject", _chkFlowCloseProject.isSelected());
		profile.set("Flow.deleteWithRestoreLink", _chkFlowDeleteWithRestoreLink.isSelected());
		
		profile.set("Mapper.defaultLine", ((LinkInfo) _cmbMapperLink.getSelectedItem()).type);
		profile.set("Mapper.selectionBold", _chkMapperBold.isSelected());
		profile.set("FrameContent.closeFunctionLib", _chkFuncCloseLib.isSelected());
		profile.set("Mapper.deleteWithRestoreLink", _chkMapperDeleteWithRestoreLink.isSelected());	
		
		// The font and both colours are read from the description panel, whatever setupProfile
		// loaded into it.
		profile.set("Description.font", DescriptionSettingPanel.fontToStr(_pnlDesc.getSelectedFont()));
		profile.set("Description.foreground", ParserUtil.colorToStr(_pnlDesc.getForeColor()));
		profile.set("Description.background", ParserUtil.colorToStr(_pnlDesc.getBackColor()));
	}

	/**
	 * Pairs the string stored in the profile (type) with the text shown in the combo box (label).
	 */
	private static class LinkInfo{
		public String type;
		public String label;
		
		public LinkInfo(String type, String label){
			this.type = type;
			this.label = label;
		}
		
		/**
		 * JComboBox's default renderer shows an item through toString, so the label is what the
		 * user sees.
		 */
		@Override
		public String toString(){
			return label;
		}
	}	
}
