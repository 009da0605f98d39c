/*
 * Package-private enum naming three actions for an EMR step that fails.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.emr;

/**
 * StepFailureAction
 */
enum ActionOnFailure {

	CANCEL_AND_WAIT,
	CONTINUE,
	TERMINATE_JOB_FLOW
}
