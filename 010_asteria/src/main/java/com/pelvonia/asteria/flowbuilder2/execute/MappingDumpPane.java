/*
 * Shows a debugger view of a mapping run in two panels that fill the same area, only one visible
 * at a time: a paged table of stream records and a MappingPane with the result for one record.
 * initPane resets state and loads the first page. Entering a page number or pressing the view
 * button reloads a page of limitStreamSize records. Double-clicking a row loads that record's
 * result and switches panels. Each load builds a MappingRequest in doExecute and sends it through
 * the home node's FlowExecuter, and errorHandle shows a dialog for a failed or missing result. The
 * byte limit on returned data is static, shared by all instances and kept in the user profile.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMappings;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowengine2.client.FlowClientException;
import com.pelvonia.asteria.flowengine2.execute.MappingResult;
import com.pelvonia.asteria.flowengine2.execute.MappingResultRecord;
import com.pelvonia.asteria.flowengine2.interfaces.MappingRequest;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.value.Value;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.NumberFormatter;

public class MappingDumpPane extends JComponent implements ActionListener {

    /**
     * The last record-level result; initPane resets it to null, and it stays null until a row's
     * result is loaded.
     */
    private MappingResult result = null;
    private MappingSimulateContext context;
    /**
     * -1 means no page count is known yet; it changes only through setMaxPageNumber, which also
     * updates the label.
     */
    private int maxPageNumber = -1;
    private String requestId = null;
    /**
     * In loop mode every request asks for the last record instead of an offset, and the page field
     * stays read-only.
     */
    private boolean loopDebug = false;
    /**
     * Rows per page of the stream table; the paging arithmetic in actionPerformed and
     * doLoadStreamData multiplies and divides by it.
     */
    private final int limitStreamSize = 10;
    /**
     * Static, so a choice made in the option menu of one pane applies to every pane and is what
     * the next collectProfile stores; -1 is the menu's no-limit entry.
     */
    private static int limitByteSize = 10240; // デフォルトで10K byte

    // ---------------------------------------------------------
    // UserProfileに書き込み・取得
    // ---------------------------------------------------------
    public static void collectProfile(UserProfile profile) {
        // Stored as a decimal string under the same key that setupProfile reads back.
        profile.set("Mapping.Debugger.limitByteSize", Integer.toString(limitByteSize));
    }

    public static void setupProfile(UserProfile profile) {
        // Falls back to 10 * 1024 when the profile has no value, matching the field's initializer.
        limitByteSize = profile.getInt("Mapping.Debugger.limitByteSize", 10 * 1024);
    }

    public static int getLimitByteSize() {
        return limitByteSize;
    }

    // ---------------------------------------------------------
    // Construct
    // ---------------------------------------------------------
    public MappingDumpPane(MappingSimulateContext ctx) {
        this.context = ctx;

        // Both panels are pinned to all four edges of this component, so they overlap exactly. The
        // add order makes the stream panel component 0 and the mapping panel component 1, which
        // changePaneVisible and every getter below rely on.
        SpringLayout layout = new SpringLayout();
        setLayout(layout);
        JPanel stream = createStreamPane();
        JPanel map = createMappingPane();
        add(stream);
        add(map);

        layout.putConstraint(SpringLayout.WEST, stream, 0, SpringLayout.WEST, this);
        layout.putConstraint(SpringLayout.EAST, stream, 0, SpringLayout.EAST, this);
        layout.putConstraint(SpringLayout.NORTH, stream, 0, SpringLayout.NORTH, this);
        layout.putConstraint(SpringLayout.SOUTH, stream, 0, SpringLayout.SOUTH, this);

        layout.putConstraint(SpringLayout.WEST, map, 0, SpringLayout.WEST, this);
        layout.putConstraint(SpringLayout.EAST, map, 0, SpringLayout.EAST, this);
        layout.putConstraint(SpringLayout.NORTH, map, 0, SpringLayout.NORTH, this);
        layout.putConstraint(SpringLayout.SOUTH, map, 0, SpringLayout.SOUTH, this);
    }

    // ---------------------------------------------------------
    // Create Panels
    // ---------------------------------------------------------
    protected void changePaneVisible(boolean b) {
        // true shows the stream table and hides the mapping result; false does the reverse.
        getComponent(0).setVisible(b);
        getComponent(1).setVisible(!b);
    }

    protected JPanel createStreamPane() {
        JPanel panel = new JPanel();
        SpringLayout layout = new SpringLayout();
        panel.setLayout(layout);

        // ---------------------------------------------------
        // ラベル
        // ---------------------------------------------------
        JLabel rLbl = new JLabel(UI.LABEL_PAGE);

        NumberFormat fmt = NumberFormat.getInstance();
        fmt.setParseIntegerOnly(true);
        NumberFormatter ftr = new NumberFormatter(fmt);
        // The minimum of 1 keeps the field from committing values below 1, though getPageNumber
        // parses the raw text and does its own check.
        ftr.setMinimum(1);

        JFormattedTextField numTxt = new JFormattedTextField(ftr);
        numTxt.setHorizontalAlignment(SwingConstants.RIGHT);
        numTxt.setColumns(5);
        // Pressing Enter in the field fires the same "refresh" command as the view button.
        numTxt.setActionCommand("refresh");
        numTxt.addActionListener(this);

        JLabel maxNum = new JLabel("");

        JButton btn = new JButton(UI.LABEL_VISIBLE);
        btn.setActionCommand("refresh");
        btn.addActionListener(this);

        JLabel info = new JLabel(UI.INFO_SELECTION_RECORD);

        // ---------------------------------------------------
        //JMenuバー
        // ---------------------------------------------------
        JMenuBar mbar = new JMenuBar();
        mbar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
        mbar.setBorderPainted(true);

        JMenu menu = new JMenu(UI.LABEL_OPTION);
        ButtonGroup bg = new ButtonGroup();

        // Each pair is a menu label and its action command; a command convLimitSize does not know
        // would fall back to 10 KB.
        String[][] labels = {{UI.INFO_NO_LIMIT_BYTE_LENGTH, "-1"}, {"  1 K byte", "1k"}, {" 10 K byte", "10k"},
                {"100 K byte", "100k"}, {"  1 M byte", "1m"}, {"  3 M byte", "3m"}};

        Action limitAction = new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                // Writes the shared static limit, which the next doExecute sends; data already
                // loaded is not reloaded.
                limitByteSize = convLimitSize(event.getActionCommand());
            }
        };

        // Preselects the entry matching the current limit. A limit not in the table converts to
        // "10k", so the 10 KB entry is checked instead.
        String checkSize = convSizeString(limitByteSize);
        for (String[] lb : labels) {
            JRadioButtonMenuItem mi = new JRadioButtonMenuItem(lb[0]);
            mi.setActionCommand(lb[1]);
            if (checkSize.equals(lb[1])) {
                mi.setSelected(true);
            }
            mi.addActionListener(limitAction);
            menu.add(mi);
            bg.add(mi);
        }

        mbar.add(menu);

        // ---------------------------------------------------
        // ストリームデータ
        // ---------------------------------------------------
        StreamTableModel model = new StreamTableModel();

        JTable table = new JTable(model);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.getTableHeader().setReorderingAllowed(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); // 単体選択のみ
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                // Only a double-click on a real row (rowAtPoint not -1) loads a result.
                if (event.getClickCount() == 2) {
                    JTable tab = null;
                    if (event.getSource() instanceof JTable) {
                        tab = (JTable) event.getSource();
                    }
                    if (tab == null) {
                        return;
                    }

                    int row = tab.rowAtPoint(event.getPoint());
                    if (row != -1) {
                        StreamTableModel model = (StreamTableModel) table.getModel();
                        // The row index is translated to the record number stored in the model,
                        // because a page's rows start at whatever offset it was loaded from.
                        int num = model.getRecordNumber(row);
                        doLoadResult(num);
                        changePaneVisible(false);
                    }
                }
            }
        });

        JScrollPane sp = new JScrollPane(table);
        // This add order fixes child indices 0 to 4 (page label, field, max label, view button,
        // scroll pane), which the getters below cast by position.
        panel.add(rLbl);
        panel.add(numTxt);
        panel.add(maxNum);
        panel.add(btn);
        panel.add(sp);
        panel.add(info);
        panel.add(mbar);

        // ---------------------------------------------------
        // 配置
        // ---------------------------------------------------
        // JFormattedTextField
        layout.putConstraint(SpringLayout.EAST, mbar, -4, SpringLayout.EAST, panel);
        // A right-to-left chain: the menu bar sits 4 pixels in from the right edge, and the
        // button, max label, field and page label each sit 4 pixels left of the next.
        layout.putConstraint(SpringLayout.EAST, btn, -4, SpringLayout.WEST, mbar);
        layout.putConstraint(SpringLayout.EAST, maxNum, -4, SpringLayout.WEST, btn);
        layout.putConstraint(SpringLayout.EAST, numTxt, -4, SpringLayout.WEST, maxNum);
        layout.putConstraint(SpringLayout.EAST, rLbl, -4, SpringLayout.WEST, numTxt);
        layout.putConstraint(SpringLayout.WEST, info, 4, SpringLayout.WEST, panel);

        // Only the field gets a vertical position; the other controls share its baseline, and the
        // menu bar is aligned to the button's top.
        layout.putConstraint(SpringLayout.NORTH, numTxt, 4, SpringLayout.NORTH, panel);
        layout.putConstraint(SpringLayout.BASELINE, btn, 0, SpringLayout.BASELINE, numTxt);
        layout.putConstraint(SpringLayout.BASELINE, maxNum, 0, SpringLayout.BASELINE, numTxt);
        layout.putConstraint(SpringLayout.BASELINE, rLbl, 0, SpringLayout.BASELINE, numTxt);
        layout.putConstraint(SpringLayout.BASELINE, info, 0, SpringLayout.BASELINE, numTxt);
        layout.putConstraint(SpringLayout.NORTH, mbar, 0, SpringLayout.NORTH, btn);

        // Table
        layout.putConstraint(SpringLayout.WEST, sp, 0, SpringLayout.WEST, panel);
        layout.putConstraint(SpringLayout.EAST, sp, 0, SpringLayout.EAST, panel);
        // The table fills everything below the button row.
        layout.putConstraint(SpringLayout.NORTH, sp, 4, SpringLayout.SOUTH, btn);
        layout.putConstraint(SpringLayout.SOUTH, sp, 0, SpringLayout.SOUTH, panel);

        return panel;
    }

    protected JPanel createMappingPane() {

        JPanel panel = new JPanel();
        JButton btn = new JButton(UI.DEFINITION_RELATION_TABLE);
        // The "list" command switches back to the stream table.
        btn.setActionCommand("list");
        btn.addActionListener(this);

        MappingPane mp = new MappingPane(this.context);

        // The button is child 0 and the MappingPane child 1; getMappingPane reads index 1.
        panel.add(btn);
        panel.add(mp);

        SpringLayout layout = new SpringLayout();
        panel.setLayout(layout);
        layout.putConstraint(SpringLayout.WEST, btn, 4, SpringLayout.WEST, panel);
        layout.putConstraint(SpringLayout.NORTH, btn, 2, SpringLayout.NORTH, panel);

        layout.putConstraint(SpringLayout.WEST, mp, 0, SpringLayout.WEST, panel);
        layout.putConstraint(SpringLayout.EAST, mp, 0, SpringLayout.EAST, panel);
        layout.putConstraint(SpringLayout.NORTH, mp, 2, SpringLayout.SOUTH, btn);
        layout.putConstraint(SpringLayout.SOUTH, mp, 0, SpringLayout.SOUTH, panel);

        return panel;
    }

    // ---------------------------------------------------------
    // Init Pane
    // ---------------------------------------------------------
    public void initPane(boolean loop, String reqId) {
        // Resets per-run state before loading, so a result from a previous request cannot show for
        // the new one.
        this.requestId = reqId;
        this.result = null;
        this.loopDebug = loop;

        setPageNumber(-1);
        setMaxPageNumber(-1);
        getMappingPane().initPane(false);
        changePaneVisible(true);

        // Loads the page starting at record 1. rec is the first record number on it, or -1 when
        // the load failed or returned no rows.
        int rec = doLoadStreamData(1);

        // テーブル
        StreamTableModel model = (StreamTableModel) getStreamTable().getModel();

        // １個の項目はそれを一覧の後に表示する
        if (rec != -1 && model.getRowCount() == 1) {
            // With exactly one row there is nothing to choose, so its result is loaded and shown
            // directly.
            doLoadResult(rec);
            changePaneVisible(false);
        }
    }

    // ---------------------------------------------------------
    // Clear Pane
    // ---------------------------------------------------------
    public void clearPane() {
        getMappingPane().clearPane();
    }
    // ---------------------------------------------------------
    // get/set properties
    // ---------------------------------------------------------

    public void setContext(MappingSimulateContext c) {
        this.context = c;
        getMappingPane().setContext(c);
    }

    public void setRequestId(String r) {
        this.requestId = r;
    }

    public String getRequestId() {
        return this.requestId;
    }

    public Mappings getMappings() {
        return this.context.getMappings();
    }

    public MappingResult getResult() {
        return this.result;
    }

    public void setResult(MappingResult r) {
        // A result set from outside carries no stream values for the mapping pane.
        setResult(r, null);

    }

    /**
     * streamMap holds the selected row's field values, passed along so the mapping pane can show
     * them with the result.
     */
    private void setResult(MappingResult r, Map<String, Value> streamMap) {
        this.result = r;
        getMappingPane().setResult(r, streamMap);
    }

    private MappingResultRecord getSelectedRecord() {
        // Yields the first record of the current result, or null when there is no result or it is
        // empty.
        if (this.result != null && this.result.size() > 0) {
            return this.result.get(0);
        }
        return null;
    }

    // ---------------------------------------------------------
    // Settings for components in panels
    // ---------------------------------------------------------

    private MappingPane getMappingPane() {
        // The nested casts depend on the add order in the constructor and in createMappingPane;
        // reordering those adds breaks these casts.
        return (MappingPane) ((JPanel) getComponent(1)).getComponent(1);
    }

    private JFormattedTextField getFormattedTextField() {
        return (JFormattedTextField) ((JPanel) getComponent(0)).getComponent(1);
    }

    private JLabel getMaxPageLabel() {
        return (JLabel) ((JPanel) getComponent(0)).getComponent(2);
    }

    private JButton getViewButton() {
        return (JButton) ((JPanel) getComponent(0)).getComponent(3);
    }

    /*
     * Stream一覧のエレメント
     */
    private JTable getStreamTable() {
        JScrollPane sp = (JScrollPane) ((JPanel) getComponent(0)).getComponent(4);
        return (JTable) sp.getViewport().getView();
    }

    private void setPageNumber(int rec) {
        JFormattedTextField txt = getFormattedTextField();
        // A value below 1 locks the field without clearing its text, so an old number may stay
        // visible while it is read-only.
        if (rec < 1) {
            txt.setEditable(false);
        } else {
            // Loop時は、入力変更不可化する
            txt.setEditable(!this.loopDebug);

            // Written as text, not as a committed value, so getPageNumber reads it back by
            // parsing.
            txt.setText(Integer.toString(rec));
        }
    }

    /*
     * 入力欄の入力番号を取得
     */
    private int getPageNumber() {
        JFormattedTextField txt = getFormattedTextField();
        // A read-only field reads as -1, so an entered page only counts while the field is
        // editable.
        // Text that cannot be read as a number reads as 0, which the refresh check rejects.
        try {
            return txt.isEditable() ? NumberFormat.getInstance().parse(txt.getText().trim()).intValue() : -1;
        } catch (ParseException e) {
            return 0;
        }
    }

    private int getMaxPageNumber() {
        // Before a page count is set, falls back to the result's maximum record number.
        if (this.maxPageNumber == -1 && this.result != null) {
            return this.result.getMaxRecordNumber();
        } else {
            return this.maxPageNumber;
        }
    }

    private void setMaxPageNumber(int num) {
        JLabel lbl = getMaxPageLabel();
        if (num == -1) {
            lbl.setText("");
        } else {
            // Shown as "/ n" beside the page field, e.g. "/ 3".
            lbl.setText("/ " + Integer.toString(num));
        }
        this.maxPageNumber = num;
    }

    // ---------------------------------------------------------
    // Handle Action
    // ---------------------------------------------------------
    public void actionPerformed(ActionEvent event) {
        if ("refresh".equals(event.getActionCommand())) {
            // 表示ボタン押下時

            // 入力値が最大ページを超えていないかチェック
            int page = getPageNumber();
            // The check runs only while the field is editable and a page count is known. A page of
            // 0 (unparseable text) or one above the count shows an error and loads nothing; e.g.
            // with 3 pages, 5 is rejected, while 3 gives first record (3 - 1) * 10 + 1 = 21.
            if (page != -1 && this.maxPageNumber != -1) {
                if (page == 0 || page > this.maxPageNumber) {
                    MessageDialog.showMessage(UI.ERROR_OVER_MAX_RECORD_NUMBER);
                    return;
                }
            }

            // ページ番号から先頭のレコード位置を求める
            int offsetNumber = (page - 1) * this.limitStreamSize + 1;

            // レコード位置を指定して実行(ストリーム)
            doLoadStreamData(offsetNumber);

        } else if ("list".equals(event.getActionCommand())) {
            // 一覧ボタン押下時
            JTable table = getStreamTable();
            // Clears the old selection so no row appears chosen when the list is shown again.
            table.clearSelection();

            changePaneVisible(true);
        }
    }

    private int doLoadStreamData(int offset) {
        // Request type 4 with this offset and page size fetches one page of stream rows.
        MappingResult result = doExecute(4, offset, this.limitStreamSize);

        if (errorHandle(result)) {
            JTable tab = getStreamTable();
            StreamTableModel model = (StreamTableModel) tab.getModel();
            model.setData(result.getStreamData());
            // Columns are rebuilt because setData can change the column set from page to page.
            tab.createDefaultColumnsFromModel();

            int rec = model.getFirstRecordNumber();
            if (rec != -1) {
                int max = result.getMaxRecordNumber();
                // Rounds up: 25 records give 25 / 10 = 2, and the remainder 5 adds one, so 3
                // pages.
                int maxPage = (max / this.limitStreamSize);
                if (max % this.limitStreamSize != 0) {
                    maxPage = maxPage + 1;
                }
                // The page comes from the first record number shown, e.g. record 21 gives 21 / 10
                // + 1 = 3.
                int page = (rec / this.limitStreamSize) + 1;

                setPageNumber(page);
                setMaxPageNumber(maxPage);

                // With a single page there is nothing to page to, so the field and button are
                // disabled; otherwise they are re-enabled.
                if (maxPage == 1) {
                    getFormattedTextField().setEnabled(false);
                    getViewButton().setEnabled(false);
                } else {
                    getFormattedTextField().setEnabled(true);
                    getViewButton().setEnabled(true);
                }
            } else {
                // An empty page clears the page number and count, so the refresh check is skipped.
                setPageNumber(-1);
                setMaxPageNumber(-1);
            }
            return rec;

        } else {
            // -1 tells initPane that nothing was loaded, so it does not open a single result.
            return -1;
        }
    }

    private void doLoadResult(int rec) {
        // Request type 3 with a limit of 1 fetches the result for one record. That row's stream
        // values are looked up in the current table model to accompany it.
        MappingResult result = doExecute(3, rec, 1);

        if (errorHandle(result)) {
            Map<String, Value> vmap = ((StreamTableModel) getStreamTable().getModel()).getRecordValueMap(rec);
            setResult(result, vmap);
        }
    }

    private boolean errorHandle(MappingResult r) {
        // doExecute returns null when no home node is found, when the mappings are not
        // FlowMappings, or after a client error it has already shown. That null also lands here
        // and is passed to MappingPane.getDialog.
        if (r != null && r.isSucceed()) {
            return true;
        }

        JDialog dlg = MappingPane.getDialog(r);
        try {
            dlg.setVisible(true);
        } finally {
            // dispose sits in finally, so the dialog is released even if showing it throws.
            dlg.dispose();
        }
        return false;
    }

    private MappingResult doExecute(int mode, int recordNum, int limit) {
        Mappings mappings = getMappings();
        HomeNode hn = ContextUtil.getHomeNode(mappings.getContext());
        // Without a home node there is no executer to call; the null result makes errorHandle show
        // its dialog.
        if (hn == null) {
            return null;
        }

        MappingRequest request = new MappingRequest();
        // A request is built only for FlowMappings; any other mappings fall through to null.
        if (mappings instanceof FlowMappings) {
            Flow flow = ((FlowMappings) mappings).getParent();
            request.setMappingRequestType(mode);
            request.setProjectName(flow.getOwnerProject().getName());
            request.setFlowName(flow.getName());
            request.setTargetName(mappings.getName());
            request.setRequestId(getRequestId());
            request.setLimitByteSize(limitByteSize);

            // Loop mode ignores recordNum and limit. Otherwise a recordNum of -1 means starting
            // from record 1.
            if (this.loopDebug) {
                request.setReadLastRecord(true);

            } else if (recordNum == -1) {
                request.setOffsetRecordNumber(1);
                request.setLimitRecordNumber(limit);

            } else {
                request.setOffsetRecordNumber(recordNum);
                request.setLimitRecordNumber(limit);
            }

            try {
                FlowExecuter exec = hn.getFlowExecuter();
                // A FlowClientException is reported here and turned into the null return below.
                return exec.executeMapper(request);
            } catch (FlowClientException e) {
                MessageDialog.showError(e);
            }
        }
        return null;

    }

    // -------------------------------
    //   Table Model for result
    // -------------------------------
    class StreamTableModel extends AbstractTableModel {

        /**
         * Column 0 is the record-number header; the other names come from the keys of the first
         * record only.
         */
        private List<String> columnNames = new ArrayList();
        /**
         * Entries are kept in the iteration order of the map given to setData; a row index is a
         * position in this list.
         */
        private List<Map.Entry<Integer, Map<String, Value>>> sdata = new ArrayList();

        public void setData(Map<Integer, Map<String, Value>> data) {
            this.columnNames.clear();
            // Cleared and refilled on every call, so columns and rows always describe the latest
            // page.
            this.columnNames.add(UI.MAPPING_RECORD_NO);
            this.sdata.clear();

            if (data != null) {
                Iterator<Map.Entry<Integer, Map<String, Value>>> itr = data.entrySet().iterator();
                while (itr.hasNext()) {
                    Map.Entry<Integer, Map<String, Value>> ent = itr.next();
                    this.sdata.add(ent);

                    // 最初の１レコードのみコピー
                    if (this.columnNames.size() == 1) {
                        // The size check holds only until a record adds keys. If the first record
                        // has no keys, the next record's keys are taken instead.
                        Map<String, Value> vals = ent.getValue();
                        Iterator<String> citr = vals.keySet().iterator();
                        while (citr.hasNext()) {
                            String s = citr.next();
                            this.columnNames.add(s);
                        }
                    }

                }
            }

            // A full data-changed event lets the table redraw rows; doLoadStreamData also rebuilds
            // the columns after this.
            fireTableDataChanged();
        }

        public boolean isCellEditable(int r, int c) {
            return false;
        }

        public int getColumnCount() {
            return columnNames.size();
        }

        public String getColumnName(int c) {
            return columnNames.get(c);
        }

        public int getRowCount() {
            return this.sdata == null ? 0 : this.sdata.size();
        }

        /**
         * Searches by record number, not row index. It returns an empty map when no row has that
         * number or there is no data.
         */
        public Map<String, Value> getRecordValueMap(int recNum) {
            if (this.sdata != null && !this.sdata.isEmpty()) {
                Map.Entry<Integer, Map<String, Value>> ent = null;

                int len = this.sdata.size();
                for (int ss = 0; ss < len; ss++) {
                    Map.Entry<Integer, Map<String, Value>> e = sdata.get(ss);
                    if (e.getKey().intValue() == recNum) {
                        ent = e;
                        break;
                    }
                }

                return ent == null ? Collections.EMPTY_MAP : ent.getValue();
            } else {
                return Collections.EMPTY_MAP;
            }
        }

        /**
         * -1 signals an empty page to doLoadStreamData and initPane.
         */
        public int getFirstRecordNumber() {
            if (this.sdata != null && !this.sdata.isEmpty()) {
                Map.Entry<Integer, Map<String, Value>> ent = sdata.get(0);
                return ent.getKey().intValue();
            } else {
                return -1;
            }
        }

        /**
         * The row index is not range-checked; callers pass a row the table reported.
         */
        public int getRecordNumber(int r) {
            Map.Entry<Integer, Map<String, Value>> ent = sdata.get(r);
            return ent.getKey().intValue();
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            //nop
        }

        public Object getValueAt(int r, int c) {
            if (this.sdata == null) {
                return null;
            }

            Map.Entry<Integer, Map<String, Value>> ent = sdata.get(r);
            if (c == 0) {
                // Column 0 shows the entry's record-number key.
                return ent.getKey().toString();
            } else {
                Map<String, Value> map = ent.getValue();
                // The column name doubles as the key into the record's map; a record lacking that
                // key shows "null".
                Value v = map.get(getColumnName(c));

                String str = "null";
                if (v != null) {
                    // A value whose type index is 7 shows the "Binary Data..." placeholder instead
                    // of its strValue.
                    if (v.getType().getIndex() == 7) {
                        str = "Binary Data...";
                    } else {
                        str = v.strValue();
                    }
                }

                return str;
            }
        }

    }

    /**
     * Converts a menu command to bytes, e.g. "10k" gives 10240 and "3m" gives 3000 * 1024 =
     * 3072000. "-1" stays -1, and any unknown command gives 10240.
     */
    public static int convLimitSize(String s) {
        if ("-1".equals(s)) {
            return -1;
        }
        if ("1k".equals(s)) {
            return 1 * 1024;
        }
        if ("10k".equals(s)) {
            return 10 * 1024;
        }
        if ("100k".equals(s)) {
            return 100 * 1024;
        }
        if ("1m".equals(s)) {
            return 1000 * 1024;
        }
        if ("3m".equals(s)) {
            return 3000 * 1024;
        }
        return 10 * 1024;
    }

    /**
     * The reverse of convLimitSize for the listed sizes. Any other size, such as 5000, gives
     * "10k", so the menu checks the 10 KB entry.
     */
    public static String convSizeString(int s) {
        if (s == -1) {
            return "-1";
        }
        if (1 * 1024 == s) {
            return "1k";
        }
        if (10 * 1024 == s) {
            return "10k";
        }
        if (100 * 1024 == s) {
            return "100k";
        }
        if (1000 * 1024 == s) {
            return "1m";
        }
        if (3000 * 1024 == s) {
            return "3m";
        }
        return "10k";
    }
}
