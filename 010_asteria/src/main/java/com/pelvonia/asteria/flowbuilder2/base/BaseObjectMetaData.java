/*
 * Describes one kind of node or link in a flow and serves as the template for creating it, holding
 * its names, icon, tooltip, category, palette flag, drag-and-drop handler, message resources,
 * property prototypes and listener registrations. newInstance builds an object through the
 * subclass's createObject. It gives that object clones of the properties and additional
 * properties, the default icon and the registered listeners, fires an object event, and then
 * assigns a default formula. That default formula is looked up from a formula file on the first
 * newInstance call and cached on the metadata, so later instances reuse it without reading the
 * file again.
 */
package com.pelvonia.asteria.flowbuilder2.base;

import com.pelvonia.asteria.flowbuilder2.dnd.DnDHandler;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectListener;
import com.pelvonia.asteria.flowbuilder2.formula.FormulaFile;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface;
import com.pelvonia.asteria.flowbuilder2.property.IconProperty;
import com.pelvonia.asteria.flowbuilder2.util.ClassUtil;
import com.pelvonia.asteria.flowengine2.resource.MessageUtil;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyGroup;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.util.MetaData;

import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/**
 * ノードやリンクの属性情報の保存をします。 メタデータからBaseObjectを作成します。
 */
public abstract class BaseObjectMetaData {

  /**
   * Sentinel stored in _defaultFormula to mean the lookup is done and found nothing, kept distinct
   * from null, which means the lookup has not happened yet.
   */
  private static final Object DUMMY = new Object();

  /**
   * Shared by all instances; each constructor increments it before use, so the first metadata
   * created gets 1 and later ones get increasing numbers in creation order.
   */
  private static int SEQ_NO = 0;

  private int _seqNo;
  private String _name = null;
  private String _defaultIcon = null;
  private String _tooltip;
  private String _displayName = null;
  private String _defaultCategory = null;
  private String _requiredLicense = null;
  private boolean _bPalette = true;
  private Map _resourceMap = null;

  private DnDHandler _dndHandler = null;
  private boolean _bIgnoreByGetPrev = false;

  private String _objectClassName = null;
  private Object _defaultFormula = null;

  private List _bolList = null;
  private List _pclList = null;

  private Icon _icon = null;
  /**
   * Prototypes only: newInstance hands each created object a clone of every entry rather than the
   * entry itself.
   */
  protected List _propList = new ArrayList();
  private List _additionalPropList = null;

  /**
   * コンストラクタ
   */
  protected BaseObjectMetaData() {
    _seqNo = ++SEQ_NO;
  }

  /**
   * シーケンス番号を取得します
   * 
   * @return シーケンス
   */
  public int getSeqNo() {
    return _seqNo;
  }

  /**
   * 名前を取得します。
   * 
   * @return 設定されている名前
   */
  public String getName() {
    return _name;
  }

  /**
   * 名前を設定します。
   * 
   * @param name 設定する名前
   */
  public void setName(String name) {
    _name = name;
  }

  /**
   * 設定されているアイコンの名称を取得します。
   * 
   * @return 設定されているアイコンの名称
   */
  public String getDefaultIcon() {
    return _defaultIcon;
  }

  /**
   * アイコンのファイル名を設定します。
   * 
   * @param name アイコンのファイル名
   */
  public void setDefaultIcon(String name) {
    _defaultIcon = name;

    // A throwaway IconProperty resolves the name to an Icon; a PropertyException while setting the
    // value is ignored and the icon is taken from the property as it then stands.
    IconProperty temp = new IconProperty("Icon");
    try {
      temp.setValue(name, false);
    } catch (PropertyException e) {
      // ignore
    }
    _icon = temp.getIcon();
  }

  /**
   * 設定されているアイコンを取得します。
   * 
   * @return 設定されているアイコン
   */
  public Icon getIcon() {
    return _icon;
  }

  /**
   * アイコンの設定をします。
   * 
   * @param icon アイコン
   */
  protected void setIcon(Icon icon) {
    _icon = icon;
  }

