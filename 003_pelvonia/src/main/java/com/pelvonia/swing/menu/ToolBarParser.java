/*
 * Fills a JToolBar from an XML ToolBar element, which may be wrapped in MenuDefine. Each Item
 * becomes an Action, found by name through the provider or else created from its class attribute.
 * It then gets its icon and is added either as a component it supplies or as a button with the
 * configured margin. Separator elements add a default or a square fixed-size separator, and param
 * filtering applies through ParserBase.isTarget.
 */
package com.pelvonia.swing.menu;

import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.QName;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToolBar;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ToolBarParser extends ParserBase {

    private JToolBar _toolBar;
    /**
     * Margin given to each button created during parsing; null keeps the toolbar's default.
     */
    private Insets _buttonMargin = null;

    public ToolBarParser(JToolBar toolBar, NamedMenuProvider provider) {
        this(toolBar, provider, null);
    }

    public ToolBarParser(JToolBar toolBar, NamedMenuProvider provider, IconProvider iconProvider) {
        super(provider, iconProvider);
        _toolBar = toolBar;
    }

    public void setButtonMargin(Insets margin) {
        _buttonMargin = margin;
    }

    public Insets getButtonMargin() {
        return _buttonMargin;
    }

    /**
     * A MenuDefine wrapper's ToolBar child is used; anything else throws ParseException naming el.
     */
    public void parse(Element el) throws ParseException {
        Element target = el;

        if (isTarget(el, E_MENU_DEFINE)) {
            target = DOMUtil.getChildNS(el, MENU_NSURI, E_TOOLBAR);
        }

        if (isTarget(target, E_TOOLBAR)) {
            processToolBar(target);
        } else {
            throw new ParseException("InvalidElement: " + new QName(el));
        }
    }

    private void processToolBar(Element el) throws ParseException {
        for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (isTarget(node, E_ITEM)) {
                processItem((Element) node);
            } else if (isTarget(node, E_SEPARATOR)) {
                processSeparator((Element) node);
            }
        }
    }

    /**
     * A name lookup that finds nothing throws, so the class attribute is used only when name is
     * empty, and an item with neither attribute throws.
     */
    private void processItem(Element el) throws ParseException {
        String name = el.getAttribute(A_NAME);
        String actionClass = el.getAttribute(A_CLASS);
        String iconName = el.getAttribute(A_ICON);

        Action action = null;
        if (name.length() > 0) {
            action = getActionByName(name);
        }

        if (action == null && actionClass.length() > 0) {
            action = getActionByClass(actionClass);
        }

        if (action == null) {
            throw new ParseException("Cannot create action");
        }

        if (iconName.length() > 0 && _iconProvider != null) {
            Icon icon = _iconProvider.getIcon(iconName);
            if (icon != null) {
                // The icon is put on the Action, so the button made from it shows the icon.
                action.putValue(Action.SMALL_ICON, icon);
            }
        }

        Component c = null;
        // If the provider returns a null component, a normal button is created instead.
        if (action instanceof ToolBarComponentProvider) {
            c = ((ToolBarComponentProvider) action).getComponent();
            if (c != null) {
                _toolBar.add(c);
            }
        }
        if (c == null) {
            // JToolBar.add(Action) creates the button bound to the action and returns it.
            JButton btn = _toolBar.add(action);
            if (_buttonMargin != null) {
                btn.setMargin(_buttonMargin);
            }
        }
    }

    private void processSeparator(Element el) throws ParseException {
        // A single integer sets both width and height, so size="8" adds an 8x8 separator; text
        // that is not a number throws ParseException.
        String size = el.getAttribute(A_SIZE);
        if (size.length() == 0) {
            _toolBar.addSeparator();
        } else {
            try {
                int n = Integer.parseInt(size);
                _toolBar.addSeparator(new Dimension(n, n));
            } catch (NumberFormatException e) {
                throw new ParseException("Illegal separator size");
            }
        }
    }

    private Action getActionByName(String name) throws ParseException {
        Action ret = null;
        if (_provider != null) {
            ret = _provider.getAction(name);
        }
        if (ret == null) {
            throw new ParseException("Action not found: " + name);
        }
        return ret;
    }

    /**
     * The class needs an accessible no-argument constructor and must implement Action; any failure
     * is rethrown as ParseException.
     */
    private Action getActionByClass(String name) throws ParseException {
        try {
            Class clazz = Class.forName(name);
            return (Action) clazz.newInstance();
        } catch (Exception e) {
            throw new ParseException("Can not create Action: " + name, e);
        }
    }

}
