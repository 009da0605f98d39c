/*
 * Collects a bucket name from the user in a small dialog and hands it back as a map keyed by the
 * field's label text. The constructor builds an input row and a button row, and each text field is
 * registered in _fields together with its label. The create button makes actionPerformed check
 * every registered text field, store the values and hide the dialog. The close button only hides
 * it, so _values keeps its previous content, which starts as an empty map. Callers read
 * getInputValues once the dialog is no longer visible.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.s3.plugin;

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
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class InputBucketDialog extends JDialog implements ActionListener {

	/**
	 * Pairs each input component with its label text; the label is both the key in the result map
	 * and the name shown in the required-field error.
	 */
	private List<Entry<JComponent, String>>	_fields;
	private Context							_context;
	/**
	 * Starts as an immutable empty map and is replaced only by a successful create, so closing the
	 * dialog without creating yields an empty result.
	 */
	private Map<String, String>				_values;

	public InputBucketDialog(
			Dialog parent, String title, boolean modal, Context context, Dimension contentsSize) {

		super(parent, title, modal);

		_fields = new ArrayList<Entry<JComponent, String>>();
		_values = Collections.emptyMap();
		_context = context;

		JPanel panel = new JPanel();
		this.setContentPane(panel);

		setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		add(createInputPane(context));
		add(createBottomPane(context));

		// A fixed 300x140 size is applied after the components are added, and resizing is
		// disabled, so the layout must fit inside it.
		setSize(new Dimension(300, 140));
		setResizable(false);
		this.setLocationRelativeTo(parent);
	}

	protected JComponent createBottomPane(Context context) {
		// init
		JPanel panel = new JPanel();

		panel.setLayout(new FlowLayout(FlowLayout.CENTER));

		JButton ok = new JButton(context.getString(PluginUI.RC_CREATE));
		// The action command is the context's id string; actionPerformed parses it back with
		// Integer.parseInt, so a non-numeric id makes the button do nothing.
		ok.setActionCommand(context.getId(PluginUI.RC_CREATE));
		JButton none = new JButton(context.getString(PluginUI.RC_CLOSE));
		none.setActionCommand(context.getId(PluginUI.RC_CLOSE));

		ok.addActionListener(this);
		none.addActionListener(this);

		panel.add(ok);
		panel.add(none);

		return panel;
	}

	private Component createInputPane(Context context) {

		String key = context.getString(PluginUI.RC_BUCKET_NAME);
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		JLabel lbl = new JLabel(key);
		JTextField field = new JTextField(null);
		panel.add(Box.createHorizontalStrut(5));
		panel.add(lbl);
		panel.add(Box.createHorizontalStrut(5));
		panel.add(field);
		panel.add(Box.createHorizontalStrut(5));
		// Registering the field here is what makes actionPerformed validate and collect it;
		// without this entry the typed name would never reach _values.
		_fields.add(new AbstractMap.SimpleEntry<JComponent, String>(field, key));
		JPanel parrent = new JPanel();
		parrent.setLayout(new BoxLayout(parrent, BoxLayout.Y_AXIS));
		parrent.add(Box.createVerticalStrut(5));
		parrent.add(panel);
		parrent.add(Box.createVerticalStrut(5));
		return parrent;
	}

	public Map<String, String> getInputValues() {
		return _values;
	}

	@Override
	public void actionPerformed(ActionEvent event) {

		// -1 matches no RC constant, so an unparsable command falls through both branches and is
		// ignored.
		int cmd = -1;

		try {
			cmd = Integer.parseInt(event.getActionCommand());
		} catch (NumberFormatException ignored) {
		}

		if (PluginUI.RC_CREATE == cmd) {
			Map<String, String> values = new HashMap<String, String>();

			if (!_fields.isEmpty()) {
				for (Entry<JComponent, String> ent : _fields) {
					JComponent cmp = ent.getKey();

					if (cmp instanceof JTextField) {
						String txt = ((JTextField) cmp).getText();

						// One empty field aborts the whole create: the error names the field,
						// _values stays unchanged and the dialog stays open for correction.
						if (StringUtil.isEmpty(txt)) {
							_context.showErrorMessage(String.format(
									_context.getString(PluginUI.RC_REQUIRED_FIELD),
									ent.getValue()));
							return;
						}

						values.put(ent.getValue(), txt);
					}
				}
			}

			// Assigned only after every field passed, so callers never see a partially filled map.
			_values = values;

			setVisible(false);
		} else if (PluginUI.RC_CLOSE == cmd) {
			setVisible(false);
		}

	}

}
