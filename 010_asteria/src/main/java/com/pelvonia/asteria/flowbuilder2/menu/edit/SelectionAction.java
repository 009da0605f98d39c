/*
 * Provides copy, cut and paste actions for the grid panel of the current context. Its inner
 * actions share the copied transferable, the panel reference and a per-panel paste counter.
 * Context switches move the selection listener to the new panel and recompute enablement, while
 * selection changes update only copy and cut. Copy stores the panel's transferable on the system
 * clipboard, or on a private one when none is available, and resets the counters; cut copies and
 * then deletes. Each paste at the default position is shifted by the counter, and losing clipboard
 * ownership forgets the copy.
 */
package com.pelvonia.asteria.flowbuilder2.menu.edit;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.core.GridPanel;
import com.pelvonia.asteria.flowbuilder2.dnd.SelectionTransferable;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.asteria.flowbuilder2.event.SelectionEvent;
import com.pelvonia.asteria.flowbuilder2.event.SelectionListener;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * 「コピー」、「カット」、「貼り付け」の各コマンドです。
 * 
 */
public class SelectionAction implements ApplicationListener, SelectionListener, ClipboardOwner {
	private Action _copyAction;
	private Action _cutAction;
	private Action _pasteAction;
	
	private GridPanel _currentPanel = null;
	private SelectionTransferable _lastCopied = null;
	private Clipboard _clipboard;
	// paste するたびに変わる数値
	// key: Panel 
	// value: paste回数
	private Map _shiftMap = new HashMap();
	
	/**
	 * 新しい SelectionAction オブジェクトを生成します。
	 */
	public SelectionAction() {
		_copyAction = new CopyAction();
		_cutAction = new CutAction();
		// Position (0, 0) means no explicit location, so this shared paste uses the shift counter.
		_pasteAction = new PasteAction(0, 0);

		_clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		if (_clipboard == null) {
			// When no system clipboard is available, a private clipboard named after the class is
			// used instead.
			_clipboard = new Clipboard(this.getClass().getName());
		}
	}
	
	/**
	 * 「コピー」コマンドを取得します。
	 * 
	 * @return 「コピー」コマンド
	 */
	public Action getCopyAction() {
		return _copyAction;
	}
	/**
	 * 「カット」コマンドを取得します。
	 * 
	 * @return 「カット」コマンド
	 */
	public Action getCutAction() {
		return _cutAction;
	}
	/**
	 * 「貼り付け」コマンドを取得します。
	 * 
	 * @return 「貼り付け」コマンド
	 */
	public Action getPasteAction() {
		return _pasteAction;
	}
	
	/**
	 * 「貼り付け」コマンドを取得します。
	 * 
	 * @param x 貼り付け X座標
	 * @param y 貼り付け Y座標
	 * 
	 * @return 「貼り付け」コマンド
	 */
	public Action getPasteAction(int x, int y) {
		PasteAction ret = new PasteAction(x, y);
		// Whenever something has been copied, callers need a current panel, because the panel is
		// what decides whether pasting is allowed.
		ret.setEnabled(_lastCopied != null && _currentPanel.canPasteSelection(_lastCopied));
		// Copies the shared paste action's accelerator so the new action shows the same shortcut.
		ret.putValue(Action.ACCELERATOR_KEY, _pasteAction.getValue(Action.ACCELERATOR_KEY));
		return ret;
	}

	public void stateChanged(ApplicationEvent e) {
		calcEnabled(e.getApplication());
	}
	public void switchContext(ApplicationEvent e) {
		// The listener is detached before calcEnabled replaces _currentPanel and reattached
		// afterward, so only the current panel reports selection changes.
		if (_currentPanel != null) {
			_currentPanel.getSelection().removeSelectionListener(this);
		}
		calcEnabled(e.getApplication());
		if (_currentPanel != null) {
			_currentPanel.getSelection().addSelectionListener(this);
		}
	}

