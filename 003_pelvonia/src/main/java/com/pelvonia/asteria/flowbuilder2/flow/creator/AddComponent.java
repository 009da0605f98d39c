/*
 * Wraps one Swing editor as a wizard page action that fills it with a default value, places it on
 * a page and reads the user's input back under a keyword. The value is set three ways. init loads
 * the raw default. prepare reloads it through Velocity only when the defining element asked for
 * that. execute adds the editor to the page, in a scroll pane for text areas and checkbox lists.
 * getValue returns a value whose Java type depends on the editor kind, and text values pass
 * through normalize.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.specs.Util;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.jidesoft.swing.CheckBoxListWithSelectable;
import com.jidesoft.wizard.DefaultWizardPage;

import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

import org.w3c.dom.Element;

class AddComponent extends PageAction implements ValueHolder {

    protected JComponent _component;
    private String _keyword;
    private String _default;
    private boolean _bUseVelocity = false;
    /**
     * Used only for JCheckBox editors, where doInit ignores the value string and sets the
     * selection from this flag instead.
     */
    private boolean _isChecked;

    public AddComponent(String keyword, JComponent component) {
        _keyword = keyword;
        _component = component;
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case, so a missing attribute (read as
     * an empty string) leaves both flags false.
     */
    public AddComponent(String keyword, JComponent component, Element el) {
        this(keyword, component);
        _default = DOMUtil.getChildText(el);
        if (Boolean.valueOf(el.getAttribute("useVelocity"))) {
            _bUseVelocity = true;
        }
        if (Boolean.valueOf(el.getAttribute("checked"))) {
            _isChecked = true;
        }
    }

    public AddComponent(String keyword, JComponent component, String def) {
        this(keyword, component);
        _default = def;
    }

    public String getKeyword() {
        return _keyword;
    }

    public void init(RootContext rc) {
        doInit(_default);

    }

    /**
     * Without useVelocity this keeps whatever init or the user put in the editor; with it, the
     * editor is overwritten by the default merged against flowInfo and the values of the given
     * page items.
     */
    public void prepare(ReplaceItem flowInfo, List<PageItem> list) {
        if (!_bUseVelocity) return;
        doInit(DefaultPageItem.processVelocity(_default, flowInfo, list));
    }

    /**
     * Dispatches on the editor's runtime type, testing JTextComponent first. A combo box is
     * cleared and refilled from Util.stringList, so an empty value leaves it empty. A checkbox
     * list keeps its old data when the value is empty. A component of any other type is left
     * untouched.
     */
    private void doInit(String value) {
        if (_component instanceof JTextComponent) {
            JTextComponent text = (JTextComponent) _component;
            text.setText(value);
        } else if (_component instanceof JComboBox) {
            JComboBox combo = (JComboBox) _component;
            combo.removeAllItems();
            if (!StringUtil.isEmpty(value)) {
                List list = Util.stringList(value);
                for (int i = 0; i < list.size(); i++) {
                    combo.addItem(list.get(i));
                }
            }

        } else if (_component instanceof JCheckBox) {
            JCheckBox checkBox = (JCheckBox) _component;
            checkBox.setSelected(_isChecked);
        } else if (_component instanceof CheckBoxListWithSelectable) {
            CheckBoxListWithSelectable list = (CheckBoxListWithSelectable) _component;
            if (!StringUtil.isEmpty(value)) {
                list.setListData(Util.stringList(value).toArray());
            }
        } else if (_component instanceof FilePane) {
            FilePane filePane = (FilePane) _component;
            filePane.setText(value);
        }
    }

    /**
     * The page receives the wrapper, not the editor itself: a scroll pane for JTextArea and
     * CheckBoxListWithSelectable. getValue still reads _component directly.
     */
    public void execute(DefaultWizardPage page) {
        JComponent c = null;

        c = _component;
        if (_component instanceof JTextArea)
            c = new JScrollPane(_component);

        if (_component instanceof JCheckBox)
            c.setBackground(page.getBackground());
        else if (_component instanceof CheckBoxListWithSelectable)
            c = new JScrollPane(_component);
        page.addComponent(c);
    }

    /**
     * Returns a normalized String for text and file editors, the selected item for a combo box
     * (null when the combo is empty), a Boolean for a checkbox and a List of checked objects for a
     * checkbox list; any other editor gives null.
     */
    public Object getValue() {
        if (_component instanceof JTextComponent) {

            return normalize(((JTextComponent) _component).getText());

        } else if (_component instanceof JComboBox) {

            return ((JComboBox) _component).getSelectedItem();

        } else if (_component instanceof JCheckBox) {

            return ((JCheckBox) _component).isSelected();

        } else if (_component instanceof CheckBoxListWithSelectable) {

            return Arrays.asList(((CheckBoxListWithSelectable) _component).getSelectedObjects());

        } else if (_component instanceof FilePane) {

            return normalize(((FilePane) _component).getText());

        }
        return null;
    }

    /**
     * Escapes with Util.escape, then writes every line break as "&#xd;\n", treating "\r\n" as one
     * break; for text the escape leaves unchanged, "a\r\nb" and "a\nb" both become "a&#xd;\nb".
     */
    private static String normalize(String s) {
        // Null and empty input are returned as they are, without escaping.
        if (s == null || s.length() == 0)
            return s;

        s = Util.escape(s, true);
        StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A lone '\r' is also written as one break; with a following '\n' the index skips that
            // '\n' so the pair yields a single "&#xd;\n".
            if (c == '\r') {
                // check '\r\n'
                if (i + 1 < s.length() && s.charAt(i + 1) == '\n')
                    i++;
                buf.append("&#xd;\n");
            } else if (c == '\n') {
                buf.append("&#xd;\n");
            } else {
                buf.append(c);
            }
        }

        return buf.toString();
    }

}
