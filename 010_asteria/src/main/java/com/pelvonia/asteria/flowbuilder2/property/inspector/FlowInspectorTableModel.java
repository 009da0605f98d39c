/*
 * Supplies the property-inspector table for flow objects, with three columns: the property name,
 * its value, and a button cell for macros or mappings. A value cell whose FlowProperty uses a
 * macro, has a mapping, or is replaced by a link is reported as read-only. For such a cell
 * getValueAt returns the property object itself, so getCellRenderer hands it to the flow-property
 * renderer, which prints the macro, mapping or link name instead of the raw value. When a
 * Component becomes the edited object, each upstream component's mapper controller supplies
 * mapping strings for its properties. Clicks in the third column open the mapping context or a
 * macro editor, and the editor's result is recorded as an undoable edit.
 */
package com.pelvonia.asteria.flowbuilder2.property.inspector;

import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectOrientable;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMapperController;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.macro.MacroEditor;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingHolder;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItem;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.property.LinkNameProperty;
import com.pelvonia.asteria.flowbuilder2.property.PropertyGroup;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.event.PropertyEditableEvent;
import com.pelvonia.gui.property.inspector.Inspector;
import com.pelvonia.gui.property.inspector.InspectorTableModel;
import com.pelvonia.gui.property.inspector.PropertyEditable;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Iterator;

import javax.swing.table.TableCellRenderer;
import javax.swing.undo.UndoableEdit;

public class FlowInspectorTableModel extends InspectorTableModel
{
	/**
	 * Default renderer for column 2; the constructor replaces it when given a non-null one.
	 */
	private TableCellRenderer _macroButtonRenderer = new MacroButtonRenderer();

	/**
	 * Default renderer for value cells of mapped, macro or link-replaced properties; it can also
	 * be replaced through the constructor.
	 */
	private TableCellRenderer _fpRenderer = new FlowPropertyRenderer();
	
	/**
	 * table header의 name에 대한 명칭을 반환하는 함수<br>
	 * 
	 */
	public String getColumnName(int columnIndex)
	{
		// Only the name and value columns get a header label; the button column (index 2) and any
		// other index get an empty string.
		switch (columnIndex) {
		case 0:		return UI.LABEL_PROPERTY_NAME;
		case 1:		return UI.LABEL_VALUE;
		default:	return "";
		}
	}

	public FlowInspectorTableModel()
	{
	}
	
