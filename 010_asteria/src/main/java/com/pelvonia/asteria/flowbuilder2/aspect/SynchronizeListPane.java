/*
 * Shows aspect-orientated search results in a sortable table with a checkbox column and runs
 * synchronize or discard on them through the shared AspectOrientatedSynchronizer. The constructor
 * builds the table around an empty SyncTableModel, so rows appear only after refresh(), which
 * reruns search() with the source's IDs and includes and replaces the model data. synchronize()
 * and discard() each call init with the source's context, hand over the model's component map and
 * a handler that writes to the message pane, then refresh the list. Clicking the first header
 * toggles every row, and double-clicking a row opens its project and flow and selects the
 * component.
 */
package com.pelvonia.asteria.flowbuilder2.aspect;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.core.Selection;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectManager;
import com.pelvonia.asteria.flowbuilder2.message.MessagePane;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.search.SearchEngine;
import com.pelvonia.asteria.flowengine2.search.AspectOrientatedHandler;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.swing.table.CheckBoxCellRenderer;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Aspectの同期を行なうリストペイン。
 */
public class SynchronizeListPane extends JComponent
{
    /**
     * Supplies the RootContext, the formatted IDs and the include settings used by search,
     * synchronize and cache clearing.
     */
    protected SynchronizeDialog.SearchSource source;
    protected JScrollPane listPane = null;
    protected MessagePane messagePane = null;