  /**
   * 表示される名称を取得します。
   * 表示名が設定されていない場合、名前を表示します。
   * 
   * @return 現在設定されている表示名
   */
  public String getDisplayName() {
    // Because of this fallback, a metadata without a display name reports its name, and
    // BaseObjectManager then skips indexing a display name for it.
    return (_displayName == null) ? _name : _displayName;
  }

  /**
   * 表示名を設定します。
   * 
   * @param name 設定する表示名
   */
  public void setDisplayName(String name) {
    _displayName = name;
  }

  /**
   * クラス名を取得します。
   * 
   * @return FormulaFileより取得したクラス名
   */
  public String getObjectClassName() {
    return _objectClassName;
  }

  /**
   * クラス名を設定します。
   * 
   * @param name FormulaFileより取得したクラス名
   */
  void setObjectClassName(String name) {
    _objectClassName = name;
  }

  /**
   * 設定されているデフォルトのFormulaを取得します。
   * 
   * @return 設定されているデフォルトのFormula
   */
  public BaseObject getDefaultFormula() {
    return (_defaultFormula instanceof BaseObject) ? (BaseObject)_defaultFormula : null;
  }

  /**
   * デフォルトで設定するFormulaを設定します。
   * 
   * @param obj デフォルトのFormulaとなるBaseObject
   */
  public void setDefaultFormula(BaseObject obj) {
    // Passing null stores the sentinel instead, so newInstance treats the formula as already
    // looked up and will not search a formula file.
    _defaultFormula = (obj == null) ? DUMMY : obj;
  }

  /**
   * ツールチップを取得します。
   * 
   * @return ツールチップの内容
   */
  public String getTooltip() {
    return _tooltip;
  }

  /**
   * ツールチップを設定します。
   * 
   * @param str ツールチップの内容
   */
  public void setTooltip(String str) {
    _tooltip = str;
  }

  /**
   * 設定されているカテゴリを取得します。
   * 
   * @return カテゴリ
   */
  public String getDefaultCategory() {
    return _defaultCategory;
  }

  /**
   * カテゴリを設定します。
   * 
   * @param s カテゴリ
   */
  public void setDefaultCategory(String s) {
    _defaultCategory = s;
  }

  /**
   * 設定されているライセンス情報を取得します。
   * 
   * @return ライセンス情報
   */
  public String getRequiredLicense() {
    return _requiredLicense;
  }

  /**
   * ライセンス情報を設定します。
   * 
   * @param s ライセンス
   */
  public void setRequiredLicense(String s) {
    _requiredLicense = s;
  }

  /**
   * パレットに設置可能かどうかを取得します。
   * 
   * @return 設定されているパレット設置に関する情報
   */
  public boolean canPalettePlace() {
    return _bPalette;
  }

  /**
   * パレットへの設置情報を設定します。
   * 
   * @param b パレットへの設置
   */
  public void setPalettePlace(boolean b) {
    _bPalette = b;
  }

  /**
   * プロパティを追加します。
   * 
   * @param prop Property
   */
  public void addProperty(Property prop) {
    _propList.add(prop);
  }

  /**
   * 保有しているPropertyのIteratorを取得します。
   * 
   * @return 保有しているPropertyのIterator
   */
  public Iterator getProperties() {
    return _propList.iterator();
  }

  /**
   * 保有しているPropertyのIteratorを取得します。
   * 
   * @param bExpandGroup グループを展開するかどうか
   * @return Propertyのリスト設定されているPropertyがグループの場合は、
   * 展開してPropertyのリストを取得します
   */
  public Iterator getProperties(boolean bExpandGroup) {
    if (!bExpandGroup) {
      return getProperties();
    }
    List ret = new ArrayList(_propList.size());
    for (int i = 0; i < _propList.size(); i++) {
      Property prop = (Property)_propList.get(i);
      // The unwrapped form is used only for the group test; non-group properties are added as
      // given. A group is replaced by its children, e.g. [A, group{B, C}, D] yields A, B, C, D.
      Property prop2 = PropertyUtil.getNakedProperty(prop);
      if (prop2 instanceof PropertyGroup) {
        ret.addAll(((PropertyGroup)prop2).getAllChilds());
      } else {
        ret.add(prop);
      }
    }

    return ret.iterator();
  }

