/*
 * Modal dialog that asks for a template name and description, plus three checkboxes for extra
 * content to save. OK stays disabled until the name field has text, and DialogCloser also checks
 * checkName before closing. After the dialog closes the caller reads the results through the
 * getters. Each isSave* getter is true only when the matching constructor flag enabled the
 * checkbox and it is still ticked.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentMetaData;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.util.DialogCloser;
import com.pelvonia.gui.util.TextHandler;
import com.jidesoft.swing.JideBoxLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * 文字出力用テンプレート保存ダイアログ。 ユーザーにテンプレート名を入力させるためのスイングコンポーネントです。
 */
class SaveTemplateDialog extends JDialog {
	private static final long serialVersionUID = 6793044939757870351L;

	private DialogCloser _closer;
	private JCheckBox _chkTestData;
	private JCheckBox _chkLocalVar;
	private JCheckBox _chkFieldDef;
	private JTextField _txtName;
	private JTextArea _txtDesc;

	/**
	 * @param owner
	 * @param c
	 *            対象コンポーネント。
	 */
	public SaveTemplateDialog(JDialog owner, Component c,
			boolean bTestData, boolean bLocalVar, boolean bFieldDef) {
		// Both the title and the checkbox labels come from the component's metadata resources.
		super(owner, c.getMetaData().getResource("11"), true);
		ComponentMetaData meta = (ComponentMetaData) c.getMetaData();

		JPanel pnlName = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pnlName.add(new JLabel(UI.LABEL_NAME + " "));
		_txtName = new JTextField(20);
		// 名前が入力されている場合のみOKボタンを有効にする
		_txtName.getDocument().addDocumentListener(new TextHandler() {
			@Override
			public void textChanged(String text) {
				// Runs on every document change, so clearing the name disables OK again.
				_closer.getOKButton().setEnabled(text != null && text != null
						&& text.length() > 0);
			}
		});
		pnlName.add(_txtName);

		_chkTestData = new JCheckBox(meta
				.getResource("12"), true);
		_chkLocalVar = new JCheckBox(meta
				.getResource("13"), true);
		_chkFieldDef = new JCheckBox(meta
				.getResource("14"), true);

		// Checkboxes start ticked, but a false flag disables them, and a disabled box always
		// reports false from its isSave* getter.
		_chkTestData.setEnabled(bTestData);
		_chkLocalVar.setEnabled(bLocalVar);
		_chkFieldDef.setEnabled(bFieldDef);

		JPanel pnlHead = new JPanel();

		pnlHead.setLayout(new JideBoxLayout(pnlHead,
				1));
		pnlHead.add(pnlName);
		pnlHead.add(_chkTestData);
		pnlHead.add(_chkLocalVar);
		pnlHead.add(_chkFieldDef);

		_txtDesc = new JTextArea();
		_txtDesc.setWrapStyleWord(true);
		_txtDesc.setLineWrap(true);
		_txtDesc.setBorder(new TitledBorder(UI.LABEL_DESCRIPTION));

		_closer = new DialogCloser(this, true, true) {
			private static final long serialVersionUID = -7929845216430355589L;

			// Closing is allowed only when checkName accepts the text; this is a second guard
			// alongside the disabled OK button.
			protected boolean canClose() {
				return checkName();
			}
		};
		// Disabled at first because the name field starts empty and the listener has not fired
		// yet.
		_closer.getOKButton().setEnabled(false);

		// Added without a constraint, so the description area takes the center region of the
		// content pane's BorderLayout.
		getContentPane().add(_txtDesc);
		getContentPane().add(pnlHead, BorderLayout.NORTH);
		getContentPane().add(_closer, BorderLayout.SOUTH);

		setSize(new Dimension(400, 300));
		setLocationRelativeTo(owner);
	}

	/**
	 * Accepts any non-empty text, including whitespace only.
	 */
	private boolean checkName() {
		String name = _txtName.getText();
		if (name == null || name.length() == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * OKで閉じられたか
	 * 
	 * @see com.pelvonia.gui.util.DialogCloser#isOK()
	 */
	public boolean isOK() {
		return _closer.isOK();
	}

	public String getTemplateName() {
		return _txtName.getText();
	}

	public String getDescription() {
		return _txtDesc.getText();
	}

	public boolean isSaveTestData() {
		// Requires both enabled and selected, so a box that starts disabled can never report true.
		return _chkTestData.isEnabled() && _chkTestData.isSelected();
	}

	public boolean isSaveLocalVar() {
		return _chkLocalVar.isEnabled() && _chkLocalVar.isSelected();
	}

	public boolean isSaveFieldDef() {
		return _chkFieldDef.isEnabled() && _chkFieldDef.isSelected();
	}
}
