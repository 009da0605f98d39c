/*
 * Notice from a ComponentOutputConnector, typed by one of the EVENT_ ids, carrying old and new
 * StreamDefinitions and an origin connector stored apart from the source.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;

import java.util.EventObject;

public class ComponentOutputConnectorEvent extends EventObject {

	public final static int EVENT_STREAM_PASSTHROUGH_CHANGED = 1;
	public final static int EVENT_LINK_ADDED = 2;
	public final static int EVENT_LINK_REMOVED = 3;
	public final static int EVENT_LINK_SORTED = 4;
	
	/**
	 * Kept separately from the source, so the connector sending the event and the one named as
	 * origin can differ.
	 */
	private ComponentOutputConnector _origin;
	private StreamDefinition _oldSd;
	private StreamDefinition _newSd;
	private int _eventId;
	/**
	 * All arguments are stored as given, with no null checks.
	 */
	public ComponentOutputConnectorEvent(ComponentOutputConnector source, ComponentOutputConnector origin, StreamDefinition oldSd, StreamDefinition newSd, int eventId) {
		
		super(source);
		_origin = origin;
		_oldSd = oldSd;
		_newSd = newSd;
		_eventId = eventId;
	}
	
	public ComponentOutputConnector getConnector() {
		return (ComponentOutputConnector)getSource();
	}
	
	public ComponentOutputConnector getOrigin() {
		return _origin;
	}
	
	public StreamDefinition getOldStreamDefinition() {
		return _oldSd;
	}
	
	public StreamDefinition getNewStreamDefinition() {
		return _newSd;
	}
	
	public int getEventId() {
		return _eventId;
	}
}