  /**
   * AdditionalPropertyを追加します。
   * 
   * @param prop AdditionalPropertyInterface
   */
  public void addAdditionalProperty(AdditionalPropertyInterface prop) {
    if (_additionalPropList == null) {
      _additionalPropList = new ArrayList();
    }
    _additionalPropList.add(prop);
  }

  /**
   * Iteratorとして取得します。
   * 
   * @return 現在保有しているAdditionalPropertyをIteratorとして返します。
   */
  public Iterator getAdditionalProperties() {
    if (_additionalPropList == null) {
      // Returns an empty iterator rather than null when no additional property was ever added.
      return Collections.EMPTY_LIST.iterator();
    }
    return _additionalPropList.iterator();
  }

  /**
   * 属性情報に含まれている，メッセージのKeyより，メッセージの取得をします。
   * 
   * @param key メッセージを取得するKey
   * @return 属性情報に設定されているメッセージ
   */
  public String getResource(String key) {
    String ret = (_resourceMap == null) ? null : (String)_resourceMap.get(key);
    if (ret == null) {
      // A missing key yields a placeholder text instead of null, so the formatting overloads below
      // always receive a string.
      ret = "No message: " + key;
    }
    return ret;
  }

  /**
   * 属性情報に含まれている，メッセージのKeyより，メッセージの取得をします。 Objectが渡された場合は、メッセージの引き数で指定する。
   * 
   * @param key メッセージを取得するKey
   * @param o1 渡されたObject
   * @return Objectを引数にとって整形されたメッセージ
   */
  public String getResource(String key, Object o1) {
    String message = getResource(key);
    // Unused argument slots are passed as null.
    return MessageUtil.format(message, o1, null, null);
  }

  /**
   * 属性情報に含まれている，メッセージのKeyより，メッセージの取得をします。 Objectが渡された場合は、メッセージの引き数で指定する。
   * 
   * @param key メッセージを取得するKey
   * @param o1 渡されたObject
   * @param o2 渡されたObject
   * @return Objectを引数にとって整形されたメッセージ
   */
  public String getResource(String key, Object o1, Object o2) {
    String message = getResource(key);
    return MessageUtil.format(message, o1, o2, null);
  }

  /**
   * 属性情報に含まれている，メッセージのKeyより，メッセージの取得をします。 Objectが渡された場合は、メッセージの引き数で指定する。
   * 
   * @param key メッセージを取得するKey
   * @param o1 渡されたObject
   * @param o2 渡されたObject
   * @param o3 渡されたObject
   * @return Objectを引数にとって整形されたメッセージ
   */
  public String getResource(String key, Object o1, Object o2, Object o3) {
    String message = getResource(key);
    return MessageUtil.format(message, o1, o2, o3);
  }

  /**
   * 事前に用意されたメッセージのリソースを追加します。
   * 
   * @param key キー
   * @param value メッセージ
   * @see com.pelvonia.asteria.flowengine2.resource.MessageUtil
   */
  public void addResource(String key, String value) {
    if (_resourceMap == null) {
      _resourceMap = new HashMap();
    }
    _resourceMap.put(key, value);
  }

