/*
 * Keeps in memory the Structs of one XML definition file. load parses the file, keeping only
 * structs whose use value was registered through addTarget when any target was added, and
 * save(File) writes the list back as indented XML. Structs loaded or added are tied to this file
 * as owner. Listeners hear of additions, removals, loads and saves made through save(). The file's
 * modification time is recorded at load and save so that isFileChanged can detect outside edits.
 */
package com.pelvonia.asteria.definition;

import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.ipex.stream.OutputStreamByFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class DefinitionFile {

	/** a struct was added */
	protected static final int EVENT_ADD_STRUCT = 1;
	/** a struct was removed */
	protected static final int EVENT_REMOVE_STRUCT = 2;
	/** loaded */
	protected static final int EVENT_LOAD = 3;
	/** saved */
	protected static final int EVENT_SAVE = 4;
	
	/** fired just before EVENT_LOAD */
	protected static final int EVENT_PRE_LOAD = 5;

	private File _file = null;

	/** "use" values to load; all structs when empty */
	protected List<String> _targetList = null;
	
	/**
	 * Creates Struct instances by type during parsing.
	 */
	protected StructFactory _factory = null;

	/**
	 * Replaced as a whole by load; read by index or by type and name.
	 */
	protected List<Struct> _structList = new ArrayList<Struct>();

	/** last modified time at load/save */
	protected long _lastModified = 0;

	/**
	 * Created on the first addListener; null means there is no one to notify.
	 */
	protected List<DefinitionListener> _listenerList = null;
	
	
	/**
	 * @param  file  definition file
	 */
	public DefinitionFile( File file ) {
		this( file, new StructFactory() );
	}
	
	/**
	 * @param  file     definition file
	 * @param  factory  factory creating the structs
	 */
	public DefinitionFile( File file, StructFactory factory ) {
		_file    = file;
		_factory = factory;
	}

	public File getFile() {
		return _file;
	}

	public synchronized void addTarget( String name ) {
		if ( _targetList == null ){
			_targetList = new ArrayList<String>();
		}
		// Targets build up across calls and only take effect at the next load.
		_targetList.add( name );
	}

	public synchronized void load() throws IOException, DefinitionException {
		// Each load builds a new Parser and gives it every registered target, so a target added
		// after a load applies to the next load.
		Parser parser = new Parser(_factory);
		if ( _targetList != null ){
			for ( int i = 0; i < _targetList.size(); i ++ ){
				parser.addTarget( _targetList.get(i) );
			}
		}
		try {
			// The parsed list replaces the former one, so structs from an earlier load or added in
			// between are dropped, not merged.
			_structList = parser.parse( _file );
			_lastModified = _file.lastModified();
			for ( int i = 0; i < _structList.size(); i ++ ) {
				Struct struct = _structList.get( i );
				struct.setOwnerFile(this);
			}
			// PRE_LOAD always comes before LOAD, and both fire only after every struct has its
			// owner set.
			fireEvent( EVENT_PRE_LOAD, null );
			fireEvent( EVENT_LOAD, null );
		} catch ( SAXException e ) {
			throw new DefinitionException( e );
		}
	}
	
	public synchronized void addListener( DefinitionListener listener ) {
		if ( _listenerList == null ) {
			_listenerList = new ArrayList<DefinitionListener>();
		}
		_listenerList.add( listener );
	}
	
	public synchronized void removeListener( DefinitionListener listener ) {
		if ( _listenerList != null ) {
			_listenerList.remove( listener );
		}
	}

	/**
	 * Calls listeners in registration order. A listener registered twice is called twice, and an
	 * unknown id calls nothing.
	 */
	protected void fireEvent( int id, Struct struct ) {
		if ( _listenerList == null ) {
			return;
		}
		for ( int i = 0; i < _listenerList.size(); i ++ ) {
			DefinitionListener listener = _listenerList.get( i );

			switch ( id ) {
			case EVENT_ADD_STRUCT:
				listener.onAddStruct( struct );
				break;
			case EVENT_REMOVE_STRUCT:
				listener.onRemoveStruct( struct );
				break;
			case EVENT_LOAD:
				listener.onLoad( this );
				break;
			case EVENT_SAVE:
				listener.onSave( this );
				break;
			case EVENT_PRE_LOAD:
				listener.onPreLoad( this );
				break;
			}
			
		}
	}

	public int size() {
		return _structList.size();
	}
	
	public Struct getStruct(int idx) {
		return _structList.get(idx);
	}

	/**
	 * Linear search that returns the first struct whose type and name both match, compared
	 * case-sensitively, or null if none does.
	 */
	public Struct getStruct(String type, String name) {
		int len = _structList.size();
		for(int i = 0; i < len; i++) {
			Struct struct = _structList.get(i);
			if(struct.getStructType().equals(type) &&
				struct.getName().equals(name)) {
				return struct;
			}
		}
		return null;
	}
	
	public synchronized void addStruct( Struct struct ) {
		_structList.add( struct );
		struct.setOwnerFile(this);
		fireEvent( EVENT_ADD_STRUCT, struct );
	}

	public synchronized boolean removeStruct(String type, String name) {
		Struct s = getStruct( type, name );
		if (s == null) {
			return false;
		}
		// Removes only the first match and clears its owner before listeners hear of the removal.
		_structList.remove(s);
		s.setOwnerFile( null );
		fireEvent( EVENT_REMOVE_STRUCT, s );
		return true;
	}
	
	/**
	 * Builds the definition document (DOM).
	 * @return definition document
	 */
	public Document getDocument() { 
		Document doc = DOMUtil.newInstance().createDocument();
		Element root = doc.createElementNS( Constant.NSURI, Constant.E_DEFINITION );
		// Adds the default namespace declaration as a plain attribute, next to the namespace given
		// to createElementNS.
		root.setAttribute( "xmlns", Constant.NSURI );
		doc.appendChild(root);
		for ( int i = 0; i < _structList.size(); i++ ) {
			Struct struct = _structList.get(i);
			root.appendChild(struct.getElement(doc));
		}
		return doc;
	}

	public void save() throws IOException {
		save( _file );
		// The time is read after writing, so this save does not make isFileChanged report a
		// change.
		_lastModified = _file.lastModified();
		fireEvent( EVENT_SAVE, null );
	}

	/**
	 * @return true if the file was modified since the last load/save
	 */
	public synchronized boolean isFileChanged() {
		// Before any load the recorded time is 0, so an existing file counts as changed, while a
		// missing file gives 0 from File.lastModified and therefore false. A recorded 1000 against
		// a file now at 2000 gives true.
		return _file.lastModified() > _lastModified;
	}
	
	/**
	 * @return last modified time recorded at load/save
	 */
	public synchronized long lastModified() {
		return _lastModified;
	}

	/**
	 * Writes the definitions to the given file.
	 * @param  file  output file
	 * @throws  IOException  on write error
	 */
	public synchronized void save( File file ) throws IOException {
		Document doc = null;
		try {
			// Any failure while building the DOM, unchecked ones included, is reported as
			// IOException.
			doc = getDocument();
		} catch ( Exception e ) {
			throw new IOException( e );
		}
		OutputStreamByFile os = new OutputStreamByFile( file );
		try {
			XMLWriter writer = new XMLWriter( os );
			writer.setIndent( true );
			writer.write( doc );
		} finally {
			// The stream is closed even when writing fails.
			os.close();
		}
	}
}
