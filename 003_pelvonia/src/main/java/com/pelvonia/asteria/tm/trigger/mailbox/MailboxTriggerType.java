/*
 * Abstract base for mailbox polling trigger types: it builds a MailboxPanel from the action and
 * connection types and registers the table columns for mailbox triggers. Each mail-specific column
 * reads the MailboxAction stored as the trigger's related object. The public static helpers format
 * the polling interval, delete condition and HTML mail mode for those columns. Subclasses pass
 * their type and connection type and supply names, icons and licensing.
 */
package com.pelvonia.asteria.tm.trigger.mailbox;

import com.pelvonia.asteria.flowengine2.schedule.ScheduleUtil;
import com.pelvonia.asteria.flowengine2.trigger2.polling.MailboxAction;
import com.pelvonia.asteria.flowengine2.trigger2.polling.PollingTrigger;
import com.pelvonia.asteria.gui.util.MessageUtil;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleRepeat;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.table.ConfigurableColumnInfo;
import com.pelvonia.asteria.tm.trigger.PollingTriggerType;

/**
 * An implementation of TriggerType for mailbox trigger.
 */
public abstract class MailboxTriggerType extends PollingTriggerType {
    public MailboxTriggerType(String actionType,
            String connectionType) {
        // The action type is both the type key and the panel's action type, so one value selects
        // both.
        super(actionType, new MailboxPanel(actionType, connectionType));
        registerColumnRenderer(
                UI.LABEL_NAME,
                getColumnRenderer(UI.LABEL_NAME),
                true);
        registerColumnRenderer(
                UI.LABEL_SUMMARY,
                new ConfigurableColumnInfo.ColumnRenderer() {
                    public Object getColumn(Object t) {
                        PollingTrigger pt = (PollingTrigger) t;
                        // Rows must be PollingTriggers whose related object is a MailboxAction,
                        // otherwise the cast throws.
                        MailboxAction ma = (MailboxAction) pt.getRelatedObject();

                        StringBuffer buf = new StringBuffer();

                        // Example: connection "inbox" with interval text T renders as "inbox[T]".
                        buf.append(ma.getConnectionName())
                           .append("[")
                           .append(getIntervalString(pt))
                           .append("]")
                           ;
                        return buf.toString();
                    }
                },
                true);
        registerColumnRenderer(
                UI.LABEL_CONNECTION_NAME,
                new ConfigurableColumnInfo.ColumnRenderer() {
                    public Object getColumn(Object t) {
                        PollingTrigger pt = (PollingTrigger) t;
                        MailboxAction ma = (MailboxAction) pt.getRelatedObject();

                        return ma.getConnectionName();
                    }
                },
                false);
        registerColumnRenderer(
                UI.LABEL_INTERVAL,
                new ConfigurableColumnInfo.ColumnRenderer() {
                    public Object getColumn(Object t) {
                        // Uses the same interval text as the summary column, so both always agree.
                        return getIntervalString((PollingTrigger) t);
                    }
                },
                false);
        registerColumnRenderer(
                UI.LABEL_FLOW,
                getColumnRenderer(UI.LABEL_FLOW),
                true);
        registerColumnRenderer(
                UI.LABEL_ATTACHMENT_FLOW,
                new ConfigurableColumnInfo.ColumnRenderer() {
                    public Object getColumn(Object t) {
                        PollingTrigger pt = (PollingTrigger) t;
                        MailboxAction ma = (MailboxAction) pt.getRelatedObject();

                        return ma.getAttachmentFlow();
                    }
                },
                true);
        registerColumnRenderer(
                UI.LABEL_EXCEPTION_FLOW,
                new ConfigurableColumnInfo.ColumnRenderer() {
                    public Object getColumn(Object t) {
                        PollingTrigger pt = (PollingTrigger) t;
                        MailboxAction ma = (MailboxAction) pt.getRelatedObject();

                        return ma.getExceptionFlow();
                    }
                },
                true);
        registerColumnRenderer(
                UI.MAILACTION_HTML_MAIL,
                new ConfigurableColumnInfo.ColumnRenderer() {
                    public Object getColumn(Object t) {
                        PollingTrigger pt = (PollingTrigger) t;
                        // Maps the numeric HTML mode to its label through getHtmlMail.
                        return getHtmlMail(pt);
                    }
                },
                true);
        registerColumnRenderer(
                UI.LABEL_STATUS,
                getColumnRenderer(UI.LABEL_STATUS),
                true);
        registerColumnRenderer(
                UI.LABEL_EXEC_COUNT,
                getColumnRenderer(UI.LABEL_EXEC_COUNT),
                true);
        registerColumnRenderer(
                UI.LABEL_LAST_EXEC,
                getColumnRenderer(UI.LABEL_LAST_EXEC),
                true);
        registerColumnRenderer(
                UI.LABEL_NEXT_EXEC,
                getColumnRenderer(UI.LABEL_NEXT_EXEC),
                true);
        registerColumnRenderer(
                UI.LABEL_DELETE_CONDITION,
                new ConfigurableColumnInfo.ColumnRenderer() {
                    public Object getColumn(Object t) {
                        // Throws IllegalStateException for an unknown delete condition, which
                        // surfaces while rendering the table.
                        return getDeleteSummary((PollingTrigger) t);
                    }
                },
                false);
        registerColumnRenderer(
                UI.LABEL_INPROCESS_ACTION,
                new ConfigurableColumnInfo.ColumnRenderer() {
                    public Object getColumn(Object t) {
                        return getInprocessSummary((PollingTrigger) t);
                    }
                },
                false);
        registerColumnRenderer(
                UI.LABEL_TRANSACTION,
                new ConfigurableColumnInfo.ColumnRenderer() {
                    public Object getColumn(Object t) {
                        PollingTrigger pt = (PollingTrigger) t;
                        MailboxAction ma = (MailboxAction) pt.getRelatedObject();
                        // The boolean is autoboxed into the column value.
                        return ma.isTransaction();
                    }
                },
                false);
        registerColumnRenderer(
                UI.LABEL_EXEC_MODE,
                getColumnRenderer(UI.LABEL_EXEC_MODE),
                true);
        registerColumnRenderer(
                UI.LABEL_EXEC_USER,
                getColumnRenderer(UI.LABEL_EXEC_USER),
                true);
        registerColumnRenderer(
                UI.LABEL_DESCRIPTION,
                getColumnRenderer(UI.LABEL_DESCRIPTION),
                true);
    }

