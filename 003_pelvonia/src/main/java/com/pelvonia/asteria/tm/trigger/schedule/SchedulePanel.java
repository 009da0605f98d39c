/*
 * Edits one schedule trigger in a Swing panel whose controls depend on the repeat type string
 * fixed at construction ("OneTime", "Interval", "Daily", "Weekly", or another day-of-month type).
 * setTrigger copies an existing ScheduleTrigger (or defaults, for null) into the controls.
 * createTrigger runs getErrorMessage repeatedly, asking the user to confirm past-date warnings,
 * and then builds a ScheduleInfo through createScheduleInfo and wraps it in a new ScheduleTrigger.
 * A TriggerSettingController must be set before loading or creating a trigger, because both read
 * flow arguments or the user name from it. setup and cleanup attach and detach the panel, its
 * project/flow fields and one shared change listener on a TriggerTablePane, so they have to be
 * called in pairs.
 */
package com.pelvonia.asteria.tm.trigger.schedule;

import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.schedule.ScheduleUtil;
import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerException;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.gui.util.VariableListEditor;
import com.pelvonia.asteria.schedule.LocalTime;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleLifetime;
import com.pelvonia.asteria.schedule.ScheduleRepeat;
import com.pelvonia.asteria.schedule.ScheduleStart;
import com.pelvonia.asteria.tm.gui.HolidayNameComboBoxModel;
import com.pelvonia.asteria.tm.gui.ProjectComponentSet;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.trigger.AbstractTriggerPanel;
import com.pelvonia.asteria.tm.trigger.CommonSettingPanel;
import com.pelvonia.asteria.tm.trigger.TriggerSettingController;
import com.pelvonia.asteria.tm.trigger.TriggerTablePane;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;
import com.pelvonia.gui.util.GuiUtil;
import com.pelvonia.gui.util.SpringLayoutUtil;
import com.pelvonia.gui.util.TextHandler;
import com.pelvonia.swing.JNumberField;
import com.jidesoft.combobox.DateComboBox;
import com.jidesoft.spinner.DateSpinner;
import com.jidesoft.swing.JideBoxLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.border.TitledBorder;

/**
 * Every control is created once in jbInit for the single repeat type, and controls belonging to
 * other types stay null, so any code that touches them must test for null or check _repeatType
 * first.
 */
public class SchedulePanel extends AbstractTriggerPanel {
    
    /**
     * Weekly checkbox captions in Monday-to-Sunday order; setTrigger and createScheduleInfo map a
     * box back to a Calendar day by comparing its caption with these same constants, so the
     * caption text acts as the key.
     */
    private static String [] _dayOfWeekTexts =
        { UI.REPEAT_MONDAY, UI.REPEAT_TUESDAY, UI.REPEAT_WEDNESDAY,
          UI.REPEAT_THURSDAY, UI.REPEAT_FRIDAY, UI.REPEAT_SATURDAY,
          UI.REPEAT_SUNDAY };
    /**
     * Shared starting value for the hour, minute and second interval fields.
     */
    private static final Integer ZERO = new Integer(0);
    
    /**
     * Repeat type string, compared with literal names throughout; it decides which controls exist
     * and which ScheduleRepeat form is built.
     */
    private String                  _repeatType;
    /**
     * Id of the loaded schedule, copied onto the ScheduleInfo that createTrigger builds so an edit
     * keeps the same id; null for a new trigger.
     */
    private String                  _scheduleId = null;
    
    // 実行条件
    private JLabel                  _startDateLabel;
    /**
     * Start date and time are two widgets that getDate combines into one Date; the same applies to
     * _endDate and _endTime.
     */
    private DateComboBox            _startDate;
    private DateSpinner             _startTime;
    private JLabel                  _lifetimeModeLabel;
    /**
     * Exactly one of this pair is selected through a ButtonGroup; the by-date button alone makes
     * createScheduleInfo add a ScheduleLifetime and getErrorMessage check the end date.
     */
    private JRadioButton            _lifetimeByNoneButton;
    private JRadioButton            _lifetimeByDateButton;
    private JLabel                  _endDateCountLabel;
    private DateComboBox            _endDate;
    private DateSpinner             _endTime;
    
    // 実行時パラメータ
    private VariableListEditor      _paramEditor;
    
    // 繰返し設定
    private JLabel                  _repeatIntervalLabel;
    /**
     * Interval fields exist only for "Interval"; empty text counts as 0 and unparsable text as -1,
     * as parseInt shows.
     */
    private JTextField              _repeatIntervalHourText;
    private JLabel                  _repeatIntervalHourLabel;
    private JTextField              _repeatIntervalMinuteText;
    private JLabel                  _repeatIntervalMinuteLabel;
    private JTextField              _repeatIntervalSecondText;
    private JLabel                  _repeatIntervalSecondLabel;
    private JLabel                  _validTimeLabel;
    private JLabel                  _validTimeHyphenLabel;
    /**
     * Valid-time window for interval repeats; a value of exactly 00:00:00 means that bound is
     * unset, both when loading and when saving.
     */
    private DateSpinner             _validTimeStart;
    private DateSpinner             _validTimeEnd;
    private JLabel                  _repeatTimeLabel;
    /**
     * Kick time of day for every type other than "OneTime" and "Interval".
     */
    private DateSpinner             _repeatTime;
    /**
     * Seven day-of-week boxes for "Weekly", 31 boxes captioned "1" to "31" for the other day-based
     * types, and null for "OneTime", "Interval" and "Daily".
     */
    private JCheckBox []            _repeatBoxes;
    
    // 休日
    private JLabel                  _holidayActionLabel; 
    private JLabel                  _holidaySettingLabel;
    /**
     * Holiday action choices in fixed order; the first entry, UI.HOLIDAY_DO, stands for no holiday
     * handling and maps to a null action.
     */
    private JComboBox               _cmbHolidayAction;
    /**
     * Holiday name list; it is empty until setController installs a HolidayNameComboBoxModel.
     */
    private JComboBox               _cmbHolidaySetting; 
    /**
     * Checked means restart action 0 and unchecked means 1, in both setTrigger and
     * createScheduleInfo.
     */
    private JCheckBox               _restartActionBox;
    
    // フロー名
    private ProjectComponentSet _projectSet;

    /**
     * The JideBoxLayout has to be in place before jbInit adds the fixed top panel and the
     * stretching repeat panel.
     */
    public SchedulePanel( String repeatType ) {
        super( null );
        setLayout( new JideBoxLayout( this, JideBoxLayout.Y_AXIS ) );
        _repeatType = repeatType;
        jbInit();
    }
    
