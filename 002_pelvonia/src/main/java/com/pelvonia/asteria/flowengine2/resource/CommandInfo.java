/*
 * Holds the numeric message codes for command help texts, command results and command errors. It
 * also holds one shared instance that passes a resource bundle to MessageFormatByResource. Each
 * code becomes a bundle key through its decimal string, so each code used here needs an entry
 * under the same number in CommandInfoResourceBundle. The instance is built during class
 * initialization, so the bundle is loaded once, before the first getInstance call returns.
 */
package com.pelvonia.asteria.flowengine2.resource;

import com.pelvonia.asteria.util.resource.MessageFormatByResource;

import java.util.ResourceBundle;

/**
 * コマンドリソースアクセス用クラスです。
 *
 */
@SuppressWarnings("javadoc")
public class CommandInfo extends MessageFormatByResource {
    /**
     * The help-text codes in this block run from 1 to 69. The value of each constant, not its
     * position here, decides its bundle key.
     */
    public static final int HELP_USER = 1;

    public static final int HELP_UPLOAD = 2;

    public static final int HELP_REGIST = 3;

    public static final int HELP_REGIST_PROJECT = 4;

    public static final int HELP_REGIST_TRIGGER = 5;

    public static final int HELP_REGIST_INTERVAL = 6;

    public static final int HELP_REGIST_SCHEDULE = 7;

    public static final int HELP_REGIST_DAILY = 8;

    public static final int HELP_REGIST_WEEKLY = 9;

    public static final int HELP_REGIST_MONTHLY = 10;

    public static final int HELP_UNREGIST = 11;

    public static final int HELP_UNREGIST_PROJECT = 12;

    public static final int HELP_UNREGIST_TRIGGER = 13;

    public static final int HELP_UNREGIST_SCHEDULE = 14;

    public static final int HELP_CONNECT = 15;

    public static final int HELP_LIST_PROJECT = 16;

    public static final int HELP_LIST_TRIGGER = 17;

    public static final int HELP_EXEC = 18;

    public static final int HELP_SHOW = 19;

    public static final int HELP_CLEAR = 20;

    public static final int HELP_CLEAR_AAC = 21;

    public static final int HELP_CLEAR_CONNECTION = 22;

    public static final int HELP_CLEAR_PROJECT = 23;

    public static final int HELP_SHOW_USER = 24;

    public static final int HELP_SHOW_SESSION = 25;

    public static final int HELP_LIST_SESSION = 26;

    public static final int HELP_LIST_PROJECT_POOL = 27;

    public static final int HELP_POST = 28;

    public static final int HELP_LIST_WORKER = 29;

    public static final int HELP_SHOW_WORKER = 30;

    public static final int HELP_SHOW_REQUEST = 31;

    public static final int HELP_KILL_REQUEST = 32;

    public static final int HELP_STEP = 33;

    public static final int HELP_RESUME = 34;

    public static final int HELP_SHOW_PROJECT = 35;

    public static final int HELP_LIST_MUTEX = 36;

    public static final int HELP_UNLOCK_MUTEX = 37;

    public static final int HELP_LIST_REQUEST = 38;

    public static final int HELP_SUSPEND = 39;

    public static final int HELP_IMPORT = 40;

    /**
     * HELP_EXPORT takes 44 directly after HELP_IMPORT at 40, so no constant here holds 41 to 43. A
     * new code must avoid every value already taken.
     */
    public static final int HELP_EXPORT = 44;

    public static final int HELP_XA = 45;

    public static final int HELP_LIST_TRANSACTION = 46;

    public static final int HELP_SHOW_TRANSACTION = 47;

    public static final int HELP_SVN = 48;

    public static final int HELP_SVN_LOG = 49;

    public static final int HELP_SVN_STATUS = 50;

    public static final int HELP_SVN_UPDATE = 51;

    public static final int HELP_ENABLE = 52;

    public static final int HELP_DISABLE = 53;

    public static final int HELP_RECOVER_TRANSACTION = 54;

    public static final int HELP_LIST_FUNCTION_POOL = 55;

    public static final int HELP_LIST_CONNECTION_POOL = 56;

    public static final int HELP_RERUN_CHECKPOINT = 57;

    public static final int HELP_SHOW_CHECKPOINT = 58;

    public static final int HELP_LIST_CHECKPOINT = 59;

    public static final int HELP_DELETE_CHECKPOINT = 60;

