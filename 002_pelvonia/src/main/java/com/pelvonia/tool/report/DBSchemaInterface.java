/*
 * Serves a schema specification request for a logged-in session. It resolves the user's connection
 * manager, looks up the named connection entry and returns the bytes from DBReport.createXLSX. A
 * missing manager or a failed report is logged and rethrown as a CommunicationException carrying
 * the original message.
 */
package com.pelvonia.tool.report;

import com.pelvonia.asteria.communication.CommunicationBase;
import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.connection.GeneralConnectionManager;
import com.pelvonia.asteria.connection.RDBConnectionEntry;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.security.aac.User;

public class DBSchemaInterface extends CommunicationBase  {
	public static byte[] getSchemaSpecifications(String sessionid, String type, String name, String[] tableList, String[] documentInfo) throws CommunicationException {
		debug(EVENT_SESSION, 203, "getSchemaSpecifications");

		User user = getLoginUser(sessionid);

		ConnectionManager cm = null;
		try {
			cm = GeneralConnectionManager.getInstance().getConnectionManager(user);
		}
		catch (ResourceNotFoundException e) {
			debug(EVENT_SESSION, e.getMessage(), e);
			throw new CommunicationException(e.getMessage());
		}

		ConnectionEntry entry = cm.getEntry(type, name);

		DBReport dbReport = new DBReport();
		try {
			// documentInfo must hold, in order, the XML flag, title, author, date and design. A
			// shorter array throws inside this try and is reported as a CommunicationException.
			String isXML = documentInfo[0];
			String title = documentInfo[1];
			String author = documentInfo[2];
			String date = documentInfo[3];
			String design = documentInfo[4];
			// Only the text true, in any letter case, selects raw XML output. The cast expects a
			// relational entry; any other kind fails here and is wrapped the same way.
			return dbReport.createXLSX((RDBConnectionEntry) entry, tableList, title, author, date, design, isXML.equalsIgnoreCase("true"));
		}
		catch (Exception ex) {
			debug(EVENT_SESSION, ex.getMessage(), ex);
			throw new CommunicationException(ex.getMessage());
		}
	}
}
