/*
 * Edits a queue-polling trigger in a Swing form. The constructor builds and lays out two titled
 * sub-panels: one for the queue connection, queue name, selection and message-deletion option, and
 * one for the repeat interval and holiday handling. setController binds the combo models to a
 * TriggerSettingController, and setTrigger copies an existing PollingTrigger into the widgets.
 * createTrigger validates the widgets and builds a new PollingTrigger that wraps a QueueAction and
 * a ScheduleInfo. setup places this panel and the main-flow widgets on a TriggerTablePane and
 * registers its change listener, and cleanup removes those additions and listeners again.
 */
package com.pelvonia.asteria.tm.trigger.queue;

import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerException;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.flowengine2.trigger2.polling.PollingTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.polling.QueueAction;
import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleLifetime;
import com.pelvonia.asteria.schedule.ScheduleRepeat;
import com.pelvonia.asteria.schedule.ScheduleStart;
import com.pelvonia.asteria.tm.gui.ConnectionNameComboBoxModel;
import com.pelvonia.asteria.tm.gui.HolidayNameComboBoxModel;
import com.pelvonia.asteria.tm.gui.ProjectComponentSet;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.trigger.AbstractTriggerPanel;
import com.pelvonia.asteria.tm.trigger.CommonSettingPanel;
import com.pelvonia.asteria.tm.trigger.TriggerSettingController;
import com.pelvonia.asteria.tm.trigger.TriggerTablePane;
import com.pelvonia.gui.util.GuiUtil;
import com.pelvonia.gui.util.SpringLayoutUtil;
import com.pelvonia.swing.JNumberField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

/**
 * A panel for Queue trigger.
 */
public class QueuePanel extends AbstractTriggerPanel {
	
	/**
	 * Schedule ID taken from the trigger passed to setTrigger and copied into the new ScheduleInfo
	 * by createTrigger, so a rebuilt trigger keeps the same ID; null when the form holds a new
	 * trigger or was cleared with setTrigger(null).
	 */
	private String _scheduleId = null;

	private JPanel _pnlQueue = new JPanel(new SpringLayout());

	private JLabel _lblConnection = new JLabel(UI.LABEL_CONNECTION_NAME);
	
	private JComboBox _cmbConnection = new JComboBox();

	private JLabel _lblInProcessAction = new JLabel(UI.LABEL_INPROCESS_ACTION);

	private JComboBox _cmbInProcessAction = new JComboBox();


	
	private JLabel _lblQueueName;

	private JTextField _txtQueueName;
	
	private JLabel _lblSelection;

	private JTextField _txtSelection;
	
	
	private JPanel _pnlRepeat;

	private JLabel _lblInterval;
	
	private JLabel _lblHour;
	
	private JLabel _lblMin;

	private JLabel _lblSec;

	private JLabel _holidayActionLabel;
	
	private JLabel _holidaySettingLabel;
	
	private JNumberField _txtHour;
	
	private JNumberField _txtMin;

	private JNumberField _txtSec;

	private JComboBox _cmbHolidayAction;
	
	private JComboBox _cmbHolidaySetting;
	
	// delete condition
	private JLabel _lblDeleteCondition;
	
	private ButtonGroup _bgDeleteCondition;
	
	private JRadioButton _rbBefore;

	private JRadioButton _rbNormalEnd;

	private JRadioButton _rbAfter;

	
	/**
	 * Main-flow selector whose label, text field, button and extra components are not placed in
	 * this panel but in the common setting panel during setup.
	 */
	private ProjectComponentSet _mainFlow;
	
