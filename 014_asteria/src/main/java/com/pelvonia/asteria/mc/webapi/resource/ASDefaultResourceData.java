/*
 * Default English message bundle that maps numeric string codes to user-facing texts, served
 * through the ListResourceBundle lookup methods. Codes are grouped by their leading digits:
 * certificates, users and domains, workgroups, context paths, JDBC drivers, restore, scheduler
 * calendars, FTP configuration, backup and file handling, notification settings and licenses. A
 * code with no entry makes ResourceBundle.getString throw MissingResourceException. Some texts
 * hold {0}, {1} and {2} argument slots and doubled apostrophes, which is java.text.MessageFormat
 * syntax: when the text is formatted that way, ''{0}'' prints the argument inside single quotes.
 * Some texts also carry <br/> markup.
 */
package com.pelvonia.asteria.mc.webapi.resource;

import java.util.ListResourceBundle;

public class ASDefaultResourceData extends ListResourceBundle {
	/**
	 * The array is created as String[][] but typed Object[][]; through array covariance, storing a
	 * non-String value in it throws ArrayStoreException. It is an instance field, so each bundle
	 * instance holds its own table.
	 */
	final Object[][] contents = new String[][]{
			{"1010", "Fatal error."},
			{"1020", "Error."},
			{"1030", "Cannot view. Required access role not found."},
			{"2001", "Error occurred during certificate creation."},
			{"2002", "Error occurred exporting certificate."},
			{"2003", "Password is incorrect."},
			{"2004", "Error occurred creating a CSR download file."},
			{"2005", "Error occurred deleting certificate."},
			{"2006", "Error occurred importing certificate."},
			{"2007", "Error occurred during certificate information acquisition."},
			{"2008", "Error occurred importing CA certificate."},
			{"2009", "Error occurred during CA certificate information acquisition."},
			{"2010", "Error occurred deleting CA certificate."},
			{"2011", "Error occurred updating certificate."},
			
			{"2101", "A subdomain exists. Delete any subdomains first."},
			{"2102", "The logged in user cannot their own user ID."},
			{"2103", "The /asu user is a system required ID. It cannot be deleted."},
			{"2104", "The /asanon user is a system required ID. It cannot be deleted."},
			{"2105", "Cannot create domain. A domain or workgroup with the same name already exists."},
			
			{"2201", "An asu user cannot be registered with a WorkGroup."},
			{"2202", "Failure creating workgroup. A domain or workgroup with the same name already exists."},
			
			{"2301", "Cannot set the context's docBase because FlowService is not running."},
			{"2302", "Error occurred setting the context's docBase."},
			{"2303", "The ''{0}'' user's ContextPath ''{1}'' could not be set because it is already in use by the user ''{2}''.<br/>Please check the Context Path for user ''{0}'', and set it if required."},
			{"2304", "Cannot create Workgroup. The context path ''{1}'' is already in use by the user ''{2}''.<br/>Either create the Workgroup with a different name, or change the context path in use by the user ''{2}''."},
			{"2308", "Cannot copy files to the new home directory because it is a subdirectory of the old home directory.<br/>The original home directory was not deleted."},
			
			{"2401", "JDBC Driver is not found. {0}"},
			{"2402", "The native library for JDBC Driver is not found. {0}"},
			
			{"2810", "Cannot restore the selected directories because the service is not stopped."},
			{"2820", "Cannot restore the selected directories because non-essential services are still running.  All services other than the AccessControl and ManagementConsole must be stopped in order to perform a system restore."},
			{"2850", "Restore failed.  It is possible that some system files have been deleted or lost."},

			{"4440", "The Scheduler service is not running. Calendars cannot be displayed."},
			{"4441", "Calendar already exists."},
			{"4442", "Calendar does not exist."},
			{"4443", "Copy From calendar does not exist."},
			
			{"4510", "The FTP service configuration file ftpservice.ifx does not exist."},
			{"4520", "Failure reading the FTP service configuration file ftpservice.ifx."},
			{"4530", "The FTP service configuration file ftpconfig.xconf does not exist."},
			{"4540", "Failure reading the FTP service configuration file ftpconfig.xconf."},
			
			{"5510", "Backup failed. Failure creating backup zip file."},
			{"5515", "Backup failed. No files to backup."},
			{"5564", "Failure deleting the selected file."}, 
			{"5592", "No upload file name is set."},
			{"5594", "Failure deleting the download file from [ASTERIA_HOME]/webapps/mc/download."},
			
			{"8001", "Error occurred setting the notification settings."},
			{"8002", "Error occurred saving the notification settings."},
			
			{"9001", "License does not exist."},
			{"9002", "Error occurred retrieving license information."}
	};
	 
	/**
	 * Returns the table itself rather than a copy. ListResourceBundle reads it into its own lookup
	 * map on first access, so later changes to the array are not seen.
	 */
	@Override
	public Object[][] getContents() {
		return contents;
	}
}
