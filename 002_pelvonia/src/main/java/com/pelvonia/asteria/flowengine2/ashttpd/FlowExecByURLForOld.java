/*
 * Serves URL-triggered flows for a configured set of users. During init it reads a
 * semicolon-separated user list from the servlet context parameter SUPPORT_USERS. Each URL lookup
 * then tries the trigger manager once per listed user and returns the first trigger found.
 */
package com.pelvonia.asteria.flowengine2.ashttpd;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerManager;
import com.pelvonia.asteria.flowengine2.trigger2.URLTrigger;
import com.pelvonia.asteria.net.http.HttpContext;

import java.util.StringTokenizer;

import javax.servlet.ServletException;

/**
 * Overrides only init and the trigger lookup; request handling itself is inherited.
 */
public class FlowExecByURLForOld extends FlowExecByURL 
{
	private static final long serialVersionUID = 8580875334046096360L;

	/**
	 * Servlet context init parameter holding user names separated by ';'.
	 */
	public static final String PARAM_SUPPORTUSERS = "SUPPORT_USERS";

	@Override
	public void init() throws ServletException {
		// Superclass init runs first, so its setup is complete before the user list is read.
		super.init();
		HttpContext context = (HttpContext)getServletContext();
		// Stays null when the parameter is absent, which disables every lookup below.
		_username = context.getInitParameter(PARAM_SUPPORTUSERS);
	}

	protected Trigger getTriggerByURL(String url) {
		// No user list configured means no URL can match any trigger.
		if( _username == null || _username.length() == 0 )
			return null;
		else
		{	
			TriggerManager	tm = 	FlowEngine.getTriggerManager();
			// StringTokenizer drops empty tokens, so "a;;b" tries only "a" and then "b".
			StringTokenizer	st =	new StringTokenizer(_username, ";");
			while( st.hasMoreTokens() == true )
			{
				String	user = st.nextToken();
				// Each key pairs one user with the full URL; users are tried in list order and the
				// first match wins.
				Trigger ret = tm.getTrigger("url", new URLTrigger.Key(user, url) );
				if( ret != null )
					return ret;
			}
		}
		return null;
	}
}