    public SynchronizeListPane(SynchronizeDialog.SearchSource searchSource, MessagePane msg) {
        super();
        source = searchSource;
        SpringLayout layout = new SpringLayout();
        setLayout(layout);

        JTable table = new JTable(new SyncTableModel(new ArrayList<ReferenceStatus>(0), this));
        // With a row sorter, view row indices differ from model indices, which is why
        // SelectionListener converts the row before reading the model.
        table.setAutoCreateRowSorter(true);
        listPane = new JScrollPane(table);
        // Rows are not selectable; the user works through the checkboxes and by double-clicking.
        table.setRowSelectionAllowed(false);

        // ヘッダー（全選択）制御
        table.getTableHeader().setReorderingAllowed(false);
        final JTableHeader header = table.getTableHeader();
        // Clicking the first header cell flips the header checkbox and applies the same state to
        // every row in the model.
        header.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                int col = header.columnAtPoint(evt.getPoint());
                if (col != 0) {
                    return;
                }
                // The cast holds only because column 0 gets a CheckBoxRenderer as its header
                // renderer further down in this constructor.
                CheckBoxRenderer re = (CheckBoxRenderer)header.getColumnModel().getColumn(col).getHeaderRenderer();
                boolean flg = !re.isSelected();
                SyncTableModel mdl = (SyncTableModel)table.getModel();
                re.setSelected(flg);
                mdl.setSelected(flg);
                // The header has to be repainted by hand because changing the renderer's state
                // does not trigger a repaint.
                header.repaint();
            }
        });

        table.getColumnModel().setColumnMargin(0);
        table.addMouseListener(new SelectionListener());
        table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);

        int width;
        TableColumn col;
        // 選択カラム
        col = table.getColumnModel().getColumn(0);
        // Setting the minimum and maximum to 42 pixels fixes the checkbox column at that width.
        width = 42;
        col.setMinWidth(width);
        col.setMaxWidth(width);
        col.setHeaderRenderer(new CheckBoxRenderer());
        col.setResizable(false);
        CheckBoxCellRenderer chkRenderer = new CheckBoxCellRenderer();
        col.setCellRenderer(chkRenderer);
        // The column margin is 0, so this one-pixel right border is the only line separating the
        // checkbox column from the next column.
        chkRenderer.setBorder(new MatteBorder(0, 0, 0, 1, Color.lightGray));
        chkRenderer.setBorderPainted(true);
        chkRenderer.setBorderPaintedFlat(true);
        JCheckBox cb = new JCheckBox();
        cb.setHorizontalAlignment(SwingConstants.CENTER);
        // A centered checkbox editor lets a click on a cell change that row's check value in the
        // model.
        col.setCellEditor(new DefaultCellEditor(cb));

        width = 52;
        col = table.getColumnModel().getColumn(1);
        col.setPreferredWidth(width);
        col.setWidth(width);

        // プロジェクト
        col = table.getColumnModel().getColumn(2);
        DefaultTableCellRenderer colRenderer = new DefaultTableCellRenderer();
        colRenderer.setIcon(IconConstants.getImageIcon("project_close.png"));
        col.setCellRenderer(colRenderer);

        // フロー
        col = table.getColumnModel().getColumn(3);
        colRenderer = new DefaultTableCellRenderer();
        colRenderer.setIcon(IconConstants.getImageIcon("flow16.png"));
        col.setCellRenderer(colRenderer);

        width = 90;
        // Column 4 is left at its default size, and column 5 prefers 90 pixels.
        col = table.getColumnModel().getColumn(5);
        col.setPreferredWidth(width);
        col.setWidth(width);

        add(listPane);

        messagePane = msg;

        // The scroll pane fills the component, inset 4 pixels on the sides and 2 pixels at the top
        // and bottom.
        layout.putConstraint(SpringLayout.WEST, listPane, 4, SpringLayout.WEST, this);
        layout.putConstraint(SpringLayout.EAST, listPane, -4, SpringLayout.EAST, this);
        layout.putConstraint(SpringLayout.NORTH, listPane, 2, SpringLayout.NORTH, this);
        layout.putConstraint(SpringLayout.SOUTH, listPane, -2, SpringLayout.SOUTH, this);
    }

    public JTable getTable() {
        // The table is not kept in a field, so it is read back from the scroll pane's viewport.
        return (JTable)listPane.getViewport().getView();
    }

    public SynchronizeDialog.SearchSource getSource() {
        return source;
    }

    /**
     * 破棄を行なう。
     */
    public void discard()
        throws IOException, ParseException {
        // The synchronizer is shared, so init must run with this pane's context before every use.
        AspectOrientatedSynchronizer sync = AspectOrientatedSynchronizer.getSynchronizer();
        sync.init(getSource().getContext());
        SyncTableModel mdl = (SyncTableModel)getTable().getModel();
        // discard() passes true to getComponentMap and synchronize() passes false; both rebuild
        // the list afterwards so the table shows the new state.
        sync.discard(mdl.getComponentMap(true), new SynchronizeResultHandler.MessagePaneResultHandler(messagePane), true);
        refresh();
    }

    /**
     * 同期を行なう。
     */
    public void synchronize()
        throws IOException, ParseException {
        AspectOrientatedSynchronizer sync = AspectOrientatedSynchronizer.getSynchronizer();
        sync.init(getSource().getContext());
        SyncTableModel mdl = (SyncTableModel)getTable().getModel();
        // Unlike discard, this call also passes the model's project names and the source's
        // formatted IDs.
        sync.synchronize(mdl.getProjectNames(), getSource().formatId(), mdl.getComponentMap(false), new SynchronizeResultHandler.MessagePaneResultHandler(messagePane), true);
        refresh();
    }

    /**
     * キャッシュをクリアする。
     */
    public void clearCache() {
        AspectOrientatedSynchronizer sync = AspectOrientatedSynchronizer.getSynchronizer();
        // Removes the synchronizer's cached entry for each formatted ID of this source.
        for (String id : getSource().formatId()) {
            sync.removeCache(id);
        }
    }

    protected List<ReferenceStatus> search()
        throws IOException {
        SearchEngine engine = new SearchEngine(getSource().getContext());
        // The engine returns a raw List, and each element is cast to TargetResult, so any other
        // element type would throw a ClassCastException.
        List lst = engine.searchAspectOrientated(getSource().formatId(), getSource().includes());
        List<ReferenceStatus> sts = new ArrayList<>(lst.size());
        Iterator itr = lst.iterator();
        while (itr.hasNext()) {
            AspectOrientatedHandler.TargetResult r = (AspectOrientatedHandler.TargetResult)itr.next();
            ReferenceStatus rs = new ReferenceStatus(r);
            sts.add(rs);
        }
        CheckBoxRenderer re = (CheckBoxRenderer)getTable().getTableHeader().getColumnModel().getColumn(0).getHeaderRenderer();
        // Each new search puts the header's select-all checkbox back into the checked state.
        re.setSelected(true);
        return sts;
    }

    /**
     * リストを検索して表示を更新する。
     */
    public void refresh()
        throws IOException {
        SyncTableModel mdl = (SyncTableModel)getTable().getModel();
        mdl.setData(search());
    }

    /**
     * The header renderer is itself a JCheckBox, so its selected state holds the select-all state
     * that the header click handler reads and flips.
     */
    class CheckBoxRenderer extends JCheckBox
        implements TableCellRenderer
    {
        Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
        Border cellBorder = new MatteBorder(0, 0, 2, 1, Color.lightGray);

        public CheckBoxRenderer() {
            // The third argument makes the checkbox start out selected.
            super((String)null, null, true);
            setHorizontalAlignment(SwingConstants.CENTER);
            setBorderPainted(true);
            setBorderPaintedFlat(false);
        }

        public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (table == null) {
                return this;
            }
            JTableHeader header = table.getTableHeader();
            if (header != null) {
                // Takes its background from the table and its foreground from the header, and
                // always draws cellBorder: 2 pixels at the bottom and 1 on the right.
                setBackground(table.getBackground());
                setForeground(header.getForeground());
            }
            Border border = null;
            setBorder(cellBorder);
            return this;
        }
    }

    class SelectionListener extends MouseAdapter {

        public void mouseClicked(MouseEvent event) {
            // Single clicks are ignored, and row is -1 when the click lands below the last row.
            if (event.getClickCount() != 2) { // ダブルクリック
                return;
            }
            JTable table = (JTable) event.getSource();
            Point p = event.getPoint();
            int row = table.rowAtPoint(p);
            if (row == -1) {
                return;
            }
            RootContext rc = getSource().getContext();
            ProjectManager pm = rc.getProjectManager();
            if (pm == null) {
                return;
            }
            SyncTableModel mdl = (SyncTableModel)table.getModel();
            ReferenceStatus sts = mdl.getRowValue(table.convertRowIndexToModel(row));
            AspectOrientatedHandler.TargetResult result = sts.result;
            // An inactive project is loaded from its file path and registered; if loading fails
            // the error is shown and project stays null, which ends the handler.
            Project project = pm.getActiveProject(result.getProjectName());
            if (project == null) {
                String filename = pm.getProjectFilePath(result.getProjectName());
                if (filename != null) {
                    try {
                        project = pm.loadProject(filename);
                        pm.addProject(project);
                    } catch (IOException ex) {
                        MessageDialog.showError(ex);
                    } catch (ParseException ex) {
                        MessageDialog.showError(ex);
                    }
                }
            }
            if (project == null) {
                return;
            }
            Flow flow = project.getFlow(result.getFlowName());
            if (flow == null) {
                return;
            }
            Application app = Application.getInstance();
            Component c = (Component)flow.getObject(result.getComponentName());
            // The flow's context is made current before its panel is scrolled and the component is
            // selected.
            app.setCurrentContext(flow.getContext());
            BaseObject obj;
            // Rows without a component name only switch to the flow, without scrolling or
            // selecting anything.
            if (result.getComponentName() != null) {
                Selection sel = flow.getContext().getFrameContent().getSelection();
                obj = flow.getObject(result.getComponentName());
                if (obj != null) {
                    flow.getContext().getFrameContent().getPanel().scrollRectToVisible(obj);
                    updateSelection(sel, obj);
                }
            }
        }

        // 選択の更新はイベントキューに回して後から行なう。
        private void updateSelection(final Selection sel, final BaseObject obj) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // endUpdate runs in finally so the selection never stays in update mode, and
                    // clearing before adding leaves the found object as the only selected one.
                    sel.beginUpdate();
                    try {
                        sel.clear();
                        sel.addObject(obj);
                    } finally {
                        sel.endUpdate();
                    }
                }
            });
        }
    }

}
