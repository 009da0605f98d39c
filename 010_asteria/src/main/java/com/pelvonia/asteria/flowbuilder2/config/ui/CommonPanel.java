/*
 * Settings panel for general designer options: workspace type, undo and message buffer sizes, tree
 * selection, local history, palette drag and drop, compile and save behaviour, and backups.
 * setupProfile copies values from a UserProfile into the controls, and collectProfile writes them
 * back under the same keys, so a new setting needs matching lines in both. The application setup,
 * language change and backup clear buttons act at once and do not go through the profile.
 */
package com.pelvonia.asteria.flowbuilder2.config.ui;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.menu.tool.ApplicationSetupAction;
import com.pelvonia.asteria.flowbuilder2.menu.tool.LanguageChangeAction;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.foundation.ApplicationLocaleController;
import com.pelvonia.asteria.gui.foundation.LocationEntry;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.jidesoft.swing.JideBoxLayout;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

public class CommonPanel extends ConfigPanel {
	/**
	 * Both buttons share one ButtonGroup. collectProfile stores "tdi" only when _rbTDI is
	 * selected, and "mdi" in every other case.
	 */
	private JRadioButton _rbTDI;
	private JRadioButton _rbMDI;

	private JSpinner _spnUndoSize;
	private JSpinner _spnMessageSize;
	private JCheckBox _chkTreeSelectByDoubleClick;

	private JSpinner _spnLocalHistorySize;

	private JCheckBox _chkAllowPaletteDnD;

	private JCheckBox _chkProjectCompileOnSave;
	private JCheckBox _chkProjectSaveOnExecute;
	private JCheckBox _chkSaveAllOnExecute;
	private JCheckBox _chkProjectSaveOnTrigger;

	private JCheckBox _chkBackup;
	private JCheckBox _chkBackupConfirm;
	private JSpinner _spnBackupCount;

