/*
 * Listens to a text component's keys and pops a suggestion list under the caret when the released
 * key's character is one of the provider's trigger keys, or when Ctrl+Space is released.
 * keyReleased drives checkStr, which asks the provider for NameDef candidates based on the caret's
 * line and replaces any open window. While a window is open, keyPressed steers it: the arrow keys
 * move the selection, Enter inserts, and Escape or any other key closes it. insertStr inserts text
 * at the caret, closes the window, then later re-checks the last inserted character, so text that
 * ends in a trigger key opens a new list.
 */
package com.pelvonia.gui.util;

import com.pelvonia.gui.namedef.NameDef;

import java.awt.Color;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

public class CodeComplete implements KeyListener {

	private JTextComponent _text;
	private CodeCompleteProvider _provider;

	/**
	 * Null whenever no suggestion list is open. keyPressed uses this to decide whether to
	 * intercept keys.
	 */
	private StrWindow _window = null;

	public CodeComplete(JTextComponent text, CodeCompleteProvider provider) {
		_text = text; 
    	_text.addKeyListener(this);
		_provider = provider;
	}
	
	public void release() {
		_text.removeKeyListener(this);
	}
	
	
	/**
	 * Returns the text from the start of the caret's line up to the caret. For example, "ab\nfoo."
	 * with the caret at the end gives "foo.". It returns "" if the caret offset is rejected.
	 */
	private String getCurrentText() {
	    try {
            String s = _text.getText(0, _text.getCaretPosition());
            int idx = s.lastIndexOf('\n');
            if (idx != -1) {
            	s = s.substring(idx + 1);
            }
			return s;
        } catch (BadLocationException e) {
        }
        return "";
	}
	
	/**
	 * Checks in order that the provider defines trigger keys, that no input-method composition is
	 * enabled, and that c is a trigger. A null candidate array from the provider also opens
	 * nothing.
	 */
	private void checkStr(char c) {
		String triggerKeys = _provider.getTriggerKeys();
		if (triggerKeys == null || triggerKeys.length() == 0) {
        	return;
        }
		if (_text.getInputContext().isCompositionEnabled()) {
			return;
		}
        if (triggerKeys.indexOf(c) == -1) {
        	return;
        }
        String current = getCurrentText();
        NameDef[] strs = _provider.getCandidates(current, c);
        if (strs == null) {
        	return;
        }
        // Any previous list is disposed before the new one is created, so at most one window
        // exists at a time.
        if (_window != null) {
            releaseWindow();
        }
        createWindow(strs);
	}
	
	private void createWindow(NameDef[] strs) {
		Window owner = SwingUtilities.getWindowAncestor(_text); 
        _window = new StrWindow(owner, strs);
        // Places the window one font line height plus 4 pixels below the caret, converted to
        // screen coordinates because a JWindow is positioned on the screen.
        Point p = _text.getCaret().getMagicCaretPosition();
        p.y += _text.getFontMetrics(_text.getFont()).getHeight() + 4;
        
        SwingUtilities.convertPointToScreen(p, _text);
        _window.setLocation(p);
        _window.setVisible(true);
        // Returns focus to the text so that key events keep reaching this listener instead of the
        // new window.
        _text.requestFocus();
	}
	
	private void releaseWindow() {
		if (_window != null) {
			_window.setVisible(false);
			_window.dispose();
			_window = null;
		}
	}

	/**
	 * Shared entry point for Enter, double-click and drag-and-drop insertion. Null or empty text
	 * does nothing and leaves any window open.
	 */
	public void insertStr(String s) {
		if (s == null || s.length() == 0) {
			return;
		}
		int pos = _text.getCaretPosition();
		try {
			_text.getDocument().insertString(pos, s, null);
		} 
		catch (BadLocationException e1) {
		}
		releaseWindow();
		_text.requestFocus();
		char c = s.charAt(s.length() - 1);
		// Deferred with invokeLater so the re-check runs after the current event finishes. If the
		// inserted text ends with a trigger key, for example "obj.", a fresh list opens.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				checkStr(c);
			}
		});
	}
	
    public void keyPressed(KeyEvent e) {
        // With no window open, keys pass through to the text untouched.
        if (_window == null) {
        }
        else {
            int keyCode = e.getKeyCode();
            if (keyCode == KeyEvent.VK_ESCAPE) {
                releaseWindow();
                e.consume();
            }
            else if (keyCode == KeyEvent.VK_ENTER) {
            	NameDef selected = _window.getSelectedValue();
            	if (selected != null && selected.getName().length() > 0) {
                	insertStr(selected.getName());
               	}
                else {
                	releaseWindow();
                }
                // Consuming the event keeps Enter from also reaching the text component's own key
                // handling.
                e.consume();
            }
            else if (keyCode == KeyEvent.VK_UP) {
            	_window.prev();
            	e.consume();
            }
            else if (keyCode == KeyEvent.VK_DOWN) {
            	_window.next();
            	e.consume();
            }
            else {
            	// Other keys close the list without being consumed, so typing continues normally.
            	// The following keyReleased may open a new list.
            	releaseWindow();
            }
        }
    }

    public void keyTyped(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
    	// Ctrl+Space reuses the last character before the caret as the trigger, so it opens a list
    	// only if that character is itself a trigger key.
    	if (e.getKeyCode() == KeyEvent.VK_SPACE && e.isControlDown()) {
            String s = getCurrentText();
            if (s != null && s.length() > 0) {
            	checkStr(s.charAt(s.length() - 1));
            }
    	}
    	else {
    		checkStr(e.getKeyChar());
    	}
    }
    
    private class StrWindow extends JWindow {
    	private JList _list;
    	
    	public StrWindow(Window owner, NameDef[] strs) {
    		super(owner);
    		_list = new JList(strs);
    		// Shows at most 8 rows, so 3 candidates give a list 3 rows tall. The first entry is
    		// preselected so that Enter works immediately.
    		int min = Math.min(strs.length, 8);
    		_list.setVisibleRowCount(min);
    		_list.setSelectedIndex(0);
    		_list.setBackground(new Color(255, 255, 204));
    		_list.addMouseListener(new MouseAdapter() {
    		    public void mouseClicked(MouseEvent e) {
    	            int mod = e.getModifiers();
    		        // A double left-click inserts the selection, just as Enter does.
    		        if ((mod & InputEvent.BUTTON1_MASK) != 0 && e.getClickCount() == 2) {
                    	NameDef selected = getSelectedValue();
                    	if (selected != null && selected.getName().length() > 0) {
                    		insertStr(selected.getName());
                    	}
    		        }
    		    }
    		});
    		_list.setBorder(new EmptyBorder(0, 5, 0, 5));
    		getContentPane().add(new JScrollPane(_list));
    		pack();
    	}
    	
    	public NameDef getSelectedValue() {
    		return (NameDef) _list.getSelectedValue();
    	}
    	
    	/**
    	 * next and prev stop at the ends of the list instead of wrapping.
    	 */
    	public void next() {
    		int index = _list.getSelectedIndex() + 1;
    		if (index < _list.getModel().getSize()) {
    			_list.setSelectedIndex(index);
    			_list.ensureIndexIsVisible(index);
    		}
    	}
    	
    	public void prev() {
    		int index = _list.getSelectedIndex() - 1;
    		if (index >= 0) {
    			_list.setSelectedIndex(index);
    			_list.ensureIndexIsVisible(index);
    		}
    	}
    }
}
