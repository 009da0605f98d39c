/*
 * An abstract node of a diagram editor: it keeps named, grouped properties and sorts them into
 * categories for an inspector, paints itself as an icon with a border and pluggable drawing
 * extensions, and forwards property, state and object events to listeners kept in one
 * EventListenerList. Subclasses supply the connector geometry, while this class drives cloning,
 * bulk release, assignment from another node and search or replace over property text. The
 * constructor must finish initPrivateClass before initSystemProperties, because the system
 * properties attach the listener objects that initPrivateClass creates. doClone repeats that same
 * sequence on the copy. After release() most fields are null, and the listener registration
 * methods then return without doing anything.
 */
package com.pelvonia.asteria.flowbuilder2.base;

import com.pelvonia.asteria.flowbuilder2.dnd.DnDHandler;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectCloneEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectDrawingExtension;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectListener;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectMenuEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.event.DefaultComponentEditorDisplayable;
import com.pelvonia.asteria.flowbuilder2.event.LinkEvent;
import com.pelvonia.asteria.flowbuilder2.event.SearchEvent;
import com.pelvonia.asteria.flowbuilder2.plugin.DefaultInspectorAdapter;
import com.pelvonia.asteria.flowbuilder2.plugincall.connection.ConnectionAdapter;
import com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.property.IconProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.search.SearchResult;
import com.pelvonia.asteria.flowbuilder2.search.SearchTarget;
import com.pelvonia.asteria.flowbuilder2.search.SearchUtil;
import com.pelvonia.asteria.flowbuilder2.util.CloneTarget;
import com.pelvonia.asteria.flowbuilder2.util.DescriptionHolder;
import com.pelvonia.asteria.flowbuilder2.util.Releasable;
import com.pelvonia.asteria.flowengine2.search.SearchOptionEx;
import com.pelvonia.asteria.repository.search.PatternInfo;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.property.PointProperty;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyGroup;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyEditableEvent;
import com.pelvonia.gui.property.event.PropertyEditableListener;
import com.pelvonia.gui.property.inspector.PropertyEditable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

/**
 * Subclasses must supply connector lookup and the default input and output connectors. They may
 * override paintDecorations, loaded, doClone, doRelease and the search hooks. Each instance owns
 * its property list, its listener list and the Rectangle returned by getIconBounds.
 */
public abstract class BaseObject implements PropertyEditable, PropertyHolder, Cloneable, Releasable {

    /**
     * Dashed 2-pixel outline used for the selection border: butt caps, miter joins with limit 2,
     * and a one-element dash array {4}, so dashes of 4 alternate with gaps of 4 starting at phase
     * 0.
     */
    public static final Stroke DASH_STROKE;

    static {
        float[] pattern = { 4f };
        BasicStroke bs = new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 2f, pattern, 0f);

