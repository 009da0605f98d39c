/*
 * Shows one tab per stream definition of the current field-editable component, each tab holding a
 * StreamEditor, and keeps their editability in step with the application's debugging flag and the
 * flow context's read-only flag. setPropertyEditable rebuilds the tabs and registers this pane as
 * listener on the new target. switchContext first calls setContext, which takes the flow's undo
 * manager and clears the target, then stateChanged recomputes editability through calcEditable.
 * structureChanged rebuilds the tabs from the same target and keeps each tab's expand state. Popup
 * menus and double-clicks on any editor's inspector come through one shared PopupMenuAdapter and
 * lead to aspect actions.
 */
package com.pelvonia.asteria.flowbuilder2.stream;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectAction;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectUtil;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMappingContext;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldEditable;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldTableModel;
import com.pelvonia.asteria.flowbuilder2.util.TabChangeAction;
import com.pelvonia.asteria.flowengine2.aspect.AspectModel;
import com.pelvonia.gui.jide.DockingMenuCustomizer;
import com.pelvonia.gui.property.event.PropertyEditableEvent;
import com.pelvonia.gui.property.event.PropertyEditableListener;
import com.pelvonia.gui.property.inspector.Inspector;
import com.pelvonia.gui.property.inspector.PropertyEditable;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.swing.menu.PopupMenuAdapter;
import com.pelvonia.swing.menu.PopupMenuProvider;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.Component;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellEditor;

public class StreamPane extends JideTabbedPane implements PropertyEditableListener, PopupMenuProvider
{
	/**
	 * Turns a stream name into its tab title by replacing every occurrence of Input and Output
	 * with UI resource labels; getEditor finds tabs by this converted title, so both sides must
	 * use the same conversion.
	 */
	public static String convertName(String name)
	{
		name = name.replaceAll("Input" , UI.MAPPING_INPUT) ;
		name = name.replaceAll("Output" , UI.MAPPING_OUTPUT) ;

		return name ;
	}


	/**
	 * Current context; when setPropertyEditable gets something that is not a FieldEditable, a
	 * FlowMappingContext here supplies the target instead.
	 */
	private Context _context = null ;
	/**
	 * Component whose streams are shown as tabs; this pane is registered as its listener for as
	 * long as it is set.
	 */
	private FieldEditable _target = null ;
	/**
	 * Undo manager of the current flow context, handed to every editor created afterwards; null
	 * when the context has no flow.
	 */
	private UndoManager _undoManager = null ;
	/**
	 * Copy of the application's debugging flag; while true, calcEditable makes every editor
	 * non-editable.
	 */
	private boolean _bDebugging = false ;

	/**
	 * Shared by this pane and every StreamEditor it creates, so double-clicks and popups on any
	 * editor are handled here.
	 */
	private PopupMenuAdapter _popupMenuAdapter;


