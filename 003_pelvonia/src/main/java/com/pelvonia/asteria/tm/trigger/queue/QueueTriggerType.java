/*
 * Describes the queue-polling trigger type for the trigger manager. It supplies the settings
 * panel, display names, icons, mnemonic and license key, and registers the table columns used to
 * list queue triggers. Each custom column renderer takes a row object, casts it to PollingTrigger
 * and reads its related QueueAction for connection, queue and delete-condition data. The interval
 * comes from the trigger's schedule repeat, and the remaining columns reuse renderers obtained
 * through getColumnRenderer.
 */
package com.pelvonia.asteria.tm.trigger.queue;

import com.pelvonia.asteria.flowengine2.schedule.ScheduleUtil;
import com.pelvonia.asteria.flowengine2.trigger2.polling.PollingTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.polling.QueueAction;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleRepeat;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.table.ConfigurableColumnInfo;
import com.pelvonia.asteria.tm.trigger.PollingTriggerType;
import com.pelvonia.asteria.tm.trigger.TriggerType;

import java.awt.event.KeyEvent;

import javax.swing.Icon;

public class QueueTriggerType extends PollingTriggerType {

	/**
	 * Shared by LARGE_ICON and getIconFileName, so the loaded large icon and the reported file
	 * name always match.
	 */
	private static final String ICON_FILENAME = "queuetrigger24.png";

	private static final Icon LARGE_ICON = IconConstants.getImageIcon(ICON_FILENAME);

	private static final Icon SMALL_ICON = IconConstants.getImageIcon("queuetrigger16.png");

	public static final String TYPE = "queue";

	public QueueTriggerType() {
		// The base constructor receives the TYPE key and a new QueuePanel; the columns below are
		// registered only after it has run.
		super(TYPE, new QueuePanel());
		setName(UI.QUEUE_TRIGGER_NAME);
		setShortName(UI.QUEUE_TRIGGER_SHORTNAME);

		registerColumnRenderer(UI.LABEL_NAME, getColumnRenderer(UI.LABEL_NAME), true);
		// The summary joins the connection name, the queue name in brackets and the interval text.
		// The row must be a PollingTrigger whose related object is a QueueAction, or the casts
		// throw ClassCastException.
		registerColumnRenderer(UI.LABEL_SUMMARY, new ConfigurableColumnInfo.ColumnRenderer() {
			public Object getColumn(Object t) {
				PollingTrigger pt = (PollingTrigger) t;
				QueueAction qa = (QueueAction) pt.getRelatedObject();
				StringBuffer buf = new StringBuffer();
				buf.append(qa.getConnectionName()).append("[").append(qa.getQueueName()).append("]").append(
						ScheduleUtil.getIntervalString(getInterval(pt))).append("]");
				return buf.toString();
			}
		}, true);

		registerColumnRenderer(UI.LABEL_CONNECTION_NAME, new ConfigurableColumnInfo.ColumnRenderer() {
			public Object getColumn(Object t) {
				PollingTrigger pt = (PollingTrigger) t;
				QueueAction qa = (QueueAction) pt.getRelatedObject();
				return qa.getConnectionName();
			}
		}, false);

		registerColumnRenderer(UI.LABEL_QUEUE_NAME, new ConfigurableColumnInfo.ColumnRenderer() {
			public Object getColumn(Object t) {
				PollingTrigger pt = (PollingTrigger) t;
				QueueAction qa = (QueueAction) pt.getRelatedObject();
				return qa.getQueueName();
			}
		}, false);

		// Goes through getInterval, so a trigger with no schedule info or no repeat is shown with
		// the interval text for 0.
		registerColumnRenderer(UI.LABEL_INTERVAL, new ConfigurableColumnInfo.ColumnRenderer() {
			public Object getColumn(Object t) {
				PollingTrigger pt = (PollingTrigger) t;
				return ScheduleUtil.getIntervalString(getInterval(pt));
			}
		}, false);
		registerColumnRenderer(UI.LABEL_FLOW, getColumnRenderer(UI.LABEL_FLOW), true);
		registerColumnRenderer(UI.LABEL_STATUS, getColumnRenderer(UI.LABEL_STATUS), true);
		registerColumnRenderer(UI.LABEL_EXEC_COUNT, getColumnRenderer(UI.LABEL_EXEC_COUNT), true);
		registerColumnRenderer(UI.LABEL_LAST_EXEC, getColumnRenderer(UI.LABEL_LAST_EXEC), true);
		registerColumnRenderer(UI.LABEL_NEXT_EXEC, getColumnRenderer(UI.LABEL_NEXT_EXEC), true);

		// Rendered through getDeleteSummary, which throws for any delete condition outside 1 to 3.
		registerColumnRenderer(UI.LABEL_DELETE_MESSAGE_CONDITION, new ConfigurableColumnInfo.ColumnRenderer() {
			public Object getColumn(Object t) {
				return getDeleteSummary((PollingTrigger) t);
			}
		}, false);
		registerColumnRenderer(UI.LABEL_INPROCESS_ACTION, new ConfigurableColumnInfo.ColumnRenderer() {
			public Object getColumn(Object t) {
				return getInprocessSummary((PollingTrigger) t);
			}
		}, false);
		registerColumnRenderer(UI.LABEL_EXEC_MODE, getColumnRenderer(UI.LABEL_EXEC_MODE), true);
		registerColumnRenderer(UI.LABEL_EXEC_USER, getColumnRenderer(UI.LABEL_EXEC_USER), true);
		registerColumnRenderer(UI.LABEL_DESCRIPTION, getColumnRenderer(UI.LABEL_DESCRIPTION), true);

	}

