/*
 * Keeps a registry of BaseObjectMetaData keyed by name and answers which entries can be created
 * from a dropped file, a directory or a connection. addMetaData is the only way entries arrive.
 * For each new name it records any differing display name, then reads the entry's DnDHandler and
 * files the entry under every file extension it declares and under its connection name, re-sorting
 * each list with this class's own compare. The query methods only read these indexes. The
 * extension, connection and display-name maps are created when their first entry arrives, so
 * queries must handle them being null.
 */
package com.pelvonia.asteria.flowbuilder2.base;

import com.pelvonia.asteria.flowbuilder2.dnd.DnDHandler;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * BaseObjectMetaDataの管理を行います。
 * DnDHandlerの情報から、ファイル、ディレクトリ、コネクションによる作成対象を識別します。
 */
public abstract class BaseObjectManager implements Comparator {

  private Map _map = new HashMap();
  private Map _displayNameMap = null;
  private Map _extMap = null;
  private Map _conMap = null;
  private String _targetName;
  private boolean _bCreateByDir = false;

  /**
   * BaseObjectManagerを作成します。
   * 
   * @param name 名称
   */
  protected BaseObjectManager(String name) {
    _targetName = name;
  }

  /**
   * 名称を取得します。
   * 
   * @return 名称
   */
  public String getTargetName() {
    return _targetName;
  }

  /**
   * 取得したBaseObjectMetaDataを追加します。
   * BaseObectMetaDataからDnDHandlerを取得し作成種別を対応するリストに追加します。
   * 
   * @param obj 追加するBaseObjectMetaData
   * @return 追加に成功した場合はtrue
   */
  protected boolean addMetaData(BaseObjectMetaData obj) {
    String name = obj.getName();
    if (_map.containsKey(name)) {
      // A duplicate name is rejected before any index is touched, so the first registration wins
      // and the later one is filed nowhere.
      return false;
    }
    String displayName = obj.getDisplayName();
    if (!name.equals(displayName)) {
      if (_displayNameMap == null) {
        _displayNameMap = new HashMap();
      }
      // Only names that differ from their display name are recorded; if two entries share a
      // display name, the later one replaces the earlier mapping.
      _displayNameMap.put(displayName, name);
    }
    _map.put(name, obj);

    DnDHandler dh = obj.getDnDHandler();
    if (dh != null) {
      // by file extension
      String s = dh.getCreateByFileExtension();
      if (s != null) {
        if (_extMap == null) {
          _extMap = new HashMap();
        }
        // Declared extensions may be separated by semicolons or commas, e.g. ".csv;.tsv" files the
        // entry under both ".csv" and ".tsv".
        StringTokenizer st = new StringTokenizer(s, ";,");
        while (st.hasMoreTokens()) {
          String ext = st.nextToken();
          List list = (List)_extMap.get(ext);
          if (list == null) {
            list = new ArrayList();
            _extMap.put(ext, list);
          }
          list.add(obj);
          // Sorting after every insertion keeps each list in sort-key order at all times;
          // Collections.sort is stable, so entries with equal keys stay in registration order.
          Collections.sort(list, this);
        }
      }

      // by directory
      if (dh.isCreateByDirectory()) {
        _bCreateByDir = true;
      }

      // by connection
      s = dh.getCreateByConnection();
      if (s != null) {
        if (_conMap == null) {
          _conMap = new HashMap();
        }
        List list = (List)_conMap.get(s);
        if (list == null) {
          list = new ArrayList();
          _conMap.put(s, list);
        }
        list.add(obj);
        Collections.sort(list, this);
      }

    }

    return true;
  }

  /**
   * 指定された名称のBaseObjectMetaDataを取得します。
   * 
   * @param name 取得するBaseObjectMetaData
   * @return 該当するBaseObjectMetaData
   */
  public BaseObjectMetaData getMetaData(String name) {
    return (BaseObjectMetaData)_map.get(name);
  }

  /**
   * 表示名に対応するBaseObjectMetaDataを取得します。
   * 
   * @param name 表示名
   * @return 表示名に対応したBaseObjectMetaData
   */
  public BaseObjectMetaData getMetaDataByDisplayName(String name) {
    BaseObjectMetaData meta = getMetaData(name);
    if (meta != null) {
      return meta;
    }

    // Falls back to a linear scan only when the value is not itself a registered name; with
    // several matches, which one is returned depends on HashMap iteration order.
    for (Iterator it = _map.values().iterator(); it.hasNext();) {
      meta = (BaseObjectMetaData)it.next();
      if (meta.getDisplayName().equals(name)) {
        return meta;
      }
    }
    return null;
  }

  /**
   * BaseObjectMetaDataが存在するかどうかを取得します。
   * 
   * @param name 名称
   * @return BaseObjectMetaDataが存在すればtrue
   */
  public boolean exists(String name) {
    return _map.get(name) != null;
  }

  /**
   * BaseObjectMetaDataが置かれているMapのサイズを取得します。
   * 
   * @return Mapのサイズ
   */
  public int size() {
    return _map.size();
  }

