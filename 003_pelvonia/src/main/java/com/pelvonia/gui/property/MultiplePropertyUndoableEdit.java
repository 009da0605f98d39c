/*
 * Groups the undoable edits from one MultipleProperty write, so a single undo or redo replays all
 * of them in list order. reverse supports ReversibleEdit by reversing each child and wrapping the
 * results in a new instance of this class.
 */
package com.pelvonia.gui.property;

import com.pelvonia.gui.undo.ReversibleEdit;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * For multiple property setValue() Undo
 * <p>
 * @see com.pelvonia.gui.property.MultipleProperty
 */
class MultiplePropertyUndoableEdit extends AbstractUndoableEdit implements ReversibleEdit
{
    private List _list;

    MultiplePropertyUndoableEdit(List list)
    {
        _list = list;
    }

    public void undo() throws CannotUndoException
    {
        // The AbstractUndoableEdit call checks and updates this edit's state first, and throws
        // before any child is touched when undo is not allowed, such as on a second undo.
        super.undo();

        for ( int i=0; i<_list.size(); ++i )
        {
            UndoableEdit ue = (UndoableEdit)_list.get(i);
            ue.undo();
        }
    }

    public void redo() throws CannotUndoException
    {
        super.redo();

        for ( int i=0; i<_list.size(); ++i )
        {
            UndoableEdit ue = (UndoableEdit)_list.get(i);
            ue.redo();
        }
    }

    public boolean canReverse()
    {
        for ( int i=0; i<_list.size(); ++i )
        {
            UndoableEdit ue = (UndoableEdit)_list.get(i);
	        // The group can be reversed only if every child is a ReversibleEdit that can itself be
	        // reversed; an empty list counts as reversible.
	        if ( !(ue instanceof ReversibleEdit) ) return false;
	        ReversibleEdit re = (ReversibleEdit)ue;
	        if ( !re.canReverse() ) return false;
        }
        return true;
    }

    public UndoableEdit reverse() throws CannotUndoException
    {
    	if ( !canReverse() ) throw new CannotUndoException();

        List undoList = new ArrayList();
        for ( int i=0; i<_list.size(); ++i )
        {
            ReversibleEdit re = (ReversibleEdit)_list.get(i);
            undoList.add(re.reverse());
        }

        return new MultiplePropertyUndoableEdit(undoList);
    }
}
