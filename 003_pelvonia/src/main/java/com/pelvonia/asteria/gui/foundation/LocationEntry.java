/*
 * Describes one supported language. It holds a Locale, the identifier used for file suffixes and
 * directory names, a display name, a default flag, and an optional regular expression that accepts
 * further language codes. Location builds these entries from its configuration and sorts them with
 * compareTo. LocaleController turns the identifier into file and directory names.
 */
package com.pelvonia.asteria.gui.foundation;

import java.util.Locale;
import java.util.regex.Pattern;

public class LocationEntry implements Comparable<LocationEntry>
{
	private Locale  _locale;
	private String _fileIdentifier;
	private String _display;
	private boolean _isDefault = false;
	private Pattern _pattern = null;


	public LocationEntry( String language, String identifier ) {
		this( language, null, identifier );
	}

	public LocationEntry( String language, String country, String identifier ) {
		this( language, country, identifier, null );
	}

	public LocationEntry( String language, String country, String identifier, String displayName ) {
		_locale = country==null ? new Locale(language) : new Locale(language,country);
		_fileIdentifier = identifier;
		// Without a display name, the locale's language name as rendered in the JVM default locale
		// is used.
		_display = displayName==null ? _locale.getDisplayLanguage() : displayName;
	}

	public void setPattern( String pattern ) {
		_pattern = Pattern.compile( pattern );
	}

	protected void setDefault( boolean flag ) {
		_isDefault = flag;
	}

	public boolean isDefault() {
		return _isDefault;
	}

	public String getLanguage() {
		return _locale.getLanguage();
	}

	/**
	 * Returns an empty string, not null, for an entry built without a country.
	 */
	public String getCountry() {
		return _locale.getCountry();
	}

	public Locale getLocale() {
		return _locale;
	}

	/**
	 * For example, identifier ja gives the suffix .ja.
	 */
	public String getSuffix() {
		return new StringBuilder(1+_fileIdentifier.length())
							.append(LocaleController.SUFFIX_PERIOD)
							.append(_fileIdentifier)
							.toString();
	}

	public String getDirectory() {
		return getFileIdentifier();
	}

	public String getFileIdentifier() {
		return _fileIdentifier;
	}

	/**
	 * For example, language zh with country CN gives zh_CN, while an entry without a country gives
	 * only the language.
	 */
	public String getCode() {
		String country = getCountry();
		if ( country != null && country.isEmpty() ) country = null;
		StringBuilder code = new StringBuilder( country==null ? 2 : 2+1+2);
		code.append(getLanguage());
		if ( country != null ) {
			code.append('_').append(country);
		}
		return code.toString();
	}

	public String getDisplayName() {
		return _display;
	}

	/**
	 * Matches when the locales are equal or share the same language, so en_US matches an en entry;
	 * otherwise the language code is tested against the pattern.
	 */
	public boolean match( Locale locale ) {
		if ( locale == null ) return false;
		if ( _locale.equals( locale ) || _locale.getLanguage().equals( locale.getLanguage() ) ) return true;
		return match( locale.getLanguage() );
	}

	/**
	 * The whole code must match the pattern; an entry without a pattern never matches here.
	 */
	public boolean match( String lang ) {
		if ( lang == null ) return false;
		if ( _pattern == null ) return false;
		return _pattern.matcher( lang ).matches();
	}

	/**
	 * Default entries sort before non-default ones; ties are ordered by language code.
	 */
	@Override
	public int compareTo( LocationEntry entry ) {
		if (  _isDefault && !entry._isDefault ) return -1;
		if ( !_isDefault &&  entry._isDefault ) return  1;
		return _locale.getLanguage().compareTo( entry._locale.getLanguage() );
	}

	@Override
	public String toString() {

		StringBuilder buf = new StringBuilder( 128 );
		buf.append( '{' ).append( _locale )
				.append( ", language:" ).append( getLanguage() )
				.append( ", country:" ).append( getCountry() )
				.append( ", file identifier:" ).append( _fileIdentifier )
				.append( ", display:" ).append( _display )
				.append( ", default:" ).append( _isDefault );
		if ( _pattern != null ) {
			buf.append( ", pattern:" ).append( _pattern );
		}
		buf.append( '}' );
		return buf.toString();
	}
}
