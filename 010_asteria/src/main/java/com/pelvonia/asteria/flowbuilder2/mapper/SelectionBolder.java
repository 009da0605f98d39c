/*
 * For the rows selected in the output table, highlights everything that feeds them: links are
 * drawn bold, functions get a red border and the input items at the start of the chain are set
 * bold. From each selected item's connector it walks the links backward, through each function's
 * input connectors, until it reaches links that start at input items. Every element it changes is
 * recorded in a list so that clear can restore it. As a holder listener it also keeps the
 * highlight current: a new link is bolded only when what it feeds is already highlighted or
 * selected, and removing a bold link unbolds the upstream parts that no other bold link still
 * uses.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.event.BaseHolderAdapter;
import com.pelvonia.asteria.flowbuilder2.event.LinkEvent;
import com.pelvonia.asteria.flowbuilder2.function.Function;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * 選択中の項目を強調します。<br/>
 * OutputテーブルのListSelectionListenerから、この処理を行うオブジェクトを呼び出します。
 * 
 */
public class SelectionBolder extends BaseHolderAdapter implements ListSelectionListener {
    /** MapperContainer */
    private MapperContainer _mc;
    /** リスト */
    private List _list = new ArrayList();
    
    /**
     * SelectionBolder
     * @param mc MapperContainer
     */
    public SelectionBolder(MapperContainer mc) {
        _mc = mc;
    }

    /* (非 Javadoc)
     * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Ignores the events fired while the selection is still changing and handles only the
        // final selection.
        if (e.getValueIsAdjusting()) {
            return;
        }
        execute();
    }
        
    /**
     * execute
     */
    public void execute() {
        MapperTable table = _mc.getOutputTable();
        MapperTableModel model = (MapperTableModel)table.getModel();
        // Records whether anything was highlighted before clearing, so that the view is repainted
        // even when the selection goes from some rows to none.
        boolean bRepaint = _list.size() > 0;
        clear();
        // Column 0 of each selected row holds the row's item; values that are not mapping items
        // are skipped.
        int rows[] = table.getSelectedRows(); 
        for (int i=0; i<rows.length; i++) {
            Object value = model.getValueAt(rows[i], 0); 
            if (value instanceof MappingItemWrapper) {
                boldItem((MappingItemWrapper)value);
            }
        }
        // Repaints if anything was highlighted before or is highlighted now.
        bRepaint = bRepaint | (_list.size() > 0);
        if (bRepaint) {
            _mc.getPanel().repaint();
            _mc.getInputTable().repaint();
        }
    }
    
    /**
     * clear
     */
    public void clear() {
        // Each recorded element is restored according to its type: functions lose their border,
        // links are unbolded, and anything else is taken to be a mapping item.
        for (int i=0; i<_list.size(); i++) {
            Object element = _list.get(i);
            if (element instanceof Function) {
                ((Function)element).setBorderColor(null);
            } else if (element instanceof Link) {
                ((Link)element).setBold(false);
            } else {
                ((MappingItemWrapper)element).setBold(false);
            }
        }
        _list.clear();
    }
    
    /**
     * boldItem
     * @param item MappingItemWrapper
     */
    private void boldItem(MappingItemWrapper item) {
        // Items with no connector, or whose connector has no link point, are not highlighted.
        if (item.getConnector() == null || item.getConnector().getLinkPoint() == null) {
            return;
        }
        boldConnector(item.getConnector());
    }
    
    /**
     * boldConnector
     * @param con Connector
     */
    private void boldConnector(Connector con) {
        if (con.getLinkCount() == 0) {
            return;
        }
        // Every link that arrives at the connector is followed backward.
        for (int i=0; i<con.getLinkCount(); i++) {
            boldLink(con.getLink(i));
        }
    }
    
    /**
     * boldLink
     * @param link Link
     */
    private void boldLink(Link link) {
        // A link that is already bold was handled on an earlier path, so stopping here avoids
        // duplicate list entries and repeated walks where paths meet.
        if (link.isBold()) {
            return;
        }
        link.setBold(true);
        _list.add(link);
        // A non-null input object is an upstream function that must be a Function; a null one
        // means the link starts at an input item.
        BaseObject obj = link.getInputObject();
        if (obj != null) {
            // A function that already has a border was already walked, so its inputs are followed
            // only the first time it is reached.
            if (obj.getBorderColor() == null) {
                obj.setBorderColor(Color.red);
                _list.add(obj);
                boldFunction((Function)obj);
            }
        } else {
            // The start connector must be a MapperConnector, and the item that owns it is bolded
            // once.
            MappingItemWrapper inputItem = ((MapperConnector)link.getStartConnector()).getOwnerItem();
            if (!inputItem.isBold()) {
                inputItem.setBold(true);
                _list.add(inputItem);
            }
        }
    }
    
