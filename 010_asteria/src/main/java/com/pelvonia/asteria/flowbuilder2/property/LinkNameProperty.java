/*
 * Represents one slot of a multi-input connector as a choice property whose value is one of the
 * connector's incoming links. An InputConnectorHelper owns all the slots, and each slot's name and
 * label are numbered from its position in that helper. An undoable change swaps links between
 * slots so that two slots never hold the same link, then re-sorts the helper. The inner
 * UndoCommand sorts again after each undo and redo. Links are shown by their start connector's
 * presentation name and looked up again by that name.
 */
package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.InputConnectorHelper;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.property.AbstractProperty;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.editor.ChoicePropertyEditor;
import com.pelvonia.gui.property.editor.ChoicePropertyRenderer;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.provider.ChoiceItemProvider;
import com.pelvonia.gui.util.DisplayNameProvider;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class LinkNameProperty
    extends AbstractProperty
    implements ChoiceItemProvider, DisplayNameProvider {

  public static final String PROPERTY_TYPE = "linkName";

  static {
    EditorCache.getInstance().registerEditor(PROPERTY_TYPE,
                                             ChoicePropertyEditor.class);
    EditorCache.getInstance().registerRenderer(PROPERTY_TYPE,
        ChoicePropertyRenderer.class);
  }

  /**
   * Shared with the other slots of the same connector. It supplies the connector, the slot
   * positions and the lookup of a slot by its value.
   */
  private InputConnectorHelper _helper;

  public LinkNameProperty(InputConnectorHelper helper) {
    // The owner is the connector's owner object and the base name is the connector name. getName
    // adds the position suffix.
    super(helper.getConnector().getOwnerObject(),
          helper.getConnector().getName());
    _helper = helper;
  }

  public Object getAdapter(Class clazz) {
    if (clazz == ChoiceItemProvider.class) {
      return this;
    }
    return super.getAdapter(clazz);
  }

  public String getName() {
    // The position is computed again on each call, so the name follows any re-sort. The slot at
    // index 0 of a connector "in" is named "in1".
    return super.getName() + Integer.toString(_helper.indexOf(this) + 1);
  }

  public String getDisplayName() {
    return UI.MAPPING_INPUT + Integer.toString(_helper.indexOf(this) + 1);
  }

  public boolean isNull() {
    return getValue() == null;
  }

  public UndoableEdit setValue(Object o, boolean canUndo) throws
      PropertyException {
    if (!canUndo) {
      // A non-undoable set stores the link directly, with no swap and no sort.
      return doSetValue(o, canUndo);
    }

    Link oldValue = (Link) getValue();
    Link newValue = (Link) o;

    UndoableEdit undo1 = null;
    if (newValue != null) {
      // If another slot already holds the chosen link, that slot receives this slot's previous
      // link. For example, slot 1 holds L1 and picks L2, which slot 2 holds; slot 1 ends with L2
      // and slot 2 with L1.
      LinkNameProperty other = _helper.getByValue(newValue);
      if (other != null) {
        undo1 = other.doSetValue(oldValue, true);
      }
    }
    UndoableEdit undo2 = doSetValue(newValue, canUndo);

    // The sort can move this slot to a new position, which changes its name and display name.
    _helper.sort();

    // Joins both edits so that one undo reverts the swap and the assignment together.
    return new UndoCommand(undo1, undo2);
  }

  public String getType() {
    return PROPERTY_TYPE;
  }

  /**
   * Only stored and returned here; no other method in this class reads it.
   */
  private String _tempLinkName = null;

  public String getLinkName() {
    Link link = (Link) getValue();
    return link != null ? link.getName() : null;
  }

  public UndoableEdit setValueAsString(String o, boolean canUndo) throws PropertyException {
    Connector con = _helper.getConnector();
    // The string is taken as a link name and resolved on the connector. The resulting link then
    // goes through the swap path in setValue.
    return setValue(con.getLink(o), canUndo);
  }

  public Object[] getChoiceItems() {
    Connector con = _helper.getConnector();
    // Offers every link now on the connector, in connector order.
    Object[] ret = new Object[con.getLinkCount()];
    for (int i = 0; i < ret.length; i++) {
      ret[i] = con.getLink(i);
    }
    return ret;
  }

  public DisplayNameProvider getChoiceItemDisplayNameProvider() {
    return this;
  }

  public boolean isChoiceOnly() {
    return true;
  }

  public String getDisplayName(Object obj) {
    String ret = null;
    if (obj instanceof Link) {
      Link link = (Link) obj;
      // A value that is not a link, including null, has no display name.
      ret = link.getStartConnector().getPresentationName();
    }
    return ret;
  }

  public Object getRealObject(String displayName) {
    Connector con = _helper.getConnector();
    // Returns the first link whose start connector name matches, so duplicate presentation names
    // resolve to the earliest link.
    for (int i = 0; i < con.getLinkCount(); i++) {
      Link link = con.getLink(i);
      if (link.getStartConnector().getPresentationName().equals(displayName)) {
        return link;
      }
    }
    return null;
  }

  public boolean valueEquals(Property prop) {
    // Compares the string forms of both values, and two nulls count as equal.
    Object v1 = getValueAsString();
    Object v2 = prop.getValueAsString();
    if (v1 == null) {
      return v2 == null;
    }
    if (v2 == null) {
      return false;
    }
    return v1.equals(v2);
  }

  public void setTempLinkName(String name) {
    _tempLinkName = name;
  }

  public String getTempLinkName() {
    return _tempLinkName ;
  }

  private class UndoCommand
      extends AbstractUndoableEdit {

    private UndoableEdit _undo1;
    private UndoableEdit _undo2;

    public UndoCommand(UndoableEdit undo1, UndoableEdit undo2) {
      _undo1 = undo1;
      _undo2 = undo2;
    }

    public void undo() throws CannotUndoException {
      // Runs the base state check first. Once both parts are reverted, the helper is re-sorted so
      // that positions match the restored links.
      super.undo();
      if (_undo1 != null) {
        _undo1.undo();
      }
      if (_undo2 != null) {
        _undo2.undo();
      }
      _helper.sort();
    }

    public void redo() throws CannotRedoException {
      // Redoes this slot's assignment before the other slot's swap, then re-sorts.
      super.redo();
      if (_undo2 != null) {
        _undo2.redo();
      }
      if (_undo1 != null) {
        _undo1.redo();
      }
      _helper.sort();
    }
  }

}
