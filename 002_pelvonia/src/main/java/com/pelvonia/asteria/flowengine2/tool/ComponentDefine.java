/*
 * Builds an XML definition document from a component instance, or loads one from a file or URL
 * through DefineBase. The built document has a ComponentDefine root with xsc sections, which
 * describe the component entry with its class, connectors and designer properties, and fbc
 * sections, which describe a flow builder parts entry with its properties. Both kinds of section
 * are generated from the same property list, but each has its own element names and type names.
 * getXSC and getFBC pick a section by locale through DefineBase.getElement. main and execute
 * instantiate a component class by name and write its definition to a file.
 */
package com.pelvonia.asteria.flowengine2.tool;

import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentExit;
import com.pelvonia.asteria.flowengine2.flow.IndependentComponent;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.condition.ConditionProperty;
import com.pelvonia.asteria.flowlibrary2.mapper.MappingProperty;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.FixedLengthCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.PasswordProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.SubFlowProperty;
import com.pelvonia.asteria.flowlibrary2.property.ValueProperty;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.value.Value;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

/**
 * コンポーネントの定義情報を生成/読み込む
 *
 */
public class ComponentDefine extends DefineBase {
    public static final String E_COMPONENT_DEFINE = "ComponentDefine";
    public static final String E_XSC = "xsc";
    public static final String E_FBC = "fbc";
    public static final String E_PARTSTAB = "PartsTab";
    public static final String E_PARTS = "Parts";

    private static final String E_COMPONENT = "Component";
    private static final String E_CATEGORY = "Category";

    private static final String A_USER_DEFINABLE = "userDefinable";
    private static final String A_CATEGORY = "category";
    private static final String A_MAPPING = "mapping";
    private static final String A_PROPERTY = "property";
    private static final String A_ELEMENT = "element";
    private static final String A_USE_SYSTEM_FLOW = "useSystemFlow";

    private static final String V_PASSWORD = "password";
    private static final String V_SUBFLOW = "subflow";
    private static final String V_CONNECTION = "connection";
    private static final String V_FIELDS = "fields";
    private static final String V_HEADERS = "Headers";
    private static final String V_HEADER = "Header";
    private static final String V_NAME = "Name";
    private static final String V_TYPE = "Type";
    private static final String V_DEFAULT = "Default";
    private static final String V_BRANCH_COUNT = "BranchCount";
    private static final String V_PATH_RESOLVER = "pathResolver";
    private static final String V_FILE_PATH = "FilePath";

    private static final String V_ACCEPT_INPUT_COUNT = "AcceptInputCount";
    private static final String V_ACCEPT_INPUT_STREAM_FORMAT = "AcceptInputStreamFormat";
    private static final String V_ACCEPT_OUTPUT_COUNT = "AcceptOutputCount";
    private static final String V_ACCEPT_OUTPUT_STREAM_FORMAT = "AcceptOutputStreamFormat";

    /**
     * Newline-separated value types for a simple field list's Type column; the xsc section splits
     * them into choice items, and the fbc section uses the whole string as its hints attribute.
     */
    private static final String V_SIMPLE_CATEGORY_HINTS = "Boolean\nInteger\nDecimal\nDouble\nString\nBinary\nDateTime";

    public ComponentDefine(File file) throws IOException, ProcessorException {
        super(file);
    }

    public ComponentDefine(String url) throws IOException, ProcessorException {
        super(url);
    }

    public ComponentDefine(Component c) {
        this(c, null);
    }

