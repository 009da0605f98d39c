/*
 * Table cell editor for a stream-type property that pairs a combo box of choice items with a
 * button that runs a copy or refer aspect action on the property's stream definition. Each time a
 * cell is edited, getTableCellEditorComponent records the table and refills the single reused
 * inner component from the property's ChoiceItemProvider. Choosing a combo item or pressing the
 * button ends editing, and stopping or cancelling then returns focus to the recorded table. The
 * combo shows display names, and getCellEditorValue maps a chosen string back to the real object
 * through the same display-name provider.
 */
package com.pelvonia.asteria.flowbuilder2.property.editor;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectAction;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectUtil;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamEditor;
import com.pelvonia.asteria.flowbuilder2.stream.StreamPane;
import com.pelvonia.asteria.flowbuilder2.stream.StreamTypeProperty;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldTableModel;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.editor.PropertyEditor;
import com.pelvonia.gui.property.provider.ChoiceItemProvider;
import com.pelvonia.gui.util.DisplayNameProvider;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SpringLayout;

public class StreamTypePropertyEditor
	extends AbstractCellEditor
	implements PropertyEditor {
	private Property prop;
	private EditorComponent editorComponent;
	/**
	 * Mouse clicks needed before isCellEditable lets editing start; 1 starts on a single click.
	 */
	private int clickCountToStart = 1;
	/**
	 * Table from the most recent getTableCellEditorComponent call; while it is null, stop and
	 * cancel skip the focus request.
	 */
	private JTable _currentTable = null;

	public StreamTypePropertyEditor() {
		editorComponent = new EditorComponent();
	}

	public void setClickCountToStart(int count) {
		clickCountToStart = count;
	}

	public int getClickCountToStart() {
		return clickCountToStart;
	}

	public Object getCellEditorValue() {
		return editorComponent.getCellEditorValue();
	}

	public void setProperty(Property prop) {
		this.prop = prop;
	}

	public Property getProperty() {
		return prop;
	}

	/**
	 * Returns null when no property is set or it is another type; prepareComponents and the button
	 * action then do nothing.
	 */
	public StreamTypeProperty getStreamTypeProperty() {
		if (prop instanceof StreamTypeProperty) {
			return (StreamTypeProperty) prop;
		}
		return null;
	}

	public Component getTableCellEditorComponent(
		JTable table,
		Object value,
		boolean isSelected,
		int row,
		int column) {
		_currentTable = table;
		// The same component serves every cell, so it must be refilled with this cell's choices
		// before it is returned.
		editorComponent.prepareComponents(value);
		return editorComponent;
	}

	public boolean isCellEditable(EventObject anEvent) {
		if (anEvent instanceof MouseEvent) {
			// With clickCountToStart set to 2, a single click (count 1) gives false and a double
			// click gives true; non-mouse events always start editing.
			return ((MouseEvent) anEvent).getClickCount() >= clickCountToStart;
		}
		return true;
	}

	public boolean stopCellEditing() {
		// The inner stopCellEditing commits any typed text, fires the stop event and always
		// returns true.
		boolean ret = editorComponent.stopCellEditing();
		if (_currentTable != null) {
			_currentTable.requestFocus();
		}
		return ret;
	}

	public void cancelCellEditing() {
		editorComponent.cancelCellEditing();
		if (_currentTable != null) {
			_currentTable.requestFocus();
		}
	}

	/**
	 * Combo box of stream types with a button for copying or referring the stream definition.
	 */
	protected class EditorComponent
		extends JComponent
		implements ActionListener, ItemListener {
		private JComboBox comboBox;
		private JButton button;

		public EditorComponent() {
			SpringLayout layout = new SpringLayout();
			this.setLayout(layout);
			comboBox = new JComboBox();
			Icon icon = IconConstants.getImageIcon("stream16.png");
			button = new JButton(icon);

			button.setPreferredSize(
				new Dimension(icon.getIconWidth(), icon.getIconHeight()));
			button.setSize(button.getPreferredSize());
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						StreamTypeProperty stp =
							getStreamTypeProperty();
						if (stp != null) {
							StreamDefinition sd =
								stp.getStreamDefinition();
							// Mode 1 runs CopyAction and mode 2 runs ReferAction; any other mode
							// runs nothing, but editing still stops.
							int mode = AspectUtil.operationMode(sd);
							if (mode == 1) {
								new AspectAction.CopyAction(sd)
									.actionPerformed(
									e);
							} else if (
								mode == 2) {
								new AspectAction.ReferAction(sd)
									.actionPerformed(
									e);
							}
						}
					} finally {
						// Sits in finally so editing ends even when the aspect action throws.
						StreamTypePropertyEditor.this.stopCellEditing();
					}
				}
			});

			// Every combo action ends editing at once, so picking an item commits it without a
			// further key press.
			comboBox.addActionListener(this);
			// Swing look-and-feels read this client property to treat the combo as a table cell
			// editor, which changes how it handles keys and focus.
			comboBox.putClientProperty(
				"JComboBox.isTableCellEditor",
				Boolean.TRUE);
			// The button is pinned to the right edge and the combo runs from the left edge to the
			// button, so the combo takes all remaining width.
			layout.putConstraint("East", button, 0, "East", this);
			layout.putConstraint("West", comboBox, 0, "West", this);
			layout.putConstraint("East", comboBox, 0, "West", button);

			add(comboBox);
			add(button);
		}

		public Object getCellEditorValue() {
			// The combo holds display names, so a String selection is turned back into its real
			// object; non-string selections, or those without a display-name provider, are
			// returned as they are.
			Object o = comboBox.getSelectedItem();
			ChoiceItemProvider cip =
				(ChoiceItemProvider) getProperty().getAdapter(
					ChoiceItemProvider.class);
			if (cip != null && o instanceof String) {
				DisplayNameProvider dnp =
					cip.getChoiceItemDisplayNameProvider();
				if (dnp != null) {
					o = dnp.getRealObject((String) o);
				}
			}
			return o;
		}

		public void prepareComponents(Object value) {
			StreamTypeProperty property = getStreamTypeProperty();
			if (property == null)
				return;

			ChoiceItemProvider cip =
				(ChoiceItemProvider) property.getAdapter(
					ChoiceItemProvider.class);

			// Clears the previous cell's items before the refill.
			comboBox.removeAllItems();

			boolean bEditable = false;
			DisplayNameProvider dnp = null;

			if (cip != null) {
				dnp = cip.getChoiceItemDisplayNameProvider();

				Object[] items = cip.getChoiceItems();
				if (items != null) {
					for (int i = 0; i < items.length; i++) {
						Object o = items[i];
						if (dnp != null) {
							o = dnp.getDisplayName(o);
						}
						comboBox.addItem(o);
					}
				}
				// Free text is allowed only when the provider is not choice-only; with no provider
				// the combo stays non-editable.
				bEditable = !cip.isChoiceOnly();
			}
			// The value is converted to its display name so that it matches one of the
			// display-name items added above.
			comboBox.setSelectedItem(dnp == null ? value : dnp.getDisplayName(value));
			comboBox.setEditable(bEditable);

			// From here bEditable is reused for the button state, computed against the stream
			// editor selected in the application's stream pane.
			DesignerApp app = (DesignerApp) Application.getInstance();
			StreamPane spane = app.getStreamPane();
			StreamEditor editor = (StreamEditor) spane.getSelectedComponent();
			StreamDefinition sd = property.getStreamDefinition();
			// Mode 0 leaves the button disabled; the button action only acts on modes 1 and 2.
			bEditable =
				AspectUtil.operationMode(sd)
					!= 0;
			FieldTableModel model = editor.getFieldTableModel();
			if (model != null) {
				// With a field table model, the button also needs a writable stream definition, an
				// editable model and a field definition without a name lock; without a model only
				// the mode decides.
				bEditable
					= !sd.isReadOnly()
					&& bEditable
					&& model.isEditable()
					&& !model.getFieldDefinition().isNameLock();
			}
			button.setEnabled(bEditable);
		}

		public void actionPerformed(ActionEvent e) {
			StreamTypePropertyEditor.this.stopCellEditing();
		}

		public void itemStateChanged(ItemEvent e) {
			StreamTypePropertyEditor.this.stopCellEditing();
		}

		public boolean stopCellEditing() {
			// Text typed into an editable combo is not yet the selected item; this synthetic event
			// from the combo's editor pushes it into the selection before the value is read.
			if (comboBox.isEditable()) {
				comboBox.actionPerformed(
					new ActionEvent(comboBox.getEditor(), 0, ""));
			}
			// Listeners such as the table read getCellEditorValue after this event.
			fireEditingStopped();
			return true;
		}

		public void cancelCellEditing() {
			fireEditingCanceled();
		}
	}
}
