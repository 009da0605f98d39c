/*
 * Backs the flow status pages with one action per sub-tab; each action stores its secondMenu key
 * and names a template. Most actions ask the monitor whether the flow service is running. The
 * status, statistics and server views also need an enterprise license, and they ask whether
 * checkpoints are enabled and available before requesting data. When a precondition fails, flags
 * such as noExecute, noEnabled, noAvailable and noDisplayMessage are stored for the template
 * instead of calling the data API. Some error codes in a failed data response also set
 * noDisplayMessage.
 */
package com.pelvonia.asteria.mc2.controller;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.util.logic.ConnectionUtil;
import com.pelvonia.asteria.mc2.McException;
import com.pelvonia.asteria.mc2.net.ApiGet;
import com.pelvonia.asteria.mc2.net.ApiResponse;
import com.pelvonia.asteria.mc2.servlet.ControllerBase;
import com.pelvonia.asteria.mc2.servlet.NotLoginException;
import com.pelvonia.asteria.monitor.Control;

import java.util.ArrayList;
import java.util.List;

public class FlowStatusController extends ControllerBase
{
	/**
	 * Set when checkpoints are enabled but the API reports them unavailable.
	 */
	public static final String KEY_NO_AVAILABLE = "noAvailable";
	/**
	 * Set when the API reports that checkpoints are not enabled.
	 */
	public static final String KEY_NO_ENABLED = "noEnabled";


	public FlowStatusController()
	{
		store( "topMenu", TopMenu.status );
		store( "firstMenu", StatusMenu.flow );
	}

	//
	// private method
	//

	private boolean isRunning()
	{
		// status 2 means the flow service is running
		int status = Control.status( "FlowService" );
		// A false result always leaves noExecute stored, so the template receives it alongside the
		// caller's own flags.
		if ( status != 2 )
		{
			store( KEY_NO_EXECUTE, true );
			return false;
		}
		return true;
	}

	//
	// action method
	//

	public void request() throws McException
	{
		store( "secondMenu", FlowStatusMenu.request );

		if ( isRunning() )
		{
			ApiGet get = new ApiGet( "/flowapi/request/list" );
			ApiResponse response = callApi( get, "/status/flow/request.vm" );
			// A failed response with code 5101 hides the error message; any other code, or no
			// code, leaves it shown.
			if ( !response.isSuccess() && response.getData().getNumber( "code", 0 ).intValue() == 5101 )
				store( KEY_NO_DISPLAY_MESSAGE, true );
		}
		else
		{
			store( "noDisplayMessage", true );
			render( "/status/flow/request.vm" );
		}
	}

	public void status() throws McException
	{
		store( "secondMenu", FlowStatusMenu.status );
		// Every branch below, including a failed license check, uses this template; only the
		// stored flags differ.
		render( "/status/flow/status.vm" );
		if ( checkLicense( "plan-enterprise" ) )
		{
			if ( isRunning() )
			{
				// Enabled is tested first, so a disabled checkpoint reports noEnabled and the
				// availability call is skipped.
				if ( !isCheckpointEnabled() )
				{
					store( KEY_NO_ENABLED, true );
					store( KEY_NO_DISPLAY_MESSAGE, true );
					store( KEY_SUCCESS, true );
				}
				else if ( !isCheckpointAvailable() )
				{
					store( KEY_NO_AVAILABLE, true );
					store( KEY_NO_DISPLAY_MESSAGE, true );
					store( KEY_SUCCESS, true );
				}
				else
				{
					ApiGet get = new ApiGet( "/flowapi/checkpoint/dates" );
					ApiResponse response = callApi( get, "/status/flow/status.vm" );
					// Dates are stored only for a successful response, and createDateList reads a
					// dates array from its data.
					if ( response.isSuccess() )
						store( "dates", createDateList( response.getData() ) );
					if ( !response.isSuccess() && response.getData().getNumber( "code", 0 ).intValue() == 5101 )
						store( "noDisplayMessage", true );
				}
			}
			else
				store( KEY_NO_DISPLAY_MESSAGE, true );
		}
	}

	public void statistics() throws McException
	{
		store( "secondMenu", FlowStatusMenu.statistics );
		render( "/status/flow/statistics.vm" );
		if ( checkLicense( "plan-enterprise" ) )
		{
			if ( isRunning() )
			{
				if ( !isCheckpointEnabled() )
				{
					store( KEY_NO_ENABLED, true );
					store( KEY_NO_DISPLAY_MESSAGE, true );
					store( KEY_SUCCESS, true );
				}
				else if ( !isCheckpointAvailable() )
				{
					store( KEY_NO_AVAILABLE, true );
					store( KEY_NO_DISPLAY_MESSAGE, true );
					store( KEY_SUCCESS, true );
				}
				else
				{
					ApiGet get = new ApiGet( "/flowapi/checkpoint/dates" );
					ApiResponse response = callApi( get, "/status/flow/statistics.vm" );
					if ( response.isSuccess() )
						store( "dates", createDateList( response.getData() ) );
					if ( !response.isSuccess() && response.getData().getNumber( "code", 0 ).intValue() == 5101 )
						store( "noDisplayMessage", true );
				}
			}
			else
				store( KEY_NO_DISPLAY_MESSAGE, true );
		}
	}