    /**
     * Writes all xsc sections before all fbc sections. The unlabelled section of each kind comes
     * first, then one copy per entry of langs in order, marked only by its lang attribute;
     * createXSC and createFBC take no language, so the copies have the same content. For example,
     * langs {"ja"} gives xsc, xsc lang=ja, fbc, fbc lang=ja. A null or empty langs gives just the
     * two unlabelled sections.
     */
    public ComponentDefine(Component c, String[] langs) {
        Element root = _doc.createElement(E_COMPONENT_DEFINE);
        _doc.appendChild(root);

        Element xsc = _doc.createElement("xsc");
        createXSC(c, xsc);
        root.appendChild(xsc);

        if (langs != null) {
            for (int i = 0; i < langs.length; ++i) {
                xsc = _doc.createElement(E_XSC);
                xsc.setAttribute("lang", langs[i]);
                createXSC(c, xsc);
                root.appendChild(xsc);
            }
        }

        Element fbc = _doc.createElement("fbc");
        createFBC(c, fbc);
        root.appendChild(fbc);

        if (langs != null) {
            for (int i = 0; i < langs.length; ++i) {
                fbc = _doc.createElement(E_FBC);
                fbc.setAttribute("lang", langs[i]);
                createFBC(c, fbc);
                root.appendChild(fbc);
            }
        }
    }

    public Element getXSC(String locale) {
        return getElement(E_XSC, locale);
    }

    public Element getFBC(String locale) {
        return getElement(E_FBC, locale);
    }

    /**
     * Children come in this order: Class, then the Input and Output connectors, then the Property,
     * Category and listener elements; mergeDesignerDefines runs last on the finished element.
     */
    private void createXSC(Component c, Element xsc) {
        Element component = _doc.createElement(E_COMPONENT);
        component.setAttribute("name", c.getComponentName());
        // the designer's icon, a placeholder that ScanDefine puts in the component jar's icons folder
        component.setAttribute("icon", getShortName(c) + ".png");
        // The engine skips an entry whose required license is not in force.
        if (c.getLicenseStr() != null) component.setAttribute("requiredLicense", c.getLicenseStr());
        xsc.appendChild(component);

        Element clazz = _doc.createElement("Class");
        // The runtime class of c is written, so a subclass instance records the subclass name.
        DOMUtil.setChildText(clazz, c.getClass().getName());
        component.appendChild(clazz);

        createConnectors(c, component);
        createProperties(c, component);
        mergeDesignerDefines(component);
    }

