/*
 * Builds and holds the rows of a mapping-simulation tree. Each item wraps a node of a mapping
 * model and adds a cell type code, a Value, display text and error text. Static factories turn a
 * Mappings input or output model into a list of top-level items, using the mapper layout for
 * FlowMappings and the composite-function layout for everything else. setupSelectedItemList
 * instead collects only chosen output items and the input items linked to them on the current
 * layer. getCellItem converts a finished tree into a CellItem tree, and createValueDialog shows
 * one item's value.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMappings;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.LogItem;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.NameDefItem;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.NestedFieldWrapper;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.StatusItem;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperConnector;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperUtil;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingHolderEx;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItemImpl;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItemWrapper;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingWrapper;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamVariables;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowengine2.interfaces.CellItem;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.util.FileChooserUtil;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.gui.property.Property;
import com.pelvonia.swing.table.ExpandItemImpl;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

/**
 * The source is normally a MappingWrapper node; the item adds a cell type, a Value, optional
 * display text and error text, and inherits its child list and first/last leaf flags from
 * ExpandItemImpl.
 */
public class MappingExpandItem extends ExpandItemImpl {
    /**
     * Computed once at class initialization by asking a fresh LogItem for its serialize id, so
     * comparisons match whatever LogItem reports; ID_STATUS is derived the same way from
     * StatusItem.
     */
    public static final String ID_LOG_ITEM = new LogItem().getSerializeId();
    public static final String ID_STATUS = new StatusItem().getSerializeId();
    /**
     * Top-level serialize ids of a composite function's model; getCellType and createItem also
     * match them as substrings or prefixes.
     */
    public static final String ID_INPUT = "In";
    public static final String ID_PROPERTY = "Prop";
    public static final String ID_LINK_COUNT = "LinkCount";
    public static final String ID_OUTPUT = "Out";
    public static final String ID_FUNCTION = "Function";

    /**
     * getSerializeId, getSerializeName, isIgnoreSerialize and the icon fallback cast this to
     * MappingWrapper, so items used with those methods need a MappingWrapper source.
     */
    private Object source = null;
    /**
     * Stays -1 until a factory or caller sets a code; getCellItem passes it into each plain
     * CellItem it builds.
     */
    private int cellType = -1;
    private Value value = null;
    /**
     * When null, getDisplayString falls back to the item name.
     */
    private String dispString = null;
    /**
     * Error text set through setError; createValueDialog appends it under the value.
     */
    private String stackTrace = null;

    /**
     * Leaves the source null, so such an item cannot answer the serialize or icon methods that
     * cast the source.
     */
    public MappingExpandItem(String name) {
        this(name, null);
    }

    public MappingExpandItem(String name, Object src) {
        super(name);
        this.source = src;
    }

    public Object getSource() {
        return this.source;
    }

    /**
     * Unwraps one level: a MappingWrapper source yields the wrapper's related model object; any
     * other source, including null, is returned as it is.
     */
    public Object getRelatedObject() {
        return (MappingWrapper.class.isInstance(this.source)) ? ((MappingWrapper) this.source).getRelatedObject() : this.source;
    }

    public String getSerializeId() {
        return ((MappingWrapper) this.source).getSerializeId();
    }

    public String getSerializeName() {
        return ((MappingWrapper) this.source).getSerializeName();
    }

    public boolean isIgnoreSerialize() {
        return ((MappingWrapper) this.source).isIgnoreSerialize();
    }

    @Override
    public Icon getIcon() {
        // An icon set on the item itself wins; the wrapper's icon is used only when none is set.
        Icon icon = super.getIcon();
        return (icon == null) ? ((MappingWrapper) this.source).getIcon() : icon;
    }

    public String getDisplayString() {
        return (this.dispString == null) ? getName() : this.dispString;
    }

    public void setDisplayString(String s) {
        this.dispString = s;
    }

    /**
     * Recursively converts this item and its subtree into a CellItem. An item marked to be ignored
     * is dropped only when it has no children, so a hidden leaf vanishes while a hidden group
     * still appears with its kept descendants.
     */
    public CellItem getCellItem() {
        CellItem cell = null;
        if (isIgnoreSerialize() && !hasChildren()) {
            return cell;
        }

        Object relatedObject = getRelatedObject();
        Object o;

        // The related object picks the CellItem kind: output connectors become stream cells keyed
        // by owner component and connector name, components and additional properties become plain
        // cells under their own name, external variables carry their file path, and anything else
        // uses the item name.
        if (relatedObject instanceof ComponentOutputConnector) {
            ComponentOutputConnector con = (ComponentOutputConnector) relatedObject;
            StreamDefinition sd = con.getStreamDefinition();
            // Without a stream definition the stream type is passed as 0.
            if (sd == null) {
                o = new CellItem.StreamCellItem(con.getOwnerComponent().getName(), 0, con.getName());
            } else {
                o = new CellItem.StreamCellItem(con.getOwnerComponent().getName(), sd.getStreamType(), con.getName());
            }

        } else if (relatedObject instanceof Component) {
            o = new CellItem(((Component) relatedObject).getName(), getValue(), getCellType());

        } else if (relatedObject instanceof ExternalVariables) {
            ExternalVariables ev = (ExternalVariables) relatedObject;
            o = new CellItem.ExvarItem(ev.getName(), null, ev.getFilePath());

        } else if (relatedObject instanceof AdditionalPropertyInterface) {
            AdditionalPropertyInterface adp = (AdditionalPropertyInterface) relatedObject;
            o = new CellItem(adp.getName(), getValue(), getCellType());

        } else {
            o = new CellItem(getName(), getValue(), getCellType());

        }
        // Only children that are MappingExpandItem instances are converted, and null results from
        // ignored leaves are skipped, so the CellItem tree can have fewer nodes than this tree.
        if (hasChildren()) {
            int len = getChildCount();
            for (int cc = 0; cc < len; cc++) {
                ExpandItemImpl item = getChild(cc);
                if (item instanceof MappingExpandItem) {
                    MappingExpandItem me = (MappingExpandItem) item;
                    CellItem i = me.getCellItem();
                    if (i != null) {
                        ((CellItem) o).addChild(i);
                    }
                }
            }
        }
        return (CellItem) o;
    }

