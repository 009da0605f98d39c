/*
 * Marks a BaseHolder as a clone: the copy is the source with id CLONED, and the holder it was
 * copied from is kept as the original.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;

public class BaseHolderCloneEvent extends BaseHolderEvent {

	private BaseHolder _original;
	public BaseHolderCloneEvent(BaseHolder source, BaseHolder original) {
		super(source, BaseHolderEvent.CLONED);
		_original = original;
	}
	
	public BaseHolder getOriginal() {
		return _original;
	}
}