    @Override
    public ProjectComponentSet getMainFlowField() {
        return _projectSet;
    }
    
    @Override
    public void setController( TriggerSettingController ctrl ) {
        if( getController() == ctrl )
            return;
        super.setController( ctrl );
        _projectSet.setProjectListProvider( ctrl );
        if( ctrl != null ) {
            HolidayNameComboBoxModel model =
                new HolidayNameComboBoxModel( ctrl );
            _cmbHolidaySetting.setModel( model );
            _cmbHolidaySetting.setRenderer( model.getRenderer() );
            // Clearing the preferred size first lets adjustPreferredSize measure the new model's
            // items instead of keeping the size computed for the empty combo box in jbInit.
            _cmbHolidaySetting.setPreferredSize( null );
            GuiUtil.adjustPreferredSize( _cmbHolidaySetting );
        }
    }
    
    /**
     * Enables the end date, end time and their label exactly when the by-date button is selected;
     * called from the radio listener, at the end of jbInit and after setTrigger.
     */
    private void updateLifetimeMode() {
        if( _lifetimeByNoneButton.isSelected() ) {
            _endDateCountLabel.setEnabled( false );
            _endDate.setEnabled( false );
            _endTime.setEnabled( false );
        } else {
            _endDateCountLabel.setEnabled( true );
            _endDate.setEnabled( true );
            _endTime.setEnabled( true );
        }
    }
    
