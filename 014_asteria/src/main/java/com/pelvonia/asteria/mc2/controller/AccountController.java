/*
 * Builds the account tools page, which lets the user drill down through a tree of domains. index
 * renders the page with only a no-permission flag unless the session is at the root domain with an
 * admin or operator role. Otherwise it fetches the domain list from the API and throws
 * NotLoginException if the response asks for logout. On success it turns the requested domain path
 * into one Domain entry per tree level for the template.
 */
package com.pelvonia.asteria.mc2.controller;

import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc2.McException;
import com.pelvonia.asteria.mc2.net.ApiCallException;
import com.pelvonia.asteria.mc2.net.ApiGet;
import com.pelvonia.asteria.mc2.net.ApiResponse;
import com.pelvonia.asteria.mc2.servlet.ControllerBase;
import com.pelvonia.asteria.mc2.servlet.NotLoginException;
import com.pelvonia.asteria.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Responsible for the account.
 */
public class AccountController extends ControllerBase
{
	/**
	 * Creates an instance of this class.
	 */
	public AccountController()
	{
		store( "topMenu", TopMenu.tools );
		store( "firstMenu", ToolsMenu.account );
	}

	/**
	 * Displays the account.
	 * 
	 * @throws McException If an error occurs.
	 * 
	 */
	public void index() throws McException
	{
		if ( !canDisplay() )
		{
			store( KEY_NO_PERMISSION, true );
			store( KEY_SUCCESS, true );
			render( "/tools/account/index.vm" );
		}
		else
		{
			store( KEY_LICENSE_ABOVE_STANDARD, hasLicenseAboveStandard() );
			store( KEY_LICENSE_ABOVE_COREPLUS, hasLicenseAboveCoreplus() );
			
			// Defaults to the root, which selects only the top level of the tree.
			String domain = getParamString( "domain", "/" );
			store( "domain", domain );

			String user = getParamString( "user" );
			if ( !StringUtil.isEmpty( user ) )
				store( "user", user );
			
			ApiResponse response = callDomainListApi();
			if ( response.isNecesaryLogout() )
				throw new NotLoginException();
			storeDomainData( response, domain );
			
			render( "/tools/account/index.vm" );
		}
	}

	//
	// private method
	//

	private boolean canDisplay()
	{
		if ( getDomain().equals( "/" ) && ( getRole().isAdmin() || getRole().isOperator() ) )
			return true;
		else
			return false;
	}

	/**
	 * Splitting /a/b gives an empty string, a and b, and the empty head is replaced by /, giving
	 * /, a, b; / alone splits into no elements, so the list becomes just /.
	 */
	private List<String> parseDomain( String domain )
	{
		String[] domainNames = domain.split( "/" );
		List<String> list = new ArrayList<String>();
		list.addAll( Arrays.asList( domainNames ) );
		if ( list.size() == 0 )
			list.add( "/" );
		else
			list.set( 0, "/" );
		return list;
	}

	private ApiResponse callDomainListApi() throws ApiCallException
	{
		ApiGet get = new ApiGet( "/account/domain/list" );
		ApiResponse response = get.execute( getRequestInfo(), getSessionId(), getLocale() );
		return response;
	}

	private void storeDomainData( ApiResponse response, String domain )
	{
		if ( response.isSuccess() )
		{
			List<String> domainNameList = parseDomain( domain );
			List<Domain> domainList = new ArrayList<Domain>();
			
			createDomainList( domainList, response.getData().getDataMap( "domain" ), domainNameList, "" );
			store( "domainList", domainList );
			store( "success", true );
		}
		else
		{
			// On failure the raw response data is handed to the template in place of the domain
			// list.
			store( KEY_DATA, response.getData() );
			store( "success", false );
		}
	}

	/**
	 * Removes the head of domainNameList as this level's selection, so the recursive call sees the
	 * next name. Every key at this level becomes a name, but recursion follows only the key whose
	 * last segment equals the selection and whose map is non-empty. With /, a the first level
	 * selects / and the second selects a; a third level would get a null selection because the
	 * list is then empty.
	 */
	private void createDomainList( List<Domain> domainList, DataMap dataMap, List<String> domainNameList, String parentPath )
	{
		String selectedDomain = domainNameList.size() > 0 ? domainNameList.remove( 0 ) : null;
		
		Domain domain = new Domain();
		domain.setPath( parentPath );
		domain.setSelectedName( selectedDomain );
		domainList.add( domain );

		for ( String domainPath : dataMap.sortedKeyArray() )
		{
			String domainName = getDomainName( domainPath );
			domain.addName( domainName );
			if ( domainName.equals( selectedDomain ) )
			{
				DataMap subDomainDataMap = dataMap.getDataMap( domainPath );
				if ( subDomainDataMap.size() > 0 )
					createDomainList( domainList, subDomainDataMap, domainNameList, getParentPath( domainPath ) );
			}
		}
	}

	private String getDomainName( String domainPath )
	{
		if ( domainPath.equals( "/" ) )
			return domainPath;
		// Keeps the text after the last slash, so /a/b gives b.
		return domainPath.substring( domainPath.lastIndexOf( "/" ) + 1, domainPath.length() );
	}

	private String getParentPath( String domainPath )
	{
		if ( domainPath.equals( "/" ) )
			return domainPath;
		// The result becomes the path of the next level's Domain: /a gives /a/, while / stays /.
		return domainPath + "/";
	}

	//
	// internal class
	//

	/**
	 * One level of the domain tree: the names at a path and the selected one.
	 */
	public class Domain
	{
		private String _path;
		private List<String> _nameList = new ArrayList<String>();
		private String _selectedName;

		/**
		 * Gets the path.
		 * 
		 * @return The path.
		 */
		public String getPath()
		{
			return _path;
		}

		/**
		 * Sets the path.
		 * 
		 * @param path The path.
		 */
		public void setPath( String path )
		{
			_path = path;
		}

		/**
		 * Gets the name list.
		 * 
		 * @return The name list.
		 */
		public List<String> getNameList()
		{
			return _nameList;
		}

		/**
		 * Adds the name.
		 * 
		 * @param name The name.
		 */
		public void addName( String name )
		{
			_nameList.add( name );
		}

		/**
		 * Gets the selected name. 
		 * 
		 * @return The selected name.
		 */
		public String getSelectedName()
		{
			return _selectedName;
		}

		/**
		 * Sets the selected name.
		 * 
		 * @param name The selected name.
		 */
		public void setSelectedName( String name )
		{
			_selectedName = name;
		}
	}
}
