/*
 * Choice-only string property that lists the property names of the object feeding this property's
 * owner. That object is found by following the owner's default input connector upstream, past
 * objects flagged to be ignored. setup splits targetType into allowed types and ^-prefixed
 * excluded types. isTarget applies both lists to property types, to the names of the two special
 * mapper items, and to the "category" pseudo-type. getChoiceItems collects visible matching
 * properties, then the matching specials, then category rows as category.item names.
 * getDisplayName and getRealObject convert between stored names and display text, handling
 * specials first and dotted category names last.
 */
package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMapperController;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.property.editor.ChoicePropertyEditor;
import com.pelvonia.gui.property.editor.ChoicePropertyRenderer;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.provider.ChoiceItemProvider;
import com.pelvonia.gui.util.DisplayNameProvider;
import com.pelvonia.gui.util.MetaData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

/**
 * PropertyNameProperty
 *
 * <p>フローコンポーネントのプロパティー用実装クラス
 *   属性は選択肢のプロパティーの一種です。
 *
 */
public class PropertyNameProperty
    extends StringProperty
    implements ChoiceItemProvider, DisplayNameProvider, MetaData
{
    public String getType() { return PROPERTY_TYPE; }
    public static final String PROPERTY_TYPE = "propertyName";

	static
	{
        EditorCache.getInstance().registerEditor(PROPERTY_TYPE, ChoicePropertyEditor.class);
        EditorCache.getInstance().registerRenderer(PROPERTY_TYPE, ChoicePropertyRenderer.class);
	}

    public PropertyNameProperty(PropertyHolder owner, String name)
    {
        super(owner, name);
    }

    public PropertyNameProperty(String name)
    {
        super(name);
    }

    /**
     * Allowed and excluded types from setup. Null means there is no list of that kind.
     */
    private String[] _targetTypes = null;
    private String[] _ignoreTypes = null;
    public void setup(Element el)
    {
        // targetTypeなどから構成値を取得
        String s = el.getAttribute("targetType");
        // A missing or empty targetType leaves both lists null, so every type is accepted.
        if (s.length() > 0)
        {
            // ,;\tが区切り文字
            StringTokenizer st = new StringTokenizer(s, ",;\t");
            List okList = new ArrayList();
	        List ngList = new ArrayList();
            while (st.hasMoreTokens())
            {
                String name = st.nextToken();
                // A leading ^ marks an exclusion. "string;^password" gives targets {string} and
                // ignores {password}.
                if (name.startsWith("^"))
                {
                    ngList.add(name.substring(1));
                }
                else
                {
                    okList.add(name);
                }
            }
            if (okList.size() > 0)
            {
                _targetTypes = new String[okList.size()];
                okList.toArray(_targetTypes);
            }
            if (ngList.size() > 0)
            {
                _ignoreTypes = new String[ngList.size()];
                ngList.toArray(_ignoreTypes);
            }
        }
    }

    //---------------------------------------------------------
    // ChoiceItemProvider
    //---------------------------------------------------------
    public Object getAdapter(Class clazz)
    {
        if (clazz == ChoiceItemProvider.class) return this;
        return super.getAdapter(clazz);
    }

    private boolean isTarget(String type)
    {
        // With no lists at all, every type passes.
        if (_targetTypes == null && _ignoreTypes == null)
        {
            return true;
        }
        boolean bTarget = true;
        if (_targetTypes != null)
        {
            // An allow list admits only the types it names.
            bTarget = false;
            for (int i=0; i < _targetTypes.length; i++)
            {
                if (type.equals(_targetTypes[i]))
                {
                    bTarget = true;
                    break;
                }
            }
        }
        // Exclusions are checked after the allow list and take precedence: with targets {a} and
        // ignores {a}, a is rejected.
        if (bTarget && _ignoreTypes != null)
        {
	        for (int i = 0; i < _ignoreTypes.length; i++)
	        {
	            if (type.equals(_ignoreTypes[i]))
	            {
	                return false;
	            }
	        }
        }
        return bTarget;
    }

    /**
     * Extra mapper items offered besides real properties. first is the stored name and second the
     * display name.
     */
    public static final Pair[] SPECIALS = {
        new Pair(FlowMapperController.ITEM_EXECUTE_COUNT.getName(), FlowMapperController.ITEM_EXECUTE_COUNT.getDisplayName()),
        new Pair(FlowMapperController.ITEM_EXCEPTION_STRING.getName(), FlowMapperController.ITEM_EXCEPTION_STRING.getDisplayName())
    };

    private BaseObject getTargetObject()
    {
        // The owner must be a BaseObject, or this cast throws.
        BaseObject obj = (BaseObject)getOwner();

        // Follows the first link of each default input connector upstream, passing over objects
        // whose isIgnoreByGetPrevious is true. A missing connector, a connector without links, or
        // a null object ends the walk with null.
        while(obj != null)
        {
            Connector con = obj.getDefaultInputConnector();
            if (con == null || con.getLinkCount() == 0) return null;
            obj = con.getLink(0).getStartConnector().getOwnerObject();
            if (obj != null && ! obj.isIgnoreByGetPrevious()) return obj;
        }
        return null;
    }

    public Object[] getChoiceItems()
    {
        BaseObject obj = getTargetObject();
        // With no upstream object there are no choices, and null is returned.
        if (obj == null) return null;

        ArrayList list = new ArrayList();
        for (Iterator it = obj.getProperties(true); it.hasNext(); )
        {
            Property prop = (Property)it.next();
            // Hidden properties are left out, as are properties whose type isTarget rejects.
            if (! prop.isVisible() || ! isTarget(prop.getType())) continue;
            list.add(prop.getName());
        }

        // 特殊アイテム追加
        for (int i=0; i<SPECIALS.length; i++)
        {
            Pair pair = SPECIALS[i];
            // Specials are filtered by their own stored name, so they appear only if no allow list
            // is set or the allow list names them.
            if (isTarget((String)pair.first))
            {
                list.add(pair.first);
            }
        }
        // カテゴリーから抽出
        if (isTarget("category"))
        {
            for (Iterator it = obj.getAdditionalProperties(); it.hasNext(); )
            {
                Object o = it.next();
                if (o instanceof CategoryProperty)
                {
                    CategoryProperty cat = (CategoryProperty)o;
                    for (int i=0; i<cat.getRowCount(); i++)
                    {
                        CategoryItem item = cat.getItem(i);
                        String name = item.getName();
                        if (name != null)
                        {
                            list.add(cat.getName() + "." + name);
                        }
                    }
                }
            }
        }

        String[] ret = new String[list.size()];
        return (String[])list.toArray(ret);
    }

    public DisplayNameProvider getChoiceItemDisplayNameProvider()
    {
        return this;
    }
    //---------------------------------------------------------
    // ChoiceItemProvider end

    //---------------------------------------------------------
    // DisplayNameProvider
    //---------------------------------------------------------
    public boolean isChoiceOnly()
    {
        return true;
    }

    public String getDisplayName(Object obj)
    {
        // The cast requires the values to be strings.
        String s = (String)obj;
        if (s == null) return null;

        // Special items are matched first, by stored name.
        for (int i=0; i<SPECIALS.length; i++)
        {
            Pair pair = SPECIALS[i];
            if (s.equals(pair.first))
            {
                return (String)pair.second;
            }
        }

        BaseObject owner = getTargetObject();
        Property prop;
        if (owner == null) return s;
        // A dot marks a category entry: "cat.item" is shown as the category's display name, a dot,
        // and the unchanged item name. Names that resolve to nothing are shown as they are.
        int idx = s.indexOf('.');
        if (idx == -1)
        {
            prop = owner.getProperty(s);
            return prop != null ? prop.getDisplayName() : s;
        }
        else
        {
            String s1 = s.substring(0, idx);
            String s2 = s.substring(idx + 1);

            CategoryProperty cat = (CategoryProperty)owner.getAdditionalProperty(s1);
            if (cat == null) return s;
            return cat.getDisplayName() + "." + s2;
        }
    }

    public Object getRealObject(String displayName)
    {
        if (displayName == null) return null;

        // Special items are matched by their display name.
        for (int i=0; i<SPECIALS.length; i++)
        {
            Pair pair = SPECIALS[i];
            if (displayName.equals(pair.second))
            {
                return pair.first;
            }
        }

        BaseObject owner = getTargetObject();

        Property prop;
        if (owner == null) return displayName;

        int idx = displayName.indexOf('.');
        if (idx == -1)
        {
            prop = owner.getPropertyByDisplayName(displayName);
            return prop != null ? prop.getName() : displayName;
        }
        else
        {
            // A property's display name may itself contain a dot, so a direct lookup is tried
            // before splitting at the first dot into category and item.
            prop = owner.getPropertyByDisplayName(displayName);
            if (prop != null) return prop.getName();

            String s1 = displayName.substring(0, idx);
            String s2 = displayName.substring(idx + 1);

            CategoryProperty cat = (CategoryProperty)owner.getAdditionalPropertyByDisplayName(s1);
            // An unknown category display name is returned unchanged.
            if (cat == null) return displayName;
            return cat.getName() + "." + s2;
        }
    }
    //  ---------------------------------------------------------
    // DisplayNameProvider end

}
