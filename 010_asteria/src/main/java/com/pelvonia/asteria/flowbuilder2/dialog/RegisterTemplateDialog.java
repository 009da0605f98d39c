/*
 * Modal dialog that collects a category (holder), a template name, a description and, when opened
 * on a FormulaFile, a default flag. Callers construct it, may call setup to prefill the fields,
 * show it, then read isOK and the getters. The constructor used decides the behaviour: the
 * FormulaFile variant adds the default checkbox and asks for confirmation before accepting a
 * category and name pair already present in the file.
 */
package com.pelvonia.asteria.flowbuilder2.dialog;

import com.pelvonia.asteria.flowbuilder2.flow.creator.CreatorHolder;
import com.pelvonia.asteria.flowbuilder2.formula.FormulaFile;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.util.SpringLayoutUtil;
import com.pelvonia.gui.util.TextHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.border.TitledBorder;

public class RegisterTemplateDialog extends JDialog
{
	private JComboBox			_cmbHolder;
	private JTextField		_txtName;
	private JTextArea			_txtDesc;
	private JCheckBox			_chkDefault;

	/**
	 * Set only by the FormulaFile constructor; when non-null, OK checks the file for an existing
	 * target before closing.
	 */
	private FormulaFile		_file = null;


	/**
	 * Becomes true only through the OK button; Cancel and Escape leave it false, so isOK reports
	 * whether the user confirmed.
	 */
	private boolean			_bOK = false;

	public RegisterTemplateDialog(JFrame parent, List<CreatorHolder> holders)
	{
		super(parent, UI.LABEL_REGISTER_TEMPLATE, true);

		// Only the holder names are copied into the combo; the CreatorHolder objects themselves
		// are not kept.
		String[] strs = new String[holders.size()];
		for (int i = 0; i < holders.size(); ++i)
		{
			strs[i] = holders.get(i).getName();
		}
		init(parent, strs, false);
	}

	public RegisterTemplateDialog(JFrame parent, FormulaFile file)
	{
		super(parent, UI.LABEL_REGISTER_TEMPLATE, true);
		init(parent, file.getHolderNames(), true);

		// Assigned after init, which works because the OK listener reads _file only when it is
		// clicked.
		_file = file;
	}

	private void init(JFrame parent, String[] holders, boolean bDefault)
	{
		JPanel pnlFoot = new JPanel();

		final JButton btnOK = new JButton(UI.OK);
		getRootPane().setDefaultButton(btnOK);
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				if (_file != null)
				{
					String holder = getHolderName();
					String name = getName();

					// A non-null target means this category and name pair already exists; a
					// confirm result of 1 returns early and keeps the dialog open for editing.
					if (_file.getTarget(holder, name) != null)
					{
						int n = MessageDialog.showConfirm(1018, holder, name, 0);
						if (n == 1)
							return;
					}
				}

				_bOK = true;
				setVisible(false);
			}
		});
		// Starts disabled; the name listener below enables it once the name is non-empty, so an
		// empty name can never be confirmed.
		btnOK.setEnabled(false);

		Action acClose = new AbstractAction() {
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
			}
		};
		JButton btnCancel = new JButton(UI.CANCEL);
		btnCancel.addActionListener(acClose);

		pnlFoot.add(btnOK);
		pnlFoot.add(btnCancel);

		getContentPane().add(pnlFoot, BorderLayout.SOUTH);

		JPanel pnlMain = new JPanel(new BorderLayout());

		SpringLayout layout = new SpringLayout();
		JPanel pnlHead = new JPanel(layout);

		JLabel lblHolder = new JLabel(UI.LABEL_CATEGORY + " ");
		_cmbHolder = new JComboBox();
		for (int i = 0; i < holders.length; ++i)
		{
			_cmbHolder.addItem(holders[i]);
		}
		// Editable so that a new category can be typed; getHolderName then returns the typed text.
		_cmbHolder.setEditable(true);

		JLabel lblName = new JLabel(UI.LABEL_NAME + " ");
		_txtName = new JTextField(20);
		_txtName.getDocument().addDocumentListener(new TextHandler() {

			public void textChanged(String s)
			{
				btnOK.setEnabled(s != null && s.length() > 0);
			}
		});

		// Both labels get the wider of the two widths, so the combo box and the text field start
		// at the same x position.
		int maxWidth = Math.max(lblHolder.getPreferredSize().width, lblName.getPreferredSize().width);
		lblHolder.setPreferredSize(new Dimension(maxWidth, lblName.getPreferredSize().height));
		lblName.setPreferredSize(new Dimension(maxWidth, lblHolder.getPreferredSize().height));

		pnlHead.add(lblHolder);
		pnlHead.add(_cmbHolder);
		pnlHead.add(lblName);
		pnlHead.add(_txtName);

		SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, pnlHead, new Component[] { lblHolder, _cmbHolder }, 10, 10, 5);
		SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, _cmbHolder, new Component[] { lblName, _txtName }, 10, 10, 5);

		// Ties the panel's right edge to the text field plus 10 pixels, and the SOUTH constraints
		// below tie its bottom to the last row, so pack can derive the panel's size from its
		// children.
		layout.putConstraint(SpringLayout.EAST, pnlHead, 10, SpringLayout.EAST, _txtName);

		if (bDefault)
		{
			_chkDefault = new JCheckBox(UI.LABEL_AS_DEFAULT);
			pnlHead.add(_chkDefault);

			SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, _txtName, new Component[] { _chkDefault }, 10, 10, 5);

			layout.putConstraint(SpringLayout.SOUTH, pnlHead, 10, SpringLayout.SOUTH, _chkDefault);
		}
		else
		{
			layout.putConstraint(SpringLayout.SOUTH, pnlHead, 10, SpringLayout.SOUTH, _txtName);
		}
			

		_txtDesc = new JTextArea(5, 15);
		_txtDesc.setWrapStyleWord(true);
		_txtDesc.setLineWrap(true);
		_txtDesc.setBorder(new TitledBorder(UI.LABEL_DESCRIPTION));

		pnlMain.add(pnlHead, BorderLayout.NORTH);
		pnlMain.add(_txtDesc, BorderLayout.CENTER);

		getContentPane().add(pnlMain);

		InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// Escape runs the same close action as Cancel, hiding the dialog without setting _bOK.
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
		ActionMap amap = getRootPane().getActionMap();
		amap.put("Close", acClose);

		pack();
		setLocationRelativeTo(parent);
	}

	public boolean isOK()
	{
		return _bOK;
	}

	public String getHolderName()
	{
		return (String) _cmbHolder.getSelectedItem();
	}

	/**
	 * Overrides Component.getName, so it returns the typed template name rather than the component
	 * name.
	 */
	public String getName()
	{
		return _txtName.getText();
	}

	public String getDescription()
	{
		return _txtDesc.getText();
	}

	public boolean isDefault()
	{
		// Always false for the holder-list constructor, where the checkbox is never created.
		return _chkDefault != null && _chkDefault.isSelected();
	}

	public void setup(String holder, String name, String desc)
	{
		_cmbHolder.setSelectedItem(holder);
		// Setting the name text fires the document listener, so a non-empty name enables OK.
		_txtName.setText(name);
		_txtDesc.setText(desc);
	}
}