    /**
     * The designer's Property elements, from the same properties as the fbc section: a type its
     * property factory knows, the default value as text, a choice's items as ChoiceItem/Include;
     * a category property (a field list) as a Category. With them the designer plugins that the
     * properties tell: a connection's ConnectionAdapter, the DnDHandler of a file or connection.
     * The engine skips these elements.
     */
    private void createProperties(Component c, Element component) {
        // Name of the first ConnectionProperty met; it drives the double-click listener and, when
        // there is no file path resolver, the drop handler.
        String connection = null;
        for (int i = 0; i < c.getPropertyCount(); ++i) {
            Property prop = c.getProperty(i);
            // ExecuteCount and ExceptionString are left out here, as they are in the fbc section.
            if (isIgnoreProperty(prop)) continue;
            // A field list becomes a Category element instead of a Property, so none of the type
            // handling below applies to it.
            if (prop instanceof CategoryProperty) {
                component.appendChild(createCategory((CategoryProperty) prop));
                continue;
            }
            Element el = _doc.createElement("Property");
            el.setAttribute("name", prop.getName());
            // mapping=false is written only for a property that is not mappable, and required=true
            // only for a required one; the other cases write no attribute.
            if (!prop.isMapable()) el.setAttribute(A_MAPPING, Boolean.FALSE.toString());
            if (prop.isRequired()) el.setAttribute("required", Boolean.TRUE.toString());
            // The element is appended before its type is known; the branches below only add
            // attributes or children, and the type attribute is set after them.
            component.appendChild(el);

            String type = "string";
            // Branches are tried in order and the first matching class wins, so a property that is
            // an instance of two listed classes takes the earlier one's type. A property of no
            // listed class keeps "string" and gets no text.
            if (prop instanceof EnumProperty) {
                type = "choice";
                el.appendChild(choiceItem(((EnumProperty) prop).getEnumList(), prop.toString()));
            } else if (prop instanceof ConnectionProperty) {
                type = V_CONNECTION;
                el.setAttribute(V_CONNECTION, ((ConnectionProperty) prop).getConnectionType());
            } else if (prop instanceof ExceptionProperty) {
                type = "exception";
            } else if (prop instanceof SubFlowProperty) {
                type = V_SUBFLOW;
            } else if (prop instanceof PasswordProperty) {
                type = V_PASSWORD;
                el.setAttribute("keyword", ((PasswordProperty) prop).getKey());
            } else if (prop instanceof MappingProperty) {
                type = "mapping";
            } else if (prop instanceof PathResolverProperty) {
                // the designer's choice of home (its default the Include marked so); it resolves FilePath
                type = V_PATH_RESOLVER;
                // The three resolver choices, always in this order, with the property's current
                // text marked as the default.
                el.appendChild(choiceItem(Arrays.asList(PathResolverProperty.STR_RELATIVE, PathResolverProperty.STR_PROJECT_OWNER,
                        PathResolverProperty.STR_EXECUTE_USER), prop.toString()));
                // target is written only when the component also has a FilePath property.
                if (c.getProperty(V_FILE_PATH) != null) el.setAttribute("target", V_FILE_PATH);
            } else if (prop instanceof ValueProperty) {
                // The special cases after this can replace designerType's result; LoopProcess and
                // PassStream are renamed only when that result is boolean.
                type = designerType(((ValueProperty) prop).getValueType());
                // A null value writes no default text.
                if (!prop.isNull()) DOMUtil.setChildText(el, prop.toString());
                // the designer's types of the same value
                if (prop instanceof ConditionProperty) type = "condition";
                else if (type.equals("boolean") && prop.getName().equals("LoopProcess")) type = "loopProcess";
                else if (type.equals("boolean") && prop.getName().equals("PassStream")) type = "streamPassThrough";
                else if (prop.getName().equals(V_FILE_PATH) && hasPathResolver(c)) type = "remoteFile";
            }
            el.setAttribute("type", type);
            // Chosen by the property's name, not its class, so any component with a BranchCount
            // property gets this listener.
            if (prop.getName().equals(V_BRANCH_COUNT)) {
                // the designer adds or removes the numbered exits ("2", "3", ...) as the count changes
                Element listener = _doc.createElement("PropertyListener");
                listener.setAttribute("class", "com.pelvonia.asteria.flowlibrary2.component.branch.BranchCountPropertyListener");
                listener.setAttribute("target", V_BRANCH_COUNT);
                component.appendChild(listener);
            }
            // Only the first connection property is remembered; later ones still get Property
            // elements but no listener or drop handler.
            if (prop instanceof ConnectionProperty && connection == null) connection = prop.getName();
        }
        // a double click sets the connection (the first connection property); a file or connection dropped on the component sets it
        if (connection != null) {
            Element listener = _doc.createElement("Listener");
            listener.setAttribute("class", "com.pelvonia.asteria.flowbuilder2.plugincall.connection.ConnectionAdapter");
            // connectionname is written only when the property has another name than Connection;
            // for example, a property named Target gives connectionname=Target.
            if (!connection.equals("Connection")) listener.setAttribute("connectionname", connection);
            component.appendChild(listener);
        }
        // A component with both a path resolver and a FilePath property gets a file drop handler
        // instead of a connection one, so at most one DnDHandler is added.
        if (hasPathResolver(c) && c.getProperty(V_FILE_PATH) != null) {
            component.appendChild(dndHandler("file", V_FILE_PATH));
        } else if (connection != null) {
            component.appendChild(dndHandler(((ConnectionProperty) c.getProperty(connection)).getConnectionType(), connection));
        }
    }

