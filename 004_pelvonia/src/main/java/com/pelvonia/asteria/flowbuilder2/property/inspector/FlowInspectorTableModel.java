/*
 * Table model for a property inspector that adds a third, non-editable button column and gives
 * flow properties special rendering and click handling. A FlowProperty is treated as "driven" when
 * it uses a macro, is a mapping, or has a filled link-name property at its replace index. A driven
 * property is drawn by the flow-property renderer, returned as the property object rather than its
 * value, and blocked from inline editing. Clicks in the button column either switch the
 * application to a mapping context or open a macro editor. Macro changes are passed to
 * undoableEditHappened so they join the undo history.
 */
package com.pelvonia.asteria.flowbuilder2.property.inspector;

import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectOrientable;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.macro.MacroEditor;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.property.LinkNameProperty;
import com.pelvonia.asteria.flowbuilder2.property.util.PropertyUtil;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.event.PropertyEditableEvent;
import com.pelvonia.gui.property.inspector.Inspector;
import com.pelvonia.gui.property.inspector.InspectorTableModel;
import com.pelvonia.gui.property.inspector.PropertyEditable;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.table.TableCellRenderer;
import javax.swing.undo.UndoableEdit;

public class FlowInspectorTableModel extends InspectorTableModel {

	/**
	 * Defaults, kept unless the two-argument constructor supplies a non-null replacement.
	 */
	private TableCellRenderer _macroButtonRenderer = new MacroButtonRenderer();
	private TableCellRenderer _fpRenderer = new FlowPropertyRenderer();

	/**
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount() {
		return 3;
	}

	/**
	 * Constructor for FlowInspectorTableModel.
	 */
	public FlowInspectorTableModel() {
		super();
	}

	/**
	 * A null argument keeps the matching default renderer, so callers may override just one of
	 * them.
	 */
	public FlowInspectorTableModel(TableCellRenderer macroRenderer, TableCellRenderer flowpropRenderer) {
		super();
		if (macroRenderer != null) { _macroButtonRenderer = macroRenderer; }
		if (flowpropRenderer != null) { _fpRenderer = flowpropRenderer; }
	}

	/**
	 * @see javax.swing.table.TableModel#getColumnName(int)
	 */
	public String getColumnName(int columnIndex) {
		switch (columnIndex) {
			case 0:
				return UI.LABEL_PROPERTY_NAME;
			case 1:
				return UI.LABEL_VALUE;
		}
		// Column 2, the button column, and any other index get an empty header.
		return "";
	}

	/**
	 * A property is replaced when its replace index is not -1 and the owner's link-name property
	 * at that index holds a non-null value. For example, index 0 with link name "in" gives true,
	 * and a null value gives false. The owner is cast to Function, so a property with an index set
	 * must belong to one.
	 */
	private boolean isPropertyReplaced(FlowProperty prop) {
		if (prop.getReplaceLinkIndex() == -1) {
			return false;
		}
		Function f = (Function) prop.getOwner();
		Property prop2 = f.getLinkNameProperties().getProperty(prop.getReplaceLinkIndex());
		if (prop2 != null && prop2.getValue() != null) return true;
		return false;
	}

	public TableCellRenderer getCellRenderer(int row, int column) {
		if (column == 2) {
			return _macroButtonRenderer;
		}
		if (column == 1) {
			Property prop = getProperty(row);
			if (prop instanceof FlowProperty) {
				FlowProperty fp = (FlowProperty)prop;
				// This same three-part test also appears in isCellEditable and getValueAt. The
				// three must agree, because this renderer receives the FlowProperty object that
				// getValueAt returns.
				if (fp.isUseMacro() || fp.isMapping() || this.isPropertyReplaced(fp)) {
					return _fpRenderer;
				}
			}
		}
		return super.getCellRenderer(row, column);
	}

	public void setPropertyEditable(PropertyEditable v) {
		// The identity check stops mapping setup from running again when the same editable is set
		// a second time.
		if (this.getPropertyEditable() != v) {
			if (v instanceof Component) {
				// Mapping info is prepared before the base model takes the editable.
				PropertyUtil.setupMappingInfo((Component)v);
			}
			super.setPropertyEditable(v);
		}
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// The name and button columns are never edited inline; the button column reacts only
		// through mouseClicked.
		if (columnIndex == 0 || columnIndex == 2) return false;
		PropertyEditable pe = getPropertyEditable();
		if (pe == null || pe.isReadOnly()) return false;
		Property prop = getProperty(rowIndex);
		if (pe instanceof AspectOrientable) {
			AspectOrientable ao = (AspectOrientable)pe;
			// For an aspect-orientable editable with a reference id, only its name property stays
			// editable, compared after getNakedProperty. Any other aspect-orientable type with a
			// reference id gets no editable rows.
			if (ao.getReferenceId() != null) {
				if (pe instanceof Flow) {
					Flow f = (Flow)pe;
					Property np = com.pelvonia.gui.property.PropertyUtil.getNakedProperty(prop);
					if (f.getNameProperty() != np) return false;
				} else if (pe instanceof Component) {
					Component c = (Component)pe;
					Property np = com.pelvonia.gui.property.PropertyUtil.getNakedProperty(prop);
					if (c.getNameProperty() != np) return false;
				} else {
					return false;
				}
			}
		}
		if (prop instanceof FlowProperty) {
			FlowProperty fp = (FlowProperty)prop;
			if (fp.isUseMacro() || fp.isMapping() || this.isPropertyReplaced(fp)) {
				return false;
			}
		}
		// A missing row yields false instead of failing.
		return prop != null && prop.isEditable();
	}