    /**
     * Identity short-circuits; otherwise two items match when cell type and name are equal, while
     * values and sources are not compared.
     */
    public boolean equalsItem(MappingExpandItem i) {
        if (i == this) {
            return true;
        }
        return (i.cellType == this.cellType) && this.getName().equals(i.getName());
    }

    public void setCellType(int type) {
        this.cellType = type;
    }

    public int getCellType() {
        return this.cellType;
    }

    public void setValue(Value v) {
        this.value = v;
    }

    /**
     * Changes the content of the current Value rather than the reference, so a Value must have
     * been set first with setValue(Value).
     */
    public void setValue(Object v) {
        this.value.setValue(v);
    }

    public Value getValue() {
        return this.value;
    }

    /**
     * Returns an empty string rather than null when no value is set; getValueTypeString does the
     * same.
     */
    public String getValueString() {
        return (this.value == null) ? "" : this.value.strValue();
    }

    public void clearValue() {
        this.value = null;
    }

    public boolean hasValue() {
        return this.value != null;
    }

    public void setError(String err) {
        this.stackTrace = err;
    }

    public String getError() {
        return this.stackTrace;
    }

    public Value.Type getValueType() {
        return (this.value == null) ? null : this.value.getType();
    }

    public String getValueTypeString() {
        return (this.value == null) ? "" : this.value.getType().toString();
    }

    /**
     * Each serialize name from context.filterItems() is looked up in the output model and appended
     * to output. Every link of the mappings is then scanned for links on the current layer that
     * end at a mapper connector with that same name, and each such link is traced back to the
     * inputs feeding it. A name not found in the output model adds nothing, and the whole link
     * list is scanned once per name.
     */
    public static void setupSelectedItemList(MappingSimulateContext context, List<MappingExpandItem> input, List<MappingExpandItem> output) {
        String layer = context.getCurrentLayer();
        List<String> serializeNames = context.filterItems();
        Mappings mps = context.getMappings();

        for (String serializeName : serializeNames) {
            MappingWrapper mw = MapperUtil.searchItem(mps.getOutputModel(), serializeName);
            if (mw == null) {
                continue;
            }
            appendMappingExpandItem(output, mw);
            Iterator links = mps.links();
            while (links.hasNext()) {
                Link link = (Link) links.next();
                // Links on other layers, or ending at anything other than a mapper connector, do
                // not belong to this output and are skipped.
                if (!layer.equals(link.getLayer()) || !(link.getEndConnector() instanceof MapperConnector)) {
                    continue;
                }
                MapperConnector mcon = (MapperConnector) link.getEndConnector();
                String sname = mcon.getSerializeName();
                if (!serializeName.equals(sname)) {
                    continue;
                }
                traceRouteAndCollect(input, link);
            }
        }
    }

    /**
     * Walks a route backwards from a link. If the link starts at a mapper connector, that
     * connector's owning input item is appended. Otherwise every link on the input connectors of
     * the link's input object is followed recursively until mapper connectors are reached.
     * appendMappingExpandItem adds a child on each call, so an input reached by two routes appears
     * twice.
     */
    public static void traceRouteAndCollect(List<MappingExpandItem> input, Link link) {
        if (link.getStartConnector() instanceof MapperConnector) {
            MapperConnector mcon = (MapperConnector) link.getStartConnector();
            MappingWrapper mw = mcon.getOwnerItem();
            appendMappingExpandItem(input, mw);
        } else {
            BaseObject obj = link.getInputObject();
            Iterator it = obj.getConnectors();
            while (it.hasNext()) {
                Connector con = (Connector) it.next();
                // Only links on input connectors are followed; output connectors of the same
                // object are passed over.
                if (!con.isInputConnector()) {
                    continue;
                }
                for (int i = 0; i < con.getLinkCount(); i++) {
                    Link li = con.getLink(i);
                    traceRouteAndCollect(input, li);
                }
            }
        }
    }

    /**
     * Adds one item for mw under the parent that getParentItem finds or creates from mw's
     * slash-separated serialize name. Nothing is added when no parent can be resolved.
     */
    public static void appendMappingExpandItem(List<MappingExpandItem> list, MappingWrapper mw) {
        MappingExpandItem parent = getParentItem(list, mw);
        if (parent == null) {
            return;
        }

        MappingExpandItem mappingExpandItem = null;
        Object obj = mw.getRelatedObject();
        String snm = mw.getSerializeName();
        int type;

        // Variables whose serialize name starts with "EV" go through createExternalVariableItem,
        // which sets its own cell type and can return null for unsupported kinds; the null check
        // below then adds nothing.
        if ((obj instanceof Variable) && snm.startsWith("EV")) {
            mappingExpandItem = createExternalVariableItem(mw);

        } else {
            mappingExpandItem = new MappingExpandItem(mw.getName(), mw);
            // The cell type follows the related object's class first. Only objects of none of
            // these classes fall back to getCellType on the parent's serialize id; for example, a
            // parent id "FV" gives 1011.
            if (obj instanceof MappingItemImpl) {
                type = -1;
            } else if (obj instanceof Property) {
                type = 1010;
            } else if (obj instanceof MappingHolderEx) {
                type = 1002;
            } else {
                String serializeId = parent.getSerializeId();
                type = getCellType(serializeId);
            }
            mappingExpandItem.setCellType(type);
            // The parent's related object is passed so that a CategoryItem can read its value from
            // the parent CategoryProperty's value column.
            mappingExpandItem.setValue(getValue(obj, parent.getRelatedObject()));
            if (mw instanceof MappingItemWrapper) {
                mappingExpandItem.setDisplayString(((MappingItemWrapper) mw).getItem().getDisplayName());
            } else {
                // getDisplayName can return null, in which case getDisplayString shows the item
                // name.
                mappingExpandItem.setDisplayString(getDisplayName(obj));
            }
        }

        if (mappingExpandItem != null) {
            parent.addChild(mappingExpandItem);
        }
    }

