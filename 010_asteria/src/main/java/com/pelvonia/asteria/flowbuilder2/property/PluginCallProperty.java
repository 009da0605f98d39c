/*
 * Choice-only string property whose choices come from a plugin call made each time the list is
 * requested. setup reads the component attribute and the Param child elements into a name/value
 * list. getChoiceItems sends both in a PluginRequest through PluginUtil.pluginCall and collects
 * the text of each Item element under the response root. The class serves as its own
 * ChoiceItemProvider, handed out through getAdapter, and as its own DisplayNameProvider. Display
 * text and stored value are the same string.
 */
package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.plugin.PluginUtil;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.property.editor.ChoicePropertyEditor;
import com.pelvonia.gui.property.editor.ChoicePropertyRenderer;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.provider.ChoiceItemProvider;
import com.pelvonia.gui.util.DisplayNameProvider;
import com.pelvonia.gui.util.MetaData;

import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * PluginCallProperty
 *
 * <p>フローコンポーネントのプロパティー用実装クラス
 *  各コンポーネント毎にロジックを持つ場合のフック用の実装クラスです。
 *
 */
public class PluginCallProperty
    extends StringProperty
    implements ChoiceItemProvider, MetaData, DisplayNameProvider
{
    public String getType() { return PROPERTY_TYPE; }
    public static final String PROPERTY_TYPE = "pluginCall";

    /**
     * Target of the plugin call. If it is empty, getChoiceItems fills it from the owning
     * Component's object name and keeps it for later calls.
     */
    private String _componentName;

    /**
     * Parameters sent with every plugin call, filled by setup.
     */
    private VariableList _paramList = new VariableList();

    static
    {
        EditorCache.getInstance().registerEditor(PROPERTY_TYPE, ChoicePropertyEditor.class);
        EditorCache.getInstance().registerRenderer(PROPERTY_TYPE, ChoicePropertyRenderer.class);
    }

    public PluginCallProperty(PropertyHolder owner, String name)
    {
        super(owner, name);
    }

    public PluginCallProperty(String name)
    {
        super(name);
    }

    public void setup(Element el)
    {
        _componentName = el.getAttribute("component");

        // Only direct child elements whose local name is Param are read. Text nodes and other
        // elements are skipped.
        for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Element.ELEMENT_NODE
                    && "Param".equals(node.getLocalName()))
            {
                Element elParam = (Element) node;
                String name = elParam.getAttribute("name");
                String value = DOMUtil.getChildText(elParam);
                _paramList.putValue(name, new Value(value));
            }
        }
    }

    //---------------------------------------------------------
    // ChoiceItemProvider
    //---------------------------------------------------------
    public Object getAdapter(Class clazz)
    {
        // Returns this object when asked for ChoiceItemProvider, so the choice editor gets the
        // plugin-backed list. Other adapter types fall through to the superclass.
        if (clazz == ChoiceItemProvider.class) return this;
        return super.getAdapter(clazz);
    }

    public Object[] getChoiceItems()
    {
        // Once the name has been filled from the owner, it is no longer empty, so later calls
        // reuse it without looking at the owner again.
        if (_componentName == null || _componentName.length() == 0)
        {
            // With no name and no Component owner there is nothing to call, so the result is null.
            if (! (getOwner() instanceof Component)) return null;
            _componentName = ((Component)getOwner()).getObjectName();
        }

        PluginRequest request = new PluginRequest(_componentName);
        request.setParams(_paramList);
        PluginResponse response;
        try
        {
            response = PluginUtil.pluginCall(request);

            ArrayList list = new ArrayList();
            // Only direct Item children of the response root become choices, in document order.
            // For example, a root holding Item "A" then Item "B" gives {"A","B"}.
            for (Node node = response.getDocument().getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling())
            {
                if (node.getNodeType() == Element.ELEMENT_NODE
                        && "Item".equals(node.getLocalName()))
                {
                    Element elItem = (Element) node;
                    list.add(DOMUtil.getChildText(elItem));
                }
            }
            String[] ret = new String[list.size()];
            return (String[])list.toArray(ret);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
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
        // Items are plain strings, so the display text is the item's own toString.
        return obj == null ? null : obj.toString();
    }

    public Object getRealObject(String displayName)
    {
        // Inverse of getDisplayName: the shown text is itself the stored value.
        return displayName;
    }
//  ---------------------------------------------------------
// DisplayNameProvider end
}
