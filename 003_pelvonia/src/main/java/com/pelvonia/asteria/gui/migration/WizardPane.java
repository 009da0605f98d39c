/*
 * Contract for panes that are told the wizard's current stage through setStage.
 */
package com.pelvonia.asteria.gui.migration;

interface WizardPane {

	void setStage(int stage);
}