  /**
   * プロパティ、アイコン、リスナー、デフォルトのFormulaを適用したBaseObjectの作成をします。
   * 
   * @return 生成されたBaseObject
   */
  public BaseObject newInstance() {
    BaseObject ret = createObject();

    for (int i = 0; i < _propList.size(); i++) {
      Property prop = (Property)_propList.get(i);
      ret.addProperty((Property)prop.clone());
    }

    if (_additionalPropList != null) {
      for (int i = 0; i < _additionalPropList.size(); i++) {
        AdditionalPropertyInterface prop = (AdditionalPropertyInterface)_additionalPropList.get(i);
        ret.addAdditionalProperty((AdditionalPropertyInterface)prop.clone());
      }
    }
    ret.setDefaultIcon(_defaultIcon);
    // Listeners are attached before the object event is fired and before the default formula is
    // assigned, so both steps happen with them in place; "*" property listeners also reach every
    // property cloned above.
    applyListeners(ret);
    ret.fireObjectEvent(1);

    FormulaFile ff = null;
    // Runs only on the first newInstance of this metadata unless setDefaultFormula was called;
    // every path through it leaves a non-null value, so the file is never consulted twice.
    if (_defaultFormula == null) {
      if (FormulaFile.isFileExists(ret)) {
        ff = new FormulaFile(ret);
        ff.setup();
        try {
          // The sentinel is set before the call so that an exception escaping
          // getDefaultTargetObject still leaves the lookup marked as done; a ParseException and a
          // null result both end as the sentinel.
          _defaultFormula = DUMMY;
          _defaultFormula = ff.getDefaultTargetObject();
        } catch (ParseException e) {
          _defaultFormula = DUMMY;
        }
      }

      if (_defaultFormula == null) {
        _defaultFormula = DUMMY;
      }
    }

    if (_defaultFormula instanceof BaseObject) {
      BaseObject def = (BaseObject)_defaultFormula;
      // The same cached formula object is passed to assign on every new instance of this metadata.
      ret.assign(def);
    }

    return ret;
  }

  /**
   * {@link BaseObject}に対して、事前に設定されたリスナーを適用します。
   * 
   * @param obj リスナーを保持させるオブジェクト
   */
  void applyListeners(BaseObject obj) {
    if (_bolList != null) {
      for (int i = 0; i < _bolList.size(); i++) {
        ListenerInfo info = (ListenerInfo)_bolList.get(i);
        obj.addBaseObjectListener(info.getBaseObjectListener());
      }
    }
    if (_pclList != null) {
      for (int i = 0; i < _pclList.size(); i++) {
        ListenerInfo info = (ListenerInfo)_pclList.get(i);
        // A target of "*" attaches the listener to every non-null property the object has at this
        // point; any other name is resolved through getPropertyListenerTarget, and a name with no
        // match is skipped silently.
        if (info.getTargetPropertyName().equals("*")) {
          addAllPropertyChangeListener(obj, info.getPropertyChangeListener());
        } else {
          Property prop = getPropertyListenerTarget(obj, info.getTargetPropertyName());
          if (prop != null) {
            prop.addPropertyChangeListener(info.getPropertyChangeListener());
          }
        }
      }
    }
  }

  /**
   * obj保有するPropertyにリスナーを設定します。
   * 
   * @param obj リスナーを設定するBaseObject
   * @param listener 設定するPropertyChangeListener
   */
  private void addAllPropertyChangeListener(BaseObject obj, PropertyChangeListener listener) {
    if (obj == null) { return; }
    Iterator ite = obj.getProperties();
    while (ite.hasNext()) {
      Property property = (Property)ite.next();
      if (property != null) {
        property.addPropertyChangeListener(listener);
      }
    }
  }

  /**
   * BaseObjectからリスナーの対象とするPropertyを検索します。
   * 
   * @param obj 検索するBaseObject
   * @param name Propertyの名称
   * @return 条件に合ったProperty
   */
  protected Property getPropertyListenerTarget(BaseObject obj, String name) {
    // Subclasses can override this to resolve target names differently; by default it is a direct
    // lookup on the object.
    return obj.getProperty(name);
  }

  /**
   * BaseObjectを作成します。
   * 
   * @return 作成したBaseObject
   */
  protected abstract BaseObject createObject();

  /**
   * ドラッグアンドドロップによる操作時のTransferableを取得します。
   * 
   * @return このオブジェクトに対するTransferable
   */
  public abstract Transferable getTransferable();

  /**
   * このオブジェクトに対するヘルプファイルを取得します。
   * 
   * @return ヘルプファイル。
   */
  public abstract File getHelpFile();

  /**
   * 指定したリンクをシャットインできるかを返します。
   * 
   * @param link 入力されるリンク
   * @return 常にfalseを返します
   */
  public boolean canShutin(Link link) {
    return false;
  }

