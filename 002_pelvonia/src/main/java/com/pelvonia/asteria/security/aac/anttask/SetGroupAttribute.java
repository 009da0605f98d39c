/*
 * Ant task that sets one attribute value on the group named by name, through the master session.
 * name and attribute are required; value may be left unset and is then passed on as null.
 */
package com.pelvonia.asteria.security.aac.anttask;

import com.pelvonia.asteria.security.aac.GroupNotFoundException;
import com.pelvonia.asteria.security.aac.RealmException;
import com.pelvonia.asteria.security.aac.RoleException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.iframework.AService;

import org.apache.tools.ant.BuildException;

/**
 * グループの属性情報を設定するTask。
 */
public class SetGroupAttribute extends AACAntTask {
	private String _name = null;
	private String _attribute = null;
	private String _value = null;

	
	public void setName( String name ) {
		_name = name;
	}
	
	public void setAttribute( String attribute ) {
		_attribute = attribute;
	}
	
	public void setValue( String value ) {
		_value = value;
	}
	

	protected void operateAAC( AService service, User master ) throws BuildException {
		if ( _name == null || _name.length() == 0 ) {
			throw new BuildException( "name not set" );
		}
		// The attribute name is validated like name, but value is not checked.
		if ( _attribute == null || _attribute.length() == 0 ) {
			throw new BuildException( "attribute name not set" );
		}
		
		try {
			// Each listed service failure becomes a BuildException with its cause, leaving the
			// stop-or-log choice to failonerror in AACAntTask.
			service.setGroupAttribute(master, _name, _attribute, _value);
			// Logged only when setGroupAttribute returns without throwing; a null value appears as
			// "null".
			log( "succeeded to add attribute " + _attribute + ":" + _value + " to group " + _name );
		} catch ( RoleException ex ) {
			throw new BuildException( "cannot add the add role, because of the role exception", ex );
		} catch ( GroupNotFoundException ex ) {
			throw new BuildException( "cannot add the add role, because the group is not found", ex );
		} catch ( RealmException ex ) {
			throw new BuildException( "cannot add the add role, because of the realm exception", ex );
		} catch ( IllegalArgumentException ex ) {
			throw new BuildException( "cannot add the add role, because of the illegal argument", ex );
		}
		
	}

}
