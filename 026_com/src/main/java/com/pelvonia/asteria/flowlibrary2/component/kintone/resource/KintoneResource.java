/*
 * Maps each text shown on the extended settings screens for kintone components to a fixed integer
 * id, and exposes one shared instance. That instance passes the prefix "KTRC" and a bundle loaded
 * for the default locale to its superclass. Each id equals, as its decimal string, a key in
 * KintoneResourceResourceBundle and its locale variants. Adding a constant here therefore needs a
 * matching row in every bundle class, and changing a value points the constant at a different
 * text.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone.resource;

import com.pelvonia.asteria.util.resource.MessageFormatByResource;

import java.util.ResourceBundle;

/**
 * kintoneの拡張設定画面リソース
 */
public class KintoneResource extends MessageFormatByResource {
	/**
	 * Ids 1 to 5 are the record's built-in fields; their texts use underscores instead of spaces,
	 * unlike the labels below.
	 */
	public static final int FIELD_CODE_RECORD_NUMBER                 = 1;
	public static final int FIELD_CODE_CREATOR                       = 2;
	public static final int FIELD_CODE_CREATED_TIME                  = 3;
	public static final int FIELD_CODE_MODIFIER                      = 4;
	public static final int FIELD_CODE_UPDATED_TIME                  = 5;

	/**
	 * Dialog titles; 103 holds a URL pattern shown as a hint in the connection dialog rather than
	 * a caption.
	 */
	public static final int DIALOG_TITLE                      = 100;
	public static final int RESULT_DIALOG_TITLE               = 101;
	public static final int CONNECTION_DIALOG_TITLE           = 102;
	public static final int CONNECTION_EDIT_BASE_URL          = 103;

	/**
	 * Button captions run from 110 to 115, with TEST set apart at 120.
	 */
	public static final int SAVE              = 110;
	public static final int CANCEL            = 111;
	public static final int CLOSE             = 112;
	public static final int SELECT            = 113;
	public static final int EDIT              = 114;
	public static final int GET_ALL           = 115;
	public static final int TEST              = 120;

	/**
	 * Labels of the new connection form, 201 to 215; 206 and 212 resolve to the same text, one as
	 * a field label and one as an authentication choice.
	 */
	public static final int NEW_CONNECTION                  = 201;
	public static final int CONNECTION_NAME                 = 202;
	public static final int CONNECTION_URL                  = 203;
	public static final int CONNECTION_LOGIN_NAME           = 204;
	public static final int CONNECTION_LOGIN_PASSWORD       = 205;
	public static final int CONNECTION_API_TOKEN            = 206;
	public static final int CONNECTION_BASIC_LOGIN_NAME     = 207;
	public static final int CONNECTION_BASIC_LOGIN_PASSWORD = 208;
	public static final int CONNECTION_TIMEOUT              = 209;
	public static final int CONNECTION_AUTH_SELECT          = 210;
	public static final int CONNECTION_AUTH_PASSWORD        = 211;
	public static final int CONNECTION_AUTH_APITOKEN        = 212;
	public static final int CONNECTION_USE_BASIC_AUTH       = 213;
	public static final int CONNECTION_USE_PROXY            = 214;
	public static final int CONNECTION_APP_ID               = 215;

	/**
	 * Buttons that move fields into or out of the selection, singly or all at once.
	 */
	public static final int FIELD_SELECT             = 330;
	public static final int FIELD_RELEASE            = 331;
	public static final int ADD_SEARCH_ITEM          = 332;
	public static final int SET_SORTKEY              = 333;
	public static final int FIELD_ALL_SELECT         = 334;
	public static final int FIELD_ALL_RELEASE        = 335;

	/**
	 * Actions on a single row of a list: edit, move up or down, and delete.
	 */
	public static final int EDIT_ROW                 = 350;
	public static final int UP_ROW                   = 351;
	public static final int DOWN_ROW                 = 352;
	public static final int DELETE_ROW               = 353;

	/**
	 * Search item editor; EDIT_TYPE_HIKAKU and EDIT_TYPE_INPUT are its two entry styles, comparing
	 * to a fixed value or typing input directly.
	 */
	public static final int SEARCH_ITEM_EDIT         = 360;
	public static final int EDIT_TYPE_HIKAKU         = 361;
	public static final int EDIT_TYPE_INPUT          = 362;
	public static final int EDIT_USE_DOUBLE_QUOTES   = 363;


	/**
	 * Sort order choices; DESC takes the lower id.
	 */
	public static final int SORT_DESC                = 400;
	public static final int SORT_ASC                 = 401;

	public static final int UI_SYNC                  = 402;
	public static final int UI_INDENT                = 403;

	/**
	 * Labels for the sort, limit and offset parts of a query.
	 */
	public static final int QUERY_ORDERBY            = 404;
	public static final int QUERY_LIMIT              = 405;
	public static final int QUERY_OFFSET             = 406;

