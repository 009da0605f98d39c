/*
 * Holds the edit state of a data mapping: input and output table models, a resolver and an ordered
 * list of layers, on top of the base holder's clone and release steps. Cloning replaces both
 * models and every layer with copies on the new holder before the base class's own copying runs.
 * cloneLink rebuilds a link for a holder: it finds the items at the link's ends by serialized name
 * in this holder's input and output models and connects their connectors, or it drops the link
 * when an end cannot be found. Releasing clears the models and the layer list and drops them. The
 * layer list is created only when the first layer is added, so every layer accessor treats a
 * missing list as empty.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.binder.BinderMetaData;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.util.CloneTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * データマッピングオブジェクトの編集内容を保持するクラスです。<br/>
 * 
 */
public abstract class Mappings extends BaseHolder implements CloneTarget {
    /** キー */
    public static final String KEY = Mappings.class.getName();
    /** デフォルトレイヤー名 */
    public static final String DEFAULT_LAYER = UI.LABEL_LAYER + "1";
    
    /** カテゴリ名 */
    private static final String[] CATEGORY_NAMES = new String[] { "Mapping Properties" };
    
    /** インプットテーブルモデル */
    private MapperTableModel _inputModel = null;
    /** アウトプットテーブルモデル */
    private MapperTableModel _outputModel = null;
    /** リゾルバ */
    private MappingResolver _resolver = null;
    /** Layerリスト */
    private List _layerList = null;
    
    /**
     * Mappings
     * @param name 名前
     * @param meta メタデータ
     */
    protected Mappings(String name, BinderMetaData meta) {
        // The single name serves as both the id and the name.
        super(name, name, meta);
    }
    
    /**
     * Mappings
     * @param id id
     * @param name 名前
     * @param meta メタデータ
     */
    protected Mappings(String id, String name, BinderMetaData meta) {
        super(id, name, meta);
    }
    
    /* (非 Javadoc)
     * @see com.pelvonia.asteria.flowbuilder2.base.BaseHolder#getCategoryNames()
     */
    @Override
    public String[] getCategoryNames() {
        return CATEGORY_NAMES;
    }
    
    /**
     * isLayerConditionEnabled
     * @return レイヤー条件が有効かどうか
     */
    public boolean isLayerConditionEnabled() {
        // Always true here; subclasses can override it to turn layer conditions off.
        return true;
    }
    
    /**
     * setMappingResolver
     * @param resolver リゾルバ
     */
    public void setMappingResolver(MappingResolver resolver) {
        _resolver = resolver;
    }
    /**
     * getMappingResolver
     * @return リゾルバ
     */
    public MappingResolver getMappingResolver() {
        return _resolver;
    }
    
    /**
     * getInputModel
     * @return インプットテーブルモデル
     */
    public MapperTableModel getInputModel() {
        return _inputModel;
    }

    /**
     * setInputModel
     * @param model インプットテーブルモデル
     */
    public void setInputModel(MapperTableModel model) {
        this._inputModel = model;
    }

    /**
     * getOutputModel
     * @return アウトプットテーブルモデル
     */
    public MapperTableModel getOutputModel() {
        return _outputModel;
    }

    /**
     * setOutputModel
     * @param model アウトプットテーブルモデル
     */
    public void setOutputModel(MapperTableModel model) {
        this._outputModel = model;
    }

    /* (非 Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() {
        // Delegates to the base holder's name-taking clone with the current name, and the cast
        // requires that result to be a Mappings.
        return (Mappings) clone(getName());
    }

    /* (非 Javadoc)
     * @see com.pelvonia.asteria.flowbuilder2.base.BaseHolder#doClone(com.pelvonia.asteria.flowbuilder2.base.BaseHolder)
     */
    @Override
    protected void doClone(BaseHolder ret) {
        // The copy must be a Mappings, otherwise the cast throws ClassCastException.
        Mappings map = (Mappings)ret;
        if (_inputModel != null) {
            // Each model that is set is replaced on the copy by its clone, and a model that is
            // unset is left alone.
            map._inputModel = (MapperTableModel)_inputModel.clone();
        }
        if (_outputModel != null) {
            map._outputModel = (MapperTableModel)_outputModel.clone();
        }
        if (_layerList != null) {
            // A fresh list with a clone of each layer, in the same order, so adding or removing
            // layers on the copy does not touch this holder's list.
            List newList = new ArrayList();
            for (int i=0; i<_layerList.size(); i++) {
                Layer layer = (Layer)_layerList.get(i);
                newList.add(layer.clone());
            }
            map._layerList = newList;
        }
        // The base class's copying runs last, after the models and layers are already set on the
        // copy.
        super.doClone(map);
    }
    
