/*
 * Builds the settings tab for a polling mail-receive trigger and converts between its widgets and
 * a PollingTrigger. The constructor lays out a mailbox box (connection, in-process behaviour,
 * deletion condition) and a repetition box (interval, holiday handling), and also creates flow
 * pickers and HTML-mail controls that setup later places into the shared common panel. The
 * connection and holiday lists come from models built in setController, and createTrigger reads
 * the controller's user name, so a controller must be set first. setTrigger copies a
 * PollingTrigger whose action is a MailboxAction into the widgets. createTrigger validates the
 * widgets and builds a new trigger from them, reusing the schedule ID that setTrigger remembered.
 * setup and cleanup are meant to be called in pairs with the same pane.
 */
package com.pelvonia.asteria.tm.trigger.mailbox;

import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerException;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.flowengine2.trigger2.polling.IMAP4Action;
import com.pelvonia.asteria.flowengine2.trigger2.polling.MailboxAction;
import com.pelvonia.asteria.flowengine2.trigger2.polling.POP3Action;
import com.pelvonia.asteria.flowengine2.trigger2.polling.PollingAction;
import com.pelvonia.asteria.flowengine2.trigger2.polling.PollingTrigger;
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
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

/**
 * メール受信タブを表すクラスです。
 */
public class MailboxPanel extends AbstractTriggerPanel {

	/**
	 * UID。
	 */
	private static final long serialVersionUID = 1L;

	// スケジュールID。
	private String _scheduleId = null;

	// 接続タイプ。
	private String _connectionType;

	// アクションタイプ。
	private String _actionType;

	// 接続先名称ラベル。
	private JLabel _lblConnection;

	// 処理中検出時動作ラベル。
	private JLabel _lblInProcessAction;

	// メール受信設定パネル。
	private JPanel _pnlMailbox;

	// 接続先名称コンボボックス。
	private JComboBox _cmbConnection;

	// 反復設定パネル。
	private JPanel _pnlRepeat;

	// 間隔ラベル。
	private JLabel _lblInterval;

	// 時ラベル。
	private JLabel _lblHour;

	// 分ラベル。
	private JLabel _lblMin;

	// 秒ラベル。
	private JLabel _lblSec;

	// 休日動作ラベル。
	private JLabel _holidayActionLabel;

	// 休日設定ラベル。
	private JLabel _holidaySettingLabel;

	// 時テキストボックス。
	private JNumberField _txtHour;

	// 分テキストボックス。
	private JNumberField _txtMin;

	// 秒テキストボックス。
	private JNumberField _txtSec;

	// 休日動作コンボボックス。
	private JComboBox _cmbHolidayAction;

	// 休日設定コンボボックス。
	private JComboBox _cmbHolidaySetting;

	// トランザクションチェックボックス。
	private JCheckBox _chkTransaction;

	// 削除条件ラベル。
	private JLabel _lblDeleteCondition;

	// 削除条件ボタングループ。
	private ButtonGroup _bgDeleteCondition;

	// 正常終了ラジオボタン。
	private JRadioButton _rbNormalEnd;

	// 戻り値ラジオボタン。
	private JRadioButton _rbReturnValue;

	// なしラジオボタン。
	private JRadioButton _rbNone;

	// 戻り値テキストボックス。
	private JTextField _txtReturnValue;

	// 戻り値サフィックスラベル。
	private JLabel _lblReturnValueSuffix;

	// 処理中検出時動作コンボボックス。
	private JComboBox _cmbInProcessAction;

	// HTMLメールラベル。
	private JLabel _lblHtmlMail;

	// HTMLメールコンボボックス。
	private JComboBox _cmbHtmlMail;

	// メインフロー。
	private ProjectComponentSet _mainFlow;

	// 添付フロー。
	private ProjectComponentSet _attachmentFlow;

	// 例外フロー。
	private ProjectComponentSet _exceptionFlow;

	/**
	 * メインフローを取得します。
	 * 
	 * @return メインフロー。
	 */
	@Override
	public ProjectComponentSet getMainFlowField() {
		// Returns the main-flow picker; setup places its label, text field and button in the
		// common panel's project area.
		return _mainFlow;
	}

