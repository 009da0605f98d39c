/*
 * Holds the state of one mapping: an input and an output table model, an ordered list of layers,
 * and option maps keyed first by layer name and then by option key. Cloning deep-copies the
 * models, layers and options onto the clone before the base class copies the rest. cloneLink
 * rebuilds a link by finding the matching connector for each endpoint in this holder's models, or
 * through getTargetConnector, and drops the link when either side is missing. The layer list is
 * created lazily and read as empty while null. doRelease empties and drops every collection before
 * the base release runs.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.binder.BinderMetaData;
import com.pelvonia.asteria.flowbuilder2.mapper.option.MapperOption;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.util.CloneTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class Mappings
extends BaseHolder
implements CloneTarget
{
  /** Bindingが参照する場合のキー */
  public static final String KEY = Mappings.class.getName();

  /** デフォルトのレイヤー名 */
  public static final String DEFAULT_LAYER = UI.LABEL_LAYER + "1";

  /** マッピングの設定で表示カテゴリ */
  private static final String[] CATEGORY_NAMES = {"Mapping Properties"};

  /**
   * Input and output table models; doClone gives the clone its own copies, and cloneLink searches
   * them for the items under a link's endpoints.
   */
  private MapperTableModel _inputModel = null;
  private MapperTableModel _outputModel = null;
  private MappingResolver _resolver = null;

  /**
   * Raw list of Layer objects, null until the first addLayer or insertLayer; every reader below
   * treats null as an empty list.
   */
  private List _layerList = null;

  /** key:Layer name, value:option map */
  private Map<String, Map<String, MapperOption>> _optionMap = new HashMap<>();

/**
 * The single-name form uses the name as the id as well.
 */
protected Mappings(String name, BinderMetaData meta) {
  super(name, name, meta);
}

protected Mappings(String id, String name, BinderMetaData meta) {
  super(id, name, meta);
}

@Override
public String[] getCategoryNames() {
  return CATEGORY_NAMES;
}

/**
 * @return trueを返す場合、Layerに対する条件設定機能を表示する。
 */
public boolean isLayerConditionEnabled() {
  // Returns true unconditionally in this class.
  return true;
}

/**
 * Resolverを登録
 */
public void setMappingResolver(MappingResolver resolver) {
  _resolver = resolver;
}
public MappingResolver getMappingResolver() {
  return _resolver;
}

/**
 * Sets the factory of the container shown for this mapping. It takes effect only before the
 * context first builds its container.
 */
public void setMapperContainerFactory(MapperContainerFactory factory) {
  ((MappingContext)getContext()).setMapperContainerFactory(factory);
}

/**
 * 入力側モデル
 */
public MapperTableModel getInputModel() {
  return _inputModel;
}
public void setInputModel(MapperTableModel model) {
  _inputModel = model;
}

/**
 * 出力側モデル
 */
public MapperTableModel getOutputModel() {
  return _outputModel;
}
public void setOutputModel(MapperTableModel model) {
  _outputModel = model;
}

/**
 * クローン生成
 */
public Object clone() {
  // Clones under the current name; the cast requires the result to be a Mappings.
  return (Mappings)clone(getName());
}

/**
 * 各種プロパティをクローンに設定する。
 * @param ret クローン生成されたオブジェクト
 */
protected void doClone(BaseHolder ret) {
  // Writes straight into the clone's fields, so the clone never shares a model, layer or option
  // object with this holder.
  Mappings map = (Mappings)ret;
  if (_inputModel != null) {
    map._inputModel = (MapperTableModel)_inputModel.clone();
  }

  if (_outputModel != null) {
    map._outputModel = (MapperTableModel)_outputModel.clone();
  }

  // Each layer is cloned in list order, so the clone keeps the same layer order.
  if (_layerList != null) {
    List newList = new ArrayList();
    for (int i=0; i < _layerList.size(); i++) {
      Layer l = (Layer)_layerList.get(i);
      newList.add(l.clone());
    }
    map._layerList = newList;
  }

  // The option map is null only after doRelease; otherwise every layer's options and every option
  // object are copied.
  if (_optionMap != null) {
    Map<String, Map<String, MapperOption>> newOptionMap = new HashMap<>();
    for (String layer : _optionMap.keySet()) {
      Map<String, MapperOption> newOptions = new HashMap<>();
      Map<String, MapperOption> options = _optionMap.get(layer);
      for (String key : options.keySet()) {
        MapperOption object = options.get(key);
        MapperOption newObject = object.clone();
        newOptions.put(key, newObject);
      }
      newOptionMap.put(layer, newOptions);
    }
    map._optionMap = newOptionMap;
  }
  // The base copy runs only after the models, layers and options are already in place on the
  // clone.
  super.doClone(map);
}