    /**
     * Maps a serialize id to a cell type by substring search in a fixed, case-sensitive order, and
     * the first match wins. "SD:F" gives 1012 and "SD:V" gives 1011, while an id containing both
     * "CP" and "In" gives 1010 because "CP" is tested first. An id containing none of the markers
     * gives -1.
     */
    public static int getCellType(String serializeId) {
        if (serializeId.indexOf("CP") != -1) {
            return 1010;
        }
        if (serializeId.indexOf("MV") != -1) {
            return 1011;
        }
        if (serializeId.indexOf("FV") != -1) {
            return 1011;
        }
        if (serializeId.indexOf("EV") != -1) {
            return 104;
        }
        if (serializeId.indexOf("YV") != -1) {
            return 1011;
        }
        if (serializeId.indexOf("SD:F") != -1) {
            return 1012;
        }
        if (serializeId.indexOf("SD:V") != -1) {
            return 1011;
        }
        if (serializeId.indexOf(MappingExpandItem.ID_INPUT) != -1) {
            return 1012;
        }
        if (serializeId.indexOf(MappingExpandItem.ID_PROPERTY) != -1) {
            return 1010;
        }
        if (serializeId.indexOf(MappingExpandItem.ID_OUTPUT) != -1) {
            return 1012;
        }
        return -1;
    }

    /**
     * Returns the display name of a Property, Field, CategoryItem or NameDefItem, tested in that
     * order, and null for any other object, including null.
     */
    public static String getDisplayName(Object obj) {
        String displayName = null;
        if (obj instanceof Property) {
            Property property = (Property) obj;
            return property.getDisplayName();
        }
        if (obj instanceof Field) {
            Field fld = (Field) obj;
            return fld.getDisplayName();
        }
        if (obj instanceof CategoryItem) {
            CategoryItem citem = (CategoryItem) obj;
            return citem.getDisplayName();
        }
        if (obj instanceof NameDefItem) {
            NameDefItem nd = (NameDefItem) obj;
            return nd.getDisplayName();
        }

        return null;
    }

    /**
     * Derives an initial value for a model object. A Property gives its current value when that is
     * set, a Variable its default or else its type default, and a Field its type default. A
     * CategoryItem gives the entry in the column named by the parent CategoryProperty's value
     * property, or a string default when the parent is not such a category. Any remaining case,
     * including a null result from these branches, ends as new Value(""), so callers never receive
     * null.
     */
    public static Value getValue(Object obj, Object parentObject) {
        Value value = null;
        if (obj instanceof Property) {
            Property property = (Property) obj;
            if (property.getValue() != null) {
                value = Value.create(property.getValue());
            }
        } else if (obj instanceof Variable) {
            Variable v = (Variable) obj;
            value = v.getDefaultValue();
            if (value == null) {
                value = CellItem.getDefaultValue(v.getType());
            }
        } else if (obj instanceof Field) {
            Field fld = (Field) obj;
            value = CellItem.getDefaultValue(fld.getType());
        } else if (obj instanceof CategoryItem) {
            CategoryProperty category = null;
            if (parentObject instanceof CategoryProperty) {
                category = (CategoryProperty) parentObject;
            }
            CategoryItem citem = (CategoryItem) obj;
            if (category != null && category.getValueProperty() != null) {
                value = Value.create(citem.getValue(category.getValueProperty().getName()));
            } else {
                value = CellItem.getDefaultValue(Value.TYPE_STRING);
            }

        }

        if (value == null) {
            value = new Value("");
        }
        return value;
    }

    /**
     * Finds or builds the chain of items that should hold mw, splitting its serialize name on "/".
     * The first token selects a top-level item by serialize id; if none exists, one is created
     * from mw's root wrapper and appended. A one-token name returns that top-level item itself.
     * Example: "CP/c1/p" finds the "CP" item, finds or creates its child "c1", and returns that
     * "c1" item as the parent for "p".
     */
    public static MappingExpandItem getParentItem(List<MappingExpandItem> list, MappingWrapper mw) {
        String name = mw.getSerializeName();
        StringTokenizer st = new StringTokenizer(name, "/");
        // An empty name, or one made only of slashes, yields no tokens and so no parent.
        if (!st.hasMoreTokens()) {
            return null;
        }
        String[] tokens = new String[st.countTokens()];
        int idx = 0;
        while (st.hasMoreTokens()) {
            tokens[idx++] = st.nextToken();
        }

        MappingExpandItem parent = null;
        for (MappingExpandItem item : list) {
            if (!item.getSerializeId().equals(tokens[0])) {
                continue;
            }
            parent = item;
            break;
        }

        MappingWrapper root = mw.getRootItem();
        if (parent == null) {
            parent = createItem(root);
            list.add(parent);
            // The first item in the list is both first and last leaf; any later item takes over
            // the last-leaf flag from the item before it.
            if (list.size() == 1) {
                parent.setFirstLeaf(true);
                parent.setLastLeaf(true);
            } else {
                MappingExpandItem prev = list.get(list.size() - 2);
                prev.setLastLeaf(false);
                parent.setLastLeaf(true);
            }
        }
        if (tokens.length == 1) {
            return parent;
        }

        // The wrapper for the second token is looked up under the root so that any missing
        // intermediate items can be created from the matching model node.
        MappingWrapper mp = searchChildrenWrapper(root, tokens[1]);
        return getParentItem(mp, parent, tokens, 1);
    }