    /**
     * The designer's field list (its CategoryProperty): rows named by their Name, a column per
     * attribute of the Row that the engine's class reads (a SimpleCategoryProperty's Type and
     * Default, Default the value a macro may stand for; a FixedLengthCategoryProperty's field type
     * and positions). A data file adds the columns of other classes.
     */
    private Element createCategory(CategoryProperty cp) {
        // Rows of both kinds are keyed by a string Name column, but only a simple field list names
        // Default as its value column. A CategoryProperty of neither subclass gets the Name column
        // alone.
        Element el = _doc.createElement(E_CATEGORY);
        el.setAttribute("name", cp.getName());
        el.setAttribute("key", V_NAME);
        el.appendChild(column(V_NAME, "string"));
        if (cp instanceof SimpleCategoryProperty) {
            el.setAttribute("value", V_DEFAULT);
            el.appendChild(choice(V_TYPE, V_SIMPLE_CATEGORY_HINTS.split("\n")));
            el.appendChild(column(V_DEFAULT, "string"));
        } else if (cp instanceof FixedLengthCategoryProperty) {
            // Each type's toString becomes one choice item, in this order.
            FieldType[] types = { FieldType.STRING, FieldType.BOOLEAN, FieldType.INTEGER, FieldType.DOUBLE, FieldType.DECIMAL,
                    FieldType.DATETIME, FieldType.BINARY, FieldType.ZONED_DECIMAL, FieldType.PACKED_DECIMAL };
            String[] names = new String[types.length];
            for (int i = 0; i < types.length; ++i) names[i] = types[i].toString();
            el.appendChild(choice(V_TYPE, names));
            // The fixed-length position columns all take integers.
            for (String name : new String[] { "StartPosition", "Length", "FractionLength" }) el.appendChild(column(name, "int"));
        }
        return el;
    }

    private Element column(String name, String type) {
        Element el = _doc.createElement("Property");
        el.setAttribute("name", name);
        el.setAttribute("type", type);
        return el;
    }

    /** A column of the value types, String first chosen */
    private Element choice(String name, String[] items) {
        Element el = column(name, "choice");
        el.appendChild(choiceItem(Arrays.asList(items), FieldType.STRING.toString()));
        return el;
    }

    /** The choice's items as ChoiceItem/Include, the chosen one marked as the default. */
    private Element choiceItem(Iterable<String> items, String chosen) {
        Element list = _doc.createElement("ChoiceItem");
        for (String item : items) {
            Element include = _doc.createElement("Include");
            include.setAttribute("name", item);
            // Matching uses exact string equality. If no item equals chosen, for example because
            // the current value is null or not in the list, no item is marked; if several items
            // equal it, all of them are marked.
            if (item.equals(chosen)) include.setAttribute("default", Boolean.TRUE.toString());
            list.appendChild(include);
        }
        return list;
    }

    private Element dndHandler(String accept, String property) {
        // accept tells the designer what may be dropped, "file" or a connection type, and property
        // names the property that the drop fills.
        Element el = _doc.createElement("DnDHandler");
        el.setAttribute("class", "com.pelvonia.asteria.flowbuilder2.dnd.DefaultDnDHandler");
        el.setAttribute("accept", accept);
        el.setAttribute(A_PROPERTY, property);
        return el;
    }

    /**
     * Checks every property by class, including the ones isIgnoreProperty drops; gives false for a
     * component without properties.
     */
    private static boolean hasPathResolver(Component c) {
        for (int i = 0; i < c.getPropertyCount(); ++i) {
            if (c.getProperty(i) instanceof PathResolverProperty) return true;
        }
        return false;
    }

