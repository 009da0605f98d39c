/*
 * Builds JIDE command bars from an XML menu definition whose root is MenuDefine. Menu children
 * become CommandMenuBars filled by MenuParser, and ToolBar children become CommandBars of buttons,
 * split buttons and separators. An element with a license attribute is skipped when a LicenseInfo
 * is given and lacks that license. Each item's action is looked up by name through the inherited
 * provider, or else instantiated from a class name. An optional Customizer sees each bar before
 * its contents are added, and _indexMap persists across parse calls, so a reused parser continues
 * toolbar sub-index numbering.
 */
package com.pelvonia.swing.menu;

import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.QName;
import com.jidesoft.action.CommandBar;
import com.jidesoft.action.CommandMenuBar;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitButton;

import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.SwingConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * ツールバー用xmlパーサーです。
 */
public class CommandBarParser extends ParserBase {

	/**
	 * Called on each created menu bar and toolbar after its title is set and before any items are
	 * added.
	 */
	public interface Customizer {
		public void customize(CommandBar bar);
	}
	
	//-- Fields
	private Customizer _customizer = null;
	/**
	 * Per-index counter of the toolbars that have already taken that initIndex; slot n-1 serves
	 * initIndex n, for n from 1 to 5.
	 */
	private int[] _indexMap = new int[5];

	//-- Constructor
	/** Constructor */
	public CommandBarParser(NamedMenuProvider provider) {
		this(provider, null);
	}

	/** Constructor */
	public CommandBarParser(NamedMenuProvider provider, IconProvider iconProvider) {
		super(provider, iconProvider);
	}

	public void setCustomizer(Customizer c) {
	    _customizer = c;
	}
	
	public Customizer getCustomizer() {
	    return _customizer;
	}
	/**
	 * go parse
	 */
	public CommandBar[] parse(File file, LicenseInfo licenseInfo) throws IOException, ParseException {
		// The stream is closed in the finally block whether parsing succeeds or throws.
		InputStream is = new BufferedInputStream(new FileInputStream(file));
		try {
			Document doc = DOMUtil.newInstance().parse(is);
			return parse(doc.getDocumentElement(), licenseInfo);
		} catch (ProcessorException e) {
			// XML processor failures are rewrapped, so callers handle only ParseException and
			// IOException.
			throw new ParseException(e);
		} finally {
			is.close();
		}
	}

	/** parse elementList */
	private CommandBar[] parse(Element el, LicenseInfo licenseInfo) throws ParseException {
		// Any root element other than MenuDefine fails the whole parse.
		if (!isTarget(el, "MenuDefine")) throw new ParseException("InvalidElement: " + new QName(el));

		ArrayList list = new ArrayList();
		Node node = el.getFirstChild();
		while (node != null) {
			if (isTarget(node, "Menu")) {
				Element elMenu = (Element)node;

				//-- check license
				String license = elMenu.getAttribute("license");
				// An empty license attribute or a null LicenseInfo lets the menu through. The next
				// sibling must be fetched before continue, or the loop would revisit this node
				// forever.
				if (licenseInfo != null && !StringUtil.isEmpty(license) && !licenseInfo.hasLicense(license)) {
					node = node.getNextSibling();
					continue;
				}
				
				String name = elMenu.getAttribute("name");
				CommandMenuBar menuBar = new CommandMenuBar(name);
				String dispName = elMenu.getAttribute("displayName");
				// DOM getAttribute returns an empty string for a missing attribute, so leaving out
				// displayName keeps the bar's default title.
				if (dispName.length() > 0) {
					menuBar.setTitle(dispName);
				}

				if (_customizer != null) {
					_customizer.customize(menuBar);
				}

				//-- Parse Menu
				MenuParser parser = new MenuParser(menuBar, _provider, _iconProvider);
				// The nested MenuParser gets this parser's params before it parses.
				parser.setParams(this.getParams());
				parser.parse(elMenu, licenseInfo);
				list.add(menuBar);
			} else if (isTarget(node, "ToolBar")) {
				Element elToolBar = (Element)node;
				CommandBar commandBar = processToolBar(elToolBar, licenseInfo);
				if (commandBar != null) {
					list.add(commandBar);
				}
			}
			node = node.getNextSibling();
		}

		// Bars come out in document order, and license-skipped ones are left out.
		CommandBar[] ret = new CommandBar[list.size()];
		ret = (CommandBar[])list.toArray(ret);
		return ret;
	}

