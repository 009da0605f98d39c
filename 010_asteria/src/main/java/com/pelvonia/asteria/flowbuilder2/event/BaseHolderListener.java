/*
 * Callbacks for a BaseHolder's lifecycle (created, destroyed, loading, loaded, cloned) and for
 * objects and links added to or removed from it; BaseHolderAdapter gives empty defaults.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import java.util.EventListener;

/**
 * BaseHolder 이벤트 리스너
 */
public interface BaseHolderListener extends EventListener {

	public void created(BaseHolderEvent e);
	public void destroyed(BaseHolderEvent e);
	public void objectAdded(BaseObjectEvent e);
	public void objectRemoved(BaseObjectEvent e);
	public void linkAdded(LinkEvent e);
	public void linkRemoved(LinkEvent e);
	public void loading(BaseHolderEvent e);
	public void loaded(BaseHolderEvent e);
	public void cloned(BaseHolderCloneEvent e);
}
