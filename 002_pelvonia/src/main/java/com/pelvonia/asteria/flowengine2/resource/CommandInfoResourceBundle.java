/*
 * Supplies the command message texts as a ListResourceBundle keyed by the decimal strings of the
 * CommandInfo codes, and CommandInfo loads it through ResourceBundle.getBundle by its class name.
 * Lookup works only through those strings: the key "18" finds "Execute flow.", and a code with no
 * row here makes ResourceBundle.getString throw MissingResourceException. Rows are grouped as in
 * CommandInfo, help texts first, then result messages, then errors. The order has no effect on
 * lookup.
 */
package com.pelvonia.asteria.flowengine2.resource;

import java.util.ListResourceBundle;

/**
 * The class must stay public and keep a public no-argument constructor, here the implicit one,
 * because ResourceBundle.getBundle creates it reflectively from its name.
 */
@SuppressWarnings("javadoc")
public class CommandInfoResourceBundle extends ListResourceBundle {
    /**
     * {@inheritDoc}
     */
    public Object[][] getContents() {
        // Returns the shared static array itself, not a copy. ListResourceBundle reads it once, on
        // first use, to build its lookup table, so each row must be a two-element array whose
        // first element is a String key; this is why every code passes through Integer.toString.
        // Changing the array after that first lookup no longer changes what the bundle returns.
        return contents;
    }