        DASH_STROKE = bs;
    }

    /**
     * Solid 2-pixel stroke used when a border colour is set without a custom stroke.
     */
    public static final Stroke BOLD_STROKE = new BasicStroke(2f);

    /**
     * Padding on every side of the icon. It is counted twice in getDefaultIconSize and added once
     * to the paint offset, so the icon sits centred in its bounds.
     */
    public static final int INSET = 2;

    /**
     * May be null. getObjectName, getDisplayName, getTooltip, getDnDHandler, getDefaultIcon and
     * isIgnoreByGetPrevious each fall back to a fixed value or to this object's own data when it
     * is.
     */
    private BaseObjectMetaData _meta = null;
    /**
     * Holder for the System category. initSystemProperties fills it with name, icon and location,
     * and doClone relies on those three coming first.
     */
    private Properties _systemProperties;

    private boolean _bSelected = false;
    /**
     * Lazily filled from getDefaultIconSize on the first getIconBounds call and reused after that
     * until setIconSize replaces it.
     */
    private Dimension _iconSize = null;
    /**
     * One Rectangle reused by every getIconBounds call, so callers that keep the result see it
     * move on the next call.
     */
    private Rectangle _bounds = new Rectangle();
    /**
     * Created on the first putAttribute. Until then, the get and remove calls return null.
     */
    private Map _attributeMap = null;
    private String _layer = null;
    /**
     * True between beginLoading and endLoading, which assign() wraps around doAssign.
     */
    private boolean _bLoading = false;
    private Description _description = null;
    private boolean _bDescriptionVisible = true;

    /**
     * Top-level properties of the Object category, in insertion order. Search and lookup walk them
     * in this order, so the first name match wins.
     */
    protected List _propList = new ArrayList();
    /**
     * Pairs of category name and PropertyHolder. The constructor adds System first and Object
     * second.
     */
    private List _categoryList = new ArrayList();
    /**
     * Null whenever no additional property is registered; removeAdditionalProperty resets it to
     * null when the last one goes.
     */
    private List _additionalPropList = null;

    private StringProperty _nameProp = new StringProperty("Name");

    /**
     * The icon's file name, wrapped in a FlowProperty. The wrapped IconProperty is what getIcon
     * and setIcon(Icon) reach through getWrappedProperty.
     */
    private FlowProperty _iconProp = new FlowProperty(new IconProperty("Icon"));

    //アイコンの位置はこの中で保持する
    protected PointProperty _locationProp = new PointProperty("Location");

    // 名称は近いが、delegate用途ではなく、純粋にlistener-watcher用途。
    private EventListenerList _listenerList = new EventListenerList();

    private boolean _bReadOnly = false;
    private Color _borderColor = null;
    private Stroke _borderStroke = null;

    /**
     * Forwards value changes of every registered property, group children included, to
     * PropertyEditableListeners as PropertyEditableEvents.
     */
    private PropertyChangeListener _allPropListener;
    private PropertyChangeListener _iconPropListener;
    private ChangeListener _descChangeListener;
    /**
     * Copy-on-write array of painters run after decorations. It is null rather than empty when
     * none are registered, and paintExtensions tests for that.
     */
    private BaseObjectDrawingExtension[] _drawExtensions = null;

    // 通常のコンストラクタ
    protected BaseObject(BaseObjectMetaData meta) {

        this._meta = meta;

        // The System holder must exist before initPrivateClass and the addCategory calls, because
        // the category list stores this very holder instance.
        this._systemProperties = new Properties(this);

        // classの初期化。
        this.initPrivateClass();

        // カテゴリーの初期化。
        this.addCategory(CATEGORY_SYSTEM, this._systemProperties);
        this.addCategory(CATEGORY_OBJECT, this);

        _locationProp.setDisplayName(UI.LABEL_LOCATION);
        try {
            _iconProp.setSaveType(3);

            // Hidden properties are also skipped by doPropertySearch and doPropertyTypeSearch,
            // which check isVisible, so icon and location never show up as property search hits.
            _iconProp.setVisible(false);
            _locationProp.setVisible(false);
            // Giving location a starting Point of (0,0) means getIconBounds and setIconLocation
            // find a non-null point on a fresh object.
            _locationProp.setValue(new Point());
        } catch (PropertyException e) {
            // 生成時は発生しないはず。
        }

        // プロパティの初期化。
        this.initSystemProperties();

    }

    // class内の必要な初期化を漏れなく行う。
    protected void initPrivateClass() {

        // initPrivateClass builds three listener objects bound to this instance. It runs from the
        // constructor and again from doClone, so a clone never shares listeners with its source.
        // It must run before any addProperty or initSystemProperties call, since both attach these
        // objects.
        this._allPropListener = new PropertyChangeListener() {
            public void propertyChanged(PropertyChangeEvent event) {
                BaseObject.this.firePropertyValueChanged(event);
            }

            public void propertyChanging(PropertyChangeEvent event) {
            }
        };

        // アイコンの変化通知用に。
        this._iconPropListener = new PropertyChangeListener() {
            public void propertyChanged(PropertyChangeEvent event) {
                BaseObject.this.fireStateChanged();
            }

            public void propertyChanging(PropertyChangeEvent event) {
            }
        };

        this._descChangeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                BaseObject.this.fireStateChanged();
            }
        };
    }

    /**
     * Overridable label for the name property. It is read each time initSystemProperties wraps the
     * name property.
     */
    protected String getDisplayNameOfNameProperty() {
        return UI.LABEL_NAME;
    }

    /**
     * Called from the constructor, so a subclass override runs before that subclass's own field
     * initialisers. The name property gets a fresh FlowProperty wrapper on each call, while icon
     * and location are added as they are. The icon listener is what turns icon file changes into
     * state-change events.
     */
    protected void initSystemProperties() {
        FlowProperty nameFp = new FlowProperty(this._nameProp);
        nameFp.setDisplayName(this.getDisplayNameOfNameProperty());
        this._systemProperties.addProperty(nameFp);

        this._systemProperties.addProperty(this._iconProp);
        this._systemProperties.addProperty(this._locationProp);

        //アイコンプロパティの変化を通知する
        this._iconProp.addPropertyChangeListener(this._iconPropListener);
    }

    public boolean isReadOnly() {
        return _bReadOnly;
    }

    public void setReadOnly(boolean b) {
        _bReadOnly = b;
    }

    public String getObjectName() {
        // Without metadata, the object name is the literal "Unknown", which getDisplayName also
        // returns in that case.
        return this._meta == null ? "Unknown" : this._meta.getName();
    }

    public BaseObjectMetaData getMetaData() {
        return this._meta;
    }

    public StringProperty getNameProperty() {
        return this._nameProp;
    }

    public String getName() {
        return this._nameProp.getValueAsString();
    }

    /**
     * Any PropertyException thrown by the name property is dropped, so a rejected name leaves the
     * old value without telling the caller.
     */
    public void setName(String value) {
        try {
            this._nameProp.setValue(value);
        } catch (PropertyException e) {
        }
    }

    public String getLayer() {
        return this._layer;
    }

    /**
     * The layer is pushed to the current description too. setDescription later copies it onto any
     * newly attached description.
     */
    public void setLayer(String s) {
        this._layer = s;

        if (this._description != null) {
            this._description.setLayer(s);
        }
    }

    public Icon getIcon() {

        // Relies on _iconProp always wrapping an IconProperty, as set up in the field initialiser
        // and kept by clone.
        return ((IconProperty) this._iconProp.getWrappedProperty()).getIcon();
    }

    /**
     * A null file name is ignored. Otherwise the name becomes both the default and the current
     * value, so the icon property starts out unchanged from its default. Errors are printed and
     * not rethrown.
     */
    void setDefaultIcon(String filename) {
        if (filename != null) {
            try {
                this._iconProp.setDefaultValue(filename);
                this._iconProp.setValue(filename);
            } catch (PropertyException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Goes through the property, so _iconPropListener turns the change into a fireStateChanged
     * call.
     */
    public void setIcon(String filename) throws PropertyException {
        this._iconProp.setValue(filename);
    }

    /**
     * Sets the icon object directly on the wrapped property, bypassing the file-name value. State
     * listeners are notified only when a different instance is set.
     */
    public void setIcon(Icon icon) {

        IconProperty ip = (IconProperty) this._iconProp.getWrappedProperty();
        if (ip.getIcon() != icon) {
            ip.setIcon(icon);
            this.fireStateChanged();
        }
    }

    /**
     * Prefers the metadata icon and falls back to the current icon when there is no metadata.
     */
    public Icon getDefaultIcon() {
        return this._meta != null ? this._meta.getIcon() : this.getIcon();
    }

    public String getDisplayName() {
        return this._meta == null ? this.getObjectName() : this._meta.getDisplayName();
    }

    // デフォルトで削除可能。
    public boolean canDelete() {
        return true;
    }

    //選択中か否か
    public boolean isSelected() {
        return this._bSelected;
    }

    public void setSelected(boolean b) {
        this._bSelected = b;
    }

    public Color getBorderColor() {
        return this._borderColor;
    }

    public void setBorderColor(Color c) {
        this._borderColor = c;
    }

    protected Stroke getBorderStroke() {
        return this._borderStroke;
    }

    protected void setBorderStroke(Stroke s) {
        this._borderStroke = s;
    }

    /**
     * Returns a copy, so callers cannot move the object by changing the returned Point.
     */
    public Point getIconLocation() {
        // clone。
        return new Point(this._locationProp.getPoint());
    }

    /**
     * The base version ignores the selection list and just relocates this object. Subclasses may
     * use the list to move related items.
     */
    public void move(Point p, List selection) {
        this.setIconLocation(p);
    }

    /**
     * When a point already exists, it is updated in place rather than through setValue. Only a
     * missing point is installed with setValue, and it gets its own copy of p.
     */
    public void setIconLocation(Point p) {
        // 変更する。
        Point loc = this._locationProp.getPoint();
        if (loc == null) {
            try {
                this._locationProp.setValue(new Point(p), false);
            } catch (PropertyException e) {
                // 発生しないはず。
            }
        } else {
            loc.setLocation(p);
        }
    }

    public Rectangle getBounds() {

        return this.getIconBounds();
    }

    /**
     * Always returns the shared _bounds, repositioned to the current location and sized to the
     * cached icon size. Changing _iconSize or the location shows up on the next call.
     */
    public Rectangle getIconBounds() {

        // 共有のRectangleを返す。
        Point p = this._locationProp.getPoint();

        if (this._iconSize == null) {
            this._iconSize = this.getDefaultIconSize();
        }

        this._bounds.setLocation(p);
        this._bounds.setSize(this._iconSize);

        return this._bounds;
    }

    /**
     * Icon size plus INSET on each side. For example, a 32x32 icon gives 32+4 by 32+4, which is
     * 36x36. It throws if getIcon returns null.
     */
    protected Dimension getDefaultIconSize() {
        Icon icon = this.getIcon();

        int is = BaseObject.INSET * 2;

        return new Dimension(icon.getIconWidth() + is, icon.getIconHeight() + is);
    }

    protected void setIconSize(Dimension dim) {
        this._iconSize = dim;
    }

    public boolean contains(Point p) {
        return this.contains(p, false);
    }

    /**
     * This base version ignores bIncludeDecolation and tests only the icon bounds.
     */
    public boolean contains(Point p, boolean bIncludeDecolation) {

        return this.getIconBounds().contains(p);
    }

    /**
     * Subclasses define connector hit-testing and placement. These abstract methods are the only
     * connector access this class declares.
     */
    public abstract Connector getConnectorByPoint(Point p);

    public abstract Connector getConnectorByPoint(Point p, boolean includeInput);

    public abstract Point getConnectorPoint(Connector con);

    public abstract Iterator getConnectors();

    public abstract Connector getDefaultInputConnector();

    public abstract Connector getDefaultOutputConnector();

    /**
     * Draws the icon offset by INSET, then the border over the full bounds, then subclass
     * decorations, then drawing extensions, so each later layer paints over the earlier ones.
     */
    public void paint(JComponent c, Graphics g) {
        Rectangle rect = this.getIconBounds();
        Icon icon = this.getIcon();

        // #1 contents。
        icon.paintIcon(c, g, rect.x + INSET, rect.y + INSET);

        // #2 border。
        paintBorder(c, g, rect.x, rect.y, rect.width, rect.height);

        // #3 warning等、objectごとの装飾。
        this.paintDecorations(c, g);

        paintExtensions(c, g, rect);
    }

    /**
     * Works in coordinates translated to the top-left of the bounds and restores translation,
     * stroke and colour at the end, so callers see the Graphics unchanged. Outlines use w-2 and
     * h-2 so that 2-pixel strokes stay inside the bounds: for 36x36 the rectangle spans 0..34.
     */
    private void paintBorder(JComponent c, Graphics g, int x, int y, int w, int h) {
        Graphics2D g2 = (Graphics2D) g;
        g2.translate(x, y);

        // 変更を戻す事。
        Stroke os = g2.getStroke();
        Color oc = g2.getColor();

        // Selection wins over any custom border: the dashed stroke is used with the border colour,
        // or black when no colour is set.
        if (this._bSelected) {
            g2.setStroke(DASH_STROKE);
            g2.setColor(this._borderColor != null ? this._borderColor : Color.black);
            g2.drawRect(0, 0, w - 2, h - 2);
        } else if (this._borderColor != null && this._borderStroke != null) {

            g2.setColor(this._borderColor);
            g2.setStroke(this._borderStroke);
            g2.drawRect(0, 0, w - 2, h - 2);
        } else if (this._borderColor != null) {
            g2.setColor(this._borderColor);
            g2.setStroke(BOLD_STROKE);
            g2.drawRect(0, 0, w - 2, h - 2);
        } else { // 通常の場合。
            // Default look is a bevel: a darker outline, lighter lines along the inner top and
            // left edges, and lighter lines along the outer bottom and right edges.
            g2.setColor(c.getBackground().darker());

            g2.drawRect(0, 0, w - 2, h - 2);

            g2.setColor(c.getBackground().brighter());
            g2.drawLine(1, h - 3, 1, 1);
            g2.drawLine(1, 1, w - 3, 1);

            g2.drawLine(0, h - 1, w - 1, h - 1);
            g2.drawLine(w - 1, h - 1, w - 1, 0);
        }

        // Graphicsを戻す。
        g2.translate(-x, -y);
        // Colour and stroke are put back only after the translation is undone, leaving the
        // Graphics as it was received.
        g2.setColor(oc);
        g2.setStroke(os);
    }

    protected void paintDecorations(JComponent c, Graphics g) {
        // 必要なら上書き。
    }

    /**
     * Each extension gets this object, the component, the Graphics2D and the shared bounds
     * rectangle, in the order they were added.
     */
    private void paintExtensions(JComponent c, Graphics g, Rectangle rect) {
        if (this._drawExtensions == null)
            return;

        Graphics2D g2 = (Graphics2D) g;
        for (int i = 0; i < this._drawExtensions.length; i++) {
            BaseObjectDrawingExtension de = this._drawExtensions[i];
            de.paint(this, c, g2, rect);
        }
    }

    /**
     * Grows the array by one and keeps the order of registration. The same extension can be added
     * twice and then paints twice.
     */
    public void addDrawingExtenstion(BaseObjectDrawingExtension de) {
        if (this._drawExtensions == null) {
            this._drawExtensions = new BaseObjectDrawingExtension[1];
            this._drawExtensions[0] = de;
        } else {
            BaseObjectDrawingExtension[] temp = new BaseObjectDrawingExtension[this._drawExtensions.length + 1];

            System.arraycopy(this._drawExtensions, 0, temp, 0, this._drawExtensions.length);
            temp[this._drawExtensions.length] = de;
            this._drawExtensions = temp;
        }
    }

    /**
     * Removes only the first occurrence by reference and leaves the array unchanged when the
     * extension is absent. With a single entry that matches, the field returns to null instead of
     * an empty array.
     */
    public void removeDrawingExtension(BaseObjectDrawingExtension de) {
        if (this._drawExtensions == null)
            return;

        if (this._drawExtensions.length == 1) {
            if (this._drawExtensions[0] == de) {
                this._drawExtensions = null;
            }
        } else {

            boolean b = false;
            for (int i = 0; i < this._drawExtensions.length; i++) {
                if (this._drawExtensions[i] == de) {
                    b = true;
                    break;
                }
            }

            if (b) {
                BaseObjectDrawingExtension[] temp = new BaseObjectDrawingExtension[this._drawExtensions.length - 1];

                int idx = 0;
                for (int i = 0; i < this._drawExtensions.length; i++) {
                    // Until the first match is skipped, idx equals i and only non-matching entries
                    // are copied. After that, idx is behind i, so every later entry is copied,
                    // duplicates included. For example, removing A from [A, B, A] gives [B, A].
                    if (this._drawExtensions[i] != de || idx != i) {
                        temp[idx++] = this._drawExtensions[i];
                    }
                }

                this._drawExtensions = temp;
            }
        }
    }

    public static final String CATEGORY_SYSTEM = "System";

    public static final String CATEGORY_OBJECT = "Object";

    /**
     * Names come back in the order the categories were added, so a fresh object yields System and
     * then Object.
     */
    public String[] getCategoryNames() {
        int len = this._categoryList.size();
        String[] ret = new String[len];

        for (int i = 0; i < len; i++) {
            Pair p = (Pair) this._categoryList.get(i);
            ret[i] = (String) p.first;
        }

        return ret;
    }

    /**
     * Every category name maps to an empty display string at this level.
     */
    public String getDisplayCategoryName(String name) {

        return "";
    }

    /**
     * Linear search by exact name. It returns null for an unknown category.
     */
    public PropertyHolder getPropertyHolder(String name) {
        int len = this._categoryList.size();

        for (int i = 0; i < len; i++) {
            Pair p = (Pair) this._categoryList.get(i);

            if (name.equals(p.first)) {
                return (PropertyHolder) p.second;
            }
        }

        return null;
    }

    /**
     * Appends without checking for duplicates, so repeating a name adds a second entry that
     * getPropertyHolder never reaches. Structure listeners are notified on every call.
     */
    protected void addCategory(String name, PropertyHolder category) {
        this._categoryList.add(new Pair(name, category));
        this.fireStructureChanged();
    }

    /**
     * Sets the owner and hooks value-change forwarding, including the children of a group, before
     * telling structure listeners. The listener object must already exist from initPrivateClass.
     */
    public void addProperty(Property prop) {
        this._propList.add(prop);

        prop.setOwner(this);
        this.doAddPropertyChangeListener(prop);

        this.fireStructureChanged();
    }

    /**
     * Recurses into properties whose type is "group", so a change to a nested child reaches
     * firePropertyValueChanged just like a top-level one.
     */
    void doAddPropertyChangeListener(Property prop) {
        prop.addPropertyChangeListener(this._allPropListener);

        // group対処
        if ("group".equals(prop.getType())) {
            // 配下を入れる。
            PropertyGroup group = (PropertyGroup) prop;
            for (int i = 0; i < group.getChildCount(); i++) {
                this.doAddPropertyChangeListener(group.getChild(i));
            }
        }
    }

    /**
     * Does nothing and fires nothing when the property was not in the list. On removal, it clears
     * the owner and unhooks the listeners recursively.
     */
    public void removeProperty(Property prop) {
        if (this._propList.remove(prop)) {
            prop.setOwner(null);
            this.doRemovePropertyChangeListener(prop);

            this.fireStructureChanged();
        }
    }

    void doRemovePropertyChangeListener(Property prop) {
        prop.removePropertyChangeListener(this._allPropListener);

        // group対処
        if ("group".equals(prop.getType())) {
            // 配下から外す。
            PropertyGroup group = (PropertyGroup) prop;
            for (int i = 0; i < group.getChildCount(); i++) {
                this.doRemovePropertyChangeListener(group.getChild(i));
            }
        }
    }

    /**
     * Checks each top-level property first. For groups it also checks the unwrapped group and all
     * of its descendants, so a nested child can be found by name. The first match in list order is
     * returned, or null when nothing matches.
     */
    public Property getProperty(String name) {

        for (int i = 0; i < this._propList.size(); i++) {
            Property prop = (Property) this._propList.get(i);

            if (prop.getName().equals(name)) {
                return prop;
            } else if ("group".equals(prop.getType())) {
                Property prop2 = PropertyUtil.getNakedProperty(prop);
                List list = ((PropertyGroup) prop2).getAllChildsAndSelf();
                for (int j = 0; j < list.size(); j++) {
                    Property prop3 = (Property) list.get(j);
                    if (prop3.getName().equals(name)) {
                        return prop3;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Propertyをdisplay nameから検索する。
     */
    public Property getPropertyByDisplayName(String name) {

        // Same walk as getProperty, but it compares display names. Two properties sharing a
        // display label resolve to whichever comes first.
        for (int i = 0; i < this._propList.size(); i++) {
            Property prop = (Property) this._propList.get(i);

            if (prop.getDisplayName().equals(name)) {
                return prop;
            } else if ("group".equals(prop.getType())) {
                Property prop2 = PropertyUtil.getNakedProperty(prop);
                List list = ((PropertyGroup) prop2).getAllChildsAndSelf();
                for (int j = 0; j < list.size(); j++) {
                    Property prop3 = (Property) list.get(j);
                    if (prop3.getDisplayName().equals(name)) {
                        return prop3;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Iterator over the live list, so adding or removing properties while iterating can fail.
     */
    public Iterator getProperties() {
        return this._propList.iterator();
    }

    public int getPropertyCount() {
        return this._propList.size();
    }

    // bExpandGroupの場合、PropertyGroupは子に展開する。
    public Iterator getProperties(boolean bExpandGroup) {
        if (!bExpandGroup) {
            return this.getProperties();
        }

        // When expanding, each group, judged on its unwrapped form, is replaced by all of its
        // children and is not returned itself. Plain properties are returned as stored, wrappers
        // included. Search, assign and applyLoadingDefault all use this expanded view.
        List ret = new ArrayList(this._propList.size());
        for (int i = 0; i < this._propList.size(); i++) {
            Property prop = (Property) this._propList.get(i);
            Property prop2 = PropertyUtil.getNakedProperty(prop);
            if (prop2 instanceof PropertyGroup) {
                ret.addAll(((PropertyGroup) prop2).getAllChilds());
            } else {
                ret.add(prop);
            }
        }

        return ret.iterator();
    }

    /**
     * Calls setup after the property is in the list, so setup can already find it through
     * getAdditionalProperty.
     */
    public void addAdditionalProperty(AdditionalPropertyInterface prop) {
        if (this._additionalPropList == null) {
            this._additionalPropList = new ArrayList();
        }

        this._additionalPropList.add(prop);
        prop.setup(this);

        this.fireStructureChanged();
    }

    /**
     * The list goes back to null when emptied, and cleanup runs after the removal. An unknown
     * property causes neither cleanup nor an event.
     */
    public void removeAdditionalProperty(AdditionalPropertyInterface prop) {
        if (this._additionalPropList == null)
            return;

        if (this._additionalPropList.remove(prop)) {
            if (this._additionalPropList.size() == 0) {
                this._additionalPropList = null;
            }
            prop.cleanup(this);

            this.fireStructureChanged();
        }
    }

    /**
     * Never returns null: the empty-list iterator stands in when no additional property exists.
     */
    public Iterator getAdditionalProperties() {
        if (this._additionalPropList == null)
            return Collections.EMPTY_LIST.iterator();
        else
            return this._additionalPropList.iterator();
    }

    /**
     * Looks up by internal name. assign matches additional properties this way.
     */
    public AdditionalPropertyInterface getAdditionalProperty(String name) {
        if (this._additionalPropList == null)
            return null;

        for (int i = 0; i < this._additionalPropList.size(); i++) {
            AdditionalPropertyInterface prop = (AdditionalPropertyInterface) this._additionalPropList.get(i);

            if (prop.getName().equals(name)) {
                return prop;
            }
        }

        return null;
    }

    public AdditionalPropertyInterface getAdditionalPropertyByDisplayName(String name) {
        if (this._additionalPropList == null)
            return null;

        for (int i = 0; i < this._additionalPropList.size(); i++) {
            AdditionalPropertyInterface prop = (AdditionalPropertyInterface) this._additionalPropList.get(i);

            if (prop.getDisplayName().equals(name)) {
                return prop;
            }
        }

        return null;
    }

    public Object getAttribute(String key) {

        return this._attributeMap == null ? null : this._attributeMap.get(key);
    }

    /**
     * Keys are replaced silently. Values that implement CloneTarget are cloned by doClone, and
     * values that implement Releasable are released by release().
     */
    public void putAttribute(String key, Object value) {
        if (this._attributeMap == null) {
            this._attributeMap = new HashMap();
        }

        this._attributeMap.put(key, value);
    }

    public Object removeAttribute(String key) {
        return this._attributeMap == null ? null : this._attributeMap.remove(key);
    }

    /**
     * super.clone makes a shallow copy, and doClone then replaces every collection and listener
     * that would otherwise be shared. The clone event is fired on the copy, whose listeners at
     * that point are only those added through the metadata in doClone. If Cloneable were missing,
     * the failure would surface as an IllegalStateException.
     */
    public Object clone() {
        try {
            BaseObject ret = (BaseObject) super.clone();
            this.doClone(ret);

            ret.fireObjectEvent(new BaseObjectCloneEvent(ret, this));

            return ret;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException();
        }
    }

    protected void doClone(BaseObject ret) {
        // The fresh listener list must be set before initPrivateClass and addProperty, so events
        // raised while building the copy never reach the source object's listeners.
        ret._listenerList = new EventListenerList();
        ret.initPrivateClass();

        ret._bounds = new Rectangle();

        ret._systemProperties = new Properties(ret);

        // Each property is cloned and added through addProperty, so the copy owns its clones and
        // forwards their changes to its own listeners.
        ret._propList = new ArrayList(this._propList.size());
        for (int i = 0; i < this._propList.size(); i++) {
            Property prop = (Property) this._propList.get(i);
            ret.addProperty((Property) prop.clone());
        }

        // The system properties are cloned before initSystemProperties runs, so the copy's System
        // category wraps the copy's own name, icon and location. The icon listener is attached to
        // the cloned icon property.
        ret._nameProp = (StringProperty) this._nameProp.clone();
        ret._iconProp = (FlowProperty) this._iconProp.clone();
        ret._locationProp = (PointProperty) this._locationProp.clone();

        // initSystemProperties refills the copy's System holder with three entries. The loop that
        // follows starts at that size and clones the source's entries from that index on, which
        // assumes both holders list their first entries in the same order.
        ret.initSystemProperties();

        // initSystemPropertiesで追加されなかった分を複製する。
        for (int i = ret._systemProperties.size(); i < this._systemProperties.size(); i++) {
            ret._systemProperties.addProperty((Property) this._systemProperties.getProperty(i).clone());
        }

        if (this._additionalPropList != null) {
            ret._additionalPropList = new ArrayList(this._additionalPropList.size());
            for (int i = 0; i < this._additionalPropList.size(); i++) {
                AdditionalPropertyInterface prop = (AdditionalPropertyInterface) this._additionalPropList.get(i);
                ret.addAdditionalProperty((AdditionalPropertyInterface) prop.clone());
            }
        }

        // Values that implement CloneTarget are cloned. Every other value is shared by reference
        // between source and copy.
        if (this._attributeMap != null) {
            HashMap map = new HashMap();
            for (Iterator it = this._attributeMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();

                String key = (String) entry.getKey();
                Object value = entry.getValue();

                if (value instanceof CloneTarget) {
                    map.put(key, ((CloneTarget) value).clone());
                } else {
                    map.put(key, value);
                }
            }

            ret._attributeMap = map;
        }

        // The metadata attaches its listeners to the copy, so the clone event fired in clone()
        // reaches them.
        if (this._meta != null) {
            this._meta.applyListeners(ret);
        }

        // Rebuilt so that the copy's categories point at the copy's own System holder and at the
        // copy itself, not at the source.
        ret._categoryList = new ArrayList(this._categoryList.size());
        ret.addCategory(CATEGORY_SYSTEM, ret._systemProperties);
        ret.addCategory(CATEGORY_OBJECT, ret);

        // The description is cloned when present.
        if (this._description != null) {

            ret._description = (Description) this._description.clone();
        }

        // The copy starts without a border colour, so it paints with the normal bevel or the
        // selection dash rather than the source's highlight.
        ret._borderColor = null;

    }

    public Properties getSystemProperties() {
        return this._systemProperties;
    }

    /**
     * Falls back to an empty string when there is no metadata.
     */
    public String getTooltip() {
        return this._meta == null ? "" : this._meta.getTooltip();
    }

    /**
     * Dispatch has three tiers. ConnectionAdapters are called first. Then every other listener is
     * called, except DefaultInspectorAdapter and DefaultComponentEditorDisplayable instances. The
     * DefaultInspectorAdapter is called last, and only if no listener in the second tier was
     * called. If several DefaultInspectorAdapters are registered, the last one found is used. The
     * shared undoable event is committed after all listeners have run.
     */
    public void doubleClick(BaseHolder holder, boolean bEditable) {
        // すべてのリスナに対して命令。
        BaseObjectListener[] ls = this._listenerList.getListeners(BaseObjectListener.class);

        if (ls.length == 0)
            return;

        BaseObjectUndoableEvent e = new BaseObjectUndoableEvent(holder, this, bEditable, 102);

        // connectionAdapter優先。
        for (int i = 0; i < ls.length; i++) {
            if (ls[i] instanceof ConnectionAdapter) {
                ls[i].onDoubleClick(e);
            }
        }

        // 次に他のListener優先。
        boolean isDoubleClicked = false;
        // Set when a listener that is not a ConnectionAdapter is a DefaultInspectorAdapter. A
        // later one overwrites an earlier one.
        DefaultInspectorAdapter defaultInspectorAdapter = null;
        for (int i = 0; i < ls.length; i++) {
            if (!(ls[i] instanceof ConnectionAdapter)) {
                if (ls[i] instanceof DefaultInspectorAdapter) {
                    defaultInspectorAdapter = (DefaultInspectorAdapter) ls[i];
                } else {
                    if (!(ls[i] instanceof DefaultComponentEditorDisplayable)) { // DefaultComponentEditorDisplayableには通知しない。
                        ls[i].onDoubleClick(e);
                        isDoubleClicked = true;
                    }
                }
            }
        }
        // 上で他のコンポーネントがdoubledClickされていなければ、Inspectorを呼び出す。
        if (defaultInspectorAdapter != null && !isDoubleClicked) {
            defaultInspectorAdapter.onDoubleClick(e);
        }

        // 操作の登録。
        e.commit();

    }

    /**
     * Sends the double-click event to the first DefaultInspectorAdapter only. The event is
     * committed even when none is found, as long as any BaseObjectListener exists.
     */
    public void editInspector(BaseHolder holder, boolean bEditable) {
        // DefaultInspectorAdapterに対して命令。
        BaseObjectListener[] listners = this._listenerList.getListeners(BaseObjectListener.class);

        if (listners.length == 0)
            return;

        BaseObjectUndoableEvent e = new BaseObjectUndoableEvent(holder, this, bEditable, 102);

        for (BaseObjectListener listener : listners) {
            if (listener instanceof DefaultInspectorAdapter) {
                listener.onDoubleClick(e);
                break;
            }
        }

        e.commit();

    }

    // ChangeListenerへの通知。
    public void fireStateChanged() {
        // A new ChangeEvent is created only when there are listeners. The icon property,
        // description changes, setIcon(Icon) and the description setters all reach here.
        EventListener[] ls = this._listenerList.getListeners(ChangeListener.class);

        if (ls.length > 0) {
            ChangeEvent e = new ChangeEvent(this);
            for (int i = 0; i < ls.length; i++) {
                ChangeListener l = (ChangeListener) ls[i];
                l.stateChanged(e);
            }
        }
    }

    /**
     * Wraps the original property event so listeners can see which property changed and on which
     * object.
     */
    public void firePropertyValueChanged(PropertyChangeEvent event) {
        EventListener[] ls = this._listenerList.getListeners(PropertyEditableListener.class);

        if (ls.length > 0) {
            PropertyEditableEvent e = new PropertyEditableEvent(this, event);
            for (int i = 0; i < ls.length; i++) {
                PropertyEditableListener l = (PropertyEditableListener) ls[i];
                l.valueChanged(e);
            }
        }
    }

    /**
     * Sent after any property, category or additional property is added or removed.
     */
    public void fireStructureChanged() {
        EventListener[] ls = this._listenerList.getListeners(PropertyEditableListener.class);

        if (ls.length > 0) {
            PropertyEditableEvent e = new PropertyEditableEvent(this, 2);
            for (int i = 0; i < ls.length; i++) {
                PropertyEditableListener l = (PropertyEditableListener) ls[i];
                l.structureChanged(e);
            }
        }
    }

    // Listenerの管理系。
    public void addPropertyEditableListener(PropertyEditableListener l) {
        // _listenerList is null only after doRelease. Registering on a released object is silently
        // ignored.
        if (this._listenerList == null) // 既に削除後
            return;

        this._listenerList.add(PropertyEditableListener.class, l);
    }

    public void removePropertyEditableListener(PropertyEditableListener l) {
        if (this._listenerList == null)
            return;

        this._listenerList.remove(PropertyEditableListener.class, l);
    }

    public void addChangeListener(ChangeListener l) {
        if (this._listenerList == null) // 既に削除後
            return;

        this._listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        if (this._listenerList == null)
            return;

        this._listenerList.remove(ChangeListener.class, l);
    }

    public void addBaseObjectListener(BaseObjectListener l) {
        if (this._listenerList == null) // 既に削除後
            return;

        this._listenerList.add(BaseObjectListener.class, l);
    }

    public void removeBaseObjectListener(BaseObjectListener l) {
        if (this._listenerList == null)
            return;

        this._listenerList.remove(BaseObjectListener.class, l);
    }

    /**
     * Matches the exact runtime class, not subclasses. It scans the raw pair array of
     * EventListenerList, which mixes Class entries with listeners, so the instanceof test skips
     * the Class entries.
     */
    public BaseObjectListener getBaseObjectListener(Class<? extends BaseObjectListener> clazz) {
        if (this._listenerList == null)
            return null;

        for (Object obj : this._listenerList.getListenerList()) {
            if (obj instanceof BaseObjectListener) {
                if (((BaseObjectListener) obj).getClass() == clazz) {
                    return (BaseObjectListener) obj;
                }

            }
        }
        return null;
    }

    // Listenerへの通知。
    void fireObjectEvent(int id) {
        // The cast is valid because EventListenerList.getListeners returns an array of the
        // requested listener type.
        EventListener[] ls = this._listenerList.getListeners(BaseObjectListener.class);

        if (ls == null || ls.length == 0)
            return;

        this.fireObjectEvent((BaseObjectListener[]) ls, new BaseObjectEvent(this, id));
    }

    /**
     * BaseObjectListenerに通知します。
     */
    void fireObjectEvent(BaseHolder ownerHolder, int id) {
        EventListener[] ls = this._listenerList.getListeners(BaseObjectListener.class);

        if (ls == null || ls.length == 0)
            return;

        this.fireObjectEvent((BaseObjectListener[]) ls, new BaseObjectEvent(ownerHolder, this, id));
    }

    void fireObjectEvent(BaseObjectEvent e) {
        EventListener[] ls = this._listenerList.getListeners(BaseObjectListener.class);

        if (ls == null || ls.length == 0)
            return;

        this.fireObjectEvent((BaseObjectListener[]) ls, e);
    }

    /**
     * Maps event ids to callbacks: 1 created, 2 destroyed, 5 cloned (the event must be a
     * BaseObjectCloneEvent), 11 added and 12 removed. Any other id throws IllegalStateException on
     * the first listener.
     */
    private void fireObjectEvent(BaseObjectListener[] ls, BaseObjectEvent e) {

        for (int i = 0; i < ls.length; i++) {
            switch (e.getId()) {
            case 1:
                ls[i].created(e);
                break;
            case 2:
                ls[i].destroyed(e);
                break;
            case 5:
                ls[i].cloned((BaseObjectCloneEvent) e);
                break;
            case 11:
                ls[i].added(e);
                break;
            case 12:
                ls[i].removed(e);
                break;
            default:
                throw new IllegalStateException();
            }
        }
    }

    /**
     * Tells each BaseObjectListener that loading has begun.
     */
    void fireLoading(BaseHolder ownerHolder) {
        BaseObjectListener[] ls = this._listenerList.getListeners(BaseObjectListener.class);

        if (ls != null && ls.length != 0) {
            BaseObjectEvent e = new BaseObjectEvent(ownerHolder, this, 3);
            for (int i = 0; i < ls.length; i++) {
                ls[i].loading(e);
            }
        }
    }

    /**
     * The subclass hook loaded runs before any listener's loaded, so listeners see the object's
     * own post-load setup.
     */
    void fireLoaded(Object ownerObject, BaseHolder ownerHolder) {
        this.loaded(ownerObject, ownerHolder);

        BaseObjectListener[] ls = this._listenerList.getListeners(BaseObjectListener.class);

        if (ls != null && ls.length != 0) {
            BaseObjectEvent e = new BaseObjectEvent(ownerHolder, this, 4);
            for (int i = 0; i < ls.length; i++) {
                ls[i].loaded(e);
            }
        }
    }

    /**
     * Walks the expanded properties and sets each FlowProperty that has a loading default from its
     * string form. A null default leaves the property alone, and conversion errors are ignored.
     */
    void applyLoadingDefault() {
        for (Iterator it = this.getProperties(true); it.hasNext();) {
            Object o = it.next();
            if (o instanceof FlowProperty) {
                FlowProperty prop = (FlowProperty) o;
                String s = prop.getLoadingDefault();
                if (s != null) {
                    try {
                        prop.setValueAsString(s);
                    } catch (PropertyException e) {
                    }
                }
            }
        }
    }

    protected void loaded(Object ownerObject, BaseHolder ownerHolder) {
        // 必要なら上書き。
    }

    /**
     * Each listener may add items to the same popup menu, in listener order.
     */
    public void fireMenuPopup(BaseHolder holder, boolean bEditable, JPopupMenu menu) {
        BaseObjectListener[] ls = this._listenerList.getListeners(BaseObjectListener.class);

        if (ls != null && ls.length != 0) {
            BaseObjectMenuEvent e = new BaseObjectMenuEvent(holder, this, bEditable, menu);
            for (int i = 0; i < ls.length; i++) {
                ls[i].menuPopup(e);
            }
        }
    }

    /**
     * The event is bound to this object before dispatch. Id 21 calls linked and 22 calls unlinked;
     * any other id throws on the first listener. Nothing happens, not even setObject, when there
     * are no listeners.
     */
    void fireLinkEvent(LinkEvent e) {
        BaseObjectListener[] ls = this._listenerList.getListeners(BaseObjectListener.class);

        if (ls != null && ls.length != 0) {
            e.setObject(this);

            for (int i = 0; i < ls.length; i++) {
                switch (e.getId()) {
                case 21:
                    ls[i].linked(e);
                    break;
                case 22:
                    ls[i].unlinked(e);
                    break;
                default:
                    throw new IllegalStateException();
                }
            }
        }
    }

    /*
     * ###############################################################
     * # release 関連 #
     * ###############################################################
     */
    public void release() {

        // map内のReleasableも解放する。
        if (this._attributeMap != null) {
            // Attribute values that implement Releasable are released before the map is dropped.
            // Values shared with a clone are released for both objects.
            for (Iterator it = this._attributeMap.values().iterator(); it.hasNext();) {
                Object o = it.next();
                if (o instanceof Releasable)
                    ((Releasable) o).release();
            }
            this._attributeMap = null;
        }

        this.doRelease();
    }

    /**
     * Clears system properties, runs cleanup on each additional property, detaches every top-level
     * property (clearing its owner and unhooking forwarding), and removes the icon and description
     * listeners. Nulling _listenerList last turns the add and remove listener methods into no-ops.
     */
    protected void doRelease() {
        if (this._systemProperties != null) {
            this._systemProperties.clear();
            this._systemProperties = null;
        }

        this._iconSize = null;
        this._bounds = null;
        this._layer = null;

        if (this._additionalPropList != null) {
            for (int i = 0; i < this._additionalPropList.size(); i++) {
                AdditionalPropertyInterface prop = (AdditionalPropertyInterface) this._additionalPropList.get(i);
                prop.cleanup(this);
            }

            this._additionalPropList.clear();
            this._additionalPropList = null;
        }

        if (this._propList != null) {
            for (int i = 0; i < this._propList.size(); i++) {
                Property prop = (Property) this._propList.get(i);
                prop.setOwner(null);
                this.doRemovePropertyChangeListener(prop);
            }

            this._propList.clear();
            this._propList = null;
        }

        if (this._categoryList != null) {
            this._categoryList.clear();
            this._categoryList = null;
        }

        //アイコンプロパティとリスナを外す
        if (this._iconProp != null) {
            this._iconProp.removePropertyChangeListener(this._iconPropListener);
            this._iconProp = null;
        }

        if (this._description != null) {

            this._description.removeChangeListener(this._descChangeListener);
            this._description = null;
        }

        this._locationProp = null;

        this._listenerList = null;

        this._allPropListener = null;
        this._iconPropListener = null;
        this._descChangeListener = null;

    }

    /*
     * ###############################################################
     * # release 関連終わり #
     * ###############################################################
     */

    void beginLoading() {
        // Paired with endLoading. assign calls the pair in try/finally so the flag is cleared even
        // when doAssign throws.
        this._bLoading = true;
    }

    void endLoading() {
        this._bLoading = false;
    }

    public boolean isLoading() {
        return this._bLoading;
    }

    public Description getDescription() {
        return this._description;
    }

    /**
     * When the description changes, the old one loses the change listener and its layer. The new
     * one gets orderability (only when this object is a DescriptionHolder), the change listener
     * and the current layer. One state-change event follows. Setting the same instance again does
     * nothing.
     */
    public void setDescription(Description desc) {

        if (this._description != desc) {
            if (this._description != null) {
                this._description.removeChangeListener(this._descChangeListener);
                this._description.setLayer(null);
            }

            this._description = desc;

            if (this instanceof DescriptionHolder && this._description != null) {
                this._description.setOrderable(((DescriptionHolder) this).isDescriptionOrderable());
            }

            if (this._description != null) {
                this._description.addChangeListener(this._descChangeListener);
                this._description.setLayer(this._layer);
            }

            this.fireStateChanged();
        }
    }

    /**
     * False whenever there is no description, whatever the flag says.
     */
    public boolean isDescriptionVisible() {
        return this._description != null && this._bDescriptionVisible;
    }

    public boolean canDescriptionVisible() {
        return true;
    }

    /**
     * Fires only on an actual change of the flag.
     */
    public void setDescriptionVisible(boolean b) {
        if (this._bDescriptionVisible != b) {
            this._bDescriptionVisible = b;
            this.fireStateChanged();
        }
    }

    /**
     * Places the description at the top-right corner of the bounds. For example, bounds
     * (100,50,36,36) give (136,50). Without a description nothing changes and no event is fired.
     */
    public void setDescriptionLocationToDefault() {
        if (this._description != null) {
            Rectangle r = this.getBounds();

            int x = r.x + r.width;
            int y = r.y;

            this._description.setLocation(x, y);

            this.fireStateChanged();
        }
    }

    /**
     * Unless the option asks for a property-type search, objects whose display name is not a
     * target type are skipped entirely. Otherwise kind 1 runs the property search, 11 searches
     * "flow" variables, 12 searches external variables and 13 searches "system" variables. Other
     * kinds run no local search. Every BaseObjectListener then gets extendedSearch, even when a
     * local search returned early.
     */
    public void search(SearchEvent e) {

        SearchOptionEx option = e.getSearchOption();
        if (option != null && !option.isPropertyTypeSearch() && !option.isTargetType(this.getDisplayName())) {
            return;
        }

        e.setBaseObject(this);
        switch (e.getSearchKind()) {
        case 1:
            this.doPropertySearch(e);
            break;
        case 11:
            this.doVariableSearch(e, "flow");
            break;
        case 12:
            this.doExternalVariableSearch(e);
            break;
        case 13:
            this.doVariableSearch(e, "system");
            break;

        default:
            break;
        }

        BaseObjectListener[] ls = this._listenerList.getListeners(BaseObjectListener.class);

        if (ls != null && ls.length != 0) {
            for (int i = 0; i < ls.length; i++) {
                ls[i].extendedSearch(e);
            }
        }
    }

    /**
     * Expects a non-null option. A property-type search is handed over entirely to
     * doPropertyTypeSearch.
     */
    protected void doPropertySearch(SearchEvent e) {

        SearchOptionEx option = e.getSearchOption();
        PatternInfo[] patterns = e.getPatterns();
        if (option.isPropertyTypeSearch()) {
            this.doPropertyTypeSearch(e, option);
            return;
        }

        // The object's name and type are reported under the pseudo-names "#Name" and "#Type". They
        // are added before the property filter below, so they stay in the results even if that
        // filter stops the search.
        if (SearchUtil.isMatch(this.getName(), patterns)) {
            SearchResult sr = e.createResult();
            sr.setPropertyName("#Name");
            sr.setValue(this.getName());
            e.addResult(sr);
        }
        if (SearchUtil.isMatch(this.getDisplayName(), patterns)) {
            SearchResult sr = e.createResult();
            sr.setPropertyName("#Type");
            sr.setValue(this.getDisplayName());
            e.addResult(sr);
        }

        // 指定プロパティの値が一致しなければ対象外。
        Map<String, String> propMap = option.getCheckProperties();
        // Each listed property acts as a filter. A property that exists and has a non-empty value
        // different from the expected value ends the search. Missing properties and empty values
        // do not disqualify. For example, with {"Mode":"A"}, a Mode of "B" stops here, while ""
        // continues.
        if (propMap != null) {
            for (String name : propMap.keySet()) {
                Property prop = this.getProperty(name);
                if (prop != null) {
                    String value = prop.getValueAsString();
                    if (!StringUtil.isEmpty(value)) {
                        if (!value.equals(propMap.get(name))) {
                            return;
                        }
                    }
                }
            }
        }

        // Only visible properties are searched. For a FlowProperty set to use a macro, the macro
        // text is matched instead of the value. Empty or null text is never matched.
        for (Iterator it = this.getProperties(true); it.hasNext();) {
            Property prop = (Property) it.next();
            if (!prop.isVisible())
                continue;

            String str = prop.getValueAsString();

            if (prop instanceof FlowProperty) {
                FlowProperty fp = (FlowProperty) prop;
                if (fp.isUseMacro()) {
                    str = fp.getMacro();
                }
            }

            if (str != null && str.length() != 0) {
                if (SearchUtil.isMatch(str, patterns)) {
                    SearchResult sr = e.createResult();
                    sr.setPropertyName(prop.getName());
                    sr.setValue(str);
                    e.addResult(sr);
                }
            }
        }

        // Additional properties take part only when they implement SearchTarget. Each target
        // string is matched on its own and reported under the property's name.
        for (Iterator it = this.getAdditionalProperties(); it.hasNext();) {
            AdditionalPropertyInterface prop = (AdditionalPropertyInterface) it.next();

            if (!(prop instanceof SearchTarget))
                continue;

            SearchTarget st = (SearchTarget) prop;
            String[] strs = st.getTargetStrings();
            for (int i = 0; i < strs.length; i++) {
                if (SearchUtil.isMatch(strs[i], patterns)) {
                    SearchResult sr = e.createResult();
                    sr.setPropertyName(prop.getName());
                    sr.setValue(strs[i]);
                    e.addResult(sr);
                }
            }
        }

        // The description text is searched only when the option asks for it, and it is reported as
        // "#Description".
        if (option.isSearchDescription() && this.getDescription() != null) {
            Description desc = this.getDescription();

            if (SearchUtil.isMatch(desc.getText(), patterns)) {
                SearchResult sr = e.createResult();
                sr.setPropertyName("#Description");
                sr.setValue(desc.getText());
                e.addResult(sr);
            }
        }
    }

    /**
     * Only visible expanded properties are passed on; SearchUtil decides matching and adds
     * results.
     */
    protected void doPropertyTypeSearch(SearchEvent e, SearchOptionEx option) {

        for (Iterator it = this.getProperties(true); it.hasNext();) {
            Property prop = (Property) it.next();
            if (!prop.isVisible())
                continue;

            SearchUtil.searchProperty(e, option, prop);
        }
    }

    /**
     * Only FlowProperty macro text is examined, and visibility is not checked. Matches are found
     * with the given prefix and the event's variable name. In replace mode, the rewritten macro is
     * applied at once, and its UndoableEdit and new text are stored on the result so the change
     * can be undone.
     */
    protected void doVariableSearch(SearchEvent e, String prefix) {

        String varname = e.getString();

        for (Iterator it = this.getProperties(true); it.hasNext();) {
            String str = null;
            Property prop = (Property) it.next();

            if (prop instanceof FlowProperty) {
                FlowProperty fp = (FlowProperty) prop;
                str = fp.getMacro();
            }

            if (str != null && str.length() != 0 && SearchUtil.searchVarExpression(str, prefix, varname)) {
                SearchResult sr = e.createResult();
                sr.setPropertyName(prop.getName());
                sr.setValue(str);

                if (e.isReplace()) {
                    String replaceResult = SearchUtil.replaceVarExpression(str, prefix, varname, e.getReplaceStr(),
                            true);

                    UndoableEdit undo = ((FlowProperty) prop).setMacro(replaceResult);

                    sr.setUndo(undo);
                    sr.setReplacedValue(replaceResult);
                }

                e.addResult(sr);
            }
        }

        for (Iterator it = this.getAdditionalProperties(); it.hasNext();) {
            AdditionalPropertyInterface api = (AdditionalPropertyInterface) it.next();

            if (!(api instanceof SearchTarget))
                continue;

            SearchTarget st = (SearchTarget) api;

            String[] strs = st.getTargetStrings();
            if (strs == null || strs.length == 0)
                continue;

            for (int i = 0; i < strs.length; i++) {
                String str = strs[i];
                if (SearchUtil.searchVarExpression(str, prefix, varname)) {
                    SearchResult sr = e.createResult();
                    sr.setPropertyName(api.getName());
                    sr.setValue(str);

                    if (e.isReplace()) {
                        String replaceResult = SearchUtil.replaceVarExpression(str, prefix, varname, e.getReplaceStr(),
                                true);

                        try {
                            // Pattern.quote makes the whole original string a literal pattern, so
                            // regex characters in the text cannot change what the SearchTarget
                            // replaces.
                            UndoableEdit undo = st.replace(Pattern.compile(Pattern.quote(str)), str, replaceResult);
                            sr.setUndo(undo);
                            sr.setReplacedValue(replaceResult);
                        } catch (PropertyException ex) {
                            ex.printStackTrace();
                        }
                    }

                    e.addResult(sr);
                }
            }
        }
    }

    protected void doExternalVariableSearch(SearchEvent e) {

        // The search string must look like group/name and is split at the first '/'. For example,
        // "G1/a/b" gives group "G1" and name "a/b". Without a '/', this method returns at once,
        // but the caller still runs the listeners' extendedSearch.
        int idx = e.getString().indexOf('/');
        if (idx == -1)
            return;
        String groupName = e.getString().substring(0, idx);
        String varName = e.getString().substring(idx + 1);

        for (Iterator it = this.getProperties(true); it.hasNext();) {
            String str = null;
            Property prop = (Property) it.next();

            if (prop instanceof FlowProperty) {
                FlowProperty fp = (FlowProperty) prop;
                str = fp.getMacro();
            }

            if (str != null && str.length() != 0 && SearchUtil.searchExvarExpression(str, groupName, varName)) {
                SearchResult sr = e.createResult();
                sr.setPropertyName(prop.getName());
                sr.setValue(str);

                if (e.isReplace()) {

                    // The replacement string must also contain '/'. Otherwise an
                    // IllegalStateException carrying that string is thrown, but only once a match
                    // is found in replace mode.
                    idx = e.getReplaceStr().indexOf('/');
                    if (idx == -1) {
                        throw new IllegalStateException(e.getReplaceStr());
                    }
                    String newGroupName = e.getReplaceStr().substring(0, idx);
                    String newVarName = e.getReplaceStr().substring(idx + 1);

                    String replaceResult = SearchUtil.replaceExvarExpression(str, groupName, varName, newGroupName,
                            newVarName, true);

                    UndoableEdit undo = ((FlowProperty) prop).setMacro(replaceResult);

                    sr.setUndo(undo);
                    sr.setReplacedValue(replaceResult);
                }

                e.addResult(sr);
            }
        }

        // Same handling as in doVariableSearch for SearchTarget strings, with group and name
        // replaced separately. Replacement errors are printed, so the result is then recorded
        // without an undo or replaced value.
        for (Iterator it = this.getAdditionalProperties(); it.hasNext();) {
            AdditionalPropertyInterface api = (AdditionalPropertyInterface) it.next();

            if (!(api instanceof SearchTarget))
                continue;

            SearchTarget st = (SearchTarget) api;

            String[] strs = st.getTargetStrings();
            if (strs == null || strs.length == 0)
                continue;

            for (int i = 0; i < strs.length; i++) {
                String str = strs[i];
                if (SearchUtil.searchExvarExpression(str, groupName, varName)) {
                    SearchResult sr = e.createResult();
                    sr.setPropertyName(api.getName());
                    sr.setValue(str);

                    if (e.isReplace()) {
                        idx = e.getReplaceStr().indexOf('/');
                        if (idx == -1) {
                            throw new IllegalStateException(e.getReplaceStr());
                        }
                        String newGroupName = e.getReplaceStr().substring(0, idx);
                        String newVarName = e.getReplaceStr().substring(idx + 1);

                        String replaceResult = SearchUtil.replaceExvarExpression(str, groupName, varName,
                                newGroupName, newVarName, true);

                        try {
                            UndoableEdit undo = st.replace(Pattern.compile(Pattern.quote(str)), str, replaceResult);
                            sr.setUndo(undo);
                            sr.setReplacedValue(replaceResult);
                        } catch (PropertyException ex) {
                            ex.printStackTrace();
                        }
                    }

                    e.addResult(sr);
                }
            }
        }
    }

    /**
     * Null when there is no metadata.
     */
    public DnDHandler getDnDHandler() {
        return this._meta == null ? null : this._meta.getDnDHandler();
    }

    /**
     * False when there is no metadata.
     */
    public boolean isIgnoreByGetPrevious() {
        return this._meta == null ? false : this._meta.isIgnoreByGetPrevious();
    }

    /**
     * このObjectに対してほかのObjectのプロパティを代入します。
     */
    public UndoableEdit assign(BaseObject target) {

        // Collects one undo entry per change. The result is null when nothing changed, the single
        // edit when there is one, and otherwise a finished CompoundEdit over all of them in order.
        ArrayList<UndoableEdit> list = new ArrayList<UndoableEdit>();
        this.beginLoading();
        try {
            this.doAssign(list, target);
        } finally {
            this.endLoading();
        }

        if (list.size() == 0) {
            return null;
        }

        if (list.size() == 1) {
            return list.get(0);
        }

        CompoundEdit ce = new CompoundEdit();
        for (int i = 0; i < list.size(); i++) {
            ce.addEdit(list.get(i));
        }
        ce.end();

        return ce;
    }

    /**
     * Copies values from the source's expanded properties onto this object's properties with the
     * same name. getProperty also reaches into groups, and names without a counterpart are
     * skipped. Additional properties are matched by name and copied with their own assign.
     * Rejected values are printed and skipped.
     */
    protected void doAssign(List<UndoableEdit> list, BaseObject target) {
        for (Iterator it = target.getProperties(true); it.hasNext();) {
            Property prop = (Property) it.next();
            Property prop2 = this.getProperty(prop.getName());

            if (prop2 != null) {
                try {
                    UndoableEdit undo = prop2.setValue(prop.getValue());
                    if (undo != null) {
                        list.add(undo);
                    }
                } catch (PropertyException ex) {
                    ex.printStackTrace();
                }
            }
        }

        for (Iterator it = target.getAdditionalProperties(); it.hasNext();) {
            AdditionalPropertyInterface api = (AdditionalPropertyInterface) it.next();

            AdditionalPropertyInterface api2 = this.getAdditionalProperty(api.getName());
            if (api2 != null) {
                UndoableEdit undo = api2.assign(api);
                if (undo != null) {
                    list.add(undo);
                }
            }
        }
    }

    /**
     * The base version does nothing on drop and returns no undo edit.
     */
    public UndoableEdit doDropAction() {
        return null;
    }

}