    /**
     * Recursive step: idx points at the token to match below parent, and mw is the model node for
     * that token. At the last token the walk stops and returns parent only if its serialize id
     * equals the previous token, else null. Otherwise the child for tokens[idx] is found or
     * created from mw and the walk moves one token deeper. For "CP/c1/p", idx 1 finds or creates
     * "c1", and at idx 2 the check succeeds because "c1" equals tokens[1].
     */
    public static MappingExpandItem getParentItem(MappingWrapper mw, MappingExpandItem parent, String[] tokens, int idx) {
        if (tokens.length == idx + 1) {
            if (parent.getSerializeId().equals(tokens[idx - 1])) {
                return parent;
            }
            return null;
        }

        MappingExpandItem fitem = searchChildren(parent, tokens[idx]);
        if (fitem == null) {
            MappingExpandItem child = createItem(mw);
            parent.addChild(child);
            fitem = child;
        }

        idx++;
        return getParentItem(searchChildrenWrapper(mw, tokens[idx]), fitem, tokens, idx);
    }

    /**
     * Linear search of the direct children by serialize id, returning the first match; a null item
     * gives null. Every child is cast to MappingExpandItem.
     */
    public static MappingExpandItem searchChildren(MappingExpandItem item, String id) {
        if (item == null) {
            return null;
        }
        int len = item.getChildCount();
        for (int cc = 0; cc < len; cc++) {
            MappingExpandItem me = (MappingExpandItem) item.getChild(cc);
            if (me.getSerializeId().equals(id)) {
                return me;
            }
        }
        return null;
    }

    /**
     * Same lookup over a wrapper's direct children; returns null when no child has the id.
     */
    public static MappingWrapper searchChildrenWrapper(MappingWrapper item, String id) {
        int len = item.getChildCount();
        for (int cc = 0; cc < len; cc++) {
            MappingWrapper me = (MappingWrapper) item.getChild(cc);
            if (me.getSerializeId().equals(id)) {
                return me;
            }
        }
        return null;
    }

    /**
     * Creates a bare container item and sets its cell type from the serialize id prefix. The exact
     * "SD:V" test must come before the "SD" prefix test, or "SD:V" would get 1003 instead of 1011.
     * An id matching no prefix keeps -1.
     */
    public static MappingExpandItem createItem(MappingWrapper mw) {
        MappingExpandItem ret = new MappingExpandItem(mw.getName(), mw);
        String serialId = mw.getSerializeId();

        if (serialId.equals("SD:V")) {
            ret.setCellType(1011);
        } else if (serialId.startsWith("SD")) {
            ret.setCellType(1003);
        } else if (serialId.startsWith("CP")) {
            ret.setCellType(1001);
        } else if (serialId.startsWith("MV")) {
            ret.setCellType(103);
        } else if (serialId.startsWith("FV")) {
            ret.setCellType(4);
        } else if (serialId.startsWith("EV")) {
            ret.setCellType(104);
        } else if (serialId.startsWith("YV")) {
            ret.setCellType(7);
        } else if (serialId.startsWith(MappingExpandItem.ID_INPUT)) {
            ret.setCellType(201);
        } else if (serialId.startsWith(MappingExpandItem.ID_PROPERTY)) {
            ret.setCellType(202);
        } else if (serialId.startsWith(MappingExpandItem.ID_OUTPUT)) {
            ret.setCellType(203);
        }

        return ret;
    }

    /**
     * FlowMappings models use the mapper layout; every other Mappings is treated as a composite
     * function, and createOutputExpandItem makes the same choice.
     */
    public static List<MappingExpandItem> createInputExpandItem(Mappings mps) {
        if (mps instanceof FlowMappings) {
            return createMapperExpandItem(mps, true);
        }
        return createCompositeFunctionExpandItem(mps, true);
    }

    public static List<MappingExpandItem> createOutputExpandItem(Mappings mps) {
        if (mps instanceof FlowMappings) {
            return createMapperExpandItem(mps, false);
        }
        return createCompositeFunctionExpandItem(mps, false);
    }

