/*
 * Reads and writes a properties file that stores the chosen language and country, using a given
 * encoding that defaults to UTF-8. The constructors that take only a file, or a file and an
 * encoding, load it at once, which sets the location entry from the file's language key. store
 * builds the properties through getConfigProperties, which subclasses extend, and writes them back
 * to the same file.
 */
package com.pelvonia.asteria.gui.foundation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Properties;

public abstract class FileLocaleController extends LocaleController 
{
	public static final String KEY_LANGUAGE = "language";
	public static final String KEY_COUNTRY  = "country";

	protected String _encoding;
	protected File _configFile;

	public FileLocaleController( File file ) throws IOException {
		this( file, ApplicationLocaleController.ENCODING );
	}

	public FileLocaleController( File file, String encoding ) throws IOException {
		_configFile = file;
		_encoding = encoding;
		// Calls the overridable load before any subclass constructor body has run.
		load( file );
	}

	// new instance
	protected FileLocaleController( LocationEntry entry, File file ) {
		setLocationEntry(entry);
		_configFile = file;
		_encoding = ApplicationLocaleController.ENCODING;
	}

	public String getEncoding() {
		return _encoding;
	}

	public File getConfigFile() {
		return _configFile;
	}

	public void store() throws IOException {
		Properties p = getConfigProperties();
		save( _configFile, p );
	}

	/**
	 * Entries come from Location.getEntry, so a missing or unknown language key yields the
	 * configured default entry.
	 */
	protected Properties load( File file ) throws IOException {

		Properties p = new Properties();
		InputStreamReader reader = null;
		try {
			reader = new InputStreamReader( new FileInputStream(file), getEncoding() );
			p.load( reader );
		}
		finally {
			// the entry is set even when reading fails (falls back to the default)
			setLocationEntry( Location.getLocation().getEntry( p.getProperty( KEY_LANGUAGE ) ) );
			if ( reader != null ) reader.close();
		}
		return p;
	}

	public Properties getProperties() throws IOException {
		// Re-reads the file and, as a side effect, resets the location entry from it.
		return load(_configFile);
	}

	protected Properties getConfigProperties() {

		Properties p = new Properties();
		LocationEntry entry = getLocationEntry();
		p.setProperty( KEY_LANGUAGE, entry.getLanguage() );
		String v = entry.getCountry();
		// An empty country is written as the placeholder -, which Location also reads as meaning
		// no country.
		if ( v == null || v.isEmpty() ) {
			v = Location.NULL_VALUE;
		}
		p.setProperty( KEY_COUNTRY,  v  );
		return p;
	}

	protected void save( File file, Properties p ) throws IOException {

		OutputStreamWriter writer = null;
		try {
			writer = new OutputStreamWriter( new FileOutputStream( file ), getEncoding() );
			p.store( writer, "This is  Location configuration file" );
		}
		finally {
			if ( writer != null ) writer.close();
		}
	}
}
