/*
 * Builds a popup submenu of replace actions for a flow object, and copies state from the object
 * being replaced onto its replacement. setup reads options from a configuration element.
 * processObject turns each definition element into a NamedMap held in _list, and menuPopup builds
 * one item per map through the subclass's createReplaceAction. setupReplace carries over layer,
 * icon location, description, property values and additional properties, and values given in the
 * map win over the original's.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectMenuEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.util.NamedMap;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyFilter;
import com.pelvonia.gui.property.PropertyGroup;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.util.MetaData;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class ReplacePluginBase extends BaseObjectAdapter implements MetaData, PropertyFilter {
  /**
   * Holds one NamedMap per processObject call, in call order, and processMenu walks it in that
   * order.
   */
  protected List _list = new ArrayList();
  private String _caption;
  private boolean _bIgnoreInvisible = true;
  private boolean _bCalcEnabled = true;

  public ReplacePluginBase() {
  }

  public void setup(Element el) {
    _caption = el.getAttribute("caption");

    // DOM getAttribute returns an empty string for a missing attribute, so a missing flag keeps
    // its default of true. Any text other than "true" (case-insensitive) gives false through
    // Boolean.valueOf.
    String s = el.getAttribute("ignoreInvisible");
    if (s.length() > 0)
      _bIgnoreInvisible = (Boolean.valueOf(s)).booleanValue();

    s = el.getAttribute("calcEnabled");
    if (s.length() > 0)
      _bCalcEnabled = (Boolean.valueOf(s)).booleanValue();
  }

  /**
   * Only direct Property child elements are read: the key is their name attribute and the value is
   * their text. Other nodes are ignored.
   */
  protected void processObject(Element el) {
    NamedMap map = new NamedMap(el.getAttribute("name"));

    for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node.getNodeType() == Node.ELEMENT_NODE && node.getLocalName().equals("Property")) {
        String name = ((Element)node).getAttribute("name");
        String value = DOMUtil.getChildText((Element)node);

        map.put(name, value);
      }
    }

    _list.add(map);
  }

  protected boolean isCalcEnabled() {
    return _bCalcEnabled;
  }

  //==========================================================================
  // PropertyFilter実装
  //

  public boolean match(Property prop) {
    // With ignoreInvisible on, invisible properties fail the filter and are neither looked up nor
    // copied. Values given explicitly in the map are applied before the filter runs, so they are
    // unaffected.
    if (_bIgnoreInvisible) {
      if (!prop.isVisible())
        return false;
    }
    return true;
  }

  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  protected abstract Action createReplaceAction(BaseObjectUndoableEvent e, NamedMap map);

  public void menuPopup(BaseObjectMenuEvent e) {
    JMenu menu = new JMenu(_caption);
    // A non-editable holder still gets the submenu, but it is disabled and empty.
    if (e.isBaseHolderEditable()) {
      processMenu(e, menu);
    }
    else
      menu.setEnabled(false);

    e.addMenuItem(menu);
  }

  protected void processMenu(BaseObjectMenuEvent e, JMenu menu) {
    NamedMap map;

    for (int i = 0; i < _list.size(); i++) {
      map = (NamedMap)_list.get(i);

      // A null action means the subclass offers nothing for this definition, and no item is added.
      Action action = createReplaceAction(e, map);
      if (action != null) {
        JMenuItem item = menu.add(action);
        // Keeps the item's preferred width but forces its height to the height of the action icon.
        item.setPreferredSize(new Dimension(item.getPreferredSize().width, item.getIcon().getIconHeight()));
      }
    }
  }

  /**
   * For each replacement property, a string found in propMap under its name is parsed with
   * setValueAsString. Otherwise the filter applies, and the original's property is found by name,
   * then by display name, and copied. Example: propMap {"Timeout" -> "30"} sets 30 even if the
   * original holds 10, while other properties keep the original's values.
   */
  protected void setupReplace(BaseObject original, BaseObject replace, Map propMap, PropertyFilter filter) {
    BaseObject obj = replace;

    obj.setLayer(original.getLayer());
    obj.setIconLocation(original.getIconLocation());

    if (original.getDescription() != null) {
      obj.setDescription((Description)original.getDescription().clone());
    }

    for (Iterator it = replace.getProperties(); it.hasNext(); ) {
      Property replProp = (Property)it.next();
      Property origProp = null;

      String value = (String)propMap.get(replProp.getName());
      if (value != null) {
        try {
          replProp.setValueAsString(value, false);
        } catch (PropertyException ex) {
          // A value that fails to parse is printed, the property keeps its current value, and the
          // loop goes on.
          ex.printStackTrace();
        }
      }
      else {
        if (filter != null) {
          if (!filter.match(replProp)) continue;
        }

        origProp = original.getProperty(replProp.getName());
        if (origProp == null) {
          origProp = original.getPropertyByDisplayName(replProp.getDisplayName());

          if (origProp == null) continue;
        }

        // A group is only matched with a group; otherwise the property is skipped. The children
        // are merged first, then copyPropertyValue still runs on the group itself.
        if (origProp.getType().equals("group")) {
          if (!replProp.getType().equals("group")) continue;
          processPropertyGroup((PropertyGroup)PropertyUtil.getNakedProperty(origProp),
                               (PropertyGroup)PropertyUtil.getNakedProperty(replProp),
                               propMap, filter);
        }

        copyPropertyValue(origProp, replProp);
      }
    }

    // An additional property passes only when the replacement has one of the same name and exact
    // class. Its state is written into a scratch element by assignTo and read back by assign.
    for (Iterator it = original.getAdditionalProperties(); it.hasNext(); ) {
      AdditionalPropertyInterface origAdd = (AdditionalPropertyInterface)it.next();
      AdditionalPropertyInterface replAdd = replace.getAdditionalProperty( origAdd.getName() );
      if (replAdd == null) continue;
      if (!origAdd.getClass().equals(replAdd.getClass())) continue;

      Document doc = DOMUtil.newInstance().createDocument();
      Element el = doc.createElementNS("http://www.vendor.example/flowengine", "dummy");
      origAdd.assignTo(el);

      replAdd.assign(el);
    }
  }

  protected void postSetup(BaseObject original, BaseObject replace, Map propMap, PropertyFilter filter) {
  }

  /**
   * Applies the same rules as setupReplace to a group's children, but matches them by name only,
   * with no display-name fallback.
   */
  private static void processPropertyGroup(PropertyGroup origGroup, PropertyGroup replGroup, Map propMap, PropertyFilter filter) {
    Property replProp;
    Property origProp;

    for (int i = 0; i < replGroup.getChildCount(); i++) {
      replProp = replGroup.getChild(i);

      String value = (String)propMap.get(replProp.getName());
      if (value != null) {
        try {
          replProp.setValueAsString(value, false);
        } catch (PropertyException ex) {
          ex.printStackTrace();
        }
      }
      else {
        if (filter != null) {
          if (!filter.match(replProp)) continue;
        }

        origProp = origGroup.getChild(replProp.getName() );
        if (origProp != null) {
          if (origProp.getType().equals("group")) {
            if (!replProp.getType().equals("group")) continue;
            processPropertyGroup((PropertyGroup)PropertyUtil.getNakedProperty(origProp),
                                 (PropertyGroup)PropertyUtil.getNakedProperty(replProp),
                                 propMap, filter);
          }

          copyPropertyValue(origProp, replProp);
        }
      }
    }
  }

  /**
   * A macro is carried over only when the source uses one and the target allows one, and then the
   * plain value is skipped. Equal type names pass the value object to setValue, while different
   * types go through the string form. On error the exception is printed and the target keeps its
   * value.
   */
  private static void copyPropertyValue(Property from, Property to) {
    if (from instanceof FlowProperty && to instanceof FlowProperty) {
      FlowProperty fromFlow = (FlowProperty)from;
      FlowProperty toFlow = (FlowProperty)to;

      if (fromFlow.isUseMacro() && toFlow.isEnableMacro()) {
        toFlow.setMacro(fromFlow.getMacro());
        return;
      }
    }

    try {
      // 互換性がない場合、文字列に変換し設定
      if (from.getType().equals(to.getType())) {
        to.setValue(from.getValue(), false);
      }
      else{
        to.setValueAsString(from.getValueAsString(), false);
      }
    } catch (PropertyException ex) {
      ex.printStackTrace();
    }
  }
}