    /**
     * Turns each top-level item of the chosen model into one row. In, Prop and Out become groups
     * of string fields. Function keeps only its LinkCount children, each preset to 1, and the log
     * item gets its display name. Items with any other id are skipped and take no slot.
     */
    public static List<MappingExpandItem> createCompositeFunctionExpandItem(Mappings mps, boolean input) {
        List itemList = (input) ? mps.getInputModel().getTopLevelItemList() : mps.getOutputModel().getTopLevelItemList();

        List<MappingExpandItem> list = new ArrayList<MappingExpandItem>(itemList.size());
        int len = itemList.size();
        int listSize = 0;
        for (int idx = 0; idx < len; idx++) {
            MappingWrapper item = (MappingWrapper) itemList.get(idx);
            MappingExpandItem expItem = null;
            String sid = item.getSerializeId();
            if (ID_INPUT.equals(sid)) {
                expItem = createFunctionExpandItem(item, 201);
            } else if (ID_PROPERTY.equals(sid)) {
                expItem = createFunctionExpandItem(item, 202);
            } else if (ID_OUTPUT.equals(sid)) {
                expItem = createFunctionExpandItem(item, 203);
            } else if (ID_FUNCTION.equals(sid)) {
                expItem = new MappingExpandItem(item.getName(), item);
                expItem.setCellType(3000);
                int flen = item.getChildCount();
                for (int ff = 0; ff < flen; ff++) {
                    MappingWrapper ch = (MappingWrapper) item.getChild(ff);
                    if (ID_LINK_COUNT.equals(ch.getSerializeId())) {
                        MappingExpandItem mi = new MappingExpandItem(ch.getName(), ch);
                        mi.setCellType(302);
                        mi.setValue(new Value(1));
                        expItem.addChild(mi);
                    }
                }
            } else if (ID_LOG_ITEM.equals(sid)) {
                expItem = new MappingExpandItem(item.getName(), item);
                expItem.setDisplayString(((MappingItemWrapper) item).getItem().getDisplayName());
            }
            // The first row is marked first, and each new row clears the last-leaf flag of the row
            // before it and takes the flag itself. With rows A, B and C, A ends up first only, B
            // neither, and C last.
            if (expItem != null) {
                listSize = list.size();
                if (listSize == 0) {
                    expItem.setFirstLeaf(true);
                } else {
                    MappingExpandItem mi = list.get(listSize - 1);
                    mi.setLastLeaf(false);
                }
                expItem.setLastLeaf(true);
                list.add(expItem);
            }
        }
        return list;
    }

    /**
     * The group item gets the given cell type, and each direct child becomes a 1012 item holding a
     * default string value. Deeper levels are not copied.
     */
    public static MappingExpandItem createFunctionExpandItem(MappingWrapper func, int type) {
        MappingExpandItem ret = new MappingExpandItem(func.getName(), func);
        ret.setCellType(type);
        int len = func.getChildCount();
        for (int cc = 0; cc < len; cc++) {
            MappingWrapper ch = (MappingWrapper) func.getChild(cc);
            MappingExpandItem in = new MappingExpandItem(ch.getName(), ch);
            in.setCellType(1012);
            in.setValue(CellItem.getDefaultValue(Value.TYPE_STRING));
            ret.addChild(in);
        }
        return ret;
    }

    /**
     * Mapper-layout counterpart of createCompositeFunctionExpandItem that dispatches on the exact
     * top-level id; unknown ids are copied as a plain tree by createOtherExpandItem.
     */
    public static List<MappingExpandItem> createMapperExpandItem(Mappings mps, boolean input) {
        List itemList = (input) ? mps.getInputModel().getTopLevelItemList() : mps.getOutputModel().getTopLevelItemList();

        List<MappingExpandItem> list = new ArrayList<MappingExpandItem>(itemList.size());
        int len = itemList.size();

        for (int idx = 0; idx < len; idx++) {
            MappingWrapper item = (MappingWrapper) itemList.get(idx);
            String serialId = item.getSerializeId();
            MappingExpandItem expItem = null;

            if ("SD".equals(serialId)) {
                expItem = createStreamExpandItem(item);
            } else if ("CP".equals(serialId)) {
                expItem = createComponentExpandItem(item);
            } else if ("MV".equals(serialId)) {
                expItem = createVariableExpandItem(item, 103);
                // Variable groups without children are dropped by continuing before the leaf-flag
                // step, so they neither appear nor shift the first/last flags. Stream and
                // component groups are kept even when empty.
                if (!expItem.hasChildren()) {
                    continue;
                }
            } else if ("FV".equals(serialId)) {
                expItem = createVariableExpandItem(item, 4);
                if (!expItem.hasChildren()) {
                    continue;
                }
            } else if ("EV".equals(serialId)) {
                expItem = createVariableExpandItem(item, 104);
                if (!expItem.hasChildren()) {
                    continue;
                }
            } else if ("YV".equals(serialId)) {
                expItem = createVariableExpandItem(item, 7);
                if (!expItem.hasChildren()) {
                    continue;
                }
            } else if (ID_LOG_ITEM.equals(serialId)) {
                expItem = new MappingExpandItem(item.getName(), item);
                expItem.setDisplayString(((MappingItemWrapper) item).getItem().getDisplayName());
            } else if (ID_STATUS.equals(serialId)) {
                expItem = new MappingExpandItem(item.getName(), item);
                expItem.setDisplayString(((MappingItemWrapper) item).getItem().getDisplayName());
            } else {
                expItem = createOtherExpandItem(item);
            }
            if (expItem != null) {
                int listSize = list.size();
                if (listSize == 0) {
                    expItem.setFirstLeaf(true);
                } else {
                    MappingExpandItem mi = list.get(listSize - 1);
                    mi.setLastLeaf(false);
                }
                expItem.setLastLeaf(true);
                list.add(expItem);
            }
        }

        return list;
    }