	/**
	 * メール受信パネルを構築します。
	 * 
	 * @param actionType
	 *            アクションタイプ。
	 * @param connectionType
	 *            接続タイプ。
	 */
	public MailboxPanel(String actionType, String connectionType) {
		// BorderLayout holds the mailbox box at NORTH and the repetition box at CENTER; the flow
		// pickers and HTML-mail row are built here but only placed by setup.
		super(new BorderLayout());
		// The action type decides in createTrigger between IMAP4Action and POP3Action; the
		// connection type is only handed to ConnectionNameComboBoxModel in setController.
		_actionType = actionType;
		_connectionType = connectionType;

		_pnlMailbox = new JPanel(new SpringLayout());
		_lblConnection = new JLabel(UI.LABEL_CONNECTION_NAME);
		_lblInProcessAction = new JLabel(UI.LABEL_INPROCESS_ACTION);
		_cmbConnection = new JComboBox();
		// Transaction starts checked; setTrigger(null) clears it, and a loaded action sets it from
		// isTransaction.
		_chkTransaction = new JCheckBox(UI.MAILACTION_TRANSACTION, true);
		_cmbInProcessAction = new JComboBox();
		// setTrigger and createTrigger match these exact UI strings against the in-process codes 1
		// (skip) and 2 (wait).
		_cmbInProcessAction.addItem(UI.POLLING_INPROCESS_SKIP);
		_cmbInProcessAction.addItem(UI.POLLING_INPROCESS_WAIT);
		GuiUtil.adjustPreferredSize(_cmbInProcessAction);

		// The HTML-mail label and combo box are not added to either box here; setup puts them at
		// the top of the common panel's flow area.
		_lblHtmlMail = new JLabel(UI.MAILACTION_HTML_MAIL);
		_cmbHtmlMail = new JComboBox();
		// The three items map to HTML-mail codes 10, 20 and 30, in this order, in both setTrigger
		// and createTrigger.
		_cmbHtmlMail.addItem(UI.MAILACTION_HTML_MAIL_USE_TEXT);
		_cmbHtmlMail.addItem(UI.MAILACTION_HTML_MAIL_USE_HTML);
		_cmbHtmlMail.addItem(UI.MAILACTION_HTML_MAIL_USE_TEXT_HTML_ATTACH);
		GuiUtil.adjustPreferredSize(_cmbHtmlMail);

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
		// createScheduleInfo maps before, after and cancel to MINUS, PLUS and SKIP, and HOLIDAY_DO
		// to no holiday action.
		_cmbHolidayAction = new JComboBox(new Object[] { UI.HOLIDAY_DO,
				UI.HOLIDAY_CANCEL, UI.HOLIDAY_BEFORE, UI.HOLIDAY_AFTER });
		GuiUtil.adjustPreferredSize(_cmbHolidayAction);
		// Stays empty until setController installs a HolidayNameComboBoxModel.
		_cmbHolidaySetting = new JComboBox();

		_lblDeleteCondition = new JLabel(UI.LABEL_DELETE_CONDITION);
		_bgDeleteCondition = new ButtonGroup();
		_rbNormalEnd = new JRadioButton(UI.MAIL_DELETE_NORMALEND);
		_rbReturnValue = new JRadioButton(UI.MAIL_DELETE_RETURNVALUE_PREFIX);
		_lblReturnValueSuffix = new JLabel(UI.MAIL_DELETE_RETURNVALUE_SUFFIX);
		_rbNone = new JRadioButton(UI.MAIL_DELETE_NONE);
		_txtReturnValue = new JTextField(10);

		// Normal end is the default deletion condition; once the buttons are in the ButtonGroup,
		// exactly one of the three stays selected.
		_rbNormalEnd.setSelected(true);

		_bgDeleteCondition.add(_rbNormalEnd);
		_bgDeleteCondition.add(_rbReturnValue);
		_bgDeleteCondition.add(_rbNone);

		_mainFlow = new ProjectComponentSet(UI.LABEL_MAIN_FLOW);
		// Attachment and exception flows are optional in createTrigger: each is set on the action
		// only when both its project name and flow name are non-null.
		_attachmentFlow = new ProjectComponentSet(UI.LABEL_ATTACHMENT_FLOW,
				true);
		_exceptionFlow = new ProjectComponentSet(UI.LABEL_EXCEPTION_FLOW, true);
		add(_pnlMailbox, BorderLayout.NORTH);

		_pnlMailbox.add(_lblConnection);
		_pnlMailbox.add(_cmbConnection);
		_pnlMailbox.add(_lblInProcessAction);
		_pnlMailbox.add(_cmbInProcessAction);
		_pnlMailbox.add(_lblDeleteCondition);
		_pnlMailbox.add(_rbNormalEnd);
		_pnlMailbox.add(_rbReturnValue);
		_pnlMailbox.add(_rbNone);
		_pnlMailbox.add(_txtReturnValue);
		_pnlMailbox.add(_lblReturnValueSuffix);
		_pnlMailbox.setBorder(BorderFactory
				.createTitledBorder(UI.LABEL_MAILBOX_SETTING));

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
		_pnlRepeat.setBorder(BorderFactory
				.createTitledBorder(UI.LABEL_REPETITION_SETUP));

		SpringLayout layout = (SpringLayout) _pnlMailbox.getLayout();

		// First row of the mailbox box: connection and in-process controls side by side.
		SpringLayoutUtil.makeLine(layout, _pnlMailbox, _pnlMailbox, _pnlMailbox,
				new Component[] { _lblConnection, _cmbConnection,
						_lblInProcessAction, _cmbInProcessAction }, 5, 5, 5);
		// putConstraint replaces the west edge that makeLine gave the in-process label, pushing it
		// 30 pixels right of the connection combo.
		layout.putConstraint(SpringLayout.WEST, _lblInProcessAction, 30,
				SpringLayout.EAST, _cmbConnection);

		SpringLayoutUtil.makeLine(layout, _pnlMailbox, _pnlMailbox,
				_cmbConnection, new Component[] { _lblDeleteCondition }, 5, 5, 5);
		SpringLayoutUtil.makeLine(layout, _pnlMailbox, _pnlMailbox,
				_lblDeleteCondition, new Component[] { _rbNormalEnd,
						_rbReturnValue, _txtReturnValue,
						_lblReturnValueSuffix, _rbNone }, 5, 5, 5);
		// 20-pixel gaps separate the deletion choices; the return-value field and its suffix label
		// sit between the second and third radio buttons.
		layout.putConstraint(SpringLayout.WEST, _rbReturnValue, 20,
				SpringLayout.EAST, _rbNormalEnd);
		layout.putConstraint(SpringLayout.WEST, _rbNone, 20, SpringLayout.EAST,
				_lblReturnValueSuffix);
		// Without a SOUTH constraint on the container, SpringLayout has no defined preferred
		// height for the box; this ties it to 5 pixels below the return-value field.
		layout.putConstraint(SpringLayout.SOUTH, _pnlMailbox, 5,
				SpringLayout.SOUTH, _txtReturnValue);

		// The same steps repeat for the repetition box: interval fields in one row, holiday
		// controls in the next.
		layout = (SpringLayout) _pnlRepeat.getLayout();

		SpringLayoutUtil.makeLine(layout, _pnlRepeat, _pnlRepeat, _pnlRepeat,
				new Component[] { _lblInterval, _txtHour, _lblHour, _txtMin,
						_lblMin, _txtSec, _lblSec }, 5, 5, 5);
		SpringLayoutUtil.makeLine(layout, _pnlRepeat, _pnlRepeat, _txtHour,
				new Component[] { _holidayActionLabel, _cmbHolidayAction,
						_holidaySettingLabel, _cmbHolidaySetting }, 5, 5, 5);

		// Leaves a 30-pixel gap between the holiday-action combo and the holiday-setting label.
		layout.putConstraint(SpringLayout.WEST, _holidaySettingLabel, 30,
				SpringLayout.EAST, _cmbHolidayAction);

	}

