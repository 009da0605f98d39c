/*
 * Stand-in for com.jidesoft.combobox.DateComboBox of the commercial JIDE Components (no registry
 * serves it). An AbstractComboBox whose item is a Date, picked from a DateChooserPanel or typed in
 * the field's format. It starts with today's date.
 */
package com.jidesoft.combobox;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class DateComboBox extends AbstractComboBox {
    private DateFormat _format;
    private boolean _showNoneButton = true;

    public DateComboBox() {
        super();
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        setSelectedItem(c.getTime());
    }

    public PopupPanel createPopupComponent() {
        return new DateChooserPanel(_showNoneButton);
    }

    public Date getDate() {
        Object o = getSelectedItem();
        return o instanceof Date ? (Date) o : null;
    }

    public void setDate(Date date) {
        setSelectedItem(date);
    }

    /** A new calendar set to the date, or null when there is no date. */
    public Calendar getCalendar() {
        Date d = getDate();
        if (d == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c;
    }

    public void setCalendar(Calendar c) {
        setDate(c == null ? null : c.getTime());
    }

    public DateFormat getFormat() {
        return _format != null ? _format : DateFormat.getDateInstance();
    }

    public void setFormat(DateFormat format) {
        _format = format;
        updateDisplay();
    }

    public boolean isShowNoneButton() {
        return _showNoneButton;
    }

    public void setShowNoneButton(boolean b) {
        _showNoneButton = b;
    }

    protected String toDisplayString(Object item) {
        return item instanceof Date ? getFormat().format((Date) item) : "";
    }

    protected Object fromDisplayString(String text) {
        try {
            return getFormat().parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException(text);
        }
    }
}
