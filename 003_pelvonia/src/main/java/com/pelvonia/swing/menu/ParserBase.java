/*
 * Shared base for the menu and toolbar XML parsers. It holds the element and attribute names of
 * one namespace, the item and icon providers, and an optional set of params. isTarget decides
 * whether a node is an element of a given name and, when params are set, whether its param
 * attribute selects it. Subclasses pass every element through it.
 */
package com.pelvonia.swing.menu;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class ParserBase {

    protected static final String MENU_NSURI = "http://www.pelvonia.com/swing/menu";
    protected static final String E_MENU_DEFINE = "MenuDefine";
    protected static final String E_TOOLBAR = "ToolBar";
    protected static final String E_MENU = "Menu";
    protected static final String E_ITEM = "Item";
    protected static final String E_SEPARATOR = "Separator";
    protected static final String A_NAME = "name";
    protected static final String A_CLASS = "class";
    protected static final String A_CAPTION = "caption";
    protected static final String A_DISPLAY_NAME = "displayName";
    protected static final String A_INIT_INDEX = "initIndex";
    protected static final String A_MNEMONIC = "mnemonic";
    protected static final String A_ACCELERATOR = "accelerator";
    protected static final String A_ICON = "icon";
    protected static final String A_SIZE = "size";
    protected static final String A_TOOLTIP = "toolTip";
    protected static final String A_PARAM = "param";
    protected static final String A_LICENSE = "license";
    protected NamedMenuProvider _provider = null;
    protected IconProvider _iconProvider;

    /**
     * Active params; null or empty turns param filtering off.
     */
    private Set _paramSet = null;

    public ParserBase(NamedMenuProvider provider, IconProvider iconProvider) {
        _provider = provider;
        _iconProvider = iconProvider;
    }

    /**
     * An element with a param attribute is kept only if one of its "|"-separated values is in the
     * set, and an element without one is always kept. With params {"pro"}, param="lite|pro"
     * matches and param="lite" does not.
     */
    protected boolean isTarget(Node node, String name) {
        if (node == null) {
            return false;
        }
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            return false;
        }
        // getNamespaceURI and getLocalName return null on nodes built by a parser that is not
        // namespace-aware, so such nodes never match.
        if (!MENU_NSURI.equals(node.getNamespaceURI()) || !name.equals(node.getLocalName())) {
            return false;
        }
        if (_paramSet == null || _paramSet.size() == 0) {
            return true;
        }

        Element el = (Element) node;
        String params = el.getAttribute(A_PARAM);
        if (params.length() == 0) {
            return true;
        }

        for (StringTokenizer tokens = new StringTokenizer(params, "|"); tokens.hasMoreTokens();) {
            String param = tokens.nextToken();
            if (_paramSet.contains(param)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The set is created on first use; adding a param twice has no further effect.
     */
    public void addParam(String param) {
        if (_paramSet == null) {
            _paramSet = new HashSet();
        }
        _paramSet.add(param);
    }

    Set getParams() {
        return _paramSet;
    }

    /**
     * Stores the given set itself, so later changes to it change the filtering.
     */
    void setParams(Set params) {
        _paramSet = params;
    }
}
