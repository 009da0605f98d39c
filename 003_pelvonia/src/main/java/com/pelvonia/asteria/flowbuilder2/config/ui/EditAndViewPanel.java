/*
 * Lays out a settings page for grid, property, flow, mapper and description options and moves
 * those settings between its widgets and a UserProfile. The constructor builds four titled
 * sections stacked vertically. setupProfile copies stored values, or fallback defaults, into the
 * widgets. collectProfile writes the current widget state back under the same keys. Default link
 * types are shown in combo boxes as LinkInfo entries: each pairs the stored type string with a
 * display label, and setupLinkComboBox maps a stored type back to a combo index.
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
	// grid
	private JCheckBox _chkDisplayGrid;
	/**
	 * Accepts whole, non-negative numbers only; collectProfile stores its longValue(), and
	 * setupProfile loads it from a string.
	 */
	private JNumberField _txtGridWidth;
	private ColorComboBox _cmbGridColor;
	private JCheckBox _chkAdjustObject;
	private JCheckBox _chkAdjustDesc;
	private JCheckBox _chkSelectionNumber;
	private JCheckBox _chkOpenBinderChild;

	// property
	private JCheckBox _chkDisplayQuickIcon;
	private ColorComboBox _cmbQuickIconColor;
	private FontComboBox _cmbFont;

	// flow
	private JComboBox _cmbFlowLink;
	private JCheckBox _chkFlowAutoLink;
	private JCheckBox _chkFlowAutoLinkEmptyOnly;
	private JCheckBox _chkFlowShutin;
	private JCheckBox _chkFlowCloseMapper;
	private JCheckBox _chkFlowCloseProject;
	private JCheckBox _chkFlowDeleteWithRestoreLink;

	// mapper
	private JComboBox _cmbMapperLink;
	private JCheckBox _chkMapperBold;
	private JCheckBox _chkFuncCloseLib;
	private JCheckBox _chkMapperDeleteWithRestoreLink;

	// description
	private DescriptionSettingPanel _pnlDesc;

	public EditAndViewPanel() {
		super(UI.LABEL_EDIT_AND_VIEW);
		// The page stacks its sections top to bottom: common, flow, mapper and function library,
		// then description.
		setLayout(new JideBoxLayout(this, JideBoxLayout.Y_AXIS));

		// common
		JPanel pnlCommon = new JPanel();
		pnlCommon.setLayout(new JideBoxLayout(pnlCommon, JideBoxLayout.Y_AXIS));
		pnlCommon.setBorder(new TitledBorder(UI.LABEL_COMMON));

		// The display checkbox, width field and color chooser share one left-aligned row with 5
		// pixels of vertical padding.
		JPanel pnlGrid = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 5));
		_chkDisplayGrid = new JCheckBox(UI.LABEL_DISPLAY_GRID + "    ");
		JLabel lblGridWidth = new JLabel(UI.LABEL_GRID_WIDTH + "    ");
		_txtGridWidth = new JNumberField(100L);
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

		// Both adjustment checkboxes sit on one row with no gaps.
		JPanel pnlAdjust = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		pnlAdjust.add(_chkAdjustObject);
		pnlAdjust.add(_chkAdjustDesc);

		JPanel pnlFont = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		_cmbFont = new FontComboBox();
		pnlFont.add(new JLabel(UI.LABEL_PROPERTY_FONT + "    "));
		pnlFont.add(_cmbFont);

		JPanel pnlQuickIcon = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 5));
		_chkDisplayQuickIcon = new JCheckBox(UI.LABEL_USE_QUICK_ICON);
		JLabel lblQIColor = new JLabel("    " + UI.LABEL_COLOR + "    ");
		_cmbQuickIconColor = new ColorComboBox();
		_cmbQuickIconColor.setColorMode(1);
		_cmbQuickIconColor.setAllowMoreColors(true);
		_cmbQuickIconColor.setAllowDefaultColor(false);
		_cmbQuickIconColor.setAllowMoreColors(true);
		pnlQuickIcon.add(_chkDisplayQuickIcon);
		pnlQuickIcon.add(lblQIColor);
		pnlQuickIcon.add(_cmbQuickIconColor);

		pnlCommon.add(pnlGrid, JideBoxLayout.FIX);
		pnlCommon.add(pnlAdjust, JideBoxLayout.FIX);
		pnlCommon.add(_chkSelectionNumber, JideBoxLayout.FIX);
		pnlCommon.add(_chkOpenBinderChild, JideBoxLayout.FIX);
		pnlCommon.add(pnlFont, JideBoxLayout.FIX);
		pnlCommon.add(pnlQuickIcon, JideBoxLayout.FIX);

		// flow & project
		LinkInfo[] linkItems = { new LinkInfo("Direct", UI.DIRECT_LINK),
				new LinkInfo("Hooked", UI.HOOKED_LINK),
				new LinkInfo("Curved", UI.CURVED_LINK) };

		JPanel pnlFlow = new JPanel();
		pnlFlow.setLayout(new JideBoxLayout(pnlFlow, JideBoxLayout.Y_AXIS));
		pnlFlow.setBorder(new TitledBorder(UI.LABEL_FLOW));
		// Both link combos are built from the same linkItems array, so they offer the same types
		// in the same order: Direct, Hooked, Curved. JComboBox copies the array into its own
		// model, so the two selections stay independent.
		_cmbFlowLink = new JComboBox(linkItems);
		_chkFlowAutoLink = new JCheckBox(UI.LABEL_FLOW_AUTOLINK_ENABLED);
		_chkFlowAutoLinkEmptyOnly = new JCheckBox(
				UI.LABEL_FLOW_AUTOLINK_EMPTY_ONLY);
		_chkFlowShutin = new JCheckBox(UI.LABEL_FLOW_SHUTIN);
		_chkFlowCloseMapper = new JCheckBox(UI.LABEL_FLOW_CLOSE_MAPPER);
		_chkFlowCloseProject = new JCheckBox(UI.LABEL_FLOW_CLOSE_PROJECT);
		// Unlike the mapper's matching checkbox, the flow label adds a qualifier in parentheses.
		_chkFlowDeleteWithRestoreLink = new JCheckBox(UI.LABEL_DELETE_WITH_RESTORE_LINK + "(" + UI.LABEL_STREAM_PASSTHROUGH_ONLY + ")");

		// createDefaultLinkPanel puts the shared "default link type" label in front of each combo.
		pnlFlow.add(createDefaultLinkPanel(_cmbFlowLink));
		pnlFlow.add(_chkFlowAutoLink);
		pnlFlow.add(_chkFlowAutoLinkEmptyOnly);
		pnlFlow.add(_chkFlowShutin);
		pnlFlow.add(_chkFlowCloseMapper);
		pnlFlow.add(_chkFlowCloseProject);
		pnlFlow.add(_chkFlowDeleteWithRestoreLink);

		// mapper & function lib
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

		// description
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
	 * Returns a new left-flowing row holding the label and the given combo; each call makes a
	 * separate panel.
	 */
	private JPanel createDefaultLinkPanel(JComboBox combo) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel.add(new JLabel(UI.LABEL_DEFAULT_LINK_TYPE + "  "));
		panel.add(combo);
		return panel;
	}

	@Override
	public void setupProfile(UserProfile profile) {
		// Each key read here is written back by collectProfile under the same name. The second
		// argument, where one is given, is the value used when the key is absent.
		_chkDisplayGrid.setSelected(profile.getBoolean("Grid.display", true));
		_txtGridWidth.setText(profile.getString("Grid.width", "34"));
		// Color.black is passed to strToColor as the fallback for the grid color.
		Color color = ParserUtil.strToColor(profile.getString("Grid.color"),
				Color.black);
		_cmbGridColor.setSelectedColor(color);

		_chkAdjustObject.setSelected(profile.getBoolean("Grid.adjustment", true));
		_chkAdjustDesc.setSelected(profile.getBoolean("Grid.adjustmentDesc", false));
		_chkSelectionNumber.setSelected(profile.getBoolean("Grid.selectionNumber", true));
		_chkOpenBinderChild.setSelected(profile.getBoolean("FrameContent.openChild", true));

		_cmbFont.setSelectedFont(Font.decode(profile.getString("Property.font",
				"Dialog--12")));
		_chkDisplayQuickIcon.setSelected(profile.getBoolean("QuickIcon.display", true));
		Color qicolor = ParserUtil.strToColor(profile.getString("QuickIcon.color"), Color.CYAN);
		_cmbQuickIconColor.setSelectedColor(qicolor);

		// No default type is passed. If the stored value is not "Direct", "Hooked" or "Curved",
		// setupLinkComboBox throws.
		setupLinkComboBox(_cmbFlowLink, profile.getString("Flow.defaultLine"));
		_chkFlowAutoLink.setSelected(profile.getBoolean("Flow.autoLink", false));
		_chkFlowAutoLinkEmptyOnly.setSelected(profile.getBoolean(
				"Flow.autoLinkEmptyOnly", true));
		// Any non-zero distance ticks the box. collectProfile writes only 68 or 0, so a stored 40
		// would be saved back as 68.
		_chkFlowShutin.setSelected(profile.getInt("Flow.shutinDistance") != 0);
		_chkFlowCloseMapper.setSelected(profile.getBoolean(
				"FrameContent.closeChildren", true));
		_chkFlowCloseProject.setSelected(profile.getBoolean(
				"FrameContent.closeProject", false));
		_chkFlowDeleteWithRestoreLink.setSelected(profile.getBoolean(
				"Flow.deleteWithRestoreLink", true));

		setupLinkComboBox(_cmbMapperLink, profile
				.getString("Mapper.defaultLine"));
		_chkMapperBold.setSelected(profile.getBoolean("Mapper.selectionBold",
				false));
		_chkFuncCloseLib.setSelected(profile.getBoolean(
				"FrameContent.closeFunctionLib", false));
		_chkMapperDeleteWithRestoreLink.setSelected(profile.getBoolean(
				"Mapper.deleteWithRestoreLink", true));
		
		// The description defaults are applied only when all three keys are present.
		String strFont = profile.getString("Description.font");
		String strFore = profile.getString("Description.foreground");
		String strBack = profile.getString("Description.background");
		Description d = new Description();
		if( strFont != null && strFore != null && strBack != null ){
			// A fresh Description supplies the fallback colors. If one color string cannot be
			// used, only that color falls back.
			_pnlDesc.setDefaultSetting(Font.decode(strFont),
					ParserUtil.strToColor(strFore, d.getForeground()),
					ParserUtil.strToColor(strBack, d.getBackground()));
		}
		else
			_pnlDesc.setDescription(d);
	}

	/**
	 * Scans the items in order and selects the first whose type equals the stored string. Because
	 * equals is called on the item's type, a null type matches nothing and ends in an
	 * IllegalStateException with no message.
	 */
	private void setupLinkComboBox(JComboBox combo, String type) {
		for (int i = 0; i < combo.getItemCount(); i++) {
			LinkInfo info = (LinkInfo) combo.getItemAt(i);
			if (info.type.equals(type)) {
				combo.setSelectedIndex(i);
				return;
			}
		}
		throw new IllegalStateException();
	}

	@Override
	public void collectProfile(UserProfile profile) {
		// Mirrors setupProfile key for key. The values written here are what setupProfile reads
		// back the next time the page is filled.
		profile.set("Grid.display", _chkDisplayGrid.isSelected());
		profile.set("Grid.width", _txtGridWidth.longValue());
		profile.set("Grid.color", ParserUtil.colorToStr(_cmbGridColor
				.getSelectedColor()));
		profile.set("Grid.adjustment", _chkAdjustObject.isSelected());
		profile.set("Grid.adjustmentDesc", _chkAdjustDesc.isSelected());
		profile.set("Grid.selectionNumber", _chkSelectionNumber.isSelected());
		profile.set("FrameContent.openChild", _chkOpenBinderChild.isSelected());
		
		profile.set("Property.font", DescriptionSettingPanel.fontToStr(_cmbFont
				.getSelectedFont()));
		profile.set("QuickIcon.display", _chkDisplayQuickIcon.isSelected());
		profile.set("QuickIcon.color", ParserUtil.colorToStr(_cmbQuickIconColor.getSelectedColor()));

		// The type string is saved, not the shown label, so changing a label does not change
		// stored values.
		profile.set("Flow.defaultLine",
				((LinkInfo) _cmbFlowLink.getSelectedItem()).type);
		profile.set("Flow.autoLink", _chkFlowAutoLink.isSelected());
		profile.set("Flow.autoLinkEmptyOnly", _chkFlowAutoLinkEmptyOnly
				.isSelected());
		// 0 disables shut-in; 68 is the distance stored when enabled
		profile.set("Flow.shutinDistance", _chkFlowShutin.isSelected() ? 68 : 0);
		profile.set("FrameContent.closeChildren", _chkFlowCloseMapper
				.isSelected());
		profile.set("FrameContent.closeProject", _chkFlowCloseProject
				.isSelected());
		profile.set("Flow.deleteWithRestoreLink", _chkFlowDeleteWithRestoreLink
				.isSelected());

		profile.set("Mapper.defaultLine",
				((LinkInfo) _cmbMapperLink.getSelectedItem()).type);
		profile.set("Mapper.selectionBold", _chkMapperBold.isSelected());
		profile.set("FrameContent.closeFunctionLib", _chkFuncCloseLib
				.isSelected());
		profile.set("Mapper.deleteWithRestoreLink", _chkMapperDeleteWithRestoreLink
				.isSelected());
		
		// Both fonts go through fontToStr, so setupProfile can turn them back into fonts with
		// Font.decode.
		profile.set("Description.font", DescriptionSettingPanel.fontToStr(_pnlDesc
				.getSelectedFont()));
		profile.set("Description.foreground", ParserUtil.colorToStr(_pnlDesc.getForeColor()));
		profile.set("Description.background", ParserUtil.colorToStr(_pnlDesc.getBackColor()));
	}

	/**
	 * Pairs the profile value (type) with the text shown in the combo (label).
	 */
	private static class LinkInfo {
		public String type;
		public String label;

		public LinkInfo(String type, String label) {
			this.type = type;
			this.label = label;
		}

		/**
		 * JComboBox renders items with toString, so the user sees the label, not the type.
		 */
		@Override
		public String toString() {
			return label;
		}
	}
}
