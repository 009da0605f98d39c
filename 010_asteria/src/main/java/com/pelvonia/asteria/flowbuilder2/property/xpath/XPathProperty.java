/*
 * A string property that holds a field path and is edited with XPathPropertyEditor, which the
 * static block registers under the type "xpath". setup reads optional attributes from a definition
 * element: the name of a sibling property that stores a sample XML document, the name of a
 * category property that lists local variables, which stream definition to read (input link or
 * output), and extra variable names. The getters resolve these names against the owner on each
 * call, so they reflect the owner's current state. Until setup has read the matching attribute,
 * each getter returns null.
 */
package com.pelvonia.asteria.flowbuilder2.property.xpath;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.XMLFieldDefinition;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.util.MetaData;

import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * フィールドパス指定プロパティ.
 */
public class XPathProperty extends StringProperty implements MetaData {

    /** プロパティ型 */
    public static final String PROPERTY_TYPE = "xpath";

    /** プロパティ型を取得します */
    public String getType() {
        // Returns the same key that the static block registers the editor under in EditorCache.
        return PROPERTY_TYPE;
    }

    static {
        // Runs once, when the class is initialised, so the editor is registered before any
        // instance exists and is not registered again for each instance.
        EditorCache.getInstance().registerEditor(
            PROPERTY_TYPE, XPathPropertyEditor.class);
    }

    /** 参照なし */
    private static final int SOURCE_NONE = 0;
    /** 入力定義を参照 */
    private static final int SOURCE_IN  = 1;
    /** 出力定義を参照 */
    private static final int SOURCE_OUT = 2;

    /** XMLを保持するプロパティの名前 */
    private String _saveXML = null;
    /** カテゴリ変数を保持するプロパティの名前 */
    private String _localVar = null;
    /** 参照先 */
    private int _source = SOURCE_NONE;
    /** 参照対象のリンク番号 (0 base) */
    private int _sourceIndex = 0;
    /** 追加定義変数 */
    private String[] _additionalVar = null;

    /**
     * コンストラクタ.
     * @param owner プロパティを保持するオブジェクト
     * @param name プロパティ名
     */
    public XPathProperty(PropertyHolder owner, String name) {
        super(owner, name);
    }

    /**
     * コンストラクタ.
     * @param name プロパティ名
     */
    public XPathProperty(String name) {
        super(name);
    }

    /** 定義要素から設定を読み込みます */
    public void setup(Element el) {
        // DOM getAttribute returns an empty string for a missing attribute, so each length check
        // treats absent and empty alike. Those fields keep their earlier values, which are the
        // defaults unless setup has run before.
        String attr;
        attr = el.getAttribute("sample");
        if (attr.length() > 0) {
            _saveXML = attr;
        }
        attr = el.getAttribute("localVar");
        if (attr.length() > 0) {
            _localVar = attr;
        }
        attr = el.getAttribute("source");
        if (attr.length() > 0) {
            // Splits an optional 1-based link number off the source name. For "in[2]", numText
            // goes from "2]" to "2", attr becomes "in", and _sourceIndex becomes 1. The closing
            // bracket is optional. Text that is not numeric, such as "in[x]", leaves _sourceIndex
            // unchanged.
            int index = attr.indexOf('[');
            if (index != -1) {
                String numText = attr.substring(index + 1);
                attr = attr.substring(0, index);
                index = numText.indexOf(']');
                if (index != -1) {
                    numText = numText.substring(0, index);
                }
                try {
                    _sourceIndex = Integer.parseInt(numText) - 1;
                } catch (NumberFormatException e) {
                }
            }
            // The match is case-sensitive, and any other name leaves _source unchanged. The index
            // is parsed for "out" too, but getXML reads it only for input.
            if (attr.equals("in")) {
                _source = SOURCE_IN;
            } else if (attr.equals("out")) {
                _source = SOURCE_OUT;
            }
        }
        attr = el.getAttribute("additionalVar");
        if (attr.length() > 0) {
            // Both ';' and ',' separate names, and empty tokens are dropped, so "a;;b,c" gives
            // {"a","b","c"}. Spaces are kept, so "a, b" gives " b". countTokens sizes the array
            // exactly.
            StringTokenizer tokenizer = new StringTokenizer(attr, ";,");
            _additionalVar = new String[tokenizer.countTokens()];
            int index = 0;
            while (tokenizer.hasMoreTokens()) {
                _additionalVar[index++] = tokenizer.nextToken();
            }
        }
    }

