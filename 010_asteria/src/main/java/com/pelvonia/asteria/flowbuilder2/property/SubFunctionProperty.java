/*
 * Assigning a CompositeFunction to this string property rebuilds the owning function's
 * per-variable properties and synchronizes its fixed properties. Every owner property except
 * FilePath, FunctionName, MaxInput and Output is swapped for one typed property per function
 * variable. Values carry over by name, or else come from the variable's default. FilePath, this
 * property's own name string, MaxInput and Output are then set on the owner. When undo is
 * requested, their edits and a PropertyReplaceCommand that swaps the property lists are gathered
 * into one CompoundEdit; any other assigned value is stored as plain text.
 */
package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.property.editor.SubFunctionPropertyEditor;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.property.editor.EditorCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

/**
 * Sub function property.
 * <p>
 * This property holds the name of the assigned sub library function.
 */
public class SubFunctionProperty extends StringProperty {
  /**
   * "(none)"
   */
  public static final String NONE = "(none)";

  /**
   * Property type name of this property.
   */
  public static final String PROPERTY_TYPE = "subFunction";

  static {
    EditorCache.getInstance().registerEditor(PROPERTY_TYPE, SubFunctionPropertyEditor.class);
  }

  /**
   * {@inheritDoc}
   */
  public String getType() {
    return PROPERTY_TYPE;
  }

  /**
   * Constructor.
   * @param owner PropertyHolder
   * @param name property name
   */
  public SubFunctionProperty(PropertyHolder owner, String name) {
    super(owner, name);
  }

  /**
   * Constructor.
   * @param name property name
   */
  public SubFunctionProperty(String name) {
    super(name);
  }

  /**
   * Sets value.
   * @param obj Value
   * @param canUndo if true, the method is able to return undoable object.
   * @return UndoableEdit
   * @throws PropertyException if occurs
   */
  public UndoableEdit setValue(Object obj, boolean canUndo) throws PropertyException {
    // Only a CompositeFunction starts the rebuild; strings and any other value go to the plain
    // string setter in the else branch.
    if (obj instanceof CompositeFunction) {
      CompositeFunction func = (CompositeFunction) obj;
      // FilePath is looked up first because it later receives the library path; the assert is
      // checked only when assertions are enabled.
      Property filepath = getOwner().getProperty("FilePath");
      assert filepath != null;

      // The old list is every owner property except the four fixed ones, so the whole variable set
      // can be removed and restored as one group.
      List<Property> oldProps = new ArrayList<Property>();
      for (Iterator it = getOwner().getProperties(); it.hasNext(); ) {
        Property prop = (Property) it.next();
        String name = prop.getName();
        if (name.equals("FilePath")) continue;
        if (name.equals("FunctionName")) continue;
        if (name.equals("MaxInput")) continue;
        if (name.equals("Output")) continue;
        oldProps.add(prop);
      }

      List<Property> newProps = new ArrayList<Property>();
      VariableDefinition vd = func.getVariables();
      // One new property is made per variable, in definition order, with its class chosen by
      // TypeSerializeProperty from the variable's value type.
      for (int i = 0; i < vd.size(); ++i) {
        Variable v = (Variable) vd.getField(i);
        String name = v.getName();
        Property prop = TypeSerializeProperty.createProperty(name, v.getType().toValueType());
        // A previous property with the same name passes on its value, so a variable "count" that
        // held 5 keeps 5 on a fresh property object; otherwise the variable default is used, and
        // otherwise the property stays unset.
        Object value = getPropertyValue(oldProps, name);
        if (value == null && v.getDefaultValue() != null) {
          value = v.getDefaultValue().getValue();
        }
        if (value != null) {
          // A carried value that the new property rejects, for example after the variable's type
          // changed, is dropped and the property is left unset rather than failing the whole
          // assignment.
          try {
            prop.setValue(value);
          } catch (PropertyException pe) {
            // Do not care
          }
        }
        newProps.add(prop);
      }

      CompoundEdit edit = null;
      // An undoable edit is collected only when one is requested.
      if (canUndo) {
        edit = new CompoundEdit();
      }
      // Replace properties
      replaceProperties(getOwner(), oldProps, newProps);
      // FilePath
      String targetPath = func.getOwnerLib().getFilePath();
      Binder binder = AppUtil.getCurrentBinder();
      if (binder != null) targetPath = binder.getTargetPath(targetPath);
      UndoableEdit undo = filepath.setValue(targetPath, canUndo);
      if (undo != null && edit != null) edit.addEdit(undo);
      // own
      undo = super.setValue(func.getName(), canUndo);
      if (undo != null && edit != null) edit.addEdit(undo);

      if (edit != null) {
        // CompoundEdit undoes in reverse order, so an undo resets MaxInput and Output first, then
        // swaps the properties back, then restores the name and finally the path.
        edit.addEdit(new PropertyReplaceCommand(getOwner(), oldProps, newProps));
      }
      // The owner must be a Function, because MaxInput and Output are read through it.
      Function f = (Function) getOwner();
      undo = f.getProperty("MaxInput").setValue(new Integer(func.getMaxInputCount()), canUndo);
      if (undo != null && edit != null) edit.addEdit(undo);
      undo = f.getProperty("Output").setValue(new Integer(func.getOutputCount()), canUndo);
      if (undo != null && edit != null) edit.addEdit(undo);
      if (edit != null) {
        edit.end();
      }
      // When canUndo is false this returns null even though every change above was applied.
      return edit;
    } else {
      return super.setValue(obj, canUndo);
    }
  }