	/**
	 * コントローラーを設定します。
	 * 
	 * @param ctrl
	 *            トリガー設定コントローラー。
	 */
	@Override
	public void setController(TriggerSettingController ctrl) {
		// Runs only when the controller actually changes, so repeated calls with the same
		// controller do not replace the combo models and lose their selections.
		if (getController() != ctrl) {
			super.setController(ctrl);

			_mainFlow.setProjectListProvider(ctrl);
			_attachmentFlow.setProjectListProvider(ctrl);
			_exceptionFlow.setProjectListProvider(ctrl);

			_cmbConnection.setModel(new ConnectionNameComboBoxModel(ctrl,
					_connectionType));

			HolidayNameComboBoxModel model = new HolidayNameComboBoxModel(ctrl);
			_cmbHolidaySetting.setModel(model);

			// The renderer comes from the model just built, so it has to be set after the model.
			_cmbHolidaySetting.setRenderer(model.getRenderer());

			// setPreferredSize(null) drops the size fixed for the previous model, so Swing
			// recomputes it from the new items before adjustPreferredSize works on it.
			_cmbConnection.setPreferredSize(null);
			GuiUtil.adjustPreferredSize(_cmbConnection);
			_cmbHolidaySetting.setPreferredSize(null);
			GuiUtil.adjustPreferredSize(_cmbHolidaySetting);
		}
	}