    /**
     * Builds the top row (start/end panel at west, parameter editor filling the rest), then the
     * repeat panel with type-specific rows followed by the holiday rows, and hooks the flow field
     * to reload parameters; the project/flow components are created here but placed only by setup.
     */
    private void jbInit() {
        // 共通部分
        JPanel pnlParam = new JPanel( new BorderLayout() );
        
        JPanel startEndPanel = new JPanel( new SpringLayout() );
        startEndPanel.setBorder( BorderFactory.createTitledBorder(
            UI.LABEL_START_END_SETTING ) );
        _startDateLabel = new JLabel( UI.LABEL_START_DATETIME );
        _startDate = new DateComboBox();
        _startTime = new DateSpinner( "HH:mm:ss" );
        _startDate.setShowNoneButton( false );
        startEndPanel.add( _startDateLabel );
        startEndPanel.add( _startDate );
        startEndPanel.add( _startTime );
        
        // Registered on both radio buttons, so a switch fires for the deselected and the selected
        // button; running updateLifetimeMode twice gives the same result.
        ItemListener lifetimeModeListener = new ItemListener() {
            public void itemStateChanged( ItemEvent e ) {
                updateLifetimeMode();
            }
        };
        _lifetimeModeLabel = new JLabel( UI.LABEL_END_CONDITION );
        _lifetimeByNoneButton = new JRadioButton(
            UI.END_BY_NONE, true );
        _lifetimeByDateButton = new JRadioButton(
            UI.END_BY_DATE, false );
        _lifetimeByNoneButton.addItemListener( lifetimeModeListener );
        _lifetimeByDateButton.addItemListener( lifetimeModeListener );
        ButtonGroup lifetimeModeGroup = new ButtonGroup();
        lifetimeModeGroup.add( _lifetimeByNoneButton );
        lifetimeModeGroup.add( _lifetimeByDateButton );
        startEndPanel.add( _lifetimeModeLabel );
        startEndPanel.add( _lifetimeByNoneButton );
        startEndPanel.add( _lifetimeByDateButton );
        
        _endDateCountLabel = new JLabel( UI.LABEL_END_DATETIME );
        _endDate = new DateComboBox();
        _endTime = new DateSpinner( "HH:mm:ss" );
        _endDate.setShowNoneButton( false );
        startEndPanel.add( _endDateCountLabel );
        startEndPanel.add( _endDate );
        startEndPanel.add( _endTime );
        
        SpringLayout layout =
            ( SpringLayout ) startEndPanel.getLayout();
        // Each makeLine call places a row below the component given as its fourth argument: the
        // start row under the panel top, the lifetime row under _startDate, and the end row under
        // _lifetimeByNoneButton.
        SpringLayoutUtil.makeLine( layout, startEndPanel, startEndPanel,
            startEndPanel, new Component [] {
                _startDateLabel, _startDate, Box.createHorizontalStrut( 10 ),
                _startTime }, 5, 5, 5 );
        SpringLayoutUtil.makeLine( layout, startEndPanel, startEndPanel,
            _startDate, new Component [] {
                _lifetimeModeLabel, _lifetimeByNoneButton, 
                _lifetimeByDateButton }, 5, 5, 5 );
        SpringLayoutUtil.makeLine( layout, startEndPanel, startEndPanel,
            _lifetimeByNoneButton, new Component [] {
                _endDateCountLabel, _endDate, Box.createHorizontalStrut( 10 ),
                _endTime }, 5, 5, 5 );
        // These two constraints size the panel to its contents, reaching 5 px past _endTime on the
        // right and past _endDate at the bottom.
        layout.putConstraint( SpringLayout.EAST, startEndPanel, 5,
            SpringLayout.EAST, _endTime );
        layout.putConstraint( SpringLayout.SOUTH, startEndPanel, 5,
            SpringLayout.SOUTH, _endDate );
        // A one-time schedule has no lifetime, because createScheduleInfo builds it from the start
        // alone, so the end controls stay disabled; updateLifetimeMode later keeps them disabled
        // since "none" is selected.
        if( _repeatType.equals( "OneTime" ) ) {
            _lifetimeModeLabel.setEnabled( false );
            _lifetimeByNoneButton.setEnabled( false );
            _lifetimeByDateButton.setEnabled( false );
            _endDateCountLabel.setEnabled( false );
            _endDate.setEnabled( false );
            _endTime.setEnabled( false );
        }
        
        _paramEditor = new VariableListEditor();
        JScrollPane sc = new JScrollPane( _paramEditor );
        sc.setBorder( new TitledBorder( UI.LABEL_PARAMETER ) );
        sc.setPreferredSize( new Dimension( 200, 100 ) );

        // BorderLayout gives the start/end panel its preferred width, and the parameter scroll
        // pane in the center takes the remaining width.
        pnlParam.add( startEndPanel, BorderLayout.WEST );
        pnlParam.add( sc );
        
        JPanel repeatPanel = new JPanel( new SpringLayout() );
        repeatPanel.setBorder( BorderFactory.createTitledBorder(
            UI.LABEL_REPETITION_SETUP ) );
        layout = ( SpringLayout ) repeatPanel.getLayout();
        
        // Tracks the lowest row placed so far so that the holiday rows go beneath whatever rows
        // this type has; for "OneTime" it stays the panel itself, which puts the holiday rows at
        // the top.
        Component lastComponent = repeatPanel;
        if( _repeatType.equals(
                "Interval" ) ) {
            _repeatIntervalLabel =
                new JLabel( UI.LABEL_REPEAT_INTERVAL +
                            UI.LABEL_REPEAT_INTERVAL_PREFIX );
            // The hour field is 5 columns wide against 3 for minutes and seconds, because
            // getErrorMessage sets no upper bound on hours while minutes and seconds must be 0 to
            // 59.
            _repeatIntervalHourText =
                new JNumberField( ZERO, 5 );
            _repeatIntervalHourLabel = new JLabel( UI.LABEL_HOUR );
            _repeatIntervalMinuteText =
                new JNumberField( ZERO, 3 );
            _repeatIntervalMinuteLabel = new JLabel( UI.LABEL_MIN );
            _repeatIntervalSecondText =
                new JNumberField( ZERO, 3 );
            _repeatIntervalSecondLabel =
                new JLabel( UI.LABEL_SEC +
                            UI.LABEL_REPEAT_INTERVAL_SUFFIX );
        
            _validTimeLabel = new JLabel( UI.LABEL_VALID_TIME );
            // Both window spinners start at TIME_ZERO, which reads as "no bound" in
            // createScheduleInfo and getErrorMessage.
            _validTimeStart = new DateSpinner(
                "HH:mm:ss", ScheduleUtil.TIME_ZERO );
            _validTimeHyphenLabel = new JLabel( UI.LABEL_HYPHEN );
            _validTimeEnd = new DateSpinner(
                "HH:mm:ss", ScheduleUtil.TIME_ZERO );
            repeatPanel.add( _repeatIntervalLabel );
            repeatPanel.add( _repeatIntervalHourText );
            repeatPanel.add( _repeatIntervalHourLabel );
            repeatPanel.add( _repeatIntervalMinuteText );
            repeatPanel.add( _repeatIntervalMinuteLabel );
            repeatPanel.add( _repeatIntervalSecondText );
            repeatPanel.add( _repeatIntervalSecondLabel );
            repeatPanel.add( _validTimeLabel );
            repeatPanel.add( _validTimeStart );
            repeatPanel.add( _validTimeHyphenLabel );
            repeatPanel.add( _validTimeEnd );
            SpringLayoutUtil.makeLine( layout, repeatPanel, repeatPanel,
                repeatPanel, new Component [] {
                    _repeatIntervalLabel, _repeatIntervalHourText,
                    _repeatIntervalHourLabel,
                    _repeatIntervalMinuteText, _repeatIntervalMinuteLabel,
                    _repeatIntervalSecondText,
                    _repeatIntervalSecondLabel }, 5, 5, 5 );
            // The valid-time row is anchored below the seconds field, so it sits beneath the
            // interval row.
            SpringLayoutUtil.makeLine( layout, repeatPanel, repeatPanel,
                _repeatIntervalSecondText, new Component [] {
                    _validTimeLabel, _validTimeStart,
                    _validTimeHyphenLabel, _validTimeEnd }, 5, 5, 5 );
            
            lastComponent = _validTimeEnd;
        } else if (!_repeatType.equals("OneTime")) {
            _repeatTimeLabel = new JLabel( UI.LABEL_REPEAT_TIME );
            _repeatTime = new DateSpinner( "HH:mm:ss" );
            
            if( !_repeatType.equals(
                    "Daily" ) ) {
                JPanel repeatDaysPanel = new JPanel();

                if( _repeatType.equals(
                        "Weekly" ) ) {
                    repeatDaysPanel.setLayout( new FlowLayout() );
                    _repeatBoxes = new JCheckBox [
                        _dayOfWeekTexts.length ];
                    for( int i = 0; i < _repeatBoxes.length; i++ ) {
                        _repeatBoxes[ i ] =
                            new JCheckBox( _dayOfWeekTexts[ i ] );
                        repeatDaysPanel.add( _repeatBoxes[ i ] );
                    }
                } else {
                    // Ten columns with rows as needed, so the 31 boxes fill three full rows and a
                    // fourth with only "31".
                    repeatDaysPanel.setLayout(
                        new GridLayout( 0, 10, 5, 5 ) );
                    _repeatBoxes = new JCheckBox [ 31 ];
                    for( int i = 0; i < 31; i++ ) {
                        _repeatBoxes[ i ] = new JCheckBox(
                            Integer.toString( i + 1 ) );
                        repeatDaysPanel.add( _repeatBoxes[ i ] );
                    }
                }
                
                repeatPanel.add( repeatDaysPanel );
                // The day panel goes directly under the panel top, and the repeat-time row is then
                // chained below it through lastComponent.
                SpringLayoutUtil.makeLine( layout, repeatPanel, repeatPanel,
                    repeatPanel, new Component [] {
                        repeatDaysPanel }, 5, 5, 5 );
                lastComponent = repeatDaysPanel;
            }
            repeatPanel.add( _repeatTimeLabel );
            repeatPanel.add( _repeatTime );
            SpringLayoutUtil.makeLine( layout, repeatPanel, repeatPanel,
                lastComponent, new Component [] {
                    _repeatTimeLabel, _repeatTime }, 5, 5, 5 );
            lastComponent = _repeatTime;
        }
        
        // 休日関連
        _holidayActionLabel = new JLabel( UI.LABEL_HOLIDAY_ACTION ); 
        _holidaySettingLabel = new JLabel( UI.LABEL_HOLIDAY_SETTING );
        _cmbHolidayAction = new JComboBox(
            new Object[] {
                UI.HOLIDAY_DO,
                UI.HOLIDAY_CANCEL,
                UI.HOLIDAY_BEFORE,
                UI.HOLIDAY_AFTER,
            } );
        _cmbHolidaySetting = new JComboBox();
        // Sizes both combo boxes from their current items; for the holiday list this is redone in
        // setController once a model exists.
        GuiUtil.adjustPreferredSize( _cmbHolidayAction );
        GuiUtil.adjustPreferredSize( _cmbHolidaySetting );
        // Checked by default, matching restart action 0, which setTrigger also chooses when there
        // is no ScheduleInfo.
        _restartActionBox = new JCheckBox( UI.LABEL_RESTART_ACTION, true );
        
        repeatPanel.add( _holidayActionLabel );
        repeatPanel.add( _cmbHolidayAction );
        repeatPanel.add( _holidaySettingLabel );
        repeatPanel.add( _cmbHolidaySetting );
        repeatPanel.add( _restartActionBox );
        SpringLayoutUtil.makeLine( layout, repeatPanel, repeatPanel,
            lastComponent, new Component [] {
                _holidayActionLabel, _cmbHolidayAction,
                _holidaySettingLabel, _cmbHolidaySetting }, 5, 5, 5 );
        // Widens the gap between the action combo box and the holiday-setting label to 30 px,
        // separating the two label/combo pairs on the same row.
        layout.putConstraint( SpringLayout.WEST, _holidaySettingLabel,
            30, SpringLayout.EAST, _cmbHolidayAction );
        // The restart checkbox gets its own row below the holiday action combo box.
        SpringLayoutUtil.makeLine( layout, repeatPanel, repeatPanel,
            _cmbHolidayAction, new Component [] {
                _restartActionBox }, 5, 5, 5 );
        
        // The top panel keeps its preferred height and the repeat panel absorbs any extra vertical
        // space.
        add( pnlParam, JideBoxLayout.FIX );
        add( repeatPanel, JideBoxLayout.VARY );

        // プロジェクト名、フロー名
        _projectSet = new ProjectComponentSet();

        // Whenever the flow text changes, the parameter editor is replaced with the controller's
        // argument list for the current project and flow, discarding values edited so far; nothing
        // happens while no controller is set.
        _projectSet.getFlowText().getDocument().addDocumentListener(
            new TextHandler() {
                public void textChanged( String str ) {
                    TriggerSettingController ctrl = getController();
                    if( ctrl != null ) {
                        VariableList vl =
                            ctrl.getFlowArguments(
                                _projectSet.getProjectName(),
                                _projectSet.getFlowName() );
                        _paramEditor.setVariableList( vl );
                    }
                }
            } );
        
        // 初期化
        updateLifetimeMode();
        // updateLifetimeMode runs once here so the end controls start disabled, since the "none"
        // button is created selected.
        validate();
    }
    