    /**
     * Builds the stream section two levels below the root: one item per stream that gains at least
     * one child, holding field definitions, stream variables and the counter entries with ids
     * "SD:NO" and "SD:COUNT". Entries of other kinds are ignored. The per-stream items get no cell
     * type and keep -1.
     */
    public static MappingExpandItem createStreamExpandItem(MappingWrapper streamData) {
        MappingExpandItem ret = new MappingExpandItem(streamData.getName(), streamData);
        ret.setCellType(1003);
        int len = streamData.getChildCount();

        for (int ss = 0; ss < len; ss++) {
            MappingWrapper stream = (MappingWrapper) streamData.getChild(ss);
            int count = stream.getChildCount();
            if (count == 0) {
                continue;
            }
            MappingExpandItem sme = new MappingExpandItem(stream.getName(), stream);

            for (int cc = 0; cc < count; cc++) {

                MappingWrapper smw = (MappingWrapper) stream.getChild(cc);

                // The related-object checks run before the NestedFieldWrapper check, so a nested
                // wrapper whose related object is a Field is handled by the Field branch; both
                // paths call createFieldDefinition.
                if (smw.getRelatedObject() instanceof Field) {
                    createFieldDefinition(sme, smw);

                } else if (smw.getRelatedObject() instanceof StreamDefinition) {
                    createFieldDefinition(sme, smw);

                } else if (smw.getRelatedObject() instanceof StreamVariables) {
                    // A StreamVariables node is expanded only when it has children.
                    if (smw.hasChildren()) {
                        createStreamVariable(sme, smw);
                    }
                } else if (smw instanceof NestedFieldWrapper) {
                    createFieldDefinition(sme, smw);

                } else {
                    String sid = smw.getSerializeId();

                    if ("SD:NO".equals(sid)) {
                        MappingItemWrapper miw = (MappingItemWrapper) smw;
                        MappingExpandItem item = new MappingExpandItem(miw.getName(), miw);
                        item.setDisplayString(miw.getItem().getDisplayName());
                        item.setCellType(101);
                        sme.addChild(item);
                    } else if ("SD:COUNT".equals(sid)) {
                        MappingItemWrapper miw = (MappingItemWrapper) smw;
                        MappingExpandItem item = new MappingExpandItem(miw.getName(), miw);
                        item.setDisplayString(miw.getItem().getDisplayName());
                        item.setCellType(102);
                        sme.addChild(item);
                    }
                }

            }
            // A stream whose entries were all ignored is left out of the section.
            if (sme.hasChildren()) {
                ret.addChild(sme);
            }
        }
        return ret;
    }

    /**
     * Adds target below parent and recurses over its children. Definitions become 1003 containers,
     * while fields and nested fields become 1012 leaves holding their type's default value. A node
     * matching none of these kinds is skipped together with its whole subtree.
     */
    public static void createFieldDefinition(MappingExpandItem parent, MappingWrapper target) {
        MappingExpandItem item = null;
        if (target.getRelatedObject() instanceof StreamDefinition) {
            item = new MappingExpandItem(target.getName(), target);
            item.setCellType(1003);

        } else if (target.getRelatedObject() instanceof FieldDefinition) {
            item = new MappingExpandItem(target.getName(), target);
            item.setCellType(1003);

        } else if (target.getRelatedObject() instanceof Field) {
            item = new MappingExpandItem(target.getName(), target);
            item.setCellType(1012);
            Field fld = (Field) target.getRelatedObject();
            item.setValue(CellItem.getDefaultValue(fld.getType()));

        } else if (target instanceof NestedFieldWrapper) {
            // A nested field's type is read from its wrapped Field rather than from the related
            // object.
            NestedFieldWrapper xmlfld = (NestedFieldWrapper) target;
            item = new MappingExpandItem(target.getName(), target);
            item.setCellType(1012);
            Field fld = xmlfld.getField();
            item.setValue(CellItem.getDefaultValue(fld.getType()));
        }
        if (item == null) {
            return;
        }
        parent.addChild(item);

        if (target.hasChildren()) {
            int len = target.getChildCount();
            for (int cc = 0; cc < len; cc++) {
                MappingWrapper child = (MappingWrapper) target.getChild(cc);
                createFieldDefinition(item, child);
            }
        }
    }

    /**
     * Adds a 1011 group for a stream-variable node and one 1011 child per variable, holding its
     * field type's default. Each child's related object must be a Field. A node without children
     * adds nothing.
     */
    public static void createStreamVariable(MappingExpandItem parent, MappingWrapper var) {
        int len = var.getChildCount();
        if (len == 0) {
            return;
        }

        MappingExpandItem item = new MappingExpandItem(var.getName(), var);
        item.setCellType(1011);
        parent.addChild(item);

        for (int vv = 0; vv < len; vv++) {
            MappingWrapper mw = (MappingWrapper) var.getChild(vv);
            Field fld = (Field) mw.getRelatedObject();
            MappingExpandItem chd = new MappingExpandItem(mw.getName(), mw);
            chd.setCellType(1011);
            chd.setValue(CellItem.getDefaultValue(fld.getType()));
            item.addChild(chd);
        }
    }

    /**
     * Adds a 1010 item for a Property wrapper with the property's current value and display name.
     * It then recurses only into children that are also Properties, so nested properties keep
     * their hierarchy and other child kinds are left out. The wrapper's related object must be a
     * Property.
     */
    private static void addChildToMappingExpandItem(MappingExpandItem cmpItem, MappingWrapper mw) {
        Property property = (Property) mw.getRelatedObject();
        Value value = getValue(property, null);

        MappingExpandItem me = new MappingExpandItem(mw.getName(), mw);
        me.setDisplayString(property.getDisplayName());
        me.setCellType(1010);
        me.setValue(value);

        cmpItem.addChild(me);

        if (mw.hasChildren()) {
            for (int i = 0; i < mw.getChildCount(); i++) {
                MappingWrapper cmw = (MappingWrapper) mw.getChild(i);
                if (cmw.getRelatedObject() instanceof Property) {
                    addChildToMappingExpandItem(me, cmw);
                }
            }
        }
    }

