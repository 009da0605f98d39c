/*
 * Swing panel that wraps an InspectorTab showing the properties of whatever is selected in the
 * current application context. It can also show, at the top, an add-on component supplied by an
 * InspectorCustomizer. On a context switch it moves its selection listener to the new context's
 * selection, sets editability from read-only and debugging state, and picks an undo manager. On a
 * selection change it shows the newly selected editable. With nothing selected, it falls back to a
 * FlowMappingContext's parent component with the parent context's undo manager, or to a
 * PropertyEditableProvider's editable. setPropertyEditable notifies InspectorPaneListeners before
 * and after each swap and forwards the editable to an optional linked StreamPane.
 */
package com.pelvonia.asteria.flowbuilder2.property.inspector;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.core.Selection;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.asteria.flowbuilder2.event.InspectorPaneEvent;
import com.pelvonia.asteria.flowbuilder2.event.InspectorPaneListener;
import com.pelvonia.asteria.flowbuilder2.event.SelectionEvent;
import com.pelvonia.asteria.flowbuilder2.event.SelectionListener;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMappingContext;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.stream.StreamPane;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.inspector.Inspector;
import com.pelvonia.gui.property.inspector.PropertyEditable;
import com.pelvonia.gui.property.inspector.PropertyEditableProvider;
import com.pelvonia.gui.undo.UndoManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JPanel;

