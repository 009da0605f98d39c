/*
 * Defines the numeric ids for every text the DynamoDB browser shows and loads one shared resource
 * object when the class initializes. Callers get the single instance through getInstance. Each
 * id's decimal form is a key in the contents arrays of the AWSAdapterResourceResourceBundle
 * classes; for example, MSG_PAGE_INFO, 217, is found as "217". The bundle is chosen once, from the
 * JVM default locale at first use, so changing the locale later does not change the texts.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.resource;

import com.pelvonia.asteria.util.resource.MessageFormatByResource;

import java.util.ResourceBundle;

/**********************************************************************************
 * DB Adapter(for AWS) Resource
 *********************************************************************************/
public class AWSAdapterResource extends MessageFormatByResource {

	/**
	 * Dialog and error titles use 100-105. Integer.toString of each value must equal a key in the
	 * base bundle at least, because every locale falls back to that bundle.
	 */
	public static final int DIALOG_TITLE              =  100 ;
	public static final int NOT_NUMBER_TITLE          =  101 ;
	public static final int JSON_PARSE_ERROR_TITLE    =  102 ;
	public static final int ACTION_ERROR_TITLE        =  103 ;
	public static final int CREATE_TABLE_TITLE        =  104 ;
	public static final int PLUGINCALL_ERROR_TITLE    =  105 ;

	/**
	 * Table view labels use 200-220. In every locale the text for 217 contains the markers %1 and
	 * %2.
	 */
	public static final int TABLE_STATUS              =  200 ;
	public static final int TABLE_SIZE                =  201 ;
	public static final int TABLE_HASH_KEY            =  202 ;
	public static final int TABLE_RANGE_KEY           =  203 ;
	public static final int TABLE_READ_CAPACITY_UNITS =  204 ;
	public static final int TABLE_WRITE_CAPACITY_UNITS=  205 ;
	public static final int TABLE_ITEM_COUNT          =  206 ;
	public static final int PAGE_COUNT                =  207 ;
	public static final int FILTER                    =  208 ;
	public static final int PAGE_FIRST                =  209 ;
	public static final int PAGE_PREV                 =  210 ;
	public static final int PAGE_NEXT                 =  211 ;
	public static final int PAGE_LAST                 =  212 ;
	public static final int SCAN_REFRESH              =  213 ;
	public static final int SCAN_COPY                 =  214 ;
	public static final int SCAN_EDIT                 =  215 ;
	public static final int SCAN_DELETE               =  216 ;
	public static final int MSG_PAGE_INFO             =  217 ;
	public static final int TABLE_NAME                =  218 ;
	public static final int TABLE_SIZE_UNIT           =  219 ;
	public static final int TABLE_ITEM_LIST           =  220 ;

	/**
	 * Button and action captions use 300-312. A new constant needs a matching row in each bundle
	 * class; otherwise that locale shows the base English text.
	 */
	public static final int SAVE                      =  300 ;
	public static final int CANCEL                    =  301 ;
	public static final int CREATE                    =  302 ;
	public static final int DATA_REFRESH              =  303 ;
	public static final int DELETE_SELECTED_ITEM      =  304 ;
	public static final int TABLE_COLUMN_VALUE        =  305 ;
	public static final int CREATE_TABLE              =  306 ;
	public static final int DELETE_TABLE              =  307 ;
	public static final int DELETE_ALL_ITEMS          =  308 ;
	public static final int ADD_ITEM                  =  309 ;
	public static final int NAME                      =  310 ;
	public static final int VALUE                     =  311 ;
	public static final int REFRESH_TABLES            =  312 ;

	/**
	 * Messages use 400-414, although 414 is a caption. The ranges only group the ids loosely; the
	 * numeric value is the only link between a constant and its text.
	 */
	public static final int MSG_CONNECTION_IS_NULL    =  400 ;
	public static final int MSG_DELETE_TABLE          =  401 ;
	public static final int MSG_DELETE_ITEM           =  402 ;
	public static final int MSG_COPY_ITEM_SUCCESS     =  403 ;
	public static final int MSG_EDIT_ITEM_SUCCESS     =  404 ;
	public static final int MSG_DELETE_ITEM_SUCCESS   =  405 ;
	public static final int MSG_ADD_ITEM_SUCCESS      =  406 ;
	public static final int MSG_ADD_TABLE_SUCCESS     =  407 ;
	public static final int MSG_DELETE_TABLE_SUCCESS  =  408 ;
	public static final int MSG_TABLE_NAME_IS_EMPTY   =  409 ;
	public static final int MSG_HASH_KEY_IS_EMPTY     =  410 ;
	public static final int MSG_CONNECTION_NOT_FOUND  =  411 ;
	public static final int MSG_INVALID_CONNECTION    =  412 ;
	public static final int MSG_INPUT_CONNECTION_PROPERTY  =  413 ;
	public static final int NEW_CONNECTION                 =  414 ;

	// Instance of resource
	private static AWSAdapterResource _instance = new AWSAdapterResource();

	/**
	 * Get instance of resource
	 */
	public static AWSAdapterResource getInstance() {
		// Every caller shares the instance created by the static field initializer, which the JVM
		// runs exactly once.
		return _instance;
	}

	/**
	 * Constructor
	 */
	protected AWSAdapterResource() {
		// getBundle resolves this base name against the default locale, trying for example _ja_JP
		// and then _ja before the base class. If nothing is found it throws
		// MissingResourceException, which during static initialization surfaces as
		// ExceptionInInitializerError.
		super( "AWSRC",
				ResourceBundle.getBundle( AWSAdapterResource.class.getName() + "ResourceBundle" ) );

	}
}