    /**
     * A null trigger resets the panel to defaults: start now, no end, no holiday, restart checked.
     * A non-null trigger has to be a ScheduleTrigger because of the cast. The project set is
     * filled first because the parameter merge below reads its project and flow names.
     */
    public void setTrigger( Trigger t ) {
        ScheduleTrigger st = ( ScheduleTrigger ) t;
        _scheduleId = ( st == null ? null : st.getScheduleId() );

        // フロー名
        TriggerObject target = ( st == null ? null :
                                 st.getTriggerObject() );
        _projectSet.setTriggerObject( target );
        
        // 実行条件部
        ScheduleInfo info = ( st == null ? null : st.getScheduleInfo() );
        ScheduleStart start = ( info == null ? null : info.getStart() );
        // Without a stored start, both date and time show the current moment.
        Date startDate = ( start == null ? new Date() : start.getTime() );
        _startDate.setDate( startDate );
        _startTime.setValue( startDate );
        ScheduleLifetime lifetime =
            ( info == null ? null : info.getLifetime() );
        // With no lifetime the end date is cleared and the end time set to TIME_ZERO; otherwise
        // both show the stored end.
        if( lifetime == null ) {
            _lifetimeByNoneButton.setSelected( true );
            _endDate.setDate( null );
            _endTime.setValue( ScheduleUtil.TIME_ZERO );
        } else {
            _lifetimeByDateButton.setSelected( true );
            Date endDate = lifetime.getTime();
            _endDate.setDate( endDate );
            _endTime.setValue( endDate );
        }
        // Called explicitly because setSelected fires no item event when the button was already
        // selected, so the listener alone would leave stale enablement.
        updateLifetimeMode();
        
        // 実行時パラメータ（ただし、フローのパラメータのみを保持する）
        if( st != null ) {
            // 脚：triggerから読み込んだのは前に設定された値で上書きし、
            //     新しくフローにたされた値はそのまま使う。最新の値の方が
            //     優先される。
            //     前の値は最新のflowに適合する
            VariableList vl1 = st.getParams();
            // Starts from the flow's current arguments and overwrites each one with the stored
            // value of the same name. Example: stored {a=1, b=2} and current {a, c} give a=1 and c
            // at its default, and b is dropped. An empty or null current list is shown as is. This
            // path needs a controller.
            VariableList vl2 =
                getController().getFlowArguments( _projectSet.getProjectName(),
                                                  _projectSet.getFlowName() );
            if( vl2 != null && vl2.size() > 0 ) {
                if( vl1 != null ) {
                    for( Iterator it = vl2.keySet().iterator(); it.hasNext(); ) {
                        String name = ( String ) it.next();
                        Value v = vl1.getValue( name );
                        if( v != null )
                            vl2.putValue( name, v );
                    }
                }
            }
            _paramEditor.setVariableList( vl2 );
        }
        
        // 繰返し設定
        ScheduleRepeat repeat = ( info == null ? null :
                                  info.getRepeat() );
        // A missing repeat is expected only for one-time panels; the assert is checked only when
        // assertions are enabled.
        if( repeat == null ) {
            assert _repeatType.equals( "OneTime" );
        } else if( ScheduleRepeat.RepeaterType.INTERVAL.equals(
                        repeat.getRepeaterType() ) ) {
            assert _repeatType.equals( "Interval" );
            // Splits the interval, held in seconds, into fields: 3725 gives 5 s, then 62 minutes
            // gives 2 min, and 1 h remains; hours are not reduced further.
            long interval = repeat.getInterval();
            int sec = ( int ) ( interval % 60 );
            interval /= 60;
            int min = ( int ) ( interval % 60 );
            interval /= 60;
            int hour = ( int ) ( interval );
            _repeatIntervalHourText.setText( String.valueOf( hour ) );
            _repeatIntervalMinuteText.setText( String.valueOf( min ) );
            _repeatIntervalSecondText.setText( String.valueOf( sec ) );
            // A null window bound is shown as midnight, the same value that createScheduleInfo
            // turns back into null.
            Date validStart =
                ( repeat.getValidTimeStart() == null ?
                    ScheduleUtil.TIME_ZERO :
                    ScheduleUtil.localTime2Date(
                        repeat.getValidTimeStart() ) );
            Date validEnd =
                ( repeat.getValidTimeEnd() == null ?
                    ScheduleUtil.TIME_ZERO :
                    ScheduleUtil.localTime2Date(
                        repeat.getValidTimeEnd() ) );
            _validTimeStart.setValue( validStart );
            _validTimeEnd.setValue( validEnd );
        } else {
            // Day-based repeat: the kick time is always loaded, and day boxes only when the stored
            // iterator type fits this panel.
            assert( _repeatTime != null );
            java.time.LocalTime repeatTime = repeat.getKickTime();
            _repeatTime.setValue(
                ScheduleUtil.localTime2Date( repeatTime ) );
            // Weekly bits are indexed by Calendar day constants, and each box is matched to its
            // bit by caption, so box order does not matter; a weekly repeat loaded into a
            // non-weekly panel sets no boxes.
            if( ScheduleRepeat.IteratorType.WEEKLY.equals(
                    repeat.getIteratorType() ) &&
                _repeatType.equals(
                       "Weekly" ) ) {
                BitSet repeatIterator = repeat.getIterator();
                for( int i = 0; i < _repeatBoxes.length; i++ ) {
                    JCheckBox cb = _repeatBoxes[ i ];
                    String dayOfWeek = cb.getText();
                    boolean b = false;
                    if( dayOfWeek.equals( UI.REPEAT_MONDAY ) ) {
                        b = repeatIterator.get( Calendar.MONDAY );
                    } else if( dayOfWeek.equals( UI.REPEAT_TUESDAY ) ) {
                        b = repeatIterator.get( Calendar.TUESDAY );
                    } else if( dayOfWeek.equals( UI.REPEAT_WEDNESDAY ) ) {
                        b = repeatIterator.get( Calendar.WEDNESDAY );
                    } else if( dayOfWeek.equals( UI.REPEAT_THURSDAY ) ) {
                        b = repeatIterator.get( Calendar.THURSDAY );
                    } else if( dayOfWeek.equals( UI.REPEAT_FRIDAY ) ) {
                        b = repeatIterator.get( Calendar.FRIDAY );
                    } else if( dayOfWeek.equals( UI.REPEAT_SATURDAY ) ) {
                        b = repeatIterator.get( Calendar.SATURDAY );
                    } else if( dayOfWeek.equals( UI.REPEAT_SUNDAY ) ) {
                        b = repeatIterator.get( Calendar.SUNDAY );
                    }
                    cb.setSelected( b );
                }
            } else if( ScheduleRepeat.IteratorType.MONTHLY.equals(
                        repeat.getIteratorType() ) ) {
                // Monthly bits are indexed by day number 1 to 31, read from each box caption; a
                // caption that isn't a number leaves the box unchecked.
                BitSet repeatIterator = repeat.getIterator();
                for( int i = 0; i < _repeatBoxes.length; i++ ) {
                    JCheckBox cb = _repeatBoxes[ i ];
                    String strDay = cb.getText();
                    boolean b = false;
                    try {
                        int day = Integer.parseInt( strDay );
                        if( day >= 1 && day <= 31 ) {
                            b = repeatIterator.get( day );
                        }
                    } catch( NumberFormatException ex ) {
                        // not reach
                    }
                    cb.setSelected( b );
                }
            }
        }

        // 休日関連
        ScheduleInfo.HolidayAction holidayAction =
            ( info == null ? null : 
                 ( info.getHolidayName() == null ? null :
                      info.getHolidayAction() ) );
        // The holiday action is taken as null whenever no holiday name is stored, so a stored
        // action without a name shows as UI.HOLIDAY_DO.
        String selectedAction = UI.HOLIDAY_DO;
        if( holidayAction == null ) {
            _cmbHolidaySetting.setSelectedItem( null );
        } else {
            // MINUS shows as "before", PLUS as "after" and SKIP as "cancel"; any other action
            // leaves UI.HOLIDAY_DO.
            if( holidayAction.equals( ScheduleInfo.HolidayAction.MINUS ) ) {
                selectedAction = UI.HOLIDAY_BEFORE;
            } else if( holidayAction.equals( ScheduleInfo.HolidayAction.PLUS) ) {
                selectedAction = UI.HOLIDAY_AFTER;
            } else if( holidayAction.equals( ScheduleInfo.HolidayAction.SKIP ) ) {
                selectedAction = UI.HOLIDAY_CANCEL;
            }
            _cmbHolidaySetting.setSelectedItem( info.getHolidayName() );
        }
        // The empty string stands for "no holiday" here, matching createScheduleInfo, which maps
        // an empty selection back to null.
        String holidayName =
            ( info == null ? null : info.getHolidayName() );
        _cmbHolidaySetting.setSelectedItem(
            ( holidayName == null ? "" : holidayName ) );
        // The action combo box is forced back to UI.HOLIDAY_DO when there is no holiday name, so
        // it never shows an action without a holiday.
        if( holidayName == null )
            selectedAction = UI.HOLIDAY_DO;
        _cmbHolidayAction.setSelectedItem( selectedAction );
        // The holiday list is enabled only when its model holds more than one item.
        _cmbHolidaySetting.setEnabled( _cmbHolidaySetting.getItemCount() > 1 );

        // Restart action 0 checks the box and any other value clears it; with no ScheduleInfo the
        // box defaults to checked.
        _restartActionBox.setSelected(
        	info == null || info.getRestartAction() == 0 );
    }
    
