/*
 * Edits a table cell through a text field with a button beside it, both inside one panel that is
 * handed to the table. Typing keeps _value equal to the text through a document listener. The
 * button, or Ctrl+Enter in the field, runs the subclass's doButtonAction. The inner panel class
 * passes focus requests, unhandled key bindings and the next focusable component on to the text
 * field. As a result, a table that starts editing by a keystroke reaches the field rather than the
 * panel.
 */
package com.pelvonia.swing.table;

import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.editor.PropertyEditor;
import com.pelvonia.gui.util.FontSupport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.EventObject;
import java.util.ResourceBundle;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class ButtonTextCellEditor extends AbstractCellEditor implements PropertyEditor, FontSupport
{
	private int _clickCountToStart = 1;
	protected JTextFieldEx _text;
	private JButton _button;
	private JPanel _panel;
	/**
	 * Holds either the object last passed to setCellEditorValue or the text last typed; it stays a
	 * non-String object until the user edits the text.
	 */
	protected Object _value;
	private JTable _currentTable;
	private Property _prop;

	class JPanelEx extends JPanel
	{
		public JPanelEx(LayoutManager layout)
		{
			super(layout);
		}

		public void requestFocus()
		{
			_text.requestFocus();
		}

		/**
		 * Bindings the panel itself does not handle are retried on the text field, so the key that
		 * started editing lands in the field.
		 */
		protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
		{
			boolean ret = super.processKeyBinding(ks, e, condition, pressed);
			if (!ret)
				ret = _text.processKeyBinding(ks, e, condition, pressed);
			return ret;
		}

		public void setNextFocusableComponent(Component c)
		{
			_text.setNextFocusableComponent(c);
		}
	}

	public ButtonTextCellEditor()
	{
		_value = null;
		_text = new JTextFieldEx();
		_button = new JButton("\u00B7\u00B7\u00B7");
		_panel = new JPanelEx(new BorderLayout());
		_currentTable = null;
		_prop = null;
		_button.setMargin(new Insets(0, 0, 0, 0));
		_button.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { doButtonAction(e); } });
		_text.setBorder(null);
		// Each document change replaces _value with the current text, so an edited value comes
		// back as a String.
		_text.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e) { _value = _text.getText(); }
			public void removeUpdate(DocumentEvent e) { _value = _text.getText(); }
			public void changedUpdate(DocumentEvent e) { _value = _text.getText(); }
		});
		_panel.add(_text, BorderLayout.CENTER);
		_panel.add(_button, BorderLayout.EAST);
		_text.addKeyListener(new KeyAdapter()
		{
			public void keyReleased(KeyEvent e)
			{
				// Ctrl held with Enter clicks the button, so the dialog action can be reached
				// without leaving the field.
				if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_ENTER)
					_button.doClick();
			}
		});
	}

	public Font getFont() { return _text.getFont(); }
	public void setFont(Font f) { _text.setFont(f); }

	public void setProperty(Property prop)
	{
		_prop = prop;
	}

	public Property getProperty()
	{
		return _prop;
	}

	public void setClickCountToStart(int count) { _clickCountToStart = count; }
	public int getClickCountToStart() { return _clickCountToStart; }

	public boolean isCellEditable(EventObject anEvent)
	{
		if (anEvent instanceof MouseEvent)
			return ((MouseEvent) anEvent).getClickCount() >= _clickCountToStart;
		return true;
	}

	protected abstract void doButtonAction(EventObject e);

	public Object getCellEditorValue() { return _value; }
	public String getValueAsString() { return _value == null ? "" : _value.toString(); }
	/**
	 * Text is set before _value because setText fires the document listener, which would otherwise
	 * leave _value as the text instead of the original object; null shows as empty text and stays
	 * null.
	 */
	protected void setCellEditorValue(Object o) { _text.setText(o == null ? "" : o.toString()); _value = o; }

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		_currentTable = table;
		setCellEditorValue(value);
		return _panel;
	}

	/**
	 * The table is refocused after listeners are told editing stopped, so focus does not stay
	 * inside the removed panel.
	 */
	public boolean stopCellEditing()
	{
		boolean ret = super.stopCellEditing();
		if (_currentTable != null)
			_currentTable.requestFocus();
		return ret;
	}

	public void cancelCellEditing()
	{
		super.cancelCellEditing();
		if (_currentTable != null)
			_currentTable.requestFocus();
	}

	// widens processKeyBinding to public so the panel can forward key bindings
	protected static class JTextFieldEx extends JTextField
	{
		public boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
		{
			return super.processKeyBinding(ks, e, condition, pressed);
		}
	}

	public void doClick()
	{
		_button.doClick();
	}

	protected String getDialogTitle()
	{
		Property prop = getProperty();
		if (prop == null) return null;
		ResourceBundle r = ResourceBundle.getBundle("com.pelvonia.gui.resource.Resource");
		return MessageFormat.format(r.getString("PropertyEditor.Title"), prop.getDisplayName());
	}
}