    public static final int HELP_LIST_SERVER = 61;

    public static final int HELP_REPAIR_CHECKPOINT = 62;

    public static final int HELP_GIT = 63;

    public static final int HELP_GIT_LOG = 64;

    public static final int HELP_GIT_STATUS = 65;

    public static final int HELP_GIT_UPDATE = 66;

    public static final int HELP_ENABLE_ALL_TRIGGERS = 67;

    public static final int HELP_DISABLE_ALL_TRIGGERS = 68;

    public static final int HELP_GIT_STASH = 69;

    /**
     * Codes from 1001 label informational results such as export output and trigger switching. The
     * bundle texts for several of them contain a %1 marker.
     */
    public static final int EXPORT_RESULT = 1001;

    public static final int CHANGE_PATH = 1002;

    public static final int VC_STATUS_WORKING_REVISION = 1003;

    public static final int VC_UPDATE_REVISION = 1004;

    public static final int TRIGGER_ENABLE = 1005;

    public static final int TRIGGER_DISABLE = 1006;

    public static final int ALL_TRIGGERS_ENABLE = 1007;

    public static final int ALL_TRIGGERS_DISABLE = 1008;

    /**
     * Codes from 2001 are error messages. They share one key space with the other groups, so each
     * value may appear only once across all ranges. Otherwise two constants would read the same
     * bundle entry.
     */
    public static final int NOT_LOGINED = 2001;

    public static final int FILE_NOT_FOUND = 2011;

    public static final int PARAMETER_NOT_FOUND = 2012;

    public static final int INVALID_INTERVAL_FORMAT = 2013;

    public static final int INVALID_DATE_FORMAT = 2014;

    public static final int INVALID_TIME_FORMAT = 2015;

    public static final int INVALID_DAY_FORMAT = 2016;

    public static final int INVALID_HOLIDAYACTION_FORMAT = 2017;

    public static final int INVALID_WEEK_FORMAT = 2018;

    public static final int UNKNOWN_STREAM_TYPE = 2019;

    public static final int INVALID_EXEC_PARAMETER = 2020;

    public static final int INVALID_ARGUMENT = 2021;

    public static final int INVALID_FLOW_FORMAT = 2022;

    public static final int FAIL_UNREGISTER_TRIGGER = 2023;

    public static final int VC_NOT_MATCHING_TYPE = 2024;

    /**
     * Each of the four VC_GIT_UPDATE codes names one outcome of an update. Only
     * VC_GIT_UPDATE_NOT_COMMITTED has text that reports success.
     */
    public static final int VC_GIT_UPDATE_CONFLICTS = 2025;

    public static final int VC_GIT_UPDATE_FAILED_CANT_DELETE = 2026;

    public static final int VC_GIT_UPDATE_UNCOMMITTED_CHANGES = 2027;

    public static final int VC_GIT_UPDATE_NOT_COMMITTED = 2028;

    /**
     * Codes 2051 to 2055 cover XA and transaction commands. XARESOURCE_NOT_FOUND is the only one
     * whose text carries two markers, %1 and %2.
     */
    public static final int XARESOURCE_NOT_FOUND = 2051;

    public static final int XA_UNKNOWN_FLAG = 2052;

    public static final int XA_NO_TRANSACTIONS = 2053;

    public static final int XA_UNEXPECTED_THROWABLE = 2054;

    public static final int TRANSACTION_NOT_FOUND = 2055;

    /**
     * Placed at 2061, apart from the other version-control codes at 2024 to 2028.
     */
    public static final int VC_MULTIREVISION = 2061;

    /** シングルトン管理へのインスタンス */
    private static CommandInfo _instance = new CommandInfo();

    /**
     * インスタンスを取得します。
     * 
     * @return インスタンス
     */
    public static CommandInfo getInstance() {
        // Returns the one eagerly built instance. The field is assigned during class
        // initialization, so concurrent callers all receive the same object.
        return _instance;
    }

    /**
     * コマンド情報を初期化します。
     */
    protected CommandInfo() {
        // Loads the bundle named
        // "com.pelvonia.asteria.flowengine2.resource.CommandInfoResourceBundle". If it cannot be
        // found, getBundle throws MissingResourceException during class initialization.
        super("FLCM", ResourceBundle.getBundle(CommandInfo.class.getName() + "ResourceBundle"));
    }
}