    /**
     * 現在の設定から新しいトリガを作成します。
     */
    public Trigger createTrigger() throws TriggerException {
        // Validation repeats until it passes. A confirmable warning answered "no" aborts, and any
        // other answer adds it to confirmedMessages so the next pass skips it and checks further.
        // Any other message is shown as an error and aborts with null. The == test works because
        // getErrorMessage returns the warning constants themselves.
        ArrayList confirmedMessages = new ArrayList();
        String errorMessage;
        while( ( errorMessage = getErrorMessage( confirmedMessages ) ) != null ) {
            if( errorMessage == UI.CONFIRM_END_BEFORE_NOW ||
                errorMessage == UI.CONFIRM_START_BEFORE_NOW ) {
                int option = MessageDialog.showConfirm(
                    errorMessage, JOptionPane.YES_NO_OPTION );
                if( option == JOptionPane.NO_OPTION )
                    return null;
                confirmedMessages.add( errorMessage );
            } else {
                if( errorMessage != null ) {
                    MessageDialog.showError( errorMessage );
                    return null;
                }
            }
        }

        // The owner comes from the controller's user name, so a controller has to be set before
        // calling this method.
        TriggerObject to = new TriggerObject(
            new ProjectId( _ctrl.getUserName(), _projectSet.getProjectName() ),
            _projectSet.getFlowName() );
        ScheduleInfo info = createScheduleInfo();
        // Reusing the loaded id makes the new trigger carry the same schedule id as the one being
        // edited.
        if( _scheduleId != null )
            info.setID( _scheduleId );
        ScheduleTrigger ret = new ScheduleTrigger( info, to );
        // The parameters are read from the editor as they stand, so a cell still being edited is
        // included only after stopParamEditing.
        ret.setParams( _paramEditor.getVariableList() );
        return ret;
    }
    