	/**
	 * Table headings; 411 and 412 share the same text but stay separate ids so either can change
	 * alone.
	 */
	public static final int TABLE_HEAD_RELATION           = 410;
	public static final int TABLE_HEAD_SEARCH_ITEM_VALUE  = 411;
	public static final int SEARCH_ITEM_VALUES       = 412;

	public static final int TABLE_HEAD_FIELD_CODE    = 420;
	public static final int TABLE_HEAD_FIELD_TYPE    = 421;
	public static final int TABLE_HEAD_FIELD_KEY     = 422;
	public static final int TABLE_HEAD_SUBTABLE_NAME = 423;

	/**
	 * Captions for the application property table, ids 430 to 441.
	 */
	public static final int APP_INFO_NAME            = 430;
	public static final int APP_INFO_CODE            = 431;
	public static final int APP_INFO_ID              = 432;
	public static final int APP_INFO_DESCRIPTION     = 433;
	public static final int APP_INFO_CREATER_NAME    = 434;
	public static final int APP_INFO_CREATER_CODE    = 435;
	public static final int APP_INFO_CREATEDATE      = 436;
	public static final int APP_INFO_MODIFIER_NAME   = 437;
	public static final int APP_INFO_MODIFIER_CODE   = 438;
	public static final int APP_INFO_MODIFIEDATE     = 439;
	public static final int APP_INFO_SPACEID         = 440;
	public static final int APP_INFO_THREADID        = 441;

	public static final int TABLE_HEAD_PROP_NAME     = 450;
	public static final int TABLE_HEAD_PROP_VALUE    = 451;

	/**
	 * Each mode group puts its caption on the round value and its choices on the ids that follow.
	 * For example, DELETE_MODE is 460, and its choices are 461 to 463.
	 */
	public static final int DELETE_MODE              = 460;
	public static final int DELETE_MODE_ALL          = 461;
	public static final int DELETE_MODE_KEY          = 462;
	public static final int DELETE_MODE_QUERY        = 463;

	public static final int PUT_MODE                 = 470;
	public static final int PUT_MODE_INSERT          = 471;
	public static final int PUT_MODE_UPDATE          = 472;
	public static final int PUT_MODE_UPSERT          = 473;

	/**
	 * Subtable put mode reuses the put mode texts and adds Replace at 482.
	 */
	public static final int SUBTABLE_PUT_MODE        = 480;
	public static final int SUBTABLE_PUT_MODE_ADD    = 481;
	public static final int SUBTABLE_PUT_MODE_REPLACE= 482;
	public static final int SUBTABLE_PUT_MODE_UPDATE = 483;
	public static final int SUBTABLE_PUT_MODE_UPSERT = 484;

	public static final int SUBTABLE_DELETE_MODE        = 490;
	public static final int SUBTABLE_DELETE_MODE_ALL    = 491;
	public static final int SUBTABLE_DELETE_MODE_KEY    = 492;

	/**
	 * Prompts from 2000 to 2008 for empty or invalid connection inputs; 2006 and 2008 ask for a
	 * positive integer.
	 */
	public static final int MSG_NEW_CONNECTION_INPUT_NAME           = 2000;
	public static final int MSG_NEW_CONNECTION_INPUT_URL            = 2001;
	public static final int MSG_NEW_CONNECTION_INPUT_LOGINNAME      = 2002;
	public static final int MSG_NEW_CONNECTION_INPUT_APITOKEN       = 2003;
	public static final int MSG_NEW_CONNECTION_INPUT_BASIC_LOGINNAME   = 2004;
	public static final int MSG_NEW_CONNECTION_INPUT_TIMEOUT        = 2005;
	public static final int MSG_NEW_CONNECTION_TIMEOUT_NOT_NUMBER   = 2006;
	public static final int MSG_NEW_CONNECTION_INPUT_APPID          = 2007;
	public static final int MSG_NEW_CONNECTION_APPID_NOT_NUMBER     = 2008;

	/**
	 * Messages from 3000 to 3003 reporting that a list refresh, query test or connection creation
	 * failed.
	 */
	public static final int MSG_REFRESH_APP_LIST_FAILED = 3000;
	public static final int MSG_REFRESH_FIELD_LIST_FAILED = 3001;
	public static final int MSG_QUERY_TEST_FAILED = 3002;
	public static final int MSG_CREATE_NEW_CONNECTION_FAILED = 3003;

	public static final int MSG_CONNECTION_IS_NULL = 4000;

	/**
	 * Created eagerly during class initialization, so getInstance never returns null and the
	 * bundle is loaded only once. If the bundle class cannot be found, ResourceBundle.getBundle
	 * throws during that initialization.
	 */
	private static KintoneResource _instance = new KintoneResource();
	public static KintoneResource getInstance() { return _instance; }
	/**
	 * Protected so subclasses can extend it while other callers use getInstance. The base name is
	 * this class's fully qualified name plus "ResourceBundle", which is how the bundle classes in
	 * this package are located. Moving or renaming this class without them breaks the lookup.
	 */
	protected KintoneResource() {
		super("KTRC", ResourceBundle.getBundle( KintoneResource.class.getName() + "ResourceBundle"));
	}
}