    /**
     * Builds the component section: one 1001 item per component, holding its plain mapping items,
     * property trees and category tables. A component that produces no child is omitted, but the
     * section item is returned even when empty.
     */
    public static MappingExpandItem createComponentExpandItem(MappingWrapper cmp) {
        MappingExpandItem item = new MappingExpandItem(cmp.getName(), cmp);
        item.setCellType(1001);

        int len = cmp.getChildCount();
        for (int cc = 0; cc < len; cc++) {
            MappingWrapper child = (MappingWrapper) cmp.getChild(cc);

            MappingExpandItem cmpItem = new MappingExpandItem(child.getName(), child);
            cmpItem.setCellType(1001);

            int plen = child.getChildCount();
            for (int pp = 0; pp < plen; pp++) {
                MappingWrapper mw = (MappingWrapper) child.getChild(pp);

                if (mw.getRelatedObject() instanceof MappingItemImpl) {
                    MappingExpandItem me = new MappingExpandItem(mw.getName(), mw);
                    // Plain mapping items only get a display name and keep cell type -1.
                    me.setDisplayString(((MappingItemWrapper) mw).getItem().getDisplayName());
                    cmpItem.addChild(me);
                } else if (mw.getRelatedObject() instanceof Property) {
                    /* Prop */
                    addChildToMappingExpandItem(cmpItem, mw);
                } else if (mw.getRelatedObject() instanceof MappingHolderEx) {
                    MappingHolderEx mappingHolder = (MappingHolderEx) mw.getRelatedObject();

                    MappingExpandItem map = new MappingExpandItem(mappingHolder.getName(), mw);
                    map.setDisplayString(mw.getName());
                    map.setCellType(1002);
                    int mLen = mw.getChildCount();

                    CategoryProperty category = null;
                    if (mw.getRelatedObject() instanceof CategoryProperty) {
                        category = (CategoryProperty) mw.getRelatedObject();
                    }
                    for (int mm = 0; mm < mLen; mm++) {
                        MappingWrapper amw = (MappingWrapper) mw.getChild(mm);
                        // Each child of a holder must wrap a CategoryItem.
                        CategoryItem ci = (CategoryItem) amw.getRelatedObject();

                        // Values are tried in order: the column named by the category's value
                        // property, then the entry's "Type" column converted through FieldType
                        // into a typed Value, then a string default. An unknown type name throws
                        // inside the try and falls through to the string default.
                        Value value = null;
                        if (category != null && category.getValueProperty() != null) {
                            value = Value.create(ci.getValue(category.getValueProperty().getName()));
                        }
                        if (value == null) {
                            Object type = ci.getValue("Type");
                            if (type != null) {
                                try {
                                    value = new Value(FieldType.toValueType(FieldType.strToType(type.toString())));
                                } catch (Exception e) {
                                    // unknown type name: fall back to a string value below
                                }
                            }
                            if (value == null) {
                                value = CellItem.getDefaultValue(Value.TYPE_STRING);
                            }
                        }

                        MappingExpandItem citem = new MappingExpandItem(amw.getName(), amw);
                        citem.setDisplayString(ci.getDisplayName());
                        citem.setCellType(1010);
                        citem.setValue(value);
                        map.addChild(citem);
                    }
                    // A holder without category entries is not added.
                    if (map.hasChildren()) {
                        cmpItem.addChild(map);
                    }
                }
            }
            if (cmpItem.hasChildren()) {
                item.addChild(cmpItem);
            }
        }
        return item;
    }

    /**
     * Builds a variable group with one child per variable. In a group of type 7 every child gets a
     * Value holding a null string; other groups derive each value with getValue, passing the
     * group's related object as parent. Children get 104 inside a 104 group and 1011 otherwise.
     */
    public static MappingExpandItem createVariableExpandItem(MappingWrapper sv, int type) {
        MappingExpandItem item = new MappingExpandItem(sv.getName(), sv);
        item.setCellType(type);

        int len = sv.getChildCount();
        for (int ss = 0; ss < len; ss++) {
            MappingWrapper mw = (MappingWrapper) sv.getChild(ss);
            Object obj = mw.getRelatedObject();
            Value value = null;
            if (type == 7) {
                value = new Value((String) null);
            } else {
                value = getValue(obj, sv.getRelatedObject());
            }
            MappingExpandItem child = new MappingExpandItem(mw.getName(), mw);
            child.setCellType((type == 104) ? 104 : 1011);
            child.setDisplayString(getDisplayName(obj));
            child.setValue(value);
            item.addChild(child);

            // Only in a 104 group are a variable's own children added, each as an external
            // variable item; any rejected by createExternalVariableItem are skipped.
            if ((type == 104) && mw.hasChildren()) {
                int elen = mw.getChildCount();
                for (int ee = 0; ee < elen; ee++) {
                    MappingWrapper emw = (MappingWrapper) mw.getChild(ee);
                    MappingExpandItem ei = createExternalVariableItem(emw);
                    if (ei != null) {
                        child.addChild(ei);
                    }
                }
            }
        }
        return item;
    }

    /**
     * Builds an item for a wrapper whose related object is a Variable. It uses the variable's
     * default value, else its type default, else an empty string value when the default lookup
     * throws. Kinds 1 to 4 map to cell types 1101 to 1104; any other kind, or a non-Variable
     * object, returns null and callers add nothing.
     */
    public static MappingExpandItem createExternalVariableItem(MappingWrapper emw) {
        if (emw.getRelatedObject() instanceof Variable) {
            Variable var = (Variable) emw.getRelatedObject();

            MappingExpandItem ei = new MappingExpandItem(emw.getName(), emw);
            Value defVal = var.getDefaultValue();
            if (defVal == null) {
                try {
                    defVal = CellItem.getDefaultValue(var.getType());
                } catch (Exception e) {
                    defVal = Value.create("");
                }
            }
            ei.setDisplayString(getDisplayName(var));

            ei.setValue(defVal);
            int kind = var.getKind();
            if (kind == 1) {
                ei.setCellType(1101);
            } else if (kind == 2) {
                ei.setCellType(1102);
            } else if (kind == 3) {
                ei.setCellType(1103);
            } else if (kind == 4) {
                ei.setCellType(1104);
            } else {
                return null;
            }
            return ei;
        }

        return null;
    }