    /**
     * Combines the calendar day from the date combo box with the hour, minute and second from the
     * spinner, for example that day at 13:45:30. A missing date gives null and a missing time
     * gives midnight.
     */
    private static Date getDate(
            DateComboBox date, DateSpinner time ) {
        Date dateValue = date.getDate();
        Date timeValue = ( Date ) time.getValue();
        if( dateValue == null )
            return null;
        
        // One default Calendar is used twice, first to read the spinner's time fields and then to
        // set them onto the chosen date.
        Calendar cal = Calendar.getInstance();
        
        int hour = 0;
        int minute = 0;
        int second = 0;
        if( timeValue != null ) {
            cal.setTime( timeValue );
            hour = cal.get( Calendar.HOUR_OF_DAY );
            minute = cal.get( Calendar.MINUTE );
            second = cal.get( Calendar.SECOND );
        }
        cal.setTime( dateValue );
        cal.set( Calendar.HOUR_OF_DAY, hour );
        cal.set( Calendar.MINUTE, minute );
        cal.set( Calendar.SECOND, second );
        
        return cal.getTime();
    }
    
    /**
     * Total interval in seconds: 1 h 2 min 5 s gives (1*60+2)*60+5 = 3725. Empty fields count as
     * 0, and unparsable ones as -1, which getErrorMessage rejects before this value is used.
     */
    private long calcInterval() {
        int hour = parseInt( _repeatIntervalHourText.getText() );
        int min = parseInt( _repeatIntervalMinuteText.getText() );
        int sec = parseInt( _repeatIntervalSecondText.getText() );
        return ( ( hour * 60 + min ) * 60 + sec );
    }
    
    /**
     * Assumes getErrorMessage has passed. Builds the repeat form for _repeatType, adds the
     * lifetime only for "by date", then applies the holiday and restart settings that every type
     * shares.
     */
    private ScheduleInfo createScheduleInfo() {
        ScheduleStart start =
            new ScheduleStart( getDate( _startDate, _startTime ) );
        ScheduleInfo info = null;
        // A one-time schedule carries only the owner and start; lifetime and repeat are left out.
        if( _repeatType.equals( "OneTime" ) ) {
            info = new ScheduleInfo( _ctrl.getUserName(), start );
        } else {
            ScheduleLifetime lifetime = null;
            if( _lifetimeByDateButton.isSelected() ) {
                lifetime =
                    new ScheduleLifetime( getDate( _endDate, _endTime ) );
            }
            ScheduleRepeat repeat = null;
            if( _repeatType.equals(
                    "Interval" ) ) {
                long interval = calcInterval();
                repeat = new ScheduleRepeat( interval );
                LocalTime validStart = ScheduleUtil.date2LocalTime(
                    ( Date ) _validTimeStart.getValue() );
                // A bound of exactly 00:00:00 is stored as null, so midnight cannot be saved as an
                // explicit bound.
                if( validStart.compareTo( 0, 0, 0 ) == 0 )
                    validStart = null;
                LocalTime validEnd = ScheduleUtil.date2LocalTime(
                    ( Date ) _validTimeEnd.getValue() );
                if( validEnd.compareTo( 0, 0, 0 ) == 0 )
                    validEnd = null;
                repeat.setValidTime( validStart, validEnd );
            } else {
                LocalTime localTime = ScheduleUtil.date2LocalTime(
                    ( Date ) _repeatTime.getValue() );
                if( _repeatType.equals(
                        "Daily" ) ) {
                    // Daily repeat needs only the kick time.
                    repeat = new ScheduleRepeat( localTime );
                } else if( _repeatType.equals(
                                "Weekly" ) ) {
                    repeat = new ScheduleRepeat(
                        ScheduleRepeat.IteratorType.WEEKLY, localTime );
                    // Each checked box sets the Calendar day bit that matches its caption, the
                    // reverse of the mapping in setTrigger.
                    for( int i = 0; i < _repeatBoxes.length; i++ ) {
                        JCheckBox cb = _repeatBoxes[ i ];
                        if( !cb.isSelected() )
                            continue;
                        String dayOfWeek = cb.getText();
                        if( dayOfWeek.equals( UI.REPEAT_MONDAY ) )
                            repeat.setWeekly( Calendar.MONDAY );
                        if( dayOfWeek.equals( UI.REPEAT_TUESDAY ) )
                            repeat.setWeekly( Calendar.TUESDAY );
                        if( dayOfWeek.equals( UI.REPEAT_WEDNESDAY ) )
                            repeat.setWeekly( Calendar.WEDNESDAY );
                        if( dayOfWeek.equals( UI.REPEAT_THURSDAY ) )
                            repeat.setWeekly( Calendar.THURSDAY );
                        if( dayOfWeek.equals( UI.REPEAT_FRIDAY ) )
                            repeat.setWeekly( Calendar.FRIDAY );
                        if( dayOfWeek.equals( UI.REPEAT_SATURDAY ) )
                            repeat.setWeekly( Calendar.SATURDAY );
                        if( dayOfWeek.equals( UI.REPEAT_SUNDAY ) )
                            repeat.setWeekly( Calendar.SUNDAY );
                    }
                } else if( _repeatType.equals(
                               "Monthly" ) ) {
                    // Each checked box sets the bit for its caption's day number; captions are
                    // always "1" to "31", so the catch branch is not reached.
                    repeat = new ScheduleRepeat(
                        ScheduleRepeat.IteratorType.MONTHLY, localTime );
                    for( int i = 0; i < _repeatBoxes.length; i++ ) {
                        JCheckBox cb = _repeatBoxes[ i ];
                        if( !cb.isSelected() )
                            continue;
                        String strDay = cb.getText();
                        try {
                            int day = Integer.parseInt( strDay );
                            if( day >= 1 && day <= 31 )
                                repeat.setMonthly( day );
                        } catch( NumberFormatException e ) {
                            // ありえない
                        }
                    }
                }
            }
            info = new ScheduleInfo(
                _ctrl.getUserName(), start, repeat, lifetime );
        }
        
        // 休日
        Object selectedAction = _cmbHolidayAction.getSelectedItem();
        // An empty selection means no holiday and becomes null.
        String holiday = ( String ) _cmbHolidaySetting.getSelectedItem();
        if( "".equals( holiday ) )
            holiday = null;
        
        // UI.HOLIDAY_DO, or anything unmatched, leaves the action null, which also drops the
        // holiday name, so setHoliday is called only when both a name and an action are present.
        ScheduleInfo.HolidayAction holidayAction = null;
        if( UI.HOLIDAY_BEFORE.equals( selectedAction ) ) {
            holidayAction = ScheduleInfo.HolidayAction.MINUS;
        }
        if( UI.HOLIDAY_AFTER.equals( selectedAction ) ) {
            holidayAction = ScheduleInfo.HolidayAction.PLUS;
        }
        if( UI.HOLIDAY_CANCEL.equals( selectedAction ) ) {
            holidayAction = ScheduleInfo.HolidayAction.SKIP;
        }
        if( holidayAction == null )
            holiday = null;
        if( holiday != null && holidayAction != null )
            info.setHoliday( holiday, holidayAction );

        // Checked gives 0 and unchecked gives 1, the reverse of the mapping in setTrigger.
        int restartAction = ( _restartActionBox.isSelected() ? 0 : 1 );
        info.setRestartAction( restartAction );
        
        return info;
    }

