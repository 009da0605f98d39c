/*
 * Picks and keeps the application's language setting. getController chooses a locale from an
 * environment variable or a system property named ext.app.user.language, or otherwise from the
 * application config file. It caches the result behind a weak reference, so the controller is
 * rebuilt once it has been garbage collected. On top of the file handling inherited from
 * FileLocaleController, it keeps a setup condition: load reads it from the file and
 * getConfigProperties writes it back on store, as either "complete" or "update". setLocale sets
 * the condition to update and saves the file whenever the language changes.
 */
package com.pelvonia.asteria.gui.foundation;

import com.pelvonia.asteria.gui.util.ClientPathManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Properties;

public class ApplicationLocaleController extends FileLocaleController 
{
	private static WeakReference<ApplicationLocaleController> _controllerRef = null;

	public static final String ENCODING				= "utf-8";
	public static final String KEY_SETUP_CONDITION	= "language.setup.condition";
	public static final String VALUE_COMPLETE		= "complete";
	public static final String VALUE_UPDATE			= "update";
	public static final int CONDITION_COMPLETE		= 1;
	public static final int CONDITION_UPDATE		= 0;

	public static final String SYSTEM_PROPERTY_APPLANGUAGE	= "ext.app.user.language";

	// no initializer: load() may set it while the super constructor runs
	private int _setupCondition;

	public static ApplicationLocaleController getController() {
		return getController( false );
	}

	/**
	 * Returns the cached controller unless create is true or the weak reference has been cleared;
	 * otherwise it builds a new controller and caches it. The environment variable takes
	 * precedence over the system property. A value such as ja_JP is split at the first underscore
	 * into language ja and country JP. That locale becomes the JVM default locale, and it is
	 * mapped to a configured entry with the setup condition set to complete.
	 */
	public static ApplicationLocaleController getController( boolean create ) {
		ApplicationLocaleController ctl = null;
		if ( _controllerRef != null && !create ) {
			ctl = _controllerRef.get();
			if ( ctl != null ) return ctl;
		}

		_controllerRef = null;

		String language = System.getenv(SYSTEM_PROPERTY_APPLANGUAGE);

		if( language == null ){
			// get properties
			language = System.getProperty( SYSTEM_PROPERTY_APPLANGUAGE, null );
		}
		File file = ClientPathManager.getApplicationConfigFile();
		if ( language != null ){
			String lang = language;
			String country = null;
			int idx = lang.indexOf( '_' );
			if ( idx != -1 ) {
				country = lang.substring( idx + 1 );
				lang = lang.substring( 0, idx );
			}
			Locale locale = country==null ? new Locale(lang) : new Locale(lang,country);
			Locale.setDefault(locale);
			ctl = new ApplicationLocaleController( Location.getLocation().getResolvedEntry(locale), file, CONDITION_COMPLETE );
		}
		else{
			try {
				ctl = new ApplicationLocaleController(file);
			}
			catch( IOException e ) {
				// A config file that is missing or can't be read falls back to the configured
				// default entry, marked complete.
				ctl = new ApplicationLocaleController( Location.getLocation().getDefault(), file, CONDITION_COMPLETE );
			}
		}
		_controllerRef = new WeakReference<ApplicationLocaleController>(ctl);
		return ctl;
	}

	// from file (always UTF-8)
	public ApplicationLocaleController( File file ) throws IOException {
		super( file, ENCODING );
	}

	// new instance
	public ApplicationLocaleController( LocationEntry entry, File file ) {
		this( entry, file, CONDITION_COMPLETE );
	}

	// new instance
	public ApplicationLocaleController( LocationEntry entry, File file, int condition ) {
		super( entry, file );
		_encoding = ENCODING;
		_setupCondition = condition;
	}

	/**
	 * Does nothing when only the country differs. A new language sets the setup condition to
	 * update and rewrites the config file immediately.
	 */
	public void setLocale( LocationEntry entry ) throws IOException {
		LocationEntry le = getLocationEntry();
		if ( !le.getLanguage().equals( entry.getLanguage() ) ) {
			setSetupCondition( CONDITION_UPDATE );
			setLocationEntry(entry);
			store();
		}
	}

	public int getSetupCondition() {
		return _setupCondition;
	}
	public void setSetupCondition( int condition ) {
		_setupCondition = condition;
	}

	@Override
	protected Properties load( File file ) throws IOException {

		Properties p = super.load(file);
		// Only the exact value complete sets the condition. Any other value, or no value, leaves
		// the field at its default of 0, which is CONDITION_UPDATE.
		if ( VALUE_COMPLETE.equals( p.getProperty( KEY_SETUP_CONDITION ) ) ) {
			_setupCondition = CONDITION_COMPLETE;
		}
		return p;
	}

	@Override
	protected Properties getConfigProperties() {

		Properties p = super.getConfigProperties();
		// Any condition other than CONDITION_COMPLETE is written as update.
		p.setProperty( KEY_SETUP_CONDITION, _setupCondition==CONDITION_COMPLETE ? VALUE_COMPLETE : VALUE_UPDATE );
		return p;
	}
}