	/**
	 * A null argument keeps the matching default renderer, so callers can override just one of the
	 * two.
	 */
	public FlowInspectorTableModel(TableCellRenderer macroRenderer,
			TableCellRenderer flowpropRenderer)
	{
		if (macroRenderer != null)	_macroButtonRenderer = macroRenderer;
		if (flowpropRenderer != null)	_fpRenderer = flowpropRenderer;
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount()
	{
		// Column 0 is the name, 1 the value, 2 the macro/mapping button cell.
		return 3;
	}

	/**
	 * A link stands in for the property when getReplaceLinkIndex names a link slot (-1 means none)
	 * and the owning Function's link-name property at that slot holds a value. The owner is cast
	 * to Function, so a property with a slot index must belong to a Function.
	 */
	private boolean isPropertyReplaced(FlowProperty prop)
	{
		if (prop.getReplaceLinkIndex() == -1)	return false;
		Function f = (Function) prop.getOwner();
		Property prop2 = f.getLinkNameProperties().getProperty(prop.getReplaceLinkIndex());
		return prop2 != null && prop2.getValue() != null;
	}

	public TableCellRenderer getCellRenderer(int row, int column)
	{
		if (column == 2)	return _macroButtonRenderer;
		
		if (column == 1)
		{
			Property prop = getProperty(row);
			if (prop instanceof FlowProperty)
			{
				FlowProperty fp = (FlowProperty) prop;
				// The same three-way test appears in isCellEditable and getValueAt; this renderer
				// receives the FlowProperty object that getValueAt returns for these rows, so the
				// three tests must stay in step.
				if (fp.isUseMacro() || fp.isMapping() || isPropertyReplaced(fp))
					return _fpRenderer;
			}
		}
		
		return super.getCellRenderer(row, column);
	}

	public void setPropertyEditable(PropertyEditable v)
	{
		// Setting the same object again does nothing, so mapping strings are rebuilt only when the
		// edited object changes.
		if (getPropertyEditable() != v)
		{
			// Mapping strings are filled in before the base class takes the new object, so they
			// are already present once the base model holds it.
			if (v instanceof Component)
				setupMappingInfo((Component)v);
			super.setPropertyEditable(v);
		}
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#isCellEditable(int, int)
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		// The name and button columns are never edited in place; the button column reacts to
		// clicks in mouseClicked instead.
		if (columnIndex == 0 || columnIndex == 2)	return false;

		PropertyEditable pe = getPropertyEditable();
		if (pe == null || pe.isReadOnly())	return false;
 
		Property prop = getProperty(rowIndex);
		
		// If Aspect Referenced, don't editable
		if (pe instanceof AspectOrientable)
		{
			AspectOrientable ao = (AspectOrientable) pe;
			// An object that refers to an aspect keeps only its name editable. The row's property
			// is unwrapped with getNakedProperty and compared by identity with the Flow's or
			// Component's name property. Any other AspectOrientable type has no editable rows at
			// all.
			if (ao.getReferenceId() != null)
			{
				if (pe instanceof Flow)
				{
					Flow f = (Flow) pe;
					Property np = PropertyUtil.getNakedProperty(prop);
					if (f.getNameProperty() != np)
						return false;
				}
				else if (pe instanceof Component)
				{
					Component c = (Component) pe;
					Property np = PropertyUtil.getNakedProperty(prop);
					if (c.getNameProperty() != np)	return false;
				}
				else
					return false;
			}
		}

		// Mapped, don't editable
		if (prop instanceof FlowProperty)
		{
			FlowProperty fp = (FlowProperty) prop;
			// Macro and link-replaced values are locked as well, since the text shown for them is
			// not the stored value.
			if (fp.isUseMacro() || fp.isMapping() || isPropertyReplaced(fp))
				return false;
		}
		
		// A null property counts as not editable.
		return prop != null && prop.isEditable(); 
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int row, int column)
	{
		if (column == 2)
		{
			Property prop = getProperty(row);
			// The button cell carries the FlowProperty itself so the renderer for this column
			// receives the property; other property types yield null.
			return prop instanceof FlowProperty ? prop : null;
		}

		if (column == 1)
		{
			// Mapped
			Property prop = getProperty(row);
			if (prop instanceof FlowProperty)
			{
				FlowProperty fp = (FlowProperty) prop;
				// For these rows the property object is returned instead of its value;
				// FlowPropertyRenderer turns it into the mapping, macro or link text.
				if (fp.isUseMacro() || fp.isMapping() || isPropertyReplaced(fp))
					return fp;
			}
			if (prop != null)
				return prop.getValue();
		}

		// Column 0, and value cells without a property, fall through to the base model.
		return super.getValueAt(row, column);
	}
	
	public void valueChanged(PropertyEditableEvent e)
	{
		super.valueChanged(e);
		Property prop = e.getProperty();
		// A change to a link-name property can change which properties isPropertyReplaced reports,
		// so every row is refreshed, not only the edited one.
		if (prop instanceof LinkNameProperty)
			fireTableDataChanged();
	}

	public void mouseClicked(MouseEvent e)
	{
		// Only clicks on an Inspector table are handled here.
		if (!(e.getSource() instanceof Inspector))
			return;
			
		Inspector table = (Inspector) e.getSource();
		Point p = e.getPoint();

		int colIndex = table.columnAtPoint(p);

		if (colIndex == 2)
		{
			int rowIndex = table.rowAtPoint(p);
			Property prop = getProperty(rowIndex);
			if (prop instanceof FlowProperty)
			{
				FlowProperty fp = (FlowProperty) prop;
				// A mapping takes precedence: a property that has a mapping and also allows macros
				// opens the mapping, not the macro editor.
				if (fp.isMapping())
				{
					processMapping(fp);
				}
				else if (fp.isEnableMacro())
				{
					// The macro editor opens read-only when the table is not editable or the
					// edited object is read-only.
					boolean bEditable = table.isEditable() &&
						!getPropertyEditable().isReadOnly();
					processMacro(fp, bEditable);
				}
			}
		}
		else
		{
			super.mouseClicked(e);
		}
	}

	/**
	 * Switches the application to the mapping context of the upstream components linked into the
	 * edited component's default input. Each linked source with a Mappings attribute sets the
	 * current context in turn, so with several such sources the last one in link order ends up
	 * current. The edited object must be a Component, since it is cast.
	 */
	public void processMapping(FlowProperty prop)
	{
		Component c = (Component) getPropertyEditable();
		Connector con = c.getDefaultInputConnector();
		if (con == null || con.getLinkCount() == 0)
			return;

		for (int i = 0; i < con.getLinkCount(); i++)
		{
			Component c2 = (Component) con.getLink(i).getStartConnector().getOwnerObject();
			if (c2 == null)	continue;

			Mappings m = (Mappings) c2.getAttribute(Mappings.KEY);
			if (m != null)
				Application.getInstance().setCurrentContext(m.getContext());
		}
	}

	/**
	 * Opens a MacroEditor on the current flow for the edited Component, loaded with the property's
	 * current macro. The text is written back only when isOk reports true after setVisible
	 * returns. An empty text is stored as null, so clearing the editor removes the macro. The edit
	 * returned by setMacro goes to undoableEditHappened, and the finally block disposes the editor
	 * even if a step throws.
	 */
	public void processMacro(FlowProperty prop, boolean bEditable)
	{
		if (!prop.isEnableMacro())	return;

		Component c = (Component) getPropertyEditable();
		MacroEditor editor = new MacroEditor(AppUtil.getCurrentFlow(), c,
			UI.LABEL_EDIT_MACRO, bEditable);

		try {
			String s = prop.getMacro();
			if (s != null)	editor.setText(s);
	
			editor.setVisible(true);
			if (editor.isOk())
			{
				s = editor.getText();
				if (s != null && s.length() == 0)	s = null;
				UndoableEdit undo = prop.setMacro(s);
				undoableEditHappened(undo);
			}
		}	
		finally
		{
			editor.dispose();
		}
	}
	
	/**
	 * Clears the mapping on every property first, so a mapping whose source is gone does not
	 * linger. It then asks the FlowMapperController of each component linked into the default
	 * input for the mapping of each property. With no input links, all properties stay cleared.
	 */
	private void setupMappingInfo(Component c)
	{
		clearMappingInfo(c);
		
		Connector con = c.getDefaultInputConnector();
		if (con == null || con.getLinkCount() == 0)	return;
		for (int i = 0; i < con.getLinkCount(); i++)
		{
			Component c2 = (Component) con.getLink(i).getStartConnector().getOwnerObject();
			if (c2 == null)	continue;

			FlowMapperController fmc = (FlowMapperController) c2.getAttribute(FlowMapperController.KEY); 
			if (fmc != null)
				setupMappingInfo(fmc, c, "", c);
		}
	}
	
	/**
	 * Walks the items of mh depth-first, carrying a path prefix built from the enclosing groups. A
	 * group that is not unfolded adds its name and a slash; an unfolded group adds nothing. For
	 * example, property x inside a folded top-level group A is looked up as A/x, while x inside an
	 * unfolded group is looked up as x.
	 */
	private void setupMappingInfo(FlowMapperController fmc, Component c, String prefix,
			MappingHolder mh)
	{
		for (int i = 0; i < mh.getMappingItemCount(); i++)
		{
			MappingItem mi = mh.getMappingItem(i);

			if (mi instanceof PropertyGroup)
			{
				PropertyGroup group = (PropertyGroup) mi;
				StringBuffer buf = new StringBuffer(prefix);
				if (!group.isUnfold())
				{
					if (prefix.length() > 0)	buf.append('/');
					buf.append(group.getName()).append('/');
				}
				setupMappingInfo(fmc, c, buf.toString(), group);
			}
			else if (mi instanceof FlowProperty)
			{
				FlowProperty prop = (FlowProperty) mi;
				String mapping = fmc.getComponentPropertyMapping(c, prefix + prop.getName());
				prop.setMapping(mapping);
			}
		}
	}
	
	private void clearMappingInfo(Component c)
	{
		Iterator it = c.getProperties(true);
		while (it.hasNext())
		{
			Object o = it.next();
			
			if (o instanceof FlowProperty)
			{
				FlowProperty prop = (FlowProperty) o;
				prop.setMapping(null);
			}
		}
	}
}
