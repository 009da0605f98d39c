/*
 * Supplies the default English message text for each RepositoryInfo code, as a ListResourceBundle
 * keyed by the code's decimal string. ResourceBundle lookup falls back to this bundle for locales
 * that have no variant of their own. It is also the parent for any key a locale variant leaves
 * out.
 */
package com.pelvonia.asteria.repository.resource;

import java.util.ListResourceBundle;

public class RepositoryInfoResourceBundle extends ListResourceBundle
{
	/**
	 * ListResourceBundle calls this to build its key map; it returns the shared static array
	 * itself.
	 */
	public Object[][] getContents()
	{
		return contents;
	}

	/**
	 * Keys must be the string form of the code, such as "2106", not the int, because
	 * ResourceBundle keys are strings. %1 and %2 mark argument slots. For example,
	 * RepositoryInterface throws NOT_HAVE_CONNECT_ROLE with only the system name, which matches
	 * the single %1 in the 2105 text, and throws NOT_CONNECT_TO_REPOSITORY with no argument, whose
	 * text has no slot.
	 */
	static final Object[][] contents = {
		{Integer.toString(RepositoryInfo.CREATE_REPOSITORY),"Create repository. : %1"},
		{Integer.toString(RepositoryInfo.DESTROY_REPOSITORY),"Destroy repository. : %1"},
		{Integer.toString(RepositoryInfo.ADD_FILE),"Add file to repository. : [File=%1][User=%2]"},
		{Integer.toString(RepositoryInfo.REMOVE_FILE),"Remove file from repository. : [File=%1][User=%2]"},
		{Integer.toString(RepositoryInfo.CHECKOUT_FILE),"Checkout file from repository. : [File=%1][User=%2]"},
		{Integer.toString(RepositoryInfo.CHECKIN_FILE),"Check in file to repository. : [File=%1][User=%2]"},
		{Integer.toString(RepositoryInfo.CANCEL_CHECKOUT_FILE),"Cancel checkout file. : [File=%1][User=%2]"},
		{Integer.toString(RepositoryInfo.GET_LATEST),"Get latest file. : [File=%1][User=%2]"},
		{Integer.toString(RepositoryInfo.BACKUP_FILE),"Backup file. : [File=%1][Backup=%2]"},

		{Integer.toString(RepositoryInfo.NOT_IN_REPOSITORY),"File does not registered to repository. : %1"},
		{Integer.toString(RepositoryInfo.FILE_NOT_FOUND),"File not found. : %1"},
		{Integer.toString(RepositoryInfo.FILE_CHECKOUTED),"File already checkouted. : [File=%1][User=%2]"},
		{Integer.toString(RepositoryInfo.FILE_NOT_CHECKOUTED),"File not checkouted. : [File=%1][User=%2]"},
		{Integer.toString(RepositoryInfo.ALREADY_IN_REPOSITORY),"File already exists in repository. : %1"},
		{Integer.toString(RepositoryInfo.REPOSITORY_IOEXCEPTION),"IOException. : %1"},

		{Integer.toString(RepositoryInfo.FAIL_READ_DEFINITION),"Fail read definition file. : %1"},
		{Integer.toString(RepositoryInfo.FAIL_SAVE_DEFINITION),"Fail save definition file. : %1"},
		{Integer.toString(RepositoryInfo.FAIL_BACKUP),"Fail backup file. : [%1] %2"},
		{Integer.toString(RepositoryInfo.NOT_HAVE_MASTER_ROLE),"Not have repository master role. : %1"},
		{Integer.toString(RepositoryInfo.NOT_HAVE_CONNECT_ROLE),"Not have workgroup connect role. : %1"},
		{Integer.toString(RepositoryInfo.NOT_CONNECT_TO_REPOSITORY),"Not connect to repository."},
		{Integer.toString(RepositoryInfo.WORKGROUP_NOT_EXISTS),"Workgroup not exists. : %1"},

		{Integer.toString(RepositoryInfo.CANNOT_DELETE_LOCKEDFILE),"File is editing by other user, and can not delete. : %1"},
		{Integer.toString(RepositoryInfo.CANNOT_UPLOAD_FILE),"Can not update file. : %1"},
	};
}
