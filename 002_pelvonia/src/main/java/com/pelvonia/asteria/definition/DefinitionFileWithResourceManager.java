/*
 * Loads and saves the same Struct definitions as DefinitionFile, but reaches them through
 * ResourceManager by a resource name instead of a File. Parsing, owner assignment and event order
 * follow the parent's load. Timestamps come from ResourceManager's last-modified value for the
 * name, and saving writes to the resource's deploy file.
 */
package com.pelvonia.asteria.definition;

import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

/**
 * Definition file read and written through the ResourceManager.
 */
public class DefinitionFileWithResourceManager extends DefinitionFile {
	
	
	/** resource name */
	private String _confName = null;
	
	
	/**
	 * @param  confName  resource name
	 */
	public DefinitionFileWithResourceManager( String confName ) {
		this( confName, new StructFactory() );
	}
	
	public DefinitionFileWithResourceManager( String confName, StructFactory factory ) {
		// No File is held, so getFile, load, save and isFileChanged are overridden to use the
		// resource name. The default factory made by the parent constructor is then replaced with
		// the given one.
		super( (File)null );
		_confName = confName;
		_factory  = factory;
	}
	
	/**
	 * Returns the deployed file, or null if the resource is not found
	 */
	public File getFile() {
		try {
			// Resolves the deploy file on every call, so a missing resource gives null rather than
			// an exception.
			return ResourceManager.getInstance().getDeployFile(_confName);
		} catch ( ResourceNotFoundException e ) {
			return null;
		}
	}
	
	public synchronized void load() throws IOException, DefinitionException {
		Parser parser = new Parser(_factory);
		if ( _targetList != null ){
			for ( int i = 0; i < _targetList.size(); i ++ ){
				parser.addTarget( _targetList.get(i) );
			}
		}
		
		try {
			ResourceManager resourceManager = ResourceManager.getInstance();
			try ( InputStream inputStream = resourceManager.getResourceStream( _confName, null ) ) {
				// The stream is closed when parsing ends, before the timestamp is read and before
				// events fire.
				_structList = parser.parse( inputStream );
			}
			_lastModified = resourceManager.getLastModified( _confName );
			for ( int i = 0; i < _structList.size(); i ++ ) {
				Struct struct = _structList.get( i );
				struct.setOwnerFile(this);
			}
			fireEvent( EVENT_PRE_LOAD, null );
			fireEvent( EVENT_LOAD, null );
		} catch ( SAXException e ) {
			throw new DefinitionException( e );
} catch ( ResourceNotFoundException e ) {
			// A missing resource is reported as a definition error, the same way as malformed XML.
			throw new DefinitionException( e );
		}
	}
	
	public void save() throws IOException {
		try {
			ResourceManager.getInstance().writeToDeployFile( _confName, getDocument() );
		} catch ( ResourceNotFoundException e ) {
			// A missing resource becomes FileNotFoundException and keeps only the message; other
			// resource errors are wrapped as IOException.
			throw new java.io.FileNotFoundException( e.getMessage() );
		} catch ( com.pelvonia.asteria.iframework.res.ResourceException e ) {
			throw new IOException( e );
		}
		// The time is read after writing, so this save does not count as an outside change.
		_lastModified = ResourceManager.getInstance().getLastModified( _confName );
		fireEvent( EVENT_SAVE, null );
	}
	
	public synchronized boolean isFileChanged() {
		return ResourceManager.getInstance().getLastModified( _confName ) > _lastModified;
	}
}
