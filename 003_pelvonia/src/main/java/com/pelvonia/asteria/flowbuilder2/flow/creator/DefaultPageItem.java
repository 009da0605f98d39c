/*
 * Defines one wizard page from XML. Each recognized child element becomes a PageAction in document
 * order: Editor, Text, Space, Connection or TargetNamespace. createPage calls init on every action
 * and builds an inner DefaultPage. When its content pane is built, that page calls execute on each
 * action to lay out the components. Its prepare forwards flow info and page items to each action
 * so Velocity defaults can be refreshed. As a ReplaceItem, the item exposes the values of the
 * actions that are ValueHolders by keyword, and processVelocity merges a template string against
 * such items.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.specs.Util;
import com.pelvonia.asteria.flowengine2.util.velocity.InlineVelocity;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.jidesoft.swing.CheckBoxListWithSelectable;
import com.jidesoft.wizard.AbstractWizardPage;
import com.jidesoft.wizard.DefaultWizardPage;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.w3c.dom.Element;

public class DefaultPageItem extends PageItem implements ReplaceItem {
    
    private static final String ATTR_FILE_SELECTION_MODE = "selectionMode";
    
    private enum EditorType {
        text, choice, editableChoice, checkbox, list, file;
    };
    /**
     * Maps the selectionMode attribute to JFileChooser constants. fromString ignores letter case
     * and falls back to FILES_ONLY for any unknown or empty text.
     */
    private enum FileSelectionMode {
        FILES_ONLY("FILES_ONLY", JFileChooser.FILES_ONLY),
        DIRECTORIES_ONLY("DIRECTORIES_ONLY", JFileChooser.DIRECTORIES_ONLY),
        FILES_AND_DIRECTORIES("FILES_AND_DIRECTORIES", JFileChooser.FILES_AND_DIRECTORIES);
        private final String _name;
        private final int _mode;
        private FileSelectionMode(String name, int mode) {
            this._name = name;
            this._mode = mode; 
        }
        public static FileSelectionMode fromString(String str) {
            for(FileSelectionMode selectionMode : FileSelectionMode.values()) {
                if(selectionMode.getName().equalsIgnoreCase(str)) {
                    return selectionMode;
                }
            }
            return FILES_ONLY;
        }
        public String getName() {
            return _name;
        }
        public int intValue() {
            return _mode;
        }
    }

    /**
     * The order of this list is document order, which is also the order the components are laid
     * out and the order keywords are searched.
     */
    private List<PageAction> _list = new ArrayList<PageAction>();

    /**
     * Elements with unrecognized names are ignored. An Editor is kept only when parseEditor
     * returns a component, and it is then wrapped with its keyword and element so defaults and
     * flags come from the same element.
     */
    protected void processOtherElement(Element el) {
        if (isTarget(el, "Editor")) {
            String keyword = el.getAttribute("keyword");
            JComponent c = parseEditor(el);
            if (c != null) {
                AddComponent a = new AddComponent(keyword, c, el);
                _list.add(a);
            }
        } else if (isTarget(el, "Text")) {
            AddText a = new AddText(DOMUtil.getChildText(el));
            _list.add(a);
        } else if (isTarget(el, "Space")) {
            _list.add(new AddSpace());
        } else if (isTarget(el, "Connection")) {
            String keyword = el.getAttribute("keyword");
            String type = el.getAttribute("type");
            _list.add(new AddConnection(keyword, type));
        } else if (isTarget(el, "TargetNamespace")) {
            String keyword = el.getAttribute("keyword");
            _list.add(new AddTargetNamespace(keyword));
        }
    }

    private JComponent parseEditor(Element el) {
        // Enum.valueOf is case-sensitive and throws IllegalArgumentException for an unknown type,
        // including an absent attribute, which reads as an empty string.
        EditorType type = EditorType.valueOf(el.getAttribute("type"));
        switch(type) {
            case text : {
                // Both dimensions default (20 columns, 1 row), and an unparsable number is printed
                // and keeps its default. Only row 1 gives a JTextField; for example row="5"
                // col="40" gives a 5 by 40 JTextArea.
                int col = 20, row = 1;
                if (el.getAttributeNode("col") != null) {
                    try {
                        col = Integer.parseInt(el.getAttribute("col"));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                if (el.getAttributeNode("row") != null) {
                    try {
                        row = Integer.parseInt(el.getAttribute("row"));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                if (row == 1) {
                    return new JTextField(col);
                } else {
                    JTextArea text = new JTextArea(row, col);
                    text.setWrapStyleWord(true);
                    return text;
                }
            }
            case choice :
            case editableChoice :
                JComboBox comboBox = new JComboBox();
                // choice and editableChoice share one branch, differing only in whether the user
                // may type a value.
                comboBox.setEditable(type == EditorType.editableChoice);
                return comboBox;
            case checkbox :
                String caption = DOMUtil.getChildText(el);
                JCheckBox checkBox = new JCheckBox(caption);
                checkBox.setSelected(Boolean.valueOf(el.getAttribute("checked")));
                return checkBox;
            case list :
                return new CheckBoxListWithSelectable();
            case file : 
                FileSelectionMode mode = getFileSelectionMode(el);
                FilePane filePane = new FilePane(mode.intValue());
                return filePane;
            
            default:
                return null;
        }

    }

    private FileSelectionMode getFileSelectionMode(Element el) {
        String strSelectionMode = el.getAttribute(ATTR_FILE_SELECTION_MODE);
        return FileSelectionMode.fromString(strSelectionMode);
    }

    /**
     * Returns the item itself, so a template that receives it can look up editor values through
     * get.
     */
    public Object getValue() {
        return this;
    }

    /**
     * Lists the keywords of ValueHolder actions only, in document order and without removing
     * duplicates.
     */
    public Iterator keywords()
    {
        ArrayList list = new ArrayList();
        for (int i = 0; i < _list.size(); i++) {
            Object o = _list.get(i);
            if (o instanceof ValueHolder) {
                ValueHolder vh = (ValueHolder) o;
                list.add(vh.getKeyword());
            }
        }
        return list.iterator();
    }
    
    /**
     * The first ValueHolder whose keyword equals name wins; null is returned when none matches.
     */
    public Object get(String name)
    {
        for (int i = 0; i < _list.size(); i++) {
            Object o = _list.get(i);
            if (o instanceof ValueHolder) {
                ValueHolder vh = (ValueHolder) o;
                if (vh.getKeyword().equals(name))
                    return vh.getValue();
            }
        }
        return null;
        
    }

    /**
     * Every action is initialised before the page exists, so the editors already hold their
     * defaults when execute later adds them. Calling this again resets the same shared editor
     * instances.
     */
    public AbstractWizardPage createPage(RootContext rc, boolean bFirst, boolean bLast) {
        for (int i = 0; i < _list.size(); i++) {    
            PageAction a = _list.get(i);
            a.init(rc);
        }
        
        return new DefaultPage(getTitle(), getDescription(), bFirst, bLast);
    }

    private void doInitContentPane(DefaultWizardPage page)
    {
        for(int i = 0; i < _list.size(); i++)
        {
            PageAction a = _list.get(i);
            a.execute(page);
        }
    }
    
    /**
     * An inner class, so it works on the outer item's _list.
     */
    private class DefaultPage
        extends WizardPage
        implements PreparablePage
    {
        public DefaultPage(String title, String desc, boolean bFirst, boolean bLast) {
            super(title, desc, bFirst, bLast);
        }

        /**
         * The superclass pane is set up before the actions add their components to it.
         */
        protected void initContentPane() {
            super.initContentPane();
            doInitContentPane(this);
        }   
 
        public void prepare(ReplaceItem flowInfo, List<PageItem> list) {
            for(int i = 0; i < _list.size(); i++)
            {
                PageAction a = _list.get(i);
                a.prepare(flowInfo, list);
            }
        }
    }
    
    /**
     * Returns null for a null template. The context holds "util", "FlowInfo" and each item's
     * keyword with its value; items with an empty or null keyword or a null value are left out,
     * and a later item with the same keyword replaces an earlier one. Any failure is printed and
     * rethrown as an IllegalStateException carrying no cause.
     */
    public static String processVelocity(String str, ReplaceItem flowInfo, List<PageItem> list)
    {
        if (str == null) return null;
        
        try {
            Template template = InlineVelocity.getTemplate(str);
            VelocityContext vcontext = new VelocityContext();
            vcontext.put("util", new Util());
            vcontext.put("FlowInfo", flowInfo);
            for(int i = 0; i < list.size(); i++)
            {
               PageItem item = list.get(i);
               String keyword = item.getKeyword();
               Object value = item.getValue();
               if (keyword != null && keyword.length() > 0 && value != null)
                   vcontext.put(keyword, value);
            }
            
            StringWriter writer = new StringWriter();
            template.merge(vcontext, writer);
            writer.close();
            return writer.toString();
            
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException();
        }
    }
    
}