    /**
     * The designer's connectors, from the component's own entrance and exits: one Input (none for
     * a start component) and one Output per state (none for an end component). A component
     * without links (IndependentComponent) has neither. The engine skips these elements.
     */
    private void createConnectors(Component c, Element component) {
        // An IndependentComponent returns before any Input or Output is written, even if it also
        // reports itself as a start or end component.
        if (c instanceof IndependentComponent) {
            component.setAttribute("type", "independence");
            return;
        }
        // A start component gets type=start and no Input. An end component that is not a start
        // gets type=end and an Input, and either kind of end component gets no Output. So a
        // component that is both start and end gets type=start and no connectors at all.
        if (c.isStartComponent()) {
            component.setAttribute("type", "start");
        } else {
            if (c.isEndComponent()) component.setAttribute("type", "end");
            InputConnector in = c.getComponentEntrance().getDefaultConnector();
            Element input = _doc.createElement("Input");
            // count is the entrance's accepted link count as decimal text.
            input.setAttribute("accept", acceptText(in.getAcceptType()));
            input.setAttribute("count", Integer.toString(in.getAcceptLinkCount()));
            component.appendChild(input);
        }
        if (c.isEndComponent()) return;
        String[] states = c.getStateArray();
        // Outputs follow the order of getStateArray; a state without an exit is skipped.
        for (int i = 0; i < states.length; ++i) {
            ComponentExit exit = c.getComponentExit(states[i]);
            if (exit == null) continue;
            Element output = _doc.createElement("Output");
            // the default exit below the component, the other states (branches) at its right
            if (!"default".equals(states[i])) {
                output.setAttribute("state", states[i]);
                output.setAttribute("location", "right");
            }
            output.setAttribute("accept", acceptText(exit.getDefaultConnector().getAcceptType()));
            // a loop start's exit (the designer offers it to a LoopEnd's LoopStart)
            if (c.loopPossibility() && "default".equals(states[i])) output.setAttribute("loop", Boolean.TRUE.toString());
            component.appendChild(output);
        }
    }

    private static String acceptText(int type) {
        // Stream type lists use '|' as separator and the definition uses ';'; createFBC applies
        // the same conversion inline to its stream format properties.
        return StreamType.toString(type).replace('|', ';');
    }

