/*
 * Loads the list of supported languages from a parameters.properties resource next to this class,
 * and answers which entry fits a given locale or language code. getLocation parses the languages
 * key into LocationEntry objects and marks the one whose language equals language.default. It then
 * sorts the entries so the default comes first and caches the result behind a weak reference,
 * which is rebuilt after garbage collection. Lookups scan the sorted list in order and fall back
 * to the default entry when nothing matches.
 */
package com.pelvonia.asteria.gui.foundation;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class Location
{
	private static final String RESOURCE_PATH = "parameters.properties";

	public static final String KEY_LANGUAGES	 			= "languages";
	public static final String KEY_LANGUAGE_DEFAULT			= "language.default";
	public static final String NULL_VALUE					= "-";
	public static final String SYSTEM_DEFAULT_LANGUAGE 		= "en";
	public static final String LANGUAGES_SEPARATOR			= ",";
	public static final String LANGUAGE_PART_SEPARATOR		= ":";


	private List<LocationEntry> _entries = new ArrayList<LocationEntry>();

	private static WeakReference<Location> _locationRef = null;

	/**
	 * Synchronized so that only one thread rebuilds the list at a time; later callers reuse the
	 * cached instance while it is still reachable.
	 */
	public static synchronized Location getLocation()
	{
		Location loc = null;
		if ( _locationRef != null ) {
			loc = _locationRef.get();
			if ( loc != null ) return loc;
			_locationRef = null;
		}
		InputStream is = null;
		Properties props = new Properties();
		try {
			is = Location.class.getResourceAsStream( RESOURCE_PATH );
			props.load( is );
		}
		catch( IOException e ) {
			e.printStackTrace();
		}
		finally {
			if ( is != null ) {
				try { is.close(); } catch( IOException e ) {}
			}
		}

		String defLang = props.getProperty( KEY_LANGUAGE_DEFAULT, SYSTEM_DEFAULT_LANGUAGE );
		// Without a languages key, three entries are used, ja, en and zh_CN, each with its own
		// name as the file identifier.
		String langs = props.getProperty( KEY_LANGUAGES, "ja:ja,en:en,zh_CN:zh_CN" );
		String ret[] = langs.split( LANGUAGES_SEPARATOR );
		List<LocationEntry> entries = new ArrayList<LocationEntry>();
		// each entry: language:identifier[:country[:pattern[:display name]]]
		for ( String lang : ret )
		{
			// For example, ja:ja:JP:ja.*:Japanese gives language ja, identifier ja, country JP,
			// pattern ja.* and display name Japanese. A part without a colon is skipped, and - as
			// the country means no country.
			String ent[] = lang.split( LANGUAGE_PART_SEPARATOR );
			if ( ent.length > 1 )
			{
				LocationEntry le = null;
				String country = null;
				country = ent.length > 2 && !NULL_VALUE.equals( ent[2] ) ? ent[2] : null;
				if ( ent.length > 4 )
				{
					le = new LocationEntry( ent[0], country, ent[1], ent[4] );
				}
				else
				{
					le = new LocationEntry( ent[0], country, ent[1] );
				}
				if ( ent.length > 3 ) {
					le.setPattern( ent[3] );
				}
				if ( defLang.equals( ent[0] ) ) {
					le.setDefault( true );
				}
				entries.add( le );
			}
		}
		// Sorting by compareTo puts the default entry first and orders the rest alphabetically by
		// language code.
		Collections.sort( entries );

		loc = new Location( entries );
		_locationRef = new WeakReference<Location>( loc );
		return loc;
	}


	private Location( List<LocationEntry> entries ) {
		_entries = entries;
	}

	public int getEntriesCount() {
		return _entries.size();
	}

	public LocationEntry getEntry( int i ) {
		return _entries.get(i);
	}

	/**
	 * Compares the exact language code only, not patterns; an unknown or null language returns the
	 * default entry.
	 */
	public LocationEntry getEntry( String language ) {
		int len = _entries.size();
		for ( int i = 0; i < len; i++ )
		{
			LocationEntry e = _entries.get(i);
			if ( e.getLanguage().equals( language ) ) {
				return e;
			}
		}
		return getDefault();
	}

	public String[] getLanguages() {
		int len = _entries.size();
		String ret[] = new String[len];
		for ( int i = 0; i < len; i++ ) {
			ret[i] = _entries.get(i).getLanguage();
		}
		return ret;
	}

	public boolean isSupported( Locale locale ) {
		for ( LocationEntry ent : _entries ) {
			if ( ent.match( locale ) ) return true;
		}
		return false;
	}

	public boolean isSupported( String lang ) {
		for ( LocationEntry ent : _entries ) {
			if ( ent.match( lang ) ) return true;
		}
		return false;
	}

	public String getDefaultLanguage() {
		return getDefault().getLanguage();
	}

	/**
	 * When no entry is marked default, the first entry is used; an empty list makes get(0) throw
	 * IndexOutOfBoundsException.
	 */
	public LocationEntry getDefault() {
		int len = _entries.size();
		for ( int i = 0; i < len; i++ ) {
			LocationEntry ent = _entries.get(i);
			if ( ent.isDefault() ) return ent;
		}
		return _entries.get(0);
	}

	/**
	 * Returns the first matching entry in sorted order, so a matching default entry wins over any
	 * other match.
	 */
	public LocationEntry getResolvedEntry( Locale locale ) {
		for ( LocationEntry ent : _entries ) {
			if ( ent.match( locale ) ) return ent;
		}

		return getDefault();
	}

	public Locale getResolvedLocale( Locale locale ) {
		return getResolvedEntry( locale ).getLocale();
	}

	public String getLanguageFileSuffix( Locale locale ) {
		for ( LocationEntry ent : _entries ) {
			if ( ent.match( locale ) ) return ent.getSuffix();
		}
		return getDefault().getSuffix();
	}

	public String getLanguageFileSuffix( String lang ) {
		for ( LocationEntry ent : _entries ) {
			if ( ent.match( lang ) ) return ent.getSuffix();
		}
		return getDefault().getSuffix();
	}

	@Override
	public String toString() {

		StringBuilder buf = new StringBuilder( 91 );
		for ( int i = 0; i < _entries.size(); i++ ) {
			if ( buf.length() > 1 ) {
				buf.append('\n');
			}
			buf.append( _entries.get(i) );
		}
		return buf.append(']').toString();
	}

}
