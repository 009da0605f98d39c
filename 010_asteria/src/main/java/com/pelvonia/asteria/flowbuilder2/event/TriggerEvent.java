/*
 * Reports that a Trigger was added or removed, with an id of TRIGGER_ADDED or TRIGGER_REMOVED.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import com.pelvonia.asteria.flowengine2.trigger2.Trigger;

import java.util.EventObject;

public class TriggerEvent extends EventObject {
	/** トリガが追加された */
	public static final int TRIGGER_ADDED    = 1;
	/** トリガが削除された */
	public static final int TRIGGER_REMOVED  = 2;

	private Trigger _trigger;
	private int     _id;

	/**
	 * The source can be any object, so the event does not say what type owns the trigger.
	 */
	public TriggerEvent(Object source, Trigger t, int id) {
		super(source);
		_trigger = t;
		_id = id;
	}

	public Trigger getTrigger() {
		return _trigger;
	}

	/**
	 * イベントID取得
	 */
	public int getId() {
		return _id;
	}
}