	/**
	 * Construct.
	 */
	public QueuePanel() {
		super(new BorderLayout());
		
		// Item order matters only for display; createTrigger and setTrigger map these entries by
		// value (skip to 1, anything else to 2), not by index.
		_cmbInProcessAction.addItem(UI.POLLING_INPROCESS_SKIP);
		_cmbInProcessAction.addItem(UI.POLLING_INPROCESS_WAIT);
		GuiUtil.adjustPreferredSize(_cmbInProcessAction);
		
		_lblQueueName = new JLabel(UI.LABEL_QUEUE_NAME);
		_txtQueueName = new JTextField(10);

		_lblSelection = new JLabel(UI.LABEL_QUEUE_SELECTION);
		_txtSelection = new JTextField(15);

		_pnlRepeat = new JPanel(new SpringLayout());
		_lblInterval = new JLabel(UI.LABEL_INTERVAL);
		_lblHour = new JLabel(UI.LABEL_HOUR);
		_lblMin = new JLabel(UI.LABEL_MIN);
		_lblSec = new JLabel(UI.LABEL_SEC);
		_holidayActionLabel = new JLabel(UI.LABEL_HOLIDAY_ACTION);
		_holidaySettingLabel = new JLabel(UI.LABEL_HOLIDAY_SETTING);

		Integer zero = new Integer(0);
		_txtHour = new JNumberField(zero, 2);
		_txtMin = new JNumberField(zero, 2);
		_txtSec = new JNumberField(zero, 2);
		// The fourth option, HOLIDAY_DO, maps to no holiday action in createScheduleInfo, so no
		// holiday rule is stored for it.
		_cmbHolidayAction = new JComboBox(
				new Object[]{UI.HOLIDAY_DO, UI.HOLIDAY_CANCEL, UI.HOLIDAY_BEFORE,  UI.HOLIDAY_AFTER});
		GuiUtil.adjustPreferredSize(_cmbHolidayAction);
		_cmbHolidaySetting = new JComboBox();
		
		_lblDeleteCondition = new JLabel(UI.LABEL_DELETE_MESSAGE_CONDITION);
		_bgDeleteCondition = new ButtonGroup();
		_rbBefore = new JRadioButton(UI.QUEUE_DELETE_BEFORE);
		_rbNormalEnd = new JRadioButton(UI.QUEUE_DELETE_NORMALEND);
		_rbAfter = new JRadioButton(UI.QUEUE_DELETE_AFTER);
		// Normal end is the default delete condition, matching code 1 in createTrigger, until
		// setTrigger loads a different one.
		_rbNormalEnd.setSelected(true);
		_bgDeleteCondition.add(_rbBefore);
		_bgDeleteCondition.add(_rbNormalEnd);
		_bgDeleteCondition.add(_rbAfter);
		
		_mainFlow = new ProjectComponentSet();

		// 1st panel (Queue)
		add(_pnlQueue, BorderLayout.NORTH);
		_pnlQueue.add(_lblConnection);
		_pnlQueue.add(_cmbConnection);
		_pnlQueue.add(_lblInProcessAction);
		_pnlQueue.add(_cmbInProcessAction);
		_pnlQueue.add(_lblQueueName);
		_pnlQueue.add(_txtQueueName);
		_pnlQueue.add(_lblSelection);
		_pnlQueue.add(_txtSelection);
		_pnlQueue.add(_lblDeleteCondition);
		_pnlQueue.add(_rbBefore);
		_pnlQueue.add(_rbNormalEnd);
		_pnlQueue.add(_rbAfter);
		_pnlQueue.setBorder(
				BorderFactory.createTitledBorder(UI.LABEL_QUEUE_SETTING));

		// 2nd panel (repeat interval)
		add(_pnlRepeat, BorderLayout.CENTER);
		_pnlRepeat.add(_lblInterval);
		_pnlRepeat.add(_lblHour);
		_pnlRepeat.add(_lblMin);
		_pnlRepeat.add(_lblSec);
		_pnlRepeat.add(_txtHour);
		_pnlRepeat.add(_txtMin);
		_pnlRepeat.add(_txtSec);
		_pnlRepeat.add(_holidayActionLabel);
		_pnlRepeat.add(_holidaySettingLabel);
		_pnlRepeat.add(_cmbHolidayAction);
		_pnlRepeat.add(_cmbHolidaySetting);
		_pnlRepeat.setBorder(
				BorderFactory.createTitledBorder(UI.LABEL_REPETITION_SETUP));
	


		SpringLayout layout = (SpringLayout) _pnlQueue.getLayout();

		// connection and inprocess
		SpringLayoutUtil.makeLine(
				layout,
				_pnlQueue,
				_pnlQueue,
				_pnlQueue,
				new Component[] {_lblConnection, _cmbConnection, _lblInProcessAction, _cmbInProcessAction},
				5,
				5,
				5);
		// Puts 30 pixels between the connection combo and the in-process label so the two
		// label/field pairs on the first row read as separate groups.
		layout.putConstraint(SpringLayout.WEST, _lblInProcessAction, 30, SpringLayout.EAST, _cmbConnection);

		// queue name
		SpringLayoutUtil.makeLine(
				layout,
				_pnlQueue,
				_pnlQueue,
				_cmbConnection,
				new Component[] {_lblQueueName, _txtQueueName, _lblSelection, _txtSelection,},
				5,
				5,
				5);
		// Same 30-pixel separation for the selection pair on the queue-name row, which is anchored
		// below _cmbConnection.
		layout.putConstraint(SpringLayout.WEST, _lblSelection, 30, SpringLayout.EAST, _txtQueueName);
		
		// delete on message
		SpringLayoutUtil.makeLine(
				layout,
				_pnlQueue,
				_pnlQueue,
				_txtQueueName,
				new Component[] {_lblDeleteCondition},
				5,
				5,
				5);
		SpringLayoutUtil.makeLine(
				layout,
				_pnlQueue,
				_pnlQueue,
				_lblDeleteCondition,
				new Component[] {_rbBefore, _rbNormalEnd, _rbAfter},
				5,
				5,
				5);
		layout.putConstraint(SpringLayout.WEST, _rbNormalEnd, 20, SpringLayout.EAST, _rbBefore);
		layout.putConstraint(SpringLayout.WEST, _rbAfter, 20, SpringLayout.EAST, _rbNormalEnd);
		

		// Spring arrangement of the bottom of the panel
		layout.putConstraint(SpringLayout.SOUTH, _pnlQueue, 5, SpringLayout.SOUTH, _rbAfter);


		// repeat setting
		layout = (SpringLayout) _pnlRepeat.getLayout();

		// interval
		SpringLayoutUtil.makeLine(
				layout,
				_pnlRepeat,
				_pnlRepeat,
				_pnlRepeat,
				new Component[] {_lblInterval, _txtHour, _lblHour, _txtMin, _lblMin, _txtSec, _lblSec,},
				5,
				5,
				5);

		// holiday action
		SpringLayoutUtil.makeLine(
				layout,
				_pnlRepeat,
				_pnlRepeat,
				_txtHour,
				new Component[] {_holidayActionLabel, _cmbHolidayAction, _holidaySettingLabel, _cmbHolidaySetting},
				5,
				5,
				5);
		// Separates the holiday-setting pair from the holiday-action combo on the row anchored
		// below _txtHour.
		layout.putConstraint(SpringLayout.WEST, _holidaySettingLabel, 30, SpringLayout.EAST, _cmbHolidayAction);


	}
	

