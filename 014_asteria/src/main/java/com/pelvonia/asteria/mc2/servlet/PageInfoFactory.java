/*
 * Maps management-page template paths to title and help ids and builds PageInfo objects from them
 * on request. The static block fills one shared map at class load, and registerPageInfo can add or
 * replace entries later. getPageInfo looks a page up by its exact path string and builds a fresh
 * PageInfo with the caller's locale, so callers never share an instance. A page not in the map
 * gives null, and callers must handle that.
 */
package com.pelvonia.asteria.mc2.servlet;

import java.util.HashMap;
import java.util.Locale;

public class PageInfoFactory {

	/**
	 * Keyed by the exact page path; each value holds titleId, helpId and title in that order, and
	 * getPageInfo reads them by index 0, 1 and 2.
	 */
	private static final HashMap<String, String[]> _pageArgs = new HashMap<String, String[]>();

	static {
		// Several pages may share one title and help id, as the account index and role pages do;
		// only the path key has to be distinct.
		registerPageInfo("/tools/account/index.vm", "S_TITLE_ACCOUNT", "account_top");
		registerPageInfo("/tools/account/role.vm", "S_TITLE_ACCOUNT", "account_top");
		registerPageInfo("/tools/calendar/index.vm", "S_TITLE_CALENDAR", "calendar_top");		
		registerPageInfo("/settings/connection/rdb.vm", "S_TITLE_RDB_CONNECTION", "connection_rdb_top");
		registerPageInfo("/settings/connection/http.vm", "S_TITLE_HTTP_CONNECTION", "connection_http_top");
		registerPageInfo("/settings/connection/ftp.vm", "S_TITLE_FTP_CONNECTION", "connection_ftp_top");
		registerPageInfo("/settings/connection/smtp.vm", "S_TITLE_SMTP_CONNECTION", "connection_smtp_top");
		registerPageInfo("/settings/connection/pop3.vm", "S_TITLE_POP3_CONNECTION", "connection_pop3_top");
		registerPageInfo("/settings/connection/imap4.vm", "S_TITLE_IMAP4_CONNECTION", "connection_imap4_top");
		registerPageInfo("/settings/connection/queue.vm", "S_TITLE_QUEUE_CONNECTION", "connection_queue_top");
		registerPageInfo("/settings/connection/jndi.vm", "S_TITLE_JNDI_CONNECTION", "connection_jndi_top");
		registerPageInfo("/settings/connection/notes.vm", "S_TITLE_NOTES_CONNECTION", "connection_notes_top");
		registerPageInfo("/settings/connection/neocore.vm", "S_TITLE_NEOCORE_CONNECTION", "connection_neocore_top");

		// Registered like the other connection pages, but with the common connection title and
		// help ids.
		registerPageInfo("/settings/connection/generic.vm", "S_TITLE_COMMON_CONNECTION", "connection_common_top");

		// The scheduler page below reuses the MC settings title and help ids, so it shows the same
		// heading and help as mc.vm.
		registerPageInfo("/settings/system/flow/main.vm", "S_TITLE_FLOW_SETTINGS", "flow_settings_top");
		registerPageInfo("/settings/system/ftp.vm", "S_TITLE_FTP_SETTINGS", "ftp_settings_top");
		registerPageInfo("/settings/system/mc.vm", "S_TITLE_MC_SETTINGS", "mc_settings_top");
		registerPageInfo("/settings/system/sftp.vm", "S_TITLE_SFTP_SETTINGS", "sftp_settings_top");
		registerPageInfo("/settings/system/scheduler/main.vm", "S_TITLE_MC_SETTINGS", "mc_settings_top");

		// The flow and checkpoint status pages share some ids; for example, both server.vm pages
		// map to S_TITLE_SERVER_LIST and serverlist_top.
		registerPageInfo("/status/flow/request.vm", "S_TITLE_REQUEST_LIST", "flowrequest_top");
		registerPageInfo("/status/flow/status.vm", "S_TITLE_STATUS_LIST", "flowstatus_top");
		registerPageInfo("/status/flow/statistics.vm", "S_TITLE_CHECKPOINT_STATISTICS", "flowstatistics_top");
		registerPageInfo("/status/flow/context.vm", "S_TITLE_CONTEXT_LIST", "contextlist_top");
		registerPageInfo("/status/flow/server.vm", "S_TITLE_SERVER_LIST", "serverlist_top");
		registerPageInfo("/status/flow/graph.vm", "S_TITLE_GRAPH", "flowgraph_top");
		registerPageInfo("/status/flow/flow.vm", "S_TITLE_FLOW_LIST", "flowlist_top");
		registerPageInfo("/status/flow/metrics.vm", "S_TITLE_FLOW_METRICS", "flowmetrics_top");
		registerPageInfo("/status/checkpoint/status.vm", "S_TITLE_STATUS_LIST", "checkpointstatus_top");
		registerPageInfo("/status/checkpoint/statistics.vm", "S_TITLE_CHECKPOINT_STATISTICS", "checkpointstatistics_top");
		registerPageInfo("/status/checkpoint/server.vm", "S_TITLE_SERVER_LIST", "serverlist_top");
		
		// Lookups compare the path string exactly, so this entry is found only for a path written
		// the same way.
		registerPageInfo("login/index.vm", "S_TITLE_LOGIN", "login_top");
		
		registerPageInfo("/status/log/system/index.vm", "S_TITLE_SYSTEM_LOG", "log_system");
		registerPageInfo("/status/log/application/index.vm", "S_TITLE_APPLICATION_LOG", "log_application");
		registerPageInfo("/settings/log/system.vm", "S_TITLE_SYSTEM_LOG_SETTINGS", "log_setting_system");
		registerPageInfo("/settings/log/purge.vm", "S_TITLE_LOG_PURGE", "log_management");
		registerPageInfo("/settings/log/application.vm", "S_TITLE_APPLICATION_LOG_SETTINGS", "log_setting_application");
		
		registerPageInfo("/tools/maintenance/index.vm", "S_TITLE_MAINTENANCE", "maintenance_top");		
		
		registerPageInfo("/settings/notification.vm", "S_TITLE_NOTIFICATION", "notify_top");
		registerPageInfo("/settings/password.vm", "S_TITLE_PASSWORD", "password_top");
		registerPageInfo("/settings/proxy.vm", "S_TITLE_PROXY", "proxy_top");
		
		registerPageInfo("/tools/service/index.vm", "S_TITLE_SERVICE", "service_list_top");
		
		// Each SSL page has its own help id, while the title ids follow the same naming pattern as
		// the other settings pages.
		registerPageInfo("/settings/ssl/cert.vm", "S_TITLE_SERVER_CERTIFICATE", "ssl_create_key");
		registerPageInfo("/settings/ssl/auth.vm", "S_TITLE_CLIENT_CERTIFICATION_AUTHORITY", "ssl_ca_top");
		
		registerPageInfo("/system/server.vm", "S_TITLE_SERVER_INFO", "system_server_top");
		registerPageInfo("/system/license.vm", "S_TITLE_LICENSE_INFO", "system_license_top");
		registerPageInfo("/system/contract.vm", "S_TITLE_CONTRACT_INFO", "system_contract_top");
		registerPageInfo("/system/restore.vm", "S_TITLE_RESTORE", "system_restore_top");

		registerPageInfo("/settings/trigger/url.vm", "S_TITLE_URL_TRIGGER", "trigger_url_top");
		registerPageInfo("/settings/trigger/schedule.vm", "S_TITLE_SCHEDULE_TRIGGER", "trigger_schedule_top");
		registerPageInfo("/settings/trigger/soap.vm", "S_TITLE_SOAP_TRIGGER", "trigger_soap_top");
		registerPageInfo("/settings/trigger/ftp.vm", "S_TITLE_FTP_TRIGGER", "trigger_ftp_top");
		registerPageInfo("/settings/trigger/mail.vm", "S_TITLE_MAIL_TRIGGER", "trigger_mail_top");
		registerPageInfo("/settings/trigger/queue.vm", "S_TITLE_MESSAGE_QUEUE_TRIGGER", "trigger_queue_top");

		registerPageInfo("/status/version/browse.vm", "S_TITLE_VERSION_BROWSE", "versioncontrol_top");
		registerPageInfo("/status/version/history.vm", "S_TITLE_VERSION_HISTORY", "version_cotrol_history_top");
		
		// The spaces inside the argument lists only align the columns; the stored strings are the
		// same as on any other line.
		registerPageInfo("/system/update/version.vm", "S_TITLE_UPDATE_VERSION",       "system_update_system");
		registerPageInfo("/system/update/patch.vm",   "S_TITLE_UPDATE_PATCH",         "system_update_patch");
		registerPageInfo("/system/update/adapter.vm", "S_TITLE_UPDATE_ADAPTER",       "system_update_adapter");
	}

