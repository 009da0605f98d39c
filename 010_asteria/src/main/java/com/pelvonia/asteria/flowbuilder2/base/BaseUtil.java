package com.pelvonia.asteria.flowbuilder2.base;

import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.property.PathResolverProperty;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.PropertyUtil;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A utility of objects
 */
public class BaseUtil {

	/**
	 * Characters that a valid object name may not contain; the tab character is included.
	 */
	private static final String	INVALID_CHAR = "!\"#$%&'()=~^|\\@`+*;:{}[],.<>/?\t";

	/**
	 * Returns whether infinite loop occurred when created a link with the two connectors.
	 * @param icon a input connector
	 * @param ocon a output connector
	 * @return whether infinite loop occurred
	 */
	public static boolean isInfiniteLoop(Connector icon,
									     Connector ocon) {
		// The arguments are normalised so that icon is the input side. When icon is not an input
		// connector, the call recurses once with the two connectors swapped.
		if (!icon.isInputConnector()) {
			return isInfiniteLoop(ocon, icon);
		}

		// Linking prev to next makes a loop when next is already prev itself or upstream of it.
		// Objects are matched by name, so two objects with the same name count as one.
		BaseObject prev = ocon.getOwnerObject();
		BaseObject next = icon.getOwnerObject();
		if (prev == null || next == null) {
			return false;
		} else {
			HashMap map = new HashMap();
			makeList(map, prev);

			return map.containsKey(next.getName());
		}
	}

	/** Collects the given object and all objects upstream of it, keyed by name */
	private static void makeList(Map map, BaseObject obj) {
		// The visited check ends the recursion on cycles that already exist and on shared upstream
		// objects.
		if (map.containsKey(obj.getName())) {
			return;
		}
		map.put(obj.getName(), obj);

		Iterator it = obj.getConnectors();
		while (it.hasNext()) {
			Connector con = (Connector)it.next();
			// Only input connectors are followed, and each of their links leads upstream to the
			// link's input object.
			if (!con.isInputConnector()) {
				continue;
			}
			for (int i = 0; i < con.getLinkCount(); i++) {
				Link link = con.getLink(i);
				BaseObject obj2 = link.getInputObject();
				if (obj2 != null) {
					makeList(map, obj2);
				}
			}
		}
	}

	/** Returns whether the description has no text and the default background */
	public static boolean isIgnorableDescription(Description desc) {
		// Null text counts the same as empty text.
		if (desc.getText() != null && desc.getText().length() > 0) {
			return false;
		} else {
			return desc.getBackground() == Description.DEFAULT_BACKGROUND;
		}
	}

	/**
	 * Returns whether a name string is non-empty and contains no invalid characters.
	 */
	public static boolean isValidName(String name) {
		if (name == null || name.length() == 0) {
			return false;
		}

		int len = name.length();
		for (int i = 0; i < len; i++) {
			char c = name.charAt(i);
			if (INVALID_CHAR.indexOf(c) != -1) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns inputted invalid characters.
	 */
	public static String getInvalidChars(String name) {
		if (name == null || name.length() == 0) {
			return null;
		}

		StringBuilder buf = new StringBuilder();
		int len = name.length();
		for (int i = 0; i < len; i++) {
			char c = name.charAt(i);
			if (INVALID_CHAR.indexOf(c) != -1) {
				buf.append(c);
			}
		}
		
		// Returns null rather than an empty string when the name is null or empty, or contains no
		// invalid characters.
		return buf.length() == 0 ? null : buf.toString();
	}
	
	/**
	 * Returns the related path resolver property
	 * @param ph Object to have a property
	 * @param filepathPropName a target property name
	 * @return related path resolver property
	 * @see PathResolverProperty
	 */
	public static PathResolverProperty
	                      getRelatedPathResolver(PropertyHolder ph, String filepathPropName) {
		Iterator it = (ph instanceof BaseObject) ?
		                             ((BaseObject)ph).getProperties(true) : ph.getProperties();
		// Returns the first pathResolver property whose target is the given property, or null if
		// there is none.
		while (it.hasNext()) {
			Property prop = (Property)it.next();
			if ("pathResolver".equals(prop.getType())) {
				PathResolverProperty ret =
				                  (PathResolverProperty)PropertyUtil.getNakedProperty(prop);
				if (ret.isTargetProperty(filepathPropName)) {
					return ret;
				}
			}
		}
		return null;
	}

	/**
	 * Assigns a property to the definition
	 * @param prop Property to assign
	 * @param el Element to assign
	 * @return whether the `prop` was exported
	 */ 
	public static boolean assignToProperty(Property prop, Element el) {
		// set flow property
		FlowProperty fp = null;
		// A property that is not a FlowProperty is always saved and is never treated as a macro or
		// as designer-only.
		boolean bSave = true;
		boolean bMacro = false;
		boolean bDesigner = false;

		if (prop instanceof FlowProperty) {
			fp = ((FlowProperty)prop);
			bSave = ((FlowProperty)prop).isSaveRequired();
			bMacro = ((FlowProperty)prop).isUseMacro();
			bDesigner = ((FlowProperty)prop).isDesignerOnly();
		}
		// A macro property is written even when saving is not required. Its macro text is written
		// as the element text in place of the property value.
		if (!bMacro && !bSave) {
			return false;
		}

		el.setAttribute("name",prop.getName());
		if (bDesigner) {
			el.setAttribute("designer", Boolean.TRUE.toString());
		}
		if (bMacro) {
			el.setAttribute("macro", Boolean.TRUE.toString());
			DOMUtil.setChildText(el, fp.getMacro());
		} else if (bSave) {
			prop.assignTo(el);
		}
		return true;
	}

	/** Returns an area coordinate string `x1,y1,x2,y2`for an AREA tag */
	public static String getAreaCoords(BaseObject obj, int offsetX, int offsetY) {
		// For example, bounds (10,20,30,40) with offset (5,5) give "15,25,45,65".
		StringBuffer buf = new StringBuffer();
		Rectangle r = obj.getBounds();
		buf.append(offsetX+r.x).append(",")
		   .append(offsetY+r.y).append(",")
		   .append(offsetX+r.x+r.width).append(",")
		   .append(offsetY+r.y+r.height);
		return buf.toString();
	}

}
