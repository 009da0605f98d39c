/*
 * Builds the ordered list of allowed values for a choice property, with optional display names and
 * a default value. The list can come from delimited text, from a string array, or from Include and
 * Exclude child elements of a definition element, applied on top of a copy of a reference
 * instance. A DisplayNameProviderImpl is created lazily, only when the first display name is
 * added. ChoiceProperty reads the items and display names from here.
 */
package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.asteria.flowbuilder2.constants.DefinitionConstants;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.util.DisplayNameProvider;
import com.pelvonia.gui.util.DisplayNameProviderImpl;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ChoiceItemInfo implements Cloneable, DefinitionConstants
{
  // 配列要素は String
  private ArrayList _list = new ArrayList();
  private DisplayNameProviderImpl _dnp = null;
  private String _default = null;

  public ChoiceItemInfo(String itemsText)
  {
    this(itemsText, null, "\t\r\n");
  }

  public ChoiceItemInfo(String itemsText, String defaultValue)
  {
    this(itemsText, defaultValue, "\t\r\n");
  }

  /**
   * Each token is either a bare name or "name=displayName", split at the first '='. For example,
   * "a=Alpha\tb" yields the items [a, b], with "Alpha" shown for a, so "k=v=w" gives name "k" and
   * display name "v=w". The default is kept only if it is one of the parsed names; otherwise it
   * falls back to the first item, and it stays null if no tokens were found.
   */
  public ChoiceItemInfo(String itemsText, String defaultValue, String delim)
  {
    StringTokenizer st = new StringTokenizer(itemsText, delim);
    while (st.hasMoreTokens())
    {
      String token = st.nextToken();
      String name = token;
      String displayName = null;
      int idx = token.indexOf('=');
      if (idx != -1)
      {
        name = token.substring(0, idx);
        displayName = token.substring(idx + 1);
      }
      _list.add(name);
      if (displayName != null)
        addDisplayName(name, displayName);
    }

    if (_list.indexOf(defaultValue) != -1)
      _default = defaultValue;
    else if (_list.size() > 0)
      _default = (String) _list.get(0);
  }

  public ChoiceItemInfo(Element el)
  {
    parse(el);
  }

  /**
   * Copies the reference's items and a clone of its display names, so that Include and Exclude in
   * el change only this instance. The default is not copied; parse picks it from el or falls back
   * to the first item.
   */
  public ChoiceItemInfo(ChoiceItemInfo ref, Element el)
  {
    if (ref != null)
    {
      _list.addAll(ref._list);
      if (ref._dnp != null) _dnp = (DisplayNameProviderImpl) ref._dnp.clone();
    }
    parse(el);
  }

  public ChoiceItemInfo(String[] items)
  {
    if (items == null || items.length == 0) return;

    for (int i = 0; i < items.length; i++)
    {
      _list.add(items[i]);
    }

    _default = items[0];
  }

  /**
   * Unlike the element constructor, the display-name provider is shared with ref, not cloned. The
   * default is left null, and an addition already in the list is not added again.
   */
  public ChoiceItemInfo(ChoiceItemInfo ref, String addition)
  {
    if (ref != null)
    {
      _list.addAll(ref._list);
      if (ref._dnp != null) _dnp = ref._dnp;
    }

    if (addition != null && !_list.contains(addition))
    {
      _list.add(addition);
    }
  }

  private static boolean isTarget(Node node, String name)
  {
    return node.getNodeType() == Node.ELEMENT_NODE
        && DOMUtil.isQName(node, "http://www.pelvonia.com/asteria/flowengine/definition", name);
  }

  /**
   * Include and Exclude elements are applied in document order, so a later Exclude removes an
   * earlier Include. If no Include marked the default, or the default was excluded, the first
   * remaining item becomes the default.
   */
  private void parse(Element el)
  {
    Node node = el.getFirstChild();
    while (node != null)
    {
      if (isTarget(node, "Include"))
        processInclude((Element) node);
      else if (isTarget(node, "Exclude"))
        processExclude((Element) node);

      node = node.getNextSibling();
    }

    if (_default == null && _list.size() > 0)
      _default = (String) _list.get(0);
  }

  /**
   * An Include with visible="false" adds no item, but its display name is still recorded and
   * default="true" can still select it. Missing attributes read as empty strings.
   */
  private void processInclude(Element el)
  {
    String name = el.getAttribute("name");

    boolean bVisible = true;
    String strVisible = el.getAttribute("visible");
    if (strVisible.length() > 0)
      bVisible = Boolean.valueOf(strVisible).booleanValue();

    if (bVisible && !_list.contains(name))
    {
      _list.add(name);
    }

    String dis = el.getAttribute("displayName");
    if (dis.length() > 0)
    {
      addDisplayName(name, dis);
    }

    String def = el.getAttribute("default");
    if (Boolean.valueOf(def).booleanValue())
    {
      _default = name;
    }
  }

  /**
   * Excluding the current default clears it, so that parse can choose the first remaining item
   * instead.
   */
  private void processExclude(Element el)
  {
    String name = el.getAttribute("name");

    _list.remove(name);
    if (_dnp != null)
    {
      _dnp.remove(name);
    }
    if (_default != null && _default.equals(name))
    {
      _default = null;
    }
  }

  public void addDisplayName(String item, String displayName)
  {
    if (_dnp == null)
    {
      _dnp = new DisplayNameProviderImpl();
    }
    _dnp.add(item, displayName);
  }

  public Object[] getChoiceItems()
  {
    return _list.toArray();
  }

  public DisplayNameProvider getChoiceItemDisplayNameProvider()
  {
    return _dnp;
  }

  public String getDefaultValue()
  {
    return _default;
  }

  public int size()
  {
    return _list.size();
  }
}