	/**
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int row, int column) {
		if (column == 2) {
			Property prop = getProperty(row);
			// The button column carries the FlowProperty itself so its renderer can inspect it;
			// other properties give null.
			return (prop instanceof FlowProperty) ? prop : null;
		} else if (column == 1) {
			Property prop = getProperty(row);
			if (prop instanceof FlowProperty) {
				FlowProperty fp = (FlowProperty)prop;
				if (fp.isUseMacro() || fp.isMapping() || this.isPropertyReplaced(fp)) {
					return fp;
				}
			}
			if (prop != null) {
				return prop.getValue();
			}
		}
		return super.getValueAt(row, column);
	}

	public void valueChanged(PropertyEditableEvent e) {
		super.valueChanged(e);
		Property prop = e.getProperty();
		// Changing a link name can change isPropertyReplaced for other rows, so the whole table is
		// refreshed rather than one row.
		if (prop instanceof LinkNameProperty) {
			this.fireTableDataChanged();
		}
	}

	public void mouseClicked(MouseEvent e) {
		if (!(e.getSource() instanceof Inspector)) return;
		Inspector table = (Inspector)e.getSource();
		Point p = e.getPoint();
		int colIndex = table.columnAtPoint(p);
		if (colIndex == 2) {
			int rowIndex = table.rowAtPoint(p);
			Property prop = this.getProperty(rowIndex);
			if (prop instanceof FlowProperty) {
				FlowProperty fp = (FlowProperty)prop;
				// Mapping takes precedence: a property that is both a mapping and macro-enabled
				// goes to processMapping.
				if (fp.isMapping()) {
					processMapping(fp);
				} else if (fp.isEnableMacro()) {
					// The macro editor opens read-only when either the table or the editable is
					// read-only.
					boolean bEditable = table.isEditable() && !this.getPropertyEditable().isReadOnly();
					processMacro(fp, bEditable);
				}
			}
		} else {
			super.mouseClicked(e);
		}
	}

	/**
	 * This method requires the editable to be a Component. It walks the links into its default
	 * input connector and, for each upstream component carrying a Mappings attribute, makes that
	 * mapping's context current. With several such sources, the last one wins. Without a connector
	 * or links it does nothing.
	 */
	public void processMapping(FlowProperty prop) {
		Component c = (Component)this.getPropertyEditable();
		Connector con = c.getDefaultInputConnector();
		if (con == null || con.getLinkCount() == 0) return;
		for (int i = 0; i < con.getLinkCount(); i++) {
			Component c2 = (Component)con.getLink(i).getStartConnector().getOwnerObject();
			if (c2 != null) {
				Mappings m = (Mappings)c2.getAttribute(Mappings.KEY);
				if (m != null) {
					Application.getInstance().setCurrentContext(m.getContext());
				}
			}
		}
	}

	public void processMacro(FlowProperty prop, boolean bEditable) {
		// This guards direct callers such as InspectorPane.processMacro, which skip the
		// isEnableMacro check made in mouseClicked.
		if (!prop.isEnableMacro()) return;

		Component c = (Component)this.getPropertyEditable();
		MacroEditor editor = new MacroEditor(
			AppUtil.getCurrentFlow(),
			c,
			UI.LABEL_EDIT_MACRO,
			bEditable
		);
		try {
			String s = prop.getMacro();
			if (s != null) {
				editor.setText(s);
			}
			UIUtil.showWindowFitOntoScreen(editor);
			if (editor.isOk()) {
				s = editor.getText();
				// An empty text becomes null, so clearing the editor removes the macro instead of
				// storing "".
				if (s != null && s.length() == 0) {
					s = null;
				}
				// setMacro returns the undo record, which is forwarded to the model's undo
				// handling.
				UndoableEdit undo = prop.setMacro(s);
				this.undoableEditHappened(undo);
			}
		} finally {
			editor.dispose();
		}
	}
}
