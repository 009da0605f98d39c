/*
 * Draws a dashed link between the input and output mapper tables while its flag is on, and keeps
 * both ends in step with table contents, zoom, panel resizing and scrolling. setVisible(true)
 * builds the line, adds it to the mapper panel and registers this object with both table models,
 * the panel, the panel's two scroll-bar models and each table's vertical scroll bar;
 * setVisible(false) undoes every one of those registrations and drops the line. Each event handler
 * ends in resetPoint, which turns a stored row into a point and moves one end of the line. The
 * flag, the line and the two rows are the shared state.
 */
package com.pelvonia.asteria.flowbuilder2.flow.mapper;

import com.pelvonia.asteria.flowbuilder2.core.CoreUtil;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperContainer;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperPanel;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperTable;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperTableModel;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingWrapper;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.gui.line.DirectLink;
import com.pelvonia.gui.line.LinkLine;

import java.awt.BasicStroke;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * SPTライン (ストリームパススルーを示す入力テーブルと出力テーブル間の線)
 */
public class StreamPassThroughLine extends ComponentAdapter implements TableModelListener, PropertyChangeListener,
                                                                         ChangeListener, AdjustmentListener {

    /**
     * Dashed stroke used by every instance; it is static but not final.
     */
    private static BasicStroke STREAM_PASSTHROUGH_STROKE = CoreUtil.DASHED_STROKE;
    
    
    /**
     * Current visibility; setVisible compares against it so a repeated call with the same value
     * does nothing and listeners are never registered twice.
     */
    private boolean _bSPT;
    private Mappings _mappings;
    
    /**
     * Null while hidden; handlers are only registered while it is set, so they use it without a
     * null check.
     */
    private LinkLine _streamPassThroughLine = null;
    private MapperContainer _mc;
    /**
     * Row of the input or output table where that end of the line attaches, always 0 or 1 as
     * chosen by getFirstStreamDataRow.
     */
    private int _inputRow;
    private int _outputRow;
    
    
    public StreamPassThroughLine(Mappings map, boolean bSPT) {
        _mappings = map;
        _mc = ((FlowMappingContext)map.getContext()).getMapperContainer();
        // Storing the inverse makes the following setVisible call pass its equality check, so
        // construction with true builds the line and listeners, and construction with false runs
        // the removal branch.
        _bSPT = !bSPT;
        setVisible(bSPT);
    }
    
    public void setVisible(boolean bSPT) {
        if (bSPT == _bSPT) return;
        _bSPT = bSPT;
        MapperPanel panel = (MapperPanel)_mc.getPanel();
        // Each scroll pane is reached two parents up, from component to viewport to JScrollPane;
        // any other nesting makes these casts throw ClassCastException.
        JScrollPane pnlScroll = (JScrollPane)(panel.getParent().getParent());
        JScrollPane inScroll = (JScrollPane)(_mc.getInputTable().getParent().getParent());
        JScrollPane outScroll = (JScrollPane)(_mc.getOutputTable().getParent().getParent());
        if (bSPT) {
            _inputRow = getFirstStreamDataRow(_mappings.getInputModel());
            _outputRow = getFirstStreamDataRow(_mappings.getOutputModel());
            // End points come from the container for the chosen rows; the line runs from the input
            // table to the output table.
            Point spos = _mc.getTableLinkPoint(_mc.getInputTable(), _inputRow);
            Point epos = _mc.getTableLinkPoint(_mc.getOutputTable(), _outputRow);
            _streamPassThroughLine = new DirectLink(spos,4,epos,2);
            _streamPassThroughLine.setStroke(STREAM_PASSTHROUGH_STROKE);
            panel.addSpecialLine(_streamPassThroughLine);
            _mappings.getInputModel().addTableModelListener(this);
            _mappings.getOutputModel().addTableModelListener(this);
            panel.addPropertyChangeListener(this);
            panel.addComponentListener(this);
            // Panel scrolling is observed through the scroll-bar models, table scrolling through
            // adjustment events; both lead to resetting both ends.
            pnlScroll.getVerticalScrollBar().getModel().addChangeListener(this);
            pnlScroll.getHorizontalScrollBar().getModel().addChangeListener(this);
            inScroll.getVerticalScrollBar().addAdjustmentListener(this);
            outScroll.getVerticalScrollBar().addAdjustmentListener(this);
        } else {
            // Every registration made in the other branch is removed here before the line is
            // discarded, so no handler runs against a null line.
            _mappings.getInputModel().removeTableModelListener(this);
            _mappings.getOutputModel().removeTableModelListener(this);
            panel.removePropertyChangeListener(this);
            panel.removeComponentListener(this);
            pnlScroll.getVerticalScrollBar().getModel().removeChangeListener(this);
            pnlScroll.getHorizontalScrollBar().getModel().removeChangeListener(this);
            inScroll.getVerticalScrollBar().removeAdjustmentListener(this);
            outScroll.getVerticalScrollBar().removeAdjustmentListener(this);
            panel.removeSpecialLine(_streamPassThroughLine);
            _streamPassThroughLine = null;
        }
    }
    
    /**
     * The output model always gives 0. The input model gives 1 only when its top-level "SD" item
     * exists, is expanded and has more than one child, e.g. expanded with 3 children gives 1,
     * while collapsed or with a single child gives 0.
     */
    private int getFirstStreamDataRow(MapperTableModel model) {
        if (model.isOutputModel())  return 0;
        MappingWrapper sdRoot = model.getTopLevelItemEx("SD");
        if (sdRoot == null) return 0;
        if (! sdRoot.isExpand()) return 0;
        if (sdRoot.getChildCount() <= 1) return 0;
        return 1;
    }


    /**
     * The event source decides which end moves; only the row for that model is recomputed.
     */
    public void tableChanged(TableModelEvent e) {
        MapperTableModel model = (MapperTableModel)e.getSource();
        int row = getFirstStreamDataRow(model);
        if (model.isInputModel()) {
            _inputRow = row;
        } else {
            _outputRow = row;
        }
        resetPoint(model.isInputModel());
    }
    
    /**
     * true moves the start point on the input table, false moves the end point on the output
     * table; the whole panel is then repainted.
     */
    private void resetPoint(boolean bInput) {
        if (bInput) {
            int row = _inputRow;
            MapperTable table = _mc.getInputTable();
            Point p = _mc.getTableLinkPoint(table, row);
            _streamPassThroughLine.setStartPoint(p);
        }
        else {
            int row = _outputRow;
            MapperTable table = _mc.getOutputTable();
            Point p = _mc.getTableLinkPoint(table, row);
            _streamPassThroughLine.setEndPoint(p);
        }
        _mc.getPanel().repaint();
    }


    public void propertyChange(PropertyChangeEvent e) {
        // Only the "Scale" property of a MapperPanel matters, since zooming moves both tables;
        // other property changes are ignored.
        if (e.getSource() instanceof MapperPanel && "Scale".equals(e.getPropertyName())) {
            resetPoint(true);
            resetPoint(false);
        }
    }

    /**
     * Scrolling or resizing shifts rows on screen without changing them, so both ends are
     * recomputed from the stored rows.
     */
    public void adjustmentValueChanged(AdjustmentEvent e) {
        resetPoint(true);
        resetPoint(false);
    }

    public void stateChanged(ChangeEvent e) {
        resetPoint(true);
        resetPoint(false);
    }

    public void componentResized(ComponentEvent e) {
        resetPoint(true);
        resetPoint(false);
    }

}
