/*
 * Shows one side of a mapping as a single-column table of expandable tree rows drawn by one shared
 * renderer, with display settings read from the UI profile once when the class loads. Mouse clicks
 * on a row's expand icon flip that row's expansion and ask the model to rebuild its visible rows.
 * A "Scale" property change from a MapperPanel rescales the link points of every connector. Other
 * methods size the table for its container, paint its rows into an image while skipping rows the
 * container hides, and build tooltips from each row's connector.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.flowbuilder2.mapper.table.MapperTableFilter;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.gui.description.MultilineToolTip;
import com.pelvonia.swing.table.ExpandItemIterator;
import com.pelvonia.swing.table.ExpandItemRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class MapperTable extends JTable implements PropertyChangeListener {
    /**
     * Shared by every MapperTable, so the expand-icon setting applied in the static block below
     * reaches all instances.
     */
    private static final MapperCellRenderer DEFAULT_RENDERER = new MapperCellRenderer();
    private static boolean SHOW_LINES = true;
    private static Color LINE_COLOR = Color.black;

    static {
        // Runs once at class load, so profile changes made later only take effect after a restart;
        // the hard-coded defaults apply when a key is absent.
        UserProfile profile = UIProfile.getInstance();
        SHOW_LINES = profile.getBoolean("Mapper.showLines", SHOW_LINES);
        DEFAULT_RENDERER.setAlwaysShowExpandIcon(profile.getBoolean("Mapper.alwaysShowExpandIcon", false));
        LINE_COLOR = ParserUtil.strToColor(profile.getString("Mapper.lineColor"), Color.black);
    }

    private TableCellRenderer _renderer = DEFAULT_RENDERER;

    public MapperTable(MapperTableModel model) {
        super(model);

        // Empty key sets mean no keystroke moves focus out of the table by traversal, so those
        // keys go to the table's own bindings instead.
        setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
        setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
        
        addMouseListener(new Listener());
        
        setGridColor(LINE_COLOR);
        setShowGrid(SHOW_LINES);
        // Without grid lines, a zero row margin lets cells fill the full row height with no gap
        // between them.
        if (!SHOW_LINES) {
            setRowMargin(0);
        }

        // Disabling the header and column reordering keeps the single column fixed, so column
        // index 0 always holds the row value.
        getTableHeader().setReorderingAllowed(false);
        getTableHeader().setEnabled(false);
        setUI(new MapperTableUI());
        // Any non-null text registers the table with Swing's ToolTipManager; the text actually
        // shown comes from getToolTipText(MouseEvent) below.
        setToolTipText("Dummy");
    }
    @Override
    public TableCellRenderer getCellRenderer(int row, int col) {
        return DEFAULT_RENDERER;
    }
    
    /**
     * Each call installs a new sorter whose filter hides rows according to the mappings and field
     * position, replacing any earlier filter.
     */
    public void setFilter(Mappings mappings, MapperContainer.FieldPosition position) {
        TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(getModel());
        sorter.setRowFilter(new MapperTableFilter(mappings, position));
        setRowSorter(sorter);
    }
    
    /**
     * Changes expansion only when the click lands inside the expand icon, not anywhere else in the
     * cell.
     */
    private class Listener extends MouseAdapter { 
        @Override
        public void mouseClicked(MouseEvent e) {
            if (!(e.getSource() instanceof JTable)) {
                return;
            }
            JTable table = (JTable)e.getSource();
            Point p = e.getPoint();
            
            int colIndex = table.columnAtPoint(p);
            int rowIndex = table.rowAtPoint(p);
            if (rowIndex == -1 || colIndex == -1) {
                return;
            }
            
            Object value = table.getValueAt(rowIndex, colIndex);
            if (!(value instanceof MappingWrapper)) {
                return;
            }

            MappingWrapper item = (MappingWrapper)value;
            if (!item.hasChildren()) {
                return;
            }
            // The icon rectangle comes back relative to the cell, indented by depth, so it is
            // shifted by the cell's origin into table coordinates before the hit test.
            Rectangle expansionRect = ExpandItemRenderer.getExpansionRect(item.getDepth(), table.getRowHeight(rowIndex));
            Rectangle cellRect = table.getCellRect(rowIndex, colIndex, false);
            
            expansionRect.x += cellRect.x;
            expansionRect.y += cellRect.y;
            
            if (expansionRect.contains(p)) {
                // Selection is cleared before the model recalculates rows, since the selected
                // indices would otherwise point at rows that moved.
                item.setExpand(!item.isExpand());
                clearSelection();
                
                ((MapperTableModel)getModel()).calcRowIndex(item, rowIndex);
            }
        }
    }
    
    /**
     * Keeps link points in step with zoom: each point is multiplied by old/new scale, so with 1.0
     * to 2.0 the point (100, 50) becomes (50, 25), truncated by the int casts.
     */
    public void propertyChange(PropertyChangeEvent e) {
        if (   e.getSource() instanceof MapperPanel
            && "Scale".equals(e.getPropertyName()))
        {
            double oldScale = (Double)e.getOldValue();
            double newScale = (Double)e.getNewValue();
            
            List list = ((MapperTableModel)getModel()).getMappingItems();
            
            for (int i = 0; i < list.size(); i++) {
                MappingItemWrapper item = (MappingItemWrapper)list.get(i);
                
                if (item.getConnector() != null) {
                    Point p = item.getConnector().getLinkPoint();
                    int x = (int)(p.x * oldScale / newScale);
                    int y = (int)(p.y * oldScale / newScale);
                    
                    item.getConnector().resetPoint(new Point(x ,y));
                }
            }
        }
    }
    
    /**
     * Mapped top-level items are expanded for every item their iterator yields; unmapped ones only
     * have their own flag cleared, and a single model event refreshes the view afterwards.
     */
    public void expandMappedItem() {
        MapperTableModel model = (MapperTableModel)getModel();
        
        for (int i = 0; i < model.getTopLevelItemCount(); i++) {
            MappingWrapper item = model.getTopLevelItem(i);
            if (MapperUtil.isMapped(item)) {
                ExpandItemIterator it = new ExpandItemIterator(item);
                while (it.hasNext()) {
                    ((MappingWrapper)it.next()).setExpand(true);
                }
            } else {
                item.setExpand(false);
            }
        }
        model.fireTableChanged(true);
    }
    
    /**
     * Counts the rows that will be visible: rows that are not MappingItemWrapper always count,
     * while items the container hides are skipped, so 10 rows with 3 hidden items at height 18
     * give 7 × 18 = 126.
     */
    public int getTableHeight(MapperContainer mc) {
        MapperTableModel model = (MapperTableModel)getModel();
        int tableRow = 0;
        for (int row = 0; row < model.getRowCount(); row++) {
            Object obj = model.getValueAt(row, 0);
            if (obj instanceof MappingItemWrapper) {
                MappingItemWrapper item = (MappingItemWrapper)obj;

                if (!mc.isHideField(model, item)) {
                    tableRow++;
                }
            } else {
                tableRow++;
            }
        }
        return tableRow * getRowHeight();        
    }
    /**
     * Paints every row the enclosing MapperContainer does not hide, one row height apart starting
     * at (x, y), and returns the widest preferred width plus 5.
     */
    public int paintImage(Graphics graphics, int x, int y) {
        
        int height = getRowHeight();
        int ret = 0;
        MapperCellRenderer renderer = DEFAULT_RENDERER;
        MapperContainer mc = (MapperContainer)SwingUtilities.getAncestorOfClass(MapperContainer.class, this);
        MapperTableModel model = (MapperTableModel)getModel();
        int cnt = model.getRowCount();
        
        for (int i = 0; i < cnt; i++) {
            Object value = model.getValueAt(i, 0);

            if (mc.isHideField(model, value)) {
                continue;
            }

            Component component = renderer.getTableCellRendererComponent(this, value, false, false, i, 0);
            
            Color background = component.getBackground();
            // The renderer's highlight backgrounds are swapped for the table background, so the
            // image shows plain rows.
            if (background == MapperCellRenderer.OTHER_LAYER_BACK || background == MapperCellRenderer.BOLD_BACK) {
                component.setBackground(getBackground());
            }
            
            Dimension size = renderer.getPreferredSize();
            
            // The width only ever grows, so earlier rows are painted narrower: preferred widths 40
            // then 60 paint at 45 and then at 65.
            int w = size.width + 5;
            if (w > ret) {
                ret = w;
            }
            component.setSize(ret, height);
            
            Graphics g2 = graphics.create(x, y, ret, height);
            component.paint(g2);

            y += height;
        }
        // Resets the shared renderer's size after it was resized for painting.
        renderer.setSize(0, 0);
        return ret;
    }
    /**
     * Measures the widest preferred width plus 5 over all model rows, hidden ones included,
     * without painting anything.
     */
    public int getImageWidth() {
        int ret = 0;
        MapperCellRenderer renderer = DEFAULT_RENDERER;
        MapperTableModel model = (MapperTableModel)getModel();        
        int cnt = model.getRowCount();
        
        for (int i = 0; i < cnt; i++) {
            Object value = model.getValueAt(i, 0);

            renderer.getTableCellRendererComponent(this, value, false, false, i, 0);
            Dimension size = renderer.getPreferredSize();
            
            int w = size.width + 5;
            if (w > ret) {
                ret = w;
            }
        }
        return ret;
    }
    public JToolTip createToolTip() { 
        // Uses a multi-line tooltip with 800 as its width setting, so long connector tooltips
        // wrap.
        JToolTip tip = new MultilineToolTip(800); 
        tip.setComponent(this); 
        return tip; 
    } 
    
    public String getToolTipText(MouseEvent e) {
        Point p = e.getPoint();
        int row = rowAtPoint(p);
        int col = columnAtPoint(p);
        if (row == -1 || col == -1) {
            return null;
        }

        Object o = getValueAt(row, col);
        if (!(o instanceof MappingItemWrapper)) {
            return null;
        }

        MappingItemWrapper item = (MappingItemWrapper)o;
        // Rows with no connector or no links show just their name; linked rows show the
        // connector's own tooltip.
        if (item.getConnector() == null
            || item.getConnector().getLinkCount() == 0)
        {
            return item.getName();
        }
        return item.getConnector().getTooltip();
    }
}