	@Override
	public ProjectComponentSet getMainFlowField() {
		return _mainFlow;
	}
	
	@Override
	public void setController(TriggerSettingController ctrl) {
		// Returning early for the same controller avoids rebuilding the combo models, which would
		// drop the current selections.
		if (getController() == ctrl) {
			return;
		}
		super.setController(ctrl);
		
		_mainFlow.setProjectListProvider(ctrl);
		_cmbConnection.setModel(new ConnectionNameComboBoxModel(ctrl, "QueueConnection"));
		HolidayNameComboBoxModel model = new HolidayNameComboBoxModel(ctrl);
		_cmbHolidaySetting.setModel(model);
		_cmbHolidaySetting.setRenderer(model.getRenderer());

		// Clearing the preferred size first lets Swing compute it from the newly set model before
		// adjustPreferredSize runs; otherwise the size fixed in an earlier call would stay.
		_cmbConnection.setPreferredSize(null);
		GuiUtil.adjustPreferredSize(_cmbConnection);
		_cmbHolidaySetting.setPreferredSize(null);
		GuiUtil.adjustPreferredSize(_cmbHolidaySetting);
	}
	
	@Override
	public Trigger createTrigger() throws TriggerException {
		java.util.ArrayList confirmedMessages = new java.util.ArrayList();
		String msg = null;
		// Validation repeats until getErrorMessage returns null. Messages are compared by
		// reference to the UI constants: for the two confirm messages, No aborts with null and Yes
		// records the message in confirmedMessages, which is passed to the next pass; any other
		// message is shown and the method returns null.
		while ((msg = getErrorMessage(confirmedMessages)) != null) {
			if (msg == UI.CONFIRM_END_BEFORE_NOW || msg == UI.CONFIRM_START_BEFORE_NOW) {
				int code = MessageDialog.showConfirmDialog(this, msg); 
				if (code == javax.swing.JOptionPane.NO_OPTION) {
					return null;
				}
				confirmedMessages.add(msg);
			}
			else if (msg != null) {
				MessageDialog.showMessage(msg);
				return null;
			}
		}

		// The project ID combines the controller's user name with the selected project, so the
		// main flow is resolved within that user's projects.
		TriggerObject main = new TriggerObject(
				new com.pelvonia.asteria.flowengine2.flow.ProjectId(_ctrl.getUserName(), _mainFlow.getProjectName()),
				_mainFlow.getFlowName());
		
		String connection = (String)_cmbConnection.getSelectedItem();
		QueueAction action = new QueueAction(connection, main);
		String queueName = _txtQueueName.getText();
		action.setQueueName(queueName);
		String selection = _txtSelection.getText();
		// An empty selection leaves the action's selection unset rather than storing an empty
		// string.
		if (selection.length() != 0) {
		    action.setSelection(selection);
		}
		// delete condition: 2 = before, 1 = on normal end, 3 = after
		action.setDeleteCondition((_rbBefore.isSelected()) ? 2 :
		    (_rbNormalEnd.isSelected()) ? 1 : 3);
		// The schedule ID is set after creation only when editing, so a new trigger keeps whatever
		// ID ScheduleInfo assigns itself.
		ScheduleInfo info = createScheduleInfo();
		if (_scheduleId != null) {
			info.setID(_scheduleId);
		}
		PollingTrigger ret = new PollingTrigger("queue", info, action);
		// in-process action: 1 = skip, 2 = wait
		ret.setInProcessAction(UI.POLLING_INPROCESS_SKIP.equals(_cmbInProcessAction.getSelectedItem()) ? 
				1 :
				2);
		return ret;
	}
	