    /**
     * Places the common setting panel (fixed height) and this panel (stretching) in the host,
     * hides the session lifetime row and moves the project/flow components into the common panel.
     * The shared listener is then registered on every input that exists for this type. Labels of
     * controls absent for this type are passed as null to adjustLabelWidth.
     */
    public void setup( TriggerTablePane panel ) {
        CommonSettingPanel pnlCommon = panel.getCommonSettingPanel();
        pnlCommon.setSessionLifetimeVisible( false );
        pnlCommon.adjustLabelWidth( new JLabel [] {
            _startDateLabel, _lifetimeModeLabel, _endDateCountLabel,
            _repeatIntervalLabel, _repeatTimeLabel,
            _validTimeLabel, _holidayActionLabel, _holidaySettingLabel,
            _projectSet.getFlowLabel() } );
        panel.add( pnlCommon, JideBoxLayout.FIX );
        panel.add( this, JideBoxLayout.VARY );
        JPanel flowPanel = pnlCommon.getProjectComponentPanel();
        Component [] components = _projectSet.getComponents();
        for( int i = 0; i < components.length; i++ )
            flowPanel.add( components[ i ] );
        SpringLayout layout = ( SpringLayout ) flowPanel.getLayout();
        // The project/flow components form one row, and the panel's bottom is tied to the last of
        // them; this relies on the component set being non-empty.
        SpringLayoutUtil.makeLine( layout, flowPanel, flowPanel,
            flowPanel, components, 5, 5, 5 );
        layout.putConstraint( SpringLayout.SOUTH, flowPanel, 0,
            SpringLayout.SOUTH, components[ components.length - 1 ] );

        // The same listener instance has to be removed in cleanup, which fetches it again from the
        // same host.
        TriggerTablePane.ItemDocumentListener l =
            panel.getItemDocumentListener();
        _startDate.addItemListener( l );
        _startTime.addChangeListener( l );
        _lifetimeByNoneButton.addItemListener( l );
        _lifetimeByDateButton.addItemListener( l );
        _endDate.addItemListener( l );
        _endTime.addChangeListener( l );
        // Null checks are needed because these controls exist only for some repeat types.
        if( _repeatTime != null ) {
            _repeatTime.addChangeListener( l );
        }
        if( _repeatIntervalHourText != null ) {
            _repeatIntervalHourText.getDocument().addDocumentListener( l );
            _repeatIntervalMinuteText.getDocument().addDocumentListener( l );
            _repeatIntervalSecondText.getDocument().addDocumentListener( l );
        }
        if( _validTimeStart != null ) {
            _validTimeStart.addChangeListener( l );
            _validTimeEnd.addChangeListener( l );
        }
        if( _repeatBoxes != null ) {
            for( int i = 0; i < _repeatBoxes.length; i++ )
                _repeatBoxes[ i ].addItemListener( l );
        }
        _cmbHolidayAction.addItemListener( l );
        _cmbHolidaySetting.addItemListener( l );
        _restartActionBox.addItemListener( l );
        _projectSet.getFlowText().getDocument().addDocumentListener( l );
        _paramEditor.getModel().addTableModelListener( l );
    }
    
    /**
     * Reverses setup: removes both panels, takes the project/flow components back out of the
     * common panel and unregisters the shared listener from the same inputs; the flow-text handler
     * added in jbInit stays registered.
     */
    public void cleanup( TriggerTablePane panel ) {
        CommonSettingPanel pnlCommon = panel.getCommonSettingPanel();
        panel.remove( pnlCommon );
        panel.remove( this );
        JPanel flowPanel = pnlCommon.getProjectComponentPanel();
        Component [] components = _projectSet.getComponents();
        for( int i = 0; i < components.length; i++ )
            flowPanel.remove( components[ i ] );
        
        TriggerTablePane.ItemDocumentListener l = panel.getItemDocumentListener();
        _startDate.removeItemListener( l );
        _startTime.removeChangeListener( l );
        _lifetimeByNoneButton.removeItemListener( l );
        _lifetimeByDateButton.removeItemListener( l );
        _endDate.removeItemListener( l );
        _endTime.removeChangeListener( l );
        if( _repeatTime != null ) {
            _repeatTime.removeChangeListener( l );
        }
        if( _repeatIntervalHourText != null ) {
            _repeatIntervalHourText.getDocument().removeDocumentListener( l );
            _repeatIntervalMinuteText.getDocument().removeDocumentListener( l );
            _repeatIntervalSecondText.getDocument().removeDocumentListener( l );
        }
        if( _validTimeStart != null ) {
            _validTimeStart.removeChangeListener( l );
            _validTimeEnd.removeChangeListener( l );
        }
        if( _repeatBoxes != null ) {
            for( int i = 0; i < _repeatBoxes.length; i++ )
                _repeatBoxes[ i ].removeItemListener( l );
        }
        _cmbHolidayAction.removeItemListener( l );
        _cmbHolidaySetting.removeItemListener( l );
        _restartActionBox.removeItemListener( l );
        
        _projectSet.getFlowText().getDocument().removeDocumentListener( l );
        _paramEditor.getModel().removeTableModelListener( l );
    }
    
