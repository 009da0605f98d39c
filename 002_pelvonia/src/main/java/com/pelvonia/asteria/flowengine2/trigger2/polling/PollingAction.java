package com.pelvonia.asteria.flowengine2.trigger2.polling;

import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;

/**
 * Action interface for polling trigger.
 */
public interface PollingAction {
	/**
	 * Executes action for the specified polling trigger.
	 * 
	 * @param pt
	 *            polling trigger
	 */
	void execute(PollingTrigger pt);

	/**
	 * Returns the name of owner.
	 * 
	 * @return  name of owner
	 */
	String getOwnerName();

	/**
	 * Returns a parent trigger object of this action.
	 * 
	 * @return a parent trigger object of this action
	 */
	TriggerObject getTriggerObject();

	/**
	 * Check whether this action is relevant with specified project id.
	 * 
	 * @param pid
	 *            specified project id
	 * @return <code>true</code> if this action is relevant with specified
	 *         project id, <code>false</code> otherwise
	 */
	boolean isRelated(ProjectId pid);

	/**
	 * Returns all trigger objects that this trigger has.
	 * 
	 * @return all trigger objects that this trigger has
	 */
	TriggerObject[] getAllTriggerObjects();

	/**
	 * Removes specified trigger object.
	 * 
	 * @param to
	 *            trigger object to be removed
	 */
	void removeTriggerObject(TriggerObject to);

	/**
	 * PollingTrigger.getKeyStrings returns this result directly, so a polling trigger's keys are
	 * exactly its action's keys. The other delegated calls (owner name, trigger object) are also
	 * answered only by the action.
	 */
	public String[] getKeyStrings();
}
