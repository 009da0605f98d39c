/*
 * Supplies CodeComplete's trigger characters and candidate names; null candidates open no list.
 */
package com.pelvonia.gui.util;

import com.pelvonia.gui.namedef.NameDef;

public interface CodeCompleteProvider {
	
	public String getTriggerKeys();
	
	public NameDef[] getCandidates(String strCurrent, char chPossibleName);

}
