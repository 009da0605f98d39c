/*
 * Callbacks for a BaseObject's lifecycle, its addition, removal, linking and cloning, plus UI
 * hooks: menuPopup lets handlers add items to a popup menu and onDoubleClick receives an undoable
 * event.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import java.util.EventListener;

/**
 * BaseObject 이벤트 리스너
 */
public interface BaseObjectListener extends EventListener {

	public void created(BaseObjectEvent e);
	public void destroyed(BaseObjectEvent e);
	public void added(BaseObjectEvent e);
	public void removed(BaseObjectEvent e);
	public void linked(LinkEvent e);
	public void unlinked(LinkEvent e);
	public void loading(BaseObjectEvent e);
	public void loaded(BaseObjectEvent e);
	public void menuPopup(BaseObjectMenuEvent e);
	public void onDoubleClick(BaseObjectUndoableEvent e);
	public void cloned(BaseObjectCloneEvent e);
	public void extendedSearch(SearchEvent e);
}
