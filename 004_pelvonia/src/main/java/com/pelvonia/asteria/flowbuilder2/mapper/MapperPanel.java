/*
 * Provides the mapper's drawing canvas, which sits between an input table and an output table
 * inside a MapperContainer and holds functions, descriptions and the links between table rows and
 * functions. Mouse presses first check for a relink that starts at the left or right edge of the
 * visible area. Otherwise they go to the GridPanel superclass, whose drag fields (_dragConnector,
 * _dragLine, _dragRelinks, _dragRelinkLines) this class reads and clears when a link or relink is
 * dropped onto a table row. Layers, pasting, image export and undo notifications are also routed
 * through the enclosing container, which every method reaches through the cached getContainer
 * lookup.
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
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.core.GridPanel;
import com.pelvonia.asteria.flowbuilder2.core.Selection;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.dnd.CompositeFunctionTransferable;
import com.pelvonia.asteria.flowbuilder2.dnd.MapperSelectionTransferable;
import com.pelvonia.asteria.flowbuilder2.dnd.SelectionTransferable;
import com.pelvonia.asteria.flowbuilder2.event.SelectionEvent;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.CopyStreamDefinitionAction;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.CopyStreamFieldDefinitionAction;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMapperController;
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
import com.pelvonia.asteria.flowbuilder2.quickicon.QuickIcon;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldJSON;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML;
import com.pelvonia.asteria.flowbuilder2.util.SingletonMap;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.asteria.util.StringUtil;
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
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

/**
 * Editing panel of the mapper.
 */
public class MapperPanel extends GridPanel  {

	/** Background for objects that are not on the current layer */
	private static final Color OTHER_LAYER_COLOR           = new Color(236, 233, 216);

	/**
	 * Set by mouseEntered and cleared by mouseExited; isMouseEntered is the only reader here.
	 */
	private boolean            _bMouseEntered              = false;
	/**
	 * Its lines are painted over the children in paintChildren, but only the entries whose
	 * isDraw(i) is true.
	 */
	private TableSelection     _tableSelection             = null;
	private Mappings           _mappings;
	/**
	 * Created lazily by addSpecialLine and set back to null when the last line is removed, so null
	 * and "no lines" mean the same thing to both paint paths.
	 */
	private List               _specialLines               = null;
	/**
	 * Filled by getContainer; while the panel has no MapperContainer ancestor the lookup returns
	 * null and is retried on the next call.
	 */
	private MapperContainer    _mc                         = null;
	/**
	 * Non-null only between a qualifying edge press and the matching release; while it is set,
	 * drag and release events go to the container's relink methods instead of the superclass.
	 */
	private MapperTable        _relinkTable                = null;

	public MapperPanel(Mappings map)
	{
		// The mappings object goes to the superclass and is also kept in _mappings for the
		// mapper-specific lookups that follow.
		super(map, FunctionTransferable.FUNCTION_FLAVOR);
		_mappings = map;

		// The background comes from the server home node only when the root context is that type
		// and its colour string is not empty; in every other case the default background stays.
		RootContext rootContext = _mappings.getContext().getRootContext();
		if (rootContext != null && rootContext instanceof ServerHomeNode)
		{
			ServerHomeNode serverHomeNode = (ServerHomeNode) rootContext;
			String color = serverHomeNode.getBackgroundColorString();

			if (!StringUtil.isEmpty(color))
				setBackground(ParserUtil.hexStringToColor(color));
		}

	}

	public void selectionChanged(SelectionEvent e) {

		// The quick icon is refreshed before the superclass handles the event, and only when
		// QUICK_ICON_DISPLAY is on.
		if (QUICK_ICON_DISPLAY)
			checkSelectionForQuickIcon(e.getSelection());

		super.selectionChanged(e);
	}

	/**
	 * Shows the quick icon menu that fits the current selection.
	 * @param sel
	 */
	private void checkSelectionForQuickIcon(Selection sel){
		// The old icon is cleared first, so a selection that matches none of the three cases below
		// leaves no quick icon on screen.
		clearQuickIcon();
		Point selectedPoint = getMultiSelectPoint();

		// There are three cases. One object and no links shows the icon only if the object is a
		// Function. One link and no objects shows the link icon. Anything else with a multi-select
		// point uses the multi icon, for example two objects, or one object plus one link.
		if (sel.getObjectCount() == 1 && sel.getLinkCount() == 0) {

			BaseObject o = sel.getObject(0);

			if (o instanceof Function){
				setQuickIconFunction((Function)o);
				getQuickIcon().showMenu(this);
			}
		} else if (sel.getObjectCount() == 0 && sel.getLinkCount() == 1) {

			Link link = sel.getLink(0);
			setQuickIconLink(link);
			getQuickIcon().showMenu(this);
		}
		else if (selectedPoint != null && (sel.getObjectCount() >= 1 || sel.getLinkCount() >= 1))
		{
			// The multi-select point goes through the scale's inverse first, and the flag tells
			// the icon whether at least one object, not just links, is selected.
			setQuickIconMulti(_scale.inversePoint(selectedPoint), sel.getObjectCount() != 0);
			getQuickIcon().showMenu(this);
		}
	}

	/**
	 * Returns the enclosing MapperContainer, looked up once.
	 * @return		MapperContainer
	 */
	private MapperContainer getContainer()
	{
		if(_mc==null)
		{
			// The ancestor lookup walks up the Swing parent chain; the result is kept so later
			// calls skip the walk.
			_mc = (MapperContainer)SwingUtilities.getAncestorOfClass(MapperContainer.class, this);
		}
		return _mc;
	}

	/**
	 * Frame type of this panel.
	 * @return		1
	 */
	public int getFrameType()
	{
		return 1;
	}