  /**
   * 表示名に対応する名称を取得します。
   * 
   * @param displayName 表示名
   * @return 表示名に対応する名称
   */
  public String getNameByDisplayName(String displayName) {
    if (_displayNameMap == null) {
      return null;
    }
    return (String)_displayNameMap.get(displayName);
  }

  /**
   * BaseObjectMetaDataが登録されているMapを取得します。
   * 
   * @return _mapに登録されているBaseObjectMetaDataのMap
   */
  public Map getMetaDataMap() {
    // Returns a new map, so callers can add or remove entries without changing the registry; the
    // metadata objects in it are the same instances.
    return new HashMap(_map);
  }

  /**
   * Dragが行われた場合、データの中身を識別するDataFlavorを取得します。
   * 
   * @return BaseObjectMetaDataを識別するデータフレーバー
   */
  public abstract DataFlavor getDataFlavor();

  /**
   * ディレクトリから作成可能かの判定をします。
   * 
   * @return ディレクトリからの作成が可能であればtrue
   */
  public boolean isCreateByDirectory() {
    return _bCreateByDir;
  }

  /**
   * ファイルから作成可能かの判定をします。
   * "*"が指定されている場合はすべてのファイルが対象となります。
   * 
   * @param filename ファイル名称
   * @return ファイル名称にあった拡張子であればtrue
   */
  public boolean isCreateByFile(String filename) {
    if (_extMap == null) {
      return false;
    }

    for (Iterator it = _extMap.keySet().iterator(); it.hasNext();) {
      String s = (String)it.next();
      // A "*" key accepts any file name; otherwise the name must end with one of the registered
      // keys.
      if (s.equals("*")) {
        return true;
      }
      if (filename.endsWith(s)) {
        return true;
      }
    }
    return false;
  }

  /**
   * ファイルから作成した場合のBaseObjectMetaDataのListを取得します
   * 
   * @param filename ファイル名
   * @return 指定されたファイルより生成したBaseObjectMetaData
   */
  public List getCreateByFileList(String filename) {
    // Null means no extension was ever registered; otherwise the result is a list, possibly empty.
    if (_extMap == null) {
      return null;
    }
    List ret = new ArrayList();

    // The looked-up extension includes its dot, e.g. "report.csv" looks up ".csv"; a name without
    // a dot gets only the "*" entries, which are always appended after the extension-specific
    // ones.
    int idx = filename.lastIndexOf('.');
    if (idx != -1) {
      String s = filename.substring(idx);
      List list = (List)_extMap.get(s);
      if (list != null) {
        ret.addAll(list);
      }
    }

    List list2 = (List)_extMap.get("*");
    if (list2 != null) {
      ret.addAll(list2);
    }
    return ret;
  }

  /**
   * ディレクトリから作成した場合のBaseObjectMetaDataのListを取得します。
   * 
   * @return ディレクトリから作成したBaseObjectMetaDataのList
   */
  public List getCreateByDirList() {
    List ret = new ArrayList();
    // Scans every entry rather than relying on _bCreateByDir, then sorts the result with compare.
    for (Iterator it = _map.values().iterator(); it.hasNext();) {
      BaseObjectMetaData meta = (BaseObjectMetaData)it.next();
      DnDHandler dh = meta.getDnDHandler();
      if (dh != null && dh.isCreateByDirectory()) {
        ret.add(meta);
      }
    }
    Collections.sort(ret, this);
    return ret;
  }

  /**
   * 指定したコネクションで作成が可能かどうかを取得します。
   * 
   * @param conName コネクション名
   * @return 指定したコネクションにより作成可能であればtrue
   */
  public boolean isCreateByConnection(String conName) {
    // Lists in the connection map are created only together with their first entry, so a non-null
    // result means at least one metadata matches.
    return getCreateByConnectionList(conName) != null;
  }

  /**
   * 接続時に利用する事が出来るBaseObjectMetaDataのListを取得します。
   * 
   * @param conName コネクション名
   * @return その接続から作成するBaseObjectMetaDataのList
   */
  public List getCreateByConnectionList(String conName) {
    if (_conMap == null) {
      return null;
    }
    return (List)_conMap.get(conName);
  }

  /**
   * DnDHandlerのソートキーで比較します。ソートキーがnullのものは後ろになります。
   */
  @Override
  public int compare(Object o1, Object o2) {
    BaseObjectMetaData m1 = (BaseObjectMetaData)o1;
    BaseObjectMetaData m2 = (BaseObjectMetaData)o2;
    // Every sort in this class passes only entries whose DnDHandler is non-null, which these two
    // calls need.
    String s1 = m1.getDnDHandler().getSortKey();
    String s2 = m2.getDnDHandler().getSortKey();

    // For example, sort keys "b", null, "a" end up ordered as "a", "b", null.
    if (s1 == null) {
      return (s2 == null) ? 0 : 1;
    } else if (s2 == null) {
      return -1;
    } else {
      return s1.compareTo(s2);
    }
  }

}