    /**
     * Copies a wrapper subtree node for node, each node with cell type -1 and no value.
     */
    public static MappingExpandItem createOtherExpandItem(MappingWrapper item) {
        MappingExpandItem ret = new MappingExpandItem(item.getName(), item);
        ret.setCellType(-1);
        int len = item.getChildCount();
        for (int ss = 0; ss < len; ss++) {
            MappingWrapper mw = (MappingWrapper) item.getChild(ss);
            ret.addChild(createOtherExpandItem(mw));
        }
        return ret;
    }

    /**
     * Builds, without showing it, a modal dialog that displays one item's value and error text,
     * with a button to save the value to a file. The Escape key and the close button share one
     * action, which hides the dialog so the caller's setVisible(true) call returns.
     */
    public static JDialog createValueDialog(MappingExpandItem item) {
        Frame parent = Application.getInstance().getMainFrame();
        final JDialog dlg = new JDialog(parent, UI.LABEL_EXEC_RESULT, true);
        /* Close action, also bound to the Escape key */
        Action closeAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                dlg.setVisible(false);
            }
        };

        // Binding on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets Escape work
        // whichever child has focus.
        InputMap imap = dlg.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
        ActionMap amap = dlg.getRootPane().getActionMap();

        amap.put("Close", closeAction);

        dlg.setSize(new Dimension(400, 300));
        dlg.setLocationRelativeTo(parent);
        Container content = dlg.getContentPane();
        SpringLayout layout = new SpringLayout();
        content.setLayout(layout);
        Value val = item.getValue();
        JLabel label = new JLabel(item.getDisplayString(), item.getIcon(), SwingConstants.LEFT);
        String value;
        // A missing value is shown as the text "null"; a value whose type index is 7 is shown as
        // hex of its bytes, and any other value through strValue.
        if (val == null) {
            value = "null";
        } else if (val.getType().getIndex() == 7) {
            value = StringUtil.toHex(val.byteValue());
        } else {
            value = val.strValue();
        }
        // The error text follows a blank line so the value stays first; it is not part of the
        // saved file.
        if (item.getError() != null) {
            value = value + "\n\n" + item.getError();
        }
        JTextArea txt = new JTextArea(value);
        txt.setWrapStyleWord(true);
        txt.setEditable(false);
        JScrollPane sp = new JScrollPane(txt);
        JButton close = new JButton(UI.LABEL_CLOSE);
        close.addActionListener(closeAction);
        // Writes the value rather than the displayed text: raw bytes for type index 7, otherwise
        // strValue encoded with the platform default charset. A write failure is reported through
        // MessageDialog, and a cancelled chooser does nothing.
        Action saveAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                JFileChooser chr = FileChooserUtil.getInstance();
                int sts = chr.showDialog(dlg, UI.LABEL_SAVE_FILE);

                if (sts == JFileChooser.APPROVE_OPTION) {
                    File f = chr.getSelectedFile();
                    try {
                        byte[] filedata;
                        if (val.getType().getIndex() == 7) {
                            filedata = val.byteValue();
                        } else {
                            filedata = val.strValue().getBytes();
                        }
                        FileUtil.writeFile(f, filedata);
                    } catch (IOException e) {
                        MessageDialog.showError(e);
                    }
                }
            }
        };
        Icon s = IconConstants.getImageIcon("importTriggers.png");
        JButton fileSave = new JButton(s);
        // The save action reads val directly, so the button is disabled when the item has no
        // value.
        fileSave.setEnabled(val != null);
        fileSave.addActionListener(saveAction);
        // Sizing the button to its icon keeps it compact in the top-right corner.
        Dimension d = new Dimension(s.getIconWidth(), s.getIconHeight());
        fileSave.setSize(d);
        fileSave.setPreferredSize(d);
        fileSave.setToolTipText(UI.LABEL_SAVE_FILE);
        content.add(label);
        content.add(sp);
        content.add(close);
        content.add(fileSave);

        // The label sits at the top left and the save button at the top right. The scroll pane
        // stretches from just below the save button down to just above the close button, with
        // 4-pixel side margins, and the close button sits at the bottom.
        layout.putConstraint(SpringLayout.WEST, label, 4, SpringLayout.WEST, content);
        layout.putConstraint(SpringLayout.NORTH, label, 4, SpringLayout.NORTH, content);
        layout.putConstraint(SpringLayout.EAST, fileSave, -4, SpringLayout.EAST, content);
        layout.putConstraint(SpringLayout.NORTH, fileSave, 2, SpringLayout.NORTH, content);
        layout.putConstraint(SpringLayout.NORTH, sp, 4, SpringLayout.SOUTH, fileSave);
        layout.putConstraint(SpringLayout.WEST, sp, 4, SpringLayout.WEST, content);
        layout.putConstraint(SpringLayout.EAST, sp, -4, SpringLayout.EAST, content);
        layout.putConstraint(SpringLayout.SOUTH, sp, -4, SpringLayout.NORTH, close);
        // Placing the east edge half the button's preferred width right of the content centre
        // centres the button: with a preferred width of 80, the east edge sits 40 pixels right of
        // centre and the west edge 40 pixels left.
        layout.putConstraint(SpringLayout.EAST, close, close.getPreferredSize().width / 2, SpringLayout.HORIZONTAL_CENTER,
            content);
        layout.putConstraint(SpringLayout.SOUTH, close, -2, SpringLayout.SOUTH, content);

        return dlg;
    }
}