public class InspectorPane extends JPanel
	implements ApplicationListener, SelectionListener
{

	/**
	 * Holds the actual inspector; most methods here simply delegate to it.
	 */
	private InspectorTab _tab;
	public void collectProfile(com.pelvonia.asteria.gui.profile.UserProfile profile) {
		_tab.collectProfile(profile);
	}
	public void setupProfile(com.pelvonia.asteria.gui.profile.UserProfile profile, boolean bFirst) {
		_tab.setupProfile(profile, bFirst);
	}

	/**
	 * The selection currently listened to; switchContext replaces it, so only one selection is
	 * observed at a time.
	 */
	private Selection _selection = null;
	/**
	 * The add-on of the current editable, placed at NORTH and handed back to its customizer when
	 * the editable changes.
	 */
	private Component _addonComponent = null;

	private StreamPane _streamPane = null;

	public InspectorPane() {
		this(null);
	}

	public InspectorPane(Inspector inspector) {
		super(new BorderLayout());
		_tab = new InspectorTab(inspector);
		add(_tab);
	}

	public Font getPropertyFont() {
		return _tab.getPropertyFont();
	}
	public void setPropertyFont(Font f) {
		_tab.setPropertyFont(f);
	}

	public double getDescriptionSize() {
		return _tab.getDescriptionSize();
	}
	public void setDescriptionSize(double d) {
		_tab.setDescriptionSize(d);
	}

	public PropertyEditable getPropertyEditable() {
		return _tab.getPropertyEditable();
	}
	public void setPropertyEditable(PropertyEditable pe) {
		PropertyEditable old = _tab.getPropertyEditable();
		if (old != pe) {
			// A pending cell edit is committed against the old editable before the swap.
			this.stopEditing();
			// Id 1 fires propertyEditableChanging and id 2 fires propertyEditableChanged; see
			// fireInspectorPaneEvent.
			this.fireInspectorPaneEvent(old, pe, 1);
			if (_addonComponent != null) {
				// The add-on is released only when the old editable is a customizer, but it is
				// removed from the panel in every case.
				if (old instanceof InspectorCustomizer) {
					((InspectorCustomizer)old).releaseAddonComponent(_addonComponent);
				}
				remove(_addonComponent);
				_addonComponent = null;
			}
			_tab.setPropertyEditable(pe);
			if (pe instanceof InspectorCustomizer) {
				_addonComponent = ((InspectorCustomizer)pe).getAddonComponent();
				if (_addonComponent != null) {
					add(_addonComponent, BorderLayout.NORTH);
				}
			}
			this.fireInspectorPaneEvent(old, pe, 2);
			// validate re-lays out the panel after the add-on has been removed or added.
			validate();
		}

		// the related stream pane is updated even when the editable is unchanged
		if (_streamPane != null) {
			_streamPane.setPropertyEditable(pe);
		}
	}

	/**
	 * Setting null clears the tab and stream pane and notifies listeners of an empty inspector.
	 */
	public void clearListener() {
		this.setPropertyEditable(null);
	}

	public void stateChanged(ApplicationEvent e) {
        Application app = e.getApplication();
        // Editing is allowed only when a context exists, it is not read-only, and the application
        // is not debugging.
        boolean bEditable = (app.getCurrentContext() != null)
			&& !app.getCurrentContext().isReadOnly()
			&& !app.isDebugging();
        _tab.setEditable(bEditable);

		if (_streamPane != null) {
			_streamPane.stateChanged(e);
		}
    }
	
	public void switchContext(ApplicationEvent e) {
		// The old selection is detached first, so events from a previous context no longer reach
		// this pane.
		if (_selection != null) {
			_selection.removeSelectionListener(this);
			_selection = null;
		}
		Context c = (Context)e.getNewValue();
        UndoManager um = (c == null) ? null : c.getUndoManager();
		boolean bEditable = (c != null)
			&& !c.isReadOnly()
			&& !e.getApplication().isDebugging();
        _tab.setEditable(bEditable);

		PropertyEditable pe = null;
		if (c != null && c.hasFrameContent()) {
			_selection = c.getFrameContent().getSelection();
			if (_selection != null) {
				_selection.addSelectionListener(this);
				pe = _selection.getSelectedPropertyEditable();
			}
		}
		if (pe == null && c != null) {
			if (c instanceof FlowMappingContext) {
				FlowMappingContext fmc = (FlowMappingContext)c;
				pe = fmc.getParentComponent();
				// A mapping context edits its parent component, so edits are recorded in the
				// parent context's undo history.
				um = fmc.getParentContext().getUndoManager();
			} else if (c instanceof PropertyEditableProvider) {
				pe = ((PropertyEditableProvider)c).getPropertyEditable();
			}
		}
		// The undo manager is set before the editable, so edits to the new editable go to the
		// right history.
		_tab.setUndoManager(um);

		if (_streamPane != null) {
			_streamPane.switchContext(e);
		}

		// This runs last, after the undo manager and stream pane have been switched.
		this.setPropertyEditable(pe);
	}

	public void setPropertyEditable(PropertyEditable pe, UndoManager um) {
		_tab.setUndoManager(um);
		this.setPropertyEditable(pe);
	}

	public int getSelectedIndex() {
		return _tab.getSelectedIndex();
	}
	public void setSelectedIndex(int n) {
		_tab.setSelectedIndex(n);
	}

	public int indexOfTab(String name) {
		return _tab.indexOfTab(name);
	}

	public void cancelEditing() { _tab.cancelEditing(); }
	public void stopEditing() { _tab.stopEditing(); }
	public void requestFocus2() { _tab.requestFocus2(); }

	public InspectorTab getInspectorTab() { return _tab; }
	public Inspector getInspector() { return _tab.getInspector(); }

	public void addInspectorPaneListener(InspectorPaneListener l) {
		listenerList.add(InspectorPaneListener.class, l);
	}

	public void removeInspectorPaneListener(InspectorPaneListener l) {
		listenerList.remove(InspectorPaneListener.class, l);
	}

	private void fireInspectorPaneEvent(PropertyEditable oldValue, PropertyEditable newValue, int id) {
		InspectorPaneListener[] ls = listenerList.getListeners(InspectorPaneListener.class);
		// No event object is built when nobody is listening.
		if (ls == null || ls.length == 0) return;
		InspectorPaneEvent e = new InspectorPaneEvent(this, oldValue, newValue);
		for (int i = 0; i < ls.length; i++) {
			switch (id) {
				case 1: ls[i].propertyEditableChanging(e); break;
				case 2: ls[i].propertyEditableChanged(e); break;
			}
		}
	}

	public void setSelectedProperty(Property prop) {
		_tab.setSelectedProperty(prop);
	}

	public void selectionChanged(SelectionEvent e) {
		this.stopEditing();
		UndoManager um = null;
		// The current context is read from the Application rather than from the event.
		Context c = Application.getInstance().getCurrentContext();
		if (c != null) {
			um = c.getUndoManager();
		}
		PropertyEditable pe = e.getSelection().getSelectedPropertyEditable();
		if (pe == null) {
			if (c instanceof FlowMappingContext) {
				FlowMappingContext fmc = (FlowMappingContext)c;
				pe = fmc.getParentComponent();
				um = fmc.getParentContext().getUndoManager();
			} else if (c instanceof PropertyEditableProvider) {
				pe = ((PropertyEditableProvider)c).getPropertyEditable();
			}
		}
		// Unlike switchContext, a null undo manager here leaves the previous one in place.
		if (um != null) {
			_tab.setUndoManager(um);
		}
		this.setPropertyEditable(pe);
	}

	public StreamPane getRelatedStreamPane() {
		return _streamPane;
	}

	public void setRelatedStreamPane(StreamPane sp) {
		_streamPane = sp;
	}

	// related to flow-mapper
	public void processMapping(FlowProperty prop) {
		// The inspector's model must be a FlowInspectorTableModel, or this cast throws.
		FlowInspectorTableModel model = (FlowInspectorTableModel)this.getInspector().getModel();
		model.processMapping(prop);
	}

	public void processMacro(FlowProperty prop, boolean bEditable) {
		FlowInspectorTableModel model = (FlowInspectorTableModel)this.getInspector().getModel();
		model.processMacro(prop, bEditable);
	}
}