	/**
	 * Builds the context menu.
	 * @param sel Selection
	 * @param e Mouse event
	 * @return JPopupMenu Created
	 */
	protected JPopupMenu createPopupMenu(Selection sel, MouseEvent e)
	{
		MapperContainer mc = getContainer();
		JPopupMenu menu = new JPopupMenu();
		// The first branch runs only for an empty selection in a DesignerApp. A non-empty
		// selection, or an empty one in another application, takes the else branch.
		if (sel.size() == 0 && Application.getInstance() instanceof DesignerApp)
		{
			// Favourites come from the common tab of the "Function" palette and are added only
			// when that tab has at least one entry; the click point is passed on for placing the
			// chosen function.
			Palette palette = ((DesignerApp) Application.getInstance()).getPaletteManager().getPalette("Function");
			if (palette.hasCommonTab())
			{
				if(palette.getCommonTab().size() > 0)
				{
					menu.add(createFavoriteMenu(palette.getCommonTab(), e.getPoint()));
					menu.addSeparator();
				}
			}

			menu.add(new NewDescriptionAction(e.getPoint()));

			menu.addSeparator();
			// bSelect is false here, so addMapperMenu leaves out the "send to layer" menu.
			addMapperMenu(menu, false, mc.isLayerEnable(), mc.isSimulatorEnable(), mc.isCopyStreamFieldOnly());

			// Cut, copy and paste are added only when a SelectionAction is registered in
			// SingletonMap; paste gets the click coordinates as its target.
			SelectionAction selAction = (SelectionAction)SingletonMap.get(SelectionAction.class);
			if(selAction != null)
			{
				menu.addSeparator();
				menu.add(selAction.getCutAction());
				menu.add(selAction.getCopyAction());
				menu.add(selAction.getPasteAction(e.getX(), e.getY()));
			}
		}
		else
		{
			if (sel.size() == 1 && sel.getObjectCount() == 1)
			{
				// A single selected object is cast to Function, and the function then adds its own
				// items through fireMenuPopup.
				Function f = (Function) sel.getObject(0);
				menu.add(new ShowReferenceAction(f.getMetaData().getHelpFile()));
				menu.addSeparator();
				f.fireMenuPopup(_mappings, isEditable(), menu);
				Connector icon = f.getDefaultInputConnector();
				// Sorting parameters is offered only when the panel is editable and the default
				// input connector has more than one link, for example two links feeding the same
				// function.
				if (isEditable() && icon != null && icon.getLinkCount() > 1)
					menu.add(new SortOrderAction(icon, UI.POPUPMENU_SORT_PARAMETER));

				// The separator is added only when the last component is a menu item, so no second
				// separator follows the one already added after the reference action when
				// fireMenuPopup adds nothing.
				if(menu.getComponent(menu.getComponentCount()-1) instanceof JMenuItem)
					menu.addSeparator();

				if (isEditable())
				{
					menu.add(new SelectFormulaAction(f));
					menu.add(new AddFormulaAction(f));
					menu.addSeparator();
				}
			}

			// bSelect is true here, so the "send to layer" menu appears when layers are enabled
			// and the panel is editable.
			addMapperMenu(menu, true, mc.isLayerEnable(), mc.isSimulatorEnable(),mc.isCopyStreamFieldOnly());
			menu.addSeparator();
			SelectionAction selAction = (SelectionAction)SingletonMap.get(SelectionAction.class);
			if(selAction != null)
			{
				menu.add(selAction.getCutAction());
				menu.add(selAction.getCopyAction());
				menu.add(selAction.getPasteAction(e.getX(), e.getY()));
				menu.addSeparator();
			}
			menu.add(getSelectionDeleteAction(false));
			menu.add(getSelectionDeleteAction(true));

			// Front and back ordering is offered only for exactly one selected description that
			// reports itself orderable.
			if (sel.size() == 1 && sel.getDescriptionCount() == 1
				&& sel.getDescription(0).isOrderable())
			{
				menu.addSeparator();
				menu.add(getDescriptionBringToFrontAction(sel));
				menu.add(getDescriptionSendToBackAction(sel));
			}

		}

		return menu;
	}

	/**
	 * Adds the mapper specific menu items.
	 * @param menu 					menu
	 * @param bSelect				true when something is selected
	 * @param layerEnabled			layer items are shown
	 * @param simulatorEnabled		simulator item is shown
	 * @param copyStreamFieldOnly   copy only the stream field definition
	 */
	private void addMapperMenu(JPopupMenu menu, boolean bSelect,
				boolean layerEnabled, boolean simulatorEnabled, boolean copyStreamFieldOnly)
	{
		MapperContainer mc = getContainer();

		// Flow items appear only when the mapping context is a FlowMappingContext. The copy action
		// copies either just the field definitions or the whole stream definition, depending on
		// the container's copyStreamFieldOnly setting.
		if (_mappings.getContext() instanceof FlowMappingContext)
		{
			FlowMappingContext fmc = (FlowMappingContext)_mappings.getContext();
			menu.add(new ReturnFlowAction(fmc));
			if(copyStreamFieldOnly){
				menu.add(new CopyStreamFieldDefinitionAction(fmc.getParentContext(), fmc.getParentComponent()));
			}else{
				menu.add(new CopyStreamDefinitionAction(fmc.getParentContext(), fmc.getParentComponent()));

			}
		}


		// Bold selection, link mode and image export are added whatever the context.
		menu.add(mc.createSelectionBoldMenu());
		menu.add(mc.createChangeSelectionLinkModeMenu());
		menu.add(new SaveImageToFileAction(mc));

		// One separator opens the layer and simulator group, and only when at least one of them is
		// shown.
		if(layerEnabled || simulatorEnabled) menu.addSeparator();

		if(layerEnabled)
		{
			// The layer editing actions need an editable panel, while listing layers and showing
			// all layers are offered whenever layers are enabled.
			if(isEditable())
			{
				menu.add(mc.createAddLayerAction());
				menu.add(mc.createChangeLayerNameAction());
				menu.add(mc.createCloneLayerAction());
				if(bSelect) menu.add(mc.createSendToLayerMenu());
			}
			menu.add(mc.createListLayerAction());
			menu.add(mc.createShowAllLayerMenu());			
			if(isEditable()) 
			{
				menu.add(mc.createRemoveLayerAction());
			}			
		}
		if(simulatorEnabled)
		{
			menu.add(mc.createMapperSimulateAction());
		}
		
		// The field visibility menus are added only when the mapping resolver is a
		// FlowMapperController, whose support flags decide which of the input and output items are
		// enabled.
		MappingResolver mr= _mappings.getMappingResolver();
		if ( mr instanceof FlowMapperController )
		{
			menu.add(createFieldVisibleMenu(mc, 
					((FlowMapperController)mr).isSupportedHideFieldInputStream() , 
							((FlowMapperController)mr).isSupportedHideFieldOutputStream()) );
			
			menu.add(  mc.createMapperStreamFieldShowHideMenu()  );			
		}		
	}

	
	/**
	 * Builds a submenu with one input-stream item and one output-stream item, each driven by an
	 * action from the container.
	 */
	protected JMenuItem createFieldVisibleMenu(MapperContainer mc , boolean enableInput , boolean enableOutput) {
		JMenu item = new JMenu(UI.MENU_MAPPER_FIELD_VISIBLE);
		
		JMenuItem inItem =new JMenuItem();
		inItem.setAction(mc.createMapperInputStreamFieldVisibleAction()) ;
		// setEnabled must come after setAction, because setAction copies the action's enabled
		// state into the item and would otherwise override the resolver's flag.
		inItem.setEnabled(enableInput);
		item.add(inItem);
		JMenuItem outItem =new JMenuItem();
		outItem.setAction(mc.createMapperOutputStreamFieldVisibleAction()) ;
		outItem.setEnabled(enableOutput);
		item.add(outItem);
		return item ;
	}

	/**
	 * Creates a link line that is dragged away from the connector's side.
	 * @param con Connector
	 * @return LinkLine
	 */
	protected LinkLine createLinkLine(Connector con)
	{
		LinkLine line = super.createLinkLine(con);
		// Output connectors get drag direction 2 and every other connector gets 4.
		line.setDragDirection(con.isOutputConnector() ? 2 : 4);
		return line;
	}

	/**
	 * Paints the table selection lines and the special lines over the children.
	 * @param g Graphics
	 */
	protected void paintChildren(Graphics g)
	{
		// Children are painted first, so the table selection lines and special lines end up on top
		// of them.
		super.paintChildren(g);

		Graphics2D g2 = (Graphics2D)g;
		// The overlay lines use unscaled coordinates, so the zoom scale is applied here and taken
		// back with the inverse before the quick icon is drawn.
		g2.scale(_scale.getScale(), _scale.getScale());
		if(_tableSelection!=null)
		{
			for(int i=0; i<_tableSelection.size(); i++)
			{
				if(_tableSelection.isDraw(i)) _tableSelection.getLinkLine(i).paint(g2);
			}
		}
		if(_specialLines!=null)
		{
			int len = _specialLines.size();
			for(int i=0; i<len; i++)
			{
				((LinkLine)_specialLines.get(i)).paint(g2);
			}
		}
		g2.scale(_scale.getInverse(), _scale.getInverse());

		QuickIcon quickIcon = getQuickIcon();
		// The quick icon is painted only while the panel is editable, the display flag is on, no
		// drag is in progress (_dragStatus 0) and an icon exists.
		if (isEditable() && QUICK_ICON_DISPLAY && _dragStatus == 0 && quickIcon != null)
			paintQuickIcon(g, quickIcon);
	}

