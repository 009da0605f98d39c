/*
 * Dialog with one labelled text field for a queue name and OK and cancel buttons; callers read the
 * result through getInputValues after it closes. createInputPane records each text field with its
 * label in _fields. On OK, actionPerformed checks that every recorded field is filled and stores
 * label-to-text pairs in _values before hiding the dialog, and cancel only hides it.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sqs.plugin;

import com.pelvonia.asteria.util.StringUtil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class InputQueueDialog extends JDialog implements ActionListener {

	/**
	 * Each entry pairs an input field with its label text, which becomes that field's key in the
	 * values map.
	 */
	private List<Map.Entry<JComponent, String>> _fields = new ArrayList<Map.Entry<JComponent, String>>();

	private Context _context;

	/**
	 * Starts as an empty map and is replaced only on a successful OK, so a cancel before any OK
	 * leaves it empty, and a later cancel keeps the earlier result.
	 */
	private Map<String, String> _values = Collections.emptyMap();

	public InputQueueDialog(Dialog owner, String title, boolean model, Context context, Dimension contentSize){
		super(owner, title, model);
		_context = context;
		JPanel panel = new JPanel();
		setContentPane(panel);
		setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		add(createInputPane(context));
		add(createBottomPane(context));

		setSize(new Dimension(300, 90));
		setResizable(false);
		setLocationRelativeTo(owner);
	}//コンストラクタ END

	protected JComponent createBottomPane(Context context) {
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.CENTER));
		JButton ok = new JButton(context.getString(113));
		// The action command is the text from context.getId, which actionPerformed parses as an
		// integer, so the buttons are told apart only if those texts read as 113 and 114.
		ok.setActionCommand(context.getId(113));
		JButton none = new JButton(context.getString(114));
		none.setActionCommand(context.getId(114));
		ok.addActionListener(this);
		none.addActionListener(this);
		panel.add(ok);
		panel.add(none);
		return panel;
	}

	private Component createInputPane(Context context) {
		String key = context.getString(141);
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		JLabel lbl = new JLabel(key);
		JTextField field = new JTextField(null);
		panel.add(Box.createHorizontalStrut(5));
		panel.add(lbl);
		panel.add(Box.createHorizontalStrut(5));
		panel.add(field);
		panel.add(Box.createHorizontalStrut(5));
		_fields.add(new AbstractMap.SimpleEntry<JComponent, String>(field, key));
		
		JPanel parrent = new JPanel();
		parrent.setLayout(new BoxLayout(parrent, BoxLayout.Y_AXIS));
		parrent.add(Box.createVerticalStrut(5));
		parrent.add(panel);
		parrent.add(Box.createVerticalStrut(5));
		return parrent;
	}//createInputPane END

	public Map<String, String> getInputValues() {
		return _values;
	}

	public void actionPerformed(ActionEvent event) {
		int cmd = -1;
		try {
			// A command that is not a number leaves cmd at -1, which matches neither button and
			// does nothing.
			cmd = Integer.parseInt(event.getActionCommand());
		} catch (NumberFormatException e) {
		}

		if (113 == cmd) {
			Map<String, String> values = new HashMap<String, String>();
			if (!_fields.isEmpty()) {
				for (Iterator<Map.Entry<JComponent, String>> it = _fields.iterator(); it
						.hasNext();) {
					Map.Entry<JComponent, String> ent = it.next();
					JComponent cmp = ent.getKey();
					if (cmp instanceof JTextField) {
						String txt = ((JTextField) cmp).getText();
						// An empty field shows an error naming its label and returns; the dialog
						// stays open and _values keeps its old content.
						if (StringUtil.isEmpty(txt)) {
							_context.showErrorMessage(String.format(_context.getString(303), ent.getValue()));
							return;
						}
						values.put(ent.getValue(), txt);
					}
				}
			}
			_values = values;
			setVisible(false);
		} else if (114 == cmd) {
			setVisible(false);
		}
	}
}
