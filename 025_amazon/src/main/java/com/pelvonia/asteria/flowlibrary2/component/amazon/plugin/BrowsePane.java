/*
 * Swing content of the browse dialog: three owner tables across the top, a contents table with a
 * detail pane below, and OK and Close buttons. Each owner table gets an OwnerListAdapter bound to
 * the contents table, and gaining focus in one owner table clears the selection in the other two.
 * OK hands the chosen contents or owner row to ComponentSetupAction, and Close hides the parent
 * dialog held by the Context. initPane must be called after construction to load regions and each
 * owner list.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class BrowsePane extends JComponent implements ActionListener, FocusListener {

    private Context     _context;   
    protected JTable    _bucketList;
    protected JTable    _queueList;
    protected JTable    _domainList;    
    protected JTable    _contentsList;  
    private JButton     _okButton;

    public BrowsePane(Context context) {
        super();
        _context = context;
        setLayout(new BorderLayout());
        add(createBodyPane(), BorderLayout.CENTER);
        add(createBottomPane(), BorderLayout.SOUTH);
    }

    public void initPane() throws IOException {
        List<Row> regions = _context.getSender().getRegions();
        LinkedHashMap<String, String> regionMap = new LinkedHashMap<String, String>(regions.size());
        for(Row row : regions) {
            // Column 0 maps to column 1 in the order the service returns; on a duplicate key the
            // later value wins but the key keeps its first position.
            regionMap.put(row.get(0), row.get(1));
        }
        _context.setRegions(regionMap);
        // service ids: 140 buckets, 141 queues, 142 domains
        getOwnerModel(140).loadData(true);
        getOwnerModel(141).loadData(true);
        getOwnerModel(142).loadData(true);
    }

    protected JComponent createBodyPane() {
        // The content pane is built first because createTopPane binds OwnerListAdapter to
        // _contentsList, which would still be null otherwise.
        JComponent content = createContentPane();
        JComponent list = createTopPane();
        JSplitPane pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, list, content);
        pane.setDividerLocation(200);
        return pane;
    }

    protected JComponent createContentPane() {
        ContentsPane ctp = new ContentsPane(getContext());
        ContentsListAdapter adapter = new ContentsListAdapter(ctp);
        // Only this table shows a header; its column 0 holds the popup icon and is clamped to the
        // renderer's icon width.
        _contentsList = createTable(new ContentsTableModel(getContext()), true);
        _contentsList.addMouseListener(adapter);
        TableColumn tcol = _contentsList.getColumnModel().getColumn(0);
        PopupIconTableCellRenderer renderer = new PopupIconTableCellRenderer();
        tcol.setCellRenderer(renderer);
        tcol.setPreferredWidth(renderer.getIconWidth());
        tcol.setMaxWidth(renderer.getIconWidth());
        JSplitPane pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        pane.setLeftComponent(new JScrollPane(_contentsList));
        pane.setRightComponent(ctp);
        pane.setOneTouchExpandable(true);
        pane.setDividerLocation(500);
        return pane;
    }

    protected JComponent createTopPane() {
        JSplitPane pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        PopupIconTableCellRenderer renderer = new PopupIconTableCellRenderer();
        JSplitPane left = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        _bucketList = createTable(new OwnerTableModel(getContext(), 140));
        left.setLeftComponent(createEditMenuPane(140, _bucketList));
        _queueList = createTable(new OwnerTableModel(getContext(), 141));
        left.setRightComponent(createEditMenuPane(141, _queueList));
        left.setDividerLocation(240);
        pane.setLeftComponent(left);
        _domainList = createTable(new OwnerTableModel(getContext(), 142));
        pane.setRightComponent(createEditMenuPane(142, _domainList));
        pane.setDividerLocation(480);
        // A single adapter instance is shared by all three owner tables.
        OwnerListAdapter adapter = new OwnerListAdapter(_contentsList);
        for(JTable table : new JTable[]{_bucketList, _queueList, _domainList}) {
            table.addMouseListener(adapter);
            // This pane listens for focus so that focusGained can keep the selection to one owner
            // table and update the OK button.
            table.addFocusListener(this);
            table.setShowVerticalLines(false);
            TableColumn tcol = table.getColumnModel().getColumn(0);
            tcol.setCellRenderer(renderer);
            tcol.setPreferredWidth(renderer.getIconWidth());
            tcol.setMaxWidth(renderer.getIconWidth());
        }
        return pane;
    }

    /**
     * Builds a menu titled by the service id's string with a search item, a second search variant
     * (left out for domains, id 142) and a create item, all acting on the table's OwnerTableModel.
     */
    protected JComponent createEditMenuPane(int id, JTable table) {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        JMenuBar bar = new JMenuBar();
        JMenu menu = new JMenu(getString(id));
        menu.setHorizontalTextPosition(JMenu.LEFT);
        menu.setIcon(new ArrowIcon(Color.GRAY));
        // The table's model must be an OwnerTableModel, or this cast throws.
        OwnerTableModel model = (OwnerTableModel)table.getModel(); 
        menu.add(new JMenuItem(new SearchAction(id, getContext(), model)));
        if(id != 142)
            menu.add(new JMenuItem(new SearchAction(id, getContext(), model, true)));
        menu.add(new JMenuItem(new CreateAction(id, getContext(), model))); 
        bar.add(menu);
        JScrollPane sc = new JScrollPane();;
        sc.setViewportView(table);
        panel.add(bar, BorderLayout.NORTH);
        panel.add(sc, BorderLayout.CENTER);
        return panel;
    }

    protected JComponent createBottomPane() {
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.CENTER));
        JButton ok = new JButton(getString(110));
        // actionPerformed parses the command as an integer and compares it with 110 and 109, so
        // dispatch depends on getId yielding that number's text.
        ok.setActionCommand(_context.getId(110));
        ok.addActionListener(this);
        // OK starts disabled; only focusGained enables it, when the Context is editable and the
        // focused owner table matches the component's service type.
        ok.setEnabled(false);
        _okButton = ok;
        JButton close = new JButton(getString(109));        
        close.setActionCommand(_context.getId(109));
        close.addActionListener(this);
        panel.add(ok);
        panel.add(close);
        return panel;
    }

    protected JTable createTable(TableModel model) {
        return createTable(model, false);
    }

    /**
     * Without a header the table has none at all; with one, column drag is disabled so the icon
     * column stays at index 0, where the renderers are installed.
     */
    protected JTable createTable(TableModel model, boolean headerVisible) {
        JTable table = new JTable(model);
        if(headerVisible)
            table.getTableHeader().setReorderingAllowed(false);
        else
            table.setTableHeader(null);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        return table;
    }

    protected Context getContext() {
        return _context;
    }

    protected String getString(int id) {
        return _context.getString(id);
    }

    /**
     * Maps a service id to its owner table model; any other id throws IllegalArgumentException.
     */
    protected OwnerTableModel getOwnerModel(int id) {
        if(id == 140)
            return (OwnerTableModel)_bucketList.getModel(); 
        else if(id == 141) 
            return (OwnerTableModel)_queueList.getModel();
        else if(id == 142) 
            return (OwnerTableModel)_domainList.getModel();
        else
            throw new IllegalArgumentException("Unknown service id "+id);
    }

    /**
     * Checks buckets, queues, then domains and returns the first selected row, or null;
     * getSelectedOwnerModel uses the same order so the row and the model come from the same table.
     */
    protected Row getSelectedOwnerRow() {
        int row = _bucketList.getSelectedRow();
        if(row != -1) 
            return ((OwnerTableModel)_bucketList.getModel()).getData(row);
        row = _queueList.getSelectedRow();
        if(row != -1)
            return ((OwnerTableModel)_queueList.getModel()).getData(row);
        row = _domainList.getSelectedRow();
        if(row != -1)
            return ((OwnerTableModel)_domainList.getModel()).getData(row);
        return null;
    }

    protected OwnerTableModel getSelectedOwnerModel() {
        int row = _bucketList.getSelectedRow();
        if(row != -1) 
            return (OwnerTableModel)_bucketList.getModel();
        row = _queueList.getSelectedRow();
        if(row != -1)
            return (OwnerTableModel)_queueList.getModel();
        row = _domainList.getSelectedRow();
        if(row != -1)
            return (OwnerTableModel)_domainList.getModel();
        return null;
    }
    
    /**
     * A non-numeric command is printed and ignored; numbers other than 110 and 109 do nothing.
     */
    public void actionPerformed(ActionEvent event) {
        int cmd =-1;
        try {
            cmd = Integer.parseInt(event.getActionCommand());
        }
        catch(NumberFormatException e) {
            e.printStackTrace();
            return; 
        }
        if(cmd == 110)
            doSetupComponent(event);
        else if(cmd == 109)
            doClose();
    }

    /**
     * A contents row is used if one is selected, the list is non-empty and its service id equals
     * the component's service type. Otherwise the selected owner row is used with its own model
     * and id. For example, a domain component (142) with a bucket object selected falls back to
     * the owner selection.
     */
    protected void doSetupComponent(ActionEvent event) {
        Row selectedRow = null;
        IncreaseTableModel<Row> cmodel = null;
        int serviceId = -1;
        if(_contentsList.getSelectedRow() != -1) {
            cmodel = (IncreaseTableModel<Row>)_contentsList.getModel();
            serviceId = ((ContentsTableModel)cmodel).getServiceId();
            if(cmodel.size() != 0 && serviceId == _context.getComponentServiceType())
                selectedRow = cmodel.getData(_contentsList.getSelectedRow());
        }
        if(selectedRow == null) {
            cmodel = getSelectedOwnerModel();
            // cmodel is reassigned here, so ComponentSetupAction receives the owner model and
            // treats the row as an owner rather than contents.
            if(cmodel != null && cmodel != null && cmodel.size() != 0) {
                serviceId = ((OwnerTableModel)cmodel).getServiceId();
                selectedRow = getSelectedOwnerRow();
            }
        }
        if(selectedRow == null) {
             // Reached when neither a matching contents row nor an owner row is selected.
             _context.showErrorMessage(_context.getString(305));
             return;
        }
        new ComponentSetupAction(selectedRow, serviceId, _context, cmodel).doAction(event);
    }            

    protected void doClose() {
        // This only hides the dialog; AWSAdapter's finally block disposes it once setVisible(true)
        // returns.
        _context.getParentDialog().setVisible(false);           
    }

    /**
     * Clears the two owner tables that did not gain focus and records the focused table's service
     * id; in read-only mode the OK button keeps the disabled state from createBottomPane.
     */
    public void focusGained(FocusEvent e) {
        JTable tab =(JTable)e.getSource();
        int selectType = -1;
        if(tab != _bucketList)
            _bucketList.clearSelection();
        else
            selectType = 140;
        if(tab != _queueList)
            _queueList.clearSelection();
        else
            selectType = 141;
        if(tab != _domainList)
            _domainList.clearSelection();
        else
            selectType = 142;
        if(_context.isEditable())
            _okButton.setEnabled(selectType == _context.getComponentServiceType());
    }

    public void focusLost(FocusEvent e) { }
}