	/**
	 * Create a ScheduleInfo
	 * @return
	 */
	private ScheduleInfo createScheduleInfo() {
		// The start is a default ScheduleStart and the lifetime is null, so only the repeat
		// interval and holiday rule come from the form.
		ScheduleStart start = new ScheduleStart();
		ScheduleLifetime lifetime = null;
		
		// Blank fields count as 0, so 0 h, 5 min and blank seconds gives (0*60+5)*60+0 = 300
		// seconds; 1 h 2 min 3 s gives (1*60+2)*60+3 = 3723.
		int hour = parseInt(_txtHour.getText());
		int min = parseInt(_txtMin.getText());
		int sec = parseInt(_txtSec.getText());
		long interval = (hour * 60 + min) * 60 + sec;
		
		ScheduleRepeat repeat = new ScheduleRepeat(interval);
		
		ScheduleInfo info = new ScheduleInfo(_ctrl.getUserName(), start, repeat, lifetime);
		String holidayName = (String) _cmbHolidaySetting.getSelectedItem();
		// An empty holiday name counts as no name, so no holiday rule is stored.
		if ("".equals(holidayName)) {
			holidayName = null;
		}
		Object selectedAction = _cmbHolidayAction.getSelectedItem();
		ScheduleInfo.HolidayAction holidayAction = null;
		// HOLIDAY_BEFORE maps to MINUS, HOLIDAY_AFTER to PLUS and HOLIDAY_CANCEL to SKIP;
		// HOLIDAY_DO matches none of them and leaves the action null.
		if (UI.HOLIDAY_BEFORE.equals(selectedAction)) {
			holidayAction = ScheduleInfo.HolidayAction.MINUS;
		}
		if (UI.HOLIDAY_AFTER.equals(selectedAction)) {
			holidayAction = ScheduleInfo.HolidayAction.PLUS;
		}
		if (UI.HOLIDAY_CANCEL.equals(selectedAction)) {
			holidayAction = ScheduleInfo.HolidayAction.SKIP;
		}
		
		// A holiday rule is stored only when both a name and a non-DO action are chosen; either
		// one alone is ignored.
		if (holidayName != null && holidayAction != null) {
			info.setHoliday(holidayName, holidayAction);
		}
		
		return info;
	}
	
	/**
	 * Convert a string to a numeric
	 * @param s
	 * @return
	 */
	private static int parseInt(String s) {
		// Null or empty text gives 0, text Integer.parseInt rejects gives -1, and any other text
		// gives its parsed value.
		if (s == null || s.length() == 0) {
			return 0;
		}
		try {
			return Integer.parseInt(s);
		} catch (java.lang.NumberFormatException e) {
		}
		return -1;
	}
	