	public StreamPane()
	{
		setHideOneTab(true) ;

		// On a tab switch, any open cell edit is committed first and focus then moves to the newly
		// selected editor; -1 means no tab is selected, for example after all tabs are removed.
		getModel().addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				stopEditing() ;

				int idx = getSelectedIndex() ;
				if (idx != -1)
				{
					StreamEditor se = (StreamEditor)getComponentAt(idx) ;
					se.requestFocus2() ;
				}
			}
		}) ;


		{
			// Ctrl+Tab and Ctrl+Shift+Tab cycle through the tabs while focus is anywhere inside
			// the pane; the two masks are separate bits, so adding them combines them.
			InputMap imap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			imap.put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_TAB, java.awt.event.KeyEvent.CTRL_MASK), "TabForward") ;
			imap.put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_TAB, java.awt.event.KeyEvent.CTRL_MASK + java.awt.event.KeyEvent.SHIFT_MASK), "TabBackward") ;

			ActionMap amap = getActionMap();
			amap.put("TabForward", new TabChangeAction(this, true));
			amap.put("TabBackward", new TabChangeAction(this, false));
		}

		_popupMenuAdapter = new PopupMenuAdapter(this)
		{
			public void mouseClicked(MouseEvent evt)
			{
				// A double-click on an editor's inspector opens the referenced aspect definition
				// for editing; the inspector's grandparent is taken to be its StreamEditor, as in
				// getPopupMenu. Single clicks and streams without a reference id do nothing here.
				Component cmp = evt.getComponent();

				StreamDefinition sd = null ;
				if (cmp instanceof Inspector)
				{
					Component c = cmp.getParent().getParent() ;
			
					StreamEditor editor = (StreamEditor)c ;
					sd = editor.getStreamDefinition() ;
				}

				if (sd != null)
				{
					if (evt.getClickCount() == 2)
					{
						if (sd.getReferenceId() != null)
						{
							AspectAction.EditAction action = new AspectAction.EditAction(sd);
							action.actionPerformed(new ActionEvent(evt.getSource(), evt.getID(), evt.getClass().getSimpleName()));			
						}
					}
				}
			}
		};
		addMouseListener(_popupMenuAdapter);
	}

	public Font getPropertyFont()
	{
		return getFont() ;
	}

	public void setPropertyFont(Font f)
	{
		setFont(f) ;
	}


	/**
	 * Builds the context menu for an inspector; for any other source the menu holds only what
	 * DockingMenuCustomizer adds. A pass-through stream or a non-editable editor returns an empty
	 * menu before customizing.
	 */
	public JPopupMenu getPopupMenu(Object o, Point p)
	{
		JPopupMenu menu = new JPopupMenu(); 

		if (o instanceof Inspector)
		{
			Component c = ((Component)o).getParent().getParent() ;
			
			StreamEditor editor = (StreamEditor)c ;
			StreamDefinition sd = editor.getStreamDefinition() ;

			//パススルーは無効
			if (AspectUtil.isStreamPassThrough(getPropertyEditable(), sd) || (! editor.isEditable())) return menu ;

			//ストリームの項目定義の名称変更不可の場合は、ユーザー定義の複写、参照、追加は無効
			FieldTableModel model = editor.getFieldTableModel() ;
			// Without a field table model the field names count as editable.
			boolean fieldEditable = true ;
			if (model != null)
			{
				fieldEditable = (model.isEditable() && (! model.getFieldDefinition().isNameLock())) ;
			}
			// enabledDefSet gates the definition actions: the stream must not be read-only, the
			// editor must be editable and the field names must not be locked.
			boolean enabledDefSet = ((! sd.isReadOnly()) && editor.isEditable() && fieldEditable) ;

			if (enabledDefSet) menu.addSeparator() ;

			if (sd.getReferenceId() == null)
			{
				// Starts true, so if the lookup throws or the current root is not a
				// ServerHomeNode, the menu is built as though xsf entries exist.
				boolean existsXsf = true ;

				try
				{
					Application app = Application.getInstance();
					ServerHomeNode shn = null ;
					if (app.getCurrentRootContext() instanceof ServerHomeNode) shn = (ServerHomeNode)app.getCurrentRootContext() ;
					if (shn != null)
					{
						Map<String, AspectModel.XsfEntry<String, String>> xsfEnt = AspectUtil.xsfList(shn.getClient()) ;
						existsXsf = (! xsfEnt.isEmpty()) ;
					}
				}
				catch(Exception e)
				{
					e.printStackTrace() ;
				}

				//登録済みのストリームの有無と、複写モード(1)か参照モード(2)かでメニューを決める
				int mode = AspectUtil.operationMode(sd) ;
				// Example: with no xsf entries only the new-xsf action is added, disabled unless
				// enabledDefSet; with entries and enabledDefSet, mode 1 adds the copy action and
				// mode 2 adds the refer and add actions.
				if (! existsXsf)
				{
					Action a = new AspectAction.NewXsfAction(menu, sd);
					a.setEnabled(enabledDefSet) ;
					menu.add(a) ;
				}
				else if (mode == 1 && enabledDefSet)
				{
					Action a = new AspectAction.CopyAction(menu, sd);
					a.setEnabled(enabledDefSet);
					menu.add(a) ;
				}
				else if (mode == 2 && enabledDefSet)
				{
					Action a = new AspectAction.ReferAction(menu, sd);
					a.setEnabled(enabledDefSet);
					menu.add(a) ;
				}
				if (mode == 2 && enabledDefSet)
				{
					if (existsXsf)
					{
						Action a = new AspectAction.AddAction(menu, sd);
						a.setEnabled(enabledDefSet);
						menu.add(a) ;
					}
				}
			}
			else
			{
				// A stream that already has a reference id gets edit and remove, enabled whatever
				// enabledDefSet is.
				Action a = new AspectAction.EditAction(menu, sd);
				a.setEnabled(true);
				menu.add(a) ;

				a = new AspectAction.RemoveAction(menu, sd);
				a.setEnabled(true);
				menu.add(a) ;
			}
		}

		DockingMenuCustomizer.customize(menu, this) ;

		return menu ;
	}


	/**
	 * Anything that is not a FieldEditable, null included, falls back to a mapping context's
	 * parent component, else clears the target. Setting the same target again is a no-op, which is
	 * why structureChanged nulls _target before calling this.
	 */
	public void setPropertyEditable(PropertyEditable pe)
	{
		FieldEditable fe = null ;

		if (pe instanceof FieldEditable) fe = (FieldEditable)pe ;
		else if (_context instanceof FlowMappingContext)
		{
			fe = ((FlowMappingContext)_context).getParentComponent() ;
		}

		if (_target == fe) return ;

		if (_target != null) ((PropertyEditable)_target).removePropertyEditableListener(this) ;

		_target = fe ;

		// Tabs are removed from the end so the remaining indices stay valid, and each editor is
		// released before its tab goes.
		for (int i = getTabCount() - 1 ; i >= 0 ; i--)
		{
			StreamEditor editor = (StreamEditor)getComponentAt(i) ;
			editor.release() ;

			remove(i) ;
		}

		// New editors get the pane's font, the shared popup adapter, per-stream editability and
		// the current undo manager; calcEditable then narrows editability by debugging and flow
		// state.
		if (fe != null)
		{
			((PropertyEditable)fe).addPropertyEditableListener(this) ;

			String[] names = fe.getStreamDefinitionNames() ;
			for (int i = 0 ; i < names.length ; i++)
			{
				StreamEditor se = new StreamEditor(fe.getStreamDefinition(names[i])) ;
				se.setPropertyFont(getPropertyFont()) ;
				se.setPopupMenuAdapter(_popupMenuAdapter);
				se.setEditable(fe.isStreamEditable(names[i])) ;
				se.setUndoManager(_undoManager) ;
				addTab(convertName(names[i]), se) ;
			}

			calcEditable() ;
		}
	}

	public PropertyEditable getPropertyEditable()
	{
		return ((_target instanceof PropertyEditable) ? (PropertyEditable)_target : null) ;
	}

	/**
	 * Recomputes editability each time the application state changes, taking the current debugging
	 * flag.
	 */
	public void stateChanged(ApplicationEvent e)
	{
		Application app = e.getApplication() ;
		_bDebugging = app.isDebugging() ;
		calcEditable() ;
	}

	/**
	 * The context must be set before stateChanged so calcEditable reads the new flow context;
	 * setContext may also have removed all tabs.
	 */
	public void switchContext(ApplicationEvent e)
	{
		Context c = (Context)e.getNewValue() ;
		setContext(c) ;

		stateChanged(e) ;
	}


	/**
	 * An editor stays editable only if the target allows its stream, debugging is off and a
	 * writable flow context exists; streams reporting isStreamReadOnly also lose stream-level
	 * editing. Open cell edits are committed first, before tables change editability. Streams with
	 * no matching tab are skipped.
	 */
	private void calcEditable()
	{
		if (_target == null) return ;

		boolean b = true ;

		if (_bDebugging) b = false ;

		FlowContext fc = ContextUtil.getFlowContext(_context) ;
		if ((fc == null) || (fc.isReadOnly())) b = false ;

		stopEditing() ;

		String[] names = _target.getStreamDefinitionNames() ;
		for (int i = 0 ; i < names.length ; i++)
		{
			StreamEditor se = getEditor(convertName(names[i])) ;
			if (se != null) 
			{
				se.setEditable(_target.isStreamEditable(names[i]) && b) ;
				if (_target.getStreamDefinition(names[i]).isStreamReadOnly()) se.setStreamEditable(false) ;
			}
		}
	}

	/**
	 * Linear search returning the first tab whose title equals name, or null when none does.
	 */
	private StreamEditor getEditor(String name)
	{
		for (int i = 0 ; i < getTabCount() ; i++)
		{
			String title = getTitleAt(i) ;
			if (name.equals(title)) return (StreamEditor)getComponentAt(i) ;
		}

		return null ;
	}

	/**
	 * Only a different context resets state: the undo manager comes from its flow context, and
	 * clearing the target removes all tabs.
	 */
	private void setContext(Context c)
	{
		if (_context != c)
		{
			_context = c ;
			FlowContext fc = ContextUtil.getFlowContext(c) ;
			_undoManager = (fc == null) ? null : fc.getUndoManager() ;

			setPropertyEditable(null) ;
		}
	}

	/**
	 * Acts only when the focus owner lies in a JTable inside this very pane, so edits in other
	 * panes are untouched; cancelling discards the pending cell value.
	 */
	public void cancelEditing()
	{
		Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() ;
		if (c == null) return ;

		JTable table = (JTable)SwingUtilities.getAncestorOfClass(JTable.class, c) ;
		if ((table != null) && (SwingUtilities.getAncestorOfClass(StreamPane.class, table) == this))
		{
			TableCellEditor editor = table.getCellEditor() ;
			if (editor != null) editor.cancelCellEditing() ;
		}
	}

	/**
	 * Same focus test as cancelEditing, but stopCellEditing commits the pending value, and the
	 * editor may refuse to stop if the value is not accepted.
	 */
	public void stopEditing()
	{
		Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() ;
		if (c == null) return ;

		JTable table = (JTable)SwingUtilities.getAncestorOfClass(JTable.class, c) ;
		if ((table != null) && (SwingUtilities.getAncestorOfClass(StreamPane.class, table) == this))
		{
			TableCellEditor editor = table.getCellEditor() ;
			if (editor != null) editor.stopCellEditing() ;
		}
	}

	/**
	 * Rebuilds every tab from the same target. Expand states are saved by index and restored only
	 * if the tab count is unchanged; with three tabs before and after, the states true, false,
	 * true carry over, but if a stream was added, all editors keep their defaults.
	 */
	public void structureChanged(PropertyEditableEvent e)
	{
		boolean[] bExpands = new boolean[getTabCount()] ;
		for (int i = 0 ; i < getTabCount() ; i++)
		{
			StreamEditor editor = (StreamEditor)getComponentAt(i) ;
			bExpands[i] = editor.isExpand() ;
		}

		PropertyEditable pe = (PropertyEditable)_target ;
		if (pe != null) pe.removePropertyEditableListener(this) ;
		_target = null ;
		setPropertyEditable(pe) ;

		if (getTabCount() == bExpands.length)
		{
			for (int i = 0 ; i < getTabCount() ; i++)
			{
				StreamEditor editor = (StreamEditor)getComponentAt(i) ;
				editor.setExpand(bExpands[i]) ;
			}
		}
	}

	/**
	 * Value changes are ignored here; only structure changes rebuild the tabs.
	 */
	public void valueChanged(PropertyEditableEvent e)
	{
	}

}
