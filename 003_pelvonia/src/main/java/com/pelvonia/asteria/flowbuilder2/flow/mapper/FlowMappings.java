/*
 * Holds a flow's mapping definition and, for each layer, the sets of input and output fields to
 * hide. Hidden fields for each side live in a map from layer name to HideFieldOption. When the
 * mapping has only the normal layer, every layer name is folded to the empty-string key. The layer
 * add, insert, remove and change overrides move entries between that key and DEFAULT_LAYER as the
 * mapping moves between one layer and several. The private getters create an option on demand and
 * register it through addOption, while the public getters only look up. setParent must be called
 * before the context, owner binder or back button are used.
 */
package com.pelvonia.asteria.flowbuilder2.flow.mapper;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.mapper.Layer;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperContainerFactory;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingSerializer;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.mapper.option.HideFieldOption;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;

public class FlowMappings extends Mappings {
	/**
	 * Option names given to each HideFieldOption and passed to addOption.
	 */
	public static final String INPUT_HIDE_FIELDS = "inputHideFields";
	public static final String OUTPUT_HIDE_FIELDS = "outputHideFields";
	private Flow _parent = null;
	private MapperContainerFactory _factory = null;
	/**
	 * Keys are layer names, or the empty string while the mapping has only the normal layer.
	 */
	private Map<String, HideFieldOption> _inputHideFieldMap = new HashMap<String, HideFieldOption>();
	private Map<String, HideFieldOption> _outputHideFieldMap = new HashMap<String, HideFieldOption>();
	/**
	 * Exposed through enableHideField and setHideFieldEnabled; nothing in this class reads it.
	 */
	private boolean _enabledHideField = true;
	/**
	 * Set by expandToAllLayer and read once in versionCorrection.
	 */
	private boolean _expandToAllLayer = false;

	public FlowMappings(String name){
		super(name, null);
	}

	public void setMapperContainerFactory(MapperContainerFactory gen){
		_factory= gen ;
	}

	public Flow getParent(){
		return _parent;
	}

	public void setParent(Flow owner){
		_parent = owner;
	}

	/**
	 * Requires a parent flow; it is null after construction, cloning or release.
	 */
	public Binder getOwnerBinder(){
		return _parent.getOwnerProject();
	}

	/**
	 * The new context is a child of the parent flow's context, and receives the container factory
	 * when one has been set.
	 */
	protected Context createContext(){
		if( _factory != null ) return new FlowMappingContext( _parent.getContext(), this, _factory );
		return new FlowMappingContext( _parent.getContext(), this );
	}

	protected void doClone( BaseHolder ret ) {
		super.doClone(ret);
		FlowMappings r = (FlowMappings)ret;
		// A clone is detached from the flow, so it must be given a parent again before use.
		r._parent = null;
	}

	protected void doRelease() {
		super.doRelease();
		_parent = null;
	}

	/**
	 * Spreads hidden fields stored under the empty key across every layer once a mapping has more
	 * than the normal layer. Example: the empty key holds [a, b], L1 has none and L2 has [c].
	 * Afterward L1 holds [a, b], L2 keeps [c], and the empty-key entries are removed from both
	 * maps.
	 */
	public void versionCorrection() {
        if (_expandToAllLayer && !MappingSerializer.isNormalLayerOnly(this)) {
            List<String> inputList = getAllInputHideFields("");
            List<String> outputList = getAllOutputHideFields("");
            int count = getLayerCount();
            for (int i = 0; i < count; i++) {
                Layer layer = getLayer(i);
                String layerName = layer.getName();
                HideFieldOption inOption = getInputHideFieldOption(layerName);
                // Only layers with no hidden fields are filled, so settings already made for a
                // layer are kept.
                if ((inputList != null) && (inOption.size() == 0)) {
                    for (String field : inputList) inOption.addField(field);
                }
                HideFieldOption outOption = getOutputHideFieldOption(layerName);
                if ((outputList != null) && (outOption.size() == 0)) {
                    for (String field : outputList) outOption.addField(field);
                }
            }
            _inputHideFieldMap.remove("");
            _outputHideFieldMap.remove("");
        }
	}