	/**
	 * チェックし、エラーがあれば対応するメッセージを返す
	 * 正常な場合はnullを返す
	 * @return
	 */
	private String getErrorMessage(ArrayList confirmedMessages) {
		// Checks run in order and the first failure is returned. The connection must be a
		// non-empty String, and the queue name must be non-empty. At least one of hour, minute and
		// second must be filled in. The selection is optional, and confirmedMessages is not read
		// here.
		if (!(_cmbConnection.getSelectedItem() instanceof String)
		|| ((String)_cmbConnection.getSelectedItem()).length() == 0) {
			return UI.NO_CONNECTION_NAME;
		}
		if (_txtQueueName.getText().length() == 0) {
			return UI.NO_QUEUE_NAME;
		}
		if (_txtHour.getText().length() == 0 && _txtMin.getText().length() == 0
		 && _txtSec.getText().length() == 0) {
			return UI.NO_REPEAT_INVERVAL;
		}
		
		return null;
	}

	@Override
	public void setTrigger(Trigger t) {
		// A null trigger resets the form: empty texts, skip as in-process action, no main flow,
		// and an unchanged delete-condition radio.
		PollingTrigger pt = (PollingTrigger) t;
		QueueAction action = (pt == null) ? null : (QueueAction) pt.getPollingAction();
		_scheduleId = (pt == null) ? null : pt.getScheduleId();
		
		TriggerObject mainFlow = (action == null) ? null : action.getMainFlow();
		_mainFlow.setTriggerObject(mainFlow);
		
		_cmbConnection.setSelectedItem((action == null) ? null : action.getConnectionName());
		_cmbInProcessAction.setSelectedItem((pt == null || pt.getInProcessAction() == 1) ?
				UI.POLLING_INPROCESS_SKIP : UI.POLLING_INPROCESS_WAIT);
		_txtQueueName.setText((action == null) ? "" : action.getQueueName());
		_txtSelection.setText((action == null) ? "" : action.getSelection());
		if (action != null) {
		    // Codes other than 2 and 1 select After, so an unknown value loads as 3.
		    if (action.getDeleteCondition() == 2) {
		        _rbBefore.setSelected(true);
		    } else if (action.getDeleteCondition() == 1) {
		        _rbNormalEnd.setSelected(true);
		    } else {
		        _rbAfter.setSelected(true);
		    }
		}
		
		ScheduleInfo info = (pt == null) ? null : pt.getScheduleInfo();
		ScheduleRepeat repeat = (info == null) ? null : info.getRepeat();
		// Only an INTERVAL repeater fills the time fields; other repeater types leave them blank.
		if (repeat != null
		&& ScheduleRepeat.RepeaterType.INTERVAL.equals(repeat.getRepeaterType())) {
			long interval = repeat.getInterval();
			
			// Splits the seconds back into fields, for example 3723: sec = 3, then 62, min = 2,
			// then hour = 1. Hours are not wrapped at 24, so 90000 seconds shows as 25, 0, 0.
			int sec = (int) (interval % 60);
			interval /= 60;
			int min = (int) (interval % 60);
			interval /= 60;
			int hour = (int) interval;
			_txtHour.setText(String.valueOf(hour));
			_txtMin.setText(String.valueOf(min));
			_txtSec.setText(String.valueOf(sec));
		}
		else {
			_txtHour.setText("");
			_txtMin.setText("");
			_txtSec.setText("");
		}

		ScheduleInfo.HolidayAction holidayAction = (info == null) ? null : info.getHolidayAction();
		String selectedAction = UI.HOLIDAY_DO;
		if (holidayAction == null) {
			_cmbHolidaySetting.setSelectedItem(null);
			
		}
		else {
			if (holidayAction.equals(ScheduleInfo.HolidayAction.MINUS)) {
				selectedAction = UI.HOLIDAY_BEFORE;
			}
			else if (holidayAction.equals(ScheduleInfo.HolidayAction.PLUS)) {
				selectedAction = UI.HOLIDAY_AFTER;
			}
			else if (holidayAction.equals(ScheduleInfo.HolidayAction.SKIP)) {
				selectedAction = UI.HOLIDAY_CANCEL;
			}
			// The selection made here is replaced by the setSelectedItem call below, which uses ""
			// when the schedule has no holiday name.
			_cmbHolidaySetting.setSelectedItem(info.getHolidayName());
		}
		String holidayName = (info == null) ? null : info.getHolidayName();
		_cmbHolidaySetting.setSelectedItem((holidayName == null) ? "" : holidayName);
		
		// Without a holiday name the action always shows HOLIDAY_DO, whatever action the schedule
		// holds.
		if (holidayName == null) {
			selectedAction = UI.HOLIDAY_DO;
		}
		_cmbHolidayAction.setSelectedItem(selectedAction);
		
		// The holiday combo is enabled only when its model offers more than one item.
		_cmbHolidaySetting.setEnabled(_cmbHolidaySetting.getItemCount() > 1);
		revalidate();		
	}
	