	/**
	 * The class has only static members and cannot be created.
	 */
	private PageInfoFactory() {
	}


	/**
	 * Passes a null title, so the stored title and the title of the returned PageInfo are both
	 * null.
	 */
	public static PageInfo registerPageInfo(String page, String titleId, String helpId) {
		return registerPageInfo(page, titleId, helpId, null);
	}


	/**
	 * Stores the page's arguments, from which each lookup builds its own instance, and returns a
	 * new instance. An existing entry for the same page is overwritten.
	 */
	public static PageInfo registerPageInfo(String page, String titleId, String helpId, String title) {
		// This instance goes only to the caller; the map keeps the raw strings, not this object.
		PageInfo pageInfo = new PageInfo(page, titleId, helpId, title);
		// Registering the same path again replaces its stored arguments, so later lookups see only
		// the latest registration.
		_pageArgs.put(page, new String[] { titleId, helpId, title });
		return pageInfo;
	}


	/**
	 * Returns null for an unregistered page. The returned instance is a fresh one built for this
	 * lookup, so the locale set here is seen only by this caller.
	 */
	public static PageInfo getPageInfo(String page, Locale locale) {
		// A null page or an unknown path both give null here, because HashMap allows a null key.
		String[] args = _pageArgs.get(page);
		// Builds a new PageInfo from the stored strings, so setting the locale on one result never
		// changes another caller's copy.
		PageInfo info = args == null ? null : new PageInfo(page, args[0], args[1], args[2]);
		if (info != null)
			info.setLocale(locale);
		return info;
	}
}