	/**
	 * トリガーを設定します。
	 * 
	 * @param t
	 *            トリガー。
	 */
	@Override
	public void setTrigger(Trigger t) {
		// A null t resets flows, transaction, connection, in-process action, interval and holiday.
		// The deletion and HTML-mail choices are only touched when an action exists, so with null
		// they keep their earlier values. A non-null t must be a PollingTrigger with a
		// MailboxAction, or the casts throw ClassCastException.
		PollingTrigger pt = (PollingTrigger) t;
		MailboxAction action = (pt == null) ? null : ((MailboxAction) pt
				.getPollingAction());

		// Remembered so createTrigger can give the rebuilt ScheduleInfo the same ID.
		_scheduleId = (pt == null) ? null : pt.getScheduleId();
		TriggerObject mainFlow = (action == null) ? null : action.getMainFlow();
		_mainFlow.setTriggerObject(mainFlow);

		TriggerObject attachmentFlow = (action == null) ? null : action
				.getAttachmentFlow();
		_attachmentFlow.setTriggerObject(attachmentFlow);
		TriggerObject exceptionFlow = (action == null) ? null : action
				.getExceptionFlow();
		_exceptionFlow.setTriggerObject(exceptionFlow);

		_chkTransaction.setSelected((action == null) ? false : action
				.isTransaction());

		_cmbConnection.setSelectedItem((action == null) ? null : action
				.getConnectionName());
		// A null trigger or code 1 selects skip; any other code selects wait.
		_cmbInProcessAction.setSelectedItem((pt == null)
				|| (pt.getInProcessAction() == 1) ? UI.POLLING_INPROCESS_SKIP
				: UI.POLLING_INPROCESS_WAIT);
		if (action != null) {
			// Condition codes: 1 is normal end, 2 is return-value match, and any other value
			// selects none; createTrigger writes 3 for none.
			if (action.getDeleteCondition() == 1) {
				_rbNormalEnd.setSelected(true);
			} else if (action.getDeleteCondition() == 2) {
				_rbReturnValue.setSelected(true);
			} else {
				_rbNone.setSelected(true);
			}
			// The text is shown only for condition 2, matching createTrigger, which stores it only
			// while that radio button is selected.
			if (action.getDeleteCondition() == 2) {
				_txtReturnValue.setText(action.getReturnValueForDelete());
			} else {
				_txtReturnValue.setText("");
			}

			// Codes 10, 20 and 30 select the three items in order; any other code leaves the
			// combo's current selection unchanged.
			if (action.getHtmlMail() == 10) {
				_cmbHtmlMail.setSelectedItem(UI.MAILACTION_HTML_MAIL_USE_TEXT);
			} else if (action.getHtmlMail() == 20) {
				_cmbHtmlMail.setSelectedItem(UI.MAILACTION_HTML_MAIL_USE_HTML);
			} else if (action.getHtmlMail() == 30) {
				_cmbHtmlMail
						.setSelectedItem(UI.MAILACTION_HTML_MAIL_USE_TEXT_HTML_ATTACH);
			}
		}

		ScheduleInfo info = (pt == null) ? null : pt.getScheduleInfo();
		ScheduleRepeat repeat = (info == null) ? null : info.getRepeat();

		// The fields are filled only for an INTERVAL repeater. Any other repeater, or none, leaves
		// all three empty, which getErrorMessage rejects until one is typed in.
		if ((repeat != null)
				&& ScheduleRepeat.RepeaterType.INTERVAL.equals(repeat
						.getRepeaterType())) {
			// Splits seconds into h/m/s. For 3725: sec = 3725 % 60 = 5, leaving 62 minutes; min =
			// 62 % 60 = 2, and hour = 62 / 60 = 1. Hours are not capped, so 90000 gives 25, 0, 0.
			long interval = repeat.getInterval();
			int sec = (int) (interval % 60);
			interval /= 60;
			int min = (int) (interval % 60);
			interval /= 60;
			int hour = (int) (interval);

			_txtHour.setText(String.valueOf(hour));
			_txtMin.setText(String.valueOf(min));
			_txtSec.setText(String.valueOf(sec));
		} else {
			_txtHour.setText("");
			_txtMin.setText("");
			_txtSec.setText("");
		}

		// Maps the stored action back to a combo item: MINUS gives before, PLUS gives after, and
		// SKIP gives cancel. A null action, or any other value, stays HOLIDAY_DO.
		ScheduleInfo.HolidayAction holidayAction = (info == null) ? null : info
				.getHolidayAction();
		String selectedAction = UI.HOLIDAY_DO;
		if (holidayAction == null) {
			_cmbHolidaySetting.setSelectedItem(null);
		} else {
			if (holidayAction.equals(ScheduleInfo.HolidayAction.MINUS)) {
				selectedAction = UI.HOLIDAY_BEFORE;
			} else if (holidayAction.equals(ScheduleInfo.HolidayAction.PLUS)) {
				selectedAction = UI.HOLIDAY_AFTER;
			} else if (holidayAction.equals(ScheduleInfo.HolidayAction.SKIP)) {
				selectedAction = UI.HOLIDAY_CANCEL;
			}
			_cmbHolidaySetting.setSelectedItem(info.getHolidayName());
		}

		// The holiday name is then applied again and replaces the selection made above. A missing
		// name selects "" and forces HOLIDAY_DO, so an action is only shown together with a
		// calendar.
		String holidayName = (info == null) ? null : info.getHolidayName();
		_cmbHolidaySetting.setSelectedItem((holidayName == null) ? "" : holidayName);
		if (holidayName == null) {
			selectedAction = UI.HOLIDAY_DO;
		}
		_cmbHolidayAction.setSelectedItem(selectedAction);
		// The calendar combo is enabled only when its model holds more than one item.
		_cmbHolidaySetting.setEnabled(_cmbHolidaySetting.getItemCount() > 1);

		// Asks Swing to lay the panel out again after its contents changed.
		revalidate();
	}

