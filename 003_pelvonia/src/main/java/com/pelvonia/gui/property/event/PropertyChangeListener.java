package com.pelvonia.gui.property.event;

import java.util.EventListener;

/**
 * A <code>PropertyChangeListener</code> listens for a property value is changed,
 * or for a property is changing to prevent changes.
 * <p>
 * A typical implementation could be as follows:
 * <p>
 * <blockquote><pre>public class A {
 *     private int _value = 0;
 *     private Listener _listener = new Listener();
 *     
 *     public A() {
 *         addPropertyChangeListener(_listener);
 *     }
 *
 *     public int getValue() {
 *         return _value;
 *     }
 *     
 *     public void setValue(int value) throws PropertyChangeVetoException {
 *         PropertyChangeEvent event = new PropertyChangeEvent(this,
 *             null, value, false);
 *         firePropertyChanging(event);
 *         if (??? event is canceled ???) {
 *             return;
 *         }
 * 
 *         int old = _value;
 *         _value = value;
 * 
 *         event = new PropertyChangeEvent(this, old, _value, false);
 *         firePropertyChanged(event);
 *     }
 *     ...
 *
 *     private static class Listener extends PropertyChangeAdapter {
 *         // called before property value is changed
 *         public void propertyChanging(PropertyChangeEvent e)
 *         throws PropertyChangeVetoException {
 *             if (??? want to cancel property change ???) {
 *                 throw new PropertyChangeVetoException();
 *             }
 *             super.propertyChanging(e);
 *         }
 *
 *         // called after property value is changed
 *         public void propertyChanged(PropertyChangeEvent e) {
 *             if (??? if want to change another property value ???) {
 *                 // A.setAnotherProperty();
 *                 AnotherPropertyUndo au = (AnotherPropertyUndo)
 *                     new AnotherPropertyUndo(this, e);
 *                 a.addPropertyChangeListener(au);
 *                 a.setAnotherProperty();
 *                 a.removePropertyChangeListener(au);
 *                 e.addUndo(au);
 *             }
 *             super.propertyChanged(e);
 *         }
 *     }
 * }
 *
 * // Undoable operation of anotherProperty
 * public class AnotherPropertyUndo implements PropertyChangeListener,
 *     UndoableEdit {
 *     private String _a;     // to show class name in Edit menu
 *
 *     public A(String s) {
 *         _a = s;
 *         a.addPropertyChangeListener(this);
 *     }
 *
 *     // called after anotherProperty is changed
 *     public void propertyChanged(PropertyChangeEvent e) {}
 *
 *     // called before anotherProperty is changed
 *     public void propertyChanging(PropertyChangeEvent e)
 *     throws PropertyChangeVetoException {
 *         e.addUndo(this);
 *     }
 *
 *     public void undo() throws CannotUndoException {
 *         // undo anotherProperty
 *     }
 *
 *     public boolean canUndo() {
 *         return true; // ??? can undo anotherProperty ???
 *     }
 *
 *     public void redo() throws CannotRedoException {
 *         // redo anotherProperty
 *     }
 *
 *     public boolean canRedo() {
 *         return true; // ??? can redo anotherProperty ???
 *     }
 *
 *     public void die() {
 *         _a.removePropertyChangeListener(this);
 *     }
 *
 *     public boolean addEdit(UndoableEdit anEdit) {
 *         return false;
 *     }
 *
 *     public boolean replaceEdit(UndoableEdit anEdit) {
 *         return false;
 *     }
 *
 *     public boolean isSignificant() {
 *         return true;
 *     }
 *
 *     public String getPresentationName() {
 *         return "anotherProperty";
 *     }
 *
 *     public String getUndoPresentationName() {
 *         return "Undo " + getPresentationName();
 *     }
 *
 *     public String getRedoPresentationName() {
 *         return "Redo " + getPresentationName();
 *     }
 * }
 * </pre></blockquote>
 * <p>
 * Note that if anotherProperty is stored in the different object(e.g. <code>a</code> in the code),
 * <code>die()</code> method should be called to unregister the property change listener after the operation
 * is removed from the update manager's undo list.
 */
public interface PropertyChangeListener extends EventListener {
    /**
     * Called when property value is changed.
     * @param event property change event
     */
    void propertyChanged(PropertyChangeEvent event);

    /**
     * Called when property value is changing, to allow listener to want to cancel.
     * @param event property change event
     * @throws PropertyChangeVetoException if listener wants to prevent change to occur
     */
    void propertyChanging(PropertyChangeEvent event)
    throws PropertyChangeVetoException;
}
