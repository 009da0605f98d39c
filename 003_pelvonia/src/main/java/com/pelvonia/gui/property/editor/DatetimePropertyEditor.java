/*
 * Edits a date-time property as formatted text plus a button that opens a modal dialog with a date
 * combo and a time spinner. getTableCellEditorComponent records where the cell's bottom-right
 * corner is on screen, and doButtonAction needs that point to place the dialog, so it has to run
 * first. The value is kept in the inherited _value as a Date or a String. It is shown through the
 * property's DateFormat adapter or the default pattern, and a string is parsed back when the
 * editor value is read. The dialog's owner is the frame or dialog of the parent component given at
 * construction.
 */
package com.pelvonia.gui.property.editor;

import com.pelvonia.gui.property.DatetimeProperty;
import com.pelvonia.swing.table.ButtonTextCellEditor;
import com.jidesoft.combobox.DateComboBox;
import com.jidesoft.spinner.DateSpinner;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class DatetimePropertyEditor extends ButtonTextCellEditor implements PropertyEditor {

    private static final ResourceBundle RESOURCE
            = ResourceBundle.getBundle("com.pelvonia.gui.resource.Resource");

    /**
     * The window of this component owns the dialog; it may be null, and then the dialog gets no
     * frame or dialog owner.
     */
    private Component _parent;
    
    /**
     * Screen point of the edited cell's bottom-right corner, set each time editing starts.
     */
    private Point _point;
    
    private String _format;
    
    public DatetimePropertyEditor() {
        this(null);
    }
    
    public DatetimePropertyEditor(Component parent) {
        _parent = parent;
    }
    
    @Override
    protected void doButtonAction(EventObject e) {
        DatetimeDialog dlg = createDialog();
        try {
            // The dialog is modal, so setVisible blocks until OK, Cancel, None or Escape hides it.
            // Its right edge lines up with the cell's right edge, just below the cell: for a cell
            // ending at screen x 500 and a dialog 300 wide, x is 200.
            dlg.setLocation(_point.x-dlg.getWidth(), _point.y);
            dlg.setVisible(true);
            
            // Cancel and Escape leave the value unchanged; OK and None store the dialog's date,
            // which may be null.
            if (dlg.isOK()) {
                setCellEditorValue(dlg.getDate());
            }
        } finally {
            // Disposed in finally so the window is released even if reading the date throws.
            dlg.dispose();
        }
        
        // Editing stops on every close, including cancel, so the table receives the current value
        // either way.
        stopCellEditing();
    }
    
    @Override
    protected void setCellEditorValue(Object o) {
        _value = o;
        if (o instanceof Date) {
            Date d = (Date) o;
            o = getDateFormat().format(d);
        }
        _text.setText(o == null ? "" : o.toString());
    }
    
    @Override
    public Object getCellEditorValue() {
        // A String value is parsed here, and the parsed Date replaces it so later reads skip
        // parsing; text that does not parse yields null rather than an exception.
        if (_value instanceof String) {
            try {
                _value = getDateFormat().parse((String) _value);
            } catch (ParseException e) {
                _value = null;
            }
        }
        
        return _value;
    }
    
    /**
     * Returns the property's own DateFormat adapter when it has one, or else a fresh
     * SimpleDateFormat with the default date-time pattern; a new instance per call shares no
     * formatter state between calls.
     */
    private DateFormat getDateFormat() {
        DateFormat format = null;
        if (getProperty() != null) {
            format = (DateFormat) getProperty().getAdapter(DateFormat.class);
        }
        if (format == null) {
            format = new SimpleDateFormat(DatetimeProperty.getDefaultDatetimeFormat());
        }
        return format;
    }
    
    @Override
    public Component getTableCellEditorComponent(
            JTable table, Object value, boolean isSelected, int row, int column) {

        // The rectangle includes intercell spacing, and its bottom-right corner is converted from
        // table to screen coordinates because the dialog is positioned on screen.
        Rectangle r = table.getCellRect(row, column, true);
        Point p = new Point(r.x+r.width, r.y+r.height);
        SwingUtilities.convertPointToScreen(p, table);
        _point = p;
        return super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }
    
    private DatetimeDialog createDialog() {
        String title = getDialogTitle();
        if (title == null) {
            title = RESOURCE.getString("DatetimePropertyEditor.TITLE");
        }

        // Owner search: the parent itself if it is a Frame or a Dialog, or else its window
        // ancestor; with no parent, or with an ancestor of another kind, both stay null.
        Frame f = null;
        Dialog d = null;
        if (_parent instanceof Frame) {
            f = (Frame) _parent;
        } else if (_parent instanceof Dialog) {
            d = (Dialog) _parent;
        } else if (_parent != null) {
            Window w = SwingUtilities.getWindowAncestor(_parent);
            if (w instanceof Frame) {
                f = (Frame) w;
            } else if (w instanceof Dialog) {
                d = (Dialog) w;
            }
        }
        
        // The dialog starts from the current value; a string that does not parse is ignored, which
        // leaves the date empty and the time at midnight.
        Date v = null;
        if (_value instanceof Date) {
            v = (Date) _value;
        } else if (_value instanceof String) {
            try {
                v = getDateFormat().parse((String) _value);
            } catch (ParseException e) {
            }
        }
        
        // A Dialog owner is preferred; otherwise the Frame constructor is used, with f possibly
        // null.
        if (d != null) {
            return new DatetimeDialog(d, title, v);
        }
        return new DatetimeDialog(f, title, v);
    }
    
    /**
     * Modal dialog whose OK, Cancel and None buttons record the outcome in _bOK and hide the
     * dialog, leaving disposal to the caller.
     */
    private class DatetimeDialog extends JDialog {
        
        private DateComboBox _date;
        private DateSpinner _time;
        
        /**
         * True only after OK or None; Cancel and Escape set it back to false.
         */
        private boolean _bOK = false;
        
        public DatetimeDialog(Frame frame, String title, Date value) {
            super(frame, title, true);
            init(value);
        }
        
        public DatetimeDialog(Dialog dialog, String title, Date value) {
            super(dialog, title, true);
            init(value);
        }
        
        private void init(Date value) {
            JPanel pnlMain = new JPanel();
            pnlMain.setLayout(new BoxLayout(pnlMain, BoxLayout.Y_AXIS));
            
            JLabel lblDate;
            JLabel lblTime;
            
            JPanel pnlTemp = new JPanel(new FlowLayout(FlowLayout.LEFT));
            lblDate = new JLabel(RESOURCE.getString("DatetimePropertyEditor.DATE")+" ");
            pnlTemp.add(lblDate);
            
            _date = new DateComboBox();
            // The date part uses the default date pattern, while the time spinner shows hours,
            // minutes and seconds in 24-hour form.
            _date.setFormat(new SimpleDateFormat(DatetimeProperty.getDefaultDateFormat()));
            // The combo's own clear button is hidden; the dialog's None button does the clearing
            // instead.
            _date.setShowNoneButton(false);
            if (value != null) {
                _date.setDate(value);
            }
            pnlTemp.add(_date);
            pnlMain.add(pnlTemp);
            
            
            pnlTemp = new JPanel(
                    new FlowLayout(FlowLayout.LEFT));
            lblTime = new JLabel(RESOURCE.getString("DatetimePropertyEditor.TIME")+" ");
            pnlTemp.add(lblTime);
            
            _time = new DateSpinner("HH:mm:ss");
            
            // Without a value the time starts at midnight today, with seconds and milliseconds
            // zeroed too.
            if (value != null) {
                _time.setValue(value);
            } else {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                _time.setValue(cal.getTime());
            }
            pnlTemp.add(_time);
            pnlMain.add(pnlTemp);
            
            JPanel pnlFoot = new JPanel(new FlowLayout());
            JButton btnOK = new JButton(RESOURCE.getString("Common.OK"));
            btnOK.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    _bOK = true;
                    DatetimeDialog.this.setVisible(false);
                }
            });
            
            JButton btnCancel = new JButton(RESOURCE.getString("Common.CANCEL"));
            // Shared by the Cancel button and the Escape key binding so both close the dialog the
            // same way.
            Action acClose = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    _bOK = false;
                    DatetimeDialog.this.setVisible(false);
                }
            };
            
            btnCancel.addActionListener(acClose);
            
            JButton btnNone = new JButton(RESOURCE.getString("Common.NONE"));
            btnNone.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // None clears the date and still counts as OK, so the caller stores whatever
                    // getDate yields for a cleared combo.
                    _date.setDate(null);
                    _bOK = true;
                    DatetimeDialog.this.setVisible(false);
                }
            });
            
            pnlFoot.add(btnOK);
            pnlFoot.add(btnCancel);
            pnlFoot.add(btnNone);
            
            getContentPane().add(pnlMain);
            getContentPane().add(pnlFoot, BorderLayout.SOUTH);
            
            // Enter triggers OK, and Escape is bound at the root pane so it works from any focused
            // child.
            getRootPane().setDefaultButton(btnOK);
            InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
            ActionMap amap = getRootPane().getActionMap();
            amap.put("Close", acClose);
            pack();
        }
        
        public boolean isOK() {
            return _bOK;
        }
        
        /**
         * Combines the day from the date combo with the time of day from the spinner, and returns
         * null when either part is missing. For example, a day from the combo plus 14:30:05 from
         * the spinner gives that day at 14:30:05.
         */
        public Date getDate() {
            Calendar cal1 = _date.getCalendar();
            Date time = (Date) _time.getValue();
            if (cal1 == null || time == null) {
                return null;
            }
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(time);
            // Only the time fields are copied over, so the year, month and day of cal1 stay
            // intact.
            cal1.set(Calendar.HOUR_OF_DAY, cal2.get(Calendar.HOUR_OF_DAY));
            cal1.set(Calendar.MINUTE, cal2.get(Calendar.MINUTE));
            cal1.set(Calendar.SECOND, cal2.get(Calendar.SECOND));
            cal1.set(Calendar.MILLISECOND, cal2.get(Calendar.MILLISECOND));
            return cal1.getTime();
        }
        
    }

}