	/**
	 * トリガーを作成します。
	 * 
	 * @return トリガー。
	 * @exception TriggerException
	 *                トリガー作成エクセプション。
	 */
	@Override
	public Trigger createTrigger() throws TriggerException {
		// Returns null, with no trigger built, when validation fails or the user declines a
		// confirmation; callers must treat null as cancel.
		MailboxAction o = null;
		ArrayList confirmedMessages = new ArrayList();

		String errorMessage = null;

		// Loops until validation passes. Either confirm message asks the user; when accepted, it
		// is added to confirmedMessages and the check runs again. Any other message is shown, and
		// the method returns null.
		while ((errorMessage = getErrorMessage(confirmedMessages)) != null) {
			if (errorMessage == UI.CONFIRM_END_BEFORE_NOW
					|| errorMessage == UI.CONFIRM_START_BEFORE_NOW) {
				int option = MessageDialog.showConfirmDialog(this, errorMessage);
				if (option == JOptionPane.NO_OPTION) {
					return null;
				}
				confirmedMessages.add(errorMessage);
			} else {
				if (errorMessage != null) {
					MessageDialog.showMessage(errorMessage);
					return null;
				}
			}
		}

		// The main flow is always built, from the controller's user name and the main picker's
		// project and flow names, because both action constructors need it.
		TriggerObject main = new TriggerObject(new ProjectId(
				_ctrl.getUserName(), _mainFlow.getProjectName()), _mainFlow
				.getFlowName());
		String connection = (String) _cmbConnection.getSelectedItem();

		// Only exactly "imap" selects IMAP4Action; any other action type selects POP3Action.
		if (_actionType.equals("imap")) {
			o = new IMAP4Action(connection, main);
		} else {
			o = new POP3Action(connection, main);
		}

		if ((_attachmentFlow.getProjectName() != null)
				&& (_attachmentFlow.getFlowName() != null)) {
			TriggerObject attach = new TriggerObject(new ProjectId(
					_ctrl.getUserName(), _attachmentFlow.getProjectName()),
					_attachmentFlow.getFlowName());
			o.setAttachmentFlow(attach);
		}

		o.setTransaction(_chkTransaction.isSelected());

		if ((_exceptionFlow.getProjectName() != null)
				&& (_exceptionFlow.getFlowName() != null)) {
			TriggerObject exception = new TriggerObject(new ProjectId(
					_ctrl.getUserName(), _exceptionFlow.getProjectName()),
					_exceptionFlow.getFlowName());
			o.setExceptionFlow(exception);
		}

		// 削除条件: 1=正常終了時, 2=戻り値一致時, 3=削除しない
		o.setDeleteCondition(_rbNormalEnd.isSelected() ? 1
				: ((_rbReturnValue.isSelected()) ? 2 : 3));
		// The return value is stored only for condition 2, taken as typed.
		if (_rbReturnValue.isSelected()) {
			o.setReturnValueForDelete(_txtReturnValue.getText());
		}

		// Inverse of the setTrigger mapping: first item gives 10, second 20, third 30. With no
		// matching selection, setHtmlMail is not called.
		Object htmlmail = _cmbHtmlMail.getSelectedItem();
		if (UI.MAILACTION_HTML_MAIL_USE_TEXT.equals(htmlmail)) {
			o.setHtmlMail(10);
		} else if (UI.MAILACTION_HTML_MAIL_USE_HTML.equals(htmlmail)) {
			o.setHtmlMail(20);
		} else if (UI.MAILACTION_HTML_MAIL_USE_TEXT_HTML_ATTACH
				.equals(htmlmail)) {
			o.setHtmlMail(30);
		}

		// For a loaded trigger, its schedule ID is carried over; for a new trigger, setID is not
		// called.
		ScheduleInfo info = createScheduleInfo();
		if (_scheduleId != null) {
			info.setID(_scheduleId);
		}

		PollingTrigger ret = new PollingTrigger("pop", info, (PollingAction) o);

		// Skip is stored as 1 and wait as 2, the same codes setTrigger reads back.
		ret.setInProcessAction(UI.POLLING_INPROCESS_SKIP
				.equals(_cmbInProcessAction.getSelectedItem()) ? 1 : 2);

		return ret;
	}

