/*
 * Hosts an InspectorTab and decides which object it edits. On a context switch or a selection
 * change it takes the selection's editable object or, failing that, one the context supplies, and
 * picks the undo manager that edits go to. Changing the object stops any cell edit and notifies
 * InspectorPaneListeners before and after the change. It also swaps an optional add-on component
 * at the top of the panel. A linked StreamPane, when set, receives the same object and application
 * events.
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
	 * Most public methods simply forward to this tab.
	 */
	private InspectorTab _tab;

	public void collectProfile(UserProfile profile)
	{
		_tab.collectProfile(profile);
	}

	public void setupProfile(UserProfile profile, boolean bFirst)
	{
		_tab.setupProfile(profile, bFirst);
	}

	/**
	 * Selection this pane listens to; it is detached on each context switch so events from an old
	 * frame no longer reach the pane.
	 */
	private Selection _selection = null;
	/**
	 * Add-on placed at NORTH for the current object, kept so it can be released and removed when
	 * the object changes.
	 */
	private Component _addonComponent = null;
	private StreamPane _streamPane = null;
	
	public InspectorPane()
	{
		this(null);
	}

	public InspectorPane(Inspector inspector)
	{
		super(new BorderLayout());
		_tab = new InspectorTab(inspector);
		add(_tab);
	}

	public Font getPropertyFont()
	{
		return _tab.getPropertyFont();
	}
	
	public void setPropertyFont(Font f)
	{
		_tab.setPropertyFont(f);
	}
	
	public double getDescriptionSize()
	{
		return _tab.getDescriptionSize();
	}
	
	public void setDescriptionSize(double d)
	{
		_tab.setDescriptionSize(d);
	}

	public PropertyEditable getPropertyEditable()
	{
		return _tab.getPropertyEditable();
	}

	public void setPropertyEditable(PropertyEditable pe)
	{
		PropertyEditable old = _tab.getPropertyEditable();
		if (old != pe)
		{
			// stopEditing runs before listeners hear of the change and before the tab gets the new
			// object, so an open cell edit ends against the old object.
			stopEditing();
			fireInspectorPaneEvent(old, pe, 1);
			// The old object receives its add-on back through releaseAddonComponent before the
			// add-on leaves the panel.
			if (_addonComponent != null)
			{
				// 이전에 부착되어 있던 추가 컴포넌트를 제거한다.
				if (old instanceof InspectorCustomizer)
					((InspectorCustomizer) old).releaseAddonComponent(_addonComponent);
				remove(_addonComponent);
				_addonComponent = null;
			}
			
			_tab.setPropertyEditable(pe);
			
			// 새 객체가 제공하는 추가 컴포넌트를 상단에 부착한다.
			if (pe instanceof InspectorCustomizer)
			{
				_addonComponent = ((InspectorCustomizer) pe).getAddonComponent();
				if (_addonComponent != null)
					add(_addonComponent, BorderLayout.NORTH);
			}
			
			// Listeners get propertyEditableChanging before the swap and propertyEditableChanged
			// once the new add-on is in place; validate then lays out the panel again.
			fireInspectorPaneEvent(old, pe, 2);
			validate();
		}
		
		// The StreamPane is updated even when the object did not change.
		if (_streamPane != null)	_streamPane.setPropertyEditable(pe);
	}

	public void stateChanged(ApplicationEvent e)
	{
		Application app = e.getApplication();
		// Editing is allowed only with a current context that is not read-only, and only while not
		// debugging.
		boolean bEditable = app.getCurrentContext() != null
			&& !app.getCurrentContext().isReadOnly() && !app.isDebugging();
		_tab.setEditable(bEditable);
		
		if (_streamPane != null)	_streamPane.stateChanged(e);
	}

	public void switchContext(ApplicationEvent e)
	{
		// The old selection is detached first; otherwise selection changes in the previous frame
		// would keep replacing the inspected object.
		if (_selection != null)
		{
			_selection.removeSelectionListener(this);
			_selection = null;
		}

		Context context = (Context) e.getNewValue();
		UndoManager um = context == null ? null : context.getUndoManager();
		boolean bEditable = context != null
			&& !context.isReadOnly() && !e.getApplication().isDebugging();
		_tab.setEditable(bEditable);
		
		PropertyEditable pe = null;
		if (context != null && context.hasFrameContent())
		{
			_selection = context.getFrameContent().getSelection();
			if (_selection != null)
			{
				_selection.addSelectionListener(this);
				pe = _selection.getSelectedPropertyEditable();
			}
		}

		// Context에서 PropertyEditable 얻기
		// FlowMappingContext는 부모 컴포넌트를 속성값 편집용이자 undo 수집을 위해 사용한다.
		if (pe == null && context != null)
		{
			// The undo manager taken from the mapping context itself is replaced here by the
			// parent context's manager.
			if (context instanceof FlowMappingContext)
			{
				FlowMappingContext fmc = (FlowMappingContext) context;
				pe = fmc.getParentComponent();
				um = fmc.getParentContext().getUndoManager();
			}
			else if (context instanceof PropertyEditableProvider)
				pe = ((PropertyEditableProvider) context).getPropertyEditable();
		}

		// The undo manager is set before setPropertyEditable, so edits to the new object go to the
		// right history; with no context it is null.
		_tab.setUndoManager(um);

		if (_streamPane != null)	_streamPane.switchContext(e);
		
		setPropertyEditable(pe);
	}

	public int getSelectedIndex()
	{
		return _tab.getSelectedIndex();
	}
	
	public void setSelectedIndex(int n)
	{
		_tab.setSelectedIndex(n);
	}

	public int indexOfTab(String name)
	{
		return _tab.indexOfTab(name);
	}

	public void cancelEditing()
	{
		_tab.cancelEditing();
	}

	public void stopEditing()
	{
		_tab.stopEditing();
	}

	public void requestFocus2()
	{
		_tab.requestFocus2();
	}

	public InspectorTab getInspectorTab()
	{
		return _tab;
	}
	
	public Inspector getInspector()
	{
		return _tab.getInspector();
	}
	
	/////////////////////////////////////////////////////////////////////
	
	public void addInspectorPaneListener(InspectorPaneListener l)
	{
		listenerList.add(InspectorPaneListener.class, l);
	}

	public void removeInspectorPaneListener(InspectorPaneListener l)
	{
		listenerList.remove(InspectorPaneListener.class, l);
	}

	private void fireInspectorPaneEvent(PropertyEditable oldValue, PropertyEditable newValue,
		int id)
	{
	    // listenerList is inherited from JComponent; listeners are registered under
	    // InspectorPaneListener.class.
	    InspectorPaneListener[] ls = (InspectorPaneListener[])
	    	listenerList.getListeners(InspectorPaneListener.class);
	    
	    if (ls == null || ls.length == 0)	return;

	    InspectorPaneEvent e = new InspectorPaneEvent(this, oldValue, newValue); 
	    for (int i = 0; i < ls.length; i++)
	    {
	    	// id 1 means the object is about to change and 2 that it has changed; any other id
	    	// notifies no one. One event object is shared by all listeners.
	    	switch (id)
	    	{
	    	case 1:
	    		ls[i].propertyEditableChanging(e);
	    		break;

	    	case 2:
	    		ls[i].propertyEditableChanged(e);
	    		break;
	    	}
	    }
	}

	/**
	 * Selects the given property in the property table.
	 */
	public void setSelectedProperty(Property prop)
	{
		_tab.setSelectedProperty(prop);
	}

	/**
	 * Uses the same fallback as switchContext, but reads the current context from the Application
	 * singleton. It replaces the undo manager only when one was found, so with no current context
	 * the previous manager stays in place.
	 */
	public void selectionChanged(SelectionEvent e)
	{
		UndoManager um = null;
		Context c = Application.getInstance().getCurrentContext(); 
		if (c != null)
			um = c.getUndoManager();

		PropertyEditable pe = e.getSelection().getSelectedPropertyEditable();
		
		// Context에서 PropertyEditable 얻기
		if (pe == null)
		{
			if (c instanceof FlowMappingContext)
			{
				FlowMappingContext fmc = (FlowMappingContext) c;
				pe = fmc.getParentComponent();
				um = fmc.getParentContext().getUndoManager();
			}
			else if (c instanceof PropertyEditableProvider)
				pe = ((PropertyEditableProvider) c).getPropertyEditable();
		}

		if (um != null)
			_tab.setUndoManager(um);

		setPropertyEditable(pe);
	}

	public StreamPane getRelatedStreamPane()
	{
		return _streamPane;
	}

	public void setRelatedStreamPane(StreamPane sp)
	{
		_streamPane = sp;
	} 
	
	/**
	 * Both helpers expect the inspector's model to be a FlowInspectorTableModel; the cast fails
	 * otherwise.
	 */
	public void processMapping(FlowProperty prop)
	{
		FlowInspectorTableModel model =
			(FlowInspectorTableModel) getInspector().getModel();
		model.processMapping(prop);
	}
	
	public void processMacro(FlowProperty prop, boolean bEditable)
	{
		FlowInspectorTableModel model =
			(FlowInspectorTableModel) getInspector().getModel();
		model.processMacro(prop, bEditable);
	}
}
