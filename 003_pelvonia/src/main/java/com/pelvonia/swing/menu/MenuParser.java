/*
 * Builds a Swing menu tree from an XML menu definition and fills the menu bar or popup menu given
 * to the constructor. parse takes a Menu element, or a MenuDefine element and uses its Menu child,
 * and processMenu walks the child Item and Separator elements. processItem calls itself for nested
 * Items. Each Item becomes a JMenuItem found by provider name, else built from an Action class
 * name, else constructed plainly, and then gets its mnemonic, icon, accelerator and tooltip. The
 * private Item wrapper hides whether the current parent is a menu bar, a popup or a JMenu, and
 * ParserBase.isTarget filters every element.
 */
package com.pelvonia.swing.menu;

import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.QName;
import com.jidesoft.action.CommandBar;
import com.jidesoft.swing.JideMenu;

import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MenuParser extends ParserBase {

    /**
     * Root parent wrapping the container passed to the constructor; every top-level Item is added
     * to it.
     */
    private Item _root = null;
    /**
     * When true, submenus are created as JideMenu instead of JMenu; it is set automatically only
     * for a CommandBar menu bar, otherwise through setJideMenu.
     */
    private boolean _bJideMenu = false;

    public MenuParser(JMenuBar menu, NamedMenuProvider provider) {
        this(menu, provider, null);
    }

    public MenuParser(JMenuBar menu, NamedMenuProvider provider, IconProvider iconProvider) {
        super(provider, iconProvider);
        _root = new Item(menu);
        // CommandBar is a JMenuBar subtype, so submenus are made as JideMenu to match it.
        if (menu instanceof CommandBar) {
            _bJideMenu = true;
        }
    }

    public MenuParser(JPopupMenu menu, NamedMenuProvider provider) {
        this(menu, provider, null);
    }

    public MenuParser(JPopupMenu menu, NamedMenuProvider provider, IconProvider iconProvider) {
        super(provider, iconProvider);
        _iconProvider = _iconProvider;
        _root = new Item(menu);
    }

    public boolean isJideMenu() {
        return _bJideMenu;
    }

    public void setJideMenu(boolean jideMenu) {
        _bJideMenu = jideMenu;
    }

    /**
     * Parses the file as XML and builds the menu with a null LicenseInfo, so no license filtering.
     * The stream is closed in finally even when parsing fails, and a ProcessorException from the
     * DOM parser is rethrown as ParseException.
     */
    public void parse(File file) throws IOException, ParseException {
        InputStream is = new BufferedInputStream(new FileInputStream(file));
        try {
            Document doc = DOMUtil.newInstance().parse(is);
            parse(doc.getDocumentElement(), null);
        } catch (ProcessorException e) {
            throw new ParseException(e);
        } finally {
            is.close();
        }
    }

    /**
     * Accepts a Menu element, or a MenuDefine wrapper whose Menu child in the menu namespace is
     * used; anything else throws ParseException naming el. A non-null licenseInfo hides items
     * whose license it does not grant.
     */
    public void parse(Element el, LicenseInfo licenseInfo) throws ParseException {
        Element target = el;
        if (isTarget(el, E_MENU_DEFINE)) {
            // The result is checked by isTarget below, which also rejects null.
            target = DOMUtil.getChildNS(el, MENU_NSURI, E_MENU);
        }
        if (isTarget(target, E_MENU)) {
            processMenu(_root, target, licenseInfo);
        } else {
            throw new ParseException("InvalidElement: " + new QName(el));
        }
    }

    /**
     * Only Item and Separator elements that pass isTarget are handled; text, comments and other
     * elements are skipped without error.
     */
    private void processMenu(Item item, Element el, LicenseInfo licenseInfo) throws ParseException {
        for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (isTarget(node, E_ITEM)) {
                processItem(item, (Element) node, licenseInfo);
            } else if (isTarget(node, E_SEPARATOR)) {
                processSeparator(item, (Element) node);
            }
        }
    }

    /**
     * Creates one entry for el, adds it to item, then recurses into the element's children.
     * getAttribute returns an empty string for a missing attribute, so each length() > 0 test
     * means the attribute was given.
     */
    private void processItem(Item item, Element el, LicenseInfo licenseInfo) throws ParseException {
        String caption = el.getAttribute(A_CAPTION);
        String name = el.getAttribute(A_NAME);
        String actionClass = el.getAttribute(A_CLASS);
        String mnemonic = el.getAttribute(A_MNEMONIC);
        String accelerator = el.getAttribute(A_ACCELERATOR);
        String iconName = el.getAttribute(A_ICON);
        String tooltip = el.getAttribute(A_TOOLTIP);
        String license = el.getAttribute(A_LICENSE);
        
        // An item is dropped, with all its children, only when a LicenseInfo is supplied, the item
        // names a license, and that license is not held; with a null licenseInfo every item is
        // kept.
        if (licenseInfo != null && !StringUtil.isEmpty(license)) {
            if (!licenseInfo.hasLicense(license)) {
                return;
            }
        }
        
        JMenuItem menu = null;
        // A failed name lookup throws inside getMenuByName, so the class attribute is used only
        // when name is empty.
        if (name.length() > 0) {
            menu = getMenuByName(name, caption);
        }

        if (menu == null && actionClass.length() > 0) {
            menu = getMenuByClass(actionClass, caption);
        }
        // Plain construction: entries directly under a menu bar must be JMenus, because Item.add
        // rejects anything else, and an element with nested Items needs a JMenu to hold them. For
        // example, an Item with two child Items under a popup becomes a JMenu, while a leaf under
        // a popup becomes a plain JMenuItem.
        if (menu == null) {
            boolean bMenu = false;
            if (item.isMenuBar()) {
                bMenu = true;
            }
            if (DOMUtil.getChildCountNS(el, MENU_NSURI, E_ITEM) > 0) {
                bMenu = true;
            }
            if (bMenu) {
                menu = createJMenu(caption);
            } else {
                menu = new JMenuItem(caption);
            }
        }

        // The settings below go to both the Action and the component, so other components built
        // from the same Action show the same values.
        Action action = menu.getAction();

        if (mnemonic.length() > 0) {
            try {
                // The mnemonic attribute is the suffix of a KeyEvent VK_ constant, read by
                // reflection; "F", for example, reads KeyEvent.VK_F, which is 70. An unknown
                // suffix raises ParseException.
                Field f = KeyEvent.class.getField("VK_" + mnemonic);
                // The field is static, so the object argument to getInt is ignored.
                int keyCode = f.getInt(KeyEvent.class);
                if (action != null) {
                    action.putValue(Action.MNEMONIC_KEY, new Integer(keyCode));
                }
                menu.setMnemonic(keyCode);
            } catch (NoSuchFieldException e) {
                throw new ParseException("Invalid mnemonic: " + mnemonic, e);
            } catch (IllegalAccessException e) {
                throw new ParseException("Invalid mnemonic: " + mnemonic, e);
            }
        }

        // The icon is applied only when an IconProvider exists and returns a non-null icon for the
        // name; otherwise the attribute is ignored.
        if (iconName.length() > 0 && _iconProvider != null) {
            Icon icon = _iconProvider.getIcon(iconName);
            if (icon != null) {
                if (action != null) {
                    action.putValue(Action.SMALL_ICON, icon);
                }
                menu.setIcon(icon);
            }
        }

        if (accelerator.length() > 0) {
            // Uses KeyStroke.getKeyStroke(String) syntax such as "control S"; a string it cannot
            // parse gives null, which is passed on unchanged.
            KeyStroke key = KeyStroke.getKeyStroke(accelerator);
            if (action != null) {
                action.putValue(Action.ACCELERATOR_KEY, key);
            }
            menu.setAccelerator(key);
        }

        // The tooltip is stored only on the Action, so an entry without an Action gets no tooltip
        // from this attribute.
        if (tooltip.length() > 0) {
            if (action != null) {
                action.putValue(Action.SHORT_DESCRIPTION, tooltip);
            }
        }

        // Throws if the parent is a menu bar and menu is not a JMenu, which can happen when a
        // provider or Action class supplies a plain item.
        item.add(menu);
        Item target = null;
        if (menu instanceof JMenu) {
            target = new Item((JMenu) menu);
        }

        // Children are processed after the entry is added to its parent. An entry that is not a
        // JMenu cannot hold children, so a nested Item or Separator under it fails with the
        // entry's text in the message.
        for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (isTarget(node, E_ITEM)) {
                if (target == null) {
                    throw new ParseException("Can not have child: " + menu.getText());
                }
                processItem(target, (Element) node, licenseInfo);
            } else if (isTarget(node, E_SEPARATOR)) {
                if (target == null) {
                    throw new ParseException("Can not have child: " + menu.getText());
                }
                processSeparator(target, (Element) node);
            }
        }
    }

    /**
     * Protected so a subclass can return another JMenu type; by default the Jide flag chooses
     * between JideMenu and JMenu.
     */
    protected JMenu createJMenu(String caption) {
        if (_bJideMenu) {
            return new JideMenu(caption);
        } else {
            return new JMenu(caption);
        }
    }

    /**
     * The element is not read. Item.addSeparator does nothing when the parent is a menu bar.
     */
    private void processSeparator(Item item, Element el) {
        item.addSeparator();
    }

    /**
     * Asks the provider for an item by name and throws if there is no provider or no match. A
     * non-empty caption replaces the text the provider set.
     */
    private JMenuItem getMenuByName(String name, String caption) throws ParseException {
        JMenuItem ret = null;
        if (_provider != null) {
            ret = _provider.getMenuItem(name);
        }
        if (ret == null) {
            throw new ParseException("MenuItem not found: " + name);
        }
        if (caption != null && caption.length() > 0) {
            ret.setText(caption);
        }
        return ret;
    }

    /**
     * Loads the class and creates an instance with its no-argument constructor, which must
     * implement Action. Any failure, such as a missing class, an inaccessible constructor or a
     * wrong type, becomes a ParseException. The caption always replaces the Action's text, even
     * when it is empty.
     */
    private JMenuItem getMenuByClass(String name, String caption) throws ParseException {
        try {
            Class clazz = Class.forName(name);
            Action action = (Action) clazz.newInstance();
            JMenuItem ret = new JMenuItem(action);
            ret.setText(caption);
            return ret;
        } catch (Exception e) {
            throw new ParseException("Can not create MenuItem: " + name, e);
        }
    }

    /**
     * The constructor used sets exactly one of the three fields, and add and addSeparator dispatch
     * on which field is non-null.
     */
    private static class Item {

        private JMenuBar _mb = null;
        private JPopupMenu _pm = null;
        private JMenu _mn = null;

        public Item(JMenuBar mb) {
            _mb = mb;
        }

        public Item(JPopupMenu pm) {
            _pm = pm;
        }

        public Item(JMenu mn) {
            _mn = mn;
        }

        public boolean isMenuBar() {
            return _mb != null;
        }

        /**
         * A menu bar accepts only JMenu children, while a popup or a JMenu accepts any JMenuItem.
         */
        public void add(JMenuItem child) throws ParseException {
            if (_mb != null) {
                if (child instanceof JMenu) {
                    _mb.add((JMenu) child);
                } else {
                    throw new ParseException("Illegal MenuItem: " + child);
                }
            } else if (_pm != null) {
                _pm.add(child);
            } else {
                _mn.add(child);
            }
        }

        /**
         * A separator is ignored without error when the parent is a menu bar.
         */
        public void addSeparator() {
            if (_pm != null) {
                _pm.addSeparator();
            } else if (_mn != null) {
                _mn.addSeparator();
            }
        }

    }

}