	public void expandToAllLayer() {
		_expandToAllLayer = true;
	}

	/**
	 * Supplies a single borderless button that switches the application's current context back to
	 * the parent flow.
	 */
	public Iterator getOptionComponents() {
		List list = new ArrayList();
		JButton btnBack = new JButton( IconConstants.getImageIcon("to_flow.png") );

		btnBack.addActionListener(new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				Application app = Application.getInstance();

				app.setCurrentContext( _parent.getContext() );
			}
		});

		btnBack.setToolTipText( UI.POPUPMENU_RETURN_FLOW );
		btnBack.setMargin(new Insets(0, 0, 0, 0));
		list.add( btnBack );
		return list.iterator();
	}

	/**
	 * Creates the option on first request, stores it in the map and registers it with addOption
	 * for that layer; later calls return the same instance.
	 */
	private HideFieldOption getInputHideFieldOption(String layer) {
        String layerName = chekDefaultLayerName(layer);
		HideFieldOption inputHideFields = _inputHideFieldMap.get(layerName);
		if (inputHideFields == null) {
			inputHideFields = new HideFieldOption(INPUT_HIDE_FIELDS);
			_inputHideFieldMap.put(layerName, inputHideFields);
			addOption(INPUT_HIDE_FIELDS, inputHideFields, layerName);
		}
		return inputHideFields;
	}

	private HideFieldOption getOutputHideFieldOption(String layer) {
        String layerName = chekDefaultLayerName(layer);
		HideFieldOption outputHideFields = _outputHideFieldMap.get(layerName);
		if (outputHideFields == null) {
			outputHideFields = new HideFieldOption(OUTPUT_HIDE_FIELDS);
			_outputHideFieldMap.put(layerName, outputHideFields);
			addOption(OUTPUT_HIDE_FIELDS, outputHideFields, layerName);
		}
		return outputHideFields;
	}

	/**
	 * Counts map entries, not hidden fields, so an empty option created by a query still makes
	 * this true.
	 */
	public boolean hasHideField() {
		return (_inputHideFieldMap.size() > 0) || (_outputHideFieldMap.size() > 0);
	}

	/**
	 * Moves each side's option from one key to another; a missing old key leaves that side as it
	 * was, and an existing entry under the new key is replaced.
	 */
	public void changeHideFieldsLayer(String oldLayer, String newLayer) {
		HideFieldOption inputHideFields = _inputHideFieldMap.remove(oldLayer);
		if (inputHideFields != null) _inputHideFieldMap.put(newLayer, inputHideFields);
		HideFieldOption outputHideFields = _outputHideFieldMap.remove(oldLayer);
		if (outputHideFields != null) _outputHideFieldMap.put(newLayer, outputHideFields);
	}

	/**
	 * Unlike the private getter, this returns null rather than creating an option.
	 */
	public HideFieldOption getInputHideFields(String layer) {
        String layerName = chekDefaultLayerName(layer);
        return _inputHideFieldMap.get(layerName);
	}

	public HideFieldOption getOutputHideFields(String layer) {
        String layerName = chekDefaultLayerName(layer);
		return _outputHideFieldMap.get(layerName);
	}
	
	/**
	 * Folds any layer name to the empty string while the mapping has only the normal layer;
	 * otherwise it returns the name unchanged.
	 */
	private String chekDefaultLayerName(String layerName) {
        String name = layerName;
		boolean oneLayer = MappingSerializer.isNormalLayerOnly(this);
        if (oneLayer) {
            name = "";
		}
        return name;
	}

	/**
	 * Returns null, not an empty list, when the layer has no option.
	 */
	public List<String> getAllInputHideFields(String layer) {
        String layerName = chekDefaultLayerName(layer);
		HideFieldOption inputHideFields = _inputHideFieldMap.get(layerName);
		return (inputHideFields == null) ? null : inputHideFields.getAll();
	}

	public List<String> getAllOutputHideFields(String layer) {
        String layerName = chekDefaultLayerName(layer);
		HideFieldOption outputHideFields = _outputHideFieldMap.get(layerName);
		return (outputHideFields == null) ? null : outputHideFields.getAll();
	}

	/**
	 * A null layer clears every existing option; a named layer gets an option created if needed,
	 * which is then cleared.
	 */
	public void clearInputHideFields(String layer) {
        if (layer == null) {
            for (String key : _inputHideFieldMap.keySet()) {
                getInputHideFieldOption(key).clear();
            }
        } else {
            String layerName = chekDefaultLayerName(layer);
		    getInputHideFieldOption(layerName).clear();
        }
	}

    /**
     * A null path clears every layer; otherwise each layer's option drops the entries matching the
     * path.
     */
    public void clearInputHideFieldsByPath(String path) {
        if (path == null) {
            clearInputHideFields(null);
        } else {
            for (String key : _inputHideFieldMap.keySet()) {
                getInputHideFieldOption(key).removeByPath(path);
            }
        }
    }

	public void clearOutputHideFields(String layer) {
        if (layer == null) {
            for (String key : _outputHideFieldMap.keySet()) {
                getOutputHideFieldOption(key).clear();
            }
        } else {
            String layerName = chekDefaultLayerName(layer);
		    getOutputHideFieldOption(layerName).clear();
        }
	}

    public void clearOutputHideFieldsByPath(String path) {
        if (path == null) {
            clearOutputHideFields(null);
        } else {
            for (String key : _outputHideFieldMap.keySet()) {
                getOutputHideFieldOption(key).removeByPath(path);
            }
        }
    }

	/**
	 * The option is created on demand, so adding to a new layer needs no setup.
	 */
	public void addInputHideField(String layer, String id) {
        String layerName = chekDefaultLayerName(layer);
		getInputHideFieldOption(layerName).addField(id);
	}

	public void addOutputHideField(String layer, String id) {
        String layerName = chekDefaultLayerName(layer);
		getOutputHideFieldOption(layerName).addField(id);
	}

	public boolean removeInputHideField(String layer, String id) {
        String layerName = chekDefaultLayerName(layer);
		return getInputHideFieldOption(layerName).removeField(id);
	}

	public boolean removeOutputHideField(String layer, String id) {
        String layerName = chekDefaultLayerName(layer);
		return getOutputHideFieldOption(layerName).removeField(id);
	}

	/**
	 * These checks go through the creating getter, so asking about an unknown layer leaves an
	 * empty option behind.
	 */
	public boolean isInputHideField(String layer, String id) {
        String layerName = chekDefaultLayerName(layer);
		return getInputHideFieldOption(layerName).isContains(id);
	}

	public boolean isOutputHideField(String layer, String id) {
        String layerName = chekDefaultLayerName(layer);
		return getOutputHideFieldOption(layerName).isContains(id);
	}

	public boolean hasInputHideField(String layer) {
        String layerName = chekDefaultLayerName(layer);
		return getInputHideFieldOption(layerName).size() != 0;
	}

	public boolean hasOutputHideField(String layer) {
        String layerName = chekDefaultLayerName(layer);
		return getOutputHideFieldOption(layerName).size() != 0;
	}

	public boolean enableHideField() {
		return _enabledHideField;
	}

	public void setHideFieldEnabled(boolean flag) {
		_enabledHideField = flag;
	}

	/**
	 * On each side, only the first option that contains oldName is renamed, and then the loop
	 * stops.
	 */
	public void changeHideKeyName(String oldName, String newName) {
		for (String key : _inputHideFieldMap.keySet()) {
			HideFieldOption hideFieldOption = _inputHideFieldMap.get(key);
			if (hideFieldOption.isContains(oldName)) {
				hideFieldOption.removeField(oldName);
				hideFieldOption.addField(newName);
				break;
			}
		}
		for (String key : _outputHideFieldMap.keySet()) {
			HideFieldOption hideFieldOption = _outputHideFieldMap.get(key);
			if (hideFieldOption.isContains(oldName)) {
				hideFieldOption.removeField(oldName);
				hideFieldOption.addField(newName);
				break;
			}
		}
	}

	/**
	 * Unlike changeHideKeyName, every layer's option is updated here.
	 */
	public void changeHideComponentName(String oldName, String newName) {
		for (String key : _inputHideFieldMap.keySet()) {
			HideFieldOption hideFieldOption = _inputHideFieldMap.get(key);
			hideFieldOption.replacePath(oldName, newName);
		}
		for (String key : _outputHideFieldMap.keySet()) {
			HideFieldOption hideFieldOption = _outputHideFieldMap.get(key);
			hideFieldOption.replacePath(oldName, newName);
		}
	}

	/**
	 * The check must run before the layer is added, while the mapping still has one normal layer.
	 * Empty-key entries then move to DEFAULT_LAYER so they survive the switch to several layers.
	 */
	public void addLayer(Layer layer) {
		if ((getLayerCount() == 1) && hasHideField() && MappingSerializer.isNormalLayerOnly(this)) {
			changeHideFieldsLayer("", Mappings.DEFAULT_LAYER);
		}
		super.addLayer(layer);
	}

	public void insertLayer(Layer layer, int idx) {
		if ((getLayerCount() == 1) && hasHideField() && MappingSerializer.isNormalLayerOnly(this)) {
			changeHideFieldsLayer("", Mappings.DEFAULT_LAYER);
		}
		super.insertLayer(layer, idx);
	}

	public Layer removeLayer(String name) {
		// The layer is removed first, so the check sees the remaining layers; if only the normal
		// layer is left, DEFAULT_LAYER entries return to the empty key.
		Layer removedLayer = super.removeLayer(name);
		if ((getLayerCount() == 1) && hasHideField() && MappingSerializer.isNormalLayerOnly(this)) {
			changeHideFieldsLayer(Mappings.DEFAULT_LAYER, "");
		}
		return removedLayer;
	}

	/**
	 * Before the change, empty-key entries move to the new layer's name. After it, if the mapping
	 * is still a single normal layer, entries under DEFAULT_LAYER move back to the empty key.
	 */
	public void changeLayer(Layer oldLayer, Layer newLayer) {
		if ((getLayerCount() == 1) && hasHideField() && MappingSerializer.isNormalLayerOnly(this)) {
			changeHideFieldsLayer("", newLayer.getName());
		}
		super.changeLayer(oldLayer, newLayer);
		if ((getLayerCount() == 1) && hasHideField() && MappingSerializer.isNormalLayerOnly(this)) {
			changeHideFieldsLayer(Mappings.DEFAULT_LAYER, "");
		}
	}

    /**
     * Fires a change on both the input and output table models so their views reload.
     */
    public void refresh(){
    	getInputModel().fireTableChanged();
    	getOutputModel().fireTableChanged();
    }
    
    /**
     * Uses the container's current layer, or the first layer's name when that is empty. It still
     * returns the empty string while only the normal layer exists, so the result matches the keys
     * of the hide-field maps. The context must be a FlowMappingContext.
     */
    public String getCurrentLayer() {
        String layerName = ((FlowMappingContext)getContext()).getMapperContainer() == null ? "" : ((FlowMappingContext)getContext()).getMapperContainer().getCurrentLayer();	
        if (layerName.equals("") && (getLayerCount() > 0)) {
            layerName = getLayer(0).getName();
        }
        boolean oneLayer = MappingSerializer.isNormalLayerOnly(this);
        return (oneLayer ? "" : layerName);
    }
}