    public String getNamePrefix() {
        // Shared by every mailbox subclass, including POP3.
        return "MAIL";
    }

    public static String getIntervalString(PollingTrigger pt) {
        // A missing trigger, schedule or repeat gives interval 0, which is still passed to
        // ScheduleUtil for formatting.
        return ScheduleUtil.getIntervalString(getInterval(pt));
    }

    private static long getInterval(PollingTrigger pt) {
        // Each null check returns 0 instead of throwing, so rendering works for partly configured
        // triggers.
        if (pt == null) {
            return 0;
        }

        ScheduleInfo si = pt.getScheduleInfo();
        if (si == null) {
            return 0;
        }

        ScheduleRepeat sr = si.getRepeat();
        if (sr == null) {
            return 0;
        } else {
            return sr.getInterval();
        }
    }

    public static String getDeleteSummary(PollingTrigger pt) {
        // Unlike getInterval, this assumes a non-null trigger whose related object is a
        // MailboxAction.
        MailboxAction ma = (MailboxAction) pt.getRelatedObject();

        // 1: delete on normal end, 2: delete on return value, 3: never delete
        switch (ma.getDeleteCondition()) {
            case 1:
                return UI.MAILACTION_DELETE_NORMALEND;

            case 2:
                // The return value that triggers deletion is inserted into the formatted message.
                return MessageUtil.getFormatString(
                        UI.MAILACTION_DELETE_RETURNVALUE,
                        ma.getReturnValueForDelete());

            case 3:
                return UI.MAILACTION_DELETE_NONE;

            default:
                // Any code outside 1 to 3 is rejected instead of shown.
                throw new IllegalStateException();
        }
    }

    public static String getHtmlMail(PollingTrigger pt) {
        MailboxAction action = (MailboxAction)pt.getRelatedObject();
        // 10: text, 20: html, 30: text body with html attachment
        if (action.getHtmlMail() == 10) {
            return UI.MAILACTION_HTML_MAIL_USE_TEXT;
        } else if (action.getHtmlMail() == 20) {
            return UI.MAILACTION_HTML_MAIL_USE_HTML;
        } else if (action.getHtmlMail() == 30) {
            return UI.MAILACTION_HTML_MAIL_USE_TEXT_HTML_ATTACH;
        }
        // Any value other than 10, 20 or 30 falls back to the plain text label, same as 10.
        return UI.MAILACTION_HTML_MAIL_USE_TEXT;
    }
}