    private void createFBC(Component c, Element fbc) {
        // fbc itself is created without a namespace, and this attribute only declares the default
        // namespace in the written text; the children are put in that namespace through
        // createElementNS.
        fbc.setAttribute("xmlns", "http://www.pelvonia.com/asteria/flowbuilder");

        Element partsTab = _doc.createElementNS("http://www.pelvonia.com/asteria/flowbuilder", E_PARTSTAB);
        partsTab.setAttribute("name", "");
        fbc.appendChild(partsTab);

        Element parts = _doc.createElementNS("http://www.pelvonia.com/asteria/flowbuilder", E_PARTS);
        parts.setAttribute("name", c.getComponentName());
        parts.setAttribute("toolTip", "");
        // The palette entry is always user-definable, and its tab name and tool tips are empty.
        parts.setAttribute(A_USER_DEFINABLE, Boolean.TRUE.toString());
        partsTab.appendChild(parts);

        Element icon = _doc.createElementNS("http://www.pelvonia.com/asteria/flowbuilder", "Property");
        icon.setAttribute("name", "Icon");
        // Same icon file name as the xsc Component's icon attribute.
        DOMUtil.setChildText(icon, getShortName(c) + ".png");
        parts.appendChild(icon);

        for (int i = 0; i < c.getPropertyCount(); ++i) {
            Property prop = c.getProperty(i);
            if (isIgnoreProperty(prop)) continue;

            // A field list becomes a Category plus sibling Property elements, not child elements,
            // tied to it through the category attribute. Name is always added, and Type and
            // Default only for a SimpleCategoryProperty. Unlike the xsc section, a
            // FixedLengthCategoryProperty gets no type or position columns here.
            if (prop instanceof CategoryProperty) {
                CategoryProperty cp = (CategoryProperty) prop;

                Element elCat = _doc.createElementNS("http://www.pelvonia.com/asteria/flowbuilder", E_CATEGORY);
                elCat.setAttribute("name", cp.getName());
                elCat.setAttribute("type", V_FIELDS);
                elCat.setAttribute(A_PROPERTY, V_HEADERS);
                elCat.setAttribute(A_ELEMENT, V_HEADER);
                parts.appendChild(elCat);

                Element elNameProp = _doc.createElementNS("http://www.pelvonia.com/asteria/flowbuilder", "Property");
                elNameProp.setAttribute("name", V_NAME);
                elNameProp.setAttribute(A_CATEGORY, cp.getName());
                elNameProp.setAttribute("type", "string");
                elNameProp.setAttribute("toolTip", "");
                parts.appendChild(elNameProp);

                if (cp instanceof SimpleCategoryProperty) {
                    Element elProp = _doc.createElementNS("http://www.pelvonia.com/asteria/flowbuilder", "Property");
                    elProp.setAttribute("name", V_TYPE);
                    elProp.setAttribute(A_CATEGORY, cp.getName());
                    elProp.setAttribute("type", "choice");
                    elProp.setAttribute("hints", V_SIMPLE_CATEGORY_HINTS);
                    elProp.setAttribute("toolTip", "");
                    parts.appendChild(elProp);

                    elProp = _doc.createElementNS("http://www.pelvonia.com/asteria/flowbuilder", "Property");
                    elProp.setAttribute("name", V_DEFAULT);
                    elProp.setAttribute(A_CATEGORY, cp.getName());
                    elProp.setAttribute("type", "string");
                    elProp.setAttribute("toolTip", "");
                    parts.appendChild(elProp);
                }
            } else {
                Element elProp = _doc.createElementNS("http://www.pelvonia.com/asteria/flowbuilder", "Property");
                elProp.setAttribute("name", prop.getName());
                // Ordinary properties are grouped under the Component category, and a required
                // property is marked with must_have_value instead of required.
                elProp.setAttribute(A_CATEGORY, E_COMPONENT);
                if (!prop.isMapable()) {
                    elProp.setAttribute(A_MAPPING, Boolean.FALSE.toString());
                }
                if (prop.isRequired()) {
                    elProp.setAttribute("must_have_value", Boolean.TRUE.toString());
                }
                elProp.setAttribute("toolTip", "");
                parts.appendChild(elProp);

                if (prop instanceof EnumProperty) {
                    EnumProperty ep = (EnumProperty) prop;
                    elProp.setAttribute("type", "choice");

                    List<String> list = ep.getEnumList();
                    // Choices are joined with newlines into hints; for example, the list A, B, C
                    // gives A, newline, B, newline, C, and the current value becomes the element's
                    // text.
                    StringBuilder buf = new StringBuilder(128);
                    for (int j = 0; j < list.size(); ++j) {
                        if (j != 0) buf.append('\n');
                        buf.append(list.get(j));
                    }
                    elProp.setAttribute("hints", buf.toString());
                    DOMUtil.setChildText(elProp, ep.toString());
                } else if (prop instanceof ConnectionProperty) {
                    ConnectionProperty cp = (ConnectionProperty) prop;
                    elProp.setAttribute("type", V_CONNECTION);
                    elProp.setAttribute("hints", cp.getConnectionType());
                } else if (prop instanceof SubFlowProperty) {
                    elProp.setAttribute("type", V_SUBFLOW);
                    if (prop instanceof ExceptionProperty) {
                        elProp.setAttribute(A_USE_SYSTEM_FLOW, Boolean.TRUE.toString());
                    }
                } else if (prop instanceof PasswordProperty) {
                    PasswordProperty pp = (PasswordProperty) prop;
                    elProp.setAttribute("type", V_PASSWORD);
                    elProp.setAttribute("hints", pp.getKey());
                    DOMUtil.setChildText(elProp, prop.toString());
                } else if (prop instanceof ValueProperty) {
                    ValueProperty vp = (ValueProperty) prop;
                    Value v = vp.getValue();
                    String type;
                    // value type index: 1 boolean, 2 integer, 3 float, 4 double, 5 string, 6 binary
                    switch (v.getType().getIndex()) {
                        case 1 : type = "boolean";break;
                        case 2 : type = "int";    break;
                        // Index 3 and index 4 both give double, and index 5 and index 6 both give
                        // string.
                        case 3 : type = "double"; break;
                        case 4 : type = "double"; break;
                        case 5 : type = "string"; break;
                        case 6 : type = "string"; break;
                        // An index outside 1 to 6 throws, which aborts the whole definition.
                        default: throw new IllegalStateException();
                    }
                    elProp.setAttribute("type", type);
                    DOMUtil.setChildText(elProp, prop.toString());
                } else {
                    // Any property of another class is written as a string with its text.
                    elProp.setAttribute("type", "string");
                    DOMUtil.setChildText(elProp, prop.toString());
                }
            }
        }

        Element elProp = _doc.createElementNS("http://www.pelvonia.com/asteria/flowbuilder", "Property");
        elProp.setAttribute("name", V_ACCEPT_INPUT_COUNT);
        // These last four read the default connector of the entrance and of the exit named
        // "default".
        DOMUtil.setChildText(elProp, Integer.toString(c.getComponentEntrance().getDefaultConnector().getAcceptLinkCount()));
        parts.appendChild(elProp);

        elProp = _doc.createElementNS("http://www.pelvonia.com/asteria/flowbuilder", "Property");
        elProp.setAttribute("name", V_ACCEPT_OUTPUT_COUNT);
        // Written as -1 whatever exits the component has.
        DOMUtil.setChildText(elProp, "-1");
        parts.appendChild(elProp);

        elProp = _doc.createElementNS("http://www.pelvonia.com/asteria/flowbuilder", "Property");
        elProp.setAttribute("name", V_ACCEPT_INPUT_STREAM_FORMAT);
        DOMUtil.setChildText(elProp, StreamType.toString(c.getComponentEntrance().getDefaultConnector().getAcceptType()).replace('|', ';'));
        parts.appendChild(elProp);

        elProp = _doc.createElementNS("http://www.pelvonia.com/asteria/flowbuilder", "Property");
        elProp.setAttribute("name", V_ACCEPT_OUTPUT_STREAM_FORMAT);
        DOMUtil.setChildText(elProp, StreamType.toString(c.getComponentExit("default").getDefaultConnector().getAcceptType()).replace('|', ';'));
        parts.appendChild(elProp);
    }

