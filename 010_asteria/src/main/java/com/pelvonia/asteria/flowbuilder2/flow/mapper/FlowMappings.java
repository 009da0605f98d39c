package com.pelvonia.asteria.flowbuilder2.flow.mapper;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.mapper.option.HideFieldOption;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;

/**
 * Mappings owned by a flow. The parent must be set before getOwnerBinder, createContext or the
 * back button is used, because each of them dereferences it.
 */
public class FlowMappings extends Mappings {

	/** Option keys of the hidden input and output fields of a layer. */
	public static final String INPUT_HIDE_FIELD = "InputHideField";
	public static final String OUTPUT_HIDE_FIELD = "OutputHideField";

	private Flow _parent = null;
	private String _currentLayer = DEFAULT_LAYER;
	private boolean _bEnableHideField = true;

	public FlowMappings(String name) {
		super(name, null);
	}

	public Flow getParent() {
		return _parent;
	}

	public void setParent(Flow parent) {
		_parent = parent;
	}

	public Binder getOwnerBinder() {
		return _parent.getOwnerProject();
	}

	protected Context createContext() {
		return new FlowMappingContext(_parent.getContext(), this);
	}

	protected void doClone(BaseHolder ret) {
		super.doClone(ret);

		// A clone starts without a parent and must be attached to a flow before use.
		FlowMappings map = (FlowMappings)ret;
		map._parent = null;
	}

	protected void doRelease() {
		super.doRelease();

		_parent = null;
	}

	/**
	 * Returns a single toolbar button that makes the parent flow's context current. The parent is
	 * read when the button is clicked, not when it is created.
	 */
	public Iterator getOptionComponents() {
		List list = new ArrayList();
		JButton btnBack = new JButton(IconConstants.getImageIcon("to_flow.png"));
		//Add Listener
		btnBack.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Application app = Application.getInstance();
				app.setCurrentContext(_parent.getContext());

			}
		});
		//Add Listener End
		btnBack.setToolTipText(UI.POPUPMENU_RETURN_FLOW);
		btnBack.setMargin(new Insets(0, 0, 0, 0));
		list.add(btnBack);
		return list.iterator();
	}

	/**
	 * The layer shown in the mapper; the mapper container keeps it up to date.
	 */
	public String getCurrentLayer() {
		return _currentLayer;
	}

	public void setCurrentLayer(String layer) {
		_currentLayer = layer;
	}

	/**
	 * While false, hidden fields are shown anyway; the lists are kept.
	 */
	public boolean enableHideField() {
		return _bEnableHideField;
	}

	public void setEnableHideField(boolean b) {
		_bEnableHideField = b;
	}

	public boolean hasInputHideField(String layer) {
		HideFieldOption op = getInputHideFields(layer);
		return op != null && op.size() > 0;
	}

	public boolean hasOutputHideField(String layer) {
		HideFieldOption op = getOutputHideFields(layer);
		return op != null && op.size() > 0;
	}

	/**
	 * Null when the layer has no input hide list.
	 */
	public HideFieldOption getInputHideFields(String layer) {
		return (HideFieldOption)getOption(layer, INPUT_HIDE_FIELD);
	}

	public HideFieldOption getOutputHideFields(String layer) {
		return (HideFieldOption)getOption(layer, OUTPUT_HIDE_FIELD);
	}

	/**
	 * A copy of the hidden input field names of the layer, or null when it has no list.
	 */
	public List<String> getAllInputHideFields(String layer) {
		HideFieldOption op = getInputHideFields(layer);
		return op == null ? null : op.getAll();
	}

	public List<String> getAllOutputHideFields(String layer) {
		HideFieldOption op = getOutputHideFields(layer);
		return op == null ? null : op.getAll();
	}

	/**
	 * Replaces the hidden input field names of the layer with the given ones.
	 */
	public void setInputHideFields(String layer, List<String> names) {
		setHideFields(layer, INPUT_HIDE_FIELD, names);
	}

	public void setOutputHideFields(String layer, List<String> names) {
		setHideFields(layer, OUTPUT_HIDE_FIELD, names);
	}

	private void setHideFields(String layer, String key, List<String> names) {
		HideFieldOption op = (HideFieldOption)getOption(layer, key);
		if (op == null) {
			op = new HideFieldOption(key);
			addOption(key, op, layer);
		}
		op.clear();
		if (names != null) {
			for (String name : names) {
				op.addField(name);
			}
		}
	}

	/**
	 * Drops, in every layer, the hidden input fields whose name contains the path. A null path
	 * does nothing.
	 */
	public void clearInputHideFieldsByPath(String path) {
		clearHideFieldsByPath(INPUT_HIDE_FIELD, path);
	}

	public void clearOutputHideFieldsByPath(String path) {
		clearHideFieldsByPath(OUTPUT_HIDE_FIELD, path);
	}

	private void clearHideFieldsByPath(String key, String path) {
		if (path == null) {
			return;
		}
		for (int i = 0; i < getLayerCount(); i++) {
			HideFieldOption op = (HideFieldOption)getOption(getLayer(i).getName(), key);
			if (op != null) {
				op.removeByPath(path);
			}
		}
	}

	/**
	 * An input stream was renamed: hidden input fields under the old stream name move to the new
	 * one in every layer.
	 */
	public void changeHideComponentName(String oldName, String newName) {
		for (int i = 0; i < getLayerCount(); i++) {
			HideFieldOption op = getInputHideFields(getLayer(i).getName());
			if (op != null) {
				op.replacePath(oldName, newName);
			}
		}
	}

	/**
	 * A field was renamed: its hide entries, and those of its children, follow in every layer and
	 * on both sides.
	 */
	public void changeHideKeyName(String oldKey, String newKey) {
		for (int i = 0; i < getLayerCount(); i++) {
			String layer = getLayer(i).getName();
			HideFieldOption in = getInputHideFields(layer);
			if (in != null) {
				in.replacePath(oldKey, newKey);
			}
			HideFieldOption out = getOutputHideFields(layer);
			if (out != null) {
				out.replacePath(oldKey, newKey);
			}
		}
	}
}