  /**
   * Linear search by name in which the first match wins; null is returned both when the name is
   * absent and when the match holds null.
   */
  public static Object getPropertyValue(List<Property> list, String name) {
    for (int i = 0; i < list.size(); ++i) {
      Property prop = list.get(i);
      if (prop.getName().equals(name)) return prop.getValue();
    }
    return null;
  }

  /**
   * UndoableEdit implementation which replaces properties of the owner.
   */
  static public class PropertyReplaceCommand extends AbstractUndoableEdit {
    /**
     * Both lists are the same objects built in setValue, held by reference.
     */
    private PropertyHolder _owner;
    private List _oldProps;
    private List _newProps;

    /**
     * Constructor.
     * @param owner PropertyHolder
     * @param oldProps old properties
     * @param newProps new properties
     */
    public PropertyReplaceCommand(PropertyHolder owner, List oldProps, List newProps) {
      _owner = owner;
      _oldProps = oldProps;
      _newProps = newProps;
    }

    /**
     * {@inheritDoc}
     */
    public void undo() throws CannotUndoException {
      // super.undo runs first so that its state check, which calls the canUndo override below,
      // throws before any property is moved.
      super.undo();
      replaceProperties(_owner, _newProps, _oldProps);
    }

    /**
     * {@inheritDoc}
     */
    public void redo() throws CannotRedoException {
      super.redo();
      replaceProperties(_owner, _oldProps, _newProps);
    }

    /**
     * {@inheritDoc}
     */
    public boolean canUndo() {
      // Undo is allowed only while each new property is still the very object registered under its
      // name on the owner.
      return check(_newProps);
    }

    /**
     * {@inheritDoc}
     */
    public boolean canRedo() {
      return check(_oldProps);
    }

    private boolean check(List props) {
      for (int i = 0; i < props.size(); ++i) {
        Property prop = (Property) props.get(i);
        // Identity, not equals, is compared, so an equal but different property object registered
        // under the same name blocks undo or redo.
        if (_owner.getProperty(prop.getName()) != prop) return false;
      }
      return true;
    }
  }

  /**
   * All removals happen before any addition; undo and redo call this with the two lists swapped.
   */
  public static void replaceProperties(PropertyHolder owner, List oldProps, List newProps) {
    for (int i = 0; i < oldProps.size(); ++i)  owner.removeProperty((Property) oldProps.get(i));
    for (int i = 0; i < newProps.size(); ++i)  owner.addProperty((Property) newProps.get(i));
  }
}