	/**
	 * スケジュール情報を生成します。
	 * 
	 * @return スケジュール情報。
	 */
	private ScheduleInfo createScheduleInfo() {
		// Start is a default ScheduleStart and lifetime is null; only the repeat interval and the
		// holiday come from the widgets.
		ScheduleStart start = new ScheduleStart();
		ScheduleLifetime lifetime = null;

		// Empty fields count as 0, so any subset may be filled: hour "", min "2", sec "5" gives (0
		// * 60 + 2) * 60 + 5 = 125 seconds.
		int hour = parseInt(_txtHour.getText());
		int min = parseInt(_txtMin.getText());
		int sec = parseInt(_txtSec.getText());

		// Computed in int, then widened to long. 1 h 2 min 5 s gives (1 * 60 + 2) * 60 + 5 = 3725,
		// which setTrigger splits back into the same three fields.
		long interval = ((hour * 60 + min) * 60) + sec;

		ScheduleRepeat repeat = new ScheduleRepeat(interval);

		ScheduleInfo info = new ScheduleInfo(_ctrl.getUserName(), start,
				repeat, lifetime);

		String holidayName = (String) _cmbHolidaySetting.getSelectedItem();

		// An empty name means no calendar, matching setTrigger, which selects "" for a trigger
		// without one.
		if ("".equals(holidayName)) {
			holidayName = null;
		}

		// 休日動作は休日設定が設定されている場合のみ設定します。
		Object selectedAction = _cmbHolidayAction.getSelectedItem();
		ScheduleInfo.HolidayAction holidayAction = null;
		if (UI.HOLIDAY_BEFORE.equals(selectedAction)) {
			holidayAction = ScheduleInfo.HolidayAction.MINUS;
		}
		if (UI.HOLIDAY_AFTER.equals(selectedAction)) {
			holidayAction = ScheduleInfo.HolidayAction.PLUS;
		}
		if (UI.HOLIDAY_CANCEL.equals(selectedAction)) {
			holidayAction = ScheduleInfo.HolidayAction.SKIP;
		}

		// HOLIDAY_DO leaves holidayAction null, so choosing it, or leaving the calendar empty,
		// stores no holiday at all, and setTrigger then shows HOLIDAY_DO again.
		if ((holidayName != null) && (holidayAction != null)) {
			info.setHoliday(holidayName, holidayAction);
		}

		return info;
	}