/**
 * 青線のコネクタが存在するかチェックし、存在しない場合は削除する。
 */
protected Link cloneLink(Link link) {
  // Resolves each endpoint of the given link to a connector in this holder. An endpoint on a table
  // row is looked up by serialized name in the matching model, then by searchItem2; endpoints on
  // other objects are matched by owner name, presentation name and direction. Returns null when
  // either endpoint cannot be resolved.
  Connector icon = link.getStartConnector();
  Connector ocon = link.getEndConnector();
  if (icon instanceof MapperConnector) {
    //入力側が青線の場合は存在チェック
    MapperConnector mcon = (MapperConnector)icon;
    // The first lookup matches the connector's serialized name against the input model.
    MappingItemWrapper item = (MappingItemWrapper)MapperUtil.searchItem(_inputModel, mcon.getSerializeName());
    if (item == null) {
      //別の方法で再検索
      MapperUtil.setDebug(true);
      item = (MappingItemWrapper)MapperUtil.searchItem2(_inputModel, mcon);
      MapperUtil.setDebug(false);
    }
    if (item == null) {
      // Both lookups failed: the name is printed to standard error and the first search is rerun
      // with debug on, only for its output; its result is discarded.
      System.err.println("cloneLink#input: " + mcon.getSerializeName());
      MapperUtil.setDebug(true);
      MapperUtil.searchItem(_inputModel, mcon.getSerializeName());
      MapperUtil.setDebug(false);
    }
    // A null item leaves icon null, which makes the method return null further down.
    icon = item == null ? null : item.getConnector();
  }
  else {
    // Endpoints that are not table rows are resolved by the owner object's name, the connector's
    // presentation name and whether it is an input connector.
    icon = getTargetConnector(
      icon.getOwnerObject().getName(),
      icon.getPresentationName(),
      icon.isInputConnector());
  }

  // The output endpoint goes through the same three steps against the output model.
  if (ocon instanceof MapperConnector) {
    MapperConnector mcon = (MapperConnector)ocon;
    MappingItemWrapper item = (MappingItemWrapper)MapperUtil.searchItem(_outputModel, mcon.getSerializeName());
    if (item == null) {
      //別の方法で再検索
      MapperUtil.setDebug(true);
      item = (MappingItemWrapper)MapperUtil.searchItem2(_outputModel, mcon);
      MapperUtil.setDebug(false);
    }
    if (item == null) {
      System.err.println("cloneLink#output: " + mcon.getSerializeName());
      MapperUtil.setDebug(true);
      MapperUtil.searchItem(_outputModel, mcon.getSerializeName());
      MapperUtil.setDebug(false);
    }
    ocon = item == null ? null : item.getConnector();
  }
  else {
    ocon = getTargetConnector(
      ocon.getOwnerObject().getName(),
      ocon.getPresentationName(),
      ocon.isInputConnector());
  }

  // Returning null here means no link is created for this connection.
  if (icon == null || ocon == null) {
    //青線のコネクタが存在しなかった場合は、Linkをnullにしておく。
    return null;
  }
  // The new link copies the original but uses the resolved endpoints; its layer is then set from
  // the original link.
  Link ret = new Link(link, icon, ocon);
  ret.setLayer(link.getLayer());
  return ret;
}

/**
 * リソースの解放
 */
protected void doRelease() {
  // Each collection is cleared before its reference is dropped, and the base release runs last.
  if (_inputModel != null) {
    _inputModel.clear();
    _inputModel = null;
  }
  if (_outputModel != null) {
    _outputModel.clear();
    _outputModel = null;
  }
  if (_layerList != null) {
    _layerList.clear();
    _layerList = null;
  }

  if (_optionMap != null) {
    _optionMap.clear();
    _optionMap = null;
  }
  super.doRelease();
}

/**
 * フィールドIDを取得する。（親階層も含める。）
 * 例： /hoge/hogehoge/hogehogehoge
 */
public String getFieldId(MappingWrapper field) {
  // Builds the path from the field up through each root item until getRootItem returns null.
  // Example: field "c" under "b" under "a" gives "/c", then "/b/c", then "/a/b/c".
  String id = "/" + field.getSerializeName();
  MappingWrapper root = field.getRootItem();
  while (root != null) {
    id = "/" + root.getSerializeName() + id;
    root = root.getRootItem();
  }
  return id;
}

