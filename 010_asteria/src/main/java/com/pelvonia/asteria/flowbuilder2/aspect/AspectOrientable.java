/*
 * Declares how an object refers to, copies, assigns, synchronizes with or drops a Format, with
 * changes returned as UndoableEdit objects that support undo.
 */
package com.pelvonia.asteria.flowbuilder2.aspect;

import com.pelvonia.asteria.flowengine2.aspect.Format;

import javax.swing.undo.UndoableEdit;

public interface AspectOrientable
{
    
    public String getReferenceId();
    
    public boolean synchronizeFormat();

    public UndoableEdit referFormat(Format refer);
    
    public UndoableEdit discardReference();
    
    public UndoableEdit copyFormat(Format format);
    
    public void assignToFormat(Format format);
}