	/** Process ToolBar */
	private CommandBar processToolBar(Element el, LicenseInfo licenseInfo) throws ParseException {
		//-- check license
		String name = el.getAttribute("name");
		String license = el.getAttribute("license");

		// A null return tells the caller to leave this toolbar out.
		if (!StringUtil.isEmpty(license) && licenseInfo != null && !licenseInfo.hasLicense(license)) {
			return null;
		}
		
		CommandBar ret = new CommandBar(name);
		String dispName = el.getAttribute("displayName");
		if (dispName.length() > 0) {
			ret.setTitle(dispName);
		}

		String initIndex = el.getAttribute("initIndex");
		if (initIndex.length() > 0) {
			try {
				int idx = Integer.parseInt(initIndex);
				ret.setInitIndex(idx);
				// Example: the first toolbar with initIndex 2 reads slot 1 (0) and gets sub-index
				// 1; the next one with initIndex 2 gets 2. Indexes above 5 set only the index, and
				// non-numeric values are ignored.
				if (idx - 1 < _indexMap.length) {
					int subIndex = _indexMap[idx - 1] + 1;
					ret.setInitSubindex(subIndex);
					_indexMap[idx - 1] = subIndex;
				}
			} catch (NumberFormatException e) {
				// no handling
			}
		}

		if (_customizer != null) {
			_customizer.customize(ret);
		}
		
		// Items and separators are added in document order; an item whose license check fails
		// comes back null and is left out.
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (isTarget(node, "Item")) {
				Component c = processItem((Element)node, null, licenseInfo);
				if (c != null) {
					ret.add(c);
				}
			} else if (isTarget(node, "Separator")) {
				processSeparator(ret, (Element)node);
			}
		}

