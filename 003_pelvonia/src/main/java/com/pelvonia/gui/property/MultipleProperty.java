/*
 * Presents several properties as one, so that a single edit applies to a whole selection. The
 * first property is wrapped through PropertyDecorator, and every property, the first included,
 * sits in _list, which is therefore never empty. getValue, getValueAsString and getTooltip return
 * the shared result, or null when the members disagree. setValue and setValueAsString write to
 * every member and roll back earlier writes when one fails. Metadata setters, listener
 * registration and clone throw UnsupportedOperationException.
 */
package com.pelvonia.gui.property;

import com.pelvonia.gui.property.editor.PropertyEditor;
import com.pelvonia.gui.property.event.PropertyChangeListener;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class MultipleProperty extends PropertyDecorator
{
    private List _list = new ArrayList();

    /**
     * The owner is kept here, so setOwner leaves each member's own owner unchanged.
     */
    private PropertyHolder _owner = null;

    public MultipleProperty(Property prop)
    {
        super(prop);
        _list.add(prop);
    }

    public void setDisplayName(String name)
    {
        throw new UnsupportedOperationException();
    }

    public PropertyHolder getOwner()
    {
        return _owner;
    }

    public void setOwner(PropertyHolder owner)
    {
        _owner = owner;
    }

    public void add(Property prop)
    {
        _list.add(prop);
    }

    public int getPropertyCount()
    {
        return _list.size();
    }

    public Object getValue()
    {
        // Returns the first member's value only when it is non-null and equals every other
        // member's value. Values 5, 5 and 7 give null, so mixed values read as empty.
        Property prop = (Property)_list.get(0);
        Object ret = prop.getValue();
        if ( ret == null )  return null;
        for ( int i=1; i<_list.size(); ++i )
        {
            prop = (Property)_list.get(i);
            Object v = prop.getValue();
            if ( v == null )  return null;
            if ( !v.equals(ret) ) return null;
        }
        return ret;
    }

    public UndoableEdit setValue(Object value) throws PropertyException
    {
        return setValue(value, true);
    }

    public UndoableEdit setValue(Object value, boolean canUndo) throws PropertyException
    {
        ArrayList undoList = new ArrayList();

        try
        {
            for ( int i=0; i<_list.size(); ++i )
            {
                Property prop = (Property)_list.get(i);
                // Each member is set with canUndo true, whatever the caller asked, because the
                // collected edits are what the catch block undoes if a later member rejects the
                // value.
                UndoableEdit ue = prop.setValue(value, true);
                if ( ue != null )
                {
                    undoList.add(ue);
                }
            }
        }
        catch ( PropertyException e )
        {
            // Edits from members already set are undone, an undo that fails is only printed, and
            // the original exception is rethrown so the caller sees the first failure.
            for ( int i=0; i<undoList.size(); ++i )
            {
                UndoableEdit ue = (UndoableEdit)undoList.get(i);
                try
                {
                    ue.undo();
                }
                catch ( CannotUndoException e2)
                {
                    e2.printStackTrace();
                }
            }
            throw e;
        }

        // With canUndo false the member edits are dropped and null is returned, as the Property
        // contract states.
        return canUndo ? new MultiplePropertyUndoableEdit(undoList) : null;
    }

    public String getValueAsString()
    {
        Property prop = (Property)_list.get(0);
        String ret = prop.getValueAsString();
        if ( ret == null )  return null;
        for ( int i=1; i<_list.size(); ++i )
        {
            prop = (Property)_list.get(i);
            String v = prop.getValueAsString();
            if ( v == null )  return null;
            if ( !v.equals(ret) ) return null;
        }
        return ret;
    }

    public UndoableEdit setValueAsString(String value) throws PropertyException
    {
        return setValueAsString(value, true);
    }

    public UndoableEdit setValueAsString(String value, boolean canUndo) throws PropertyException
    {
        ArrayList undoList = new ArrayList();

        try
        {
            for ( int i=0; i<_list.size(); ++i )
            {
                Property prop = (Property)_list.get(i);
                // Uses the same write-all, roll-back-on-failure scheme as setValue. Each member
                // parses the text by its own rules, so one text may be valid for some members and
                // fail for others.
                UndoableEdit ue = prop.setValueAsString(value, true);
                if ( ue != null )
                {
                    undoList.add(ue);
                }
            }
        }
        catch ( PropertyException e )
        {
            for ( int i=0; i<undoList.size(); ++i )
            {
                UndoableEdit ue = (UndoableEdit)undoList.get(i);
                try
                {
                    ue.undo();
                }
                catch ( CannotUndoException e2)
                {
                    e2.printStackTrace();
                }
            }
            throw e;
        }

        return canUndo ? new MultiplePropertyUndoableEdit(undoList) : null;
    }

    public boolean isEditable()
    {
        // The group is editable, and in isVisible visible, only when every member is; one
        // read-only member makes the whole group read-only.
        for ( int i=0; i<_list.size(); ++i )
        {
            Property prop = (Property)_list.get(i);
            if ( !prop.isEditable() ) return false;
        }
        return true;
    }

    public void setEditable(boolean b)
    {
        throw new UnsupportedOperationException();
    }

    public boolean isVisible()
    {
        for ( int i=0; i<_list.size(); ++i )
        {
            Property prop = (Property)_list.get(i);
            if ( !prop.isVisible() ) return false;
        }
        return true;
    }

    public void setVisible(boolean b)
    {
        throw new UnsupportedOperationException();
    }

    public String getTooltip()
    {
        Property prop = (Property)_list.get(0);
        String ret = prop.getTooltip();
        if ( ret == null )  return null;
        for ( int i=1; i<_list.size(); ++i )
        {
            prop = (Property)_list.get(i);
            String v = prop.getTooltip();
            if ( v == null )  return null;
            if ( !v.equals(ret) ) return null;
        }
        return ret;
    }

    public void setTooltip(String tooltip)
    {
        throw new UnsupportedOperationException();
    }

    public PropertyEditor getEditor()
    {
        // Returns only the first member's editor, with no check of the others; groups built by
        // MultiplePropertyHolder share one type string.
        PropertyEditor editor = ((Property)_list.get(0)).getEditor();
        return editor;
    }

    public void setEditor(PropertyEditor editor)
    {
        throw new UnsupportedOperationException();
    }

    public Object clone()
    {
        throw new UnsupportedOperationException();
    }

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        throw new UnsupportedOperationException();
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        throw new UnsupportedOperationException();
    }
}
