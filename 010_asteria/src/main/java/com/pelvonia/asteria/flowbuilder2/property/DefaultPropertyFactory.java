/*
 * Turns flow definition XML into configured GUI Property objects. A Property element's type
 * attribute is looked up in a name-to-class table, or its class attribute is loaded by name, and
 * the class is instantiated reflectively through its String constructor. assignToProperty then
 * applies common attributes, choice items, the default value, the editor and the renderer, and in
 * flow mode wraps the result in a FlowProperty carrying save and diff settings. Group elements
 * build each child through getProperty again. The static block registers shared editors and
 * renderers in EditorCache and applies date and time formats from the UI profile once, when the
 * class loads.
 */
package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.flowbuilder2.constants.DefinitionConstants;
import com.pelvonia.asteria.flowbuilder2.property.editor.ConditionPropertyEditor;
import com.pelvonia.asteria.flowbuilder2.property.editor.MultilineStringPropertyEditor;
import com.pelvonia.asteria.flowbuilder2.property.xpath.XPathProperty;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.util.SaveType;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.property.BigDecimalProperty;
import com.pelvonia.gui.property.ColorProperty;
import com.pelvonia.gui.property.DateProperty;
import com.pelvonia.gui.property.DatetimeProperty;
import com.pelvonia.gui.property.DoubleProperty;
import com.pelvonia.gui.property.FileProperty;
import com.pelvonia.gui.property.IntegerProperty;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.property.TimeProperty;
import com.pelvonia.gui.property.XMLDocumentProperty;
import com.pelvonia.gui.property.editor.ChoicePropertyEditor;
import com.pelvonia.gui.property.editor.ChoicePropertyRenderer;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.editor.PlainPropertyRenderer;
import com.pelvonia.gui.property.editor.PropertyEditor;
import com.pelvonia.gui.property.editor.PropertyRenderer;
import com.pelvonia.gui.util.MetaData;
import com.pelvonia.swing.table.TextDialogCellEditor;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DefaultPropertyFactory implements PropertyFactory, DefinitionConstants {
    protected static final BuilderInfo MF = BuilderInfo.getInstance();

    /**
     * Maps a Property type name to a Property class. init fills it and addPropertyType extends it,
     * and adding a name that already exists replaces the earlier class.
     */
    private HashMap _map = new HashMap();
    /**
     * Maps a name to a ChoiceItemInfo, used to resolve ChoiceItem ref attributes; while it is
     * null, every ref lookup fails with a PropertyException.
     */
    private Map _choiceMap = null;
    /**
     * When false, assignToProperty returns the bare Property instead of a FlowProperty wrapper,
     * and the flow attributes are not read.
     */
    private boolean _bFlow;

    static {
        // EditorCache に各エディタ／レンダラを登録
        EditorCache.getInstance().registerEditor("string", new TextDialogCellEditor(false));
        // A second text editor that starts editing only on a double click, registered under its
        // own name so both behaviours stay available.
        TextDialogCellEditor textEditor = new TextDialogCellEditor(false);
        textEditor.setClickCountToStart(2);
        EditorCache.getInstance().registerEditor("string2", textEditor);

        EditorCache.getInstance().registerEditor("multiline", new MultilineStringPropertyEditor());
        EditorCache.getInstance().registerEditor("condition", new ConditionPropertyEditor());
        EditorCache.getInstance().registerRenderer("plain", new PlainPropertyRenderer());
        // Constructing throwaway instances forces these classes to load and run their static
        // initializers before the boolean editor and renderer are registered below.
        new BooleanProperty("dummy");
        new DoubleProperty("dummy");
        new BigDecimalProperty("dummy");
        EditorCache.getInstance().registerEditor("boolean", ChoicePropertyEditor.class);
        EditorCache.getInstance().registerRenderer("boolean", ChoicePropertyRenderer.class);

        // Each format is applied only when the profile defines it; otherwise the DatetimeProperty
        // defaults stay as they are.
        UserProfile profile = UIProfile.getInstance();
        String format = profile.getString("Property.defaultDatetimeFormat");
        if (format != null) {
            DatetimeProperty.setDefaultDatetimeFormat(format);
        }
        format = profile.getString("Property.defaultDateFormat");
        if (format != null) {
            DatetimeProperty.setDefaultDateFormat(format);
        }
        format = profile.getString("Property.defaultTimeFormat");
        if (format != null) {
            DatetimeProperty.setDefaultTimeFormat(format);
        }
    }

    /**
     * The shorter constructors default to no choice map and to flow mode on.
     */
    public DefaultPropertyFactory() {
        this(null, true);
    }

    public DefaultPropertyFactory(boolean bFlow) {
        this(null, bFlow);
    }

    public DefaultPropertyFactory(Map map) {
        this(map, true);
    }

    public DefaultPropertyFactory(Map map, boolean bFlow) {
        _choiceMap = map;
        _bFlow = bFlow;
        // init runs from the constructor, so a subclass override runs before that subclass's own
        // field initializers.
        init();
    }

    protected void init() {
        // default Property type 列挙
        _map.put("string", StringProperty.class);
        _map.put("int", IntegerProperty.class);
        _map.put("double", DoubleProperty.class);
        _map.put("decimal", BigDecimalProperty.class);
        _map.put("color", ColorProperty.class);
        // Both names create a ChoiceProperty; assignToProperty tells them apart by the type string
        // when it sets choice-only mode.
        _map.put("choice", ChoiceProperty.class);
        _map.put("editableChoice", ChoiceProperty.class);
        _map.put("boolean", BooleanProperty.class);
        _map.put("file", FileProperty.class);
        _map.put("group", PropertyGroup.class);
        _map.put("remoteFile", RemoteFileProperty.class);
        _map.put("subflow", SubFlowProperty.class);
        _map.put("exception", ExceptionProperty.class);
        _map.put("connection", ConnectionProperty.class);
        _map.put("logsetting", LogSettingProperty.class);
        _map.put("password", PasswordProperty.class);
        _map.put("xml", XMLDocumentProperty.class);
        _map.put("datetime", DatetimeProperty.class);
        _map.put("date", DateProperty.class);
        _map.put("time", TimeProperty.class);
        _map.put("propertyName", PropertyNameProperty.class);
        _map.put("xpath", XPathProperty.class);
        _map.put("pathResolver", PathResolverProperty.class);
        _map.put("variant", VariantProperty.class);
        _map.put("condition", ConditionProperty.class);
        _map.put("connectionType", ConnectionTypeProperty.class);
        _map.put("pluginCall", PluginCallProperty.class);
        _map.put("holiday", HolidayProperty.class);
    }

    private ChoiceItemInfo getChoiceItemInfo(String name) {
        return _choiceMap == null ? null : (ChoiceItemInfo)_choiceMap.get(name);
    }

    /**
     * Looks up the registered class for the type and delegates; an unregistered type throws
     * instead of falling back to any default class.
     */
    public Property getPropertyByType(String type, String name) throws PropertyException {
        Class clazz = (Class)_map.get(type);
        if (clazz == null) {
            throw new PropertyException(MF.getFormatString(2021, name, type));
        }
        return getPropertyByClass(clazz, name);
    }

    /**
     * Resolves the class by its fully qualified name and then follows the same constructor path as
     * registered types.
     */
    public Property getPropertyByClass(String classname, String name) throws PropertyException {
        try {
            Class clazz = Class.forName(classname);
            return getPropertyByClass(clazz, name);
        } catch (ClassNotFoundException e) {
            throw new PropertyException(MF.getFormatString(2022, name, classname));
        }
    }

    /**
     * The class must have a public constructor taking one String, the property name. Every
     * reflective failure, including an exception thrown inside that constructor, is reported as a
     * PropertyException.
     */
    public Property getPropertyByClass(Class clazz, String name) throws PropertyException {
        Class[] paramType = { String.class };
        try {
            Constructor c = clazz.getConstructor(paramType);
            Object[] param = { name };
            return (Property)c.newInstance(param);
        } catch (NoSuchMethodException e) {
            throw new PropertyException(MF.getFormatString(2022, name, clazz.getName()));
        } catch (InstantiationException e) {
            throw new PropertyException(MF.getFormatString(2022, name, clazz.getName()));
        } catch (IllegalAccessException e) {
            throw new PropertyException(MF.getFormatString(2022, name, clazz.getName()));
        } catch (InvocationTargetException e) {
            throw new PropertyException(MF.getFormatString(2022, name, clazz.getName()));
        }
    }

    /**
     * Property type のマッピングを追加する。
     *
     * @param name Property type
     * @param clazz 該当するクラスのクラスオブジェクト
     */
    public void addPropertyType(String name, Class clazz) {
        _map.put(name, clazz);
    }

    /**
     * Hook for subclasses to supply a FlowProperty subclass; assignToProperty calls it only in
     * flow mode.
     */
    protected FlowProperty createWrapper(Property prop) {
        return new FlowProperty(prop);
    }

    /**
     * Absent DOM attributes read as empty strings, so an empty type means none was given. A
     * non-empty type wins over the class attribute, and if neither is given the call throws.
     */
    public Property getProperty(Element el) throws PropertyException {
        String type = el.getAttribute("type");
        String name = el.getAttribute("name");
        Element pel = (Element)el.getParentNode();
        // Property 本体の生成
        Property prop = null;
        if (type.length() == 0) {
            // type の指定がない場合は class から読み込む
            String classname = el.getAttribute("class");
            if (classname.length() == 0) {
                throw new PropertyException(MF.getFormatString(2023, name));
            }
            prop = getPropertyByClass(classname, name);
        } else {
            prop = getPropertyByType(type, name);
        }
        // Property 設定
        return assignToProperty(el, prop, name, type);
    }

    public Property assignToProperty(Element el, Property prop, String name, String type) throws PropertyException {
        // Property 共通属性
        prop.setTooltip(el.getAttribute("toolTip"));
        // Only a non-empty displayName replaces the shown name, while toolTip is always set,
        // possibly to an empty string.
        String s = el.getAttribute("displayName");
        if (s.length() != 0) {
            prop.setDisplayName(s);
        }
        s = el.getAttribute("visible");
        // visible defaults to true when absent; any present value other than "true" in any letter
        // case hides the property.
        boolean b = true;
        if (s.length() != 0) {
            b = Boolean.valueOf(s).booleanValue();
        }
        prop.setVisible(b);

        // Property 個別属性
        if (prop instanceof PropertyGroup) {
            // Groups return from this branch, before readonly, default value, editor, renderer and
            // flow wrapping are handled, so a group itself is never wrapped in a FlowProperty,
            // even in flow mode.
            PropertyGroup group = (PropertyGroup)prop;

            // Only the exact value "expand" opens the group at first. unfold goes through
            // Boolean.valueOf, so an absent attribute means false.
            boolean bExpand = el.getAttribute("initialState").equals("expand");
            boolean bUnfold = Boolean.valueOf(el.getAttribute("unfold")).booleanValue();
            boolean bVisible = true;

            // 子の設定
            for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
                // Each child element is built recursively through getProperty, so nested groups
                // and, in flow mode, wrapped children come out just like top-level properties; all
                // other child nodes are skipped.
                if (isTarget(node, "Property")) {
                    Property child = getProperty((Element)node);
                    group.addChild(child);
                }
            }
            group.setExpand(bExpand);
            group.setUnfold(bUnfold);
            return group;
        }

        s = el.getAttribute("readonly");
        // readonly is inverted into editable: an absent attribute leaves the property editable,
        // "true" makes it read-only and any other value keeps it editable.
        b = true;
        if (s.length() != 0) {
            b = !Boolean.valueOf(s).booleanValue();
        }
        prop.setEditable(b);

        // This is the text of the element or of its Value child. It is null when the element has
        // other child elements, which lets a choice list supply the default further down.
        String defaultValue = getDefaultValue(el);
        if (prop instanceof ChoiceProperty) {
            ChoiceProperty cp = (ChoiceProperty)prop;
            ChoiceItemInfo info = null;

            // Choice items are taken, in this order, from a choiceItem attribute naming an
            // existing list, from a ChoiceItem child whose ref names an entry in the choice map,
            // or from an inline ChoiceItem child. Having none of these is an error.
            s = el.getAttribute("choiceItem");
            if (s.length() > 0) {
                // 既存の choiceItemList を利用
                info = new ChoiceItemInfo(s, getDefaultValue(el));
            } else {
                Element ci = getChoiceItemElement(el);
                if (ci == null) {
                    throw new PropertyException(MF.getFormatString(2028, name));
                }
                s = ci.getAttribute("ref");
                if (s.length() > 0) {
                    ChoiceItemInfo refItem = getChoiceItemInfo(s);
                    if (refItem == null) {
                        throw new PropertyException(MF.getFormatString(2029, name, s));
                    }
                    // A ref with child nodes builds a new ChoiceItemInfo from the referenced one
                    // plus the inline content, while a bare ref shares the referenced instance
                    // itself.
                    if (ci.hasChildNodes()) {
                        info = new ChoiceItemInfo(refItem, ci);
                    } else {
                        info = refItem;
                    }
                } else {
                    info = new ChoiceItemInfo(ci);
                }
            }
            cp.setChoiceItemInfo(info);
            // For class-based choice properties the type string matches neither name, so
            // choice-only mode stays as the property set it.
            if (type.equals("choice")) {
                cp.setChoiceOnly(true);
            } else if (type.equals("editableChoice")) {
                cp.setChoiceOnly(false);
            }
            // For example, <Property type="choice"><ChoiceItem ref="x"/></Property> has an element
            // child and so no default of its own, and its value then comes from the default of
            // choice list x.
            if (defaultValue == null) {
                defaultValue = info.getDefaultValue();
            }
        }
        if (defaultValue != null) {
            // The value is applied before MetaData setup, so that setup sees a property that
            // already holds its initial value.
            prop.setValueAsString(defaultValue);
        }
        if (prop instanceof MetaData) {
            ((MetaData)prop).setup(el);
        }

        // Editor の設定
        EditorCache ef = EditorCache.getInstance();
        // A name that getEditor does not know yields the standard editor, so identity with it
        // serves as the not-found test.
        PropertyEditor standard = ef.getStandardEditor();
        s = el.getAttribute("editor");
        if (s.length() != 0) {
            // editor protperty が指定されてる場合はそれを利用
            PropertyEditor editor = ef.getEditor(s);
            // A named editor must already be registered: unlike with editorClass, an unknown
            // editor name is not instantiated and fails.
            if (editor == standard) {
                throw new PropertyException(MF.getFormatString(2024, name, s));
            }
            prop.setEditor(editor);
        } else {
            // editor class を利用
            s = el.getAttribute("editorClass");
            if (s.length() != 0) {
                PropertyEditor editor = ef.getEditor(s);
                if (editor != standard) {
                    prop.setEditor(editor);
                } else {
                    // 動的に生成
                    try {
                        Class clazz = Class.forName(s);
                        // This needs a public no-argument constructor. MetaData editors are set up
                        // for this element and kept per property, while other editors are cached
                        // under the class name, so later properties naming the same class share
                        // one instance.
                        editor = (PropertyEditor)clazz.newInstance();
                        if (editor instanceof MetaData) {
                            ((MetaData)editor).setup(el);
                        } else {
                            ef.registerEditor(s, editor);
                        }
                        prop.setEditor(editor);
                    } catch (InstantiationException e) {
                        throw new PropertyException(MF.getFormatString(2025, name, s));
                    } catch (IllegalAccessException e) {
                        throw new PropertyException(MF.getFormatString(2025, name, s));
                    } catch (ClassCastException e) {
                        throw new PropertyException(MF.getFormatString(2025, name, s));
                    } catch (ClassNotFoundException e) {
                        throw new PropertyException(MF.getFormatString(2025, name, s));
                    }
                }
            } else {
                // 該当する標準editor を選択
                prop.setEditor(EditorCache.getInstance().getEditor(prop.getType()));
            }
        }
        // Renderer の設定
        s = el.getAttribute("renderer");
        if (s.length() != 0) {
            // renderer property が指定されてる場合はそれを利用
            PropertyRenderer renderer = ef.getRenderer(s);
            // Renderers signal not-found with null, so an unknown renderer name is ignored without
            // error and the renderer stays as constructed.
            if (renderer != null) {
                prop.setRenderer(renderer);
            }
        } else {
            // renderer class を利用
            s = el.getAttribute("rendererClass");
            if (s.length() != 0) {
                PropertyRenderer renderer = ef.getRenderer(s);
                if (renderer != null) {
                    prop.setRenderer(renderer);
                } else {
                    // 動的に生成
                    try {
                        Class clazz = Class.forName(s);
                        renderer = (PropertyRenderer)clazz.newInstance();
                        // The same caching rule as for editors: MetaData renderers are set up per
                        // element, and the rest are registered under the class name and shared.
                        if (renderer instanceof MetaData) {
                            ((MetaData)renderer).setup(el);
                        } else {
                            ef.registerRenderer(s, renderer);
                        }
                        prop.setRenderer(renderer);
                    } catch (InstantiationException e) {
                        throw new PropertyException(MF.getFormatString(2030, name, s));
                    } catch (IllegalAccessException e) {
                        throw new PropertyException(MF.getFormatString(2030, name, s));
                    } catch (ClassCastException e) {
                        throw new PropertyException(MF.getFormatString(2030, name, s));
                    } catch (ClassNotFoundException e) {
                        throw new PropertyException(MF.getFormatString(2030, name, s));
                    }
                }
            } else {
                // 該当する標準renderer を選択
                prop.setRenderer(EditorCache.getInstance().getRenderer(prop.getType()));
            }
        }

        // Flow用のプロパティ属性がない場合

        if (!_bFlow) {
            // Outside flow mode no wrapper is made, so the designer, required, diff, save and
            // other flow attributes below have no effect.
            return prop;
        }

        // Flow Attribute
        FlowProperty ret = createWrapper(prop);
        // designer-only の指定がある場合設定
        s = el.getAttribute("designer");
        // designer and required default to false when absent, while diff defaults to true, so a
        // property takes part in difference checks unless diff="false" is given.
        b = false;
        if (s.length() != 0) {
            b = Boolean.valueOf(s).booleanValue();
        }
        ret.setDesignerOnly(b);

        // required が指定されている場合設定
        s = el.getAttribute("required");
        b = false;
        if (s.length() != 0) {
            b = Boolean.valueOf(s).booleanValue();
        }
        ret.setRequired(b);

        // difftarget が指定されている場合設定
        s = el.getAttribute("diff");
        b = true;
        if (s.length() != 0) {
            b = Boolean.valueOf(s).booleanValue();
        }
        ret.setDiffTarget(b);

        // save 属性が指定されている場合設定
        int n = 0;
        // save defaults to 0, which FlowProperty.isSaveRequired treats as always save; a given
        // value is converted by SaveType.strToSaveType.
        s = el.getAttribute("save");
        if (s.length() != 0) {
            n = SaveType.strToSaveType(s);
        }
        // Next, the current value, which already includes any default applied above, is stored as
        // the snapshot that save mode 3 compares against.
        ret.setSaveType(n);

        // デフォルト値保存
        ret.setDefaultValue(ret.getValue());

        // conversionHintが指定されている場合設定
        s = el.getAttribute("conversionHint");
        // conversionHint is set only when non-empty; otherwise it stays null.
        if (s.length() != 0) {
            ret.setConversionHint(s);
        }

        // loadingDefault が指定されている場合設定
        if (el.getAttributeNode("loadingDefault") != null) { // val must not be null. ex: <frcl:LogFile loadingDefault="" />
            // getAttributeNode tells an absent attribute, which leaves loadingDefault null, apart
            // from an empty one, which stores "".
            ret.setLoadingDefault(el.getAttribute("loadingDefault"));
        }

        return ret;
    }

    /**
     * True only for an element node whose qualified name, as checked by DOMUtil.isQName, is the
     * given local name in the flow definition namespace.
     */
    protected static boolean isTarget(Node node, String name) {
        return node.getNodeType() == Node.ELEMENT_NODE
                && DOMUtil.isQName(node, "http://www.pelvonia.com/asteria/flowengine/definition", name);
    }

    /**
     * Recurses into the first Value child wherever it appears among the children. If there is no
     * Value child, it returns the first text or CDATA value when there are no child elements and
     * null when there is any other element child. Examples: <P>abc</P> gives "abc", <P>
     * <Value>x</Value></P> gives "x" with the whitespace ignored, and <P><ChoiceItem/></P> gives
     * null.
     */
    private static String getDefaultValue(Element el) {
        String def = null;
        boolean bHasElem = false;
        for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                bHasElem = true;
                if (isTarget(node, "Value")) {
                    return getDefaultValue((Element)node);
                }
            } else if ((def == null) && ((node.getNodeType() == Node.TEXT_NODE) || (node.getNodeType() == Node.CDATA_SECTION_NODE))) {
                def = node.getNodeValue();
            }
        }
        return bHasElem ? null : def;
    }

    /**
     * Returns the first ChoiceItem child in the definition namespace, or null; any later
     * ChoiceItem siblings are ignored.
     */
    private static Element getChoiceItemElement(Element el) {
        for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (isTarget(node, "ChoiceItem")) {
                return (Element)node;
            }
        }
        return null;
    }
}
