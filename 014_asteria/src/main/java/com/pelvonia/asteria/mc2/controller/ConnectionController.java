/*
 * Renders the connection settings page for the type named by the type parameter, defaulting to
 * rdb. The nine built-in types each use their own template. Any other type shares other.vm; its
 * form metadata is fetched, registered as page info with a title, and passed to the template as
 * JSON. Connection type lists and form metadata are cached per locale string in static maps shared
 * by all instances. The connection list is requested only when the license check for the type
 * returns true, and admins and operators ask for every user's connections.
 */
package com.pelvonia.asteria.mc2.controller;

import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.writer.JSONWriter;
import com.pelvonia.asteria.mc2.McException;
import com.pelvonia.asteria.mc2.net.ApiGet;
import com.pelvonia.asteria.mc2.net.ApiResponse;
import com.pelvonia.asteria.mc2.servlet.ControllerBase;
import com.pelvonia.asteria.mc2.servlet.PageInfoFactory;
import com.pelvonia.asteria.mc2.servlet.UiResourceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Responsible for the connection.
 */
public class ConnectionController extends ControllerBase
{
	private static final String TYPE_RDB = "rdb";
	private static final String TYPE_HTTP = "http";
	private static final String TYPE_FTP = "ftp";
	private static final String TYPE_SMTP = "smtp";
	private static final String TYPE_POP3 = "pop3";
	private static final String TYPE_IMAP4 = "imap4";
	private static final String TYPE_QUEUE = "queue";
	private static final String TYPE_JNDI = "jndi";
	private static final String TYPE_GENERIC = "generic";

	/**
	 * Maps a locale string to its type list; entries are only added, never removed, so each
	 * locale's list is fetched once for the life of the class.
	 */
	private static Map<String, DataMap> _connectionTypesCache = Collections.synchronizedMap( new HashMap<String, DataMap>() );
	/**
	 * Locale string, then connection type, to that type's form metadata.
	 */
	private static Map<String, Map<String, DataMap>> _connectionFormCache = Collections.synchronizedMap( new HashMap<String, Map<String, DataMap>>() );

	private static final Set<String> DEFAULT_TYPE_SET = Stream.of( TYPE_RDB, TYPE_HTTP, TYPE_FTP,
			TYPE_SMTP, TYPE_POP3, TYPE_IMAP4, TYPE_QUEUE, TYPE_JNDI, TYPE_GENERIC ).collect( Collectors.toSet() );

	/**
	 * Creates an instance of this class.
	 */
	public ConnectionController()
	{
		store( "topMenu", TopMenu.settings );
		store( "firstMenu", SettingsMenu.connection );
	}

	/**
	 * Displays the connection.
	 * 
	 * @throws McException If an error occurs.
	 */
	public void index() throws McException
	{
		final String type = getParamString( "type", TYPE_RDB );
		store( "secondMenu", type );

		Locale locale = getLocale();
		String strLocale = locale.toString();
		store( "connectionTypes", getConnectionTypes( strLocale ) );

		String templatePath = null;
		// The template choice hinges on this set: rdb gives rdb.vm, while an unlisted type falls
		// to other.vm and needs its form metadata.
		if ( DEFAULT_TYPE_SET.contains( type ) )
			templatePath = "/settings/connection/" + type + ".vm";
		else
		{
			templatePath = "/settings/connection/other.vm";
			DataMap formMetadata = getFormMetadata( type, strLocale );
			PageInfoFactory.registerPageInfo( templatePath, null,
					"connection_" + getId( type ) + "_top",
					getOtherConnectionPageTitle( formMetadata.getString( "displayName" ), locale ) );
			JSONWriter writer = new JSONWriter();
			writer.write( formMetadata );
			String formMetadataJson = writer.toString();
			store( "formMetadata", formMetadataJson );
		}

		if ( hasConnectionLicense( type ) )
		{
			ApiGet get = new ApiGet( "/connection/list" );
			get.addParameter( "type", type );
			if ( getRole().isAdmin() || getRole().isOperator() )
				get.addParameter( "showAllUsers", true );

			callApi( get, templatePath );
		}
		else
			renderNoLicense( templatePath );
	}

	//
	// private method
	//

	private DataMap getFormMetadata( String type, String lang ) throws McException
	{
		Map<String, DataMap> formMap = _connectionFormCache.get( lang );
		if ( formMap != null )
		{
			DataMap form = formMap.get( type );
			if ( form != null )
				return form;
		}
		else
		{
			// A locale seen for the first time gets its inner map before the API call, so the form
			// fetched below is cached under it.
			formMap = Collections.synchronizedMap( new HashMap<String, DataMap>() );
			_connectionFormCache.put( lang, formMap );
		}

		ApiGet get = new ApiGet( "/connection/form" );
		get.addParameter( "type", type );
		get.addParameter( "lang", lang );

		ApiResponse response = callApi( get );
		DataMap data = response.getData();
		// The response wraps the form under the type's own key.
		DataMap form = data.getDataMap( type );
		formMap.put( type, form );
		return form;
	}

	private DataMap getConnectionTypes( String lang ) throws McException
	{
		DataMap types = _connectionTypesCache.get( lang );
		if ( types != null )
			return types;

		ApiGet get = new ApiGet( "/connection/type/list" );
		get.addParameter( "lang", lang );
		ApiResponse response = callApi( get );
		types = response.getData();
		_connectionTypesCache.put( lang, types );
		return types;
	}

	private String getOtherConnectionPageTitle( String connectionDisplayName, Locale locale )
	{
		// Display name and localized label are joined with no separator.
		return connectionDisplayName + UiResourceManager.getInstance().getResource(
				locale ).get( "S_MENU_SETTINGS_CONNECTION" );
	}

	private boolean hasConnectionLicense( String type ) throws McException
	{
		ApiGet get = new ApiGet( "/connection/haslicense" );
		get.addParameter( "type", type );
		ApiResponse response = callApi( get );
		DataMap data = response.getData();
		return data.getBoolean( "hasLicense" );
	}

	private String getId( String type )
	{
		String lower = type.toLowerCase();
		// Lowercases the type and keeps what precedes the last occurrence of connection, so
		// MyQueueConnection gives myqueue and the page info key connection_myqueue_top.
		return lower.substring( 0, lower.lastIndexOf( "connection" ) );
	}
}