	/**
	 * エラーメッセージを取得します。
	 * 
	 * @param confirmedMessages
	 *            メッセージ。
	 * @return エラーメッセージ。
	 */
	private String getErrorMessage(ArrayList confirmedMessages) {
		// The connection must be a non-empty String; a null selection fails the instanceof test.
		if (!(_cmbConnection.getSelectedItem() instanceof String
				&& ((String) _cmbConnection.getSelectedItem()).length() != 0)) {
			return UI.NO_CONNECTION_NAME;
		}
		// At least one interval field must hold text; its content is not checked here, and
		// createScheduleInfo turns a non-numeric field into -1.
		if (_txtHour.getText().length() == 0 && _txtMin.getText().length() == 0
				&& _txtSec.getText().length() == 0) {
			return UI.NO_REPEAT_INVERVAL;
		}
		// null means every check passed.
		return null;
	}

	/**
	 * 関連するコンポーネントをパネルに追加します。
	 * 
	 * @param panel
	 *            設定パネル。
	 */
	@Override
	public void setup(TriggerTablePane panel) {
		// Moves the flow pickers, transaction checkbox and HTML-mail controls into the common
		// panel's project area and registers the pane's change listener on every input; cleanup
		// undoes each step.
		CommonSettingPanel pnlCommon = panel.getCommonSettingPanel();
		// Hides the common panel's session lifetime setting.
		pnlCommon.setSessionLifetimeVisible(false);
		pnlCommon.adjustLabelWidth(new JLabel[] { _lblConnection,
				_holidayActionLabel, _lblInterval, _lblDeleteCondition,
				_mainFlow.getFlowLabel(), _attachmentFlow.getFlowLabel(),
				_exceptionFlow.getFlowLabel(), _lblHtmlMail });
		panel.add(pnlCommon, "fix");
		panel.add(this, "vary");

		JPanel flowPanel = pnlCommon.getProjectComponentPanel();

		flowPanel.add(_mainFlow.getFlowLabel());
		flowPanel.add(_mainFlow.getFlowText());
		flowPanel.add(_mainFlow.getSelectButton());
		flowPanel.add(_attachmentFlow.getFlowLabel());
		flowPanel.add(_attachmentFlow.getFlowText());
		flowPanel.add(_attachmentFlow.getSelectButton());
		flowPanel.add(_exceptionFlow.getFlowLabel());
		flowPanel.add(_exceptionFlow.getFlowText());
		flowPanel.add(_exceptionFlow.getSelectButton());
		flowPanel.add(_chkTransaction);

		flowPanel.add(_lblHtmlMail);
		flowPanel.add(_cmbHtmlMail);

		// A new SpringLayout replaces the flow area's layout, so constraints left from an earlier
		// layout of that area are discarded before the rows are built.
		SpringLayout layout = new SpringLayout();
		flowPanel.setLayout(layout);
		// Rows from the top: HTML mail, main flow, attachment flow, then exception flow with the
		// transaction checkbox at its end. Each makeLine call is given a component of the previous
		// row.
		SpringLayoutUtil.makeLine(layout, flowPanel, flowPanel, flowPanel,
				new Component[] { _lblHtmlMail, _cmbHtmlMail }, 5, 5, 5);
		SpringLayoutUtil.makeLine(layout, flowPanel, flowPanel, _lblHtmlMail,
				new Component[] { _mainFlow.getFlowLabel(),
						_mainFlow.getFlowText(), _mainFlow.getSelectButton() },
				5, 5, 8);
		SpringLayoutUtil.makeLine(layout, flowPanel, flowPanel,
				_mainFlow.getFlowText(), new Component[] {
						_attachmentFlow.getFlowLabel(),
						_attachmentFlow.getFlowText(),
						_attachmentFlow.getSelectButton() }, 5, 5, 5);
		SpringLayoutUtil
				.makeLine(layout, flowPanel, flowPanel,
						_attachmentFlow.getFlowText(), new Component[] {
								_exceptionFlow.getFlowLabel(),
								_exceptionFlow.getFlowText(),
								_exceptionFlow.getSelectButton(),
								_chkTransaction }, 5, 5, 5);
		// Bottom edge 5 pixels below the checkbox, so the flow area gets a preferred height.
		layout.putConstraint(SpringLayout.SOUTH, flowPanel, 5,
				SpringLayout.SOUTH, _chkTransaction);

		// One shared listener watches every editable control, including the flow text fields'
		// documents. The same instance must be removed in cleanup, or it stays attached to these
		// components.
		TriggerTablePane.ItemDocumentListener l = panel
				.getItemDocumentListener();
		_cmbConnection.addItemListener(l);
		_txtHour.getDocument().addDocumentListener(l);
		_txtMin.getDocument().addDocumentListener(l);
		_txtSec.getDocument().addDocumentListener(l);
		_cmbHolidayAction.addItemListener(l);
		_cmbHolidaySetting.addItemListener(l);
		_cmbHtmlMail.addItemListener(l);
		_chkTransaction.addItemListener(l);
		_rbNormalEnd.addItemListener(l);
		_rbReturnValue.addItemListener(l);
		_rbNone.addItemListener(l);
		_txtReturnValue.getDocument().addDocumentListener(l);
		_cmbInProcessAction.addItemListener(l);
		_mainFlow.getFlowText().getDocument().addDocumentListener(l);
		_attachmentFlow.getFlowText().getDocument().addDocumentListener(l);
		_exceptionFlow.getFlowText().getDocument().addDocumentListener(l);
	}