	private boolean isCheckpointAvailable() throws McException
	{
		ApiGet get = new ApiGet( "/flowapi/checkpoint/isAvailable" );
		// Calls the API directly instead of through callApi, so a logout request becomes
		// NotLoginException here, and a missing data map or missing available flag counts as
		// unavailable.
		ApiResponse response = get.execute( getRequestInfo(), getSessionId(), getLocale() );
		if ( response.isNecesaryLogout() )
			throw new NotLoginException();
		DataMap dataMap = response.getData();
		if( dataMap == null )
			return false;		
		return dataMap.getBoolean( "available" )==null? false:dataMap.getBoolean( "available" );
	}

	private boolean isCheckpointEnabled() throws McException
	{
		ApiGet get = new ApiGet( "/flowapi/checkpoint/isEnabled" );
		ApiResponse response = get.execute( getRequestInfo(), getSessionId(), getLocale() );
		if ( response.isNecesaryLogout() )
			throw new NotLoginException();
		DataMap dataMap = response.getData();
		if( dataMap == null )
			return false;
		return dataMap.getBoolean( "enabled" )==null? false:dataMap.getBoolean( "enabled" );
	}
	
	/**
	 * Inserting each date at index 0 reverses the API order: d1, d2, d3 come out as d3, d2, d1.
	 */
	private List<String> createDateList( DataMap data )
	{
		List<String> dateList = new ArrayList<String>();

		for ( DataMap date : data.getDataMapArray( "dates" ).getList() )
		{
			dateList.add( 0, date.getString( "date" ) );
		}

		return dateList;
	}

	public void context() throws McException
	{
		store( "secondMenu", FlowStatusMenu.context );

		if ( isRunning() )
		{
			ApiGet get = new ApiGet( "/flow/context/list" );
			ApiResponse response = callApi( get, "/status/flow/context.vm" );
			// Here code 5106 hides the error message. A missing code reads as 0.
			if ( !response.isSuccess() && response.getData().getNumber( "code", 0 ).intValue() == 5106 )
				store( KEY_NO_DISPLAY_MESSAGE, true );
		}
		else
		{
			store( "noDisplayMessage", true );
			render( "/status/flow/context.vm" );
		}
	}

	public void server() throws McException
	{
		store( "secondMenu", FlowStatusMenu.server );
		render( "/status/flow/server.vm" );

		if ( checkLicense( "plan-enterprise" ) )
		{
			if ( isRunning() )
			{
				// Unlike the status page, a disabled checkpoint does not block the server list;
				// only an enabled but unavailable checkpoint stops here, and the early return
				// skips the API call.
				if ( isCheckpointEnabled() && !isCheckpointAvailable() )
				{
					store( KEY_NO_AVAILABLE, true );
					store( KEY_NO_DISPLAY_MESSAGE, true );
					store( KEY_SUCCESS, true );
					return;
				}
				ApiGet get = new ApiGet( "/flow/server/list" );
				ApiResponse response = callApi( get, "/status/flow/server.vm" );
				// Code 5106 is checked here, as on the context page, rather than the 5101 used by
				// the checkpoint views.
				if ( !response.isSuccess() && response.getData().getNumber( "code", 0 ).intValue() == 5106 )
					store( KEY_NO_DISPLAY_MESSAGE, true );
			}
			else
				store( KEY_NO_DISPLAY_MESSAGE, true );
		}
	}

	/**
	 * No running or license check is made; the page gets only the success flag.
	 */
	public void graph()
	{
		store( "secondMenu", FlowStatusMenu.graph );
		store( KEY_SUCCESS, true );
		render( "/status/flow/graph.vm" );
	}

	public void flow() throws McException
	{
		store( "secondMenu", FlowStatusMenu.flow );

		if ( isRunning() )
		{
			ApiGet get = new ApiGet( "/flowapi/project/list" );
			ApiResponse response = callApi( get, "/status/flow/flow.vm" );
			if ( !response.isSuccess() && response.getData().getNumber( "code", 0 ).intValue() == 5101 )
				store( KEY_NO_DISPLAY_MESSAGE, true );
		}
		else
		{
			store( "noDisplayMessage", true );
			render( "/status/flow/flow.vm" );
		}
	}

	public void metrics() throws McException
	{
		store( "secondMenu", FlowStatusMenu.metrics );
		store( KEY_SUCCESS, true );
		render( "/status/flow/metrics.vm" );

		// Metrics needs the standard plan rather than enterprise, and a failed license check sets
		// noDisplayMessage.
		if ( checkLicense( "plan-standard" ) )
		{
			if ( isRunning() )
			{
				try
				{
					ConnectionManager cm = ConnectionUtil.getSystemConnectionManager();
					// The connection is only requested to see whether it can be obtained.
					cm.getConnection( "RDBConnection", "warp_metrics" );
				}
				catch ( ResourceNotFoundException | ConnectionException e )
				{
					// A missing resource or a connection failure is reported to the template as
					// connectionFailed rather than thrown.
					store( "connectionFailed", true );
				}
			}
			else
				store( KEY_NO_DISPLAY_MESSAGE, true );
		}
		else
			store( KEY_NO_DISPLAY_MESSAGE, true );
	}
}