	/**
	 * Shades objects that are not on the current layer.
	 * @param obj BaseObject
	 * @param g2 Graphics2D
	 */
	protected void paintObject(BaseObject obj, Graphics2D g2)
	{
		// Shading applies only when the panel has no fixed layer and the object's layer differs
		// from the container's current layer. The fill is 2 pixels narrower and shorter than the
		// icon bounds, so bounds of 40x30 give a 38x28 fill from the same corner.
		if(getLayer()==null && !getContainer().getCurrentLayer().equals(obj.getLayer()))
		{
			Color old = g2.getColor();
			g2.setColor(OTHER_LAYER_COLOR);
			Rectangle r = obj.getIconBounds();
			g2.fillRect(r.x, r.y, r.width-2, r.height-2);
			// The old colour is restored so that super.paintObject draws with the colour it was
			// given.
			g2.setColor(old);
		}
		super.paintObject(obj, g2);

	}

	/**
	 * Paints the icons of the mapper connectors, then the link.
	 * @param link  Link
	 * @param g2  Graphics2D
	 */
	protected void paintLink(Link link, Graphics2D g2)
	{
		// Connector icons at table-side ends are drawn before the link, so the line is painted
		// over them.
		Connector con = link.getStartConnector();
		if(con instanceof MapperConnector) paintMapperConnector((MapperConnector)con, g2);
		con = link.getEndConnector();
		if(con instanceof MapperConnector) paintMapperConnector((MapperConnector)con, g2);

		super.paintLink(link, g2);
	}

	/**
	 * Paints the connector icon centred on its link point.
	 *@param con  MapperConnector
	 *@param g2  Graphics2D
	 */
	private void paintMapperConnector(MapperConnector con, Graphics2D g2)
	{
		// The icon is centred on the link point. A point of (100,50) with a 16x12 icon is drawn
		// from (92,44).
		ImageIcon img = con.getImageIcon();
		int x = con.getLinkPoint().x;
		int y = con.getLinkPoint().y;
		int iw = img.getIconWidth();
		int ih = img.getIconHeight();
		x -= iw / 2;
		y -= ih / 2;
		img.paintIcon(this, g2, x, y);
	}

	/**
	 * Starts a relink from a table edge, otherwise a normal press.
	 * @param e Mouse event
	 */
	public void mousePressed(MouseEvent e)
	{
		// The edge check runs before the superclass, so a qualifying press never reaches
		// super.mousePressed and starts no selection or drag there.
		_relinkTable = getRelinkTable(e);
		if(_relinkTable != null) return;

		super.mousePressed(e);

		// When the superclass has set _dragStatus to 3, _dragLocation is swapped by the
		// connector's location: 1 and 3 trade places, and so do 2 and 4. Any other location keeps
		// the value the superclass set.
		if (_dragStatus == 3)
		{
			// drag towards the opposite side of the connector
			switch (_dragConnector.getLocation())
			{
				case 1 : _dragLocation = 3; break;
				case 2 : _dragLocation = 4; break;
				case 3 : _dragLocation = 1; break;
				case 4 : _dragLocation = 2; break;
			}
		}
	}