    /**
     * 現在保持されているインスタンスを取得します.
     * @return インスタンス、保持していない場合は null
     */
    public Document getSampleInstance() {
        // The sample is not held here. It is read by name from the owner and returned only when
        // that property's type is "xml", and its value is cast to Document.
        if (_saveXML == null) {
            /* 設定なし */
            return null;
        }
        Property prop = getOwner().getProperty(_saveXML);
        if ((prop != null) && prop.getType().equals("xml")) {
            return (Document)prop.getValue();
        } else {
            return null;
        }
    }

    /**
     * サンプルとなるインスタンスを保持します.
     * @param doc 保存するインスタンス、保持しない場合は null
     */
    public void setSampleInstance(Document doc) {
        if (_saveXML == null) {
            /* 設定なし */
            return;
        }
        // Does nothing when no sample property is configured or the named property is not of type
        // "xml". A PropertyException is swallowed, so the caller cannot tell whether the document
        // was stored.
        Property prop = getOwner().getProperty(_saveXML);
        if ((prop != null) && prop.getType().equals("xml")) {
            try {
                prop.setValue(doc, false);
            } catch (PropertyException e) {
            }
        }
    }

    /**
     * XMLデータ定義を取得します.
     * @return データ定義、取得できない場合は null
     */
    public XMLFieldDefinition getXML() {
        if (_source == SOURCE_NONE) {
            /* 設定なし */
            return null;
        }
        // Stream definitions are reached only through a Component's connectors, so any other owner
        // yields null.
        if (!(getOwner() instanceof Component)) {
            /* コンポーネント以外のオーナー */
            return null;
        }
        Component component = (Component)getOwner();
        if (_source == SOURCE_IN) {
            /* 入力定義を参照 */
            ComponentInputConnector inputConnector =
                (ComponentInputConnector)component.getDefaultInputConnector();
            // The index must be within the link count: "in[2]" needs at least two links on the
            // default input connector. The link's start connector is cast to
            // ComponentOutputConnector, and its stream definition describes the data arriving on
            // that link.
            if ((inputConnector == null)
             || (_sourceIndex >= inputConnector.getLinkCount())) {
                return null;
            }
            ComponentOutputConnector outputConnector =
                (ComponentOutputConnector)inputConnector
                    .getLink(_sourceIndex).getStartConnector();
            StreamDefinition streamDef = outputConnector.getStreamDefinition();
            if ((streamDef != null)
             && (streamDef.getFieldDefinition() instanceof XMLFieldDefinition)) {
                // Returns only an XML field definition. Any other format falls through to the
                // final null.
                return (XMLFieldDefinition)streamDef.getFieldDefinition();
            }
        } else if (_source == SOURCE_OUT) {
            /* 出力定義を参照 */
            ComponentOutputConnector con =
                (ComponentOutputConnector)component.getDefaultOutputConnector();
            // Output always uses the component's own default output connector, so _sourceIndex
            // plays no part here.
            if (con == null) {
                return null;
            }
            StreamDefinition streamDef = con.getStreamDefinition();
            if ((streamDef != null)
             && (streamDef.getFieldDefinition() instanceof XMLFieldDefinition)) {
                return (XMLFieldDefinition)streamDef.getFieldDefinition();
            }
        }
        return null;
    }

    /**
     * カテゴリ変数を取得します.
     * @return 変数名を保持する配列
     */
    public String[] getLocalVariables() {
        if (_localVar == null) {
            /* 未定義 */
            return null;
        }
        // Casts the owner to BaseObject and the named additional property to CategoryProperty, so
        // either cast throws if the owner is set up differently.
        BaseObject obj = (BaseObject)getOwner();
        CategoryProperty prop = (CategoryProperty)
            obj.getAdditionalProperty(_localVar);
        if (prop == null) {
            /* 未定義 */
            return null;
        }
        // Copies each row's name in row order. A category with no rows gives an empty array rather
        // than null.
        String[] ret = new String[prop.getRowCount()];
        for (int i = 0; i < prop.getRowCount(); i++) {
            CategoryItem item = prop.getItem(i);
            ret[i] = item.getName();
        }
        return ret;
    }

    /**
     * 追加定義変数を取得します.
     * @return 変数名を保持する配列
     */
    public String[] getAdditionalVariables() {
        // Returns the array field itself, so a caller that changes an element changes what later
        // calls return. It is null when setup found no additionalVar attribute.
        return _additionalVar;
    }
}