		return ret;
	}

	/**
	 * Process Item, SplitMenu
	 */
	private Component processItem(Element el, JideSplitButton parent, LicenseInfo licenseInfo) throws ParseException {
		//-- check license
		String license = el.getAttribute("license");
		// Returning null makes the toolbar leave out this item.
		if (!StringUtil.isEmpty(license) && licenseInfo != null && !licenseInfo.hasLicense(license)) {
    		//-- Invalid license
			return null;
		}

		//-- create Action
		String name = el.getAttribute("name");
		String actionClass = el.getAttribute("class");
		String iconName = el.getAttribute("icon");
		String toolTip = el.getAttribute("toolTip");

		Icon icon = null;
		Action action = null;

		// A name the provider cannot resolve throws inside getActionByName, so the class attribute
		// is used only when name is empty.
		if (name.length() > 0) {
			action = getActionByName(name);
		}

		if (action == null && actionClass.length() > 0) {
			action = getActionByClass(actionClass);
		}

		// An item with neither name nor class fails the whole parse.
		if (action == null) {
			throw new ParseException("Cannot create action");
		}

		//-- Set attributes
		if (iconName.length() > 0 && _iconProvider != null) {
			icon = _iconProvider.getIcon(iconName);
		}

		if (toolTip.length() > 0) {
			// The tooltip and icon are written onto the Action itself, so any other component
			// bound to the same Action instance also picks them up.
			action.putValue(Action.SHORT_DESCRIPTION, toolTip);
		}

		if (icon != null) {
			action.putValue(Action.SMALL_ICON, icon);
		}

		//-- Create Component
		Component c = null;
		// Inside a split button the item becomes a menu entry. At top level, an action that
		// implements ToolBarComponentProvider may supply its own component.
		if (parent != null) {
			//-- Create SplitButton's Child
			c = createSplitButtonChild(parent, action, icon);
		} else {
			if (action instanceof ToolBarComponentProvider) {
				c = ((ToolBarComponentProvider)action).getComponent();
			}
		}

		if (c == null) {
			// Nested Item children turn this item into a split button. A child item returns from
			// createSplitButtonChild before reaching this check, so Items nested under a child are
			// not processed.
			if (DOMUtil.getChildCountNS(el, "http://www.pelvonia.com/swing/menu", "Item") > 0) {
				//-- Create SplitButton
				c = createSplitButton(el, action, icon, licenseInfo);
			} else {
				//-- Create Button
				c = createButton(action, icon);
			}
		}

		//-- Set toolTip.
		if (c != null && toolTip.length() > 0) {
			// Only JComponents carry tooltips, so other Component types keep none.
			if (c instanceof JComponent) {
				((JComponent)c).setToolTipText(toolTip);
			}
		}

		return c;
	}
	
	/** process separator */
	private void processSeparator(CommandBar bar, Element el) throws ParseException {
		String size = el.getAttribute("size");
		if (size.length() == 0) {
			// No size gives the bar's default separator, a size of n gives an n by n separator,
			// and a non-numeric size fails the parse.
			bar.addSeparator();
		} else {
			try {
				int dimension = Integer.parseInt(size);
				bar.addSeparator(new Dimension(dimension, dimension));
			} catch (NumberFormatException e) {
				throw new ParseException("Illegal separator size");
			}
		}
	}

	/**
	 * Get Action instance by Name
	 */
	private Action getActionByName(String name) throws ParseException {
		Action ret = null;
		if (_provider != null) {
			ret = _provider.getAction(name);
		}
		
		if (ret == null) {
			// A null provider also ends here, so an item with a name always needs a provider.
			throw new ParseException("Action not found: " + name);
		}

		return ret;
	}
	/**
	 * Create Button
	 */
	protected JideButton createButton(Action a, Icon icon) {
		String s = (String)a.getValue(Action.NAME);
		if (icon == null) {
			icon = (Icon)a.getValue(Action.SMALL_ICON);
		}

		String tooltip = (String)a.getValue(Action.SHORT_DESCRIPTION);
		if (tooltip == null) {
			tooltip = s;
		}

		final JideButton b = new JideButton(s, icon);
		if (icon != null) {
			// With an icon, the hideActionText client property tells setAction not to show the
			// action's name as text; the name still serves as the tooltip fallback.
			b.putClientProperty("hideActionText", Boolean.TRUE);
		}
		b.setButtonStyle(0);
		b.setHorizontalTextPosition(SwingConstants.CENTER);
		b.setVerticalTextPosition(SwingConstants.BOTTOM);
		b.setEnabled(a.isEnabled());
		b.setToolTipText(tooltip);
		// setAction reconfigures the button from the action, so the icon is set again after it.
		b.setAction(a);
		// Only an action that already holds PROP_SELECTED is tracked; the listener pushes later
		// changes of that property into the button.
		if (a.getValue(ActionConstants.PROP_SELECTED) != null) {
			b.setSelected(((Boolean)a.getValue(ActionConstants.PROP_SELECTED)).booleanValue());
			a.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					if (ActionConstants.PROP_SELECTED.equals(e.getPropertyName())) {
						b.setSelected(((Boolean)e.getNewValue()).booleanValue());
					}
				}
			});
		}
		b.setIcon(icon);

		return b;
	}

	/** Create SplitButton */
	private JideSplitButton createSplitButton(Element el, Action a, Icon icon, LicenseInfo licenseInfo) throws ParseException {
		String s = (String)a.getValue(Action.NAME);
		if (icon == null) {
			icon = (Icon)a.getValue(Action.SMALL_ICON);
		}

		String tooltip = (String)a.getValue(Action.SHORT_DESCRIPTION);
		if (tooltip == null) {
			tooltip = s;
		}

		// Each child Item becomes a menu entry of this button, through processItem with the button
		// as parent. The returned component is not needed, because b.add has already attached it.
		JideSplitButton b = new JideSplitButton(a);
		if (icon != null) {
			// The text is cleared, so the icon shows alone.
			b.setText(null);
			b.setIcon(icon);
		}
		b.setButtonStyle(0);
		b.setToolTipText(tooltip);
		b.setEnabled(a.isEnabled());

		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (isTarget(node, "Item")) {
				processItem((Element)node, b, licenseInfo);
			}
		}

		return b;
	}

	/** create SplitButtonChild */
	private JMenuItem createSplitButtonChild(JideSplitButton b, Action a, Icon icon) {
		// The icon parameter goes unused; the entry takes its look from the action, which already
		// carries the icon that processItem put there.
		JMenuItem item = b.add(a);
		return item;
	}

	/**
	 * Create Action by class
	 */
	private Action getActionByClass(String name) throws ParseException {
		try {
			// The class needs a public no-argument constructor. Any reflection failure, including
			// a class that is not an Action, becomes a ParseException.
			Class clazz = Class.forName(name);
			return (Action)clazz.newInstance();
		} catch (Exception e) {
			throw new ParseException("Can not create Action: " + name, e);
		}
	}
}
