/*
 * Keeps the named parameters of an SQL or procedure call, each with a direction, an SQL type, a
 * Value and an optional Velocity macro. compile is called once per parameter element and fills the
 * map. init supplies the ExecuteContext that macro evaluation needs. getParameterValue evaluates a
 * macro on its first read and stores the result in the entry's Value until resetMacro clears the
 * flag. At most one parameter may have the RESULTSET type; it must be OUT and its name is also
 * held separately. clone and assign give the copy its own Value objects.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage.jdbc;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.macro.PropertyMacro;
import com.pelvonia.asteria.flowlibrary2.property.macro.PropertyMacroByVelocity;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class JDBCSQLParameterProperty extends CategoryProperty {

  private final static String _A_NAME       = "Name";
  private final static String _A_IO         = "InOut";
  private final static String _A_TYPE       = "Type";
  private final static String _A_DEFAULT    = "Default";
  private final static String _A_MACRO = "macro";

  public final static int IO_IN             = 1;
  public final static int IO_OUT            = 2;
  public final static int IO_INOUT          = 3;

  /**
   * Stays null until init is called, and while it is null macros are not evaluated and the stored
   * Value is returned as is.
   */
  protected ExecuteContext _context = null;
  private Map<String, Entry> _map = new HashMap<String, Entry>();
  /**
   * Set only by compile, and a second RESULTSET parameter is rejected.
   */
  private String _resultSetParameter = null;


  /**
   * JDBCSQLParameterProperty
   *
   * @param name String
   */
  public JDBCSQLParameterProperty(String name) {
    super(name);
  }

  /**
   * init
   *
   * @param context ExecuteContext
   */
  public void init(ExecuteContext context) {

    _context = context;
  }

  /**
   * getEntry
   *
   * @param name String
   * @return Entry
   */
  private Entry getEntry(String name) {
    return _map.get(name);
  }

  /**
   * getValue
   *
   * @param name String
   * @return Value
   */
  @Override
  public Value getValue(String name) {
    return getParameterValue(name);
  }

  /**
   * getParameterType
   *
   * @param parameterName String
   * @return int
   */
  public int getParameterType(String parameterName) {
    // The name must have been compiled: getEntry returns null for unknown names, and the field
    // read then throws.
    Entry entry = getEntry(parameterName);
    return entry.type;
  }

  /**
   * getParameterIO
   *
   * @param parameterName String
   * @return int
   */
  public int getParameterIO(String parameterName) {
    Entry entry = getEntry(parameterName);
    return entry.io;
  }

  /**
   * getParameterValue
   *
   * @param name String
   * @return Value
   */
  public Value getParameterValue(String name) {

    Entry entry = getEntry(name);
    if (entry == null) {
      return null;
    }

    // For a RESULTSET entry this is null, because compile stores it without a Value.
    Value returnValue = entry.value;
    // 带有macro属性的时候，在这里将macro的值设置到property里, 然后才返回给外部
    if (entry.macro != null && _context != null) {
      if (entry.bSetMacro == false) {
        String str = entry.macro.format(_context);
        try {
          // The macro text is converted to the Value's existing type and written into the entry's
          // own Value, so later reads return it until resetMacro.
          returnValue.setValue(returnValue.getType(), str);
        }
        catch (ValueConvertException e) {
          // On a conversion failure the Value becomes null, and the flag is still set below, so
          // the macro is not retried until resetMacro.
          _context.warn(1004, _context.getCurrentComponent().getName(), entry.macro.getString(), str);
          returnValue.setNull();
        }
        entry.bSetMacro = true;
      }

      return returnValue;
    } else {
      return returnValue;
    }
  }

  /**
   * isNull
   *
   * @return boolean
   */
  public boolean isNull() {
    // True only when no parameter has been compiled.
    return (_map.size() == 0);
  }

  /**
   * keySet
   *
   * @return Set
   */
  public Set<String> keySet() {
    return _map.keySet();
  };

  /**
   * size
   *
   * @return int
   */
  public int size() {
    return _map.size();
  }

  /**
   * getResultSetParameterName
   *
   * @return String
   */
  public String getResultSetParameterName() {
    return _resultSetParameter;
  }

  /**
   * compile
   *
   * @param el Element
   * @throws CompileException
   */
  public void compile(Element el) throws CompileException {

    // DOM getAttribute returns an empty string for a missing attribute, so a missing Name fails
    // the length check below.
    String name = el.getAttribute(_A_NAME);
    String strIO = el.getAttribute(_A_IO);
    String strType = el.getAttribute(_A_TYPE);
    String def = el.getAttribute(_A_DEFAULT);

    if (name.length() == 0) {
      throw new CompileException(2039,
                                 name);
    }

    int io;
    // Direction matching ignores case, so "IN", "Out" and "In/Out" are accepted; anything else
    // fails with the qualified parameter name.
    if (strIO.equalsIgnoreCase("in")) {
      io = IO_IN;
    }
    else if (strIO.equalsIgnoreCase("out")) {
      io = IO_OUT;
    }
    else if (strIO.equalsIgnoreCase("in/out")) {
      io = IO_INOUT;
    }
    else {
      throw new CompileException(2034,
                                 getName() + "." + name, strIO);
    }

    // Unlike the direction, this type name is compared case-sensitively.
    if (strType.equals("RESULTSET")) {
      if (io != IO_OUT) {
        throw new CompileException(2034,
                                   getName() + "." + name, strIO);
      }
      if (_resultSetParameter != null) {
        throw new CompileException(2301);
      }
      // The entry has no Value and type -10, and the method returns early, so default and macro
      // attributes are ignored for it.
      _map.put(name, new Entry(null, io, -10));
      _resultSetParameter = name;
      return;
    }

    // The type name is mapped to an SQL type and then to a Value type; a name with no Value type
    // is rejected.
    int type = ColumnInfo.strToSQLType(strType);
    Value.Type vt = ColumnInfo.sqlTypeToValueType(type);
    if (vt == null) {
      throw new CompileException(2034,
                                 getName() + "." + name, strType);
    }

    // An empty Default means no default, so the Value is created from null.
    if (def.length() == 0) {
      def = null;
    }

    PropertyMacroByVelocity velocity = null;
    // The macro attribute is looked up in the element's own namespace, and a non-empty macro
    // replaces any default value.
    if (el.getAttributeNodeNS(el.getNamespaceURI(), _A_MACRO) != null){
      try {
        String macroStr = el.getAttributeNS(el.getNamespaceURI(), _A_MACRO);
        if (macroStr != null && macroStr.length() > 0) {
          velocity = new PropertyMacroByVelocity(macroStr);
          def = null;
        }
      }
      catch (PropertyException e) {
      }
    }

    try {
      // The default string is converted to the Value type here; if it cannot be converted,
      // compilation fails with that text.
      Value value = new Value(vt, def);
      _map.put(name, new Entry(value, io, type, (PropertyMacro) (Object) velocity));
    }
    catch (ValueConvertException e) {
      throw new CompileException(2014,
                                 getName() + "." + name, def);
    }
  }

  /**
   * clearMacro
   *
   * @param name String
   */
  public void clearMacro(String name) {
    if (_map != null) {
      Entry entry = _map.get(name);
      if (entry != null) {
        // With the macro removed, later reads return the stored Value directly.
        entry.macro = null;
      }
    }
  }

  /**
   * resetMacro
   */
  public void resetMacro() {
    // Clearing every flag makes the next read of each macro parameter evaluate its macro again.
    if (_map != null) {
      Iterator<String> it = _map.keySet().iterator();
      while (it.hasNext()) {
        Entry entry = _map.get(it.next());
        entry.bSetMacro = false;
      }
    }
  }

  /**
   * clone
   *
   * @return Object
   */
  @Override
  public Object clone() {

    JDBCSQLParameterProperty ret = (JDBCSQLParameterProperty) super.clone();
    // The new map holds copies of the entries, so values and macro state are not shared with the
    // clone. An entry without a Value (RESULTSET) is kept as is.
    ret._map = new HashMap<String, Entry>();

    Iterator<Map.Entry<String, Entry>> it = _map.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Entry> entry = it.next();
      Entry src = entry.getValue();
      ret._map.put(entry.getKey(), src.value == null ? src : new Entry(src));
    }

    return ret;
  }

  /**
   * assign
   *
   * @param prop Property
   * @throws IllegalStateException
   */
  public void assign(Property prop) {

    // Only a property with the same name may be assigned; the cast that follows also requires the
    // same class.
    if (! prop.getName().equals(getName())) {
      throw new IllegalStateException();
    }

    JDBCSQLParameterProperty sp = (JDBCSQLParameterProperty) prop;

    // All existing entries are replaced, not merged.
    _map.clear();
    Iterator<Map.Entry<String, Entry>> it = sp._map.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Entry> entry = it.next();
      _map.put(entry.getKey(), new Entry(entry.getValue()));
    }

    _resultSetParameter = sp._resultSetParameter;
  }

  /**
   * One compiled parameter: io is one of the IO_ constants, type is the SQL type code, and
   * bSetMacro records whether the macro result is already in value.
   */
  static class Entry implements Cloneable {
    public Value value;
    public PropertyMacro macro;
    public int io;
    public int type;
    public boolean bSetMacro = false;

    public Entry(Value value, int io, int type) {
      this.value = value;
      this.io = io;
      this.type = type;
    }

    public Entry(Value value, int io, int type, PropertyMacro macro) {
      this.value = value;
      this.io = io;
      this.type = type;
      this.macro = macro;
    }

    /**
     * The copy gets its own Value but shares the macro object, and its bSetMacro starts false, so
     * it evaluates the macro again on first read.
     */
    public Entry(Entry entry) {
      this.io = entry.io;
      this.type = entry.type;
      this.value = new Value(entry.value);
      this.macro = entry.macro;
    }

    /**
     * Rebuilds the macro from its string with the same kind as the source; if that fails, ret
     * keeps the reference that super.clone copied.
     */
    @Override
    public Object clone() {
      try {
        Entry ret = (Entry) super.clone();
        ret.value = new Value(this.value);
        if (this.macro != null) {
          try {
            ret.macro = this.macro instanceof PropertyMacroByVelocity
                ? new PropertyMacroByVelocity(this.macro.getString())
                : new PropertyMacro(this.macro.getString());
          }
          catch (PropertyException e) {
          }
        }
        return ret;
      }
      catch (CloneNotSupportedException e) {
        throw new IllegalStateException();
      }
    }
  }
}
