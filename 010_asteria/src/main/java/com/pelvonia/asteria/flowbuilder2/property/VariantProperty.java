/*
 * Holds a Value whose type is decided when it is read or edited. The type comes from either a
 * sibling property of the owner (typeProp) or a column of the current row in one of the owner's
 * category properties (typeCol), and defaults to string. Editing and rendering are handed per cell
 * to cached editors and renderers picked by that type; MyEditor remembers the delegate it opened
 * so later listener, stop and cancel calls reach it. The first type lookup subscribes to the type
 * source, and when the type changes the stored value is converted to the new type, with the edit
 * added to the change event's undo.
 */
package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.event.CategoryPropertyEvent;
import com.pelvonia.asteria.flowbuilder2.event.CategoryPropertyListener;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.gui.property.AbstractProperty;
import com.pelvonia.gui.property.DatetimeProperty;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.editor.PropertyEditor;
import com.pelvonia.gui.property.editor.PropertyRenderer;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.gui.property.provider.ChoiceItemProvider;
import com.pelvonia.gui.property.provider.NumberInfoProvider;
import com.pelvonia.gui.util.DisplayNameProvider;
import com.pelvonia.gui.util.MetaData;

import java.awt.Component;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;

/**
 * Property which can edit typed value.
 */
public class VariantProperty extends AbstractProperty implements MetaData,
                                                                 ChoiceItemProvider,
                                                                 NumberInfoProvider,
                                                                 PropertyChangeListener,
                                                                 CategoryPropertyListener {

  /**
   * XML attribute names read by setup: typeProp and typeCol select the type source, and name is
   * read from the parent element to find the category property.
   */
  private static final String A_TYPE_PROP = "typeProp";
  private static final String A_TYPE_COL  = "typeCol";
  private static final String A_NAME      = "name";

  /**
   * Property type name of this property.
   */
  public static final String PROPERTY_TYPE = "variant";

  /**
   * {@inheritDoc}
   */
  public String getType() { return PROPERTY_TYPE; }


  /**
   * Setup sets either _typeProp or _typeCol, never both; with neither, every cell is treated as a
   * string.
   */
  private String _typeProp = null;
  private String _typeCol  = null;
  private String _categoryProp = null;

  /**
   * Each instance owns its own editor because MyEditor keeps per-edit state.
   */
  private PropertyEditor _editor = new MyEditor();
  private PropertyRenderer _renderer = new MyRenderer();
  /**
   * The category row of the cell that MyEditor last opened, so number and choice queries can use
   * that row's type.
   */
  private CategoryItem _currentEditItem;

  /**
   * Marks that this instance has registered itself as a listener on its type source, so
   * registration happens only once.
   */
  private boolean _bInitialized = false;


  /**
   * Constructor.
   * @param owner PropertyHolder
   * @param name property name
   */
  public VariantProperty(PropertyHolder owner, String name) {
    super(owner, name);
  }


  /**
   * Constructor.
   * @param name property name
   */
  public VariantProperty(String name) {
    super(name);
  }


  /**
   * {@inheritDoc}
   */
  public void setup(Element el) {
    // typeProp takes priority when both attributes are present; the typeCol form needs the parent
    // node to be an Element whose name attribute names the category property.
    if (el.getAttributeNode(A_TYPE_PROP) != null) {
      _typeProp = el.getAttribute(A_TYPE_PROP);
    }
    else if (el.getAttributeNode(A_TYPE_COL) != null) {
      _typeCol = el.getAttribute(A_TYPE_COL);
      Element elParent = (Element) el.getParentNode();
      _categoryProp = elParent.getAttribute(A_NAME);
    }
  }

  /**
   * {@inheritDoc}
   */
  public Object clone() {
    VariantProperty ret = (VariantProperty) super.clone();
    // The flag is reset so the copy registers itself as a listener instead of relying on the
    // original's registration.
    ret._bInitialized = false;
    return ret;
  }

  /**
   * {@inheritDoc}
   */
  public PropertyEditor getEditor() {
    // In typeProp mode the type-specific editor is returned directly; otherwise MyEditor picks an
    // editor per row.
    return (_typeProp != null) ? getEditor(getValueTypeByTypeProp()) : _editor;
  }

  /**
   * {@inheritDoc}
   */
  public PropertyRenderer getRenderer() {
    return _renderer;
  }


  private CategoryItem getCategoryItem(int row) {
    CategoryItem ret = null;
    // Null when no category property is configured, the owner is not a BaseObject, or the named
    // property is absent.
    if (_categoryProp != null && getOwner() instanceof BaseObject) {
      BaseObject obj = (BaseObject) getOwner();
      CategoryProperty catProp = (CategoryProperty) obj.getAdditionalProperty(_categoryProp);
      if (catProp != null) {
        ret = catProp.getItem(row);
      }
    }
    return ret;
  }

  private Value.Type getValueType(int row, int col) {
    if (_typeProp != null)  return getValueTypeByTypeProp();
    if (_typeCol != null)   return getValueTypeByTypeCol(row, col);
    return Value.TYPE_STRING;
  }

  private Value.Type getValueTypeByTypeProp() {
    Property prop = getOwner().getProperty(_typeProp);
    if (prop != null) {
      // Removing before adding keeps this instance from being registered twice on the same
      // property.
      if (!_bInitialized) {
        prop.removePropertyChangeListener(this);
        prop.addPropertyChangeListener(this);
        _bInitialized = true;
      }

      String strType = prop.getValueAsString();
      // A missing type string or one that Value.strToType does not recognize falls back to string.
      if (strType == null)  return Value.TYPE_STRING;

      Value.Type ret = Value.strToType(strType);
      if (ret != null)  return ret;
    }
    return Value.TYPE_STRING;
  }

  private Value.Type getValueTypeByTypeCol(int row, int col) {
    if (!(getOwner() instanceof BaseObject))  return Value.TYPE_STRING;

    BaseObject obj = (BaseObject) getOwner();
    CategoryProperty catProp = (CategoryProperty) obj.getAdditionalProperty(_categoryProp);
    if (catProp == null) return Value.TYPE_STRING;

    if (!_bInitialized) {
      catProp.removeCategoryPropertyListener(this);
      catProp.addCategoryPropertyListener(this);
      _bInitialized = true;
    }

    // A row at or past the category's row count is treated as a string.
    if (row >= catProp.getRowCount())  return Value.TYPE_STRING;
    return getValueTypeByCategoryItem(catProp.getItem(row));
  }

  private Value.Type getValueTypeByCategoryItem(CategoryItem item) {
    if (item == null) return Value.TYPE_STRING;

    String strType = (String) item.getValue(_typeCol);
    if (strType == null)  return Value.TYPE_STRING;

    Value.Type ret = Value.strToType(strType);
    if (ret != null)  return ret;

    return Value.TYPE_STRING;
  }

  private Value.Type getCurrentValueType() {
    // In typeCol mode this depends on the item that MyEditor recorded; before any cell has been
    // opened that item is null, so the type is string.
    return (_typeProp != null) ? getValueTypeByTypeProp() : getValueTypeByCategoryItem(_currentEditItem);
  }

  /**
   * {@inheritDoc}
   */
  public boolean isInteger() {
    Value.Type vt = getCurrentValueType();
    return Value.TYPE_INTEGER.equals(vt);
  }

  /**
   * {@inheritDoc}
   */
  public boolean isBigDecimal() {
    Value.Type vt = getCurrentValueType();
    return Value.TYPE_DECIMAL.equals(vt);
  }

  /**
   * {@inheritDoc}
   */
  public boolean isAllowNegative() {
    return true;
  }


  /**
   * {@inheritDoc}
   */
  public Object getValue() {
    // The stored object is a Value and is unwrapped here, so callers receive the plain Java value.
    Value v = (Value) super.getValue();
    return (v == null) ? null : v.getValue();
  }

  /**
   * {@inheritDoc}
   */
  public String getValueAsString() {
    Value v = (Value) super.getValue();
    if (v == null)  return null;
    return v.strValue();
  }


  /**
   * {@inheritDoc}
   */
  public UndoableEdit setValue(Object value, boolean canUndo) throws PropertyException {
    // Non-null input is wrapped, by Value.create first and otherwise as a string Value of its
    // toString; null is stored as null.
    if (value != null) {
      Value v = Value.create(value);
      if (v == null)  v = new Value(value.toString());
      value = v;
    }
    return doSetValue(value, canUndo);
  }

  /**
   * {@inheritDoc}
   */
  protected UndoableEdit doSetValue(Object o, boolean canUndo) throws PropertyChangeVetoException {
    return super.doSetValue(o, canUndo);
  }

  /**
   * {@inheritDoc}
   */
  public UndoableEdit setValueAsString(String o, boolean canUndo) throws PropertyException {
    // Text goes through the same wrapping as setValue, so its type is whatever Value.create makes
    // of a String.
    return setValue(o, canUndo);
  }

  /**
   * {@inheritDoc}
   */
  public Object getAdapter(Class clazz) {
    // The date format uses the default datetime pattern, and the true/false choice list is offered
    // only while the current type is boolean.
    if (clazz.equals(DateFormat.class))  return new SimpleDateFormat(DatetimeProperty.getDefaultDatetimeFormat());
    else if (clazz == ChoiceItemProvider.class) return (getCurrentValueType() == Value.TYPE_BOOLEAN) ? this : null;
    else if (clazz == NumberInfoProvider.class) return this;

    return super.getAdapter(clazz);
  }

  /**
   * {@inheritDoc}
   */
  public Object[] getChoiceItems() {
    // A new array is built on each call, so callers may change it.
    Object[] ret = { Boolean.TRUE, Boolean.FALSE };
    return ret;
  }

  /**
   * {@inheritDoc}
   */
  public DisplayNameProvider getChoiceItemDisplayNameProvider() {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isChoiceOnly() {
    return true;
  }


  /**
   * Converts by the target type's index; a null old value, or an index with no case, gives null.
   */
  private static Value createNewValue(Value oldValue, Value.Type newType) {
    Value newValue = null;
    if (oldValue != null) {
      switch (newType.getIndex()) {
        case 5: // string
          newValue = new Value(oldValue.strValue());
          break;
        case 2: // integer
          newValue = new Value(oldValue.longValue());
          break;
        case 1: // boolean
          newValue = new Value(oldValue.booleanValue());
          break;
        case 3: // double
          newValue = new Value(oldValue.doubleValue());
          break;
        case 4: // decimal
          newValue = new Value(oldValue.decimalValue());
          break;
        case 6: // datetime
          Date d = oldValue.dateValue();
          // A date equal to the epoch instant, Date(0), counts as no date and clears the value.
          newValue = d.equals(new Date(0L)) ? null : new Value(d);
          break;
        default:
          break;
      }
    }
    return newValue;
  }


  /**
   * {@inheritDoc}
   */
  public void propertyChanging(PropertyChangeEvent e) throws PropertyChangeVetoException {
  }

  /**
   * {@inheritDoc}
   */
  public void propertyChanged(PropertyChangeEvent e) {
    Value v = (Value) super.getValue();
    // A missing or null value has nothing to convert.
    if (v == null || v.isNull()) return;

    Value.Type type = getValueTypeByTypeProp();
    // When the type already matches, nothing is written, so an unrelated change to the type
    // property leaves the value alone.
    if (v.getType() == type)  return;

    Value newValue = createNewValue(v, type);
    try {
      // The conversion joins the event's undo, so undoing the type change also restores the old
      // value; a veto is only printed and leaves the value as it was.
      e.addUndo(doSetValue(newValue, true));
    }
    catch (PropertyException ex) {
      ex.printStackTrace();
    }
  }


  /**
   * {@inheritDoc}
   */
  public void propertyChanged(CategoryPropertyEvent e) {
    // Converts the item's value when its type column changes
    if (!_typeCol.equals(e.getPropertyName()))  return;

    // The value stored under this property's name in the changed row is converted; a null result
    // is stored in the item as null.
    CategoryItem item = e.getItem();
    Value.Type type = getValueTypeByCategoryItem(item);

    Value newValue = createNewValue(Value.create(item.getValue(getName())), type);
    e.addUndo(item.setValue(getName(), (newValue == null) ? null : newValue.getValue()));
  }


  /**
   * {@inheritDoc}
   */
  public void itemAdded(CategoryPropertyEvent e) {
    // Do not care
  }


  /**
   * {@inheritDoc}
   */
  public void itemRemoved(CategoryPropertyEvent e) {
    // Do not care
  }


  /**
   * Maps the type to a cached editor name, using the multiline editor for strings; if the cache
   * has no editor for that name, this throws IllegalStateException.
   */
  private static PropertyEditor getEditor(Value.Type type) {
    PropertyEditor editor = null;
    EditorCache ec = EditorCache.getInstance();

    switch (type.getIndex()) {
      case 1: // boolean
        editor = ec.getEditor("boolean");
        break;
      case 2: // integer
        editor = ec.getEditor("int");
        break;
      case 3: // double
        editor = ec.getEditor("double");
        break;
      case 4: // decimal
        editor = ec.getEditor("decimal");
        break;
      case 5: // string
        editor = ec.getEditor("multiline");
        break;
      case 6: // datetime
        editor = ec.getEditor("datetime");
        break;
      default:
        editor = ec.getEditor("string");
        break;
    }

    if (editor == null) throw new IllegalStateException();
    return editor;
  }


  private static class MyEditor implements PropertyEditor {
    private PropertyEditor _currentEditor;
    private VariantProperty _prop;

    /**
     * {@inheritDoc}
     */
    public void setProperty(Property prop) {
      // getNakedProperty unwraps any decorator so that the cast reaches the VariantProperty
      // itself.
      _prop = (VariantProperty) PropertyUtil.getNakedProperty(prop);
    }


    /**
     * {@inheritDoc}
     */
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
      // A delegate is chosen each time a cell starts editing, so rows with different types get
      // different editors.
      PropertyEditor editor = VariantProperty.getEditor(_prop.getValueType(row, column));
      editor.setProperty(_prop);

      _currentEditor = editor;
      // The row's item is recorded so that isInteger, isBigDecimal and the choice adapter follow
      // this row's type while the delegate edits.
      if (_prop._typeCol != null)  _prop._currentEditItem = _prop.getCategoryItem(row);
      return editor.getTableCellEditorComponent(table, value, isSelected, row, column);
    }


    /**
     * {@inheritDoc}
     */
    public void addCellEditorListener(CellEditorListener l) {
      // Listener, value, stop and cancel calls made before any cell was opened throw
      // IllegalStateException; isCellEditable instead returns true, so editing can still begin.
      if (_currentEditor == null) throw new IllegalStateException();
      _currentEditor.addCellEditorListener(l);
    }


    /**
     * {@inheritDoc}
     */
    public void removeCellEditorListener(CellEditorListener l) {
      if (_currentEditor == null) throw new IllegalStateException();
      _currentEditor.removeCellEditorListener(l);
    }


    /**
     * {@inheritDoc}
     */
    public void cancelCellEditing() {
      if (_currentEditor == null) throw new IllegalStateException();
      _currentEditor.cancelCellEditing();
    }


    /**
     * {@inheritDoc}
     */
    public Object getCellEditorValue() {
      if (_currentEditor == null) throw new IllegalStateException();
      return _currentEditor.getCellEditorValue();
    }


    /**
     * {@inheritDoc}
     */
    public boolean isCellEditable(EventObject anEvent) {
      if (_currentEditor == null) return true;
      return _currentEditor.isCellEditable(anEvent);
    }


    /**
     * {@inheritDoc}
     */
    public boolean shouldSelectCell(EventObject anEvent) {
      if (_currentEditor == null) throw new IllegalStateException();
      return _currentEditor.shouldSelectCell(anEvent);
    }


    /**
     * {@inheritDoc}
     */
    public boolean stopCellEditing() {
      if (_currentEditor == null) throw new IllegalStateException();
      return _currentEditor.stopCellEditing();
    }
  }

  private static class MyRenderer implements PropertyRenderer {
    private VariantProperty _prop;

    /**
     * {@inheritDoc}
     */
    public void setProperty(Property prop) {
      _prop = (VariantProperty) PropertyUtil.getNakedProperty(prop);
    }


    /**
     * {@inheritDoc}
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      EditorCache ec = EditorCache.getInstance();
      TableCellRenderer renderer = null;

      // Integer, double and unlisted indexes get no cached renderer and fall back to the table's
      // String renderer.
      switch (_prop.getValueType(row, column).getIndex()) {
        case 5: // string
          renderer = ec.getRenderer("plain");
          break;
        case 2: // integer
          break;
        case 1: // boolean
          renderer = ec.getRenderer("boolean");
          break;
        case 3: // double
          break;
        case 4: // decimal
          renderer = ec.getRenderer("decimal");
          break;
        case 6: // datetime
          renderer = ec.getRenderer("datetime");
          break;
        default:
          break;
      }

      if (renderer == null) renderer = table.getDefaultRenderer(String.class);

      // Cached renderers that are PropertyRenderers are pointed at this property before they draw.
      if (renderer instanceof PropertyRenderer) {
        ((PropertyRenderer) renderer).setProperty(_prop);
      }

      return renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
  }
}