    /**
     * Each row pairs a code with its text, so adding a message means adding a constant to
     * CommandInfo and a row here that uses the same constant. Keys come from the constants
     * themselves, so renumbering a constant moves its key with it. Texts with %1 or %2 markers,
     * such as the FILE_NOT_FOUND text "File not found : %1", are stored exactly as written, and
     * nothing here fills them in. HELP_SVN_UPDATE and HELP_GIT_UPDATE map to the same wording,
     * which is allowed because only the keys must differ.
     */
    static final Object[][] contents = {
            {Integer.toString(CommandInfo.HELP_USER), "Show username."},
            {Integer.toString(CommandInfo.HELP_UPLOAD), "Upload file to user's home directory."},
            {Integer.toString(CommandInfo.HELP_REGIST), "Register project and execute settings."},
            {Integer.toString(CommandInfo.HELP_REGIST_PROJECT), "Register project file."},
            {Integer.toString(CommandInfo.HELP_REGIST_TRIGGER), "Register %1 execute settings."},
            {Integer.toString(CommandInfo.HELP_REGIST_INTERVAL), "Register interval execute settings."},
            {Integer.toString(CommandInfo.HELP_REGIST_SCHEDULE), "Register schedule."},
            {Integer.toString(CommandInfo.HELP_REGIST_DAILY), "Register daily schedule."},
            {Integer.toString(CommandInfo.HELP_REGIST_WEEKLY), "Register weekly schedule."},
            {Integer.toString(CommandInfo.HELP_REGIST_MONTHLY), "Register monthly schedule."},
            {Integer.toString(CommandInfo.HELP_UNREGIST), "Unregister project and execute settings."},
            {Integer.toString(CommandInfo.HELP_UNREGIST_PROJECT), "Unregister project file."},
            {Integer.toString(CommandInfo.HELP_UNREGIST_TRIGGER), "Unegister %1 execute settings."},
            {Integer.toString(CommandInfo.HELP_UNREGIST_SCHEDULE), "Unregister schedule."},
            {Integer.toString(CommandInfo.HELP_CONNECT), "Connect to Flow service."},
            {Integer.toString(CommandInfo.HELP_LIST_PROJECT), "Show project list."},
            {Integer.toString(CommandInfo.HELP_LIST_TRIGGER), "Show %1 execute settings list."},
            {Integer.toString(CommandInfo.HELP_EXEC), "Execute flow."}, {Integer.toString(CommandInfo.HELP_SHOW), "Show item details."},
            {Integer.toString(CommandInfo.HELP_CLEAR), "Clear item settings."}, {Integer.toString(CommandInfo.HELP_CLEAR_AAC), "Clear AAC cache."},
            {Integer.toString(CommandInfo.HELP_CLEAR_CONNECTION), "Clear connection pool."},
            {Integer.toString(CommandInfo.HELP_CLEAR_PROJECT), "Clear project pool."},
            {Integer.toString(CommandInfo.HELP_SHOW_USER), "Show user information."},
            {Integer.toString(CommandInfo.HELP_SHOW_SESSION), "Show session information."}, {Integer.toString(CommandInfo.HELP_LIST_SESSION), "List sessions."},
            {Integer.toString(CommandInfo.HELP_LIST_PROJECT_POOL), "List project pool."},
            {Integer.toString(CommandInfo.HELP_POST), "Post execution of flow."},
            {Integer.toString(CommandInfo.HELP_LIST_WORKER), "Show flow worker list."},
            {Integer.toString(CommandInfo.HELP_SHOW_WORKER), "Show worker state information."},
            {Integer.toString(CommandInfo.HELP_SHOW_REQUEST), "Show request state information."},
            {Integer.toString(CommandInfo.HELP_KILL_REQUEST), "Kill flow."}, {Integer.toString(CommandInfo.HELP_STEP), "Execute next step of suspended flow."},
            {Integer.toString(CommandInfo.HELP_RESUME), "Resume execution of flow."},
            {Integer.toString(CommandInfo.HELP_SHOW_PROJECT), "Show project information."},
            {Integer.toString(CommandInfo.HELP_LIST_MUTEX), "List mutexes."}, {Integer.toString(CommandInfo.HELP_UNLOCK_MUTEX), "Unlock mutex."},
            {Integer.toString(CommandInfo.HELP_LIST_REQUEST), "List requests."}, {Integer.toString(CommandInfo.HELP_SUSPEND), "Suspend execution of flow."},
            {Integer.toString(CommandInfo.HELP_IMPORT), "Import execute settings."}, {Integer.toString(CommandInfo.HELP_EXPORT), "Export execute settings."},
            {Integer.toString(CommandInfo.HELP_XA), "Execute XAResource#%1."}, {Integer.toString(CommandInfo.HELP_LIST_TRANSACTION), "List transactions."},
            {Integer.toString(CommandInfo.HELP_SHOW_TRANSACTION), "Show transaction."},
            {Integer.toString(CommandInfo.HELP_SVN), "Execute subversion command."},
            {Integer.toString(CommandInfo.HELP_SVN_LOG), "Show svn log message."},
            {Integer.toString(CommandInfo.HELP_SVN_STATUS), "Show svn status message."},
            {Integer.toString(CommandInfo.HELP_SVN_UPDATE), "Update working copy."}, {Integer.toString(CommandInfo.HELP_ENABLE), "Enable execute settings."},
            {Integer.toString(CommandInfo.HELP_DISABLE), "Disable execute settings."},
            {Integer.toString(CommandInfo.HELP_RECOVER_TRANSACTION), "Recover transaction."},
            {Integer.toString(CommandInfo.HELP_LIST_FUNCTION_POOL), "List function pool."},
            {Integer.toString(CommandInfo.HELP_LIST_CONNECTION_POOL), "List connection pool."},
            {Integer.toString(CommandInfo.HELP_RERUN_CHECKPOINT), "Refun flow from CheckPoint."},
            {Integer.toString(CommandInfo.HELP_SHOW_CHECKPOINT), "Show a CheckPoint flow request."},
            {Integer.toString(CommandInfo.HELP_LIST_CHECKPOINT), "List CheckPoint flow requests."},
            {Integer.toString(CommandInfo.HELP_DELETE_CHECKPOINT), "Delete a CheckPoint flow request status."},
            {Integer.toString(CommandInfo.HELP_LIST_SERVER), "List servers."},
            {Integer.toString(CommandInfo.HELP_REPAIR_CHECKPOINT), "チェックポイントフローのステータスをリトライ待ちへ変更します"},
            {Integer.toString(CommandInfo.HELP_GIT), "Execute git command."},
            {Integer.toString(CommandInfo.HELP_GIT_LOG), "Show git log message."},
            {Integer.toString(CommandInfo.HELP_GIT_STATUS), "Show git status message."},
            {Integer.toString(CommandInfo.HELP_GIT_UPDATE), "Update working copy."},
            {Integer.toString(CommandInfo.HELP_ENABLE_ALL_TRIGGERS), "Enable execute settings of all triggers."},
            {Integer.toString(CommandInfo.HELP_DISABLE_ALL_TRIGGERS), "Disable execute settings of all triggers."},
            {Integer.toString(CommandInfo.HELP_GIT_STASH), "Show and delete git stashes."},

            {Integer.toString(CommandInfo.EXPORT_RESULT), "Export execute settings.: %1"}, {Integer.toString(CommandInfo.CHANGE_PATH), "Change path:"},
            {Integer.toString(CommandInfo.VC_STATUS_WORKING_REVISION), "Working revision: %1"},
            {Integer.toString(CommandInfo.VC_UPDATE_REVISION), "Update revision to %1"},
            {Integer.toString(CommandInfo.TRIGGER_ENABLE), "Enable execute settings : %1"},
            {Integer.toString(CommandInfo.TRIGGER_DISABLE), "Disable execute settings : %1"},
            {Integer.toString(CommandInfo.ALL_TRIGGERS_ENABLE), "Enable the execution settings of all triggers."},
            {Integer.toString(CommandInfo.ALL_TRIGGERS_DISABLE), "Disable the execution settings of all triggers."},

            {Integer.toString(CommandInfo.NOT_LOGINED), "Not logged in."}, {Integer.toString(CommandInfo.FILE_NOT_FOUND), "File not found : %1"},
            {Integer.toString(CommandInfo.PARAMETER_NOT_FOUND), "Parameter not found : %1"},
            {Integer.toString(CommandInfo.INVALID_INTERVAL_FORMAT), "Invalid interval format. : %1"},
            {Integer.toString(CommandInfo.INVALID_DATE_FORMAT), "Invalid date format : %1"},
            {Integer.toString(CommandInfo.INVALID_TIME_FORMAT), "Invalid time format : %1"},
            {Integer.toString(CommandInfo.INVALID_DAY_FORMAT), "Invalid day format : %1"},
            {Integer.toString(CommandInfo.INVALID_HOLIDAYACTION_FORMAT), "Invalid holiday action format : %1"},
            {Integer.toString(CommandInfo.INVALID_WEEK_FORMAT), "Invalid week format : %1"},
            {Integer.toString(CommandInfo.UNKNOWN_STREAM_TYPE), "Unknown stream type : %1"},
            {Integer.toString(CommandInfo.INVALID_EXEC_PARAMETER), "Invalid parameter : %1"},
            {Integer.toString(CommandInfo.INVALID_ARGUMENT), "Invalid argument : %1"},
            {Integer.toString(CommandInfo.INVALID_FLOW_FORMAT), "Invalid flow name : %1"},
            {Integer.toString(CommandInfo.FAIL_UNREGISTER_TRIGGER), "Failure unregister trigger : %1"},
            {Integer.toString(CommandInfo.VC_NOT_MATCHING_TYPE), "Repository not found for type: %1"},
            {Integer.toString(CommandInfo.VC_GIT_UPDATE_CONFLICTS), "Update stopped with above conflicts."},
            {Integer.toString(CommandInfo.VC_GIT_UPDATE_FAILED_CANT_DELETE), "Update stopped. Could not delete above files."},
            {Integer.toString(CommandInfo.VC_GIT_UPDATE_UNCOMMITTED_CHANGES), "Update failed. Undo or stash above changes and try again."},
            {Integer.toString(CommandInfo.VC_GIT_UPDATE_NOT_COMMITTED), "Update successful. Commit changes to complete update process."},
            {Integer.toString(CommandInfo.XARESOURCE_NOT_FOUND), "XAResource not found: %1.%2"}, {Integer.toString(CommandInfo.XA_UNKNOWN_FLAG), "Unknown flag : %1"},
            {Integer.toString(CommandInfo.XA_NO_TRANSACTIONS), "No transaction remains"},
            {Integer.toString(CommandInfo.XA_UNEXPECTED_THROWABLE), "XA command error : %1"},
            {Integer.toString(CommandInfo.TRANSACTION_NOT_FOUND), "Transaction not found: %1"},

            {Integer.toString(CommandInfo.VC_MULTIREVISION), "Too many revision specified."},};
}
