/*
 * Starts in-place editing of the selected tree node when it implements TreeEditable and reports
 * that it can be edited, swapping in the node's own cell editor if it supplies one. The action
 * listens to the editor in use. When editing stops or is cancelled, it detaches itself and, on a
 * later event-dispatch turn, makes the tree read-only again and restores the previous editor.
 */
package com.pelvonia.asteria.flowbuilder2.menu.edit;

import com.pelvonia.swing.tree.TreeEditable;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

/**
 * JTree でノードの編集を行うアクションです。
 * 
 */
public class TreeEditAction extends AbstractAction implements CellEditorListener {
	private JTree _tree;
	private TreeCellEditor _old = null;
	private TreeCellEditor _current = null;
	
	/**
	 * 新しい TreeEditAction オブジェクトを生成します。
	 * 
	 * @param tree ツリー
	 */
	public TreeEditAction(JTree tree) {
		_tree = tree;
	}
	
	public void actionPerformed(ActionEvent e) {
		TreePath path = _tree.getSelectionPath();
		if (path == null) {
			return;
		}
		
		Object o = path.getLastPathComponent();
		if (o instanceof TreeEditable) {
			TreeEditable te = (TreeEditable)o;
			
			if (te.isEditable()) {		
				_tree.setEditable(true);				
				// The old editor is saved before any replacement so doCellEditorEvent can restore
				// it.
				_old = _tree.getCellEditor();
				TreeCellEditor newEditor = te.getCellEditor(_tree);
				if (newEditor != null) {
					_tree.setCellEditor(newEditor);
				}				
				_tree.startEditingAtPath(path);				
				
				// This is read back from the tree; when the node supplied no editor, it is the
				// tree's existing one.
				_current = _tree.getCellEditor();
				if (_current != null) {
					_current.addCellEditorListener(this);
				}
			}
		}
	}


	public void editingStopped(ChangeEvent e) {
		doCellEditorEvent();
	}
	public void editingCanceled(ChangeEvent e) {
		doCellEditorEvent();
	}
	
	private void doCellEditorEvent() {
		if (_current != null) {
			_current.removeCellEditorListener(this);
			_current = null;
		}
		
		// invokeLater runs this after the current event has been handled, not while the editor is
		// still reporting it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_tree.setEditable(false);				
				if (_old != null) {
					_tree.setCellEditor(_old);
					_old = null;
				}				
			}
		});
	}
}
