/*
 * Holds the numeric codes for repository events and errors, together with the bundle that turns
 * each code into message text. The codes fall into four groups: 1 to 11 for completed operations,
 * 2001 to 2006 for file state, 2101 to 2107 for definition, role and connection failures, and 2201
 * to 2202 for refused changes.
 */
package com.pelvonia.asteria.repository.resource;

import java.util.ResourceBundle;

public interface RepositoryInfo
{
	/**
	 * The base name resolves to RepositoryInfoResourceBundle, or to its _ja variant under a
	 * Japanese default locale, and is loaded once when the interface is initialised.
	 */
	static final ResourceBundle resource
		= ResourceBundle.getBundle(RepositoryInfo.class.getName()+"ResourceBundle");

	static final int CREATE_REPOSITORY = 1;
	static final int DESTROY_REPOSITORY = 2;
	static final int ADD_FILE = 3;
	static final int REMOVE_FILE = 4;
	static final int CHECKOUT_FILE = 5;
	static final int CHECKIN_FILE = 6;
	static final int CANCEL_CHECKOUT_FILE = 7;
	static final int GET_LATEST = 8;
	static final int BACKUP_FILE = 11;

	static final int NOT_IN_REPOSITORY = 2001;
	static final int FILE_NOT_FOUND = 2002;
	static final int FILE_CHECKOUTED = 2003;
	static final int FILE_NOT_CHECKOUTED = 2004;
	static final int ALREADY_IN_REPOSITORY = 2005;
	static final int REPOSITORY_IOEXCEPTION = 2006;

	static final int FAIL_READ_DEFINITION = 2101;
	static final int FAIL_SAVE_DEFINITION = 2102;
	static final int FAIL_BACKUP = 2103;
	static final int NOT_HAVE_MASTER_ROLE = 2104;
	static final int NOT_HAVE_CONNECT_ROLE = 2105;
	static final int NOT_CONNECT_TO_REPOSITORY = 2106;
	static final int WORKGROUP_NOT_EXISTS = 2107;

	static final int CANNOT_DELETE_LOCKEDFILE = 2201;
	static final int CANNOT_UPLOAD_FILE = 2202;
}
