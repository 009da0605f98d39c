/*
 * A page that can receive the flow info and the list of page items.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import java.util.List;

public interface PreparablePage {
	void prepare(ReplaceItem flowInfo, List<PageItem> list);
}