	public CommonPanel() {
		super(UI.LABEL_WHOLE);
		setLayout(new JideBoxLayout(this, JideBoxLayout.Y_AXIS));

		JPanel pnlApp = new JPanel();
		{
			pnlApp.setLayout(new JideBoxLayout(pnlApp, JideBoxLayout.Y_AXIS));
			pnlApp.setBorder(new TitledBorder(UI.LABEL_WHOLE));

			JPanel pnlUI = new JPanel(new FlowLayout(FlowLayout.LEFT));
			{
				JLabel lblUI = new JLabel(UI.LABEL_WORKSPACE_TYPE + " ");
				_rbTDI = new JRadioButton(UI.LABEL_TDI);
				_rbMDI = new JRadioButton(UI.LABEL_MDI);
				ButtonGroup bgUI = new ButtonGroup();
				bgUI.add(_rbTDI);
				bgUI.add(_rbMDI);

				pnlUI.add(lblUI);
				pnlUI.add(_rbTDI);
				pnlUI.add(_rbMDI);
			}
			JLabel lblUIDesc = new JLabel(UI.LABEL_WORKSPACE_DESCRIPTION);

			JLabel lblUndoSize = new JLabel(UI.LABEL_UNDO_SIZE + " ");
			// Starts at 20 within 10 to 50, in steps of 5 (20, 25, 30 and so on). setupProfile
			// replaces this value with the stored one.
			_spnUndoSize = new JSpinner(new SpinnerNumberModel(20, // int value,
					10, // int minimum,
					50, // int maximum,
					5)); // int stepSize
			JPanel pnlUndoSize = new JPanel(new FlowLayout(FlowLayout.LEFT));
			pnlUndoSize.add(lblUndoSize);
			pnlUndoSize.add(_spnUndoSize);

			JLabel lblMessageSize = new JLabel(UI.LABEL_MESSAGE_SIZE + " ");
			// The initial 500 is replaced in setupProfile by the stored value, or by 50 when the
			// key is absent.
			_spnMessageSize = new JSpinner(new SpinnerNumberModel(500, // int
																		// value,
					10, // int minimum,
					1000, // int maximum,
					10)); // int stepSize
			JPanel pnlMessageSize = new JPanel(
					new FlowLayout(FlowLayout.LEFT));
			pnlMessageSize.add(lblMessageSize);
			pnlMessageSize.add(_spnMessageSize);

			_chkTreeSelectByDoubleClick = new JCheckBox(
					UI.LABEL_TREE_SELECT_BY_DOUBLECLICK);

			JLabel lblLocalHistorySize = new JLabel(
					UI.LABEL_LOCALHISTORY_SIZE + " ");
			// The minimum of 0 allows local history to be set to zero entries.
			_spnLocalHistorySize = new JSpinner(new SpinnerNumberModel(10, // int
																				// value,
					0, // int minimum,
					100, // int maximum,
					5)); // int stepSize
			JPanel pnlLocalHistorySize = new JPanel(new FlowLayout(
					FlowLayout.LEFT));
			pnlLocalHistorySize.add(lblLocalHistorySize);
			pnlLocalHistorySize.add(_spnLocalHistorySize);

			// application setup
			JPanel pnlAppSetup = new JPanel(new FlowLayout(FlowLayout.LEFT));
			JButton btnAppSetup = new JButton(
					UI.LABEL_APP_SETTING_EXECUTE);
			btnAppSetup.addActionListener(new ApplicationSetupAction());
			pnlAppSetup.add(btnAppSetup);

			// language setup
			JPanel pnlLangSetup = new JPanel(new FlowLayout(FlowLayout.LEFT));
			// The label shows the locale that is current when the panel is built, and the same
			// entry is handed to the change action.
			ApplicationLocaleController ctrl = ApplicationLocaleController
					.getController();
			LocationEntry lent = ctrl.getLocationEntry();
			JLabel lblCurrentLang = new JLabel(
					UI.LABEL_DISPLAY_LANGUAGE + " [ "
							+ lent.getDisplayName() + " ]");
			JButton btnLangChange = new JButton(
					UI.LABEL_LANGUAGE_CHANGE);
			btnLangChange.addActionListener(new LanguageChangeAction(lent));
			pnlLangSetup.add(lblCurrentLang);
			pnlLangSetup.add(btnLangChange);

			pnlApp.add(pnlUI);
			pnlApp.add(lblUIDesc);
			pnlApp.add(Box.createVerticalStrut(10));
			pnlApp.add(pnlUndoSize);
			pnlApp.add(pnlMessageSize);
			pnlApp.add(_chkTreeSelectByDoubleClick);
			pnlApp.add(pnlLocalHistorySize);
			pnlApp.add(pnlAppSetup);
			pnlApp.add(pnlLangSetup);
		}

		JPanel pnlPalette = new JPanel();
		{
			pnlPalette.setLayout(new BoxLayout(pnlPalette, BoxLayout.Y_AXIS));
			pnlPalette.setBorder(new TitledBorder(UI.LABEL_PALETTE));
			_chkAllowPaletteDnD = new JCheckBox(
					UI.LABEL_ALLOW_PALETTE_DND);

			pnlPalette.add(_chkAllowPaletteDnD);
		}

		JPanel pnlCompile = new JPanel();
		{
			pnlCompile
					.setLayout(new BoxLayout(pnlCompile, BoxLayout.Y_AXIS));
			pnlCompile.setBorder(new TitledBorder(
					UI.LABEL_COMPILE_AND_EXECUTE));

			_chkProjectCompileOnSave = new JCheckBox(
					UI.LABEL_COMPILE_ON_SAVE);
			_chkProjectSaveOnExecute = new JCheckBox(
					UI.LABEL_SAVE_ON_EXECUTE);
			_chkSaveAllOnExecute = new JCheckBox(
					UI.LABEL_SAVE_ALL_ON_EXECUTE);
			_chkProjectSaveOnTrigger = new JCheckBox(
					UI.LABEL_SAVE_ON_TRIGGER);

			pnlCompile.add(_chkProjectCompileOnSave);
			pnlCompile.add(_chkProjectSaveOnExecute);
			pnlCompile.add(_chkSaveAllOnExecute);
			pnlCompile.add(_chkProjectSaveOnTrigger);
		}

		JPanel pnlBackup = new JPanel();
		{
			pnlBackup.setLayout(new JideBoxLayout(pnlBackup, JideBoxLayout.Y_AXIS));
			pnlBackup.setBorder(new TitledBorder(UI.LABEL_BACKUP));

			_chkBackup = new JCheckBox(UI.LABEL_BACKUP_ENABLED);
			_chkBackupConfirm = new JCheckBox(UI.LABEL_BACKUP_CONFIRM);
			
			JLabel lblBackupCount = new JLabel(UI.LABEL_BACKUP_COUNT + " ");
			// The backup count ranges from 1 to 20, starting at 10.
			_spnBackupCount = new JSpinner(new SpinnerNumberModel(10, // int
																			// value,
					1, // int minimum,
					20, // int maximum,
					1)); // int stepSize
			JPanel pnlBackupCount = new JPanel(new FlowLayout(FlowLayout.LEFT));
			pnlBackupCount.add(lblBackupCount);
			pnlBackupCount.add(_spnBackupCount);
			
			JPanel pnlBackupClear = new JPanel(new FlowLayout(FlowLayout.LEFT));
			JButton btnBackupClear = new JButton(UI.LABEL_BACKUP_CLEAR);
			// Clears backups at once, not through collectProfile. The backup manager is cleared
			// only when the confirm dialog returns 0, and the application instance must be a
			// DesignerApp for the cast to succeed.
			btnBackupClear.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// ask for confirmation before clearing all backups
					if(MessageDialog.showConfirm(2285, 0) == 0) {
						((DesignerApp) Application.getInstance()).getBackupManager().clear();
					}
				}
			});
			pnlBackupClear.add(btnBackupClear);
			
			// The confirm and count controls follow the backup checkbox only on user clicks,
			// because setSelected does not fire action events.
			_chkBackup.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					boolean b = _chkBackup.isSelected();
					_chkBackupConfirm.setEnabled(b);
					_spnBackupCount.setEnabled(b);
				}
			});

			// The FIX constraint keeps each row at its preferred size instead of stretching it to
			// fill the panel.
			pnlBackup.add(_chkBackup, JideBoxLayout.FIX);
			pnlBackup.add(_chkBackupConfirm, JideBoxLayout.FIX);
			pnlBackup.add(pnlBackupCount, JideBoxLayout.FIX);
			pnlBackup.add(pnlBackupClear, JideBoxLayout.FIX);
		}

		add(pnlApp, JideBoxLayout.FIX);
		add(pnlPalette, JideBoxLayout.FIX);
		add(pnlCompile, JideBoxLayout.FIX);
		add(pnlBackup, JideBoxLayout.FIX);
	}

	public void setupProfile(UserProfile profile) {
		// A missing key defaults to "tdi". Any stored value other than "tdi" selects MDI.
		if (profile.getString("MainFrame.ui", "tdi").equals("tdi")) {
			_rbTDI.setSelected(true); // tdi
		} else {
			_rbMDI.setSelected(true); // mdi
		}

		// The values are boxed as Integer because these spinner models were built with int
		// arguments. collectProfile relies on this when it casts getValue back to Integer.
		_spnUndoSize.setValue(new Integer(profile.getInt("Undo.bufferSize",
				20)));
		_spnMessageSize.setValue(new Integer(profile.getInt(
				"Message.bufferSize", 50)));
		_chkTreeSelectByDoubleClick.setSelected(profile.getBoolean(
				"TreePane.selectByDoubleClick", false));
		_spnLocalHistorySize.setValue(new Integer(profile.getInt(
				"LocalHistory.size", 10)));

		_chkProjectCompileOnSave.setSelected(profile.getBoolean(
				"Project.compileOnSave", true));
		_chkProjectSaveOnExecute.setSelected(profile.getBoolean(
				"Project.saveOnExecute", true));
		_chkSaveAllOnExecute.setSelected(profile.getBoolean(
				"Project.saveAllOnExecute", false));
		_chkProjectSaveOnTrigger.setSelected(profile.getBoolean(
				"Project.saveOnTrigger", true));

		// Uses the one-argument getBoolean, so the fallback for a missing key is whatever
		// UserProfile supplies, not a default given here.
		_chkAllowPaletteDnD.setSelected(profile
				.getBoolean("Palette.allowDnD"));

		// Backups and backup confirmation default to enabled, and the count defaults to 10 when
		// the keys are absent.
		_chkBackup.setSelected(profile.getBoolean("Backup.enabled", true));
		_chkBackupConfirm.setSelected(profile.getBoolean("Backup.confirm", true));
		_spnBackupCount.setValue(new Integer(profile.getInt("Backup.count", 10)));
	}

	public void collectProfile(UserProfile profile) {
		// Writes every control back under the keys read in setupProfile.
		profile.set("MainFrame.ui", _rbTDI.isSelected() ? "tdi" : "mdi");

		// The cast holds only while the spinner model keeps Integer values, which a model built
		// from int arguments does.
		profile.set("Undo.bufferSize", ((Integer) _spnUndoSize.getValue())
				.intValue());
		profile.set("Message.bufferSize", ((Integer) _spnMessageSize
				.getValue()).intValue());

		profile.set("TreePane.selectByDoubleClick",
				_chkTreeSelectByDoubleClick.isSelected());

		profile.set("LocalHistory.size", ((Integer) _spnLocalHistorySize
				.getValue()).intValue());

		profile.set("Project.compileOnSave", _chkProjectCompileOnSave
				.isSelected());
		profile.set("Project.saveOnExecute", _chkProjectSaveOnExecute
				.isSelected());
		profile.set("Project.saveAllOnExecute", _chkSaveAllOnExecute
				.isSelected());
		profile.set("Project.saveOnTrigger", _chkProjectSaveOnTrigger
				.isSelected());

		profile.set("Palette.allowDnD", _chkAllowPaletteDnD.isSelected());

		// Backup confirmation and count are saved even when backups are disabled and their
		// controls are greyed out.
		profile.set("Backup.enabled", _chkBackup.isSelected());
		profile.set("Backup.confirm", _chkBackupConfirm.isSelected());
		profile.set("Backup.count", ((Integer) _spnBackupCount.getValue()).intValue());
	}
}
