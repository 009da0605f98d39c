package com.pelvonia.asteria.flowbuilder2.menu.tool;

import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Asks, in a modal dialog, which of two setup parts to initialise and reports the answer as bit
 * flags. Because the constructor calls setVisible(true) on a modal dialog, it returns only after
 * OK or Cancel hides it, so getSetupStatus() can be read right after construction. The component
 * option starts checked and the configuration option unchecked.
 */
class SetupConfirmDialog extends JDialog implements ActionListener
{
	/**
	 * The flags combine by bitwise OR: both boxes checked gives 0x03, only the configuration box
	 * 0x02.
	 */
	protected static final int SETUP_CANCELED = 0x00;
	protected static final int SETUP_COMPONENT = 0x01;
	protected static final int SETUP_CONFIG = 0x02;

	private JCheckBox _cmpCheck;
	private JCheckBox _cfgCheck;
	private JButton _okButton;

	/**
	 * Stays SETUP_CANCELED unless OK is pressed; closing the window or pressing Cancel never
	 * changes it.
	 */
	private int _setupStatus = SETUP_CANCELED;

	/**
	 * インスタンスを生成します。
	 */
	public SetupConfirmDialog(Frame owner)
	{
		super(owner, UI.LABEL_APP_SETTING_EXECUTE, true);

		BorderLayout contentLayout = new BorderLayout();
		getContentPane().setLayout(contentLayout);

		JPanel panel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		panel.setLayout(layout);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(4,4,4,4);
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;

		JLabel select = new JLabel(UI.LABEL_SELECT_INIT_PARTS);
		layout.setConstraints(select, gbc);

		JCheckBox cmp = new JCheckBox(UI.LABEL_APP_INIT_COMPONENT, true);
		cmp.setActionCommand(UI.LABEL_APP_INIT_COMPONENT);
		cmp.addActionListener(this);
		_cmpCheck = cmp;
		gbc.gridy++;
		// The wider right inset is set before both check boxes and reset to 4 px for the warning
		// label below them.
		gbc.insets = new Insets(4, 4, 4, 24);
		layout.setConstraints(cmp, gbc);

		JCheckBox cfg = new JCheckBox(UI.LABEL_APP_INIT_CONFIG, false);
		cfg.setActionCommand(UI.LABEL_APP_INIT_CONFIG);
		cfg.addActionListener(this);
		_cfgCheck = cfg;
		gbc.gridy++;
		layout.setConstraints(cfg, gbc);

		JLabel lbl = new JLabel(UI.LABEL_CAUTION + "  " + UI.LABEL_APP_SETTING_CONFIRM);
		lbl.setForeground(Color.RED.brighter());
		gbc.insets = new Insets(4,4,4,4);
		gbc.gridy++;
		layout.setConstraints(lbl, gbc);

		panel.add(select);
		panel.add(cmp);
		panel.add(cfg);
		panel.add(lbl);

		JPanel buttons = new JPanel();
		buttons.setLayout(new FlowLayout(FlowLayout.CENTER));
		JButton ok = new JButton(UI.OK);
		ok.setActionCommand(UI.OK);
		ok.addActionListener(this);
		_okButton = ok;

		JButton cancel = new JButton(UI.CANCEL);
		cancel.setActionCommand(UI.CANCEL);
		cancel.addActionListener(this);

		buttons.add(ok);
		buttons.add(cancel);

		getContentPane().add(panel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);

		setSize(200,180);
		setLocationRelativeTo(owner);
		// This call blocks until the dialog is hidden, so any code after it runs only once the
		// user has answered.
		setVisible(true);
		setResizable(false);
	}

	/**
	 * アクションが実行されます。
	 * 
	 * @param event 発生したイベント
	 */
	@Override
	public void actionPerformed(ActionEvent event)
	{
		if(UI.OK.equals(event.getActionCommand()))
		{
			// The checkbox states are read only when OK is pressed; OK with both boxes cleared
			// yields 0, the same value as a cancel.
			int value = SETUP_CANCELED;
			if(_cmpCheck.isSelected())
				value |= SETUP_COMPONENT;
			if(_cfgCheck.isSelected())
				value |= SETUP_CONFIG;

			_setupStatus = value;
			setVisible(false);
		}
		else if(UI.CANCEL.equals(event.getActionCommand()))
		{
			setVisible(false);
		}
	}

	/**
	 * セットアップ処理のステータスを取得します。
	 * 
	 * @return セットアップのステータス
	 */
	public int getSetupStatus()
	{
		return _setupStatus;
	}
}
