/*
 * One step of a generated wizard page: init receives the root context, execute adds content to the
 * page and prepare receives flow info; only execute is required.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.jidesoft.wizard.DefaultWizardPage;

import java.util.List;

abstract class PageAction {
	public void init(RootContext rc) {
	}

	public abstract void execute(DefaultWizardPage page);

	public void prepare(ReplaceItem flowInfo, List<PageItem> list) {
	}
}