    /**
     * boldFunction
     * @param func Function
     */
    private void boldFunction(Function func) {
        // A function without an input connector set ends the walk on this path.
        ConnectorSet connectorSet = func.getInputConnectorSet();
        if (connectorSet == null) {
            return;
        }
        Connector[] connectors = connectorSet.getConnectors();
        for (int i=0; i<connectors.length; i++) {
            boldConnector(connectors[i]);
        }
    }
    
    /**
     * unboldLink
     * @param link Link
     */
    private void unboldLink(Link link) {
        if (!link.isBold()) {
            return;
        }
        // The link is unbolded and removed from the list before its upstream side is checked.
        link.setBold(false);
        _list.remove(link);
        BaseObject obj = link.getInputObject();
        if (obj != null) {
            Function func = (Function)obj;
            // If any link leaving any output connector of the function is still bold, the function
            // still feeds a highlighted path and stays highlighted; the link being removed is
            // already unbolded, so it does not count.
            for (int i=0; i<func.getOutputConnectorSetCount(); i++) {
                Connector[] connectors = func.getOutputConnectorSet(i).getConnectors();
                for (int j=0; j<connectors.length; j++) {
                    Connector con = connectors[j];
                    for (int k=0; k<con.getLinkCount(); k++) {
                        Link link2 = con.getLink(k);
                        if (link2.isBold()) {
                            return;
                        }
                    }
                }
            }
            // No bold output remains, so the function and its inputs are unhighlighted.
            unboldFunction(func);
        } else {
            MapperConnector con = (MapperConnector)link.getStartConnector();
            // The input item stays bold while another bold link still starts at the same
            // connector.
            for (int i=0; i<con.getLinkCount(); i++) {
                Link link2 = con.getLink(i);
                if (link2.isBold()) {
                    return; //same connector has another bold link
                }
            }
            con.getOwnerItem().setBold(false);
        }
    }
    
    /**
     * unboldFunction
     * @param func Function
     */
    private void unboldFunction(Function func) {
        // A function without a border is already unhighlighted, which also stops the recursion.
        if (func.getBorderColor() == null) {
            return;
        }
        func.setBorderColor(null);
        _list.remove(func);
        // The input links are walked the same way as in boldFunction, but each one is unbolded.
        ConnectorSet connectorSet = func.getInputConnectorSet();
        if (connectorSet == null) {
            return;
        }
        Connector[] connectors = connectorSet.getConnectors();
        for (int i=0; i<connectors.length; i++) {
            unboldConnector(connectors[i]);
        }
    }
    
    /**
     * unboldConnector
     * @param con Connector
     */
    private void unboldConnector(Connector con) {
        if (con.getLinkCount() == 0) {
            return;
        }
        for (int i=0; i<con.getLinkCount(); i++) {
            unboldLink(con.getLink(i));
        }
    }
    
    /* (非 Javadoc)
     * @see com.pelvonia.asteria.flowbuilder2.event.BaseHolderAdapter#linkAdded(com.pelvonia.asteria.flowbuilder2.event.LinkEvent)
     */
    @Override
    public void linkAdded(LinkEvent e) {
        Link link = e.getLink();
        // A non-null output object is the function the new link feeds, and the link is bolded only
        // if that function is already highlighted. Otherwise the link ends at an output item and
        // is bolded only if that item's row is selected.
        BaseObject obj = link.getOutputObject();
        if (obj != null) {
            if (obj.getBorderColor() == null) {
                return;
            }
        } else {
            MappingItemWrapper item = ((MapperConnector)link.getEndConnector()).getOwnerItem();
            if (!_mc.getOutputTable().isRowSelected(item.getRowIndex())) {
                return;
            }
        }
        boldLink(link);
        _mc.repaint();
    }
    
    /* (非 Javadoc)
     * @see com.pelvonia.asteria.flowbuilder2.event.BaseHolderAdapter#linkRemoved(com.pelvonia.asteria.flowbuilder2.event.LinkEvent)
     */
    @Override
    public void linkRemoved(LinkEvent e) {
        Link link = e.getLink();
        // Only a bold link can have upstream highlighting that needs to be undone.
        if (link.isBold()) { 
            unboldLink(link);
            _mc.repaint();
        }
    }
}
