/*
 * Inserts macro text at the caret of a text component when a MacroTree node is double-clicked. The
 * text comes from MacroTree.getMacro for the selected path.
 */
package com.pelvonia.asteria.flowbuilder2.macro;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

public class MacroTreeAdapter extends MouseAdapter{

	private JTextComponent _text;
	
	public MacroTreeAdapter(JTextComponent text){
		_text = text;
	}
	
	public void mouseClicked(MouseEvent e){
		if(e.getClickCount() != 2)
			return;
		
		if(!(e.getSource() instanceof MacroTree))
			return;
		
		MacroTree tree = (MacroTree)e.getSource();
		TreePath path = tree.getSelectionPath();
		if(path == null)
			return;
		Object o = path.getLastPathComponent();
		// Nodes with children return here, so only leaf paths are ever inserted.
		if(o instanceof MacroItem){
			if(((MacroItem)o).hasItem())
				return;
		}
		
		String macro = tree.getMacro(path);
		if(macro != null){
			int pos = _text.getCaretPosition();
			try{
				_text.getDocument().insertString(pos, macro, null);
			}catch(BadLocationException ex){
			}
		}	
	}
}
