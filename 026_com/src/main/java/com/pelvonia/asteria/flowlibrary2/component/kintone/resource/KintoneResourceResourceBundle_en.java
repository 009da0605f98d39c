/*
 * Supplies the English texts for the ids in KintoneResource. ResourceBundle.getBundle chooses this
 * class over the base bundle when the locale's language is English. Its rows match the base bundle
 * key for key and text for text, so a change to one list usually needs the same change in the
 * other. A key missing here is still resolved through the parent chain, which ends at the base
 * bundle.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone.resource;

import java.util.ListResourceBundle;

/**
 * The "_en" suffix is what ties this class to English locales during bundle lookup; the rest of
 * the name must match the base bundle exactly.
 */
public class KintoneResourceResourceBundle_en extends ListResourceBundle {

	/**
	 * Called by ListResourceBundle on first use to fill its lookup table; later lookups read that
	 * table, not this method.
	 */
	@Override
	public Object[][] getContents() {
		// Returns the shared static array directly, so every call sees the same rows.
		return contents;
	}

	/**
	 * Each row pairs the decimal string of an id with its text; null keys or values make
	 * ListResourceBundle throw NullPointerException on load. Row order does not matter for lookup.
	 * The entry at 363 escapes its double quote so the shown text ends with a quote character.
	 * Duplicate texts under different ids, such as "Key" at 422, 462 and 492, keep each id
	 * independent.
	 */
	static final Object[][] contents = {

		{ Integer.toString( 1 ), "Record_number" },
		{ Integer.toString( 2 ), "Created_by" },
		{ Integer.toString( 3 ), "Created_datetime" },
		{ Integer.toString( 4 ), "Updated_by" },
		{ Integer.toString( 5 ), "Updated_datetime" },


		{ Integer.toString( 100 ), "kintone Builder" },
		{ Integer.toString( 101 ), "Test Result" },
		{ Integer.toString( 102 ), "Create New Connection" },
		{ Integer.toString( 103 ), "https://[subdomain].cybozu.com/k/v1/" },

		{ Integer.toString( 110 ), "Save" },
		{ Integer.toString( 111 ), "Cancel" },
		{ Integer.toString( 112 ), "Close" },
		{ Integer.toString( 113 ), "Select" },
		{ Integer.toString( 114 ), "Edit" },
		{ Integer.toString( 115 ), "Get All" },
		{ Integer.toString( 120 ), "Run Test" },

		{ Integer.toString( 201 ), "Create kintone Connection" },
		{ Integer.toString( 202 ), "Connection Name" },
		{ Integer.toString( 203 ), "URL" },
		{ Integer.toString( 204 ), "Login Name" },
		{ Integer.toString( 205 ), "Password" },
		{ Integer.toString( 206 ), "API Token" },
		{ Integer.toString( 207 ), "Basic Authentication Name" },
		{ Integer.toString( 208 ), "Basic Authentication Password" },
		{ Integer.toString( 209 ), "Timeout" },
		{ Integer.toString( 210 ), "Authentication" },
		{ Integer.toString( 211 ), "Password Authentication" },
		{ Integer.toString( 212 ), "API Token" },
		{ Integer.toString( 213 ), "Use Basic Authentication" },
		{ Integer.toString( 214 ), "Use Proxy" },
		{ Integer.toString( 215 ), "App ID" },

		{ Integer.toString( 330 ), "Select" },
		{ Integer.toString( 331 ), "Unselect" },
		{ Integer.toString( 332 ), "Add Search Item" },
		{ Integer.toString( 333 ), "Set Sort Key" },
		{ Integer.toString( 334 ), "Select All" },
		{ Integer.toString( 335 ), "Unselect All" },

		{ Integer.toString( 350 ), "Edit" },
		{ Integer.toString( 351 ), "Move Upward" },
		{ Integer.toString( 352 ), "Move Downward" },
		{ Integer.toString( 353 ), "Delete" },

		{ Integer.toString( 360 ), "Edit Items" },
		{ Integer.toString( 361 ), "Compare to Fixed Value" },
		{ Integer.toString( 362 ), "Input Directly" },
		{ Integer.toString( 363 ), "Surround with \"" },

		{ Integer.toString( 400 ), "DESC" },
		{ Integer.toString( 401 ), "ASC" },

		{ Integer.toString( 402 ), "Sync" },
		{ Integer.toString( 403 ), "Indent" },

		{ Integer.toString( 404 ), "SortKey" },
		{ Integer.toString( 405 ), "Limit" },
		{ Integer.toString( 406 ), "Offset" },

		{ Integer.toString( 410 ), "Relation" },
		{ Integer.toString( 411 ), "Item" },
		{ Integer.toString( 412 ), "Item" },

		{ Integer.toString( 420 ), "Field Code" },
		{ Integer.toString( 421 ), "Field Type" },
		{ Integer.toString( 422 ), "Key" },
		{ Integer.toString( 423 ), "Subtable Name" },

		{ Integer.toString( 430 ), "Application Name" },
		{ Integer.toString( 431 ), "Application Code" },
		{ Integer.toString( 432 ), "Application ID" },
		{ Integer.toString( 433 ), "Application Description" },
		{ Integer.toString( 434 ), "Creater Name" },
		{ Integer.toString( 435 ), "Creater Code" },
		{ Integer.toString( 436 ), "Create Date" },
		{ Integer.toString( 437 ), "Updater Name" },
		{ Integer.toString( 438 ), "Updater Code" },
		{ Integer.toString( 439 ), "Update Date" },
		{ Integer.toString( 440 ), "Space ID" },
		{ Integer.toString( 441 ), "Thread ID" },

		{ Integer.toString( 450 ), "Peoperty Name" },
		{ Integer.toString( 451 ), "Value" },

		{ Integer.toString( 460 ), "Delete Mode" },
		{ Integer.toString( 461 ), "All Records" },
		{ Integer.toString( 462 ), "Key" },
		{ Integer.toString( 463 ), "Query" },

		{ Integer.toString( 470 ), "Put Mode" },
		{ Integer.toString( 471 ), "Insert" },
		{ Integer.toString( 472 ), "Update" },
		{ Integer.toString( 473 ), "Insert/Update" },

		{ Integer.toString( 480 ), "Put Mode" },
		{ Integer.toString( 481 ), "Insert" },
		{ Integer.toString( 482 ), "Replace" },
		{ Integer.toString( 483 ), "Update" },
		{ Integer.toString( 484 ), "Insert/Update" },

		{ Integer.toString( 490 ), "Delete Mode" },
		{ Integer.toString( 491 ), "All Records" },
		{ Integer.toString( 492 ), "Key" },

		{ Integer.toString( 2000 ), "Please input the connection name." }, 
		{ Integer.toString( 2001 ), "Please input the url." }, 
		{ Integer.toString( 2002 ), "Please input the login name." }, 
		{ Integer.toString( 2003 ), "Please input the API token." }, 
		{ Integer.toString( 2004 ), "Please input the basic authentication name." }, 
		{ Integer.toString( 2005 ), "Please input the timeout." }, 
		{ Integer.toString( 2006 ), "Please enter a positive integer in the timeout." }, 
		{ Integer.toString( 2007 ), "Please input the App ID." }, 
		{ Integer.toString( 2008 ), "Please enter a positive integer in the App ID." }, 
		{ Integer.toString( 3000 ), "Failed to update the App list." }, 
		{ Integer.toString( 3001 ), "Failed to update the field list." }, 
		{ Integer.toString( 3002 ), "Failed to excute the query test." }, 
		{ Integer.toString( 3003 ), "Failed to create the connetion." }, 

		{ Integer.toString( 4000 ), "ConnectionName is empty." }, 
};
}
