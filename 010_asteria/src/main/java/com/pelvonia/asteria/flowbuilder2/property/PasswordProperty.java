/*
 * Defines a string property that holds its value in plain form but reads it from XML and writes it
 * to XML through Encrypt, using a keyword that setup may read from the definition element. assign
 * takes the element text and passes it to setEncryptValue, which decrypts it and stores it.
 * assignTo writes the name attribute and the text from getEncryptValue. The static block links the
 * password type to its own editor and renderer in EditorCache. doGetDifference reports only a
 * fixed mask for both sides.
 */
package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.asteria.util.Encrypt;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.diff.Difference;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.editor.PasswordPropertyEditor;
import com.pelvonia.gui.property.editor.PasswordPropertyRenderer;
import com.pelvonia.gui.util.MetaData;

import org.w3c.dom.Element;

/**
 * PasswordProperty
 *
 * <p>フローコンポーネントのプロパティー用実装クラス
 * このクラスは文字列のプロパティーの一種でエディターが異なります。
 *
 */
public class PasswordProperty
    extends StringProperty
    implements MetaData
{
    public String getType() { return PROPERTY_TYPE; }
    public static final String PROPERTY_TYPE = "password";

    // 追加属性
    private static final String A_KEY = "keyword";

    // 暗号化のキーワード
    private String _key = "";

    /**
     * Runs once, when the class is loaded, and registers the editor and renderer under
     * PROPERTY_TYPE.
     */
    static
    {
        EditorCache.getInstance().registerEditor(PROPERTY_TYPE, PasswordPropertyEditor.class);
        EditorCache.getInstance().registerRenderer(PROPERTY_TYPE, PasswordPropertyRenderer.class);
    }

    public PasswordProperty(PropertyHolder owner, String name)
    {
        super(owner, name);
    }

    public PasswordProperty(String name)
    {
        super(name);
    }

    public void setup(Element el)
    {
        // The key is replaced only when the keyword attribute exists. Without it, _key keeps its
        // initial value.
        if (el.getAttributeNode(A_KEY) != null)
        {
            _key = el.getAttribute(A_KEY);
        }
    }

    public void assign(Element elParam)
    {
        String v = DOMUtil.getChildText(elParam);
        // The element text is treated as encrypted and is decrypted before it is stored.
        setEncryptValue(v);
    }

    public void assignTo(Element elParam)
    {
        elParam.setAttribute("name", getName());

        String value = getEncryptValue();
        // A null value writes only the name attribute and adds no text node.
        if (value != null)
        {
            elParam.appendChild(elParam.getOwnerDocument().createTextNode(value));
        }
    }

    /**
     * 暗号化された値を取得します。
     * @return 暗号化された値
     */
    public String getEncryptValue()
    {
        String strValue = getValueAsString();
        if (strValue != null)
        {
            try
            {
                // If encryption throws, the exception is ignored and the value read from
                // getValueAsString is returned.
                strValue = Encrypt.encryptText(strValue, _key);
            }
            catch(Exception e) {}
        }

        return strValue;
    }

    /**
     * 暗号化された値を設定します。
     * @param value 暗号化された値
     */
    public void setEncryptValue(String value)
    {
        if (value != null)
        {
            try
            {
                // If decryption throws, the exception is ignored and the text is passed on as it
                // was read.
                value = Encrypt.decryptText(value, _key);
            }
            catch(Exception e) {}

            try
            {
                // Any PropertyException from the setter is ignored.
                setValueAsString(value, false);
            }
            catch(PropertyException e) {}
        }
    }

    protected Difference doGetDifference(Property prop)
    {
        Difference ret = new Difference(this, getDisplayName(), 3);
        // Both values are masked whatever prop holds, so the argument is never read.
        ret.setOldValue("********");
        ret.setNewValue("********");
        return ret;
    }
}
