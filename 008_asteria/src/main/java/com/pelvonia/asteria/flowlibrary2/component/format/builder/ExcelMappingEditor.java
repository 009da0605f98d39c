/*
 * Opens a mapping dialog for a component from a double-click or from a popup menu item labelled by
 * the menuItem attribute. onDoubleClick gathers the component's Mappings XML document, the output
 * field definition and stream variables of the component linked to its input, its own output field
 * definition, and the flow and system variables. It passes all of these to
 * ExcelMappingEditorDialog. When the dialog ends with OK, it writes the edited mapping document
 * back and, unless the output definition type is "Single", imports the dialog's output field
 * definition. Each change is recorded as an undo edit on the event.
 */
package com.pelvonia.asteria.flowlibrary2.component.format.builder;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectMenuEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.gui.namedef.NameDef;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.XMLDocumentProperty;
import com.pelvonia.gui.util.MetaData;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;

public class ExcelMappingEditor extends BaseObjectAdapter implements MetaData
{
    /**
     * Name of the component property that holds the mapping XML document.
     */
    private static final String P_MAPPINGS = "Mappings";

    private static final String A_MENU_ITEM = "menuItem";

    /**
     * Used both as the menu label and as the dialog title; it stays null when setup finds the
     * attribute empty.
     */
    private String _menuItemText;

    public ExcelMappingEditor()
    {
    }

    /**
     * Cloning is always refused.
     */
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }

    public void setup(Element el)
    {
        String s = el.getAttribute(A_MENU_ITEM);
        // An empty attribute leaves the current label unchanged.
        if (s.length() != 0) _menuItemText = s;
    }

    @Override
    public void menuPopup(BaseObjectMenuEvent e)
    {
        super.menuPopup(e);

        // Adds the double-click action to the component's popup menu under the configured label.
        e.addAction(getDoubleClickAction(e, _menuItemText));
    }

    /**
     * Follows only the first link on the default input connector to the upstream component and
     * returns that component's output field definition. Returns null when nothing is linked or the
     * link has no input object.
     */
    private FieldDefinition getInputFieldDefinition(Component c)
    {
        ComponentInputConnector inputConnector =
            (ComponentInputConnector) c.getDefaultInputConnector();
        
        if (inputConnector.getLinkCount() <= 0) return null;

        Link inputLink = inputConnector.getLink(0);
        Component inputComponent = (Component) inputLink.getInputObject();
        if (inputComponent == null) return null;

        return ((ComponentOutputConnector) inputComponent.getDefaultOutputConnector())
                .getStreamDefinition().getFieldDefinition();
    }

    /**
     * Walks the same link as getInputFieldDefinition but returns the upstream output connector's
     * stream variables.
     */
    private FieldDefinition getInputStreamVariableDefinition(Component c)
    {
        ComponentInputConnector inputConnector =
            (ComponentInputConnector) c.getDefaultInputConnector();

        if (inputConnector.getLinkCount() <= 0) return null;

        Link inputLink = inputConnector.getLink(0);
        Component inputComponent = (Component) inputLink.getInputObject();
        if (inputComponent == null) return null;

        return ((ComponentOutputConnector) inputComponent.getDefaultOutputConnector())
                    .getStreamVariables();
    }

    /**
     * Reads the component's own default output connector, with no link lookup and no null result.
     */
    private FieldDefinition getOutputFieldDefinition(Component c)
    {
        return ((ComponentOutputConnector) c.getDefaultOutputConnector())
                .getStreamDefinition().getFieldDefinition();
    }

    /**
     * Double Click 동작
     */
    public void onDoubleClick(BaseObjectUndoableEvent e)
    {
        Component c = (Component) e.getBaseObject();
        Flow flow = (Flow) e.getBaseHolder();

        XMLDocumentProperty propMappings =
            (XMLDocumentProperty) PropertyUtil.getNakedProperty(c.getProperty(P_MAPPINGS));
            
        // Both input values may be null when nothing is linked, and they are passed to the dialog
        // unchanged.
        FieldDefinition inputFieldDef  = getInputFieldDefinition(c);
        FieldDefinition inputStreamVar = getInputStreamVariableDefinition(c);
        FieldDefinition outputFieldDef = getOutputFieldDefinition(c);

        VariableDefinition flowVar = flow.getFlowVariables();
        NameDef[] systemVar = flow.getSystemVariables();

        ExcelMappingEditorDialog dialog = new ExcelMappingEditorDialog(
                                                 Application.getInstance().getMainFrame(),
                                                 _menuItemText,
                                                 true);

        dialog.initialize(
                propMappings.getDocument(),
                inputFieldDef,
                outputFieldDef,
                inputStreamVar,
                flowVar,
                systemVar);

        dialog.setVisible(true);

        // isOK is read right after setVisible, so it reflects how the dialog was closed.
        if (dialog.isOK())
        {
            try
            {
                UndoableEdit undo;
                // The mapping document is replaced first, and its undo edit is added before any
                // field-definition edit.
                undo = propMappings.setValue(dialog.getMappingDocument());
                e.addUndo(undo);

                // For output of type "Single", the output field definition is left untouched.
                if (outputFieldDef.getType().equals("Single") == false)
                {
                    undo = outputFieldDef.importFieldDefinition(dialog.getOutputFieldDefinition());
                    e.addUndo(undo);
                }
            }
            catch (PropertyException ex)
            {
                // If the import fails, the mapping change already made stays applied and recorded
                // on the event.
                MessageDialog.showError(ex);
            }
        }
    }
}