//***********************************************
//レイヤー処理関係
//***********************************************

/**
 * Layerを保持する
 */
public void addLayer(Layer l) {
  if (_layerList == null) {
    _layerList = new ArrayList();
  }
  // Appends, so a new layer comes after the existing ones; duplicate names are not rejected.
  _layerList.add(l);
}

/**
 * Layerを保持する(index指定)
 */
public void insertLayer(Layer l, int idx) {
  if (_layerList == null) {
    _layerList = new ArrayList();
  }
  // idx may range from 0 to the current count; outside that range List.add throws
  // IndexOutOfBoundsException.
  _layerList.add(idx, l);
}

/**
 * Layerを削除する
 */
public Layer removeLayer(String name) {
  // Removes only the first layer with this name; returns null and changes nothing when no layer
  // has it.
  Layer l = getLayer(name);
  if (l == null) {
    return null;
  }
  _layerList.remove(l);
  return l;
}

public int getLayerCount() {
  return _layerList == null ? 0 : _layerList.size();
}

/**
 * Layerを変更する（配列中の同じ箇所のオブジェクトを変更する）
 */
public void changeLayer(Layer l1, Layer l2) {
  if (_layerList == null) {
    return;
  }
  // Matching uses equals. The replacement keeps the old position, and options keyed by layer name
  // are not moved here (see changeLayerOption).
  int idx = _layerList.indexOf(l1);
  if (idx == -1) {
    return;
  }
  _layerList.set(idx, l2);
}

/**
 * 指定した名称のLayerを返す
 */
public Layer getLayer(String name) {
  if (_layerList == null) {
    return null;
  }
  for (int i=0; i < _layerList.size(); i++) {
    Layer l = (Layer)_layerList.get(i);
    // The first layer with this name wins; every stored layer must have a non-null name.
    if (l.getName().equals(name)) {
      return l;
    }
  }
  return null;
}

public Layer getLayer(int idx) {
  // Returns null for an index at or past the end.
  if (_layerList == null || idx >= _layerList.size()) {
    return null;
  }
  return (Layer)_layerList.get(idx);
}

/**
 * 指定した名称のLayerのindexを返す
 */
public int indexOfLayer(String name) {
  // Returns the position of the first layer with this name, or -1 when none matches or no list
  // exists yet.
  if (_layerList == null) {
    return -1;
  }
  for (int i=0; i < _layerList.size(); i++) {
    Layer l = (Layer)_layerList.get(i);
    if (l.getName().equals(name)) {
      return i;
    }
  }
  return -1;
}

public Iterator layers() {
  if (_layerList == null) {
    // Returns an empty iterator when no layer has been added, so callers can loop without a null
    // check.
    return Collections.EMPTY_LIST.iterator();
  }
  return _layerList.iterator();
}

//***********************************************
//オプション設定関係
//***********************************************

/**
 * 設定したレイヤーで動的に変更できるコンポーネントのIDを返す。
 */
public Iterator getOptionComponents() {
  // Returns null in this class, so callers must handle a null iterator.
  return null;
}

/**
 * 指定したレイヤーのMapperOption一覧を取得
 */
private Map<String, MapperOption> getOptions(String layer) {
  // An unknown layer gets a new empty map that is stored, so read-only calls such as hasOption and
  // getOption also leave an entry behind.
  Map<String, MapperOption> layerOption = _optionMap.get(layer);
  if (layerOption == null) {
    layerOption = new HashMap<>();
    _optionMap.put(layer, layerOption);
  }
  return layerOption;
}

/**
 * レイヤー名を変更する
 */
public void changeLayerOption(String oldLayer, String newLayer) {
  // Moves the whole option map to the new name, replacing any options already stored under that
  // name; does nothing when the old name has no options.
  Map<String, MapperOption> layerOption = _optionMap.remove(oldLayer);
  if (layerOption != null) {
    _optionMap.put(newLayer, layerOption);
  }
}

public boolean hasOption(String layer) {
  Map<String, MapperOption> layerOption = getOptions(layer);
  return layerOption.size() > 0;
}

protected void addOption(String key, MapperOption option, String layer) {
  // An option stored under an existing key for the same layer replaces the earlier one.
  getOptions(layer).put(key, option);
}

protected MapperOption getOption(String layer, String key) {
  // Returns null when the layer has no option under this key.
  return getOptions(layer).get(key);
}
}