    private boolean isIgnoreProperty(Property prop) {
        String name = prop.getName();
        // Matched by exact name; such properties appear in neither section.
        return  name.equals("ExecuteCount") ||
                name.equals("ExceptionString");
    }

    public static void main(String[] args)
         throws ClassNotFoundException,
                IOException,
                InstantiationException,
                IllegalAccessException,
                NoSuchMethodException,
                InvocationTargetException,
                SecurityException,
                IllegalArgumentException {
        // With no arguments the usage goes to standard error and nothing is written.
        if (args.length < 1) {
            System.err.println("usage: java " + ComponentDefine.class.getName() + " COMPONENTNAME [FILENAME] [ENCODING]");
            return;
        }

        String cname = args[0];
        File file = null;
        if (args.length >= 2) file = new File(args[1]);
        String encoding = null;
        if (args.length >= 3) encoding = args[2];
        String[] langs = new String[]{"ja"};
        // From the fourth argument on, every argument is a language code; for example, X out.xsc
        // utf-8 ja en gives langs [ja, en]. With three arguments or fewer, langs stays ja.
        if (args.length > 3) {
            langs = new String[args.length-3];
            System.arraycopy(args, 3, langs, 0, langs.length);
        }

        execute(cname, file, encoding, langs);
    }

    public static void execute(String cname, File file, String encoding, String[] langs)
            throws ClassNotFoundException,
            IOException,
            InstantiationException,
            IllegalAccessException,
            NoSuchMethodException,
            InvocationTargetException,
            SecurityException,
            IllegalArgumentException {
         // A null file becomes the text after the last dot of the class name plus .xsc, in the
         // working directory; for example, a.b.Foo gives Foo.xsc, and a name without a dot is used
         // whole. A null encoding becomes utf-8 and a null langs becomes ja.
         if (file == null) file = new File(cname.substring(cname.lastIndexOf('.')+1) + ".xsc");
         if (encoding == null) encoding = "utf-8";
         if (langs == null) langs = new String[]{"ja"};

         // asSubclass throws ClassCastException when the named class is not a Component. The class
         // must also have a no-argument constructor that newInstance can call.
         Class<? extends Component> clazz = Class.forName(cname).asSubclass(Component.class);
         Component c = clazz.getDeclaredConstructor().newInstance();

         ComponentDefine define = new ComponentDefine(c, langs);
         writeDocument(define.getDocument(), file, encoding);
    }
}