	private void calcEnabled(Application app) {
        Context c = app.getCurrentContext();
        boolean bCopy = true;
        boolean bPaste = true;
        if (c == null || !c.hasFrameContent()) {
			bCopy = false;
			bPaste = false;
            _currentPanel = null;
        } else {
            _currentPanel = c.getFrameContent().getPanel();
			bCopy = _currentPanel.canCopySelection();
			bPaste = (_lastCopied != null && _currentPanel.canPasteSelection(_lastCopied));
        }
		// Debug mode disables copy and paste; cut follows copy.
		if (app.isDebugging()) {
			bCopy = false;
			bPaste = false;
		}
		
		_copyAction.setEnabled(bCopy);
		// Cut also needs the panel to be editable, since it deletes the selection.
		_cutAction.setEnabled(bCopy && _currentPanel != null && _currentPanel.isEditable());
		_pasteAction.setEnabled(bPaste);
	}

	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		// Another owner replaced the clipboard contents; with _lastCopied null, paste returns
		// without doing anything.
		_lastCopied = null;
		_shiftMap.clear();
	}

	public void selectionChanged(SelectionEvent e) {
		// This listener is only registered while a panel is current, so _currentPanel is set here.
		boolean b = _currentPanel.canCopySelection();;
		_copyAction.setEnabled(b);
		_cutAction.setEnabled(b && _currentPanel.isEditable());
	}
	
	private boolean doCopy() {
		if (_currentPanel == null) {
			return false;
		}
		_lastCopied = _currentPanel.getSelectionTransferable();
		_shiftMap.clear();
		if (_lastCopied == null) {
			_pasteAction.setEnabled(false);
			return false;
		}
	
		// The source panel starts at 1 and other panels at 0. Example: after copying in P the map
		// is {P:1}; a paste in P uses shift 1 and stores 2; a paste in Q uses shift 0 and stores
		// Q:1.
		_shiftMap.put(_currentPanel, new Integer(1));
		// Registers this object as owner, so lostOwnership fires when other contents replace it.
		_clipboard.setContents(_lastCopied, this);
		_pasteAction.setEnabled(true);
		
		return true;
	}

	private class CopyAction extends AbstractAction {
		public CopyAction() {
			int mnemonic = KeyEvent.VK_C;
			putValue(Action.NAME, UI.LABEL_COPY + "(" + (char)mnemonic + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
			putValue(Action.SMALL_ICON, IconConstants.getImageIcon("copy.png"));
			setEnabled(false);
		}
		public void actionPerformed(ActionEvent e) {
			doCopy();
		}
	}
	/**
	 * Runs the copy constructor first, then replaces the label, mnemonic and icon.
	 */
	private class CutAction extends CopyAction {
		public CutAction() {
			super();
			int mnemonic = KeyEvent.VK_X; 
			putValue(Action.NAME, UI.LABEL_CUT + "(" + (char)mnemonic + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
			putValue(Action.SMALL_ICON, IconConstants.getImageIcon("cut.png"));
			setEnabled(false);
		}
		public void actionPerformed(ActionEvent e) {
			if (doCopy()) {
				// Deletion happens only after a successful copy, so nothing is removed when the
				// panel gives no transferable.
				_currentPanel.deleteSelection();
			}
		}
	}
	private class PasteAction extends AbstractAction {
		private int _x;
		private int _y;
		
		public PasteAction(int x, int y) {
			int mnemonic = KeyEvent.VK_P;
			putValue(Action.NAME, UI.LABEL_PASTE + "(" + (char)mnemonic + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
			putValue(Action.SMALL_ICON, IconConstants.getImageIcon("paste.png"));
			setEnabled(false);
			_x = x;
			_y = y;
		}
		public void actionPerformed(ActionEvent e) {
			if (_currentPanel == null || _lastCopied == null) {
				return;
			}
			if (!_currentPanel.canPasteSelection(_lastCopied)) {
				return;
			}
			int shiftCnt = 0;
			// Pastes at an explicit position use shift 0 and leave the counter unchanged.
			if (_x == 0 && _y == 0) {
				Integer count = (Integer)_shiftMap.get(_currentPanel);
				if (count != null) {
					shiftCnt = count.intValue();
				}
				_shiftMap.put(_currentPanel, new Integer(shiftCnt+1));
			}
			_currentPanel.pasteSelection(_lastCopied, _x, _y, shiftCnt);
		}
	}
}
