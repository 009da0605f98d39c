/*
 * Holds the state a builder-side plugin dialog needs: the component being edited, the undo event
 * that collects its edits, an editable flag, and the connection name or access-information string
 * that senders put into each request. It reads component properties and localized resource strings
 * through the component, and routes error and confirm messages to MessageDialog. The parent dialog
 * is set after construction and must be present before changeCursor is called.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.gui.property.Property;

import java.awt.Cursor;

import javax.swing.JDialog;
import javax.swing.undo.UndoableEdit;

public class ContextBase {
	private JDialog				_parentDialog;
	private Component			_component;
	private BaseObjectUndoableEvent _undoEvent;
	private boolean				_editable;
	/**
	 * While this stays null, senders put the access-information properties into requests instead
	 * of a connection name.
	 */
	private String				_connectionName					= null;
	private String				_accessInformationProperties		= null;
	private Cursor				_waitCursor						= new Cursor( Cursor.WAIT_CURSOR );

	public	ContextBase( Component comp, BaseObjectUndoableEvent undoEvent, boolean editable ) {
		_component		= comp;
		_undoEvent		= undoEvent;
		_editable		= editable;
	}

	public boolean isEditable() {
		return _editable;
	}

	public void addUndoableEdit(UndoableEdit undo) {
		_undoEvent.addUndo(undo);
	}

	public Component getComponent() {
		return _component;
	}

	public String getComponentName( ) {
		return _component.getObjectName();
	}

	public String getProperty( String key ) {
		return getProperty( key, null );
	}

	/**
	 * Falls back to defaultValue both when the component has no such property and when its value
	 * is null or empty, so callers get an empty string back only if they pass one as the default.
	 */
	public String getProperty( String key, String defaultValue ) {
		Property property = _component.getProperty( key );
		if( property == null ) return defaultValue;
		String value = property.getValueAsString();
		return ( value == null || value.length() == 0 ) ? defaultValue : value;
	}

	public Property getComponentProperty( String key ) {
		return _component.getProperty( key );
	}

	public JDialog getParentDialog() {
		return _parentDialog;
	}
	public void setParentDialog( JDialog value ) {
		_parentDialog = value;
	}

	public String getConnectionName() {
		return _connectionName;
	}

	public void setConnectionName( String connectionName ) {
		_connectionName = connectionName;
	}

	public String getAccessInformationProperties() {
		return _accessInformationProperties;
	}

	public void setAccessInformationProperties( String value ) {
		_accessInformationProperties = value;
	}

	public String	getString( String id ) {
		return _component.getMetaData().getResource( id );
	}
	/**
	 * Looks up the resource by the decimal form of id, so getString(150) and getString("150")
	 * return the same text.
	 */
	public String	getString( int id ) {
		return _component.getMetaData().getResource( Integer.toString( id, 10 ) );
	}
	public String	getId( int id ) {
		return Integer.toString( id, 10 );
	}
	public void showErrorMessage( String message ) {
		MessageDialog.showError( message );
	}
	public void showErrorMessage( Exception e ) {
		MessageDialog.showError( e );
	}
	public int showConfirm( String msg ) {
		return MessageDialog.showConfirm( msg, 2 );
	}

	/**
	 * Throws NullPointerException unless setParentDialog has been called with a dialog first.
	 */
	public void changeCursor( boolean wait ) {
		_parentDialog.setCursor( wait ? _waitCursor : Cursor.getDefaultCursor() );
	}

}