    /* (非 Javadoc)
     * @see com.pelvonia.asteria.flowbuilder2.base.BaseHolder#cloneLink(com.pelvonia.asteria.flowbuilder2.base.Link)
     */
    @Override
    protected Link cloneLink(Link link) {
        Connector icon = link.getStartConnector();
        Connector ocon = link.getEndConnector();
        MapperConnector mcon;
        MappingItemWrapper item;
        
        // The two ends are resolved the same way: a mapper connector is looked up by serialized
        // name in the matching table model, and any other connector is looked up through
        // getTargetConnector by owner name, presentation name and direction.
        if (icon instanceof MapperConnector) {
            mcon = (MapperConnector)icon;
            item = (MappingItemWrapper)MapperUtil.searchItem(_inputModel, mcon.getSerializeName());
            // If the lookup by name fails, a second search driven by the connector itself is
            // tried, with MapperUtil debugging on only for that call.
            if (item == null) {
                MapperUtil.setDebug(true);
                item = (MappingItemWrapper)MapperUtil.searchItem2(_inputModel, mcon);
                MapperUtil.setDebug(false);
            }
            // If both searches fail, the name is printed to standard error and the name search is
            // repeated with debugging on; the end then stays unresolved.
            if (item == null) {
                System.err.println("cloneLink#input: " + mcon.getSerializeName());
                MapperUtil.setDebug(true);
                MapperUtil.searchItem(_inputModel, mcon.getSerializeName());
                MapperUtil.setDebug(false);
            }
            // An unresolved item leaves the start end null, and the link is dropped further down.
            icon = item == null ? null : item.getConnector();
        } else {
            icon =
                getTargetConnector(
                    icon.getOwnerObject().getName(), icon.getPresentationName(), icon.isInputConnector());
        }
        // The end connector is handled like the start connector, using the output model instead.
        if (ocon instanceof MapperConnector) {
            mcon = (MapperConnector)ocon;
            item = (MappingItemWrapper)MapperUtil.searchItem(_outputModel, mcon.getSerializeName());
            if (item == null) {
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
        } else {
            ocon =
                getTargetConnector(
                    ocon.getOwnerObject().getName(), ocon.getPresentationName(), ocon.isInputConnector());
        }
        // If either end could not be resolved, null is returned and no link is created. Otherwise
        // the new link is built from the old one with the resolved connectors and keeps the old
        // link's layer.
        if (icon == null || ocon == null) {
            return null;
        } else {
            Link ret = new Link(link, icon, ocon);
            ret.setLayer(link.getLayer());
            return ret;
        }
    }
    
    /* (非 Javadoc)
     * @see com.pelvonia.asteria.flowbuilder2.base.BaseHolder#doRelease()
     */
    @Override
    protected void doRelease() {
        // Models and layers are cleared before being dropped, and the base class's release runs
        // last.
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
        super.doRelease();
    }
    
    /**
     * addLayer
     * @param layer layer
     */
    public void addLayer(Layer layer) {
        // The list is created on the first add.
        if (_layerList == null) {
            _layerList = new ArrayList();
        }
        _layerList.add(layer);
    }
    /**
     * insertLayer
     * @param layer layer
     * @param idx インデックス
     */
    public void insertLayer(Layer layer, int idx) {
        if (_layerList == null) {
            _layerList = new ArrayList();
        }
        // idx must be between 0 and the current size, otherwise ArrayList throws
        // IndexOutOfBoundsException; on the first insert only 0 is valid.
        _layerList.add(idx, layer);
    }
    /**
     * removeLayer
     * @param name 名前
     * @return layer
     */
    public Layer removeLayer(String name) {
        // Finds the first layer with that name; if there is none, nothing changes and null is
        // returned.
        Layer layer = getLayer(name);
        if (layer == null) {
            return null;
        }
        // Removes the first element equal to the layer that was found.
        _layerList.remove(layer);
        return layer;
    }
    /**
     * getLayerCount
     * @return layerの数
     */
    public int getLayerCount() {
        return _layerList == null ? 0 : _layerList.size();
    }
    /**
     * changeLayer
     * @param oldLayer 変更前のlayer
     * @param newLayer 変更後のlayer
     */
    public void changeLayer(Layer oldLayer, Layer newLayer) {
        if (_layerList == null) {
            return;
        }
        // Found by equals; if oldLayer is not in the list nothing changes, otherwise newLayer
        // takes its place at the same position.
        int idx = _layerList.indexOf(oldLayer);
        if (idx == -1) {
            return;
        }
        _layerList.set(idx, newLayer);
    }
    /**
     * getLayer
     * @param name 名前
     * @return layer
     */
    public Layer getLayer(String name) {
        if (_layerList == null) {
            return null;
        }
        for (int i=0; i<_layerList.size(); i++) {
            Layer layer = (Layer)_layerList.get(i);
            // Names are compared with equals, and the earliest layer wins when names repeat.
            if (layer.getName().equals(name)) {
                return layer;
            }
        }
        return null;
    }
    /**
     * getLayer
     * @param idx インデックス
     * @return layer
     */
    public Layer getLayer(int idx) {
        // An index at or past the end gives null instead of an exception.
        if (_layerList == null || idx >= _layerList.size()) {
            return null;
        }
        return (Layer)_layerList.get(idx);
    }
    /**
     * indexOfLayer
     * @param name 名前
     * @return list中のインデックス
     */
    public int indexOfLayer(String name) {
        // Returns -1 both when there is no list and when no layer has the name.
        if (_layerList == null) {
            return -1;
        }
        for (int i=0; i<_layerList.size(); i++) {
            Layer layer = (Layer)_layerList.get(i);
            if (layer.getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }
    /**
     * layers
     * @return layerのIterator
     */
    public Iterator layers() {
        // When no layer exists yet, an empty iterator is returned. Otherwise the iterator runs
        // over the live list, so adding or removing layers while iterating makes its next call
        // throw ConcurrentModificationException.
        if (_layerList == null) {
            return Collections.EMPTY_LIST.iterator();
        } else {
            return _layerList.iterator();
        }
    }
    
    /**
     * getOptionComponents
     * @return オプションコンポーネントのIterator
     */
    public Iterator getOptionComponents() {
        return null;
    }
}
