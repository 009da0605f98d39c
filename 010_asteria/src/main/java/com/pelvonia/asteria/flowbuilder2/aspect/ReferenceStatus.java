package com.pelvonia.asteria.flowbuilder2.aspect;

import com.pelvonia.asteria.flowengine2.search.AspectOrientatedHandler;

/**
 * One row of the synchronize list: a search hit and whether it is checked. A new row is checked,
 * matching the header check box that each search shows as checked.
 */
class ReferenceStatus {
	final AspectOrientatedHandler.TargetResult result;
	boolean check = true;

	ReferenceStatus(AspectOrientatedHandler.TargetResult result) {
		this.result = result;
	}

	public boolean isChecked() {
		return check;
	}

	public void setChecked(boolean b) {
		check = b;
	}

	/** The check as a Boolean, for the check box column. */
	public Boolean bool() {
		return Boolean.valueOf(check);
	}
}