	/**
	 * Walks from the trigger to its schedule info and then to its repeat. It returns 0 as soon as
	 * any link is null, instead of throwing, and otherwise returns the repeat's own interval.
	 */
	private static long getInterval(PollingTrigger pt) {
		if (pt == null)
			return 0;
		ScheduleInfo si = pt.getScheduleInfo();
		if (si == null)
			return 0;
		ScheduleRepeat sr = si.getRepeat();
		if (sr == null)
			return 0;
		return sr.getInterval();
	}

	/**
	 * Maps the QueueAction delete condition to a label: 1 gives the normal-end label, 2 the before
	 * label and 3 the after label. Any other code, including 0, raises IllegalStateException while
	 * the column is rendered.
	 */
	private static String getDeleteSummary(PollingTrigger pt) {
		QueueAction qa = (QueueAction) pt.getRelatedObject();
		switch (qa.getDeleteCondition()) {
		case 1:
			return UI.QUEUE_DELETE_NORMALEND;
		case 2:
			return UI.QUEUE_DELETE_BEFORE;
		case 3:
			return UI.QUEUE_DELETE_AFTER;
		default:
			throw new IllegalStateException();
		}
	}

	public int getMnemonicKey() {
		return KeyEvent.VK_Q;
	}

	public Icon getLargeIcon() {
		return LARGE_ICON;
	}

	public Icon getSmallIcon() {
		return SMALL_ICON;
	}

	public String getShortDescription() {
		return UI.TOOLTIP_NEW_QUEUE_TRIGGER;
	}

	public String getIconFileName() {
		return ICON_FILENAME;
	}

	public String getNamePrefix() {
		return "QUEUE";
	}

	/**
	 * Asks the license provider for its "queue" entry. Any exception, including a
	 * NullPointerException when getLicenseProvider returns null, falls back to "plan-standard".
	 */
	public String getLicenseString() {
		try {
			TriggerType.TriggerLicenseProvider provider = getLicenseProvider();
			return provider.getLicenseString("queue");
		} catch (Exception e) {
			return "plan-standard";
		}
	}

}
