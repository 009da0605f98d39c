/*
 * Provides the central canvas of the mapper editor, which sits between an input table and an
 * output table owned by an enclosing MapperContainer, and extends the grid editor with
 * mapping-specific linking, layers and painting. A link dragged from a function connector can be
 * dropped on a table row, and existing links can be relinked to another row. Both paths turn the
 * row under the mouse into a connector through prepareConnector and record a single undoable edit.
 * Deleting links also removes unknown mapping items they leave behind, and paste rebinds copied
 * table ends by their serialized names. New objects, links and descriptions take the container's
 * current layer, which also drives shading, image export and scrolling.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectManager;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.command.LinkCommand;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.core.GridPanel;
import com.pelvonia.asteria.flowbuilder2.core.Selection;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.dnd.CompositeFunctionTransferable;
import com.pelvonia.asteria.flowbuilder2.dnd.MapperSelectionTransferable;
import com.pelvonia.asteria.flowbuilder2.dnd.SelectionTransferable;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.CopyStreamDefinitionAction;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMappingContext;
import com.pelvonia.asteria.flowbuilder2.formula.AddFormulaAction;
import com.pelvonia.asteria.flowbuilder2.formula.SelectFormulaAction;
import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.function.FunctionManager;
import com.pelvonia.asteria.flowbuilder2.function.FunctionTransferable;
import com.pelvonia.asteria.flowbuilder2.menu.edit.ReturnFlowAction;
import com.pelvonia.asteria.flowbuilder2.menu.edit.SelectionAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.SaveImageToFileAction;
import com.pelvonia.asteria.flowbuilder2.menu.view.ShowReferenceAction;
import com.pelvonia.asteria.flowbuilder2.palette.Palette;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.util.SingletonMap;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.line.LinkLine;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

public class MapperPanel extends GridPanel {

    /**
     * Fill drawn behind the icon of any object not on the current layer, so such objects look set
     * apart while still visible.
     */
    private static final Color OTHER_LAYER_COLOR = new Color(0xec, 0xe9, 0xd8);

    private boolean _bMouseEntered = false;
    /**
     * Table-side selection whose link lines paintChildren draws over the children; null means
     * nothing extra to draw.
     */
    private TableSelection _tableSelection = null;
    private Mappings _mappings;
    /**
     * Extra lines drawn over the canvas and in exported images; kept null while empty so the paint
     * loops can skip it with one check.
     */
    private List _specialLines = null;
    /**
     * Cached enclosing container, resolved lazily by getContainer because it is not known until
     * the panel is placed in the hierarchy.
     */
    private MapperContainer _mc = null;
    /**
     * Non-null only between a left press on a table edge strip and the matching release; while
     * set, drag and release events go to the container's relink handling instead of the grid base.
     */
    private MapperTable _relinkTable = null;

    /**
     * Hands the mappings and the function drag flavor to the grid base and keeps its own typed
     * reference for the mapper-specific calls below.
     */
    public MapperPanel(Mappings map) {
        super(map, FunctionTransferable.FUNCTION_FLAVOR);

        this._mappings = map;
    }

    /**
     * Looks up the nearest MapperContainer ancestor once and reuses it afterwards; before the
     * panel is added to a container this returns null and keeps trying on later calls.
     */
    private MapperContainer getContainer() {
        if (this._mc == null) {
            this._mc = (MapperContainer)SwingUtilities.getAncestorOfClass(MapperContainer.class, this);
        }
        return this._mc;
    }

    public int getFrameType() {
        return 1;
    }

    /**
     * The empty-selection branch runs only inside a DesignerApp, so an empty selection in another
     * application falls through to the selection branch. The early getContainer call makes sure
     * the container is cached before any menu action needs it.
     */
    protected JPopupMenu createPopupMenu(Selection sel, MouseEvent e) {
        getContainer();

        JPopupMenu menu = new JPopupMenu();
        if (sel.size() == 0 && Application.getInstance() instanceof DesignerApp) {
            Palette palette = ((DesignerApp)Application.getInstance()).getPaletteManager().getPalette("Function");

            // Favorites come from the common tab of the "Function" palette and are added only when
            // that tab exists and holds at least one entry, so no empty submenu appears.
            if (palette.hasCommonTab() && palette.getCommonTab().size() > 0) {
                menu.add(createFavoriteMenu(palette.getCommonTab(), e.getPoint()));
                menu.addSeparator();
            }
            // The new description is placed at the click point.
            menu.add(new NewDescriptionAction(e.getPoint()));
            menu.addSeparator();

            // false leaves out the send-to-layer item, which needs a selection to act on.
            addMapperMenu(menu, false);

            SelectionAction selAction = (SelectionAction)SingletonMap.get(SelectionAction.class);
            if (selAction != null) {
                menu.addSeparator();
                menu.add(selAction.getCutAction());
                menu.add(selAction.getCopyAction());
                menu.add(selAction.getPasteAction(e.getX(), e.getY()));
            }

        } else {
            // The function-specific block applies only when the single selected element is an
            // object, so a lone description or link skips it.
            if (sel.size() == 1 && sel.getObjectCount() == 1) {
                Function f = (Function)sel.getObject(0);

                menu.add(new ShowReferenceAction(f.getMetaData().getHelpFile()));
                menu.addSeparator();

                // Lets the function add its own items; the editable flag tells it whether changing
                // items should be offered.
                f.fireMenuPopup(this._mappings, isEditable(), menu);

                Connector icon = f.getDefaultInputConnector();
                // Sorting parameters only makes sense when the default input has at least two
                // incoming links to reorder.
                if (isEditable() && icon != null && icon.getLinkCount() > 1) {
                    menu.add(new SortOrderAction(icon, UI.POPUPMENU_SORT_PARAMETER));
                }

                // Adds a separator only when the last item is a real menu item, so an existing
                // separator is never doubled.
                if (menu.getComponent(menu.getComponentCount() - 1) instanceof JMenuItem) {
                    menu.addSeparator();
                }

                //Mapper Formula
                if (isEditable()) {
                    menu.add(new SelectFormulaAction(f));
                    menu.add(new AddFormulaAction(f));
                    menu.addSeparator();
                }
            }

            addMapperMenu(menu, true);

            menu.addSeparator();
            SelectionAction selAction = (SelectionAction)SingletonMap.get(SelectionAction.class);
            if (selAction != null) {
                menu.add(selAction.getCutAction());
                menu.add(selAction.getCopyAction());
                menu.add(selAction.getPasteAction(e.getX(), e.getY()));

                menu.addSeparator();
            }

            // Offers both delete variants; judging by isDeleteWithRestoreLink further down, the
            // true one presumably also restores links through the deleted object.
            menu.add(getSelectionDeleteAction(false));
            menu.add(getSelectionDeleteAction(true));

            // Z-order actions are offered only when exactly one description is selected.
            if (sel.size() == 1 && sel.getDescriptionCount() == 1) {
                menu.addSeparator();
                menu.add(getDescriptionBringToFrontAction(sel));
                menu.add(getDescriptionSendToBackAction(sel));
            }
        }
        return menu;
    }

    /**
     * Builds the mapper-wide items shared by both popup branches. bSelect adds send-to-layer,
     * which moves the current selection.
     */
    private void addMapperMenu(JPopupMenu menu, boolean bSelect) {
        MapperContainer mc = getContainer();

        // Returning to the parent flow and copying its stream definition apply only when these
        // mappings belong to a flow context.
        if (this._mappings.getContext() instanceof FlowMappingContext) {
            FlowMappingContext fmc = (FlowMappingContext)this._mappings.getContext();

            menu.add(new ReturnFlowAction(fmc));

            menu.add(new CopyStreamDefinitionAction(fmc.getParentContext(), fmc.getParentComponent()));
        }

        menu.add(mc.createSelectionBoldMenu());
        menu.add(MapperContainer.createChangeSelectionLinkModeMenu());
        menu.add(new SaveImageToFileAction(mc));

        //for Mapper layer
        menu.addSeparator();
        // Layer editing items appear only when the panel is editable. Listing layers, showing all
        // layers and simulation are read-only and always shown.
        if (isEditable()) {
            menu.add(mc.createAddLayerAction());
            menu.add(mc.createChangeLayerNameAction());
            menu.add(mc.createCloneLayerAction());

            if (bSelect) {
                menu.add(mc.createSendToLayerMenu());
            }
        }
        menu.add(mc.createListLayerAction());
        menu.add(mc.createShowAllLayerMenu());
        if (isEditable()) {
            menu.add(mc.createRemoveLayerAction());
        }
        //Mapper Simulation
        menu.add(mc.createMapperSimulateAction());
    }

    /**
     * Gives a line dragged from an output connector drag direction 2 and any other line direction
     * 4, so a new drag leaves the connector on the side it belongs to.
     */
    protected LinkLine createLinkLine(Connector con) {
        LinkLine line = super.createLinkLine(con);
        line.setDragDirection(con.isOutputConnector() ? 2 : 4);
        return line;
    }

    /**
     * Overlay lines are in unscaled model coordinates, so the graphics is scaled up before they
     * are drawn and scaled back by the inverse afterwards. Without the restore, later painting on
     * the same graphics would stay zoomed.
     */
    protected void paintChildren(Graphics g) {
        super.paintChildren(g);

        Graphics2D g2 = (Graphics2D)g;
        g2.scale(this._scale.getScale(), this._scale.getScale());

        if (this._tableSelection != null) {
            for (int i = 0; i < this._tableSelection.size(); i++) {
                // Only entries that the table selection marks as drawable are painted.
                if (this._tableSelection.isDraw(i)) {
                    this._tableSelection.getLinkLine(i).paint(g2);
                }
            }
        }

        if (this._specialLines != null) {
            int len = this._specialLines.size();
            for (int i = 0; i < len; i++) {
                ((LinkLine)this._specialLines.get(i)).paint(g2);
            }
        }

        g2.scale(this._scale.getInverse(), this._scale.getInverse());
    }

    protected void paintObject(BaseObject obj, Graphics2D g2) {
        // Shading happens only when the panel is not fixed to one layer. An object whose layer
        // differs from the container's current layer gets the tint first, and the base painting
        // then draws over it.
        if (getLayer() == null && !getContainer().getCurrentLayer().equals(obj.getLayer())) {
            Color old = g2.getColor();
            g2.setColor(OTHER_LAYER_COLOR);

            Rectangle r = obj.getIconBounds();
            // The fill is two pixels smaller than the icon bounds in each dimension.
            g2.fillRect(r.x,r.y, r.width-2, r.height-2);
            g2.setColor(old);
        }

        super.paintObject(obj, g2);
    }

    /**
     * Draws the row-end icons of mapper connectors at either end of the link before the line
     * itself, so the line is painted on top of them.
     */
    protected void paintLink(Link link, Graphics2D g2) {
        Connector con = link.getStartConnector();
        if (con instanceof MapperConnector) {
            paintMapperConnector((MapperConnector)con, g2);
        }
        con = link.getEndConnector();
        if (con instanceof MapperConnector) {
            paintMapperConnector((MapperConnector)con, g2);
        }

        super.paintLink(link, g2);
    }

    /**
     * Centers the connector's icon on its link point. Example: a 16x16 icon at link point (100,
     * 40) is painted from (92, 32).
     */
    private void paintMapperConnector(MapperConnector con, Graphics2D g2) {
        ImageIcon img = con.getImageIcon();

        int x = con.getLinkPoint().x;
        int y = con.getLinkPoint().y;
        int iw = img.getIconWidth();
        int ih = img.getIconHeight();

        x = x - iw/2;
        y = y - ih/2;

        img.paintIcon(this, g2, x, y);
    }

    /**
     * A relinking press on a table edge strip stops here, so the grid base never starts its own
     * drag for it.
     */
    public void mousePressed(MouseEvent e) {
        this._relinkTable = getRelinkTable(e);
        if (this._relinkTable != null) {
            return;
        }

        super.mousePressed(e);

        // For drag status 3 the connector location is mapped to the opposite member of its pair (1
        // to 3, 2 to 4, and back) and stored as the drag location.
        if (this._dragStatus == 3) {
            switch (this._dragConnector.getLocation()) {
                case 1:
                    this._dragLocation = 3;
                    break;
                case 2:
                    this._dragLocation = 4;
                    break;
                case 3:
                    this._dragLocation = 1;
                    break;
                case 4:
                    this._dragLocation = 2;
                    break;
            }
        }
    }

    /**
     * Decides whether a left press starts a table-edge relink. It returns the table whose edge was
     * hit, or null to let normal handling run.
     */
    private MapperTable getRelinkTable(MouseEvent e) {
        boolean bLeft = (e.getModifiers() & InputEvent.BUTTON1_MASK) != 0;
        if (!bLeft) {
            return null;
        }

        MapperTable table = null;
        Point p = e.getPoint();

        Rectangle r = getVisibleRect();
        // The strips are the four pixels at each side of the visible area. Example: with visible x
        // 0 and width 600, a press at x 0 to 4 picks the input table and x 596 to 600 the output
        // table.
        if (p.x >= r.x && p.x <= r.x + 4) {
            table = getContainer().getInputTable();

        } else if (p.x >= r.x + r.width - 4 && p.x <= r.x + r.width) {
            table = getContainer().getOutputTable();
        }
        if (table == null) {
            return null;
        }

        // Converts into table coordinates, then pins x inside the first column so rowAtPoint
        // depends only on the vertical position.
        p = SwingUtilities.convertPoint(this, p, table);
        p.x = 8;    //look up the row inside the first column
        int row = table.rowAtPoint(p);

        MappingItemWrapper item = null;
        if (row != -1) {
            Object o = table.getValueAt(row, 0);
            if (o instanceof MappingItemWrapper) {
                item = (MappingItemWrapper)o;
            }
        }
        if (item == null) {
            return null;
        }

        // An unknown item with links starts a relink on a plain left press. A known item also
        // needs Ctrl held, so ordinary clicks near the edge are not taken over.
        if (item.isUnknown()) {
            if (item.getConnector() != null && item.getConnector().getLinkCount() > 0) {
                return table;
            }
        } else {
            if (e.isControlDown() && item.getConnector() != null && item.getConnector().getLinkCount() > 0) {
                return table;
            }
        }

        return null;
    }

    public void mouseReleased(MouseEvent e) {
        // Hands the release point to the container in table coordinates and clears the field, so
        // the next press is judged afresh.
        if (this._relinkTable != null) {
            Point p = e.getPoint();
            p = SwingUtilities.convertPoint(this, p, this._relinkTable);
            getContainer().dropRelinks(this._relinkTable, p);
            this._relinkTable = null;
            return;
        }

        super.mouseReleased(e);
    }

    /**
     * While relinking from a table edge, each drag position goes to the container in table
     * coordinates instead of the base canvas.
     */
    public void mouseDragged(MouseEvent e) {
        if (this._relinkTable != null) {
            Point p = e.getPoint();
            p = SwingUtilities.convertPoint(this, p, this._relinkTable);

            getContainer().dragRelinks(this._relinkTable, p);
            return;
        }

        super.mouseDragged(e);
    }

    /**
     * The tables lie outside this panel, so the mouse point is converted to container coordinates
     * for the hit test. If the point is over a row that accepts the link, the drag line snaps to
     * that row and the cursor shows a valid target; otherwise the base drag runs.
     */
    protected void dragLink(MouseEvent e) {
        MapperContainer mc = getContainer();

        Point p = e.getPoint();
        p = SwingUtilities.convertPoint(this, p.x, p.y, mc);

        Component target = mc.findComponentAt(p.x, p.y);
        boolean bProcessed = false;
        if (target instanceof MapperTable) {
            MapperTable table = (MapperTable)target;
            MappingItemWrapper item = prepareTableLink(mc,
                                                       table,
                                                       SwingUtilities.convertPoint(mc, p.x, p.y, table));
            if (item != null) {
                bProcessed = true;

                table.setCursor(CURSOR_DRAG_END);
                repaint();
            } else {
                table.setCursor(CURSOR_CANNOT_DROP);
            }
        }

        if (!bProcessed) {
            super.dragLink(e);
        }
    }

    /**
     * Completes a link drop on a table row. The row's connector may first need a preparation edit,
     * and the link is oriented so the output connector is always the start.
     */
    protected void dropLink(MouseEvent e) {
        MapperContainer mc = getContainer();

        Point p = e.getPoint();
        p = SwingUtilities.convertPoint(this, p.x, p.y, mc);

        Component target = mc.findComponentAt(p.x, p.y);
        boolean bProcessed = false;
        if (target instanceof MapperTable) {
            MapperTable table = (MapperTable)target;
            MappingItemWrapper item = prepareTableLink(mc,
                                                       table,
                                                       SwingUtilities.convertPoint(mc, p.x, p.y, table));
            if (item != null) {
                bProcessed = true;

                // The target row connector may return an edit that prepares it for this link, or
                // null.
                UndoableEdit prepareLink = item.getConnector().prepareLink(this._dragConnector);

                Connector c1, c2;
                if (this._dragConnector.isOutputConnector()) {
                    c1 = this._dragConnector;
                    c2 = item.getConnector();
                } else {
                    c1 = item.getConnector();
                    c2 = this._dragConnector;
                }
                Link link = new Link(this._holder.getLinkNameDefault(), c1, c2, this._dragLine);
                setupLink(link);
                this._holder.addLink(link);

                UndoableEdit undo = new LinkCommand(this._holder, link);
                // When a preparation edit exists, it goes into one compound edit ahead of the link
                // command, so a single undo reverses both in the right order.
                if (prepareLink != null) {
                    CompoundEdit ce = new CompoundEdit();
                    ce.addEdit(prepareLink);
                    ce.addEdit(undo);
                    ce.end();

                    undo = ce;
                }

                fireUndoableEditHappened(undo);

                // The drag state is cleared because the base dropLink is skipped on this path.
                this._dragLine = null;
                this._dragConnector = null;
            }
        }

        if (!bProcessed) {
            super.dropLink(e);
        }

        // Both tables are reset because a drag may have changed the cursor on either of them, and
        // the drop may land elsewhere.
        mc.getInputTable().setCursor(Cursor.getDefaultCursor());
        mc.getOutputTable().setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Resolves the table row under p into its connector and checks that the connector can take the
     * dragged link. On success it also moves the drag line's end onto that connector. The method
     * runs on every drag step and again at drop time.
     */
    private MappingItemWrapper prepareTableLink(MapperContainer mc, MapperTable table, Point p) {
        int row = table.rowAtPoint(p);

        if (row == -1) {
            return null;
        }

        MapperTableModel model = (MapperTableModel)table.getModel();
        Object o = model.getValueAt(row, 0);
        if (!(o instanceof MappingItemWrapper)) {
            return null;
        }

        MappingItemWrapper item = (MappingItemWrapper)o;
        MapperConnector con = mc.prepareConnector(item, table, row);
        if (con == null) {
            return null;
        }

        //MultiLink
        if (!con.isAcceptMultiLink() && con.getLinkCount(mc.getCurrentLayer()) > 0) {
            return null;
        }

        if (!con.isAccept(this._dragConnector, false)) {
            return null;
        }

        this._dragLine.setDragPoint(con.getLinkPoint());
        this._dragLine.setDragDirection(con.getLocation());

        return item;
    }

    //for Mapper Relink
    protected void dragRelinks(MouseEvent e) {
        MapperContainer mc = getContainer();

        Point p = e.getPoint();
        p = SwingUtilities.convertPoint(this, p.x, p.y, mc);

        Component target = mc.findComponentAt(p.x, p.y);
        boolean bProcessed = false;
        if (target instanceof MapperTable) {
            MapperTable table = (MapperTable)target;
            MappingItemWrapper item = prepareTableRelinks(mc,
                                                          table,
                                                          SwingUtilities.convertPoint(mc, p.x, p.y, table));
            if (item != null) {
                bProcessed = true;

                table.setCursor(CURSOR_DRAG_END);
                repaint();
            } else {
                table.setCursor(CURSOR_CANNOT_DROP);
            }
        }

        if (!bProcessed) {
            super.dragRelinks(e);
        }
    }

    protected void dropRelinks(MouseEvent e) {
        MapperContainer mc = getContainer();

        Point p = e.getPoint();
        p = SwingUtilities.convertPoint(this, p.x, p.y, mc);

        Component target = mc.findComponentAt(p.x, p.y);
        boolean bProcessed = false;
        if (target instanceof MapperTable) {
            MapperTable table = (MapperTable)target;
            MappingItemWrapper item = prepareTableRelinks(mc,
                                                          table,
                                                          SwingUtilities.convertPoint(mc, p.x, p.y, table));
            if (item != null) {
                bProcessed = true;

                // The old links are made visible again, presumably hidden while they were dragged,
                // before the delete edit records them.
                for (int i = 0; i < this._dragRelinks.length; i++) {
                    this._dragRelinks[i].setVisible(true);
                }

                LinkLine[] newLines = this._dragRelinkLines;
                MapperConnector con = item.getConnector();
                CompoundEdit undo = new CompoundEdit();

                //再リンクの順番制御
                undoLock(true);
                try {
                    // Before the old links are deleted, each one's position on the side that stays
                    // fixed is saved. For an input target that is the old start connector's index;
                    // for an output target it is the old end connector's index and helper index. A
                    // -1 marks the side that moves to the new connector.
                    int[] scIndices = new int[this._dragRelinks.length];
                    int[] ecIndices = new int[this._dragRelinks.length];
                    int[] helperIndices = new int[this._dragRelinks.length];

                    for (int i = 0; i < this._dragRelinks.length; i++) {
                        Link oldLink = this._dragRelinks[i];
                        scIndices[i] = con.isInputConnector() ? oldLink.getStartConnector().indexOf(oldLink) : -1;
                        ecIndices[i] = con.isInputConnector() ? -1 : oldLink.getEndConnector().indexOf(oldLink);
                        helperIndices[i] = con.isInputConnector() ? -1 : oldLink.getEndConnector().getHelperIndexOf(oldLink);
                    }
                    //dragRelinksを削除する

                    undo.addEdit(doDelete(Collections.EMPTY_LIST,
                                          Arrays.asList(this._dragRelinks),
                                          Collections.EMPTY_LIST));

                    for (int i = 0; i < this._dragRelinks.length; i++) {
                        // prepareTableRelinks has already ensured that the drag connector and the
                        // target connector face the same way, so other is always the fixed end of
                        // the old link.
                        Connector other = this._dragConnector.isInputConnector() ?
                                this._dragRelinks[i].getStartConnector() :
                                this._dragRelinks[i].getEndConnector();
                        UndoableEdit prepareLink = con.prepareLink(other);
                        if (prepareLink != null) {
                            undo.addEdit(prepareLink);
                        }

                        Connector c1, c2;
                        if (con.isOutputConnector()) {
                            c1 = con;
                            c2 = other;
                        } else {
                            c1 = other;
                            c2 = con;
                        }
                        Link link = new Link(this._holder.getLinkNameDefault(), c1, c2, newLines[i]);
                        setupLink(link);

                        int idx = this._holder.getLinkCount();
                        // The fixed side keeps its saved index, and the moved side is appended
                        // after the connector's current links. Example: moving links held at end
                        // positions 0 and 2 to a fresh output row reinserts them at 0 and 2 on the
                        // end side, while the new start indices become 0 and then 1.
                        int scIdx = scIndices[i] == -1 ? con.getLinkCount() : scIndices[i];
                        int ecIdx = ecIndices[i] == -1 ? con.getLinkCount() : ecIndices[i];
                        int helperIdx = helperIndices[i];
                        this._holder.insertLink(link, idx, scIdx, ecIdx, helperIdx);

                        undo.addEdit(new LinkCommand(this._holder, link, idx, scIdx, ecIdx, helperIdx));
                    }

                    // The compound edit is closed and fired once, so the delete, the preparations
                    // and all new links are undone together. The finally block releases the undo
                    // lock even if relinking throws.
                    undo.end();
                    fireUndoableEditHappened(undo);

                } finally {
                    undoLock(false);
                }

                this._dragConnector = null;
                this._dragRelinks = null;
                this._dragRelinkLines = null;
            }
        }

        if (!bProcessed) {
            super.dropRelinks(e);
        }

        mc.getInputTable().setCursor(Cursor.getDefaultCursor());
        mc.getOutputTable().setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Like prepareTableLink, but for several links at once: the target must face the same way as
     * the drag connector, have room for all of them, and be accepted by every fixed end. Only then
     * are the preview lines moved onto it.
     */
    private MappingItemWrapper prepareTableRelinks(MapperContainer mc, MapperTable table, Point p) {
        int row = table.rowAtPoint(p);
        if (row == -1) {
            return null;
        }

        MapperTableModel model = (MapperTableModel)table.getModel();
        Object o = model.getValueAt(row, 0);
        if (!(o instanceof MappingItemWrapper)) {
            return null;
        }

        MappingItemWrapper item = (MappingItemWrapper)o;
        MapperConnector con = mc.prepareConnector(item, table, row);
        if (con == null) {
            return null;
        }

        //方向が異なるときはnull
        if (con.isInputConnector() != this._dragConnector.isInputConnector()) {
            return null;
        }

        //リンク数チェック
        int acceptCnt = con.getAcceptLinkCount();
        if (acceptCnt != -1 && con.getLinkCount(mc.getCurrentLayer()) + this._dragRelinks.length > acceptCnt) {
            return null;
        }

        //型チェック(accept)
        for (int i = 0; i < this._dragRelinks.length; i++) {
            Link link = this._dragRelinks[i];

            // The fixed end of each link is the one that stays, so it is the end asked whether it
            // accepts the new connector.
            Connector target = con.isOutputConnector() ? link.getEndConnector() : link.getStartConnector();

            if (!target.isAccept(con, false)) {
                return null;
            }
        }

        //DragLineの座標を設定
        p = con.getLinkPoint();
        for (int i = 0; i < this._dragRelinks.length; i++) {
            LinkLine line = this._dragRelinkLines[i];
            if (con.isOutputConnector()) {
                line.setStartPoint(p);
                line.setStartDirection(con.getLocation());
            } else {
                line.setEndPoint(p);
                line.setEndDirection(con.getLocation());
            }
        }

        return item;
    }

    public LinkLine[] getDragRelinkLines() {
        return this._dragRelinkLines;
    }

    public void setDragRelinkLines(LinkLine[] lines) {
        this._dragRelinkLines = lines;
    }

    /**
     * Only a flag is recorded here; other code reads it through isMouseEntered.
     */
    public void mouseEntered(MouseEvent e) {
        this._bMouseEntered = true;
    }

    public void mouseExited(MouseEvent e) {
        this._bMouseEntered = false;
    }

    public boolean isMouseEntered() {
        return this._bMouseEntered;
    }

    /**
     * Public way to delete links so the unknown-item cleanup in doDelete also applies.
     */
    public UndoableEdit deleteLinks(Link[] links) {
        return doDelete(Collections.EMPTY_LIST,
                        Arrays.asList(links),
                        Collections.EMPTY_LIST);
    }

    /**
     * Wraps the base delete so that each mapper connector end of a deleted link may also drop its
     * unknown mapping item: input ends from the input model, output ends from the output model. A
     * compound edit is built only when such a removal happens, so a plain delete returns the base
     * edit unchanged.
     */
    protected UndoableEdit doDelete(List objList, List linkList, List descList) {
        UndoableEdit ret = super.doDelete(objList, linkList, descList);

        CompoundEdit ce = null;
        for (int i = 0; i < linkList.size(); i++) {
            Link link = (Link)linkList.get(i);

            if (link.getStartConnector() instanceof MapperConnector) {
                MapperConnector mcon = (MapperConnector)link.getStartConnector();
                MappingItemWrapper item = mcon.getOwnerItem();
                UndoableEdit undo = doDeleteUnknownItem(this._mappings.getInputModel(), item);

                if (undo != null) {
                    if (ce == null) {
                        ce = new CompoundEdit();
                        ce.addEdit(ret);
                    }
                    ce.addEdit(undo);
                }
            }

            if (link.getEndConnector() instanceof MapperConnector) {
                MapperConnector mcon = (MapperConnector)link.getEndConnector();
                MappingItemWrapper item = mcon.getOwnerItem();
                UndoableEdit undo = doDeleteUnknownItem(this._mappings.getOutputModel(), item);

                if (undo != null) {
                    if (ce == null) {
                        ce = new CompoundEdit();
                        ce.addEdit(ret);
                    }
                    ce.addEdit(undo);
                }
            }
        }

        if (ce != null) {
            ce.end();
            ret = ce;
        }
        return ret;
    }

    /**
     * Removes an item only when it is a removable unknown. If its parent is also unknown, the
     * decision moves to the parent instead. A non-removable unknown parent therefore returns null
     * and nothing is removed.
     */
    private UndoableEdit doDeleteUnknownItem(MapperTableModel model, MappingWrapper item) {
        if (!item.isRemovableUnknown()) {
            return null;
        }

        MappingWrapper parent = (MappingWrapper)item.getParent();
        if (parent != null && parent.isUnknown()) {
            return doDeleteUnknownItem(model, parent);
        }

        return model.removeUnknown(item);
    }

    public TableSelection getTableSelection() {
        return this._tableSelection;
    }

    /**
     * Compares by identity, so repainting happens only when a different selection object is set.
     */
    public void setTableSelection(TableSelection ts) {
        if (this._tableSelection != ts) {
            this._tableSelection = ts;
            repaint();
        }
    }

    public void addSpecialLine(LinkLine line) {
        if (this._specialLines == null) {
            this._specialLines = new ArrayList();
        }
        this._specialLines.add(line);
    }

    /**
     * The list goes back to null once its last line is removed, matching the null check the
     * painters use.
     */
    public void removeSpecialLine(LinkLine line) {
        if (this._specialLines != null) {
            this._specialLines.remove(line);
            if (this._specialLines.size() == 0) {
                this._specialLines = null;
            }
        }
    }

    /**
     * New objects and descriptions join the container's current layer after the base setup.
     */
    protected void setupObject(BaseObject obj) {
        super.setupObject(obj);
        obj.setLayer(getContainer().getCurrentLayer());
    }

    protected void setupLink(Link link) {
        super.setupLink(link);

        // A link that already has a layer keeps it. Otherwise it takes the input object's layer,
        // then the output object's layer, and falls back to the current layer when both ends are
        // table rows.
        if (link.getLayer() == null) {
            BaseObject o1 = link.getInputObject();
            BaseObject o2 = link.getOutputObject();
            if (o1 != null) {
                link.setLayer(o1.getLayer());
            } else if (o2 != null) {
                link.setLayer(o2.getLayer());
            } else {
                link.setLayer(getContainer().getCurrentLayer());
            }
        }
    }

    protected void setupDescription(Description desc) {
        super.setupDescription(desc);
        desc.setLayer(getContainer().getCurrentLayer());
    }

    /**
     * Paste carries the mappings together with the selection, and only that transferable type is
     * accepted for paste on this panel.
     */
    protected SelectionTransferable createSelectionTransferable(Selection sel) {
        return new MapperSelectionTransferable(this._mappings, sel);
    }

    protected BaseObjectManager getBaseObjectManager() {
        return FunctionManager.getInstance();
    }

    public boolean canPasteSelection(Transferable t) {
        return isEditable() && t instanceof MapperSelectionTransferable;
    }

    /**
     * Links between two objects use the base clone. Links with a table-row end clone that mapper
     * connector and rename it to its serialized name, which doPasteStart later resolves back to a
     * row.
     */
    protected Link cloneLink(List objList, Link link) {
        BaseObject obj1 = link.getInputObject();
        BaseObject obj2 = link.getOutputObject();

        //object to object
        if (obj1 != null && obj2 != null) {
            return super.cloneLink(objList, link);
        }

        Connector con1 = null, con2 = null;
        if (link.getStartConnector() instanceof MapperConnector) {
            MapperConnector mcon = (MapperConnector)link.getStartConnector();
            con1 = (Connector)mcon.clone();
            ((MapperConnector)con1).setName(mcon.getSerializeName());
        }
        if (link.getEndConnector() instanceof MapperConnector) {
            MapperConnector mcon = (MapperConnector)link.getEndConnector();
            con2 = (Connector)mcon.clone();
            ((MapperConnector)con2).setName(mcon.getSerializeName());
        }

        // An object end is matched by name against the copied objects. If either end stays
        // unresolved, null is returned and the link is left out of the copy.
        if (con1 == null || con2 == null) {
            for (int i = 0; i < objList.size(); i++) {
                BaseObject obj = (BaseObject)objList.get(i);
                if (obj1 != null && obj1.getName().equals(obj.getName())) {
                    con1 = getTargetConnector(obj, link.getStartConnector());
                } else if (obj2 != null && obj2.getName().equals(obj.getName())) {
                    con2 = getTargetConnector(obj, link.getEndConnector());
                }
            }
            if (con1 == null || con2 == null) {
                return null;
            }
        }

        // The cloned line has no stroke and no handles and takes the link's color.
        LinkLine line = (LinkLine)link.getLinkLine().clone();
        line.setStroke(null);
        line.setDrawHandles(false);
        line.setColor(link.getColor());

        return new Link(link.getName(), con1, con2, line);
    }

    /**
     * Pasted or shifted copies move only vertically; the horizontal offset is always zero.
     */
    protected Point getSelectionShiftDistance(Selection sel) {
        Point p = super.getSelectionShiftDistance(sel);
        p.x = 0;
        return p;
    }

    /**
     * Rebinds pasted links that touch table rows before the paste goes ahead. Each link is kept as
     * is (both ends on objects), removed, or replaced by a copy wired to the resolved row
     * connectors. The method always returns true.
     */
    protected boolean doPasteStart(Selection sel) {
        final int MODE_NONE = 0;
        final int MODE_REMOVE = 1;
        final int MODE_COPY = 2;

        if (sel.getLinkCount() > 0) {
            MappingResolver resolver = this._mappings.getMappingResolver();
            if (resolver == null) {
                // Without a resolver supplied by the mappings, a default resolver over these
                // mappings is used.
                resolver = new DefaultMappingResolver(this._mappings);
            }
            MapperContainer mc = getContainer();
            List list = sel.getLinkList();
            for (int i = 0; i < list.size(); i++) {
                int mode = MODE_NONE;

                Link link = (Link)list.get(i);
                Connector con1 = null;
                Connector con2 = null;

                if (link.getStartConnector() instanceof MapperConnector) {
                    MapperConnector mcon = (MapperConnector)link.getStartConnector();
                    // The serialized name is looked up on the input side (true) for start ends and
                    // on the output side (false) for end ends. A row without a connector yet gets
                    // one prepared from its row index.
                    MappingItemWrapper item = resolver.resolveMapping(mcon.getSerializeName(), true);
                    if (item != null) {
                        if (item.getConnector() == null) {
                            mc.prepareConnector(item, mc.getInputTable(), item.getRowIndex());
                        }
                        con1 = item.getConnector();

                        //MultiLink
                        if (!item.getConnector().isAcceptMultiLink() && item.getConnector().getLinkCount() > 0) {
                            mode = MODE_REMOVE;
                        } else {
                            mode = MODE_COPY;
                        }
                    } else {
                        mode = MODE_REMOVE;
                    }
                } else {
                    con1 = link.getStartConnector();
                }

                // The output end is looked at only while the link is still kept. It may turn an
                // earlier copy into a removal. Example: the input row resolves (copy), but the
                // output row takes a single link and already has one on this panel's layer, so the
                // link is removed.
                if (mode != MODE_REMOVE) {
                    if (link.getEndConnector() instanceof MapperConnector) {
                        MapperConnector mcon = (MapperConnector)link.getEndConnector();
                        MappingItemWrapper item = resolver.resolveMapping(mcon.getSerializeName(), false);
                        if (item != null) {
                            if (item.getConnector() == null) {
                                mc.prepareConnector(item, mc.getOutputTable(), item.getRowIndex());
                            }
                            con2 = item.getConnector();
                            //MultiLink
                            if (!item.getConnector().isAcceptMultiLink() && item.getConnector().getLinkCount(getLayer()) > 0) {
                                mode = MODE_REMOVE;
                            } else {
                                mode = MODE_COPY;
                            }
                        } else {
                            mode = MODE_REMOVE;
                        }
                    } else {
                        con2 = link.getEndConnector();
                    }
                }

                switch (mode) {
                    case MODE_NONE:
                        break;
                    case MODE_REMOVE:
                        sel.removeLink(link);
                        break;
                    case MODE_COPY:
                        sel.removeLink(link);
                        sel.addLink(new Link(link, con1, con2));
                        break;
                }
            }
        }
        return true;
    }

    /**
     * Composite functions dragged over an editable panel are accepted with whatever action the
     * user chose; other drags go to the base.
     */
    public void dragOver(DropTargetDragEvent dtde) {
        if (isEditable() && dtde.isDataFlavorSupported(CompositeFunctionTransferable.COMPOSITE_FUNCTION_FLAVOR)) {
            dtde.acceptDrag(dtde.getDropAction());
        } else {
            super.dragOver(dtde);
        }
    }

    /**
     * Dropping a composite function places a new "SubFunction" instance that points at it. The
     * current context is switched to these mappings before the instance is created. Ctrl, reported
     * as a copy action, is passed on to dropObject.
     */
    public void drop(DropTargetDropEvent dtde) {
        if (isEditable() && dtde.isDataFlavorSupported(CompositeFunctionTransferable.COMPOSITE_FUNCTION_FLAVOR)) {
            Application app = Application.getInstance();
            app.setCurrentContext(this._mappings.getContext());

            FunctionManager fm = app.getFunctionManager();
            Function f = fm.newInstance("SubFunction");

            // If the function manager cannot create the instance, the drop is reported as failed.
            if (f == null) {
                dtde.dropComplete(false);
                return;
            }

            boolean bCtrlDown = dtde.getDropAction() == DnDConstants.ACTION_COPY;

            Property prop = f.getProperty("FunctionName");
            if (prop != null) {
                try {
                    CompositeFunction func = (CompositeFunction)dtde.getTransferable().
                            getTransferData(CompositeFunctionTransferable.COMPOSITE_FUNCTION_FLAVOR);

                    // Composite functions from another root context are refused with error 2260.
                    if (ContextUtil.getRootContext(this._mappings.getContext()) != ContextUtil.getRootContext(func.getContext())) {
                        MessageDialog.showError(2260, UI.LABEL_COMPOSITE_FUNCTION);
                        dtde.dropComplete(false);
                        return;
                    }

                    // Dropping a function onto its own mappings is refused with error 2259.
                    if (func == this._mappings) {
                        MessageDialog.showError(2259, UI.LABEL_COMPOSITE_FUNCTION, func.getName());
                        dtde.dropComplete(false);
                        return;
                    }

                    prop.setValue(func);

                    //Description
                    Description desc = new Description(func.getOwnerLib().getName()+"."+func.getName());
                    if (func.getDescription() != null &&
                        func.getDescription().getText() != null &&
                        func.getDescription().getText().length() > 0) {
                        desc.setText(desc.getText()+"\n"+func.getDescription().getText());
                    }
                    f.setDescription(desc);

                } catch (UnsupportedFlavorException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (PropertyException e) {
                    e.printStackTrace();
                }
            }

            dropObject(f, dtde.getLocation(), bCtrlDown);
            dtde.dropComplete(true);

        } else {
            super.drop(dtde);
        }
    }

    /**
     * Renders only the given layer for image export: grid, descriptions, objects, then links. Each
     * link is temporarily moved so its table ends reach the image edges, and is put back after
     * painting.
     */
    public void paintImage(Graphics g, String layer, Rectangle rect) {
        Dimension size = preferredLayoutSize();
        Graphics2D g2 = (Graphics2D)g;

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);

        if (isGridVisible()) {
            paintGrid(g2, rect);
        }

        Iterator it = this._mappings.descriptions();
        while (it.hasNext()) {
            Description desc = (Description)it.next();
            if (layer.equals(desc.getLayer())) {
                paintDescription(desc, g2);
            }
        }

        it = this._mappings.objects();
        while (it.hasNext()) {
            BaseObject obj = (BaseObject)it.next();
            if (layer.equals(obj.getLayer())) {
                paintObject(obj, g2);
            }
        }

        MapperContainer mc = getContainer();
        // A table end is moved to the vertical center of its row: x 0 for input ends, x equal to
        // the preferred width for output ends. Example: row 3 with row height 20 gives y 3*20+10 =
        // 70.
        int rowHeight = mc.getInputTable().getRowHeight();
        it = this._mappings.links();
        while (it.hasNext()) {
            Link link = (Link)it.next();
            if (link.isVisible() && layer.equals(link.getLayer())) {
                LinkLine line = link.getLinkLine();

                boolean bIn = link.getStartConnector() instanceof MapperConnector;
                boolean bOut = link.getEndConnector() instanceof MapperConnector;

                int sx = line.getStartPoint().x;
                int sy = line.getStartPoint().y;
                int ex = line.getEndPoint().x;
                int ey = line.getEndPoint().y;

                if (bIn) {
                    int ty = ((MapperConnector)link.getStartConnector()).getOwnerItem().getRowIndex() * rowHeight + rowHeight / 2;
                    line.setStartPoint(0, ty);
                    ((MapperConnector)link.getStartConnector()).setLinkPoint(line.getStartPoint());
                }
                if (bOut) {
                    int ty = ((MapperConnector)link.getEndConnector()).getOwnerItem().getRowIndex() * rowHeight + rowHeight / 2;
                    line.setEndPoint(size.width, ty);
                    ((MapperConnector)link.getEndConnector()).setLinkPoint(line.getEndPoint());
                }

                paintLink(link, g2);

                // The original points are restored after painting, so exporting leaves the
                // on-screen layout unchanged.
                if (bIn) {
                    line.setStartPoint(sx, sy);
                    ((MapperConnector)link.getStartConnector()).setLinkPoint(line.getStartPoint());
                }
                if (bOut) {
                    line.setEndPoint(ex, ey);
                    ((MapperConnector)link.getEndConnector()).setLinkPoint(line.getEndPoint());
                }
            }

            if (this._specialLines != null) {
                int len = this._specialLines.size();
                for (int i = 0; i < len; i++) {
                    LinkLine line = (LinkLine)this._specialLines.get(i);

                    int sx = line.getStartPoint().x;
                    int sy = line.getStartPoint().y;
                    int ex = line.getEndPoint().x;
                    int ey = line.getEndPoint().y;

                    // Special lines are stretched to the image edges the same way and restored
                    // after each one is painted.
                    line.setStartPoint(0, sy);
                    line.setEndPoint(size.width, ey);

                    line.paint(g2);

                    line.setStartPoint(sx, sy);
                    line.setEndPoint(ex, ey);
                }
            }
        }
    }

    /**
     * Adds a mapper rule to the base check: restoring links through the deleted function is
     * refused when any incoming link on its default input starts at a missing or unknown table
     * item.
     */
    protected boolean canRestoreLink(Selection sel) {
        if (!super.canRestoreLink(sel)) {
            return false;
        }

        Function f = (Function)sel.getObject(0);
        Connector icon = f.getDefaultInputConnector();

        for (int i = 0; i < icon.getLinkCount(); i++) {
            Connector con = icon.getLink(i).getStartConnector();
            if (con instanceof MapperConnector) {
                MappingItemWrapper item = ((MapperConnector)con).getOwnerItem();
                if (item == null || item.isUnknown()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Same rule for the outgoing side: the restore is refused when any link of the restore
     * connector ends at a missing or unknown table item.
     */
    protected boolean canRestoreLink(Connector restoreocon, Link link) {
        if (!super.canRestoreLink(restoreocon, link)) {
            return false;
        }

        for (int i = 0; i < restoreocon.getLinkCount(); i++) {
            Connector con = restoreocon.getLink(i).getEndConnector();
            if (con instanceof MapperConnector) {
                MappingItemWrapper item = ((MapperConnector)con).getOwnerItem();
                if (item == null || item.isUnknown()) {
                    return false;
                }
            }
        }

        return true;
    }

    protected boolean isDeleteWithRestoreLink() {
        return MapperContainer.isDeleteWithRestoreLink();
    }

    /**
     * The object's layer is made current first, so the object is actually shown when it is
     * scrolled into view. Objects without a layer leave the current layer unchanged.
     */
    public void scrollRectToVisible(BaseObject obj) {
        MapperContainer mc = getContainer();
        if (obj.getLayer() != null && !obj.getLayer().equals(mc.getCurrentLayer())) {
            mc.setCurrentLayer(obj.getLayer());
        }
        super.scrollRectToVisible(obj);
    }

    /**
     * After the base undo, redo and reverse handling, each event is also passed on to the
     * container.
     */
    public void onUndo(UndoableEditEvent e) {
        super.onUndo(e);
        checkUndoableEditEvent(e);
    }

    public void onRedo(UndoableEditEvent e) {
        super.onRedo(e);
        checkUndoableEditEvent(e);
    }

    public void onReverse(UndoableEditEvent e) {
        super.onReverse(e);
        checkUndoableEditEvent(e);
    }

    private void checkUndoableEditEvent(UndoableEditEvent e) {
        MapperContainer mc = getContainer();
        mc.checkUndoableEditEvent(e);
    }
}