  /**
   * リスナーを設定します。
   * 
   * @param l BaseObjectListener
   * @param bCommon 共通のリスナーかどうか
   */
  public void addBaseObjectListener(BaseObjectListener l, boolean bCommon) {
    if (_bolList == null) {
      _bolList = new ArrayList();
    }
    // Wrapped in a ListenerInfo, which decides per created object whether this same instance is
    // shared or a fresh one is produced.
    _bolList.add(new ListenerInfo(l, bCommon));
  }

  /**
   * リスナーを設定します。
   * 
   * @param l PropertyChangeListener
   * @param bCommon 共通のリスナーかどうか
   * @param target 対象となるプロパティ名称
   */
  void addPropertyChangeListener(PropertyChangeListener l, boolean bCommon, String target) {
    if (_pclList == null) {
      _pclList = new ArrayList();
    }
    _pclList.add(new ListenerInfo(l, bCommon, target));
  }

  /**
   * DnDHandlerを取得します。
   * 
   * @return 設定されているDnDHandler
   */
  public DnDHandler getDnDHandler() {
    return _dndHandler;
  }

  /**
   * DnDHandlerを設定します。
   * 
   * @param d DnDHandler
   */
  public void setDnDHandler(DnDHandler d) {
    _dndHandler = d;
  }

  /**
   * 設定されているIgnoreByGetPrevious情報を取得します。
   * 
   * @return IgnoreByGetPreviousが設定されている場合はtrue
   */
  public boolean isIgnoreByGetPrevious() {
    return _bIgnoreByGetPrev;
  }

  /**
   * IgnoreByGetPreviousに関する情報を設定します。
   * 
   * @param b IgnoreByGetPreviousに関する情報
   */
  public void setIgnoreByGetPrevious(boolean b) {
    _bIgnoreByGetPrev = b;
  }

  /**
   * リスナーの保持情報です。
   * 共通でないリスナーはMetaDataであれば複製し、それ以外はクラス名から都度生成します。
   */
  private static class ListenerInfo {

    /**
     * When true, _object is the listener itself; otherwise it is a MetaData prototype or a
     * listener class name.
     */
    private boolean _bCommon;
    private Object _object;
    private String _target;

    public ListenerInfo(Object l, boolean bCommon) {
      this(l, bCommon, null);
    }

    public ListenerInfo(Object l, boolean bCommon, String target) {
      // Non-shared listeners that are not MetaData keep only their class name, so each created
      // object gets a new instance made from that name; MetaData listeners are stored as given and
      // cloned per object.
      if (!bCommon && !(l instanceof MetaData)) {
        _object = l.getClass().getName();
      } else {
        _object = l;
      }
      _bCommon = bCommon;
      _target = target;
    }

    public String getTargetPropertyName() {
      return _target;
    }

    public BaseObjectListener getBaseObjectListener() {
      if (_bCommon) {
        // A common listener is the single registered instance, handed to every created object.
        return (BaseObjectListener)_object;
      } else if (_object instanceof MetaData) {
        try {
          return (BaseObjectListener)(((MetaData)_object).clone());
        } catch (CloneNotSupportedException e) {
          // A clone failure yields null instead of a listener.
          return null;
        }
      } else if (_object instanceof String) {
        return (BaseObjectListener)ClassUtil.newInstance((String)_object, BaseObjectListener.class);
      } else {
        throw new IllegalStateException();
      }
    }

    public PropertyChangeListener getPropertyChangeListener() {
      if (_bCommon) {
        return (PropertyChangeListener)_object;
      } else if (_object instanceof MetaData) {
        try {
          return (PropertyChangeListener)(((MetaData)_object).clone());
        } catch (CloneNotSupportedException e) {
          return null;
        }
      } else if (_object instanceof String) {
        return (PropertyChangeListener)ClassUtil.newInstance((String)_object,
            PropertyChangeListener.class);
      } else {
        throw new IllegalStateException();
      }
    }
  }

}
