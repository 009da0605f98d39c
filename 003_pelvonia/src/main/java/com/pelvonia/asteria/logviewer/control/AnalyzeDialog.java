/*
 * Runs flow analysis on the active log pane and displays the result. Execute turns the chosen hour
 * and minute into seconds and calls the provider's analyze on a background thread. On the event
 * thread it then gives the AnalyzeResult to the main, total and sub table models and enables the
 * report controls. Selecting a main-table row narrows the sub table to that row's time range, the
 * footer resets it to the whole day, and a double-click opens a detail dialog. The dialog size
 * lives in a static array kept across instances and stored in the user profile.
 */
package com.pelvonia.asteria.logviewer.control;

import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.asteria.log.analyze.AnalyzeRequest;
import com.pelvonia.asteria.log.analyze.AnalyzeResult;
import com.pelvonia.asteria.log.analyze.FlowExecuteResult;
import com.pelvonia.asteria.log.parser.LogItemProvider;
import com.pelvonia.asteria.logviewer.LogApp;
import com.pelvonia.asteria.logviewer.LogPane;
import com.pelvonia.asteria.logviewer.analyze.AllFlowAnalyzeReport;
import com.pelvonia.asteria.logviewer.analyze.DailyAnalyzeReport;
import com.pelvonia.asteria.logviewer.analyze.FlowAnalyzeReport;
import com.pelvonia.asteria.logviewer.analyze.Report;
import com.pelvonia.asteria.logviewer.resource.Resource;
import com.pelvonia.asteria.logviewer.table.AnalyzeMainTable;
import com.pelvonia.asteria.logviewer.table.AnalyzeSubTable;
import com.pelvonia.asteria.logviewer.table.AnalyzeSubTableModel;
import com.pelvonia.asteria.logviewer.table.AnalyzeTableModelEx;
import com.pelvonia.asteria.logviewer.table.AnalyzeTableTotalModel;
import com.pelvonia.gui.util.GuiUtil;
import com.jidesoft.swing.JideBorderLayout;
import com.jidesoft.swing.JideBoxLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class AnalyzeDialog extends JDialog {

    /**
     * Ten-minute steps; getSelectedTime combines the chosen entry with the chosen hour.
     */
    private static final String[] _minutes = { "00", "10", "20", "30", "40",
            "50" };

    /**
     * With hour "0" and minute "00" the interval is zero, which doAnalyze rejects before
     * analyzing.
     */
    private static final String[] _hours = { "0", "1", "2", "3", "4", "5", "6" };

    private static final String KEY_DIALOG_SIZE = "AnalyzeDialog.Size";

    /**
     * The constructor assigns a new button to this field and attaches the Execute listener to that
     * one.
     */
    private JButton _btnOK = new JButton(Resource.getString("Button.Execute"));

    /**
     * Indices into REPORT_TITLE. doReport maps the combo's selected index through them, so their
     * values must match the array order.
     */
    private static final int IDX_ALL_REPORT_TITLE = 0;

    private static final int IDX_FLOW_REPORT_TITLE = 1;

    private static final int IDX_ALL_FLOW_REPORT_TITLE = 2;

    private static JComboBox createHourBox() {
        JComboBox hourBox = new JComboBox(_hours);
        // Default hour is 1, so with minute "00" the first interval is 3600 seconds.
        hourBox.setSelectedItem("1");
        GuiUtil.adjustPreferredSize(hourBox);
        return hourBox;
    }

    private static JComboBox createMinuteBox() {
        JComboBox minBox = new JComboBox(_minutes);
        minBox.setSelectedItem("00");
        GuiUtil.adjustPreferredSize(minBox);
        return minBox;
    }

    /**
     * Static, so the titles are read from resources once, at class initialization; their order
     * defines the IDX constants.
     */
    private static final String[] REPORT_TITLE = {
            Resource.getString("AnalyzeReport.AllTitle"),
            Resource.getString("AnalyzeReport.FlowTitle"),
            Resource.getString("AnalyzeReport.ALLFlowTitle") };

    /**
     * Latest successful result. It is set on the worker thread and read on the event thread. It
     * stays null until the first success, and a failed run leaves it unchanged.
     */
    private AnalyzeResult _result;

    /**
     * Last directory accepted in doReport, reused by the next chooser in the same dialog instance.
     */
    private File _reportDir = null;

    private JComboBox _cmbHour = createHourBox();

    private JComboBox _cmbMinute = createMinuteBox();

    private LogApp _app;

    private AnalyzeMainTable _mainTable;

    private AnalyzeSubTable _subTable;

    private AnalyzeTableModelEx _mainModel;

    private AnalyzeTableTotalModel _totalModel;

    private AnalyzeSubTableModel _subModel;

    private JButton _btnReport = new JButton(Resource.getString("Button.Report"));

    private JComboBox _cmbReport = new JComboBox(REPORT_TITLE);

    private JCheckBox _chkHead = new JCheckBox(Resource
            .getString("AnalyzeReport.Header"));

    /**
     * Shared by all instances: saveSize writes into it and setupProfile may replace it, so a new
     * dialog opens at the last saved size, 600x600 by default.
     */
    private static int[] DIALOG_SIZE = { 600, 600 };

    public AnalyzeDialog(LogApp app) {
        super(app);
        _app = app;
        setTitle(Resource.getString("Menu.AnalyzeFlow"));
        setSize(new Dimension(DIALOG_SIZE[0], DIALOG_SIZE[1]));
        setLocationRelativeTo(_app);

        // Closing is handled by the window listener so the size is saved before dispose.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                saveSize();
                dispose();
            }
        });

        JPanel pnlBar = new JPanel();
        pnlBar.setLayout(new BorderLayout());

        JPanel pnlTime = new JPanel();

        pnlTime.add(new JLabel(Resource.getString("Analyze.Interval")));
        pnlTime.add(_cmbHour);
        pnlTime.add(new JLabel(Resource.getString("Analyze.Hour")));
        pnlTime.add(_cmbMinute);
        pnlTime.add(new JLabel(Resource.getString("Analyze.Minute")));

        JPanel pnlBtn = new JPanel();

        _btnOK = new JButton(Resource.getString("Button.Execute"));
        _btnOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doAnalyze();
            }
        });
        JButton btnCancel = new JButton(Resource.getString("Button.Cancel"));
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveSize();
                dispose();
            }
        });

        pnlBtn.add(_btnOK);
        pnlBtn.add(btnCancel);

        pnlBar.add(pnlTime, BorderLayout.WEST);
        pnlBar.add(pnlBtn, BorderLayout.EAST);

        JSplitPane pnlTable = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

        _mainModel = new AnalyzeTableModelEx();
        _totalModel = new AnalyzeTableTotalModel(_mainModel);
        _mainTable = new AnalyzeMainTable(_mainModel, _totalModel);

        _subModel = new AnalyzeSubTableModel();
        _subTable = new AnalyzeSubTable(_subModel);
        ListSelectionModel listModel = _mainTable.getMainTable()
                .getSelectionModel();
        listModel.addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                ListSelectionModel model = (ListSelectionModel) e.getSource();
                // Each selection event refilters the sub model to the main row's from/to range.
                // The event is not filtered on getValueIsAdjusting, so dragging a selection
                // refilters at every step.
                int row = model.getLeadSelectionIndex();
                String from = _mainModel.getFromTime(row);
                String to = _mainModel.getToTime(row);
                _subModel.fireTableDataChanged(from, to);
            }
        });

        ListSelectionModel listFooterModel = _mainTable
                .getColumnFooterTable().getSelectionModel();
        listFooterModel.addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                // Selecting the totals footer shows every execution of the whole day in the sub
                // table.
                _subModel.fireTableDataChanged("00:00:00", "24:00:00");
            }
        });

        _subTable.getMainTable().addMouseListener(new MouseListener() {

            public void mouseClicked(MouseEvent e) {
                // Only double-clicks open a detail. The row used is the sub table's lead
                // selection, not the clicked point.
                if (e.getClickCount() == 2) {
                    displayDetail();
                }
            }

            public void mouseEntered(MouseEvent e) {}
            public void mouseExited(MouseEvent e) {}
            public void mousePressed(MouseEvent e) {}
            public void mouseReleased(MouseEvent e) {}
        });

        _mainTable.setBorder(new TitledBorder(Resource
                .getString("AnalyzeReport.AllTitle")));
        _subTable.setBorder(new TitledBorder(Resource
                .getString("AnalyzeReport.FlowTitle")));

        pnlTable.setTopComponent(_mainTable);
        pnlTable.setBottomComponent(_subTable);

        JPanel pnlMain = new JPanel();
        pnlMain.setLayout(new JideBoxLayout(pnlMain, JideBoxLayout.Y_AXIS));
        pnlMain.add(pnlBar, JideBoxLayout.FIX);
        pnlMain.add(pnlTable, JideBoxLayout.VARY);
        pnlMain.add(createReportPanel(), JideBoxLayout.FIX);

        getContentPane().add(pnlMain);
        validate();
        setVisible(true);
        // A proportional divider location is computed from the split pane's current size, so it is
        // set after the dialog is shown. 0.7 gives the main table 70% of the height.
        pnlTable.setDividerLocation(0.7);

    }

    /**
     * The detail dialog receives the sub model's current range and execution infos, so it covers
     * the same interval the sub table shows.
     */
    private void displayDetail() {
        ListSelectionModel model = _subTable.getMainTable()
                .getSelectionModel();
        int row = model.getLeadSelectionIndex();
        String name = _subModel.getSelectedFlowName(row);
        new AnalyzeDetailDialog(this, name, _subModel.getFromTime(),
                _subModel.getToTime(), _subModel.getFlowExecuteInfo());
    }

    public AnalyzeMainTable getAnalyzeMainTable() {
        return _mainTable;
    }

    public AnalyzeSubTable getAnalyzeSubTable() {
        return _subTable;
    }

    private JPanel createReportPanel() {
        JPanel pnl = new JPanel();

        pnl.setLayout(new JideBorderLayout());

        JLabel lblReport = new JLabel(Resource.getString("AnalyzeReport.Title"));
        GuiUtil.adjustPreferredSize(_cmbReport);
        JPanel pnlKind = new JPanel();
        pnlKind.setLayout(new JideBoxLayout(pnlKind, JideBoxLayout.X_AXIS));
        pnlKind.add(lblReport, JideBoxLayout.FIX);
        pnlKind.add(_cmbReport, JideBoxLayout.FIX);

        pnl.setPreferredSize(new Dimension(200, 20));
        _chkHead.setPreferredSize(new Dimension(200, 20));

        // Report controls start disabled and become usable only once an analysis result exists.
        _cmbReport.setEnabled(false);
        _chkHead.setEnabled(false);
        _btnReport.setEnabled(false);

        _btnReport.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doReport();
            }
        });

        pnl.add(pnlKind, BorderLayout.WEST);
        pnl.add(_chkHead, BorderLayout.CENTER);
        pnl.add(_btnReport, BorderLayout.EAST);

        return pnl;
    }

    private void doAnalyze() {
        // Everything is disabled first, so a second analysis cannot start while one is running.
        _btnOK.setEnabled(false);
        _cmbReport.setEnabled(false);
        _chkHead.setEnabled(false);
        _btnReport.setEnabled(false);

        // Hour "1" with minute "30" gives 3600 + 1800 = 5400 seconds. Zero returns early and
        // re-enables only Execute, so the report controls stay disabled even if an earlier result
        // exists.
        final int seconds = getSelectedTime();
        if (seconds <= 0) {
            _btnOK.setEnabled(true);
            return;
        }

        LogPane log = _app.getActiveLogPane();
        final LogItemProvider provider = log.getLogItemProvider();

        // The analysis runs off the event thread so the dialog stays responsive; every Swing
        // update is posted with invokeLater.
        Thread thread = new Thread() {

            public void run() {
                try {
                    // The field is assigned before the runnable is posted, so the runnable reads
                    // the new result.
                    _result = provider.analyze(new AnalyzeRequest(seconds));
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // All three models get the same result: the main and total models feed
                            // the upper table, the sub model the lower one.
                            _mainModel.setAnalyzeResult(_result);
                            _totalModel.setAnalyzeResult(_result);
                            _subModel.setAnalyzeResult(_result);

                            // enable report controls
                            _cmbReport.setEnabled(true);
                            _chkHead.setEnabled(true);
                            _btnReport.setEnabled(true);
                            _btnOK.setEnabled(true);
                        }
                    });

                } catch (NumberFormatException e) {
                    // On failure the error is shown, the controls are re-enabled and the models
                    // keep their earlier content.
                    analyzeFailed(e);
                } catch (IOException e) {
                    analyzeFailed(e);
                }
            }
        };

        thread.start();
    }

    /**
     * After printing the stack trace, the error is shown on the event thread. The report controls
     * are enabled only when an earlier result is still held, so that result can still be exported.
     */
    private void analyzeFailed(final Exception e) {
        e.printStackTrace();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                MessageDialog.showError(e);
                boolean hasResult = _result != null;
                _cmbReport.setEnabled(hasResult);
                _chkHead.setEnabled(hasResult);
                _btnReport.setEnabled(hasResult);
                _btnOK.setEnabled(true);
            }
        });
    }

    private void doReport() {
        JFileChooser fc = new JFileChooser();

        // The remembered directory is used only if it still exists as a directory.
        if (_reportDir != null && _reportDir.exists() && _reportDir.isDirectory()) {
            fc.setCurrentDirectory(_reportDir);
        }

        File file = null;
        while (true) {
            // The loop reopens the chooser until the user approves a name that is new or confirmed
            // for overwrite; any non-approve option abandons the report.
            int option = fc.showDialog(_app, Resource.getString("Menu.Save"));
            if (option != JFileChooser.APPROVE_OPTION) {
                return;
            }

            file = fc.getSelectedFile();
            // A name without an extension gets ".csv" appended.
            file = createReportFile(file);

            if (file.exists() && file.isFile()) {
                StringBuffer buf = new StringBuffer();
                buf.append(file.getName()).append(
                        Resource.getString("Warning.Exist"));
                buf.append("\r\n");
                buf.append(Resource.getString("Warning.OverWrite"));

                // 0: overwrite, 1: choose another file, otherwise cancel
                int ret = MessageDialog.showConfirm(buf.toString(), 0);
                switch (ret) {
                case 0:
                    break;
                case 1:
                    // Reopens the chooser so the user can pick another name.
                    continue;
                default:
                    return;
                }
            }
            break;
        }

        // The directory is remembered only after a file has been accepted.
        _reportDir = fc.getCurrentDirectory();

        Report report;
        FileWriter writer = null;
        // The combo index selects one of the three report kinds, matched through the IDX
        // constants.
        int index = _cmbReport.getSelectedIndex();

        // create report for each type
        switch (index) {
        case IDX_ALL_REPORT_TITLE:
            report = new DailyAnalyzeReport(_mainModel);
            break;
        case IDX_FLOW_REPORT_TITLE:
            report = new FlowAnalyzeReport(_subModel);
            break;
        case IDX_ALL_FLOW_REPORT_TITLE:
            // The all-flow report uses the entry of the analysis result keyed by
            // FlowExecuteResult's class name.
            report = new AllFlowAnalyzeReport((FlowExecuteResult) _result
                    .getResult(FlowExecuteResult.class.getName()));
            break;
        default:
            // Any index outside the three report titles raises an exception.
            throw new IllegalArgumentException();
        }

        // write report to specified file
        try {
            // FileWriter uses the platform default encoding. The finally block closes the writer
            // even when writing fails, and errors from close are ignored.
            writer = new FileWriter(file);
            report.write(writer, _chkHead.isSelected());
        } catch (IOException e) {
            MessageDialog.showError(e);
            return;
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {}
        }
    }

    /**
     * "report.txt" and "data." are kept as they are. "report" becomes "report.csv", and ".hidden",
     * whose only dot is at index 0, becomes ".hidden.csv".
     */
    private File createReportFile(File file) {
        String name = file.getName();
        int dotIndex = name.lastIndexOf(".");
        if (dotIndex > 0 && dotIndex < name.length()) {
            return file;
        } else {
            return new File(file.getPath() + ".csv");
        }
    }

    private int getSelectedTime() {
        String hourStr = (String) _cmbHour.getSelectedItem();
        // The strings come from the fixed hour and minute arrays, so they parse as integers. Hour
        // "2" with minute "10" gives 7200 + 600 = 7800 seconds.
        int hour = Integer.valueOf(hourStr).intValue();
        String minuteStr = (String) _cmbMinute.getSelectedItem();
        int minute = Integer.valueOf(minuteStr).intValue();
        return hour * 60 * 60 + minute * 60;
    }

    public void saveSize() {
        // Writes into the shared static array, so the next dialog and collectProfile see this
        // size.
        DIALOG_SIZE[0] = getWidth();
        DIALOG_SIZE[1] = getHeight();
    }

    public static void collectProfile(UserProfile profile) {
        // Stores the current size array as a string under KEY_DIALOG_SIZE.
        profile.set(KEY_DIALOG_SIZE, ParserUtil.intArrayToStr(DIALOG_SIZE));
    }

    public static void setupProfile(UserProfile profile) {
        int[] temp = ParserUtil.strToIntArray(profile
                .getString(KEY_DIALOG_SIZE), null);
        // A stored value replaces the size only if it parses to an array with the same length as
        // the current one; otherwise the current size stays.
        if (temp != null && temp.length == DIALOG_SIZE.length) {
            DIALOG_SIZE = temp;
        }
    }

}
