/*
 * Holds the stream settings of a connector in a flow editor: a stream-type property, the per-type
 * properties that go with it, and a field definition, all editable with undo support. The
 * package-visible streamTypeChanged swaps the property list for the new type's metadata
 * properties, converts the field definition and returns a command that can restore either state.
 * Events from the held field definition are re-sent with this object as their source, and some
 * event ids also raise refresh events for the FieldCount or Namespace property. Imports from
 * another StreamDefinition or from an aspect Format run through the same type change and then copy
 * values by property name into one CompoundEdit. A reference id links the definition to a Format
 * so it can be resynchronised later.
 */
package com.pelvonia.asteria.flowbuilder2.stream;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectOrientable;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectOrientatedSynchronizer;
import com.pelvonia.asteria.flowbuilder2.command.AspectOrientateCommand;
import com.pelvonia.asteria.flowbuilder2.component.ComponentConnector;
import com.pelvonia.asteria.flowbuilder2.constants.DefinitionConstants;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionEvent;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionListener;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinitionFactory;
import com.pelvonia.asteria.flowengine2.aspect.Format;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyEditableEvent;
import com.pelvonia.gui.property.inspector.AbstractPropertyEditable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StreamDefinition extends AbstractPropertyEditable
    implements PropertyHolder, Cloneable, AspectOrientable {
  /**
   * Id of the linked Format, or null when not linked; synchronizeFormat clears it when the Format
   * cannot be found, and clone resets it for the copy.
   */
  private String referenceId = null;
  //定義プロパティの生成時にかならず生成されるプロパティ
  private StreamTypeProperty _typeProp;
  //ストリーム定義
  private FieldDefinition _fieldDef = null;
  //同期元ストリーム定義
  private StreamDefinition _syncDef = null;
  /**
   * Created lazily by setSyncDefinition, registered on _syncDef for both property and field
   * events, and dropped when the source is cleared.
   */
  private StreamSynchronizer _synchronizer = null;
  //フィールド数プロパティを監視するリスナー
  private PropertyChangeListener _fieldCountListener = null;
  //ストリーム定義を監視するリスナー
  private FieldDefinitionListener _fieldDefListener = null;
  /**
   * FieldDefinitionListenerのイベントシリーズの種類。
   * FieldDefinitionEventを発行する必要のないコンストラクションの処理を
   * FieldDefinitionListenerに通知しないようにするために、イベント発行時に
   * このフィールドのタイプを変更する
   */
  private int _eventSeriesType = 1;
  /**
   * Only stored and returned by the accessors below; nothing else in this class reads it.
   */
  private boolean _streamReadOnly = false;

  //コンストラクタ
  public StreamDefinition(ComponentConnector con, boolean allowAny) {
    // The type property is added first and then given the connector's default format; a
    // PropertyException is only printed, so the property keeps whatever value it was built with.
    _typeProp = new StreamTypeProperty(con, allowAny);
    addProperty(_typeProp);
    try {
      _typeProp.setValue(new Long(con.getDefaultStreamFormat()));
    } catch (PropertyException e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds a definition without a connector, whose type is limited to acceptTypes; the given
   * properties follow the type property in list order, and fd is attached through
   * setFieldDefinition so its events are forwarded from the start.
   */
  public StreamDefinition(int acceptTypes, int type, List propList, FieldDefinition fd) {
    _typeProp = new StreamTypeProperty(acceptTypes);
    try {
      _typeProp.setValue(new Long(type));
    } catch(PropertyException e) {
      e.printStackTrace();
    }
    addProperty(_typeProp);
    for (int i = 0; i < propList.size(); i++) {
      addProperty((Property)propList.get(i));
    }
    setFieldDefinition(fd);
  }

  /**
   * 定義のラベルを取得する
   * @return ラベル文字列
   */
  public String getName() {
    return _typeProp.getName();
  }

  public ComponentConnector getOwnerConnector() {
    return _typeProp.getOwnerConnector();
  }

  /**
   * There is one category, and getPropertyHolder returns this for any name, so every property is
   * shown under it.
   */
  public String[] getCategoryNames() {
    String[] ret = {"Stream Properties"};
    return ret;
  }

  public PropertyHolder getPropertyHolder(String category) {
    return this;
  }

  public String getDisplayCategoryName(String category) {
    return "";
  }

  public StreamTypeProperty getStreamTypeProperty() {
    return _typeProp;
  }

  public int getStreamType() {
    return _typeProp.getStreamType();
  }

  //コネクタ定義とリンク接続全ての共通のストリームと互換性のあるストリームタイプを取得
  public int getAcceptStreamTypes() {
    return _typeProp.getAcceptTypes();
  }

  public boolean isStreamReadOnly() {
    return _streamReadOnly;
  }

  public void setStreamReadOnly(boolean value) {
    _streamReadOnly = value;
  }

  /**
   * Returns null when the accept types are unchanged, so callers can skip adding an edit;
   * otherwise the new value is applied at once, and the command puts back the old value on undo.
   */
  public UndoableEdit setAcceptStreamTypes(int type) {
    int old = _typeProp.getDefinedAcceptTypes();
    if (old == type) {
      return null;
    }
    _typeProp.setDefinedAcceptTypes(type);
    return new AcceptStreamTypesChangeCommand(old, type);
  }

  public boolean isAcceptType(int type) {
    return _typeProp.isAcceptType(type);
  }

  //フィールド数プロパティを取得
  public FieldCountProperty getFieldCountProperty() {
    // Linear scan by property type in which the first match wins; the entry is unwrapped through
    // getNakedProperty before the cast, and null is returned when no such property exists.
    for (int i = 0; i < _propList.size(); i++) {
      Property prop = (Property)_propList.get(i);
      if (prop.getType().equals("FieldCount")) {
        return (FieldCountProperty)PropertyUtil.getNakedProperty(prop);
      }
    }
    return null;
  }

  //Namespace属性を取得
  private NamespaceProperty getNamespaceProperty() {
    // Same scan as getFieldCountProperty, keyed on type "Namespace"; only doFieldChanged uses it.
    for (int i = 0; i < _propList.size(); i++) {
      Property prop = (Property)_propList.get(i);
      if (prop.getType().equals("Namespace")) {
        return (NamespaceProperty)PropertyUtil.getNakedProperty(prop);
      }
    }
    return null;
  }

  /**
   * Every FieldCount property gets the one shared listener, which is created once; any change to
   * its value fires a structure change so the editor rebuilds its view.
   */
  public void addProperty(Property prop) {
    super.addProperty(prop);
    if (prop.getType().equals("FieldCount")) {
      if (_fieldCountListener == null) {
        _fieldCountListener = new PropertyChangeListener() {
          public void propertyChanged(PropertyChangeEvent event) {
            firePropertyStructureChanged();
          }
          public void propertyChanging(PropertyChangeEvent event) {
          }
        };
      }
      prop.addPropertyChangeListener(_fieldCountListener);
    }
  }

  /**
   * Detaches the shared FieldCount listener, so a removed property no longer triggers structure
   * changes on this definition.
   */
  public void removeProperty(Property prop) {
    super.removeProperty(prop);
    if (prop.getType().equals("FieldCount")) {
      if (_fieldCountListener != null) {
        prop.removePropertyChangeListener(_fieldCountListener);
      }
    }
  }

  private void clearProperties() {
    // Walks backwards because removeProperty shrinks _propList, and a forward index would skip
    // entries; the type property is kept, so afterwards it is the only property left.
    for (int i = _propList.size() - 1; i >= 0; i--) {
      Property prop = (Property)_propList.get(i);
      if (prop != _typeProp) {
        removeProperty(prop);
      }
    }
  }

  //ストリーム定義を取得
  public FieldDefinition getFieldDefinition() {
    return _fieldDef;
  }

  /**
   * ストリーム定義を設定する。内部でFieldDefinitionListenerを登録する
   * @param fd ストリーム定義
   */
  private void setFieldDefinition(FieldDefinition fd) {
    // Does nothing for the same instance, so no event is sent. Read-only columns of the old
    // definition are carried over by name; for example, two read-only columns on old become two
    // read-only columns on fd. When fd is null they are dropped, but the event with old and new is
    // still fired.
    if (_fieldDef != fd) {
      FieldDefinition old = _fieldDef;
      //元が定義済みの場合は、読み取り専用フィールドを保持する
      String[] readOnlyColumns = old != null? old.getReadOnlyColumns() : null;
      if (old != null && _fieldDefListener != null) {
        old.removeFieldDefinitionListener(_fieldDefListener);
      }
      _fieldDef = fd;
      if (fd != null) {
        if (_fieldDefListener == null) {
          _fieldDefListener = new FieldDefinitionListener() {
            public void fieldChanged(FieldDefinitionEvent e) {
              doFieldChanged(e);
            }
          };
        }
        fd.addFieldDefinitionListener(_fieldDefListener);
        //定義がある場合は保持しておいた読み取り専用フィールドを設定
        if (readOnlyColumns != null) {
          for (int i = 0; i < readOnlyColumns.length; i++) {
            fd.addReadOnlyColumn(DefinitionConstants.FIELD_DEFINITION_READONLY_VALUES.valueOf(readOnlyColumns[i]));
          }
        }
      }
      fireFieldChanged(new FieldDefinitionEvent(this, old, fd));
    }
  }

  /**
   * Each event is first re-fired with this as its source. For ids 3, 4 and 9 a property editable
   * event then reports the FieldCount property with the definition's current size as its new
   * value, and for id 24 the Namespace property with its current value; the old value is null in
   * both.
   */
  private void doFieldChanged(FieldDefinitionEvent e) {
    fireFieldChanged(new FieldDefinitionEvent(this, e)); //このストリーム定義を発行元として再通知
    switch (e.getId()) {
      case 3:
      case 4:
      case 9: {
        FieldCountProperty prop = getFieldCountProperty();
        if (prop != null) {
          PropertyChangeEvent pce = new PropertyChangeEvent(prop, null, new Integer(e.getFieldDefinition().size()), false);
          firePropertyEditableEvent(new PropertyEditableEvent(this, pce));
        }
        break;
      }
      case 24: {
        NamespaceProperty nprop = getNamespaceProperty();
        if (nprop != null) {
          PropertyChangeEvent pce = new PropertyChangeEvent(nprop, null, nprop.getValue(), false);
          firePropertyEditableEvent(new PropertyEditableEvent(this, pce));
        }
        break;
      }
    }
  }

  public void addFieldDefinitionListener(FieldDefinitionListener l) {
    _listenerList.add(FieldDefinitionListener.class, l);
  }

  public void removeFieldDefinitionListener(FieldDefinitionListener l) {
    _listenerList.remove(FieldDefinitionListener.class, l);
  }

  /**
   * The series type is stamped only when it differs from the default 1. During
   * doImportFieldDefinition it is 2 and then 3, so listeners can tell the type change from the
   * import that follows.
   */
  private void fireFieldChanged(FieldDefinitionEvent e) {
    if (_eventSeriesType != 1) {
      e.setSeriesType(_eventSeriesType);
    }
    FieldDefinitionListener[] ls = _listenerList.getListeners(FieldDefinitionListener.class);
    if (ls.length == 0) {
      return;
    }
    for (int i = 0; i < ls.length; i++) {
      ls[i].fieldChanged(e);
    }
  }

  /**
   * ストリームタイプを変更する
   * @param nv ストリームタイプ
   * @return 編集通知
   */
  public UndoableEdit setStreamType(int nv) {
    // A PropertyException becomes an IllegalStateException with no message; otherwise the caller
    // gets whatever edit the type property's setValue returns.
    try {
      return _typeProp.setValue(new Long(nv));
    } catch (PropertyException e) {
      throw new IllegalStateException();
    }
  }

  /**
   * ストリームタイププロパティの値変更に伴って、他のプロパティを自動変更する
   * @param ov 変更前のストリームタイプ
   * @param nv 変更後のストリームタイプ
   * @return 編集通知
   */
  UndoableEdit streamTypeChanged(int ov, int nv) {
    return streamTypeChanged(ov, nv, null);
  }

  
  /**
   * For each FlowProperty with a loading default, the default string is applied; a value that
   * fails to parse leaves that property as it was.
   */
  public void applyLoadingDefault() {
    for (Iterator it = getProperties(); it.hasNext(); ) {
      Object o = it.next();
      if (o instanceof FlowProperty) {
        FlowProperty prop = (FlowProperty)o;
        String s = prop.getLoadingDefault();
        if (s != null) {
          try {
            prop.setValueAsString(s);
          } catch (PropertyException e) {
            //ignore
          }
        }
      }
    }
  }
  
  //新しいストリームタイプのプロパティとstream定義に置き換える
  private UndoableEdit streamTypeChanged(int ov, int nv, FieldDefinition fd) {
    //元のプロパティとstream定義を保存しておく
    List oldProps = new ArrayList(_propList);
    // oldProps, copied just above, and oldDef are taken before clearProperties changes _propList
    // in place, so the returned command can restore them.
    FieldDefinition oldDef = _fieldDef;

    clearProperties();
    // The new type's properties come from the metadata's cloneProperties list and are added
    // through addProperty, so a FieldCount property among them gets the shared listener.
    StreamMetaData meta = StreamMetaData.getInstance(nv);
    List list = meta.cloneProperties();
    for (int i = 0; i < list.size(); i++) {
      addProperty((Property)list.get(i));
    }
    //stream定義の型を変更する
    if (fd == null && nv != 0 && nv != -1) {
      fd = FieldDefinitionFactory.convert(oldDef, meta.getFieldDefinitionType(), meta.getAcceptFieldTypes());
    }
    FieldCountProperty fcp = getFieldCountProperty();
    if (fcp != null) {
      int cnt = fcp.intValue();
      // Fields are created only when the definition is empty, the count is above zero, and the old
      // definition was not name-locked. For example, a count of 3 on an empty definition adds
      // field1, field2 and field3, because each name uses the size before its add.
      if (fd.size() == 0 && cnt > 0 && !(oldDef != null && oldDef.isNameLock())) {
        //新規でStream定義の場合はFieldCountPropertyの設定どおりにする
        while(fd.size() < cnt) {
          fd.add(fd.createField("field" + (fd.size() + 1)));
        }
      }
      // Binds the new FieldCount property back to this definition.
      fcp.setStreamDefinition(this);
    }

    // The definition is attached only after the new properties are in place, so its change event
    // goes out once the property list is complete.
    setFieldDefinition(fd);
    // Only type 256 gets a Namespace property; it is added after the metadata properties and is
    // bound to this definition.
    if (nv == 256) {
      addProperty(new NamespaceProperty(this));
    }
    firePropertyStructureChanged();
    // The command's constructor captures the current list and definition as its redo state, so it
    // must be built after every change above.
    return new StreamTypeChangeCommand(ov, nv, oldProps, oldDef);
  }

  /**
   * ストリーム定義をインポートする
   * @param sd インポート対象のストリーム定義
   * @return 編集通知
   */
  public UndoableEdit importStreamDefinition(StreamDefinition sd) {
    return importStreamDefinition(sd, false);
  }

  /**
   * There are three cases. A different type means a type change followed by a field import in one
   * compound edit. The same type with a different definition, compared by equals or because one
   * side is null, means a field import alone. Otherwise nothing changes at this stage. Then every
   * property of this is matched by name in sd, and differing values are copied. The method returns
   * null when nothing changed at all.
   */
  public UndoableEdit importStreamDefinition(StreamDefinition sd, boolean keepFieldId) {
    CompoundEdit ce = null;
    FieldDefinition fd = sd.getFieldDefinition();
    int oldType = getStreamType();
    if (oldType != sd.getStreamType()) {
      ce = new CompoundEdit();
      doImportFieldDefinition(sd.getStreamType(), fd, ce, keepFieldId);
    } else if ((fd == null && getFieldDefinition() != null) || (fd != null && !fd.equals(getFieldDefinition()))) {
      ce = new CompoundEdit();
      ce.addEdit(importFieldDefinition(oldType, fd, keepFieldId));
    }
    for (Iterator it = getProperties(); it.hasNext(); ) {
      Property prop1 = (Property)it.next();
      // Namespace properties are skipped because each is bound to its own definition.
      if (prop1 instanceof NamespaceProperty) {
        continue;
      }
      // Properties that sd lacks keep their current values.
      Property prop2 = sd.getProperty(prop1.getName());
      if (prop2 == null) {
        continue;
      }
      Object o1 = prop1.getValue();
      Object o2 = prop2.getValue();
      // Null-aware inequality check, so two null values are treated as equal and no edit is made.
      if ((o1 == null && o2 != null) || (o1 != null && !o1.equals(o2))) {
        try {
          UndoableEdit undo = prop1.setValue(o2);
          if (undo != null) {
            if (ce == null) {
              ce = new CompoundEdit();
            }
            ce.addEdit(undo);
          }
        } catch (PropertyException e) {
          //ありえない
          e.printStackTrace();
        }
      }
    }
    // end is called only on an edit that was created; a null return tells the caller there is
    // nothing to undo.
    if (ce != null) {
      ce.end();
    }
    return ce;
  }

  /**
   * ストリーム定義を設定する
   * @param type ストリーム形式
   * @param fd 新しいストリーム定義
   * @return 編集通知
   */
  public UndoableEdit importFieldDefinition(int type, FieldDefinition fd) {
    return importFieldDefinition(type, fd, false);
  }

  /**
   * With the same type, the call goes straight to the current definition's own import and expects
   * _fieldDef to be set; with a different type, the type change and the import are wrapped in one
   * ended CompoundEdit.
   */
  public UndoableEdit importFieldDefinition(int type, FieldDefinition fd, boolean keepFieldId) {
    int oldType = getStreamType();
    if (type != oldType) {
      CompoundEdit ce = new CompoundEdit();
      doImportFieldDefinition(type, fd, ce, keepFieldId);
      ce.end();
      return ce;
    } else {          
      return _fieldDef.importFieldDefinition(fd, keepFieldId);
    }
  }

  //ストリームタイプを変更してからstream定義をインポートする
  private void doImportFieldDefinition(int type, FieldDefinition fd, CompoundEdit ce, boolean keepFieldId) {
    try {
      // Events fired by the type change carry series type 2, and events from the import carry 3.
      // The finally block restores 1 even if an exception escapes. The type change may replace
      // _fieldDef, so the import goes into the new definition, and it is skipped when either
      // definition is null.
      _eventSeriesType = 2;
      try {
        ce.addEdit(_typeProp.setValue(new Long(type)));
      } catch (PropertyException e) {
        //無視
      }
      _eventSeriesType = 3;
      if (_fieldDef != null && fd != null) {
        ce.addEdit(_fieldDef.importFieldDefinition(fd, keepFieldId));
      }
    } finally {  
      _eventSeriesType = 1;
    }
  }

  public StreamDefinition getSyncDefinition() {
    return _syncDef;
  }

  /**
   * The synchronizer's listeners move from the old source to the new one. The same synchronizer is
   * reused when switching between sources and is dropped when the source becomes null; passing the
   * current source does nothing.
   */
  public void setSyncDefinition(StreamDefinition sd) {
    if (_syncDef != sd) {
      if (_syncDef != null) {
        _syncDef.removePropertyEditableListener(_synchronizer);
        _syncDef.removeFieldDefinitionListener(_synchronizer);
      }
      _syncDef = sd;
      if (_syncDef != null) {
        if (_synchronizer == null) {
          _synchronizer = new StreamSynchronizer(this);
        }
        _syncDef.addPropertyEditableListener(_synchronizer);
        _syncDef.addFieldDefinitionListener(_synchronizer);
      } else if (_synchronizer != null) {
        _synchronizer = null;
      }
    }
  }

  /**
   * Copies the definition for another connector. Properties are rebuilt one by one: the type
   * property is rebuilt from this definition's accept types and current type when con is null, or
   * cloned for con otherwise. A Namespace property is recreated and bound to the copy, and every
   * other property is cloned. The field definition is cloned, and the FieldCount property is
   * rebound to the copy.
   */
  public StreamDefinition clone(ComponentConnector con) {
    try {
      StreamDefinition ret = (StreamDefinition)super.clone(false);
      //プロパティと項目定義は内部の要素をコピーする
      StreamMetaData meta = StreamMetaData.getInstance(ret.getStreamType());
      // These are cleared before ret.addProperty and ret.setFieldDefinition run, so the copy
      // creates its own listeners instead of reusing the original's anonymous ones, which call
      // back into the original.
      ret._fieldDefListener = null;
      ret._fieldCountListener = null;
      ret._syncDef = null;
      ret._synchronizer = null;
      ret.referenceId = null;
      for (int i = 0; i < _propList.size(); i++) {
        Property prop = (Property)_propList.get(i);
        if (prop instanceof StreamTypeProperty) {
          if (con == null) {
            ret._typeProp = new StreamTypeProperty(getAcceptStreamTypes());
            try {
              ret._typeProp.setValue(new Long(getStreamType()));
            } catch (PropertyException e) {
              //無視
            }
          } else {
            ret._typeProp = ((StreamTypeProperty)prop).clone(con);
          }
          prop = ret._typeProp;
        } else if (prop instanceof NamespaceProperty) {
          //複製先のストリーム定義に結び付けて新規に生成する
          prop = new NamespaceProperty(ret);
        } else {
          prop = (Property)prop.clone();
        }
        // meta can be null here, so metadata listeners are added only when it exists, and only
        // onto the new property objects.
        if (meta != null) {
            //クローンしたプロパティにしかListenerをaddできない
            PropertyChangeListener[] listeners =
              meta.getPropertyChangeListeners(prop.getName());
            if (listeners != null) {
              for (int j = 0; j < listeners.length; j++) {
                prop.addPropertyChangeListener(listeners[j]);
              }
            }
        }
        ret.addProperty(prop);
      }
      if (_fieldDef != null) {
        ret.setFieldDefinition((FieldDefinition)_fieldDef.clone());
      }
      FieldCountProperty fcp = ret.getFieldCountProperty();
      if (fcp != null) {
        fcp.setStreamDefinition(ret);
      }
      return ret;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException();
    }
  }

  /**
   * Undo restores the type, property list and definition saved before the change; redo restores
   * those captured at construction.
   */
  private class StreamTypeChangeCommand extends AbstractUndoableEdit {
    private int _oldValue, _newValue;
    private List _oldProps, _newProps;
    private FieldDefinition _oldDef, _newDef;
    
    public StreamTypeChangeCommand(int ov, int nv, List oldProps, FieldDefinition oldDef) {
      _oldValue = ov;
      _newValue = nv;
      _oldProps = oldProps;
      _oldDef = oldDef;
      _newProps = new ArrayList(_propList);
      _newDef = _fieldDef;
    }
    
    public void undo() throws CannotUndoException {
      super.undo();
      process(_oldValue, _oldProps, _oldDef);
    }
    
    public void redo() throws CannotRedoException {
      super.redo();
      process(_newValue, _newProps, _newDef);
    }
    
    /**
     * The type is set through the two-argument setValue. The saved list is then re-added with the
     * type property skipped, because clearProperties keeps it and adding it again would duplicate
     * it. setFieldDefinition re-registers the listener and fires the field event.
     */
    private void process(int value, List props, FieldDefinition def) {
      try {
        _typeProp.setValue(new Long(value), false);
      } catch (PropertyException e) {
        //無視
      }
      clearProperties(); //内部的にStreamTypeProperty以外の参照をクリア
      for (int i = 0; i < props.size(); i++) {
        Property prop = (Property)props.get(i);
        if (prop != _typeProp) {
          addProperty(prop);
        }
      }
      setFieldDefinition(def);
      firePropertyStructureChanged();
    }
  }
  
  /**
   * Swaps definitions through setFieldDefinition, so listener re-registration, read-only column
   * carry-over and the field event all happen on both undo and redo.
   */
  private class FieldDefinitionChangeCommand extends AbstractUndoableEdit {
    private FieldDefinition _oldDef, _newDef;
    
    public FieldDefinitionChangeCommand(FieldDefinition oldDef, FieldDefinition newDef) {
      _oldDef = oldDef;
      _newDef = newDef;
    }
    
    public void undo() throws CannotUndoException {
      super.undo();
      setFieldDefinition(_oldDef);
    }
    
    public void redo() throws CannotRedoException {
      super.redo();
      setFieldDefinition(_newDef);
    }
  }
  
  /**
   * Undo and redo write the stored accept types straight to the type property.
   */
  private class AcceptStreamTypesChangeCommand extends AbstractUndoableEdit {
    private int _oldValue, _newValue;
    
    public AcceptStreamTypesChangeCommand(int o, int n) {
      _oldValue = o;
      _newValue = n;
    }
    
    public void undo() throws CannotUndoException {
      super.undo();
      _typeProp.setDefinedAcceptTypes(_oldValue);
    }
    
    public void redo() throws CannotRedoException {
      super.redo();
      _typeProp.setDefinedAcceptTypes(_newValue);
    }
  }
  
  /**
   * このStreamDefinitionに対応するFormatのaspect Id。
   */
  @Override
  public String getReferenceId() {
    return referenceId;
  }

  public void setReferenceId(String id) {
    this.referenceId = id;
  }
  
  
  /**
   * 最新版のFormatを取得して、自身と同期する。
   * @return Formatを取得できたときtrue
   */
  @Override
  public boolean synchronizeFormat() {
    // Returns false without any lookup when the definition is not linked.
    if (referenceId == null) {
      return false;
    } else {
      AspectOrientatedSynchronizer sync =
        AspectOrientatedSynchronizer.getSynchronizer();
      Format fmt = null;
      // A running synchronizer is used as it is. Otherwise the lookup runs only under a
      // ServerHomeNode root, after the synchronizer is pointed at that root and its cache is
      // cleared. A missing Format clears the link; a found one replaces the id with its own and
      // copies its content, and the edit from copyFormat is discarded.
      if (sync.isRunning()) {
        //同期処理の実行中なので、そのまま取得
        fmt = sync.findFormat(referenceId);
      } else {
        Application app = Application.getInstance();
        if (! (app.getCurrentRootContext() instanceof ServerHomeNode)) {
          return false; //ServerHomeNode以外では実行しない。
        }
        sync.setRootContext(app.getCurrentRootContext());
        sync.clearCache();
        fmt = sync.findFormat(referenceId);
      }
      if (fmt == null) {
        referenceId = null;
        return false;
      } else {
        referenceId = fmt.getFormatId();
        copyFormat(fmt);
        return true;
      }
    }
  }
  
  /**
   * FormatとDefinitionをリンクする。
   */
  public UndoableEdit referFormat(Format format) {
    // One compound edit holds the link change command and the property edits; the new id is stored
    // after doSetAspectProperties has run.
    CompoundEdit undoEdit = new CompoundEdit();
    String newId = format.getFormatId();
    String oldId = null;
    if (referenceId != null) {
      oldId = new String(referenceId);
    }
    undoEdit.addEdit(new AspectOrientateCommand(this, oldId, newId));
    doSetAspectProperties(undoEdit, format);
    this.referenceId = newId;
    undoEdit.end();
    firePropertyStructureChanged();
    return undoEdit;
  }
  
  /**
   * Formatの内容を本Definitionにコピーする。
   * @param format コピーすべき内容（プロパティ一覧）を持ったFormat。
   */
  public UndoableEdit copyFormat(Format format) {
    // Unlike referFormat, this leaves referenceId untouched and only copies content.
    if (format == null) {
      throw new IllegalArgumentException("Format is null");
    }
    CompoundEdit undoEdit = new CompoundEdit();
    doSetAspectProperties(undoEdit, format);
    undoEdit.end();
    firePropertyStructureChanged();
    return undoEdit;
  }
  
  protected void doSetAspectProperties(CompoundEdit undoEdit, Format format) {
    // Builds a temporary definition that matches this one, either from the owner connector or from
    // the Format type's metadata. It sets that type, fills properties by name from the Format,
    // assigns the field definition, and then imports everything with field ids kept. Format
    // entries whose names match no property are ignored.
    Document doc = DOMUtil.newInstance().createDocument();
    StreamDefinition sd = null;
    if (getOwnerConnector() != null) {
      sd = new StreamDefinition(getOwnerConnector(),
          getStreamTypeProperty().isAllowAny());
    } else {
      int stype = format.getFormatType().type();
      StreamMetaData meta = StreamMetaData.getInstance(stype);
      sd = new StreamDefinition(getAcceptStreamTypes(), stype,
          meta.cloneProperties(),
          FieldDefinitionFactory.getInstance(meta.getFieldDefinitionType(),
              meta.getAcceptFieldTypes()));
    }
    sd.setStreamType(format.getFormatType().type());
    List plst = format.getProperties();
    for (int pp = 0; pp < plst.size(); pp++) {
      com.pelvonia.asteria.flowengine2.aspect.Property prop =
        (com.pelvonia.asteria.flowengine2.aspect.Property)plst.get(pp);
      Property p = sd.getProperty(prop.getAttr("name"));
      // The type property is skipped because setStreamType above has already set the type.
      if (p != null && p instanceof StreamTypeProperty) {
        continue; //ストリームタイプは設定済みなので対象外
      }
      if (p instanceof FlowProperty) {
        FlowProperty fp = (FlowProperty) p;
        // FlowProperties that are not marked save-required are left at the temporary definition's
        // own values.
        if (fp.isSaveRequired() == false) {
          continue; //aspect保存対象外はスキップ
        }
      }
      if (p != null)
        p.assign(prop.toDefinition(doc));
    }
    com.pelvonia.asteria.flowengine2.aspect.Property fieldDef =
    (com.pelvonia.asteria.flowengine2.aspect.Property)(Object)format.getProperty("FieldDefinition");
    // Reads back the FieldDefinition entry written by assignToFormat, if the Format has one.
    if (fieldDef != null) {
      FieldDefinition fd = sd.getFieldDefinition();
      fd.assign(fieldDef.toDefinition(doc));
    }
    UndoableEdit undo = importStreamDefinition(sd, true);
    if (undo != null) {
      undoEdit.addEdit(undo);
    }
  }
  
  /**
   * AspectOrientateな状態 = 参照関係を切り離す。
   */
  public UndoableEdit discardReference() {
    // Expects a linked definition, because referenceId is copied without a null check; the command
    // records the old id so undo can relink.
    CompoundEdit undoEdit = new CompoundEdit();
    String oldId = new String(referenceId);
    undoEdit.addEdit(new AspectOrientateCommand(this, oldId, null));
    referenceId = null;
    undoEdit.end();
    firePropertyStructureChanged();
    return undoEdit;
  }
  
  /**
   * 参照先のAspectOriented Formatに本Definitionの内容をコピーする。
   * @param format 参照先のAspectOriented Format。
   */
  public void assignToFormat(Format format) {
    // Each property becomes an aspect Property carrying type and displayName attributes, with text
    // only when its string value is not null. The field definition is serialised into a FieldDef
    // element and stored under the name "FieldDefinition", which doSetAspectProperties reads back.
    Iterator itr = getProperties();
    while (itr.hasNext()) {
      Property p = (Property)itr.next();
      com.pelvonia.asteria.flowengine2.aspect.Property prop =
        new com.pelvonia.asteria.flowengine2.aspect.Property(p.getName());
      prop.setAttr("type", p.getType());
      prop.setAttr("displayName", p.getDisplayName());
      String value = p.getValueAsString();
      if (value != null) {
        prop.setText(value);
      }
      format.addContent(prop);
    }
    FieldDefinition fd = getFieldDefinition();
    if (fd != null) {
      Document doc = DOMUtil.newInstance().createDocument();
      Element e = doc.createElementNS(
          "http://www.pelvonia.com/asteria/flowengine",
          "fe:FieldDef");
      fd.assignTo(e);
      format.addContent(
          com.pelvonia.asteria.flowengine2.aspect.Property.toProperty(e,
              "FieldDefinition"));
    }
  }
}
