/*
 * Edits a string property through a modal dialog holding an editable combo box that remembers
 * earlier entries. setup reads the history size and an optional filename. With a filename, a
 * static cache keeps one combo per resolved file, loads it from disk once, and shares it with
 * every editor set up with that file. When the cell's button is pressed, doButtonAction preselects
 * the current value and shows the dialog. On OK it commits the chosen text, records it in the
 * history and writes the history back to the file.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.util.MetaData;
import com.pelvonia.swing.HistoryComboBox;
import com.pelvonia.swing.table.ButtonTextCellEditor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.w3c.dom.Element;

public class HistoryPropertyEditor extends ButtonTextCellEditor
	implements MetaData, Cloneable
{
	/**
	 * Maps each history File to its shared combo box, so the history outlives any single editor
	 * instance.
	 */
	private static Map CACHE = new HashMap();
	
	private static final String
		A_HISTORY = "history",
		A_FILENAME = "filename";
	
	private static HistoryComboBox createComboBox()
	{
		HistoryComboBox cb = new HistoryComboBox();
		
		((JTextField)cb.getEditor().getEditorComponent()).setColumns(40);
		return cb;
	}

	private HistoryComboBox _combo = null;
	private File _file = null;
	
	public HistoryPropertyEditor()
	{
	}

	public void setup(Element el)
	{
		// Default history size, kept when the attribute is absent or not an integer; for example
		// "ten" leaves 8.
		int historyCount = 8;
		if (el.getAttributeNode(A_HISTORY) != null)
		{
			try {
				historyCount = Integer.parseInt(el.getAttribute(A_HISTORY));
			} catch (NumberFormatException e) {}
		}
		String filename = el.getAttribute(A_FILENAME);
		
		// Without a filename the combo belongs to this editor alone, the history attribute is not
		// applied, and nothing is read or saved.
		if (filename.length() == 0)
		{
			_combo = createComboBox();
		}
		else
		{
			_file = new File(PluginUtil.getUserDir(), filename);
			// On a cache hit the combo is already loaded, so the history count and file are read
			// only for the first editor using that file.
			_combo = (HistoryComboBox)CACHE.get(_file);
			if (_combo == null)
			{
				_combo = createComboBox();
				_combo.setHistoryCount(historyCount);
				if (_file.exists())
				{
					try { _combo.loadFromFile(_file); }
					catch (IOException e) {}
				}
				CACHE.put(_file, _combo);
			}
		}
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
	
	protected void doButtonAction(EventObject e)
	{
		String value = getProperty().getValueAsString();
		// Selecting the current value first makes the dialog open showing it.
		_combo.setSelectedItem(value);
		
		Frame owner = PluginUtil.getApplicationFrame();
		String title = getDialogTitle();
		MyDialog dlg = new MyDialog(owner, title);
		
		try {
			dlg.setLocationRelativeTo(owner);
			dlg.setVisible(true);
			if (dlg.isOK())
			{
				value = (String)_combo.getSelectedItem();
				// The history is updated before saving, so the file receives the value just
				// confirmed.
				_combo.updateHistory();
				
				setCellEditorValue(value);
				stopCellEditing();
				
				if (_file != null)
					_combo.saveToFile(_file);
			}
			else
			{
				cancelCellEditing();
			}
		} catch(IOException ex) {
			ex.printStackTrace();
		} finally {
			// Disposing in finally releases the dialog even when saving throws.
			dlg.dispose();
		}
	}
	
	
	private class MyDialog extends JDialog
	{
		private boolean _bOK = false;

		public MyDialog(Frame owner, String title)
		{
			super(owner, title, true);
			
			JButton btnOK = new JButton(UI.OK);
			JButton btnCancel = new JButton(UI.CANCEL);

			Action closeAction = new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)
				{
					// OK, Cancel and the Escape binding all use this action, and only a press of
					// the OK button sets the flag, so Escape and Cancel both report not-OK.
					_bOK = (e.getSource() == btnOK);
					setVisible(false);
				}
			};
			btnOK.addActionListener(closeAction);
			btnCancel.addActionListener(closeAction);
			
			JPanel panel = new JPanel(new FlowLayout());
			panel.add(btnOK);
			panel.add(btnCancel);

			// Swing gives a component one parent at a time, so adding the shared combo moves it
			// into this dialog, where it fills BorderLayout's default center slot.
			getContentPane().add(_combo);
			getContentPane().add(panel, BorderLayout.SOUTH);
			
			// Pressing Enter in the combo's editor therefore confirms with OK.
			getRootPane().setDefaultButton(btnOK);
			
			InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");

			ActionMap amap = getRootPane().getActionMap();
			amap.put("Close", closeAction);

			setResizable(false);
			pack();
		}
		
		public boolean isOK()
		{
			return _bOK;
		}
	}
}
