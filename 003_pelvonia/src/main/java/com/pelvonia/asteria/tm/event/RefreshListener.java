package com.pelvonia.asteria.tm.event;

import java.util.EventListener;

/**
 * Callback with a single method, used by the combo box models to re-read their lists when their
 * provider reports a refresh.
 */
public interface RefreshListener extends EventListener {


	public void refreshPerformed(RefreshEvent e);

}
