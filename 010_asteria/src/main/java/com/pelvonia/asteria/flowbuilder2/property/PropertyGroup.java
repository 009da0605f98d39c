/*
 * Property group that reads and writes its children as nested XML elements with the same qualified
 * name as the group's own element, and exposes them as mapping items. assign walks the child
 * elements. For names it does not yet hold, it creates properties, either from a type attribute or
 * as unknown string wrappers. For names it already holds, it either sets a macro or lets the
 * existing child read the element. assignTo writes one element per child through
 * BaseUtil.assignToProperty and records the unfold flag. getChildMappingType merges the children's
 * mapping codes, going down into nested groups.
 */
package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.asteria.flowbuilder2.base.BaseUtil;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingHolder;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingIcons;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItem;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.StringProperty;

import javax.swing.Icon;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * PropertyGroup
 *
 * <p>フローコンポーネントのプロパティー用実装クラス
 *  プロパティーをグループ化する為、プロパティーのグループ属性を持ちます。
 */
public class PropertyGroup
    extends com.pelvonia.gui.property.PropertyGroup
    implements MappingItem, MappingHolder
{
    /**
     * Written as unfold="true" by assignTo, and returned by isIgnoreSerialize.
     */
    private boolean _bUnfold = false;

    public PropertyGroup(PropertyHolder owner, String name)
    {
        super(owner, name);
    }

    public PropertyGroup(String name)
    {
        super(name);
    }

    public boolean isUnfold()
    {
        return _bUnfold;
    }

    public void setUnfold(boolean bUnfold)
    {
        _bUnfold = bUnfold;
    }

    public String getId()
    {
        return getName();
    }

    public int getMappingType()
    {
        // A group has no mapping direction of its own (0). getChildMappingType gives the combined
        // direction of its children.
        return 0;
    }

    protected FlowProperty createUnknownPropertyWrapper(Property prop)
    {
        // Overridable hook that assign uses to wrap children that have no definition.
        return new FlowProperty(prop);
    }

    public void assign(Element el)
    {
        for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling())
        {
            // Children count only when they have this element's namespace and local name, so the
            // same element name is used at every nesting level.
            if (node.getNodeType() == Node.ELEMENT_NODE && DOMUtil.isQName(node, el.getNamespaceURI(), el.getLocalName()))
            {
                Element childEl = (Element) node;
                String name = childEl.getAttribute("name");

                // プロパティーの場合
                Property childProp = getChild(name);
                // A name that is not yet a child is created here. The type attribute is tried
                // first. If that gives nothing and the element has content, an unknown
                // FlowProperty is made. An empty element with no type is dropped.
                if (childProp == null)
                {
                    // typeから動的プロパティーを作成
                    if (childEl.getAttributeNode("type") != null)
                    {
                        childProp = TypeSerializeProperty.createProperty(name, childEl.getAttribute("type"));
                    }
                    // FlowProperty
	                if (childProp == null && childEl.hasChildNodes())
	                {
	                    FlowProperty fp = createUnknownPropertyWrapper(new StringProperty(name));
	                    fp.setUnknown(true);
	                    // Marked designer-only when the element's namespace equals the fixed
	                    // namespace URI given here.
	                    fp.setDesignerOnly("http://www.pelvonia.com/asteria/flowbuilder".equals(childEl.getNamespaceURI()));
	                    childProp = fp;
			        }
		            if (childProp != null)
		            {
			            addChild(childProp);
		            }
                }
                else
                {
                    // 既にプロパティーが存在している場合
                    boolean bMacro = Boolean.valueOf(childEl.getAttribute("macro")).booleanValue();
                    // macro="true" stores the element text as a macro instead of assigning it. The
                    // cast requires the existing child to be a FlowProperty.
                    if (bMacro)
                    {
                        ((FlowProperty)childProp).setMacro(DOMUtil.getChildText(childEl));
                    }
                    else
                    {
                        // Otherwise the existing child parses the element itself. A nested group
                        // repeats this walk on its own children.
                        childProp.assign(childEl);
                    }
                }
            }
        }
    }

    public void assignTo(Element el)
    {
        el.setAttribute("name", getName());

        for (int i = 0; i < getChildCount(); i++)
        {
            Property child = getChild(i);
            // Each child gets a new element with this element's namespace and node name, matching
            // what assign looks for. It is appended only when assignToProperty returns true.
            Element elChild = el.getOwnerDocument().createElementNS(el.getNamespaceURI(), el.getNodeName());
            if (BaseUtil.assignToProperty(child, elChild))
            {
                el.appendChild(elChild);
            }
	    }

        // unfold is written only when true, so a missing attribute means false.
        if (_bUnfold)
        {
            el.setAttribute("unfold", Boolean.TRUE.toString());
        }
    }

    public int getMappingItemCount()
    {
        return getChildCount();
    }

    public MappingItem getMappingItem(int idx)
    {
        // The cast requires every child to implement MappingItem.
        return (MappingItem) getChild(idx);
    }

    // 1: 入力, 2: 出力, 3: 入出力, 0: なし
    public int getChildMappingType()
    {
        boolean bIn = false;
        boolean bOut = false;
        // Codes follow the comment above, and 3 counts as both input and output. Children of types
        // 1 and 2 set bIn and bOut, giving 3. A nested group adds its combined code, not its own
        // 0.
        for (int i=0; i < getMappingItemCount(); i++)
        {
            MappingItem mi = getMappingItem(i);
            int n = mi.getMappingType();
            if (mi instanceof PropertyGroup)
            {
                n = ((PropertyGroup)mi).getChildMappingType();
            }
            if (n == 3 || n == 1)
            {
                bIn = true;
            }
            if (n == 3 || n == 2)
            {
                bOut = true;
            }
        }
        // No children, or only children with code 0, gives 0.
        if (bIn)
        {
            if (bOut)
            {
                return 3;
            }
            else
            {
                return 1;
            }
        }
        else
        {
            if (bOut)
            {
                return 2;
            }
            else
            {
                return 0;
            }
        }
    }

    public boolean isIgnoreSerialize()
    {
        // Serialization skipping follows the unfold flag.
        return isUnfold();
    }

    public Icon getIcon()
    {
        return MappingIcons.ICON_PROPERTY;
    }
}
