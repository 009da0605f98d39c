package com.pelvonia.asteria.tm.event;

import com.pelvonia.asteria.flowengine2.trigger2.Trigger;

import java.util.EventObject;

public class TriggerEvent extends EventObject {

	/*
	 * id Contants
	 */
	/** Trigger added */
	public static final int TRIGGER_ADDED = 1;
	/** Trigger removed */
	public static final int TRIGGER_REMOVED = 2;
	/** Trigger updated */
	public static final int TRIGGER_UPDATED = 3;

	// Fields
	private Trigger _trigger;
	/**
	 * Stays null unless the four-argument constructor receives a new trigger.
	 */
	private Trigger _updatedTrigger = null;
	/**
	 * One of TRIGGER_ADDED, TRIGGER_REMOVED or TRIGGER_UPDATED; the value is not checked.
	 */
	private int _id;

	/**
	 * Construct TriggerEvent with id.
	 * 
	 * @param source
	 *            source object
	 * @param t
	 *            Trigger object
	 * @param id
	 *            id
	 */
	public TriggerEvent(Object source, Trigger t, int id) {
		this(source, t, null, id);
	}

	/**
	 * Constructs TriggerEvent with id.
	 * 
	 * @param source
	 *            source object
	 * @param ot
	 *            Trigger object
	 * @param nt
	 *            Updated Trigger object
	 * @param id
	 *            id
	 */
	public TriggerEvent(Object source, Trigger ot, Trigger nt, int id) {
		// For an update, ot is the trigger before the change and nt the one after.
		super(source);
		_trigger = ot;
		_updatedTrigger = nt;
		_id = id;
	}

	/**
	 * 
	 * @return Trigger object
	 */
	public Trigger getTrigger() {
		return _trigger;
	}

	/**
	 * 
	 * @return updated Trigger Object
	 */
	public Trigger getUpdatedTrigger() {
		return _updatedTrigger;
	}

	/**
	 * 
	 * @return event id
	 */
	public int getId() {
		return _id;
	}
}