	/**
	 * Returns the table whose row links can be relinked from the pressed point
	 * at the panel edge, or null.
	 * @param e Mouse event
	 * @return MapperTable or null
	 */
	private MapperTable getRelinkTable(MouseEvent e)
	{
		// Only presses that carry the left-button modifier can start a relink.
		boolean bLeft = (e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0;
		if(!bLeft) return null;

		MapperTable table = null;
		Point p = e.getPoint();
		Rectangle r = getVisibleRect();
		// The edge bands are 4 pixels wide at each side of the visible rectangle, ends included.
		// With x=0 and width 500, x from 0 to 4 picks the input table and x from 496 to 500 picks
		// the output table.
		if(p.x >= r.x && p.x <= r.x+4)
			table = getContainer().getInputTable();
		else if(p.x >= r.x+r.width-4 && p.x <= r.x+r.width)
			table = getContainer().getOutputTable();
		if(table==null) return null;

		// The press point is moved into the table's coordinates and its x is fixed at 8 before the
		// row is looked up, so the row comes from the converted y.
		p = SwingUtilities.convertPoint(this, p, table);
		p.x=8;
		int row = table.rowAtPoint(p);
		MappingItemWrapper item = null;
		if(row != -1)
		{
			Object o = table.getValueAt(row, 0);
			if(o instanceof MappingItemWrapper) item = (MappingItemWrapper)o;
		}
		if(item==null) return null;
		// An unknown item qualifies as soon as its connector has a link. A known item also needs
		// Ctrl held down.
		if(item.isUnknown())
		{
			if(item.getConnector()!=null && item.getConnector().getLinkCount()>0) return table;
		}
		else
		{
			if(e.isControlDown() && item.getConnector()!=null && item.getConnector().getLinkCount()>0) return table;
		}
		return null;
	}

	/**
	 * Finishes a relink started at a table edge, otherwise a normal release.
	 */
	public void mouseReleased(MouseEvent e)
	{
		if(_relinkTable != null)
		{
			Point p = e.getPoint();
			// The release point is converted to the relink table's coordinates, and the field is
			// cleared after the drop so the next press starts fresh; the superclass release is
			// skipped.
			p = SwingUtilities.convertPoint(this, p, _relinkTable);
			getContainer().dropRelinks(_relinkTable, p);
			_relinkTable = null;
			return;
		}
		super.mouseReleased(e);
	}

	/**
	 * Drags a relink started at a table edge, otherwise a normal drag.
	 */
	public void mouseDragged(MouseEvent e)
	{
		if(_relinkTable != null)
		{
			Point p = e.getPoint();
			// Each drag event goes to the container in the relink table's coordinates; the
			// superclass drag is skipped while the relink is active.
			p = SwingUtilities.convertPoint(this, p, _relinkTable);
			getContainer().dragRelinks(_relinkTable, p);
			return;
		}
		super.mouseDragged(e);
	}

	/**
	 * Drag Link
	 * @param e
	 */
	protected void dragLink(MouseEvent e)
	{
		MapperContainer mc = getContainer();
		Point p = e.getPoint();
		// The point is converted to container coordinates so findComponentAt can tell whether the
		// cursor is over a table; only a MapperTable target is handled here.
		p = SwingUtilities.convertPoint(this, p.x, p.y, mc);
		Component target = mc.findComponentAt(p.x, p.y);

		boolean bProcessed = false;

		if(target instanceof MapperTable)
		{
			MapperTable table = (MapperTable)target;
			// prepareTableLink both checks the row and, on success, moves the drag line's end onto
			// the row's connector.
			MappingItemWrapper item = prepareTableLink(mc, table, SwingUtilities.convertPoint(mc, p.x, p.y, table));
			if(item != null)
			{
				MapperTableModel model = (MapperTableModel)table.getModel();
				boolean isHideField = mc.isHideField(model, item);

				// A hidden field row shows the cannot-drop cursor, and, like any rejected row, the
				// event still falls through to super.dragLink.
				if ( !isHideField )
				{
					bProcessed = true;
					table.setCursor(CURSOR_DRAG_END);
					repaint();
				}
				else
					table.setCursor( CURSOR_CANNOT_DROP );
			}
			else
				table.setCursor(CURSOR_CANNOT_DROP);
		}

		if(!bProcessed)
			super.dragLink(e);
	}

	/**
	 * Drop Link
	 * @param e
	 */
	protected void dropLink(MouseEvent e)
	{
		MapperContainer mc = getContainer();
		Point p = e.getPoint();
		p = SwingUtilities.convertPoint(this, p.x, p.y, mc);
		Component target = mc.findComponentAt(p.x, p.y);
		boolean bProcessed = false;

		if(target instanceof MapperTable){
			MapperTable table = (MapperTable)target;
			MappingItemWrapper item =  prepareTableLink(mc, table, SwingUtilities.convertPoint(mc, p.x, p.y, table));
			if( item!=null )
			{
				MapperTableModel model = (MapperTableModel)table.getModel();
				boolean isHideField = mc.isHideField(model, item);

				if ( ! isHideField )
				{
					bProcessed = true;
					// The target connector may return an edit for preparing the link. When it
					// does, that edit and the LinkCommand are wrapped in one CompoundEdit,
					// preparation first, so a single undo reverts both.
					UndoableEdit prepareLink = item.getConnector().prepareLink(_dragConnector);
					Connector c1;
					Connector c2;
					// The output side always becomes the start connector. Dragging from a
					// function's output onto an output table row makes the dragged connector c1
					// and the row connector c2.
					if(_dragConnector.isOutputConnector())
					{
						c1 = _dragConnector;
						c2 = item.getConnector();
					}
					else
					{
						c1 = item.getConnector();
						c2 = _dragConnector;
					}
					// The new link reuses the drag line, and setupLink gives it a layer before it
					// is added to the holder.
					Link link = new Link(_holder.getLinkNameDefault(), c1, c2, _dragLine);
					setupLink(link);
					_holder.addLink(link);

					UndoableEdit undo = new LinkCommand(_holder , link); 
					if(prepareLink != null )
					{
						CompoundEdit ce = new CompoundEdit();
						ce.addEdit(prepareLink);
						ce.addEdit(undo);
						ce.end();
						undo = ce;
					}
					fireUndoableEditHappened(undo);

					// Both drag fields are cleared once the link exists, and super.dropLink is not
					// called for this drop.
					_dragLine = null;
					_dragConnector = null;

					//for correct row bounds
					model.fireTableChanged();
				}
			}
		}
		if(!bProcessed) super.dropLink(e);

		// Both tables get the default cursor back after every drop, whether it was handled here or
		// not.
		mc.getInputTable().setCursor(Cursor.getDefaultCursor());
		mc.getOutputTable().setCursor(Cursor.getDefaultCursor());
	}



	/**
	 * Converts the row at the point to a model row, skipping hidden fields.
	 * @param table
	 * @param p
	 * @return model row or -1
	 */
	private int getConvertedRow(MapperTable table , Point p , String layer)
	{
		// Turns the row under the point, counted among visible rows, into a model row by adding
		// every hidden row met so far. Each hidden row pushes the loop bound one row further, and
		// the loop stops at rowCount.
		int row = table.rowAtPoint(p);
		if(row==-1) return -1;				
		
		MapperTableModel model = (MapperTableModel)table.getModel();
		model.isInputModel();
		int rowCount = model.getRowCount() ;
		MapperContainer mc = getContainer();
		
		// Example: with model rows 0 to 4 where rows 1 and 2 are hidden, view row 1 gives r=1
		// hidden (count 1) and r=2 hidden (count 2); r=3 is visible, the bound is 3, so the result
		// is model row 3. Rows that are not MappingItemWrapper always count as visible.
		int ajustRowCount = 0;
		for(int r=0 ; r <= (row+ajustRowCount) && r != rowCount ; r++)
		{
			boolean isHideField = false;
			Object o = model.getValueAt(r, 0);
			if(o instanceof MappingItemWrapper) 
			{	
				isHideField = mc.isHideField(model, o);
				if (isHideField)				
					ajustRowCount++;				
			}
		}
		return row + ajustRowCount;
	}
	
	/**
	 * Checks whether a new link can end on the row under the point and, when it can, moves the
	 * drag line onto that row's connector and returns the row's item.
	 */
	private MappingItemWrapper prepareTableLink(MapperContainer mc, MapperTable table, Point p)
	{
		// realrow stays the view row for prepareConnector, while row is converted to a model row
		// when hiding fields is enabled and is used to read the model.
		int realrow = table.rowAtPoint(p);	
		
		int row = realrow;
		if(mc.isEnableHideField())
		{			
			row = getConvertedRow(table, p, getLayer());
		}
			
		if(row==-1) return null;		
		
		MapperTableModel model = (MapperTableModel)table.getModel();
		Object o = model.getValueAt(row, 0);
		if(!(o instanceof MappingItemWrapper)) return null;
		MappingItemWrapper item = (MappingItemWrapper)o;
		MapperConnector con = mc.prepareConnector(item, table, realrow);
		if(con==null) return null;
		// The row is rejected when its connector takes a single link and already has one on the
		// current layer, or when it does not accept the dragged connector.
		if(!con.isAcceptMultiLink() && con.getLinkCount(mc.getCurrentLayer())>0) return null;
		if(!con.isAccept(_dragConnector, false)) return null;
		// On success the drag line's end snaps to the connector's link point and takes the
		// connector's location as its direction.
		_dragLine.setDragPoint(con.getLinkPoint());
		_dragLine.setDragDirection(con.getLocation());
		return item;
	}

	/**
	 * Drags relinked lines over a table.
	 * @param e MouseDragged  issued mouse event
	 */
	protected void dragRelinks(MouseEvent e)
	{
		// Works like dragLink, but checks the row with prepareTableRelinks for all relinked lines
		// at once.
		MapperContainer mc = getContainer();
		Point p = e.getPoint();
		p = SwingUtilities.convertPoint(this, p.x, p.y, mc);
		Component target = mc.findComponentAt(p.x, p.y);

		boolean bProcessed = false;

		if(target instanceof MapperTable)
		{
			MapperTable table = (MapperTable)target;
			MappingItemWrapper item = prepareTableRelinks(mc, table, SwingUtilities.convertPoint(mc, p.x, p.y, table));
			if(item != null)
			{
				MapperTableModel model = (MapperTableModel)table.getModel();				
				boolean isHideField = mc.isHideField(model, item);

				if ( ! isHideField )
				{
					bProcessed = true;
					table.setCursor(CURSOR_DRAG_END);
					repaint();
				}
				else
					table.setCursor( CURSOR_CANNOT_DROP );
			}
			else
				table.setCursor(CURSOR_CANNOT_DROP);
		}

		// A non-table target, a rejected row or a hidden field all leave the event to the
		// superclass.
		if(!bProcessed) super.dragRelinks(e);
	}

	/**
	 * Drops relinked lines onto a table row, replacing the old links.
	 * @param e
	 */
	protected void dropRelinks(MouseEvent e)
	{
		MapperContainer mc = getContainer();
		Point p = e.getPoint();
		p = SwingUtilities.convertPoint(this, p.x, p.y, mc);
		Component target = mc.findComponentAt(p.x, p.y);

		boolean bProcessed = false;

		if(target instanceof MapperTable)
		{
			MapperTable table = (MapperTable)target;
			MappingItemWrapper item =  prepareTableRelinks(mc, table, SwingUtilities.convertPoint(mc, p.x, p.y, table));
			if( item!=null )
			{
				MapperTableModel model = (MapperTableModel)table.getModel();
				boolean isHideField = mc.isHideField(model, item);

				if ( ! isHideField )
				{
					bProcessed = true;
					// The old links are made visible again before they are deleted.
					for(int i=0; i<_dragRelinks.length; i++) _dragRelinks[i].setVisible(true);
					LinkLine[] newLines = _dragRelinkLines;
					MapperConnector con = item.getConnector();

					CompoundEdit undo = new CompoundEdit();
					// The lock is held for the whole delete-and-rebuild and released in finally
					// even if a step throws; the compound edit is fired while it is still held.
					undoLock(true);
					try
					{
						// Connector positions are recorded before the delete, because the old
						// links leave their connectors then. If the new connector is an input, the
						// start connector's index is kept and the end index is -1. If it is an
						// output, the end index and helper index are kept and the start index is
						// -1.
						int[] scIndices = new int[_dragRelinks.length];
						int[] ecIndices = new int[_dragRelinks.length];
						int[] helperIndices = new int[_dragRelinks.length];
						for(int i=0; i<_dragRelinks.length; i++)
						{
							Link oldLink = _dragRelinks[i];
							scIndices[i] = con.isInputConnector() ? oldLink.getStartConnector().indexOf(oldLink) : -1;
							ecIndices[i] = con.isInputConnector() ? -1 : oldLink.getEndConnector().indexOf(oldLink);
							helperIndices[i] = con.isInputConnector() ? -1 : oldLink.getEndConnector().getHelperIndexOf(oldLink);
						}
						// All old links are removed as one edit through this class's doDelete,
						// which also removes unknown items that the deletion leaves removable.
						undo.addEdit(doDelete(Collections.EMPTY_LIST, Arrays.asList(_dragRelinks), Collections.EMPTY_LIST));
						for(int i=0; i<_dragRelinks.length; i++)
						{
							// other is the end of each old link that stays in place: its start
							// connector when the drag connector is an input, otherwise its end
							// connector.
							Connector other = _dragConnector.isInputConnector() ? _dragRelinks[i].getStartConnector()
								                  			: _dragRelinks[i].getEndConnector();
							UndoableEdit prepareLink = con.prepareLink(other);
							if(prepareLink != null) undo.addEdit(prepareLink);
							Connector c1, c2;
							if (con.isOutputConnector())
							{
								c1 = con;
								c2 = other;
							}
							else
							{
								c1 = other;
								c2 = con;
							}
							
							Link link = new Link(_holder.getLinkNameDefault(), c1, c2, newLines[i]);																		
							setupLink(link);
							// The new link goes to the end of the holder's link list. A recorded
							// index of -1 becomes con's current link count, so a target input that
							// already holds 2 links gets the new one at slot 2.
							int idx = _holder.getLinkCount();
							int scIdx = scIndices[i] == -1 ? con.getLinkCount() : scIndices[i];
							int ecIdx = ecIndices[i] == -1 ? con.getLinkCount() : ecIndices[i];
							int helperIdx = helperIndices[i];
							_holder.insertLink(link, idx, scIdx, ecIdx, helperIdx);
							// The LinkCommand gets the same indices, so undo and redo reinsert the
							// link at the same positions.
							undo.addEdit(new LinkCommand(_holder, link, idx, scIdx, ecIdx, helperIdx));
						}
						// The compound edit is closed before it is fired as one undo step.
						undo.end();
						fireUndoableEditHappened(undo);
					}
					finally
					{
						undoLock(false);
					}
					// The relink drag state is cleared only after a drop handled here; otherwise
					// super.dropRelinks deals with it.
					_dragConnector = null;
					_dragRelinks = null;
					_dragRelinkLines = null;
				}
			}
		}
		if(!bProcessed) super.dropRelinks(e);

		mc.getInputTable().setCursor(Cursor.getDefaultCursor());
		mc.getOutputTable().setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Checks whether the relinked lines can go to the row at the point and
	 * moves their ends to its connector.
	 * @param mc MapperContainer
	 * @param table table under the mouse
	 * @param p point in table coordinates
	 * @return the row's item or null
	 */
	private MappingItemWrapper prepareTableRelinks(MapperContainer mc, MapperTable table, Point p)
	{
		// Checks that every relinked line can move its loose end to the row's connector, then
		// moves all of them there.
		int realrow = table.rowAtPoint(p);

		int row = realrow;
		if(mc.isEnableHideField())	
			row = getConvertedRow(table, p, getLayer() );	
		
		if(row==-1) return null;
		MapperTableModel model = (MapperTableModel)table.getModel();
		Object o = model.getValueAt(row, 0);
		if(!(o instanceof MappingItemWrapper)) return null;
		MappingItemWrapper item = (MappingItemWrapper)o;
		MapperConnector con = mc.prepareConnector(item, table, realrow);
		if(con==null) return null;
		// The row's connector must face the same way as the dragged connector.
		if(con.isInputConnector()!=_dragConnector.isInputConnector()) return null;
		// -1 means no limit. With a limit of 1, no existing link and 2 lines being relinked, 0+2 >
		// 1 rejects the row.
		int acceptCnt = con.getAcceptLinkCount();
		// existing links plus the relinked ones must fit the accepted count
		if(acceptCnt!=-1 && con.getLinkCount(mc.getCurrentLayer())+_dragRelinks.length>acceptCnt) return null;

		for(int i=0; i<_dragRelinks.length; i++)
		{
			Link link = _dragRelinks[i];
			// Each fixed end of each old link must accept the new connector, otherwise the whole
			// row is rejected.
			Connector target = con.isOutputConnector() ? link.getEndConnector() : link.getStartConnector();
			if(!target.isAccept(con, false)) return null;
		}
		// For an output connector the lines' start points move, otherwise their end points, and
		// each takes the connector's location as its direction.
		p = con.getLinkPoint();
		for(int i=0; i<_dragRelinks.length; i++)
		{
			LinkLine line = _dragRelinkLines[i];
			if(con.isOutputConnector()) {
				line.setStartPoint(p);
				line.setStartDirection(con.getLocation());
			}
			else {
				line.setEndPoint(p);
				line.setEndDirection(con.getLocation());
			}
		}

		return item;
	}

	/**
	 * Drag Relink LinkLine
	 * @return  lines of the links being relinked
	 */
	public LinkLine[] getDragRelinkLines()
	{
		return _dragRelinkLines;
	}

	/**
	 * Sets the lines of the links being relinked.
	 */
	public void setDragRelinkLines(LinkLine[] lines)
	{
		_dragRelinkLines = lines;
	}

	/**
	 * Mouse enter
	 * @param e MouseEvent
	 */
    public void mouseEntered(MouseEvent e)
    {
		_bMouseEntered = true;
    }

	/**
	 * Mouse exit
	 * @param e MouseEvent
	 */
    public void mouseExited(MouseEvent e)
    {
		_bMouseEntered = false;
    }

    public boolean isMouseEntered()
    {
		return _bMouseEntered;
    }

    /**
     * Deletes only the given links, with no objects or descriptions, and returns the combined undo
     * edit from doDelete.
     */
    public UndoableEdit deleteLinks(Link[] links)
    {
		return doDelete(Collections.EMPTY_LIST, Arrays.asList(links), Collections.EMPTY_LIST);
    }



    protected UndoableEdit doDelete(List objList, List linkList, List descList)
    {
		// After the superclass delete, each link end on a table connector may also remove its
		// owner item from the input or output model. The CompoundEdit is created only when such a
		// removal happens and starts with the superclass edit; otherwise that edit is returned
		// unchanged.
		UndoableEdit ret = super.doDelete(objList, linkList, descList);

		CompoundEdit ce = null;
		for(int i=0; i<linkList.size(); i++)
		{
			Link link = (Link)linkList.get(i);
			if(link.getStartConnector() instanceof MapperConnector)
			{
				MapperConnector mcon = (MapperConnector)link.getStartConnector();
				MappingItemWrapper item = mcon.getOwnerItem();
				UndoableEdit undo = doDeleteUnknownItem(_mappings.getInputModel(), item);
				if(undo != null)
				{
					if(ce == null)
					{
						ce = new CompoundEdit();
						ce.addEdit(ret);
					}
					ce.addEdit(undo);
				}
			}
			if(link.getEndConnector() instanceof MapperConnector)
			{
				MapperConnector mcon = (MapperConnector)link.getEndConnector();
				MappingItemWrapper item = mcon.getOwnerItem();
				UndoableEdit undo = doDeleteUnknownItem(_mappings.getOutputModel(), item);
				if(undo != null)
				{
					if(ce == null)
					{
						ce = new CompoundEdit();
						ce.addEdit(ret);
					}
					ce.addEdit(undo);
				}
			}
		}
		if(ce != null)
		{
			ce.end();
			ret = ce;
		}
		return ret;
	}

	private UndoableEdit doDeleteUnknownItem(MapperTableModel model, MappingWrapper item)
	{
		// An item that is not a removable unknown gives null, and nothing is removed.
		if(!item.isRemovableUnknown()) return null;
		MappingWrapper parent = (MappingWrapper)item.getParent();
		// An unknown parent is checked in the child's place, so the topmost unknown ancestor is
		// removed. If that ancestor is not removable, the result is null and neither it nor the
		// child is removed.
		if(parent != null && parent.isUnknown()) return doDeleteUnknownItem(model, parent);
		return model.removeUnknown(item);
	}

	public TableSelection getTableSelection()
	{
		return _tableSelection;
	}

	public void setTableSelection(TableSelection ts)
	{
		// The repaint happens only when a different instance is set.
		if(_tableSelection!=ts)
		{
			_tableSelection = ts;
			repaint();
		}
	}

	public void addSpecialLine(LinkLine line)
	{
		// Duplicates are kept; removeSpecialLine takes out one occurrence at a time.
		if(_specialLines==null) _specialLines = new ArrayList();
		_specialLines.add(line);
	}

	public void removeSpecialLine(LinkLine line)
	{
		if(_specialLines!=null)
		{
			_specialLines.remove(line);
			if(_specialLines.size()==0) _specialLines = null;
		}
	}

	/**
	 * Puts the object on the current layer.
	 * @param obj BaseObject
	 */
	protected void setupObject(BaseObject obj)
	{
		super.setupObject(obj);
		// Every object set up here ends up on the container's current layer, set after the
		// superclass setup.
		obj.setLayer(getContainer().getCurrentLayer());
	}

	/**
	 * Gives a link without a layer the layer of its objects,
	 * otherwise the current layer.
	 * @param link Link Object
	 */
	protected void setupLink(Link link)
	{
		super.setupLink(link);
		// Only a link without a layer is changed. It takes the input object's layer, else the
		// output object's, else the current layer, which is the case for a link between two table
		// rows.
		if(link.getLayer()==null)
		{
			BaseObject o1 = link.getInputObject();
			BaseObject o2 = link.getOutputObject();

			if(o1 != null) link.setLayer(o1.getLayer());
			else if(o2 != null) link.setLayer(o2.getLayer());
			else link.setLayer(getContainer().getCurrentLayer());
		}
	}

	/**
	 * Puts the description on the current layer.
	 * @param desc description
	 */
	protected void setupDescription(Description desc)
	{
		super.setupDescription(desc);
		desc.setLayer(getContainer().getCurrentLayer());
	}

	/** Mapper Selection Transferable */
	protected SelectionTransferable createSelectionTransferable(Selection sel)
	{
		return new MapperSelectionTransferable(_mappings, sel);
	}

	/** FunctionManager.getInstance() */
	protected BaseObjectManager getBaseObjectManager()
	{
		// The shared FunctionManager instance serves as this panel's object manager.
		return (BaseObjectManager)FunctionManager.getInstance();
	}

	/** Only a MapperSelectionTransferable can be pasted, and only when editable */
	public boolean canPasteSelection(Transferable t)
	{
		// Only editable panels accept a paste, and only from a MapperSelectionTransferable.
		return isEditable() && t instanceof MapperSelectionTransferable;
	}

	protected Link cloneLink(List objList, Link link)
	{
		// Links between two objects are cloned by the superclass; this method handles links with
		// at least one table-side end.
		BaseObject obj1 = link.getInputObject();
		BaseObject obj2 = link.getOutputObject();
		if(obj1 != null && obj2 != null) return super.cloneLink(objList, link);

		Connector con1 = null;
		Connector con2 = null;
		if(link.getStartConnector() instanceof MapperConnector)
		{
			MapperConnector mcon = (MapperConnector)link.getStartConnector();
			// A table-side connector is cloned and renamed to the original's serialize name.
			con1 = (Connector)mcon.clone();
		    ((MapperConnector)con1).setName(mcon.getSerializeName());
		}
		if(link.getEndConnector() instanceof MapperConnector)
		{
			MapperConnector mcon = (MapperConnector)link.getEndConnector();
			con2 = (Connector)mcon.clone();
			((MapperConnector)con2).setName(mcon.getSerializeName());
		}
		if(con1 == null || con2 == null)
		{
			// Object-side connectors are found by matching the linked object's name against the
			// copied objects; if either end is still missing, no link is cloned.
			for(int i=0; i<objList.size(); i++)
			{
				BaseObject obj = (BaseObject)objList.get(i);
				if(obj1 != null && obj1.getName().equals(obj.getName()))
				{
					con1 = getTargetConnector(obj, link.getStartConnector());
				}
				else if(obj2 != null && obj2.getName().equals(obj.getName()))
				{
					con2 = getTargetConnector(obj, link.getEndConnector());
				}
			}
			if(con1 == null || con2 == null)
			{
				return null;
			}
		}

		// The copied line drops its stroke and handles and takes the link's colour.
		LinkLine line = (LinkLine)link.getLinkLine().clone();
		line.setStroke(null);
		line.setDrawHandles(false);
		line.setColor(link.getColor());
		return new Link(link.getName(), con1, con2, line);
	}

	protected Point getSelectionShiftDistance(Selection sel)
	{
		Point p = super.getSelectionShiftDistance(sel);
		p.x = 0;	// no horizontal shift
		return p;
	}

	/** Resolves pasted links to the table connectors; drops links that cannot be made */
	protected boolean doPasteStart(Selection sel)
	{
		// Each pasted link gets a mode. NONE keeps it as it is, REMOVE drops it from the
		// selection, and COPY replaces it with a link to the resolved table connectors.
		final int MODE_NONE = 0;
		final int MODE_REMOVE = 1;
		final int MODE_COPY = 2;
		if(sel.getLinkCount() > 0)
		{
			// Without a resolver from the mappings, a DefaultMappingResolver over the same
			// mappings is used.
			MappingResolver resolver = _mappings.getMappingResolver();
			if(resolver == null)
				resolver = new DefaultMappingResolver(_mappings);
			MapperContainer mc = getContainer();
			List list = sel.getLinkList();
			for(int i=0; i<list.size(); i++)
			{
				int mode = MODE_NONE;
				Link link = (Link)list.get(i);
				Connector con1 = null;
				Connector con2 = null;
				if(link.getStartConnector() instanceof MapperConnector)
				{
					MapperConnector mcon = (MapperConnector)link.getStartConnector();
					con1 = null;
					// A table-side start is resolved by serialize name with flag true, and its
					// connector is prepared on the input table when it has none yet. An unresolved
					// name, or a single-link connector that already has any link, removes the
					// pasted link.
					MappingItemWrapper item = resolver.resolveMapping(mcon.getSerializeName(), true);
					if(item != null)
					{
						if(item.getConnector() == null)
						{
							mc.prepareConnector(item, mc.getInputTable(), item.getRowIndex());
						}
						con1 = item.getConnector();
						if(!item.getConnector().isAcceptMultiLink() && item.getConnector().getLinkCount()>0) mode = MODE_REMOVE;
						else mode = MODE_COPY;
					}
					else
					{
						mode = MODE_REMOVE;
					}
				}	
				else
				{
					con1 = link.getStartConnector();
				}
				
				// The end side is checked only if the start did not already remove the link. Its
				// single-link test counts links on the panel's layer, and its result replaces the
				// start's mode, so a COPY start with an unresolved end is removed.
				if(mode != MODE_REMOVE)
				{
					if(link.getEndConnector() instanceof MapperConnector)
					{
						MapperConnector mcon = (MapperConnector)link.getEndConnector();
						con2 = null;
						MappingItemWrapper item = resolver.resolveMapping(mcon.getSerializeName(), false);
						if(item != null)
						{
							if(item.getConnector() == null)
							{
								mc.prepareConnector(item, mc.getOutputTable(), item.getRowIndex());
							}
							con2 = item.getConnector();
							if(!item.getConnector().isAcceptMultiLink() && item.getConnector().getLinkCount(getLayer())>0) mode = MODE_REMOVE;
							else mode = MODE_COPY;
						}
						else
						{
							mode = MODE_REMOVE;
						}
					}
					else
					{
						con2 = link.getEndConnector();
					}
				}
				
				
				switch(mode)
				{
					case MODE_REMOVE:
						sel.removeLink(link);
						break;
					case MODE_COPY:
						sel.removeLink(link);
						// The replacement link is built from the pasted one with the resolved
						// connectors; a plain object-side end is kept as it was.
						sel.addLink(new Link(link, con1, con2));
						break;
					case MODE_NONE:
					default:
						break;
				}
			}
		}
		// The paste always goes on; rejected links have already been taken out of the selection.
		return true;
	}

	//--------------------------------------------------------------------------
	// DropTarget methods
	/**
	 * Accepts dragged composite functions.
	 * @param dtde DropTargetDragEvent
	 */
	public void dragOver(DropTargetDragEvent dtde)
	{
		// Composite functions are accepted with the event's own drop action when editable; any
		// other drag goes to the superclass.
		if(isEditable() &&
			   dtde.isDataFlavorSupported(CompositeFunctionTransferable.COMPOSITE_FUNCTION_FLAVOR))
		{
			dtde.acceptDrag(dtde.getDropAction());
		}
		else super.dragOver(dtde);
	}

	/**
	 * Drops a composite function as a SubFunction.
	 * @param dtde DropTargetDropEvent
	 */
	public void drop(DropTargetDropEvent dtde)
	{
		if(isEditable() &&
			   dtde.isDataFlavorSupported(CompositeFunctionTransferable.COMPOSITE_FUNCTION_FLAVOR))
		{
			Application app = Application.getInstance();
			// The mappings' context becomes the application's current context before the function
			// manager creates the SubFunction.
			app.setCurrentContext(_mappings.getContext());

			FunctionManager fm = app.getFunctionManager();
			Function f = fm.newInstance("SubFunction");
			// If no SubFunction can be created, the drop is reported as failed.
			if(f == null)
			{
				dtde.dropComplete(false);
				return;
			}
			// A copy drop action is passed to dropObject as the Ctrl flag.
			boolean bCtrlDown = dtde.getDropAction() == DnDConstants.ACTION_COPY;

			// Without a FunctionName property, the SubFunction is dropped with nothing bound.
			// After a flavor, I/O or property exception, the trace is printed and the function is
			// still dropped and reported complete.
			Property prop = f.getProperty("FunctionName");
			if(prop != null)
			{
				try
				{
					CompositeFunction func =
							(CompositeFunction)dtde.getTransferable().
							getTransferData(CompositeFunctionTransferable.COMPOSITE_FUNCTION_FLAVOR);
					// the function must belong to the same root context
					if( ContextUtil.getRootContext( _mappings.getContext()) != ContextUtil.getRootContext( func.getContext())){ 
						MessageDialog.showError(2260, UI.LABEL_COMPOSITE_FUNCTION);
						dtde.dropComplete(false);					
						return;
					}	

					// Dropping the mapping's own composite function into itself is refused.
					if (func == _mappings)
					{
						MessageDialog.showError(2259, UI.LABEL_COMPOSITE_FUNCTION, func.getName());
						dtde.dropComplete(false);
						return;
					}

					prop.setValue(func);
					// The description is "library.function", plus a newline and the function's own
					// text when that text is not empty. Library "Util", function "Trim" and text
					// "Cut spaces" give "Util.Trim\nCut spaces".
					Description desc = new Description(func.getOwnerLib().getName() + "." + func.getName());
					if(func.getDescription() != null && func.getDescription().getText() != null && func.getDescription().getText().length() > 0)
						desc.setText(desc.getText() + "\n" + func.getDescription().getText());
					f.setDescription(desc);
				}
				catch(UnsupportedFlavorException e)
				{
					e.printStackTrace();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
				catch(PropertyException e)
				{
					e.printStackTrace();
				}
			}
			dropObject(f, dtde.getLocation(), bCtrlDown);
			dtde.dropComplete(true);
			return;
		}
		super.drop(dtde);
	}

	/** Paints one layer for the image, with link ends moved to the table edges */
	public void paintImage(Graphics g, String layer, Rectangle rect)
	{
		// Paints only the given layer, drawing descriptions, then objects, then visible links.
		// Table-side link ends are moved to x=0 for the input side and the preferred width for the
		// output side, then put back after each link is painted.
		Dimension size = preferredLayoutSize();

		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		if (isGridVisible()) paintGrid(g2, rect);
		Iterator it = _mappings.descriptions();
		while(it.hasNext())
		{
			Description desc = (Description)it.next();
			if(layer.equals(desc.getLayer())) paintDescription(desc, g2);
		}

		it = _mappings.objects();
		while(it.hasNext())
		{
			BaseObject obj = (BaseObject)it.next();
			if(layer.equals(obj.getLayer())) paintObject(obj, g2);
		}

		MapperContainer mc = getContainer();
		// The input table's row height is used for both sides. A row index of 3 with height 20
		// gives y = 3*20+10 = 70.
		int rowHeight = mc.getInputTable().getRowHeight();
		it = _mappings.links();
		while(it.hasNext())
		{
			Link link = (Link)it.next();
			if(link.isVisible() && layer.equals(link.getLayer()))
			{
				LinkLine line = link.getLinkLine();

				boolean bIn = (link.getStartConnector() instanceof MapperConnector);
				boolean bOut = (link.getEndConnector() instanceof MapperConnector);
				int sx = line.getStartPoint().x;
				int sy = line.getStartPoint().y;
				int ex = line.getEndPoint().x;
				int ey = line.getEndPoint().y;
				if(bIn)
				{
					// When no row is found (-1), the input end keeps its original point, and only
					// the connector's link point is synced to it.
					int ty, ajustRowCount = getTableRowWithHidden(mc, mc.getInputTable(), ((MapperConnector)link.getStartConnector()).getOwnerItem());
					if(ajustRowCount >=0)
					{
						ty = ajustRowCount*rowHeight+(rowHeight/2);
						line.setStartPoint(0, ty);
					}
					((MapperConnector)link.getStartConnector()).setLinkPoint(line.getStartPoint());
				}
				if(bOut)
				{
					// When no row is found, the output end still moves to the right edge but keeps
					// its original y.
					int ty, ajustRowCount =getTableRowWithHidden(mc, mc.getOutputTable(), ((MapperConnector)link.getEndConnector()).getOwnerItem());
					if(ajustRowCount >=0)
					{
						ty = ajustRowCount*rowHeight+(rowHeight/2);
						line.setEndPoint(size.width, ty);
					}
					else
						line.setEndPoint(size.width, ey);
				
					((MapperConnector)link.getEndConnector()).setLinkPoint(line.getEndPoint());
				}

				paintLink(link, g2);

				// The original points are restored and the connectors' link points synced again,
				// so the on-screen drawing does not change.
				if(bIn)
				{
					line.setStartPoint(sx, sy);
					((MapperConnector)link.getStartConnector()).setLinkPoint(line.getStartPoint());
				}
				if(bOut)
				{
					line.setEndPoint(ex, ey);
					((MapperConnector)link.getEndConnector()).setLinkPoint(line.getEndPoint());
				}
			}
		}
		// Special lines are stretched from x=0 to the preferred width at their own y values,
		// painted, then restored.
		if(_specialLines != null)
		{
			int len = _specialLines.size();
			for(int i=0; i<len; i++)
			{
				LinkLine line = (LinkLine)_specialLines.get(i);
				int sx = line.getStartPoint().x;
				int sy = line.getStartPoint().y;
				int ex = line.getEndPoint().x;
				int ey = line.getEndPoint().y;
				line.setStartPoint(0, sy);
				line.setEndPoint(size.width, ey);
				line.paint(g2);
				line.setStartPoint(sx, sy);
				line.setEndPoint(ex, ey);
			}
		}
	}
	
	/**
	 * Row of the target among the visible rows, skipping hidden fields.
	 * @param mc
	 * @param table
	 * @param target
	 * @return  visible row, or -1 for XML and JSON fields or when not found
	 */
	private int getTableRowWithHidden(MapperContainer mc, MapperTable table
			, MappingWrapper target)
	{
		
		
		// Counts the visible rows above the target. XML and JSON fields give -1 straight away, and
		// so does a target that is never found.
		Object relatedObject = target.getRelatedObject();
		if ( relatedObject instanceof FieldXML
			|| relatedObject instanceof FieldJSON )
		{
			return -1;
		}
		int rowIndex = 0;
		
		String parentSerializeId = (null != target.getParentEx())? target.getParentEx().getSerializeId() : null ;
		MapperTableModel model = (MapperTableModel)table.getModel();
		// A row with the target's name returns the current count when the target has no parent, or
		// when the row's parent has the same serialize id. Otherwise that row is counted whether
		// hidden or not. Other item rows count only when not hidden, and rows that are not items
		// always count.
		for(int row = 0; row < model.getRowCount(); row++)
		{
			Object obj = model.getValueAt(row, 0);
			if(obj instanceof MappingItemWrapper)
			{
				if(((MappingItemWrapper)obj).getName()==target.getName())
				{
					// same names can occur under different parents, so the parent's serialize id is compared too
					if ( null == parentSerializeId )
						return rowIndex;

					MappingWrapper parent = ((MappingItemWrapper)obj).getParentEx();
					if ( null != parent && parent.getSerializeId().equals(parentSerializeId) )
						return rowIndex ;

					rowIndex ++ ;
				}
				else
				{
					boolean isHideField = false;
					MappingItemWrapper item  = (MappingItemWrapper)obj;
					isHideField = mc.isHideField(model, item);
						
					if(!isHideField)										
						rowIndex++;
				}		
			}
			else
				rowIndex++;
		}
		return -1;
	}

	protected boolean canRestoreLink(Selection sel)
	{
		// Restoring is refused when any link into the selected function's default input connector
		// starts at a table row whose item is missing or unknown.
		if(!super.canRestoreLink(sel)) return false;
		Function f = (Function)sel.getObject(0);
		Connector icon = f.getDefaultInputConnector();
		for(int i=0; i<icon.getLinkCount(); i++)
		{
			Connector con = icon.getLink(i).getStartConnector();
			if(con instanceof MapperConnector)
			{
				MappingItemWrapper item = ((MapperConnector)con).getOwnerItem();
				if(item == null || item.isUnknown()) return false;
			}
		}
		return true;
	}

	protected boolean canRestoreLink(Connector restoreocon, Link link)
	{
		// The same check runs on the end connectors of the restore connector's outgoing links.
		if(!super.canRestoreLink(restoreocon, link)) return false;
		for(int i=0; i<restoreocon.getLinkCount(); i++)
		{
			Connector con = restoreocon.getLink(i).getEndConnector();
			if(con instanceof MapperConnector)
			{
				MappingItemWrapper item = ((MapperConnector)con).getOwnerItem();
				if(item == null || item.isUnknown()) return false;
			}
		}
		return true;
	}

	protected boolean isDeleteWithRestoreLink()
	{
		// The setting is a static one on MapperContainer, shared by every panel.
		return MapperContainer.isDeleteWithRestoreLink();
	}

	public void scrollRectToVisible(BaseObject obj)
	{
		MapperContainer mc = getContainer();
		// The container switches to the object's layer before scrolling, so the object is shown on
		// the layer that is displayed.
		if(obj.getLayer() != null && !obj.getLayer().equals(mc.getCurrentLayer()))
		{
			mc.setCurrentLayer(obj.getLayer());
		}
		super.scrollRectToVisible(obj);
	}

	/** Undo */	
	public void onUndo(UndoableEditEvent e)
	{
		super.onUndo(e);
		// The container is told about the edit only after the superclass has applied it; redo and
		// reverse below follow the same order.
		checkUndoableEditEvent(e);
	}

	/** Redo */
	public void onRedo(UndoableEditEvent e)
	{
		super.onRedo(e);
		checkUndoableEditEvent(e);
	}

	/** Reverse */	
	public void onReverse(UndoableEditEvent e)
	{
		super.onReverse(e);
		checkUndoableEditEvent(e);
	}

	private void checkUndoableEditEvent(UndoableEditEvent e)
	{
		MapperContainer mc = getContainer();
		mc.checkUndoableEditEvent(e);
	}

	/**
	 * Bounds of the enclosing viewport.
	 * @return Rectangle
	 */
	protected Rectangle getReferenceArea()
	{
		// The parent is cast to JViewport, so the panel must sit directly in a viewport.
		JViewport vp = (JViewport)getParent();
		return getViewPortBounds(vp);
	}
}
