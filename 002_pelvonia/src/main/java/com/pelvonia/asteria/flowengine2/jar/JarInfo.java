/*
 * Reads one flow-library jar and collects its component and function definitions as lists of
 * ItemInfo entries. The constructor opens the jar through FlowJarFile, records its version and
 * build number, picks the localized definition entries for the requested namespace, and hands each
 * parsed document to buildList with an XPath expression for that format. buildList turns each
 * matched element into an ItemInfo, reading category, display name and icon either from attributes
 * or from the surrounding structure. The lists are filled only during construction; the count and
 * lookup methods then read them.
 */
package com.pelvonia.asteria.flowengine2.jar;

import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XPathUtil;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.NamespaceProvider;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.jar.JarEntry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public  class JarInfo implements Serializable
{
    /**
     * Namespace of the older definition format, used with the "fb:" paths and the default for the
     * shorter constructors.
     */
    public static final String V1_NSURI = "http://www.pelvonia.com/asteria/flowbuilder";
    /**
     * Namespace of the newer definition format, used with the "x:" paths.
     */
    public static final String V2_NSURI = "http://www.pelvonia.com/asteria/flowengine/definition";

    /**
     * A fixed serial version keeps earlier serialized forms readable as long as the field layout
     * matches.
     */
    static final long serialVersionUID = 4140712351608323749L;
    

    /**
     * Each list stays null when its definition entry is absent or the namespace matches neither
     * constant; the count methods then report 0.
     */
    private ArrayList _componentList = null;
    private ArrayList _functionList  = null;
    
    private String _filename;
    private String _version;
    private String _buildnum;
    
    public JarInfo(File file) throws IOException, ProcessorException
    {
        this(file, Locale.getDefault(), V1_NSURI);
    }

    public JarInfo(File file, Locale l) throws IOException, ProcessorException
    {
        this(file, l, V1_NSURI);
    }

    public JarInfo(File file, Locale l, String nsuri) throws IOException, ProcessorException
    {
        JarEntry entry;

        _filename = file.getName(); 
        // The try-with-resources block closes the jar even when parsing throws, and every value it
        // needs is read before that.
        try(FlowJarFile jar = new FlowJarFile(file))
        {
            _version  = jar.getVersionString();
            _buildnum = jar.getBuildNumber();

            // A namespace that equals neither constant skips both branches, so only the file name,
            // version and build number are set.
            if(V1_NSURI.equals(nsuri)){  // V1 NameSpace (Flow Builder)
                if((entry = jar.getFBCEntry(l)) != null){
                    _componentList = new ArrayList();
                    buildList(jar.getDocument(entry), _componentList,  nsuri, "/fb:FlowBuilder/fb:FlowEditor/fb:PartsTab/fb:Parts");
                }
                if((entry = jar.getMFCEntry(l)) != null){
                    _functionList = new ArrayList();
                    buildList(jar.getDocument(entry), _functionList, nsuri, "/fb:FlowBuilder/fb:MapEditor/fb:FunctionTab/fb:Function");
                }
            } else if(V2_NSURI.equals(nsuri)) { // V2 NameSpace (Flow Engine)
                if((entry = jar.getXSCEntry(l)) != null){
                    _componentList = new ArrayList();
                    buildList(jar.getDocument(entry), _componentList,  nsuri, "/x:ComponentDefine/x:Component");
                }
                if((entry = jar.getXMFEntry(l)) != null){
                    _functionList = new ArrayList();
                    buildList(jar.getDocument(entry), _functionList, nsuri, "/x:FunctionDefine/x:Function");
                }
            }
        }
    }

    public String getFileName()
    {
        return _filename;
    }

    public String getVersion()
    {
        return _version;
    }

    public String getBuildNumber()
    {
        return _buildnum;
    }

    /**
     * Selects every element matching expr and appends one ItemInfo per element to list, in
     * document order. Each attribute is checked with getAttributeNode first because DOM
     * getAttribute returns an empty string, not null, for a missing attribute.
     */
    private void buildList(Document doc, ArrayList list, String nsuri, String expr) throws ProcessorException 
    {
        XPathUtil xpath = XPathUtil.newInstance();
        // The provider maps every prefix to the one namespace, so the "fb" prefix in the icon
        // lookup below resolves the same way as the main expression.
        xpath.setNamespaceProvider(new NamespaceProviderImpl(nsuri)); 
        NodeList nodes = xpath.selectNodes(doc.getDocumentElement(), expr);
        if(nodes == null) return;
        for(int i = 0; i < nodes.getLength(); i++){
            Element el = (Element)nodes.item(i);
            String name = el.getAttribute("name");
            String tooltip = el.getAttribute("toolTip");
            String cat = null;
            if(el.getAttributeNode("category") != null){  // V2-NameSpace
                cat = el.getAttribute("category");
            } else {                                      // V1-NameSpace
                // In the older format the category comes from the enclosing element's name, such
                // as the tab or group that holds the item.
                cat = ((Element)el.getParentNode()).getAttribute("name");
            }
            
            String displayName = null;
            if (el.getAttributeNode("displayName") != null) { // V2
                displayName = el.getAttribute("displayName");

            } else {  // V1

                // "名前=表示名" の形式なら分割する
                int idx = name.indexOf('=');
                if(idx != -1){
                    displayName = name.substring(idx + 1);
                    name = name.substring(0, idx);
                }
            }

            String icon = null;
            if(el.getAttributeNode("icon") != null){ // V2
                icon = el.getAttribute("icon");
            } else { // V1
                // Older definitions keep the icon in a child Property element whose name attribute
                // is "Icon", and its text becomes the icon value.
                Element elIcon = (Element)xpath.selectSingleNode(el, "fb:Property[@name='Icon']");
                if(elIcon != null){
                    icon = DOMUtil.getChildText(elIcon);
                }
            }
            ItemInfo info = new ItemInfo(cat, name, tooltip);
            info.setDisplayName(displayName);
            info.setIcon(icon);
            list.add(info);
        }
    }
    
    public int getComponentCount()
    {
        return _componentList == null ? 0 :_componentList.size();
    }

    /**
     * Returns null when no component list was built; otherwise an out-of-range index throws from
     * ArrayList.
     */
    public ItemInfo getComponentInfo(int idx)
    {
        if(_componentList == null) return null;
        return (ItemInfo)_componentList.get(idx);
    }

    public int getFunctionCount()
    {
        return _functionList == null? 0 :_functionList.size();
    }

    public ItemInfo getFunctionInfo(int idx)
    {
        if(_functionList == null) return null;
        return (ItemInfo)_functionList.get(idx);
    }

    /**
     * One component or function entry; the display name falls back to the plain name when unset.
     */
    static public class ItemInfo implements Serializable, Comparable<ItemInfo>
    {
        private String _cat;
        private String _name;
        private String _tooltip;
        private String _displayName = null;
        private String _icon = null;

        static final long serialVersionUID = 6640112070499925267L;


        public ItemInfo(String cat, String name, String tooltip)
        {
            _cat = cat;
            _name = name;
            _tooltip = tooltip;
        }

        public String getCategory()
        {
            return _cat;
        }
        
        public void setCategory(String s)
        {
            _cat = s;
        }

        public String getName()
        {
            return _name;
        }

        public String getTooltip()
        {
            return _tooltip;
        }
        
        public String getDisplayName()
        {
            return _displayName != null ? _displayName : _name;
        }

        public void setDisplayName(String s)
        {
            _displayName = s;
        }
        
        public String getIcon()
        {
            return _icon;
        }
        
        public void setIcon(String s)
        {
            _icon = s;
        }

        /**
         * Orders by category first, then by display name, so entries sort by group and then by the
         * label that is shown.
         */
        public int compareTo(ItemInfo info)
        {
            int ret = _cat.compareTo(info._cat);
            if(ret != 0) return ret;
            ret = getDisplayName().compareTo(info.getDisplayName());
            return ret;
        }
    }
    
    /**
     * Resolves every qualified name to the single namespace given at construction, discarding the
     * prefix: "fb:Parts" becomes that namespace plus "Parts", and a name with no colon keeps its
     * whole text as the local part. It always reports success.
     */
    static private class NamespaceProviderImpl implements NamespaceProvider
    {
        private String _nsuri;
        
        public NamespaceProviderImpl(String nsuri)
        {
            _nsuri = nsuri;
        }
    
        public boolean expandQName(String strQName, Name name, boolean bUseDefaultNamespace)
        {
            name.first = _nsuri;
            int nIndex = strQName.indexOf(':');
            if (nIndex == -1)
                name.second = strQName;
            else
                name.second = strQName.substring(nIndex + 1);
            return true;
        }
    }
}
