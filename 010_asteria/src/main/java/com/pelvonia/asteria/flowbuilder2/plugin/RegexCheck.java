/*
 * Property listener that vetoes a new String value unless the whole value matches the regex taken
 * from the setup element's regex attribute. Empty strings and non-String values always pass; a
 * rejected value shows an error dialog before the veto is thrown.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.gui.util.MetaData;

import org.w3c.dom.Element;

public class RegexCheck implements PropertyChangeListener, MetaData, Cloneable {
    private final static String A_REGEX = "regex";

    private String _regex;

    public void setup(Element el) {
        _regex = el.getAttribute(A_REGEX);
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public void propertyChanged(PropertyChangeEvent e) {}

    public void propertyChanging(PropertyChangeEvent e) throws PropertyChangeVetoException {
        Object o = e.getNewValue();
        if (o instanceof String) {
            String str = (String) o;
            if (str.length() == 0)
                return;
            // String.matches must match the entire value, e.g. regex [0-9]+ accepts 123 but
            // rejects 12a.
            if (!str.matches(_regex)) {
                PluginUtil.showError("Invalid value: " + str);
                throw new PropertyChangeVetoException();
            }
        }
    }
}
