/*
 * The edit-and-view settings tab. It stacks four groups: common grid, alignment and font options;
 * flow options; mapper and function library options; and description defaults. Each control maps
 * to one UserProfile key. setupProfile reads every key, mostly with a default, into its control,
 * and collectProfile writes every control back under the same key. The two link-type combo boxes
 * list LinkInfo items: the profile stores the item's type string and the user sees its label. Some
 * keys are converted on the way in and out, such as fonts as strings, colors through ParserUtil
 * and the shut-in option as a distance.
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

public class EditAndViewPanel extends ConfigPanel {
	
	private JCheckBox _chkDisplayGrid;
	private JNumberField _txtGridWidth;
	private ColorComboBox _cmbGridColor;
	private JCheckBox _chkAdjustObject;
	private JCheckBox _chkAdjustDesc;
	private JCheckBox _chkSelectionNumber;
	private JCheckBox _chkOpenBinderChild;
	private FontComboBox _cmbFont;
	private JComboBox _cmbFlowLink;
	private JCheckBox _chkFlowAutoLink;
	private JCheckBox _chkFlowAutoLinkEmptyOnly;
	private JCheckBox _chkFlowShutin;
	private JCheckBox _chkFlowCloseMapper;
	private JCheckBox _chkFlowCloseProject;
	private JCheckBox _chkFlowDeleteWithRestoreLink;
	private JComboBox _cmbMapperLink;
	private JCheckBox _chkMapperBold;
	private JCheckBox _chkFuncCloseLib;
	private JCheckBox _chkMapperDeleteWithRestoreLink;
	private DescriptionSettingPanel _pnlDesc;
	
	public EditAndViewPanel() {
		super(UI.LABEL_EDIT_AND_VIEW);
		
		setLayout(new JideBoxLayout(this, JideBoxLayout.Y_AXIS));
		
		
		JPanel pnlCommon = new JPanel();
		pnlCommon.setLayout(new JideBoxLayout(pnlCommon, JideBoxLayout.Y_AXIS));
		pnlCommon.setBorder(new TitledBorder(UI.LABEL_COMMON));
		
		JPanel pnlGrid = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 5));
		// The trailing and leading spaces in these labels are used as horizontal spacing inside
		// the FlowLayout row.
		_chkDisplayGrid = new JCheckBox(UI.LABEL_DISPLAY_GRID + "    ");
		JLabel lblGridWidth = new JLabel(UI.LABEL_GRID_WIDTH + "    ");
		_txtGridWidth = new JNumberField(100L);
		// The width must be a whole, non-negative number of at most two characters, so it ranges
		// from 0 to 99.
		_txtGridWidth.setAllowDouble(false);
		_txtGridWidth.setAllowNegative(false);
		_txtGridWidth.setMaxLength(2);
		JLabel lblGridColor = new JLabel("    " + UI.LABEL_COLOR + "    ");
		_cmbGridColor = new ColorComboBox();
		_cmbGridColor.setColorMode(1);
		_cmbGridColor.setAllowMoreColors(true);
		_cmbGridColor.setAllowDefaultColor(false);
		_cmbGridColor.setAllowMoreColors(true);
		
		pnlGrid.add(_chkDisplayGrid);
		pnlGrid.add(lblGridWidth);
		pnlGrid.add(_txtGridWidth);
		pnlGrid.add(lblGridColor);
		pnlGrid.add(_cmbGridColor);
		
		_chkAdjustObject = new JCheckBox(UI.LABEL_ADJUST_OBJECT);
		_chkAdjustDesc = new JCheckBox(UI.LABEL_ADJUST_DESC);
		_chkSelectionNumber = new JCheckBox(UI.LABEL_SELECTION_LINK_NUMBER);
		_chkOpenBinderChild = new JCheckBox(UI.LABEL_OPEN_BINDER_CHILD);
		
		JPanel pnlAdjust = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		pnlAdjust.add(_chkAdjustObject);
		pnlAdjust.add(_chkAdjustDesc);
		
		JPanel pnlFont = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		_cmbFont = new FontComboBox();
		pnlFont.add(new JLabel(UI.LABEL_PROPERTY_FONT + "    "));
		pnlFont.add(_cmbFont);
		
		// JideBoxLayout.FIX keeps each row at its preferred height inside the vertical box.
		pnlCommon.add(pnlGrid, JideBoxLayout.FIX);
		pnlCommon.add(pnlAdjust, JideBoxLayout.FIX);
		pnlCommon.add(_chkSelectionNumber, JideBoxLayout.FIX);
		pnlCommon.add(_chkOpenBinderChild, JideBoxLayout.FIX);
		pnlCommon.add(pnlFont, JideBoxLayout.FIX);
		
		// 線タイプ
		LinkInfo[] linkItems = {
			new LinkInfo("Direct", UI.DIRECT_LINK),
			new LinkInfo("Hooked", UI.HOOKED_LINK),
			new LinkInfo("Curved", UI.CURVED_LINK),
		};
		
		JPanel pnlFlow = new JPanel();
		pnlFlow.setLayout(new JideBoxLayout(pnlFlow, JideBoxLayout.Y_AXIS));
		pnlFlow.setBorder(new TitledBorder(UI.LABEL_FLOW));
		
		// Both combo boxes are built from the same linkItems array. Each JComboBox gets its own
		// model, so their selections are independent while the LinkInfo objects are shared.
		_cmbFlowLink = new JComboBox(linkItems);
		_chkFlowAutoLink = new JCheckBox(UI.LABEL_FLOW_AUTOLINK_ENABLED);
		_chkFlowAutoLinkEmptyOnly = new JCheckBox(UI.LABEL_FLOW_AUTOLINK_EMPTY_ONLY);
		_chkFlowShutin = new JCheckBox(UI.LABEL_FLOW_SHUTIN);
		_chkFlowCloseMapper = new JCheckBox(UI.LABEL_FLOW_CLOSE_MAPPER);
		_chkFlowCloseProject = new JCheckBox(UI.LABEL_FLOW_CLOSE_PROJECT);
		// The label adds the stream-passthrough qualifier in parentheses. Only the flow version of
		// the restore-link option carries it.
		_chkFlowDeleteWithRestoreLink = new JCheckBox(UI.LABEL_DELETE_WITH_RESTORE_LINK + "(" + UI.LABEL_STREAM_PASSTHROUGH_ONLY + ")");
		
		pnlFlow.add(createDefaultLinkPanel(_cmbFlowLink));
		pnlFlow.add(_chkFlowAutoLink);
		pnlFlow.add(_chkFlowAutoLinkEmptyOnly);
		pnlFlow.add(_chkFlowShutin);
		pnlFlow.add(_chkFlowCloseMapper);
		pnlFlow.add(_chkFlowCloseProject);
		pnlFlow.add(_chkFlowDeleteWithRestoreLink);
		
		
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
		
		
		_pnlDesc = new DescriptionSettingPanel();
		_pnlDesc.setBorder(new TitledBorder(UI.LABEL_DESCRIPTION_SETTING));
		
		
		
		add(pnlCommon, JideBoxLayout.FIX);
		add(pnlFlow, JideBoxLayout.FIX);
		add(pnlMapper, JideBoxLayout.FIX);
		add(_pnlDesc, JideBoxLayout.FIX);

		
		
		GuiUtil.adjustPreferredSize(_cmbFlowLink);
		GuiUtil.adjustPreferredSize(_cmbMapperLink);
		
	}
	
	/**
	 * Builds a left-aligned row with the default-link-type label followed by the given combo box.
	 * Both link groups use it.
	 */
	private JPanel createDefaultLinkPanel(JComboBox combo) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		
		panel.add(new JLabel(UI.LABEL_DEFAULT_LINK_TYPE + "  "));
		panel.add(combo);
		
		return panel;
	}
	
	public void setupProfile(UserProfile profile) {
		// When keys are missing, the grid is shown, the width is "34", and the grid color falls
		// back to Color.black.
		_chkDisplayGrid.setSelected(profile.getBoolean("Grid.display", true));
		_txtGridWidth.setText(profile.getString("Grid.width", "34"));
		Color color = ParserUtil.strToColor(profile.getString("Grid.color"), Color.black);
		_cmbGridColor.setSelectedColor(color);
		_chkAdjustObject.setSelected(profile.getBoolean("Grid.adjustment", true));
		_chkAdjustDesc.setSelected(profile.getBoolean("Grid.adjustmentDesc", false));
		_chkSelectionNumber.setSelected(profile.getBoolean("Grid.selectionNumber", true));
		_chkOpenBinderChild.setSelected(profile.getBoolean("FrameContent.openChild", true));
		// The stored font string is parsed with Font.decode. The default "Dialog--12" means the
		// Dialog family at 12 points.
		_cmbFont.setSelectedFont(Font.decode(profile.getString("Property.font", "Dialog--12")));
		// There is no default here. If the stored line type is missing or is not Direct, Hooked or
		// Curved, setupLinkComboBox throws.
		setupLinkComboBox(_cmbFlowLink, profile.getString("Flow.defaultLine"));
		_chkFlowAutoLink.setSelected(profile.getBoolean("Flow.autoLink", false));
		_chkFlowAutoLinkEmptyOnly.setSelected(profile.getBoolean("Flow.autoLinkEmptyOnly", true));
		// The profile stores a distance, not a boolean, and any non-zero value ticks the box.
		// collectProfile writes 68 or 0, so a stored 40 comes back as 68 after OK.
		_chkFlowShutin.setSelected(profile.getInt("Flow.shutinDistance") != 0);
		_chkFlowCloseMapper.setSelected(profile.getBoolean("FrameContent.closeChildren", true));
		_chkFlowCloseProject.setSelected(profile.getBoolean("FrameContent.closeProject", false));
		_chkFlowDeleteWithRestoreLink.setSelected(profile.getBoolean("Flow.deleteWithRestoreLink", true));
		setupLinkComboBox(_cmbMapperLink, profile.getString("Mapper.defaultLine"));
		_chkMapperBold.setSelected(profile.getBoolean("Mapper.selectionBold", false));
		_chkFuncCloseLib.setSelected(profile.getBoolean("FrameContent.closeFunctionLib", false));
		_chkMapperDeleteWithRestoreLink.setSelected(profile.getBoolean("Mapper.deleteWithRestoreLink", true));


		String strFont = profile.getString("Description.font");
		String strFore = profile.getString("Description.foreground");
		String strBack = profile.getString("Description.background");
		
		// A fresh Description supplies fallback colors and the full default used when any of the
		// three keys is missing.
		Description d = new Description();
		
		// Stored description defaults are used only when font, foreground and background are all
		// present. Each color falls back to the Description default if it cannot be parsed.
		if (strFont != null && strFore != null && strBack != null) {
			_pnlDesc.setDefaultSetting(Font.decode(strFont), ParserUtil.strToColor(strFore, d.getForeground()), ParserUtil.strToColor(strBack, d.getBackground()));
		}
		else {
			_pnlDesc.setDescription(d);
		}

		
	}
	
	/**
	 * Searches linearly for the item whose type equals the given string, and selects the first
	 * match.
	 */
	private void setupLinkComboBox(JComboBox combo, String type) {
		for (int i = 0 ; i < combo.getItemCount() ; i++) {
			LinkInfo info = (LinkInfo) combo.getItemAt(i);
			
			if (info.type.equals(type)) {
				combo.setSelectedIndex(i);
				return;
			}
		}
		
		// This is reached when no item matches, including when type is null, because equals(null)
		// is false.
		throw new IllegalStateException();
	}
	
	public void collectProfile(UserProfile profile) {
		profile.set("Grid.display", _chkDisplayGrid.isSelected());
		// The width is saved as a long but read back as a string in setupProfile.
		profile.set("Grid.width", _txtGridWidth.longValue());
		profile.set("Grid.color", ParserUtil.colorToStr(_cmbGridColor.getSelectedColor()));
		profile.set("Grid.adjustment", _chkAdjustObject.isSelected());
		profile.set("Grid.adjustmentDesc", _chkAdjustDesc.isSelected());
		profile.set("Grid.selectionNumber", _chkSelectionNumber.isSelected());
		profile.set("FrameContent.openChild", _chkOpenBinderChild.isSelected());
		// The font is written with DescriptionSettingPanel.fontToStr and read back with
		// Font.decode, so those two formats must stay compatible.
		profile.set("Property.font", DescriptionSettingPanel.fontToStr(_cmbFont.getSelectedFont()));
		// The combo holds only LinkInfo items. The profile receives the type string ("Direct",
		// "Hooked" or "Curved"), not the shown label.
		profile.set("Flow.defaultLine", ((LinkInfo) _cmbFlowLink.getSelectedItem()).type);
		profile.set("Flow.autoLink", _chkFlowAutoLink.isSelected());
		profile.set("Flow.autoLinkEmptyOnly", _chkFlowAutoLinkEmptyOnly.isSelected());
		// Checked saves a distance of 68, unchecked saves 0.
		profile.set("Flow.shutinDistance", _chkFlowShutin.isSelected() ? 68 : 0);
		profile.set("FrameContent.closeChildren", _chkFlowCloseMapper.isSelected());
		profile.set("FrameContent.closeProject", _chkFlowCloseProject.isSelected());
		profile.set("Flow.deleteWithRestoreLink", _chkFlowDeleteWithRestoreLink.isSelected());
		profile.set("Mapper.defaultLine", ((LinkInfo) _cmbMapperLink.getSelectedItem()).type);
		profile.set("Mapper.selectionBold", _chkMapperBold.isSelected());
		profile.set("FrameContent.closeFunctionLib", _chkFuncCloseLib.isSelected());
		profile.set("Mapper.deleteWithRestoreLink", _chkMapperDeleteWithRestoreLink.isSelected());
		// The description colors and font come from _pnlDesc, whichever of its two setup paths
		// filled it.
		profile.set("Description.font", DescriptionSettingPanel.fontToStr(_pnlDesc.getSelectedFont()));
		profile.set("Description.foreground", ParserUtil.colorToStr(_pnlDesc.getForeColor()));
		profile.set("Description.background", ParserUtil.colorToStr(_pnlDesc.getBackColor()));
	}
	
	/**
	 * Pairs the string stored in the profile (type) with the text shown in the combo box (label).
	 * JComboBox renders an item through its toString, which returns the label.
	 */
	private static class LinkInfo {
		public String type;
		public String label;
		
		public LinkInfo(String type, String label) {
			this.type = type;
			this.label = label;
		}
		
		public String toString() {
			return label;
		}
	}
	
}
