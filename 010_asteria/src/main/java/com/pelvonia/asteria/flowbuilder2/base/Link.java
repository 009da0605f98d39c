/*
 * Represents one drawn connection from a start connector to an end connector, with its appearance
 * held in a LinkLine. Name, color and line type are exposed as editable properties, and color and
 * line-type changes update the line and notify registered ChangeListeners. Selection and bold
 * state switch the line's stroke and color. Choosing a new line type replaces the LinkLine with
 * one built by DefaultLinkFactory through an undoable edit, while connect and release attach the
 * link to both connectors and detach it again.
 */
package com.pelvonia.asteria.flowbuilder2.base;

import com.pelvonia.asteria.flowbuilder2.quickicon.QuickIcon;
import com.pelvonia.asteria.flowbuilder2.quickicon.QuickIconItem;
import com.pelvonia.asteria.flowbuilder2.quickicon.QuickIconProvider;
import com.pelvonia.asteria.flowbuilder2.quickicon.menu.LinkQuickIconMenu;
import com.pelvonia.asteria.flowbuilder2.quickicon.menu.Menu;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.line.DefaultLinkFactory;
import com.pelvonia.gui.line.LinkLine;
import com.pelvonia.gui.property.ChoiceProperty;
import com.pelvonia.gui.property.ColorProperty;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.PropertyUndoableEdit;
import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.gui.property.inspector.AbstractPropertyEditable;
import com.pelvonia.gui.util.DisplayNameProvider;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class Link extends AbstractPropertyEditable implements PropertyHolder, PropertyChangeListener, QuickIconProvider {

    /**
     * Line color while bold; the Color property value is restored when bold is turned off.
     */
    private static final Color BOLD_COLOR = Color.red;
    
    public static final String CATEGORY_SYSTEM = "System Properties";
    
    public static final Stroke DASH_STROKE = BaseObject.DASH_STROKE;
    public static final Stroke BOLD_STROKE = new BasicStroke(2);
    
    /**
     * Stored values of the LineType choice; getDisplayName maps them to UI labels.
     */
    private static final String[] LINE_TYPES = new String[] {
        "Direct",
        "Hooked",
        "Curved"
    };
    
    private Connector _start;
    private Connector _end;
    private LinkLine _line;

    private boolean _bSelected = false;
    private boolean _bBold = false;

    private StringProperty _nameProp = new StringProperty("Name");
    private ColorProperty _colorProp = new ColorProperty("Color");
    private LineTypeProperty _lineTypeProp = new LineTypeProperty("LineType");
    
    private EventListenerList _listenerList = new EventListenerList();
    
    private boolean _bVisible = true;
    /**
     * Null until setLayer is called.
     */
    private String _layer = null;
    
    /**
     * The property values are taken from the given line before init registers this link as a
     * listener, so these assignments never reach propertyChanged.
     */
    public Link(String name, Connector start, Connector end, LinkLine line) {
        _start = start;
        _end = end;
        _line = line;
        
        try {
            _nameProp.setValueAsString(name, false);
            _colorProp.setValue(_line.getColor(), false);
            
            _lineTypeProp.setValueAsString(_line.getType(), false);
        } catch(PropertyException e) { }

        _nameProp.setDisplayName(UI.LABEL_NAME);
        _colorProp.setDisplayName(UI.LABEL_COLOR);
        _lineTypeProp.setDisplayName(UI.LABEL_LINE_TYPE);
        
        init();
    }

    /**
     * Keeps the other link's name but draws with a clone of its line rather than the same
     * instance, so restyling one link's line does not go through the other's.
     */
    public Link(Link link, Connector start, Connector end) {
        this(link.getName(), start, end, (LinkLine) link.getLinkLine().clone());
    }
    
    private void init() {
        // The Name property gets no listener because it has no effect on the line.
        _colorProp.addPropertyChangeListener(this);
        _lineTypeProp.addPropertyChangeListener(this);

        addProperty(_nameProp);
        addProperty(_colorProp);
        addProperty(_lineTypeProp);
    }
    
    public StringProperty getNameProperty() {
        return _nameProp;
    }

    public String getName() {
        return _nameProp.getValueAsString();
    }

    /**
     * Unlike the constructor this uses the single-argument setValue; a PropertyException is
     * ignored.
     */
    public void setName(String value) {
        try {
            _nameProp.setValue(value);
        } catch (PropertyException e) { }
    }

    public Color getColor() {
        return (Color) _colorProp.getValue();
    }

    public void setColor(Color color) {
        try {
            _colorProp.setValue(color);
        } catch (PropertyException e) { }
    }
    
    public boolean isVisible() { return _bVisible; }
    public void setVisible(boolean b) { _bVisible = b; }
    
    public String getLayer() { return _layer; }
    public void setLayer(String s) { _layer = s; }
    
    public Connector getStartConnector() {
        return _start;
    }
    
    public Connector getEndConnector() {
        return _end;
    }
    
    public LinkLine getLinkLine() {
        return _line;
    }
    
    public void setLinkLine(LinkLine l) {
        _line = l;
    }
    
    /**
     * The start connector's owner's owner; null when the start connector or its owner is missing.
     */
    public BaseObject getInputObject() {
        return (_start != null && _start.getOwner() != null) ? _start.getOwner().getOwner() : null;
    }
    
    public BaseObject getOutputObject() {
        return (_end != null && _end.getOwner() != null) ? _end.getOwner().getOwner() : null;
    }
    
    public boolean isSelected() {
        return _bSelected;
    }
    
    /**
     * Acts only when the selection changes: selected lines draw dashed, deselected lines get a
     * null stroke, and handle drawing is set in the same step.
     */
    public void setSelected(boolean bSelected, boolean bDrawHandle) {
        if(bSelected != _bSelected) {
            _bSelected = bSelected;
            
            if(_bSelected) {
                _line.setStroke(DASH_STROKE);
            } else {
                _line.setStroke(null);
            }
            
            _line.setDrawHandles(bDrawHandle);
        }
    }
    
    public boolean isBold() {
        return _bBold;
    }
    
    /**
     * The dashed selection stroke takes priority, so the bold stroke is applied or cleared only
     * when the link is not selected; the color changes either way.
     */
    public void setBold(boolean b) {
        if(_bBold != b) {
            _bBold = b;
            
            if(_bBold) {
                if(!_bSelected) _line.setStroke(BOLD_STROKE);
                _line.setColor(BOLD_COLOR);
            } else {
                if(!_bSelected) _line.setStroke(null);
                _line.setColor((Color) _colorProp.getValue());
            }
        }
    }
    

    public String[] getCategoryNames() {
        String[] ret = new String[]{CATEGORY_SYSTEM};
        return ret;
    }

    public PropertyHolder getPropertyHolder(String name) {
        return this;
    }
    
    public String getDisplayCategoryName(String name) {
        return "";
    }

    /**
     * Color changes reach the line only when non-null and different from its current color;
     * line-type changes have already swapped the line in createUndoableEdit, so here they only
     * notify.
     */
    public void propertyChanged(PropertyChangeEvent event) {
        Property prop = event.getProperty();
        
        boolean bChanged = false;
        
        if(prop == _colorProp) {
            Color c = (Color) _colorProp.getValue();
            if(c != null && !c.equals(_line.getColor())) {
                _line.setColor(c);
                bChanged = true;
            }
        }
        
        else if(prop == _lineTypeProp) {
            bChanged = true;
        }
        
        if(bChanged) {
            fireStateChanged();
        }
    }
    
    /**
     * Moves each end of the line to its connector's link point when they differ; it needs both
     * connectors, so it can't be used after release.
     */
    public void validate() {
        Connector con = _start;
        Point p = con.getLinkPoint();
        if(!p.equals(_line.getStartPoint())) {
            _line.setStartPoint(p);
        }

        con = _end;
        p = con.getLinkPoint();
        if(!p.equals(_line.getEndPoint())) {
            _line.setEndPoint(p);
        }
    }

    public void propertyChanging(PropertyChangeEvent event) throws PropertyChangeVetoException { }

    /**
     * Creates the ChangeEvent only when at least one listener is registered.
     */
    private void fireStateChanged() {
        EventListener[] ls = _listenerList.getListeners(ChangeListener.class);
        if(ls.length > 0) {
            ChangeEvent e = new ChangeEvent(this);
            for(int i=0; i<ls.length; i++) {
                ChangeListener l = (ChangeListener) ls[i];
                l.stateChanged(e);
            }
        }
    }
    
    public void addChangeListener(ChangeListener l) {
        _listenerList.add(ChangeListener.class, l);
    }
    
    public void removeChangeListener(ChangeListener l) {
        _listenerList.remove(ChangeListener.class, l);
    }
    
    /**
     * Choice limited to LINE_TYPES; changing it builds a replacement line rather than editing the
     * current one.
     */
    private class LineTypeProperty extends ChoiceProperty implements DisplayNameProvider {

        public LineTypeProperty(String name) {
            super(name);
            setChoiceItems(LINE_TYPES);
            setChoiceOnly(true);
        }

        /**
         * Builds a line of the chosen type between the same points and directions, carries over
         * color, stroke, handle state and a copy of the label, installs it at once and returns an
         * edit holding both lines. A null choice yields no edit and keeps the current line.
         */
        protected UndoableEdit createUndoableEdit(Object oldValue, Object newValue) {
            if(newValue == null) return null;
            
            LinkLine newLine = DefaultLinkFactory.getInstance().getLinkLine(
                    newValue.toString(),
                    _line.getStartPoint(),
                    _line.getStartDirection(),
                    _line.getEndPoint(),
                    _line.getEndDirection());
            
            newLine.setColor(_line.getColor());
            newLine.setStroke(_line.getStroke());
            newLine.setDrawHandles(_line.isDrawHandles());
            
            if(_line.getLabel() != null) {
                newLine.setLabel(new LinkLine.Label(_line.getLabel()));
            }
            
            UndoableEdit ret = new LineTypeUndoableEdit(this, _line, newLine);
            
            _line = newLine;
            
            return ret;
        }

        public DisplayNameProvider getChoiceItemDisplayNameProvider() {
            return this;
        }

        /**
         * Maps stored values to UI labels; any other value is returned as its string, and null
         * stays null.
         */
        public String getDisplayName(Object obj) {
           if("Direct".equals(obj))
               return UI.DIRECT_LINK;
           else if("Hooked".equals(obj))
               return UI.HOOKED_LINK;
           else if("Curved".equals(obj))
               return UI.CURVED_LINK;
           
           return (obj == null) ? null : obj.toString();
        }
        
        /**
         * Inverse of getDisplayName; an unknown label is returned unchanged.
         */
        public Object getRealObject(String displayName) {
            if(UI.DIRECT_LINK.equals(displayName))
                return "Direct";
             else if(UI.HOOKED_LINK.equals(displayName))
                 return "Hooked";
             else if(UI.CURVED_LINK.equals(displayName))
                 return "Curved";
             
             return displayName;
        }
    }
    
    /**
     * Swaps the old and new lines on undo and redo alongside the property value.
     */
    private class LineTypeUndoableEdit extends PropertyUndoableEdit {
        private LinkLine _oldLine;
        private LinkLine _newLine;
        
        public LineTypeUndoableEdit(Property prop, LinkLine oldLine, LinkLine newLine) {
            super(prop, oldLine.getType(), newLine.getType());
            _oldLine = oldLine;
            _newLine = newLine;
        }

        public void undo() throws CannotUndoException {
            setNewLine(_oldLine);
            super.undo();
        }

        public void redo() throws CannotRedoException {
            setNewLine(_newLine);
            super.redo();
        }
        
        /**
         * Copies the current line's color, stroke and handle state onto the line being restored,
         * so selection, bold or color changes made since the edit are kept.
         */
        private void setNewLine(LinkLine newLine) {
            newLine.setColor(_line.getColor());
            newLine.setStroke(_line.getStroke());
            newLine.setDrawHandles(_line.isDrawHandles());
            _line = newLine;
        }

        public UndoableEdit reverse() throws CannotUndoException {
            throw new CannotUndoException();
        }

        /**
         * Not reversible; reverse always throws.
         */
        public boolean canReverse() {
            return false;
        }
    }


    /**
     * Detaches from both connectors, drops the line and property listeners, and removes every
     * inherited property. Afterwards the connector accessors return null and toString falls back
     * to the name.
     */
    public void release() {
        
        if(_start != null) {
            _start.removeLink(this);
        }
        if(_end != null) {
            _end.removeLink(this);
        }
        
        _start = null;
        _end = null;
        
        _line = null;
        
        if(_colorProp != null) {
            _colorProp.removePropertyChangeListener(this);
            _colorProp = null;
        }
        if(_lineTypeProp != null) {
            _lineTypeProp.removePropertyChangeListener(this);
            _lineTypeProp = null;
        }
        
        if(_propList != null) {
            
            // Removes from the end so each removal doesn't shift the indices still to visit.
            for(int i=_propList.size()-1; i>=0; i--) {
                removeProperty((Property) _propList.get(i));
            }
            
            _propList.clear();
            _propList = null;
        }
    }
    
    /**
     * Adds the link only to connectors that don't already hold it, so a second call registers
     * nothing twice.
     */
    public void connect() {

        if( _start.indexOf(this) == -1 ) {
            _start.addLink(this);
        }
        
        if( _end.indexOf(this) == -1 ) {
            _end.addLink(this);
        }
    }
    
    /**
     * Falls back to the name once release has cleared the start connector.
     */
    public String toString() {
        return (_start != null) ? _start.getPresentationName() : getName();
    }

    /**
     * A link offers only Delete on its quick icon; it is neither copied nor edited on its own.
     */
    public List<QuickIconItem> getQuickIconItems() {
        List<QuickIconItem> items = new ArrayList<QuickIconItem>();
        items.add(new QuickIconItem(QuickIcon.DELETE_ICON, QuickIcon.ActionType.Delete, UI.LABEL_DELETE, Color.red));
        return items;
    }

    /**
     * Delegates to LinkQuickIconMenu with the given position, panel and item count.
     */
    public Menu getQuickIconMenu(Point point, JPanel panel, int itemCount) {
        return LinkQuickIconMenu.newInstance(point, panel, itemCount);
    }
}