	/**
	 * 親パネルに対する各種処理を行う。
	 * @param panel
	 */
	@Override
	public void setup(TriggerTablePane panel) {
		CommonSettingPanel pnlCommon = panel.getCommonSettingPanel();
		// Queue triggers hide the session-lifetime setting of the common panel.
		pnlCommon.setSessionLifetimeVisible(false);
		
		pnlCommon.adjustLabelWidth(new JLabel[] {
				_lblConnection, _lblQueueName,
				_holidayActionLabel, _lblInterval, _lblDeleteCondition,
				_mainFlow.getFlowLabel()
				});
		
		panel.add(pnlCommon, "fix");
		panel.add(this, "vary");
		
		// The main-flow widgets are added to the common panel's project area, and cleanup removes
		// the label, text field and button again.
		JPanel flowPanel = pnlCommon.getProjectComponentPanel();
		flowPanel.add(_mainFlow.getFlowLabel());
		flowPanel.add(_mainFlow.getFlowText());
		flowPanel.add(_mainFlow.getSelectButton());
		Component[] components = _mainFlow.getComponents();
		for (int i = 0; i < components.length; i++) {
			flowPanel.add(components[i]);
			
		}
		SpringLayout layout = (SpringLayout) flowPanel.getLayout();
   		// Only the extra main-flow components are laid out in one line here; the label, text field
   		// and button added above are not passed to makeLine.
   		SpringLayoutUtil.makeLine(
    				layout,
    				flowPanel,
    				flowPanel,
    				flowPanel,
    				components,
    				5,
    				5,
    				5);
   		// The flow panel's height follows its last extra component, so getComponents must return
   		// at least one element or this index fails.
   		layout.putConstraint(SpringLayout.SOUTH, flowPanel,  0,  SpringLayout.SOUTH, components[components.length - 1]);
   		
		// add listener
		TriggerTablePane.ItemDocumentListener l = panel.getItemDocumentListener();
		_cmbConnection.addItemListener(l);
		_txtQueueName.getDocument().addDocumentListener(l);
		_txtSelection.getDocument().addDocumentListener(l);
		_txtHour.getDocument().addDocumentListener(l);
		_txtMin.getDocument().addDocumentListener(l);
		_txtSec.getDocument().addDocumentListener(l);
		_cmbHolidayAction.addItemListener(l);
		_cmbHolidaySetting.addItemListener(l);
		_rbBefore.addItemListener(l);
		_rbNormalEnd.addItemListener(l);
		_rbAfter.addItemListener(l);
		_cmbInProcessAction.addItemListener(l);
		_mainFlow.getFlowText().getDocument().addDocumentListener(l);
	}
	
	/**
	 * 親パネルに対する各種処理を行う。
	 * @param panel
	 */
	@Override
	public void cleanup(TriggerTablePane panel) {
		// Reverses setup: the panels are detached and each listener registration is removed using
		// the listener the pane returns.
		CommonSettingPanel pnlCommon = panel.getCommonSettingPanel();
		panel.remove(pnlCommon);
		panel.remove(this);
		JPanel flowPanel = pnlCommon.getProjectComponentPanel();
		flowPanel.remove(_mainFlow.getFlowLabel());
		flowPanel.remove(_mainFlow.getFlowText());
		flowPanel.remove(_mainFlow.getSelectButton());
		
		// remove listener
		TriggerTablePane.ItemDocumentListener l = panel.getItemDocumentListener();
		_cmbConnection.removeItemListener(l);
		_txtQueueName.getDocument().removeDocumentListener(l);
		_txtSelection.getDocument().removeDocumentListener(l);
		_txtHour.getDocument().removeDocumentListener(l);
		_txtMin.getDocument().removeDocumentListener(l);
		_txtSec.getDocument().removeDocumentListener(l);
		_cmbHolidayAction.removeItemListener(l);
		_cmbHolidaySetting.removeItemListener(l);
		_rbBefore.removeItemListener(l);
		_rbNormalEnd.removeItemListener(l);
		_rbAfter.removeItemListener(l);
		_cmbInProcessAction.removeItemListener(l);
		_mainFlow.getFlowText().getDocument().removeDocumentListener(l);
	}
	


}
