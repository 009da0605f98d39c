/*
 * Stand-in for com.jidesoft.combobox.DateChooserPanel of the commercial JIDE Components (no
 * registry serves it). A month calendar: arrows change the month, a click on a day picks it;
 * "Today" picks the current day and "None" (if shown) picks no date (null).
 */
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class DateChooserPanel extends PopupPanel {
    private Calendar _month = Calendar.getInstance();
    private JLabel _title = new JLabel("", SwingConstants.CENTER);
    private JPanel _days = new JPanel(new GridLayout(0, 7, 1, 1));

    public DateChooserPanel(boolean showNoneButton) {
        setLayout(new BorderLayout(2, 2));
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        JButton prev = new JButton("<");
        JButton next = new JButton(">");
        prev.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { moveMonth(-1); }
        });
        next.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { moveMonth(1); }
        });
        JPanel head = new JPanel(new BorderLayout());
        head.add(prev, BorderLayout.WEST);
        head.add(_title, BorderLayout.CENTER);
        head.add(next, BorderLayout.EAST);
        add(head, BorderLayout.NORTH);
        add(_days, BorderLayout.CENTER);

        JPanel foot = new JPanel();
        JButton today = new JButton("Today");
        today.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Calendar c = Calendar.getInstance();
                clearTime(c);
                select(c.getTime());
            }
        });
        foot.add(today);
        if (showNoneButton) {
            JButton none = new JButton("None");
            none.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) { select(null); }
            });
            foot.add(none);
        }
        add(foot, BorderLayout.SOUTH);
        fillDays();
    }

    public void setSelectedObject(Object o) {
        super.setSelectedObject(o);
        _month = Calendar.getInstance();
        if (o instanceof Date) {
            _month.setTime((Date) o);
        }
        fillDays();
    }

    private static void clearTime(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    private void moveMonth(int n) {
        _month.set(Calendar.DAY_OF_MONTH, 1);
        _month.add(Calendar.MONTH, n);
        fillDays();
    }

    private void fillDays() {
        _title.setText(new SimpleDateFormat("yyyy/MM").format(_month.getTime()));
        _days.removeAll();
        String[] names = new DateFormatSymbols().getShortWeekdays();
        int first = _month.getFirstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            _days.add(new JLabel(names[(first - 1 + i) % 7 + 1], SwingConstants.CENTER));
        }
        Calendar c = (Calendar) _month.clone();
        c.set(Calendar.DAY_OF_MONTH, 1);
        clearTime(c);
        int lead = (c.get(Calendar.DAY_OF_WEEK) - first + 7) % 7;
        for (int i = 0; i < lead; i++) {
            _days.add(new JLabel());
        }
        Object sel = getSelectedObject();
        Calendar selCal = null;
        if (sel instanceof Date) {
            selCal = Calendar.getInstance();
            selCal.setTime((Date) sel);
        }
        int max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 1; d <= max; d++) {
            c.set(Calendar.DAY_OF_MONTH, d);
            final Date date = c.getTime();
            JButton b = new JButton(String.valueOf(d));
            b.setMargin(new java.awt.Insets(1, 2, 1, 2));
            b.setFocusable(false);
            if (selCal != null && selCal.get(Calendar.YEAR) == c.get(Calendar.YEAR)
                && selCal.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR)) {
                b.setForeground(Color.blue);
            }
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) { select(date); }
            });
            _days.add(b);
        }
        _days.revalidate();
        _days.repaint();
    }
}
