/*
 * Panel that shows a bold title above a scrolled, single-selection list of differences, backed by
 * DifferenceListModel and painted by DifferenceRenderer. setDiff shows the diff's label and passes
 * its Difference tree to the model. The orientation calls only pass through to the renderer.
 */
package com.pelvonia.asteria.flowdiff.report;

import com.pelvonia.asteria.flowdiff.diff.PropertyEditableDiff;
import com.pelvonia.gui.diff.Difference;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class ReportPane extends JPanel {
    private DifferenceListModel _model = new DifferenceListModel();
    private JLabel _lblTitle = new JLabel();
    private PropertyEditableDiff _diff;
    private DifferenceRenderer _renderer = new DifferenceRenderer();
    private JList _list;

    public ReportPane() {
        super(new BorderLayout());
        
        // The pane, scroll pane, list and title all inherit the popup menu, so a menu set on this
        // pane opens over any of them.
        setInheritsPopupMenu(true);
        
        _list = new JList(_model);
        _list.setSelectionMode(
                ListSelectionModel.SINGLE_SELECTION);
        
        _list.setCellRenderer(_renderer);
        
        _list.setInheritsPopupMenu(true);
        
        JScrollPane sc = new JScrollPane(_list);
        sc.setInheritsPopupMenu(true);
        add(sc);

        Font titleFont = _lblTitle.getFont();
        titleFont = titleFont.deriveFont(Font.BOLD, 16);
        _lblTitle.setFont(titleFont);
        _lblTitle.setInheritsPopupMenu(true);
        
        add(_lblTitle, BorderLayout.NORTH);
    }

    
    public void setDiff(PropertyEditableDiff diff) {
        _diff = diff;
        String title = "";
        Difference d = null;
        // A null diff sets an empty title and empties the list.
        if (diff != null) {
            title = diff.getLabel();
            d = diff.getDifference(); 
        }
        _lblTitle.setText(title);
        _model.setDifference(d);
    }
    
    
    public PropertyEditableDiff getDiff() {
        return _diff;
    }
    
    
    public JList getList() {
        return _list;
    }
    
    
    public boolean isHorizontal() {
        return _renderer.isHorizontal();
    }
    
    
    public void setHorizontal(boolean b) {
        _renderer.setHorizontal(b);
    }
    
    
    /**
     * The null step is needed because the model ignores the same root when it is passed again. It
     * forces the rows to be rebuilt and painted with the renderer's current settings, such as the
     * side labels.
     */
    public void reset() {
        PropertyEditableDiff diff = getDiff();
        setDiff(null);
        setDiff(diff);
    }
}
