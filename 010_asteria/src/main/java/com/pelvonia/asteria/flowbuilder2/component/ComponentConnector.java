/*
 * Base for connectors owned by a component: it keeps a bitmask of accepted stream formats and a
 * default format, runs the subclass's doSetup at most once per instance through setup(), and uses
 * the alias as the stream name. A clone has its setup flag cleared, so setup runs again on the
 * copy. Alias changes come back as undoable edits.
 */
package com.pelvonia.asteria.flowbuilder2.component;

import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.command.ConnectorAliasChangeCommand;

import javax.swing.undo.UndoableEdit;

public abstract class ComponentConnector extends Connector {

	private int _acceptFormat = 511;
	private int _defaultStreamFormat = 0;
	private boolean _bSetuped;
	
	public ComponentConnector() {
		this("default");
	}
	
	public ComponentConnector(String name) {
		super(name);
		_bSetuped = false;
	}
	
	public int getAcceptStreamFormat() {
		return _acceptFormat;
	}
	
	public void setAcceptStreamFormat(int type) {
		_acceptFormat = type;
	}
	
	public int getDefaultStreamFormat() {
		return _defaultStreamFormat;
	}
	
	public void setDefaultStreamFormat(int format) {
		_defaultStreamFormat = format;
	}
	
	public Component getOwnerComponent() {
		return (Component)getOwnerObject();
	}

	public abstract String getDisplayName();
	
	public void setup() {
		if(_bSetuped == true) {
			return;
		}
		doSetup();
		_bSetuped = true;
	}
	
	abstract void doSetup();
	
	public Object clone() {
		ComponentConnector ret = (ComponentConnector)super.clone();
		ret._bSetuped = false;
		return ret;
	}

	public String getStreamName() {
		return getAlias();
	}
	
	/**
	 * Returns null when the alias would not change, including null to null. Otherwise the alias is
	 * set before the command is built, so the returned edit describes a change that has already
	 * been applied.
	 */
	public UndoableEdit setStreamName(String name) {
		String oldName = getAlias();
		if(oldName == null) {
			if(name == null) {
				return null;
			}
		} else if(oldName.equals(name)) {
			return null;
		}
		setAlias(name);
		Component c = getOwnerComponent();
		ConnectorSet cs = getOwner();
		return new ConnectorAliasChangeCommand(c, cs, this, oldName, name);
	}
}
