/*
 * Hosts one StreamEditor tab per stream definition of the current FieldEditable target.
 * setPropertyEditable tears down and rebuilds every tab when the target changes. calcEditable then
 * sets each tab's editability from the debugging flag, the flow context's read-only state and the
 * target's per-stream flags. Context switches replace the undo manager and reset the target, and
 * structure-change events rebuild the tabs while keeping each tab's expand state. One shared popup
 * adapter supplies the inspector context menu and opens the edit action when a referenced stream
 * is double-clicked.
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
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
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
	private Context _context = null;
    private FieldEditable _target = null;
    private UndoManager _undoManager = null;
    private boolean _bDebugging = false;
    private PopupMenuAdapter _popupMenuAdapter;

    /**
     * Tab titles are built with this function, and getEditor looks tabs up by the same converted
     * title, so both must go through it. replaceAll changes every occurrence, so "InputOutput" has
     * both words replaced.
     */
    public static String convertName(String name)
    {
        name = name.replaceAll("Input", UI.MAPPING_INPUT);
        name = name.replaceAll("Output", UI.MAPPING_OUTPUT);
        return name;
    }

    public StreamPane()
    {
        // With a single stream, the JIDE tab strip is hidden and only the editor shows.
        setHideOneTab(true);

        //タブを変更した場合に、StreamEditorにフォースフォーカス
        getModel().addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
            	//ＴＡＢ切り替え前に編集操作を中止
            	stopEditing();

            	//フォーカスを持たせる
                int idx = getSelectedIndex();
                // The index is -1 once the last tab is gone, for example during the teardown loop
                // in setPropertyEditable. The cast below assumes every tab is a StreamEditor.
                if(idx!= -1)
                {
	                StreamEditor se = (StreamEditor)getComponentAt(idx);
                	se.requestFocus2();
                }
            }
        });

        // Ctrl+Tab and Ctrl+Shift+Tab switch tabs while focus is anywhere inside this pane.
        InputMap imap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.CTRL_MASK),  "TabForward");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK),  "TabBackward");

        ActionMap amap = getActionMap();
        amap.put("TabForward", new TabChangeAction(this, true));
        amap.put("TabBackward", new TabChangeAction(this, false));

		//ポップアップメニューアダプタ
		_popupMenuAdapter = new PopupMenuAdapter(this)
		{
			public void mouseClicked(MouseEvent evt)
			{
	        	//Inspector側だけで編集ダイアログを開く
				Component cmp = evt.getComponent();
				StreamDefinition sd = null;
				if (cmp instanceof Inspector)
				{
   					// An inspector sits in StreamEditor's header panel, which sits in the editor,
   					// so two getParent calls reach the StreamEditor. This depends on that nesting
   					// in StreamEditor's constructor.
   					Component c = cmp.getParent().getParent();
					StreamEditor editor = (StreamEditor)c;
					sd = editor.getStreamDefinition();
				}

				//参照済みのダブルクリックで編集
				if (sd != null && evt.getClickCount() == 2 && sd.getReferenceId() != null)
				{
					AspectAction.EditAction action = new AspectAction.EditAction(sd);
					// The synthetic event reuses the mouse event's source and id, and takes the
					// mouse event class's simple name as its command string.
					action.actionPerformed(new ActionEvent(evt.getSource(), evt.getID(), evt.getClass().getSimpleName()));
				}
			}
		};
        addMouseListener(_popupMenuAdapter);
    }

    public Font getPropertyFont()
    {
        return getFont();
    }

    public void setPropertyFont(Font f)
    {
        setFont(f);
    }

	public JPopupMenu getPopupMenu(Object o, Point p)
	{
		JPopupMenu menu = new JPopupMenu();

		if (o instanceof Inspector)
		{
			Component c = ((Component)o).getParent().getParent();
			StreamEditor editor = (StreamEditor)c;
			StreamDefinition sd = editor.getStreamDefinition();
			// Pass-through streams and non-editable editors return a completely empty menu; the
			// early return also skips the docking customization at the end.
			if (AspectUtil.isStreamPassThrough(getPropertyEditable(), sd) || !editor.isEditable())
            {
                return menu;
            }
			FieldTableModel model = editor.getFieldTableModel();
            boolean fieldEditable = true;
            if(model != null)
            {
                // With no FieldTableModel, fields count as editable. Otherwise the model must be
                // editable and its definition must not have names locked.
                fieldEditable = model.isEditable() && !model.getFieldDefinition().isNameLock();
            }

            // One flag gates all four definition actions. Example: a writable definition, an
            // editable editor and an editable, unlocked field model give true.
            boolean enabledDefSet = !sd.isReadOnly() && editor.isEditable() && fieldEditable;

            //セパレータ
            if(enabledDefSet)
            {
    	        menu.addSeparator();
            }

            if (sd.getReferenceId() == null)
            {
    			boolean existsXsf = true;

    			//XSFの有無を確認
				try
				{
					// existsXsf starts true, so a root that is not a ServerHomeNode, or any
					// exception while listing XSF entries (printed only), is handled as if entries
					// exist.
					Application app = Application.getInstance();
					ServerHomeNode shn = null;
					if (app.getCurrentRootContext() instanceof ServerHomeNode)
					{
		            	shn = (ServerHomeNode)app.getCurrentRootContext();
					}

					if (shn != null)
					{
		    			Map<String, AspectModel.XsfEntry<String, String>> xsfEnt= AspectUtil.xsfList(shn.getClient());
						existsXsf = !xsfEnt.isEmpty();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

	    		// Without XSF entries, only NewXsfAction is offered, and it may be disabled.
	    		// Otherwise the operation mode picks CopyAction (mode 1) or ReferAction (mode 2),
	    		// and mode 2 also gets AddAction. Example: mode 2, enabledDefSet true and entries
	    		// present give ReferAction followed by AddAction.
	    		int mode = AspectUtil.operationMode(sd);
	    		if (!existsXsf)
				{
	    			//参照登録のみ
	    			Action a = new AspectAction.NewXsfAction(menu, sd);
	    			a.setEnabled(enabledDefSet);
	                menu.add(a);
				}
	    		else if (mode == 1 && enabledDefSet)
	    		{
	    	        Action a = new AspectAction.CopyAction(menu, sd);
	                a.setEnabled(enabledDefSet);
	                menu.add(a);
	    		}
	    		else if (mode == 2 && enabledDefSet)
	    		{
	    			//参照を生成
	            	Action a = new AspectAction.ReferAction(menu, sd);
	                a.setEnabled(enabledDefSet);
	                menu.add(a);
	    		}

	    		if (mode == 2 && enabledDefSet && existsXsf)
	    		{
					Action a = new AspectAction.AddAction(menu, sd);
					a.setEnabled(enabledDefSet);
			        menu.add(a);
	    		}
            }
            else
            {
            	//参照済み
            	Action a = new AspectAction.EditAction(menu, sd);
            	// For referenced streams, edit and remove are enabled whatever enabledDefSet is.
            	a.setEnabled(true);
                menu.add(a);

                a = new AspectAction.RemoveAction(menu, sd);
            	a.setEnabled(true);
                menu.add(a);
            }
		}

		// The docking customization runs for every menu that is not returned early above,
		// including the empty menu for non-inspector components.
		DockingMenuCustomizer.customize(menu, this);
		return menu;
	}

    /**
     * Expand state given to each newly built tab; structureChanged then restores the previous
     * per-tab states when it can.
     */
    private boolean _defaultEditorExpand = false;
	public void setDefaultEditorExpand(boolean expand)
	{
		_defaultEditorExpand = expand;
	}

	//変更を通知していい相手がいなくなった
    public void clearListener()
    {
    	// Nothing happens without a target. Otherwise the selected tab's editor is ended, any cell
    	// edit is committed and the target is dropped, which removes all tabs.
    	if (_target != null)
        {
	    	//リソースリリース
	    	int idx = getSelectedIndex();
	        if(idx!= -1)
            {
		        StreamEditor se = (StreamEditor)getComponentAt(idx);
	            se.removeEditor();
            }

	    	stopEditing();
	    	setPropertyEditable(null);
        }
    }

    public void setPropertyEditable(PropertyEditable pe)
    {
    	//コンテキストから組み立て
    	FieldEditable fe = null;
        // A null or non-FieldEditable argument falls back to the parent component of a mapping
        // context. With any other context, fe stays null and all tabs are removed.
        if(pe instanceof FieldEditable)
        {
        	fe = (FieldEditable)pe;
        }
        else if (_context instanceof FlowMappingContext)
        {
        	fe = ((FlowMappingContext)_context).getParentComponent();
        }

        //変更がなければ何もしない
        if (_target == fe)
        {
	    	// The comparison is by identity, so a distinct object still triggers a full rebuild.
	    	return;
        }

        //リスナー削除
        if(_target != null)
        {
            ((PropertyEditable)_target).removePropertyEditableListener(this);
        }

        //対象更新
        _target = fe;

        //既存のタブ削除、リソースリリース
        int count = getTabCount();
        // Tabs are removed from the highest index down so the remaining indices stay valid. Each
        // editor is released first, so it stops listening to its definition and drops the undo
        // manager.
        for(int i = count-1; i >= 0;--i)
        {
	        StreamEditor editor = (StreamEditor)getComponentAt(i);
	        editor.release();
	        remove(i);
        }

        if (fe != null)
        {
            ((PropertyEditable)fe).addPropertyEditableListener(this);

            //タブ登録
            String[] names = fe.getStreamDefinitionNames();
            // Tab order follows the order of the names. Each new tab gets the pane's font, the
            // shared popup adapter, the current undo manager and the default expand state.
            for(int i = 0; i < names.length; ++i)
            {
                //インスペクタ
                StreamEditor se = new StreamEditor(fe.getStreamDefinition(names[i]));
                se.setPropertyFont(getPropertyFont());
                se.setPopupMenuAdapter(_popupMenuAdapter);
                se.setEditable(fe.isStreamEditable(names[i]));
                se.setUndoManager(_undoManager);
                se.setExpand(_defaultEditorExpand);
                addTab(convertName(names[i]), se);
            }

            // This runs after all tabs exist, because calcEditable finds editors by title and may
            // narrow the editability just set.
            calcEditable();
        }
    }

    public PropertyEditable getPropertyEditable()
    {
        return _target instanceof PropertyEditable ? (PropertyEditable)_target : null;
    }

    public void stateChanged(ApplicationEvent e)
    {
    	//デバッグ中の対応
        Application app = e.getApplication();
    	// The debugging flag is kept in a field so that later target changes also see it when
    	// calcEditable runs.
    	_bDebugging = app.isDebugging();

    	calcEditable();
    }

    //コンテキストが変わった場合
    public void switchContext(ApplicationEvent e)
	{
        // setContext may reset the target, and stateChanged then re-reads the debugging flag and
        // recomputes editability.
        Context c = (Context)e.getNewValue();
        setContext(c);

        //ステータスを更新
        stateChanged(e);
	}

    private void calcEditable()
    {
        //基底コンポーネントがない場合は処理なし
        if (_target == null)
        {
            return;
        }

        // Example: not debugging, a writable flow context and a stream flag of true make a tab
        // editable. A null flow context always makes every tab read-only.
        boolean b = true;

    	//デバック時は読み取り専用にする
    	if(_bDebugging)
    	{
    		b = false;
    	}

        //読み取り専用状態ならば編集不可にする
    	FlowContext fc = ContextUtil.getFlowContext(_context);
    	if(fc == null || fc.isReadOnly())
        {
            b = false;
        }

	    //現在編集中のものを実際に編集確定
    	stopEditing();

        //インスペクタ
        String[] names = _target.getStreamDefinitionNames();
        for(int i = 0; i < names.length; ++i)
        {
        	// The lookup uses the converted name so it matches the addTab titles; a name with no
        	// tab is skipped.
        	StreamEditor se = getEditor(convertName(names[i]));
            if(se != null)
            {
                se.setEditable(_target.isStreamEditable(names[i]) && b);
                // A read-only stream locks only the inspector; the field table keeps the value set
                // just above.
                if (_target.getStreamDefinition(names[i]).isStreamReadOnly())
	            {
            		se.setStreamEditable(false);
	            }
            }
        }
    }

    private StreamEditor getEditor(String name)
    {
        // Linear search that returns the first tab with that title, so two names that convert to
        // the same title resolve to the first tab.
        for(int i = 0; i < getTabCount(); ++i)
        {
            String title = getTitleAt(i);
            if (name.equals(title))
            {
                return (StreamEditor)getComponentAt(i);
            }
        }
        return null;
    }

    //コンテキストが変わった場合
    private void setContext(Context c)
    {
        if(_context != c)
        {
        	_context = c;

        	//undoManagerの対応
        	FlowContext fc = ContextUtil.getFlowContext(c);
            // The undo manager is taken from the new flow context, or null, and only tabs built
            // afterwards receive it.
            _undoManager = fc == null ? null : fc.getUndoManager();

            //変更を通知していい相手がいなくなった
            setPropertyEditable(null);
        }
    }

    public void cancelEditing()
    {
        Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if(c == null)
        {
            return;
        }

        JTable table = (JTable)SwingUtilities.getAncestorOfClass(JTable.class, c);
        // Acts only when the focused component is inside a JTable that is itself inside this pane.
        // Editors in other panes are left alone.
        if(table == null || SwingUtilities.getAncestorOfClass(StreamPane.class, table) != this)
        {
            return;
        }
        TableCellEditor editor = table.getCellEditor();
        if(editor != null)
        {
            editor.cancelCellEditing();
        }
    }

    public void stopEditing()
    {
        Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if(c == null)
        {
            return;
        }

        JTable table = (JTable)SwingUtilities.getAncestorOfClass(JTable.class, c);
        // Same focus check as cancelEditing, but the edit is committed. If stopCellEditing refuses
        // an invalid value, its false result is ignored.
        if(table == null || SwingUtilities.getAncestorOfClass(StreamPane.class, table) != this)
        {
            return;
        }
        TableCellEditor editor = table.getCellEditor();
        if(editor != null)
        {
            editor.stopCellEditing();
        }
    }

	public void structureChanged(PropertyEditableEvent e)
	{
		//現在の展開状況を取得
		boolean[] bExpands = new boolean[getTabCount()];
		// Expand states are recorded by tab position before the rebuild.
		for (int i=0;i<getTabCount();i++)
		{
			StreamEditor editor = (StreamEditor)getComponentAt(i);
			bExpands[i] = editor.isExpand();
		}

		//タブの作り直し
		PropertyEditable pe = (PropertyEditable)_target;
		// Setting the same target alone would return without rebuilding, hence the target is cleared first.
		if (pe != null)
		{
			// setPropertyEditable removes the listener only from a non-null _target and adds it
			// again on rebuild, so without this removal the pane would be registered twice.
			pe.removePropertyEditableListener(this);
		}
		_target = null;
		setPropertyEditable(pe);

		//展開状況を反映
		if (getTabCount() == bExpands.length)
		{
			for (int i=0;i<getTabCount();i++)
			{
				StreamEditor editor = (StreamEditor)getComponentAt(i);
				editor.setExpand(bExpands[i]);
			}
		}
	}

	/**
	 * Value changes need no tab rebuild, so nothing is done.
	 */
	public void valueChanged(PropertyEditableEvent e)
	{
	}

}
