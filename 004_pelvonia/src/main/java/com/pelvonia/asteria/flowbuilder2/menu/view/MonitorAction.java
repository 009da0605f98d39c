/*
 * Menu action that opens a non-modal MonitorDialog for the current connected ServerHomeNode, at
 * most one per host, controlled through a TriggerControllerImpl. _map, keyed by host, drives both
 * the duplicate check in actionPerformed and the enabled state in isEnabled. Closing the window or
 * a disconnect disposes the dialog, and windowClosed then drops the map entry, unregisters this
 * listener and recalculates enablement.
 */
package com.pelvonia.asteria.flowbuilder2.menu.view;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeEvent;
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeListener;
import com.pelvonia.asteria.flowbuilder2.menu.file.AbstractHomeNodeAction;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.server.TriggerControllerImpl;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.asteria.tm.MonitorDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

/**
 * 接続中のサーバのモニタダイアログを表示するためのアクションです。<p>
 * 
 */
public class MonitorAction extends AbstractHomeNodeAction implements HomeNodeListener {
	
	// Instance fields ========================================================
	/** 開いているモニタダイアログを設定するためのマップです。 */
	private Map _map = new HashMap();

	// Constructor ============================================================
	/**
	 * コンストラクタです。<p>
	 */
	public MonitorAction() {
		putValue(NAME, UI.LABEL_MONITOR);
		putValue(SMALL_ICON, IconConstants.getImageIcon("tm_monitor24.png"));
		// Disabled at construction; actionPerformed and the close handler later call calcEnabled.
		this.setEnabled(false);
	}
	
	// Implements AbstractAction ==============================================
	/**
	 * このオプションを実行します。<p>
	 *
	 * @param  e  イベントオブジェクトです。
	 */    
	public void actionPerformed(ActionEvent e) {
		Application    app = Application.getInstance();
		if (! (app.getCurrentRootContext() instanceof ServerHomeNode))
			return;
		
		final ServerHomeNode shn = (ServerHomeNode)app.getCurrentRootContext();
		if (! shn.isConnected())
			return;
		
		// A dialog for this host is already open, so no second one is created.
		if (_map.get(shn.getHost()) != null)
			return;
		
		String title = UI.LABEL_MONITOR + "(" + shn.getHost() + ")";
		final MonitorDialog dlg = new MonitorDialog(app.getMainFrame(), title, false);
		// Registering here lets disconnected hide this host's dialog; windowClosed removes the
		// listener again.
		shn.addHomeNodeListener(this);
		_map.put(shn.getHost(), dlg);
		// windowClosing only disposes; dispose then fires windowClosed, where the map entry and
		// listener are cleaned up.
		dlg.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				_map.remove(shn.getHost());
				shn.removeHomeNodeListener(MonitorAction.this);
				MonitorAction.this.calcEnabled();
			}
			public void windowClosing(WindowEvent e) {
				dlg.dispose();
			}
		});
		// Hiding the dialog, as disconnected does, disposes it and so reaches the same
		// windowClosed cleanup.
		dlg.addComponentListener(new ComponentAdapter() {
			public void componentHidden(ComponentEvent e) {
				dlg.dispose();
			}
		});
		dlg.setController(new TriggerControllerImpl(shn));
		dlg.setLocationRelativeTo(app.getMainFrame());
		UIUtil.showWindowFitOntoScreen(dlg);
		calcEnabled();
	}

	/**
	 * Enabled only when the superclass allows it, rc is a connected ServerHomeNode and no dialog
	 * is open for its host; a connected node whose host is already in _map yields false.
	 */
	public boolean isEnabled(RootContext rc) {
		if (! super.isEnabled(rc))
			return false;
		
		boolean b = (rc instanceof ServerHomeNode) && ((ServerHomeNode)rc).isConnected();
		if (b) {
			ServerHomeNode shn = (ServerHomeNode)rc;
			if (_map.get(shn.getHost()) != null)
				b = false;
		}
		return b;
	}
	
	// Interface methods HomeNodeListener =====================================
	public void connected(HomeNodeEvent e) {
	}

	public void disconnected(HomeNodeEvent e) {
		ServerHomeNode shn = (ServerHomeNode)e.getHomeNode();
		// No entry means no dialog is open for the host, so nothing is hidden.
		MonitorDialog dlg = (MonitorDialog)_map.get(shn.getHost());
		if (dlg != null)
			dlg.setVisible(false);
	}
	
	public void refreshed(HomeNodeEvent e) {
	}
	
}