	/**
	 * 関連するコンポーネントをパネルから削除します。
	 * 
	 * @param panel
	 *            設定パネル。
	 */
	@Override
	public void cleanup(TriggerTablePane panel) {
		// Reverses setup: takes both panels out of the pane, removes the borrowed components from
		// the project area, and unregisters the listener. The listener is fetched from the pane
		// again, so cleanup must get the same pane that setup got.
		CommonSettingPanel pnlCommon = panel.getCommonSettingPanel();
		panel.remove(pnlCommon);
		panel.remove(this);

		JPanel flowPanel = pnlCommon.getProjectComponentPanel();

		flowPanel.remove(_mainFlow.getFlowLabel());
		flowPanel.remove(_mainFlow.getFlowText());
		flowPanel.remove(_mainFlow.getSelectButton());
		flowPanel.remove(_attachmentFlow.getFlowLabel());
		flowPanel.remove(_attachmentFlow.getFlowText());
		flowPanel.remove(_attachmentFlow.getSelectButton());
		flowPanel.remove(_exceptionFlow.getFlowLabel());
		flowPanel.remove(_exceptionFlow.getFlowText());
		flowPanel.remove(_exceptionFlow.getSelectButton());
		flowPanel.remove(_chkTransaction);

		flowPanel.remove(_lblHtmlMail);
		flowPanel.remove(_cmbHtmlMail);

		TriggerTablePane.ItemDocumentListener l = panel
				.getItemDocumentListener();
		_cmbHtmlMail.removeItemListener(l);
		_cmbConnection.removeItemListener(l);
		_txtHour.getDocument().removeDocumentListener(l);
		_txtMin.getDocument().removeDocumentListener(l);
		_txtSec.getDocument().removeDocumentListener(l);
		_cmbHolidayAction.removeItemListener(l);
		_cmbHolidaySetting.removeItemListener(l);
		_chkTransaction.removeItemListener(l);
		_rbNormalEnd.removeItemListener(l);
		_rbReturnValue.removeItemListener(l);
		_rbNone.removeItemListener(l);
		_txtReturnValue.getDocument().removeDocumentListener(l);
		_cmbInProcessAction.removeItemListener(l);
		_mainFlow.getFlowText().getDocument().removeDocumentListener(l);
		_attachmentFlow.getFlowText().getDocument().removeDocumentListener(l);
		_exceptionFlow.getFlowText().getDocument().removeDocumentListener(l);
	}

	/**
	 * 整数を解析します。
	 * 
	 * @param s
	 *            数値文字列。
	 * @return 数値。
	 */
	private static int parseInt(String s) {
		// A null or empty string gives 0, so a blank interval field adds nothing.
		if ((s == null) || (s.length() == 0)) {
			return 0;
		}
		try {
			// Text that Integer.parseInt rejects, such as "1.5" or a number above
			// Integer.MAX_VALUE, gives -1 instead of an exception.
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
