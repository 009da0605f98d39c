/*
 * Stand-in for com.jidesoft.combobox.AbstractComboBox of the commercial JIDE Components (no
 * registry serves it). A field with an arrow button; the button opens the PopupPanel made by
 * createPopupComponent, and the value picked there becomes the selected item. A change of the
 * selected item fires ItemEvents (DESELECTED, SELECTED) and an ActionEvent. When editable, the
 * typed text is converted by fromDisplayString on Enter or when the field loses focus.
 */
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicArrowButton;

public abstract class AbstractComboBox extends JPanel implements ItemSelectable {
    private JLabel _iconLabel = new JLabel();
    private JTextField _field = new JTextField(10);
    private JButton _button = new BasicArrowButton(SwingConstants.SOUTH);
    private JPopupMenu _popup;
    private Object _selectedItem;
    private boolean _editable = true;

    protected AbstractComboBox() {
        super(new BorderLayout());
        setBorder(UIManager.getBorder("TextField.border"));
        _field.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
        _iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
        setBackground(_field.getBackground());
        add(_iconLabel, BorderLayout.WEST);
        add(_field, BorderLayout.CENTER);
        add(_button, BorderLayout.EAST);
        _button.setFocusable(false);
        _button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (_popup != null && _popup.isVisible()) {
                    hidePopup();
                } else {
                    showPopup();
                }
            }
        });
        _field.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                commitText();
            }
        });
        _field.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // A field that cannot be typed in opens the popup, like a plain combo box.
                if (!_editable) {
                    showPopup();
                }
            }
        });
        _field.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                if (_editable) {
                    commitText();
                }
            }
        });
        updateDisplay();
    }

    /** The panel shown in the popup. */
    public abstract PopupPanel createPopupComponent();

    /** Text shown for an item. */
    protected String toDisplayString(Object item) {
        return item == null ? "" : item.toString();
    }

    /** Icon shown before the text for an item, or null. */
    protected Icon toDisplayIcon(Object item) {
        return null;
    }

    /** Item for typed text; throws IllegalArgumentException when the text is not valid. */
    protected Object fromDisplayString(String text) {
        return text;
    }

    private void commitText() {
        if (!_editable) {
            return;
        }
        String text = _field.getText();
        if (text.equals(toDisplayString(_selectedItem))) {
            return;
        }
        try {
            setSelectedItem(text.trim().length() == 0 ? null : fromDisplayString(text));
        } catch (IllegalArgumentException ex) {
            updateDisplay();
        }
    }

    public void showPopup() {
        if (!isEnabled()) {
            return;
        }
        final PopupPanel panel = createPopupComponent();
        panel.setSelectedObject(_selectedItem);
        panel.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                hidePopup();
                setSelectedItem(panel.getSelectedObject());
            }
        });
        _popup = new JPopupMenu();
        _popup.setLayout(new BorderLayout());
        _popup.add(panel, BorderLayout.CENTER);
        _popup.show(this, 0, getHeight());
    }

    public void hidePopup() {
        if (_popup != null) {
            _popup.setVisible(false);
            _popup = null;
        }
    }

    public Object getSelectedItem() {
        return _selectedItem;
    }

    public void setSelectedItem(Object item) {
        Object old = _selectedItem;
        if (old == null ? item == null : old.equals(item)) {
            updateDisplay();
            return;
        }
        _selectedItem = item;
        updateDisplay();
        if (old != null) {
            fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, old, ItemEvent.DESELECTED));
        }
        if (item != null) {
            fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
        }
        ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "comboBoxChanged");
        for (ActionListener l : listenerList.getListeners(ActionListener.class)) {
            l.actionPerformed(ae);
        }
    }

    protected void updateDisplay() {
        _field.setText(toDisplayString(_selectedItem));
        Icon icon = toDisplayIcon(_selectedItem);
        _iconLabel.setIcon(icon);
        _iconLabel.setVisible(icon != null);
    }

    public Object[] getSelectedObjects() {
        return _selectedItem == null ? new Object[0] : new Object[] { _selectedItem };
    }

    protected void fireItemStateChanged(ItemEvent e) {
        for (ItemListener l : listenerList.getListeners(ItemListener.class)) {
            l.itemStateChanged(e);
        }
    }

    public void addItemListener(ItemListener l) {
        listenerList.add(ItemListener.class, l);
    }

    public void removeItemListener(ItemListener l) {
        listenerList.remove(ItemListener.class, l);
    }

    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }

    public boolean isEditable() {
        return _editable;
    }

    public void setEditable(boolean b) {
        _editable = b;
        _field.setEditable(b);
        _field.setBackground(getBackground());
    }

    public void setEnabled(boolean b) {
        super.setEnabled(b);
        _field.setEnabled(b);
        _button.setEnabled(b);
        _iconLabel.setEnabled(b);
        if (!b) {
            hidePopup();
        }
    }

    public Dimension getMaximumSize() {
        Dimension d = getPreferredSize();
        return new Dimension(Short.MAX_VALUE, d.height);
    }
}
