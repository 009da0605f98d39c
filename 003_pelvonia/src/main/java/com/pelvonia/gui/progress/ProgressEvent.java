/*
 * Carries a progress snapshot from a running task to listeners: task count, current task, optional
 * subtask count and index, and a task name. Listeners can set a cancel flag that the sender reads
 * back through isCanceled. Defaults mean no name, current task and subtask -1, and zero subtasks.
 */
package com.pelvonia.gui.progress;

import java.util.EventObject;

public class ProgressEvent extends EventObject {
	private int _taskCount;
	private int _currentTask;
	/**
	 * Zero means no subtasks, and ProgressDialog then counts the current task as complete.
	 */
	private int _subTaskCount; 
	/**
	 * -1 means no subtask is current.
	 */
	private int _currentSubTask; 
	private String _taskName;
	private boolean _bCancel = false;
	
	public ProgressEvent(Object source, int taskCount) {
		this(source, taskCount, null, -1, 0, -1);
	}
	
	public ProgressEvent(Object source, int taskCount, String taskName, int currentTask) {
		this(source, taskCount, taskName, currentTask, 0, -1);
	}
	
	public ProgressEvent(Object source, int taskCount, String taskName, int currentTask, int subTaskCount, int currentSubTask) {
		super(source);
		
		_taskCount = taskCount;
		_taskName = taskName;
		_currentTask = currentTask;
		_subTaskCount = subTaskCount;
		_currentSubTask = currentSubTask;
	}
	
	public String getTaskName() {
		return _taskName;
	}
	
	public int getTaskCount() {
		return _taskCount;
	}
	
	public int getCurrentTask() {
		return _currentTask;
	}
	
	public int getSubTaskCount() {
		return _subTaskCount;
	}
	
	public int getCurrentSubTask() {
		return _currentSubTask;
	}
	
	public void cancel() {
		_bCancel = true;
	}
	
	public boolean isCanceled() {
		return _bCancel;
	}
}