    /**
     * This panel always has a runtime parameter editor.
     */
    public boolean isParamSupported() { return true; }
    /**
     * Commits a cell that is still being edited so its value reaches the VariableList that
     * createTrigger reads.
     */
    public void stopParamEditing() {
        if( _paramEditor.isEditing() )
            _paramEditor.getCellEditor().stopCellEditing();
    }
    
    /**
     * Returns 0 for null or empty text and -1 for unparsable text; getErrorMessage's range checks
     * reject -1, so "abc" in the minute field is reported as an invalid minute.
     */
    private static int parseInt( String s ) {
        if( s == null || s.length() == 0 )
            return 0;
        try {
            return Integer.parseInt( s ) ;
        } catch( NumberFormatException ex ) {
            return -1;
        }
    }

    /**
     * 現在の設定でエラーが無いかチェックします。
     * @param confirmedMessages すでに確認済みのエラーメッセージ一覧が
     *                          格納されたリスト
     * @return エラーがある場合、そのエラーメッセージ。エラーメッセージを一度
     *         表示した後、再度チェックをcreateTriggerで行うが、再チェックの
     *         時は会話等によりすでにエラーメッセージ表示済みかどうか判断する
     *         ため、このリストにそのエラーメッセージを指定する
     *         （現在は日付の矛盾に関するエラーメッセージのみこの扱いを適用）。
     *         エラーがない場合は、nullを返す。
     */
    private String getErrorMessage( ArrayList confirmedMessages ) {
        // Checks run in a fixed order and the first problem found is returned. A past start is a
        // hard error only for one-time schedules, while a past end on a recurring schedule is a
        // warning that can be confirmed.
        Date now = new Date();
        Date startDate = getDate( _startDate, _startTime );
        if( _repeatType.equals( "OneTime" ) ) {
            // 単発。開始日時が過去の場合、エラーとする
            if( now.getTime() > startDate.getTime() )
                return UI.START_BEFORE_NOW;
        } else {
            // 反復系
            // 終了日時をチェック
            if( _lifetimeByDateButton.isSelected() ) {
                // With "by date" selected, a cleared end date is reported before any date
                // comparison.
                Date endDate = getDate( _endDate, _endTime );
                if( endDate == null )
                    return UI.INVALID_END_DATE;
                // 終了日時と開始日時が逆転している場合、エラーとする
                if( startDate.getTime() > endDate.getTime() )
                    return UI.END_BEFORE_START;
                // 終了日時が現在時刻よりも過去になっている場合、警告を表示する
                if( now.getTime() > endDate.getTime() &&
                    confirmedMessages.indexOf( UI.CONFIRM_END_BEFORE_NOW ) == -1 ) {
                    return UI.CONFIRM_END_BEFORE_NOW;
                }
            }
            // The all-empty test has to come before parsing, because parseInt turns empty text
            // into 0 and the zero-interval check would report it with a different message.
            if( _repeatType.equals( "Interval" ) ) {
                // 間隔時間指定あり。不正な文字列がないかチェック
                if( _repeatIntervalHourText.getText().length() == 0 &&
                    _repeatIntervalMinuteText.getText().length() == 0 &&
                    _repeatIntervalSecondText.getText().length() == 0 ) {
                    return UI.NO_REPEAT_INVERVAL;
                }
                // Hours only need to be non-negative, while minutes and seconds must lie in 0 to
                // 59, so 60 minutes is rejected rather than carried into an hour.
                int hour = parseInt( _repeatIntervalHourText.getText() );
                if( hour < 0 ) {
                    Object[] args = { _repeatIntervalHourText.getText() }; 
                    return MessageFormat.format( UI.INVALID_INTERVAL_HOUR, args );
                }
                int minute = parseInt( _repeatIntervalMinuteText.getText() );
                if( minute < 0 || minute > 59 ) {
                    Object[] args = { _repeatIntervalMinuteText.getText() }; 
                    return MessageFormat.format( UI.INVALID_INTERVAL_MINUTE, args );
                }
                int second = parseInt( _repeatIntervalSecondText.getText() );
                if( second < 0 || second > 59 ) {
                    Object[] args = { _repeatIntervalSecondText.getText() }; 
                    return MessageFormat.format( UI.INVALID_INTERVAL_SECOND, args );
                }
                if( hour == 0 && minute == 0 && second == 0 ) {
                    return UI.ZERO_REPEAT_INVERVAL;
                }
                // Midnight bounds are turned into null exactly as in createScheduleInfo, so this
                // check sees the same window that will be saved.
                LocalTime validStart = ScheduleUtil.date2LocalTime(
                        ( Date ) _validTimeStart.getValue() );
                if( validStart.compareTo( 0, 0, 0 ) == 0 )
                    validStart = null;
                LocalTime validEnd = ScheduleUtil.date2LocalTime(
                        ( Date ) _validTimeEnd.getValue() );
                if( validEnd.compareTo( 0, 0, 0 ) == 0 )
                    validEnd = null;
                // The window is checked only when at least one bound is set, and the interval has
                // to be strictly smaller than LocalTime.getRangeDiff of the two bounds.
                if( validStart != null || validEnd != null ) {
                    long interval = calcInterval();
                    long validTime =
                        LocalTime.getRangeDiff( validStart, validEnd );
                    if( interval >= validTime )
                        return UI.INVALID_VALID_TIME;
                }
            } else {
                // At least one day box must be checked; "Daily" has no boxes and skips this check,
                // and the message depends on whether the boxes are weekdays or days of the month.
                if( _repeatBoxes != null ) {
                    boolean selected = false;
                    for( int i = 0; i < _repeatBoxes.length; i++ ) {
                        JCheckBox cb = _repeatBoxes[ i ];
                        if( cb.isSelected() ) {
                            selected = true;
                            break;
                        }
                    }
                    if( !selected )
                        return _repeatType.equals( "Weekly" ) ?
                                   UI.NO_REPEAT_DAY_OF_WEEK :
                                   UI.NO_REPEAT_DAY_OF_MONTH;
                }
            }
        }
        // Null signals that every check passed and createTrigger may build the trigger.
        return null;
    }
}
