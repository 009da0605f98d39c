/*
 * Provides a Swing editor for a mapping. An input table sits on the left, a tabbed strip of layers
 * with a drawing panel in the middle, and an output table on the right. Mouse drags that start on
 * a table row either create new links or move existing ones. The targets are rows of the opposite
 * table or connectors on the panel, and each drop is recorded as one compound undoable edit.
 * Layers are kept as tabs whose order matches the layer order in the mappings, and a single
 * BackgroundColorPanel is moved to whichever tab is selected. For flow mappings, hidden fields
 * change which rows can be linked and where connector points sit. Link-matching mode and profile
 * flags are static, so every instance shares them.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.FrameInfo;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.command.HideFieldCommand;
import com.pelvonia.asteria.flowbuilder2.command.LayerCommand;
import com.pelvonia.asteria.flowbuilder2.command.LinkCommand;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.core.CoreUtil;
import com.pelvonia.asteria.flowbuilder2.core.GridPanel;
import com.pelvonia.asteria.flowbuilder2.core.Selection;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.dnd.SelectionTransferable;
import com.pelvonia.asteria.flowbuilder2.execute.MappingSimulateContext;
import com.pelvonia.asteria.flowbuilder2.execute.MappingSimulateResultPane;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMapperController;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMapperUtil;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMappingContext;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMappings;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.option.FieldSelectDialog;
import com.pelvonia.asteria.flowbuilder2.frame.FrameContent;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionContext;
import com.pelvonia.asteria.flowbuilder2.function.FunctionConnector;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.line.LinkLine;
import com.pelvonia.gui.property.inspector.PropertyEditable;
import com.pelvonia.gui.util.GuiUtil;
import com.pelvonia.swing.table.ExpandItem;
import com.pelvonia.swing.table.ExpandItemIterator;
import com.jidesoft.plaf.basic.BasicJideTabbedPaneUI;
import com.jidesoft.plaf.office2003.Office2003JideTabbedPaneUI;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JViewport;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.plaf.UIResource;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

/**
 * Acts as the mouse and mouse-motion listener of both tables and as the table model listener of
 * both models. It also supplies tab colors to the layer tab pane through ColorProvider.
 */
public class MapperContainer
		extends	JComponent
        implements MouseListener, MouseMotionListener, TableModelListener,
                  FrameContent, JideTabbedPane.ColorProvider
{
    /**
     * The four link modes decide how a drag of several rows is paired with target rows in
     * prepareTableLink. The values run 1 to 4 without gaps, and nextSelectionLinkMode relies on
     * that to cycle through them.
     */
    public static final int SELECTION_LINK_SEQUENCE =1;
    public static final int SELECTION_LINK_SPACE	=2;
    public static final int SELECTION_LINK_NAME		=3;
    public static final int SELECTION_LINK_SELECTED	=4;

    /**
     * getBackgroundAt paints the tabs of layers that have a condition in this color. All other
     * tabs use the tab pane background.
     */
    private static final Color CONDITION_COLOR =MapperCellRenderer.OTHER_LAYER_BACK;
    private static final EmptyBorder TABLE_BORDER =new EmptyBorder(1,1,1,2);

    /**
     * Drag states for table drags. mouseDragged sets them on the first drag event, and
     * mouseReleased puts them back to DRAG_NONE. DRAG_NO_ITEM swallows the rest of a drag that
     * began on no usable row.
     */
    private static final int DRAG_NONE	    =1;
    private static final int DRAG_LINK	    =2;
    private static final int DRAG_RELINKS	=3;
    private static final int DRAG_NO_ITEM   =4;

	/**
	 * These settings are static, so every mapper shares them. setupProfile loads them and
	 * collectProfile stores them.
	 */
	private static int LINK_MODE =SELECTION_LINK_SEQUENCE;
	private static boolean B_SELECTION_BOLD =true;
    private static boolean B_DELETE_WITH_RESTORE_LINK =true;

    /**
     * Color and width of the vertical marker drawn between tabs while a layer tab is dragged to a
     * new position.
     */
    private static final Color LAYER_DRAG_COLOR =new Color(0, 100, 255);
    private static final int LAYER_DRAG_LINEWIDTH =3;

	/**
	 * The data flavor for dragging layer tabs. The Transferable built in init recognizes it by its
	 * human-presentable name, not by MIME type.
	 */
	private static final String LAYER_DRAG_NAME ="MAPPER_LAYER";
	private static final DataFlavor FLAVOR =new DataFlavor( DataFlavor.javaJVMLocalObjectMimeType,
															LAYER_DRAG_NAME);

    /**
     * Stores the three static settings. The link mode is stored as a string, through
     * selectionLinkModeToStr, so that strToSelectionLinkMode can read it back.
     */
    public static void collectProfile( UserProfile profile )
    {
    	profile.set( "Mapper.matchingMethod", selectionLinkModeToStr(LINK_MODE) );
    	profile.set( "Mapper.selectionBold", B_SELECTION_BOLD );
        profile.set( "Mapper.deleteWithRestoreLink", B_DELETE_WITH_RESTORE_LINK );
    }

    /**
     * A missing or unknown matching method falls back to SELECTION_LINK_SELECTED. Selection bold
     * defaults to true, and delete-with-restore keeps its current value when the key is absent.
     */
    public static void setupProfile( UserProfile profile )
    {
    	LINK_MODE =strToSelectionLinkMode( profile.getString("Mapper.matchingMethod") );
    	B_SELECTION_BOLD =profile.getBoolean( "Mapper.selectionBold", true);
        B_DELETE_WITH_RESTORE_LINK =profile.getBoolean( "Mapper.deleteWithRestoreLink", B_DELETE_WITH_RESTORE_LINK );
    }

    /**
     * Refreshes only the per-instance bold display and the panel. LINK_MODE is left untouched
     * because it is static and loaded by setupProfile.
     */
    public void applyProfile( UserProfile profile )
    {
	   setSelectionBold( profile.getBoolean("Mapper.selectionBold") );

	   getPanel().applyProfile( profile );
    }

    public static boolean isDeleteWithRestoreLink()
    {
    	return B_DELETE_WITH_RESTORE_LINK;
    }

    /**
     * Turns a mode into the string stored in the profile. Any value outside 1 to 4 throws
     * IllegalStateException.
     */
    public static String selectionLinkModeToStr( int n )
    {
    	if ( n==SELECTION_LINK_SEQUENCE ) return "BySeq";
    	if ( n==SELECTION_LINK_SPACE )	  return "BySpace";
    	if ( n==SELECTION_LINK_NAME )	  return "ByName";
    	if ( n==SELECTION_LINK_SELECTED)  return "BySelect";
    	throw new IllegalStateException();
    }

    /**
     * Gives the caption shown in the mode menu and in the status message. It has the same range
     * rule as selectionLinkModeToStr.
     */
    public static String selectionLinkModeToCaption( int n )
    {
    	if ( n==SELECTION_LINK_SEQUENCE ) return UI.MAPPER_MATCHING_SEQUENCE;
    	if ( n==SELECTION_LINK_SPACE )	  return UI.MAPPER_MATCHING_SPACE;
    	if ( n==SELECTION_LINK_NAME )	  return UI.MAPPER_MATCHING_NAME;
    	if ( n==SELECTION_LINK_SELECTED)  return UI.MAPPER_MATCHING_SELECTED;
    	throw new IllegalStateException();
    }

    /**
     * Null or unknown strings fall through to SELECTION_LINK_SELECTED, the same result as
     * "BySelect".
     */
    public static int strToSelectionLinkMode( String s )
    {
		if ( "BySeq".equals(s)  ) return SELECTION_LINK_SEQUENCE;
		if ( "BySpace".equals(s)) return SELECTION_LINK_SPACE;
		if ( "ByName".equals(s))  return SELECTION_LINK_NAME;
		if ( "BySelect".equals(s))  return SELECTION_LINK_SELECTED;
    	return SELECTION_LINK_SELECTED;
    }

    /**
     * Cycles through the modes in the order 1, 2, 3, 4, then back to 1. For example, SPACE (2)
     * gives NAME (3), and SELECTED (4) wraps to SEQUENCE (1).
     */
    private static int nextSelectionLinkMode( int n )
    {
    	if (n ==SELECTION_LINK_SELECTED )	return SELECTION_LINK_SEQUENCE;
    	return n+1;
    }

    public static int getSelectionLinkMode()
    {
    	return LINK_MODE;
    }

    public static void setSelectionLinkMode( int n )
    {
    	LINK_MODE =n;
    }

	private Mappings _mappings;
	private MapperPanel _panel;
    private JScrollPane _panelScrollPane;
    private BackgroundColorPanel _backgroundColorPanel;
    private MapperTable _inputTable;
    private MapperTable _outputTable;
    /**
     * Holds the layer tabs. Only the selected tab contains _backgroundColorPanel; every other tab
     * holds an empty placeholder JPanel, which doLayerChanged swaps on each selection change.
     */
    private DnDTabbedPane _tab =new DnDTabbedPane();
    /**
     * Non-null exactly when selection bold is on. setSelectionBold creates it and registers it, or
     * unregisters it and drops it.
     */
    private SelectionBolder _bolder =null;

	private int _dragStatus =DRAG_NONE;
	/**
	 * Set while links are being moved. _dragConnector is the connector whose end is dragged away,
	 * and _dragRelinks are its links chosen for the move. dragRelinks fills both on the first drag
	 * event and dropRelinks clears them.
	 */
	private Connector _dragConnector =null;
	private Link[]	  _dragRelinks =null;
	/**
	 * The last pointer position over the opposite table, in that table's coordinates.
	 * changeSelectionLinkMode uses it to redo the matching when Ctrl is released. It is null
	 * whenever the pointer is not over the other table.
	 */
	private Point _selectionDragPoint =null;

	/**
	 * True only inside removeLayer. It stops doLayerChanged from reacting to the selection change
	 * that removing a tab causes.
	 */
	private boolean _bLayerRemoving =false;
	/**
	 * The drop marker drawn by DnDTabbedPane.paintChildren. An empty rectangle hides it.
	 */
	private Rectangle2D _lineRect =new Rectangle2D.Double();
	private DropTarget _dropTarget;
	/**
	 * Index of the layer tab being dragged, or -1 when no tab drag is running.
	 */
	private int _dragTabIndex =-1;
	private MapperContainerSynchronizer _synchronizer =null;

	/**
	 * Mapper feature switches with protected setters. Without layers, the first tab in init is
	 * named UI.LABEL_MAPPING instead of the default layer, and editing a tab title does nothing.
	 */
	private boolean _layerEnable =true;
	private boolean _simulatorEnable =true;
    private boolean _copyStreamFieldOnly =false;

    /**
     * Search bars under each table and the search state behind them. init creates all four before
     * anything reads them.
     */
    private SearchBasePanel _searchBasePanelLeft =null;
    private SearchBasePanel _searchBasePanelRight =null;
    private SearchStock _searchStockIn =null;
    private SearchStock _searchStockOut =null;

    /**
     * init runs inside the constructor, so an override of init or getMainPanel runs before
     * subclass fields are set.
     */
    public MapperContainer( Mappings mappings )
    {
    	_mappings =mappings;
    	init();
    }

    protected void setLayerEnable( boolean b )
    {
    	_layerEnable =b;
    }

    public boolean isLayerEnable()
    {
    	return _layerEnable;
    }

    protected void setSimulatorEnable( boolean b )
    {
       _simulatorEnable =b;
    }

    public boolean isSimulatorEnable()
    {
    	return _simulatorEnable;
    }

    protected void setCopyStreamFieldOnly(boolean bFlag)
    {
        _copyStreamFieldOnly =bFlag;
    }
    
    public boolean isCopyStreamFieldOnly()
    {
       return _copyStreamFieldOnly;	
    }
    
    /**
     * Turns off the layer buttons and the simulate button and hides both search bars. It needs
     * init to have run, because the search panels are created there.
     */
    protected void disabledButtons()
    {
    	_tab.getAddButton().setEnabled(false);
    	_tab.getEditButton().setEnabled(false);
    	_tab.getListButton().setEnabled(false);
    	_tab.getDelButton().setEnabled(false);
    	_tab.getSimulateButton().setEnabled(false);
        _searchBasePanelLeft.setVisible(false);
        _searchBasePanelRight.setVisible(false);
    }

    /**
     * Returning null makes init add the split pane directly. An override must return a JSplitPane,
     * whose right component then becomes the mapper.
     */
    protected JComponent getMainPanel()
    {
    	return null;
    }

    /**
     * Wraps the scroll pane that holds the mapper panel. The scroll pane, its viewport and the
     * panel are made transparent, and this panel paints the mapper background itself, so the color
     * fills the whole area even where the panel is smaller than the viewport.
     */
    class BackgroundColorPanel
            extends JPanel
    {
    	private final JScrollPane _scrollPane;
        private MapperPanel _mapperPanel;

        protected BackgroundColorPanel( MapperPanel mapperPanel, JScrollPane scrollPane ) {
    		super( new BorderLayout() );
            _mapperPanel = mapperPanel;
            _scrollPane = scrollPane;
            _scrollPane.getViewport().setOpaque(false);
            _scrollPane.setOpaque(false);
            _mapperPanel.setOpaque(false);
            setBackground(_mapperPanel.getBackground());
            setOpaque(true);
            add( _scrollPane, BorderLayout.CENTER );
        }
	    /**
	     * Reports itself as not opaque even though setOpaque(true) was called. Swing therefore
	     * also paints what lies behind it, and paintComponent then covers that with the panel
	     * color.
	     */
	    public boolean isOpaque(){ return false;}

        protected void paintComponent(Graphics g) {
	        super.paintComponent(g);
    		g.setColor( _mapperPanel!=null ? _mapperPanel.getBackground() : null);
    		g.fillRect(0, 0, getWidth(), getHeight());
    	}
	}

    /**
     * Builds the layout as two split panes: sp splits the input side from the tabs, and sp2 splits
     * sp from the output side. It then derives the layer list from the mappings, creates one tab
     * per layer and wires all listeners. The order matters: the tab ChangeListener is added only
     * after the first selection, so doLayerChanged does not run during setup.
     */
    protected void init()
    {
        setLayout( new BorderLayout() );

       //TabbedPane
        _tab.setBoldActiveTab( true );
        _tab.setTabEditingAllowed( true );
        _tab.setTabLayoutPolicy(JideTabbedPane.SCROLL_TAB_LAYOUT);
        _tab.setTabColorProvider(this);
        _tab.setTabShape(10);
        _tab.setUI(new MyTabbedPaneUI());

       //Mapper Panel
    	this.setDoubleBuffered( true );
        // The mapper panel is built from the same Mappings as both tables, so connectors, links
        // and rows all refer to one model.
        _panelScrollPane =new JScrollPane();
    	_panel =new MapperPanel( _mappings );
        _panelScrollPane.setViewportView( _panel );
        GuiUtil.adjustScrollBarIncrement( _panelScrollPane );

        _backgroundColorPanel =new BackgroundColorPanel( _panel, _panelScrollPane );

        JSplitPane sp =new JSplitPane();
        sp.setDividerSize( 3 );
        _inputTable =new MapperTable( _mappings.getInputModel() );
        JScrollPane scroll =new JScrollPane( _inputTable );
        // puts the vertical scroll bar on the left side
        scroll.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT );
        // An empty, hidden column header viewport hides the table header.
        scroll.setColumnHeader( new JViewport() );
        scroll.getColumnHeader().setVisible( false );

        JPanel input =new JPanel();
        SpringLayout sl_input =new SpringLayout();
        input.setLayout(sl_input);

        // The table scroll pane fills the panel except the bottom 23 pixels. The search bar
        // constrained below uses exactly that strip.
        sl_input.putConstraint(SpringLayout.NORTH, scroll, 0, SpringLayout.NORTH, input);
        sl_input.putConstraint(SpringLayout.WEST, scroll, 0, SpringLayout.WEST, input);
        sl_input.putConstraint(SpringLayout.SOUTH, scroll, -23, SpringLayout.SOUTH, input);
        sl_input.putConstraint(SpringLayout.EAST, scroll, 0, SpringLayout.EAST, input);
        input.add(scroll);

        // Non-flow mappings never support hidden fields. Flow mappings keep true unless a
        // controller exists and hiding is enabled, and in that case the controller decides for
        // each side.
        boolean supportHideFieldInput = true;
        boolean supportHideFieldOutput = true;
        FlowMapperController fmc = getFlowMapperController();
        if (_mappings instanceof FlowMappings) {
            if (fmc != null && isEnableHideField()) {
                supportHideFieldInput = fmc.isSupportedHideFieldInputStream();
                supportHideFieldOutput = fmc.isSupportedHideFieldOutputStream();
            }
        } else {
            supportHideFieldInput = false;
            supportHideFieldOutput = false;
        }
        // The search stock skips hidden rows when counting positions, and the same panel carries
        // both the field-visibility dialog action and the show-all toggle.
        _searchStockIn = new SearchStockWithHideFields(_inputTable);
        _searchBasePanelLeft = new SearchBasePanel(_searchStockIn, supportHideFieldInput);
        _searchBasePanelLeft.setHideFieldSettingAction(createMapperInputStreamFieldVisibleAction());
        _searchBasePanelLeft.setHideFieldVisibleAction(new MapperStreamFieldShowHideAction()); 

        input.add(_searchBasePanelLeft);
        sl_input.putConstraint(SpringLayout.NORTH, _searchBasePanelLeft, -23, SpringLayout.SOUTH, input);
        sl_input.putConstraint(SpringLayout.WEST, _searchBasePanelLeft, 5, SpringLayout.WEST, input);
        sl_input.putConstraint(SpringLayout.SOUTH, _searchBasePanelLeft, -1, SpringLayout.SOUTH, input);
        sl_input.putConstraint(SpringLayout.EAST, _searchBasePanelLeft, 5, SpringLayout.EAST, input);


        // The tabs fill the right side of sp, and the input table panel fills its left side.
        sp.setLeftComponent( input );
        sp.setRightComponent( _tab );

        JSplitPane sp2 =new JSplitPane();
        sp2.setDividerSize(3);
        sp2.setLeftComponent( sp );

        _outputTable =new MapperTable( _mappings.getOutputModel() );

        // Mappingtable filter
        _inputTable.setFilter(_mappings, FieldPosition.INPUT);	
        _outputTable.setFilter(_mappings, FieldPosition.OUTPUT);	
        
        //right-click PopupMenu
        initMappingTablePopupMenu(FieldPosition.INPUT);
        initMappingTablePopupMenu(FieldPosition.OUTPUT);

        JScrollPane scroll2 =new JScrollPane( _outputTable );
        scroll2.setColumnHeader( new JViewport() );
        scroll2.getColumnHeader().setVisible( false );

        JPanel output =new JPanel();
        SpringLayout sl_output =new SpringLayout();
        output.setLayout(sl_output);

        sl_output.putConstraint(SpringLayout.NORTH, scroll2, 0, SpringLayout.NORTH, output);
        sl_output.putConstraint(SpringLayout.WEST, scroll2, 0, SpringLayout.WEST, output);
        sl_output.putConstraint(SpringLayout.SOUTH, scroll2, -23, SpringLayout.SOUTH, output);
        sl_output.putConstraint(SpringLayout.EAST, scroll2, 0, SpringLayout.EAST, output);
        output.add(scroll2);
        
        _searchStockOut = new SearchStockWithHideFields(_outputTable);
        _searchBasePanelRight = new SearchBasePanel(_searchStockOut, supportHideFieldOutput);
        _searchBasePanelRight.setHideFieldSettingAction(createMapperOutputStreamFieldVisibleAction());
        _searchBasePanelRight.setHideFieldVisibleAction(new MapperStreamFieldShowHideAction());

        output.add(_searchBasePanelRight);
        sl_output.putConstraint(SpringLayout.NORTH, _searchBasePanelRight, -23, SpringLayout.SOUTH, output);
        sl_output.putConstraint(SpringLayout.WEST, _searchBasePanelRight, 5, SpringLayout.WEST, output);
        sl_output.putConstraint(SpringLayout.SOUTH, _searchBasePanelRight, -1, SpringLayout.SOUTH, output);
        sl_output.putConstraint(SpringLayout.EAST, _searchBasePanelRight, 5, SpringLayout.EAST, output);


        sp2.setRightComponent( output );

        // The panel returned by getMainPanel is added in place of sp2, with sp2 as its right
        // component. getMapperMainSplitPanel later undoes this nesting.
        JComponent mainPanel =getMainPanel();
        if ( mainPanel==null )
        {
           add( sp2 );
        }else
        {
           ((JSplitPane)mainPanel).setRightComponent( sp2 );
           add( mainPanel );
        }

        // A resize weight of 0 keeps the input width fixed. A weight of 1 on sp2 gives extra space
        // to its left part, so the output width also stays fixed while the middle panel grows.
        sp.setResizeWeight( 0 );
        sp2.setResizeWeight( 1 );
        scroll.setBorder( TABLE_BORDER );
        scroll2.setBorder( TABLE_BORDER );
        
        // Collects layer names in order: declared layers first, then names used by objects, links
        // or descriptions that are not declared yet. A null layer counts as DEFAULT_LAYER. Every
        // new name is also registered in the mappings, so the getLayer lookups below find a Layer
        // for each tab.
        List layerList =new ArrayList();
        Iterator it =_mappings.layers();
        while( it.hasNext() )
        {
    	    Layer l =(Layer)it.next();
    	    layerList.add( l.getName() );
        }

        it =_mappings.objects();
        while ( it.hasNext() )
        {
    	    BaseObject obj =(BaseObject)it.next();
    	    String s =obj.getLayer();
    	    if (s==null ) s =Mappings.DEFAULT_LAYER;
    	    if ( layerList.indexOf(s)==-1 )
    	    {
    	    	layerList.add( s );
    	    	_mappings.addLayer( new Layer(s) );
    	    }
        }

        it =_mappings.links();
        while (it.hasNext())
        {
        	Link link =(Link)it.next();
        	String s =link.getLayer();
        	if ( s==null ) s =Mappings.DEFAULT_LAYER;
        	if ( layerList.indexOf(s)==-1 )
        	{
        		layerList.add( s );
        		_mappings.addLayer( new Layer(s) );
        	}
        }

        it =_mappings.descriptions();
        while ( it.hasNext() )
        {
           Description desc =(Description)it.next();
           String s =desc.getLayer();
           if ( s==null ) s =Mappings.DEFAULT_LAYER;
           if ( layerList.indexOf(s)==-1 )
           {
           	 layerList.add( s );
           	 _mappings.addLayer( new Layer(s) );
           }
        }

        // Used only when the mappings neither declare nor reference any layer. The first tab then
        // gets the default layer name, or the mapping label when layers are disabled.
        String layerName =isLayerEnable() ? Mappings.DEFAULT_LAYER : UI.LABEL_MAPPING;
        if (layerList.size()==0 )
        {
           layerList.add( layerName );
           _mappings.addLayer( new Layer(layerName) );
        }

        // The first name becomes the initial layer and gets the real background panel. The other
        // tabs get placeholders until they are selected.
        String defaultLayer =(String)layerList.get( 0 );
        for ( int i=0; i<layerList.size(); i++ )
        {
           String s =(String)layerList.get( i );
           Component c =null;
           if ( s.equals(defaultLayer)) c =_backgroundColorPanel;
           else c =new JPanel();
           _tab.add( s, c );
           Layer l =_mappings.getLayer(s);
           _tab.setToolTipTextAt( i, l.getTooltip() );
        }

        // Selecting here fires no doLayerChanged, because LayerChangeListener is registered only
        // further down.
        _tab.setSelectedComponent( _backgroundColorPanel );
        _panel.setLayer( defaultLayer );

        // Both tables follow the panel's property changes.
        _panel.addPropertyChangeListener( _inputTable );
    	_panel.addPropertyChangeListener( _outputTable );

        // A single listener watches both the panel size and both divider positions. It repaints
        // only when a divider move is followed by a resize that actually moved a linked connector.
        PanelResizeListener prl =new PanelResizeListener();
    	_panel.addComponentListener( prl );
    	sp.addPropertyChangeListener( prl );
    	sp2.addPropertyChangeListener( prl );

        _inputTable.addMouseListener( this );
        _inputTable.addMouseMotionListener( this );
        _outputTable.addMouseListener( this );
        _outputTable.addMouseMotionListener( this );

        // Releasing Ctrl during a drag of several rows over the opposite table switches to the
        // next link mode.
        KeyAdapter kl =new KeyAdapter()
        {
        	public void keyReleased( KeyEvent e )
        	{
        		changeSelectionLinkMode( e );
        	}
        };

        _inputTable.addKeyListener( kl );
        _outputTable.addKeyListener( kl );

        _inputTable.getModel().addTableModelListener(  this );
        _outputTable.getModel().addTableModelListener( this );

        _tab.addChangeListener(new LayerChangeListener() );

		// Every scroll of the panel, in either direction, and every vertical scroll of a table
		// reruns tableChange with byScroll true for each table. Connector points then follow the
		// rows they belong to.
		_panelScrollPane.getVerticalScrollBar().addAdjustmentListener(
			new TableScrollListener( _inputTable )
		);
		_panelScrollPane.getVerticalScrollBar().addAdjustmentListener(
			new TableScrollListener( _outputTable )
		);
		_panelScrollPane.getHorizontalScrollBar().addAdjustmentListener(
			new TableScrollListener( _inputTable )
		);
		_panelScrollPane.getHorizontalScrollBar().addAdjustmentListener(
			new TableScrollListener( _outputTable )
		);

		scroll.getVerticalScrollBar().addAdjustmentListener(
			new TableScrollListener( _inputTable )
		);
		scroll2.getVerticalScrollBar().addAdjustmentListener(
			new TableScrollListener( _outputTable )
		);

        // Gives every existing connector its point before selection bold is turned on, because the
        // bolder's first execute needs those points.
        prepareTable( _inputTable );
        prepareTable( _outputTable );

        setSelectionBold( B_SELECTION_BOLD );

		// Gives cursor feedback while a layer tab is dragged. A drop counts as useful only inside
		// the tab area, on a slot other than the dragged tab's own position or the slot just after
		// it, since both leave the order unchanged, and only within the same condition group.
		DragSourceListener dsl =new DragSourceListener()
		{
		   public void dragEnter(DragSourceDragEvent e)
		   {
			  e.getDragSourceContext().setCursor( DragSource.DefaultMoveDrop );
		   }

		   public void dragExit(DragSourceEvent e)
		   {
			 e.getDragSourceContext().setCursor( DragSource.DefaultMoveNoDrop );
			 _lineRect.setRect( 0, 0, 0, 0 );
		   }

		   public void dragOver(DragSourceDragEvent e)
		   {
			  Point tabPt =e.getLocation();

              SwingUtilities.convertPointFromScreen( tabPt, _tab );
			  int targetIdx =getTargetTabIndex( tabPt );

			  if ( _tab.getTabAreaBound().contains(tabPt)
				   && targetIdx >= 0
				   && targetIdx!=_dragTabIndex
				   && targetIdx!=_dragTabIndex+1
				   && isTabDropAcceptable(_dragTabIndex ,targetIdx)
				 )
			  {
				e.getDragSourceContext().setCursor( DragSource.DefaultMoveDrop );
			  }else
			  {
				e.getDragSourceContext().setCursor( DragSource.DefaultMoveNoDrop );
			  }
		   }

		   // Clears the marker and the drag index when the drag ends, whether or not the drop
		   // succeeded.
		   public void dragDropEnd(DragSourceDropEvent e)
		   {
			  _lineRect.setRect( 0, 0, 0, 0 );
			  _dragTabIndex =-1;
		   }

		   public void dropActionChanged(DragSourceDragEvent e)
		   {
		   }
		};

		// Carries the tab pane itself. The payload is never read; only the flavor check matters
		// for reordering tabs within this window.
		Transferable t =new Transferable()
		{
		  public Object getTransferData(DataFlavor flavor)
			{
				return _tab;
			}

		  public DataFlavor[] getTransferDataFlavors()
			{
					DataFlavor[] f =new DataFlavor[1];
					f[0] =FLAVOR;
					return f;
			}

		  public boolean isDataFlavorSupported(DataFlavor flavor)
			{
				return flavor.getHumanPresentableName().equals(LAYER_DRAG_NAME);
			}
		};

		DragGestureListener dgl = new DragGestureListener() {
		  public void dragGestureRecognized(DragGestureEvent e)
		  {
			 // Nothing to reorder with a single tab.
			 if ( getLayerCount()==1 ) return;

			 Point tabPt =e.getDragOrigin();
			 tabPt =SwingUtilities.convertPoint( e.getComponent(), tabPt, _tab );
			 // Converts the gesture origin to tab coordinates. A press outside every tab gives -1,
			 // and no drag starts.
			 _dragTabIndex =_tab.indexAtLocation( tabPt.x, tabPt.y );
			 if ( _dragTabIndex < 0 ) return;

			 // a layer that is the only one of its kind (with or without condition) is not dragged
			 Layer l =getLayer( _dragTabIndex );
			 boolean bCond =l.getCondition()!=null;
			 // A tab that is the only one of its condition group could only go back to its own
			 // place, because isTabDropAcceptable keeps each group within its own index range.
			 if ( getLayerCount(bCond)==1 ) return;

			 try
			 {
				// If the drag cannot be started, the exception is swallowed and the gesture simply
				// ends.
				e.startDrag( DragSource.DefaultMoveDrop, t, dsl );
             }catch( InvalidDnDOperationException exception )
             {
             }
		  }
        };

        // The recognizer and drop target sit on the inner tab panel of the custom UI, so tab drags
        // are caught but drags on the trailing buttons are not.
        BasicJideTabbedPaneUI.ScrollableTabPanel stp =((MyTabbedPaneUI)_tab.getUI()).getScrollableTabPanel();
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(
		        stp, DnDConstants.ACTION_COPY_OR_MOVE, dgl
		 );

		new DropTarget( stp, DnDConstants.ACTION_COPY_OR_MOVE, new CDropTargetListener(), true );
		// Removing a layer needs edit rights and at least two layers.
		_tab.getDelButton().setEnabled( isEditable() && getLayerCount()>1  );
		_tab.getAddButton().setEnabled( isEditable() );

      // Extra components supplied by the mappings are appended to the trailing button panel of the
      // tabs.
      it =_mappings.getOptionComponents();
	  if ( it!=null )
	  {
	  	while ( it.hasNext() )
	  	{
	  		Component c =(Component)it.next();
	  		_tab.addOptionComponent( c );
	  	}
	  }
    }

	public double getScale()
	{
		return _panel.getScale();
	}

	public void setScale( double n )
	{
		_panel.setScale( n );
	}

    /**
     * Assumes the mappings context is a MappingContext; any other context type fails on the cast.
     */
    public String getTitleString(){
		MappingContext context =(MappingContext)_mappings.getContext();
        return context.getTitleString();
    }

    public JComponent getContentPane()
    {
       return this;
    }


	public BaseHolder getBaseHolder()
	{
		return _mappings;
	}

	public Selection getSelection()
	{
		return _panel.getSelection();
	}

    public Mappings getMappings(){
        return _mappings;
    }

    /**
     * Hiding fields applies only to flow mappings with hiding enabled. Every other mapping reports
     * false.
     */
    public boolean isEnableHideField() {
        return _mappings instanceof FlowMappings ? ((FlowMappings)_mappings).enableHideField() : false;
    }
    
	private boolean isEditable()
	{
		return _panel.isEditable();
	}

	/**
	 * Layer names are the tab titles. addLayer, insertLayer and changeLayer keep the two
	 * identical.
	 */
	public String getCurrentLayer()
	{
		int n =_tab.getSelectedIndex();
		return _tab.getTitleAt( n );
	}

	/**
	 * An unknown name is ignored and the selection stays.
	 */
	public void setCurrentLayer( String name )
	{
		int n =_tab.indexOfTab( name );
		if ( n!=-1 ) _tab.setSelectedIndex( n );
	}

	/**
	 * Repositions the connectors that already exist on the table's items, then sets the
	 * hidden-field icon. Items without a connector are skipped, because prepareConnector would
	 * otherwise create one. The wrappers are gathered before any connector is touched, so the row
	 * scan is complete before connectors change.
	 */
	private void prepareTable( MapperTable table )
	{
		MapperTableModel model =(MapperTableModel)table.getModel();

		int len =table.getRowCount();
		List list =new ArrayList( len );

		for ( int i=0; i<len; i++ )
		{
			Object o =model.getValueAt( i, 0 );
			if ( o instanceof MappingItemWrapper )
			{
				list.add( o );
			}
		}

		for ( int i=0; i<list.size(); i++ )
		{
	       MappingItemWrapper item =(MappingItemWrapper)list.get( i );
	       if ( item.getConnector()!=null )
	       {
	       	  prepareConnector( item, table, item.getRowIndex() );
	       }
		}

        setStreamIcon(model);
	}

	public GridPanel getPanel()
	{
		return _panel;
	}

	public MapperTable getInputTable()
	{
		return _inputTable;
	}

	public MapperTable getOutputTable()
	{
		return _outputTable;
	}

	/**
	 * The nearest split pane above the input table is sp, whose divider is the input width. It
	 * returns 0 while the table is not yet in a split pane.
	 */
	public int getInputWidth()
	{
       JSplitPane sp =(JSplitPane)SwingUtilities.getAncestorOfClass(
       		JSplitPane.class, _inputTable );
       if ( sp==null ) return 0;
       return sp.getDividerLocation();
	}

	/**
	 * The output width is the frame width minus sp2's divider. For example, a 1000 wide frame with
	 * the divider at 800 gives 200.
	 */
	public int getOutputWidth()
	{
       JSplitPane sp =(JSplitPane)SwingUtilities.getAncestorOfClass(
       		JSplitPane.class, _outputTable );
       return getFrameWidth()-sp.getDividerLocation();
	}

    /**
     * Child 0 is sp2 when it was added directly, because its left component is the split pane sp.
     * When getMainPanel supplied a wrapper, child 0 is that wrapper and sp2 is its right
     * component.
     */
    private JSplitPane getMapperMainSplitPanel()
    {
		JSplitPane sp =(JSplitPane)getComponent( 0 );
		Component leftComponent =sp.getLeftComponent();
        if (leftComponent instanceof JSplitPane)
        {
            return sp;
        }else
        {
            Component rightComponent =sp.getRightComponent();
            return (JSplitPane)rightComponent;
        }
    }

	/**
	 * sp is the left component of the main split, and its divider sets the input width.
	 */
	public void setInputWidth( int w )
	{
       JSplitPane sp =getMapperMainSplitPanel();
       sp =(JSplitPane)sp.getLeftComponent();
       sp.setDividerLocation( w );
	}

	/**
	 * Inverse of getOutputWidth: the divider goes to the frame width minus w.
	 */
	public void setOutputWidth( int w )
	{
       JSplitPane sp =getMapperMainSplitPanel();
       sp.setDividerLocation( getFrameWidth()-w );
	}

	public void setInitialOutputWidth( int w )
	{
       setOutputWidth( w );
	}

	/**
	 * True whenever a SelectionBolder is installed.
	 */
	public boolean isSelectionBold()
	{
	   return _bolder!=null;
	}


	/**
	 * Safe to call twice with the same value, because both branches return early when nothing
	 * would change. The bolder follows both output row selection and mapping changes. clear runs
	 * before it is dropped so that no bold marking stays behind.
	 */
	public void setSelectionBold( boolean b )
	{
	   if ( b )
	   {
	  	  if ( _bolder!=null ) return;
		  _bolder =new SelectionBolder( this );
		  _outputTable.getSelectionModel().addListSelectionListener( _bolder );
		  _mappings.addBaseHolderListener( _bolder );
		  _bolder.execute();

	  	  repaint();
	   }else
	   {
		 if ( _bolder==null ) return;

	  	 _outputTable.getSelectionModel().removeListSelectionListener( _bolder );
		 _mappings.removeBaseHolderListener( _bolder );
		 _bolder.clear();
		 _bolder =null;
	  	 repaint();
	   }
	}

	/**
	 * A double click on an output row whose connector takes only one link and already has links
	 * switches to another layer that holds one of those links. Rows of the input table are
	 * ignored.
	 */
	public void mouseClicked( MouseEvent e )
	{
      if ( e.getClickCount()!=2 ) return;
      MapperTable table =(MapperTable)e.getSource();
      MapperTableModel model =(MapperTableModel)table.getModel();
      if ( model.isInputModel() ) return;

      int row =table.rowAtPoint( e.getPoint() );
      if ( row==-1 ) return;
      Object o =table.getValueAt( row, 0 );
      if ( !(o instanceof MappingItemWrapper) ) return;
      MappingItemWrapper mi =(MappingItemWrapper)o;

      // Collects the distinct layers of the row's links other than the current one. A null layer
      // counts as the default layer.
      String curLayer =getCurrentLayer();
      if ( mi.getConnector()!=null && !mi.getConnector().isAcceptMultiLink()
      	   && mi.getConnector().getLinkCount() > 0
      	)
      {
      	  Link link;
      	  List list =new ArrayList();

      	  for ( int i=0; i<mi.getConnector().getLinkCount(); i++ )
          {
      	  	link =mi.getConnector().getLink(i);
      	  	String layerName =link.getLayer();
      	  	if ( layerName==null ) layerName =Mappings.DEFAULT_LAYER;
      	  	if ( !layerName.equals(curLayer) &&
                  list.indexOf(layerName)==-1
               )
      	  	{
      	  		list.add( layerName );
      	  	}
          }

          int idx=getTargetLayerIndex( list );
          if ( idx!=-1 ) _tab.setSelectedIndex( idx );
      }
	}

	/**
	 * Picks the next layer tab after the current one, wrapping round to the lowest tab before it.
	 * For example, with the current tab at 2 and candidates at 0, 5 and 4, the candidate 0 is
	 * replaced by 5 and then by 4, so 4 is chosen. With candidates only at 1 and 3 and the current
	 * tab at 5, it gives 1. An empty list gives -1.
	 */
	private int getTargetLayerIndex( List list )
	{
		if ( list.size()==0 ) return -1;
		if ( list.size()==1 ) return _tab.indexOfTab( (String)list.get(0) );
		int curIdx =_tab.getSelectedIndex();
		int ret =-1;

		for ( int i=0; i<list.size(); i++ )
		{
	      int idx =_tab.indexOfTab( (String)list.get(i) );
	      // A tab before the current one is kept only while nothing after the current tab has been
	      // found, and then the lowest such index wins.
	      if ( idx < curIdx )
	      {
	      	 if ( ret<curIdx )
	      	 {
	      	 	if ( ret==-1 || idx < ret) ret =idx;
	      	 }
	      }else
	      {
	      	// A tab after the current one replaces any earlier-side result, and among tabs after
	      	// the current one the lowest index wins.
	      	if ( ret < curIdx || idx < ret ) ret =idx;
	      }
		}

		return ret;
	}

	public void mouseEntered( MouseEvent e )
	{
	}

	public void mouseExited( MouseEvent e )
	{
	}

	public void mousePressed( MouseEvent e )
	{
	}

	/**
	 * Finishes the drop for the active drag state. It then always clears the drag selection, the
	 * anchor point and every cursor and returns to DRAG_NONE, even after DRAG_NO_ITEM or a drop
	 * that was refused.
	 */
	public void mouseReleased( MouseEvent e )
	{
       switch ( _dragStatus )
       {
		case DRAG_LINK:
			dropLink( e );
			break;
		case DRAG_RELINKS:
			dropRelinks( e );
			break;
       }

       _panel.setTableSelection( null );
       _selectionDragPoint =null;
       _panel.setCursor( Cursor.getDefaultCursor() );
       _inputTable.setCursor( Cursor.getDefaultCursor() );
       _outputTable.setCursor( Cursor.getDefaultCursor() );
       _dragStatus =DRAG_NONE;
	}

    /**
     * Removes both ends of a new link from the hidden fields of the current layer.
     * @param link
     * @return AbstractUndoableEdit undo edit of the changed hidden fields, or null
     */
    private AbstractUndoableEdit linkedFieldCheck(Link link)
    {

        // Takes effect only for flow mappings whose resolver is a FlowMapperController and that
        // have a context. Every other case returns null without touching hidden fields.
        if (_mappings instanceof FlowMappings) {

            String layer = getCurrentLayer();
            FlowMappings mappings = (FlowMappings)_mappings;
            MappingResolver mr = mappings.getMappingResolver();
            if (mr instanceof FlowMapperController
                    && mappings.hasContext()) {
                FlowMappingContext fmc = (FlowMappingContext)_mappings.getContext();

                List<String> fieldList = new ArrayList<String>();
                List<String> oldFieldList = null;

                // Set once at least one side's hidden list changed. Only then is the compound edit
                // returned and the mappings refreshed.
                boolean setUndo = false;

                CompoundEdit ce = new CompoundEdit();

                // The lists are read before the removal so the undo command can restore the
                // earlier hidden set. The link's start belongs to the input side and its end to
                // the output side.
                oldFieldList = mappings.getAllInputHideFields(layer);
                MappingItemWrapper ownerStart = ((MapperConnector)link.getStartConnector()).getOwnerItem();
                String name = ownerStart.getSerializeName();
                // When the name was not hidden, nothing is recorded for that side.
                if (mappings.removeInputHideField(layer,name)) {
                   fieldList = mappings.getAllInputHideFields(layer);
                   AbstractUndoableEdit command = new HideFieldCommand(fmc.getMapperContainer(),oldFieldList,fieldList,FieldPosition.INPUT,layer);
                   ce.addEdit(command);
                   setUndo = true;
                }

                oldFieldList = mappings.getAllOutputHideFields(layer);
                MappingItemWrapper ownerEnd = ((MapperConnector)link.getEndConnector()).getOwnerItem();
                name = ownerEnd.getSerializeName();
                if (mappings.removeOutputHideField(layer,name)) {
                    fieldList = mappings.getAllOutputHideFields(layer);
                    AbstractUndoableEdit command = new HideFieldCommand(fmc.getMapperContainer(),oldFieldList,fieldList,FieldPosition.OUTPUT,layer);
                    ce.addEdit(command);
                    setUndo = true;
                }

                // The edit is ended even when it holds nothing. Callers get null in that case and
                // add no edit.
                ce.end();
                if (setUndo) {
                    mappings.refresh();
                    return ce;
                }
            }
        }

        return null;
    }

	/**
	 * Completes a link drag. Dropped on the opposite table, the pairs come from prepareTableLink
	 * in the current link mode. Dropped on a panel connector, every dragged item links to that
	 * connector up to its free capacity. Each drop fires one compound edit, built while the
	 * panel's undo lock is held; the lock is released in finally so a failure cannot leave it set.
	 */
	private void dropLink( MouseEvent e )
	{
		TableSelection ts =_panel.getTableSelection();
		// Nothing to link without a drag selection. It exists only after the pointer reached the
		// panel or another table.
		if ( ts==null || ts.size()==0 ) return;

		MapperTable table =(MapperTable)e.getSource();
		Point p =e.getPoint();
		p =SwingUtilities.convertPoint( table, p.x, p.y, this );
		Component target =findComponentAt( p.x, p.y );

		// Dropping back onto the source table, or on any other component, links nothing.
		if ( target instanceof MapperTable  && target!=table )
		{
           MapperTable table2 =(MapperTable)target;

           List list =new ArrayList();
        	// Called with a list, so the pairs the preview showed are also collected for linking.
        	prepareTableLink( ts, table2,
        			SwingUtilities.convertPoint( this, p.x, p.y, table2 ),
        			LINK_MODE, list
        	);

		   if ( list.size() > 0 )
		   {
		   	  CompoundEdit ce =new CompoundEdit();

		   	  _panel.undoLock( true );
		   	  try
		   	  {
		   	  	for ( int i=0; i<list.size(); i++ )
		   	  	{
		   	  	   TableLinkInfo info =(TableLinkInfo)list.get( i );
		   	       MapperConnector c1 =info.item1.getConnector();
		   	       MapperConnector c2 =info.item2.getConnector();
		   	       // prepareLink may return its own undoable change, such as clearing a connector
		   	       // that takes only one link. That change goes into the compound edit before the
		   	       // new link.
		   	       UndoableEdit prepareLink =c1.prepareLink( c2 );
		   	       if ( prepareLink!=null ) ce.addEdit( prepareLink );
		   	       // TableLinkInfo has already put the connector reporting isOutputConnector
		   	       // first, so c1 becomes the link's start.
		   	       Link link =new Link( _mappings.getLinkNameDefault(), c1, c2, info.line );
		   	       _panel.setupLink( link );
		   	       _mappings.addLink( link );
                    // A new link un-hides both of its fields in the current layer. Otherwise a
                    // linked field would stay out of view.
                    AbstractUndoableEdit edit = linkedFieldCheck( link );
                    if ( edit!=null ) ce.addEdit( edit );

		   	       ce.addEdit( new LinkCommand( _mappings,link ) );
		   	  	}

		   	  	ce.end();
                   _panel.fireUndoableEditHappened( ce );
		   	  }finally
		   	  {
		   	  	_panel.undoLock( false );
		   	  }
		   }
		}else if ( target==_panel )
		{
			  // Converts to unscaled panel coordinates. Connectors are looked up only on the side
			  // facing the source table.
			  p =SwingUtilities.convertPoint( this, p.x, p.y, _panel );
			  p =_panel.getScaleObject().inversePoint( p );

			  MapperTableModel model =(MapperTableModel)table.getModel();
			  Connector con =_panel.getConnectorByPoint( p, model.isInputModel() );
			  if ( con!=null )
			  {
		  		   p =con.getLinkPoint();
		  		   // Any connector found on the panel here is treated as a FunctionConnector.
		  		   FunctionConnector fcon =(FunctionConnector)con;
		  		   int len =ts.size();

		  		   // An accept count of -1 means no limit. Otherwise only the free places are
		  		   // filled: a connector that takes 3 and holds 1, with 4 items dragged, links the
		  		   // first 2.
		  		   int n =fcon.getAcceptLinkCount();
		  		   if ( n!=-1 )
		  		   {
		  		   	   n -=fcon.getLinkCount();
		  		   	   len =Math.min( n, ts.size() );
		  		   }

		  		   // nothing is linked unless the connector accepts every dragged item
		  		   for (int i=0; i<len; i++ )
		  		   {
		  		   	   MapperConnector mcon =ts.getMappingItemWrapper(i).getConnector();
		  		   	   // A single item the connector refuses cancels the whole drop before any
		  		   	   // link is made.
		  		   	   if ( !fcon.isAccept(mcon) ) return;
		  		   }

                   CompoundEdit ce =new CompoundEdit();
  		   	  	   _panel.undoLock( true );

  		   	  	   try
  		   	  	   {
			  		   for ( int i=0; i<len; i++ )
			  		   {
			   	  		  LinkLine line =ts.getLinkLine(i);
			  		   	  MapperConnector mcon =ts.getMappingItemWrapper(i).getConnector();
		   	              UndoableEdit prepareLink =con.prepareLink( mcon );
		   	              if ( prepareLink!=null ) ce.addEdit( prepareLink );

		   	              Connector c1,c2;
		   	              // Links run from the table item to an input function connector, and from
		   	              // an output function connector to the table item.
		   	              if ( fcon.isInputConnector() )
		   	              {
		   	              	c1 =mcon;
		   	              	c2 =fcon;
		   	              }else
		   	              {
		   	              	c1 =fcon;
		   	              	c2 =mcon;
		   	              }
		   	  		      Link link =new Link( _mappings.getLinkNameDefault(), c1, c2, line );
		   	  		      _panel.setupLink( link );
		   	  		      _mappings.addLink( link );
		   	  		      ce.addEdit( new LinkCommand( _mappings,link ) );
				  		   }
				  		   ce.end();
							   _panel.fireUndoableEditHappened( ce );
		   	  		}finally
		   	  		{
		   	  			_panel.undoLock( false );
		   	  		}
			  }
		}
	}

	/**
	 * Relinks at the release point of the table where the drag began.
	 */
	private void dropRelinks( MouseEvent e )
	{
		  MapperTable table =(MapperTable)e.getSource();
		  Point p =e.getPoint();

		  dropRelinks( table, p );
	}

	/**
	 * Moves the links in _dragRelinks from _dragConnector to another row of the same table or to a
	 * panel connector. The old links are deleted and new ones inserted at the old positions in the
	 * fixed connector, so link order there is kept. Package-visible, so other code can feed it a
	 * table and a point.
	 */
	void dropRelinks( MapperTable table, Point tp ) {
		if ( _dragRelinks==null ) return;
		Point p =SwingUtilities.convertPoint( table, tp.x, tp.y, this );
		Component target =findComponentAt( p.x, p.y );

		// One slot per moved link. -1 means no position was kept, and the new link is then
		// appended at the new connector's link count.
		int[] scIndices =new int[ _dragRelinks.length ];
		int[] ecIndices =new int[ _dragRelinks.length ];
		int[] helperIndices =new int[ _dragRelinks.length ];

		// remember the positions of the old links in the fixed connectors
		for ( int i=0; i<_dragRelinks.length; i++ )
		{
			Link oldLink =_dragRelinks[i];
			// The drag hid the old links; they show again here. When no target accepts the drop
			// they simply reappear unchanged.
			oldLink.setVisible( true );

			// When the dragged end is an input connector, the fixed end is the start connector and
			// its index is kept. Otherwise the end connector's index and helper index are kept.
			scIndices[i] =_dragConnector.isInputConnector() ? oldLink.getStartConnector().indexOf( oldLink )
													       : -1;
			ecIndices[i] =_dragConnector.isInputConnector() ? -1
														   : oldLink.getEndConnector().indexOf( oldLink );
            helperIndices[i] =_dragConnector.isInputConnector() ? -1
                                                                : oldLink.getEndConnector().getHelperIndexOf( oldLink );
		}

		// A drop on the source table needs a row that can take every moved link and is not hidden.
		if ( target==table )
		{
		  MappingItemWrapper item =isAcceptRelinks(table, tp);
		  if ( item!=null )
		  {
		  			  MapperConnector con =item.getConnector();
					  LinkLine[] newLines =_panel.getDragRelinkLines();

                      CompoundEdit undo =new CompoundEdit();
                      _panel.undoLock( true );
                      try
                      {
                          // The old links are deleted first, so capacity checks in prepareLink see
                          // the connector without them. Deletion and inserts share one compound
                          // edit.
                          undo.addEdit( _panel.deleteLinks( _dragRelinks ) );

					  for ( int i=0; i<_dragRelinks.length; i++ )
					  {
					 	  // other is the fixed end of the old link, which the new link keeps.
					 	  Connector other =_dragConnector.isInputConnector() ?
					 			  			_dragRelinks[i].getStartConnector() :
					 			  		    _dragRelinks[i].getEndConnector();

		   	              UndoableEdit prepareLink =con.prepareLink( other );
		   	              if ( prepareLink!=null ) undo.addEdit( prepareLink );

		   	              Connector c1,c2;
		   	              // The new connector becomes the start when it reports isOutputConnector,
		   	              // matching how links are oriented elsewhere.
		   	              if ( con.isOutputConnector() )
		   	              {
		   	              	c1 =con;
		   	              	c2 =other;
		   	              }else
		   	              {
		   	              	c1 =other;
		   	              	c2 =con;
		   	              }

		   	  		      Link link =new Link( _mappings.getLinkNameDefault(), c1, c2,
							   				   newLines[i]
							   		);
		   	  		      _panel.setupLink( link );
					      link.validate();

		   	  		      // The new link goes at the end of the mappings' link list. Only its
		   	  		      // place in each connector is restored.
		   	  		      int idx =_mappings.getLinkCount();

					      int scIdx =scIndices[i]==-1 ? con.getLinkCount() : scIndices[i];
					      int ecIdx =ecIndices[i]==-1 ? con.getLinkCount() : ecIndices[i];
					      int helperIdx = helperIndices[i];

		   	  		      _mappings.insertLink( link, idx, scIdx, ecIdx, helperIdx );
		   	  		      undo.addEdit( new LinkCommand( _mappings,link, idx, scIdx, ecIdx, helperIdx ) );
					  }
					  undo.end();
					  _panel.fireUndoableEditHappened( undo );
                  }finally
                  {
                      _panel.undoLock( false );
                  }
		  }//isAcceptRelinks()
		}else if ( target==_panel )
		{
			p =SwingUtilities.convertPoint( this, p.x, p.y, _panel );
			p =_panel.getScaleObject().inversePoint( p );
			Connector con =_panel.getConnectorByPoint( p, _dragConnector.isInputConnector() );
			boolean bAccept =false;
			if ( con!=null )
			{
				bAccept =isAcceptRelinks( con );
				p =con.getLinkPoint();
			}

			if ( bAccept )
			{
					  LinkLine[] newLines =_panel.getDragRelinkLines();
                      CompoundEdit undo =new CompoundEdit();
                      _panel.undoLock( true );
                      try
                      {
                          undo.addEdit( _panel.deleteLinks( _dragRelinks ) );

					  for ( int i=0; i<_dragRelinks.length; i++ )
					  {
					 	  Connector other =_dragConnector.isInputConnector() ?
					 			  			_dragRelinks[i].getStartConnector() :
					 			  		    _dragRelinks[i].getEndConnector();

		   	              UndoableEdit prepareLink =con.prepareLink( other );
		   	              if ( prepareLink!=null ) undo.addEdit( prepareLink );

		   	              Connector c1,c2;
		   	              if ( con.isOutputConnector() )
		   	              {
		   	              	c1 =con;
		   	              	c2 =other;
		   	              }else
		   	              {
		   	              	c1 =other;
		   	              	c2 =con;
		   	              }

		   	  		      Link link =new Link( _mappings.getLinkNameDefault(), c1, c2,
							   				   newLines[i]
							   		);
		   	  		      _panel.setupLink( link );

		   	  		      int idx =_mappings.getLinkCount();
					      int scIdx =scIndices[i]==-1 ? con.getLinkCount() : scIndices[i];
					      int ecIdx =ecIndices[i]==-1 ? con.getLinkCount() : ecIndices[i];
					      int helperIdx = helperIndices[i];

		   	  		      _mappings.insertLink( link, idx, scIdx, ecIdx, helperIdx );
		   	  		      undo.addEdit( new LinkCommand( _mappings,link, idx, scIdx, ecIdx, helperIdx ) );
					  }

                      undo.end();
					  _panel.fireUndoableEditHappened( undo );

					}finally
					{
					 	_panel.undoLock( false );
					}
			}
		}

		// Runs for every outcome, so the preview lines and drag state never outlive the release.
		_panel.setDragRelinkLines( null );
	    _dragRelinks =null;
		_dragConnector =null;
		repaint();
	}

	/**
	 * The first drag event chooses the mode. No item under the pointer means DRAG_NO_ITEM, ignored
	 * until release. An unknown item can only be relinked. Ctrl on an item with links in the
	 * current layer starts a relink, and anything else starts a new link. Later events keep the
	 * chosen mode.
	 */
	public void mouseDragged( MouseEvent e )
	{
	   switch ( _dragStatus )
	   {
	   case DRAG_NONE:
		   // Read-only mappers start no drag at all.
		   if ( !isEditable() ) return;
		   MapperTable table =(MapperTable)e.getSource();
		   Point p =e.getPoint();

		   int row =table.rowAtPoint( p );
		   MappingItemWrapper item =null;
		   if ( row!=-1 )
		   {
			  Object o =table.getValueAt( row, 0 );
			  if ( o instanceof MappingItemWrapper )
			  {
			    item =(MappingItemWrapper)o;
			  }
		   }

		   if ( item==null )
		   {
			  _dragStatus =DRAG_NO_ITEM;
			  return;
		   }

		   if ( item.isUnknown() )
		   {
			  if ( isRelink(item.getConnector()) )
			  {
				 _dragStatus =DRAG_RELINKS;
				 dragRelinks( e );
			  }else
			  {
			  	 _dragStatus =DRAG_NO_ITEM;
			  }
			  return;
		   }

           if ( e.isControlDown() && isRelink(item.getConnector()) )
           {
              _dragStatus =DRAG_RELINKS;
              dragRelinks( e );
           }else
           {
              _dragStatus =DRAG_LINK;
              dragLink( e );
           }
		   break;
	   case DRAG_LINK:
		   dragLink( e );
		   break;
	   case DRAG_RELINKS:
		   dragRelinks( e );
		   break;
	   }
	}

	/**
	 * True when the connector holds at least one link of the current layer. A link with a null
	 * layer never matches.
	 */
	private boolean isRelink( MapperConnector con )
	{
		if ( con==null ) return false;
		if ( con.getLinkCount()==0 ) return false;
		String layer =getCurrentLayer();

		for ( int i=0; i<con.getLinkCount(); i++ )
		{
		  Link link =con.getLink(i);
		  if ( layer.equals(link.getLayer()) ) return true;
		}
		return false;
	}

	/**
	 * Updates the link preview on each drag event. Over the source table the preview is dropped;
	 * over the other table prepareTableLink places the line ends on matched rows. Otherwise the
	 * lines follow the pointer or snap to a panel connector that accepts all dragged items.
	 */
	private void dragLink( MouseEvent e )
	{
	       MapperTable table =(MapperTable)e.getSource();
	       TableSelection ts =_panel.getTableSelection();

	       Point p =e.getPoint();
	       p =SwingUtilities.convertPoint( table, p.x, p.y, this );
	       Component target =findComponentAt( p.x, p.y );

	       _selectionDragPoint =null;
	       boolean bDefault =true;

	       if ( target==table )
	       {
	       	   // Back over the source table, the drag selection is discarded. It is rebuilt from
	       	   // the selected rows once the pointer reaches the panel again.
	       	   _panel.setTableSelection( null );
	       	   bDefault =false;
	       }else if ( target instanceof MapperTable )
	       {
	       	  if ( ts!=null && ts.size() > 0 )
	       	  {
	       		   MapperTable table2 =(MapperTable)target;
	       		   _selectionDragPoint =SwingUtilities.convertPoint( this, p.x, p.y, table2 );

	       	       // Called without a list, so it only previews. When no row matches, the code
	       	       // falls through to the default handling and lines follow the pointer.
	       	       int cnt =prepareTableLink( ts, table2, _selectionDragPoint, LINK_MODE, null );
	       	       if ( cnt > 0 ) _panel.repaint();
	       	       bDefault =cnt==0;
	       	  }
	       }

	       if ( bDefault )
	       {
	             // The drag selection is built only when the pointer enters the panel, from the
	             // source table's selected rows that can be mapped in the current layer.
	             if ( _panel.isMouseEntered() && ts==null )
	       	     {
	       	         ts =createTableSelection( table );
	       	         _panel.setTableSelection(ts);
	       	     }

	       	     if ( ts!=null && ts.size() > 0 )
	       	     {
	       	           ts.setDrawAll( true );
                       MapperTableModel model =(MapperTableModel)table.getModel();
	       	           p =SwingUtilities.convertPoint( this, p.x, p.y, _panel );
	       	           p =_panel.getScaleObject().inversePoint( p );
	                   Connector con =_panel.getConnectorByPoint( p, model.isInputModel() );

	       	           int n =0;
	       	           boolean bParallel =true;
	                   boolean bAccept =false;
                       Cursor cur =MapperPanel.CURSOR_DRAGGING;

	                   if ( con!=null )
	                   {
	                   	   // n is the connector's free capacity: -1 for no limit, otherwise the
	                   	   // limit minus the links it holds. A full connector (0) refuses.
	                   	   n =con.getAcceptLinkCount();
	                   	   if ( n!=-1 )
	                   	   {
	                   	   	 n -=con.getLinkCount();
	                   	   }
	                       bAccept =n!=0;
	                       if ( bAccept )
	                       {
	                 		  // the connector has to accept every dragged item
               		  		  for ( int i=0; i<ts.size(); i++ )
               		  		  {
               		  		      Connector mcon =ts.getMappingItemWrapper(i).getConnector();
               		  		      if ( !con.isAccept(mcon) )
               		  		      {
               		  		        bAccept =false;
               		  		        break;
               		  		      }
                   		 	  }
	                       }// if ( bAccept )

	                       // Accepted lines snap to the connector's link point, and the cursor
	                       // shows a valid drop.
	                       if ( bAccept )
	                       {
	                       	  p =con.getLinkPoint();
	                       	  bParallel =false;
                              cur =MapperPanel.CURSOR_DRAG_END;
	                       }else
	                       {
                              cur = MapperPanel.CURSOR_CANNOT_DROP;
	                       }
	                   }//if ( con!=null )

	                   if ( bAccept )
	                   {
	                   	    if ( n==-1 )
	                   	    {
	                   	    	ts.setDrawAll( true );
	                   	    }else
	                   	    {
	                   	    	ts.setDrawAll( false );
	                   	    	n =Math.min( n, ts.size() );
	                   	    	for ( int i=0; i<n; i++ )
	                   	    	{
	                   	    		ts.setDraw( i, true );
	                   	    	}
	                   	    }
	                   }else
	                   {
	                   	  ts.setDrawAll( true );
	                   }

	                   // bParallel is false only when the lines snapped to a connector. All of
	                   // them then end at its link point.
	                   ts.setDragPoint( p, bParallel );
	                   _panel.setCursor( cur );
	       		 	   _panel.repaint();
	       	     }
	       }
	}

	private void dragRelinks( MouseEvent e )
	{
		 MapperTable table =(MapperTable)e.getSource();
		 Point p =e.getPoint();
		 dragRelinks( table, p );
	}

	/**
	 * On the first call it picks the links to move from the row under the pointer: the selected
	 * links of the current layer if any are selected, otherwise all of that connector's links in
	 * the current layer. It hides them and keeps cloned lines in their colors as the preview. Each
	 * later call moves the free end of the preview lines to the pointer or to an accepting target.
	 */
	void dragRelinks( MapperTable table, Point tp )
	{
	  Point p =tp;

	  if ( _dragRelinks==null )
	  {
		  int row =table.rowAtPoint( p );
		  if ( row==-1 ) return;

		  Object o =table.getValueAt( row, 0 );
		  if ( !(o instanceof MappingItemWrapper) ) return;

		  MappingItemWrapper item =(MappingItemWrapper)o;
		  MapperConnector con =item.getConnector();
		  if ( con==null || con.getLinkCount()==0 ) return;
		  String layer =getCurrentLayer();

		  Selection selection =_panel.getSelection();

		  // cnt1 counts the connector's links in the current layer, and cnt2 those among them that
		  // are also selected.
		  int cnt1 =0, cnt2 =0;
		  int len  =con.getLinkCount();

		  for ( int i=0; i<len; i++ )
		  {
             Link link =con.getLink(i);
             if ( layer.equals(link.getLayer()) )
             {
             	 cnt1++;
             	 if ( selection.contains( link ) ) cnt2++;
             }
		  }

		  // A connector whose links are all in other layers starts no relink.
		  if ( cnt1==0 ) return;

		  if ( cnt2==0 )
		  {
            // no link selected: all links of the current layer are relinked
            selection.clear();
            Link[] ls =new Link[cnt1];

            int idx =0;
            for ( int i=0; i<len; i++ )
		    {
               Link link =con.getLink(i);
               if ( layer.equals(link.getLayer()) )
               {
               	 ls[ idx++ ] =link;
               }
		    }

            _dragRelinks =ls;
		  }else
		  {
			Link[] ls =new Link[cnt2];
            int idx =0;
            for ( int i=0; i<len; i++ )
		    {
               Link link =con.getLink(i);
               if ( layer.equals(link.getLayer()) && selection.contains(link) )
               {
               	 ls[ idx++ ] =link;
               }
		    }
		    selection.clear();
		    _dragRelinks =ls;
		  }

		  // The clones carry the original color with a null stroke, so the preview draws
		  // independently while the real links are hidden.
		  LinkLine[] lines =new LinkLine[ _dragRelinks.length ];
		  for ( int i=0; i<lines.length; i++ )
		  {
			 _dragRelinks[i].setVisible( false );
		     lines[i] =(LinkLine)_dragRelinks[i].getLinkLine().clone();
		     lines[i].setStroke( null );
		     lines[i].setColor( _dragRelinks[i].getColor() );
		  }

		  _panel.setDragRelinkLines( lines );
		  _dragConnector =con;
	  }

	  // The direction stays the dragged connector's until a panel target is accepted, which then
	  // supplies its own direction.
	  int         dir =_dragConnector.getLocation();
	  p =SwingUtilities.convertPoint( table, p.x, p.y, this );
	  boolean bPanel =true;

	  Component target =findComponentAt( p.x, p.y );
	  // Over the source table the row under the pointer is selected. The row is valid when it
	  // accepts the links or is the dragged connector itself, so dropping back is shown as
	  // allowed. A hidden row is never valid.
	  if ( target==table )
	  {
		  int row =table.rowAtPoint( tp );

		  table.setRowSelectionInterval( row, row );
		  MappingItemWrapper item =isAcceptRelinks(table, tp);

          if (item == null) {
              Object o = table.getValueAt(row, 0);
              if (o instanceof MappingItemWrapper) {
                MappingItemWrapper item2 = (MappingItemWrapper) o;
                if (item2.getConnector() == this._dragConnector) {
                    item = item2;
                }
              }
          }

          if (isHideField((MapperTableModel)table.getModel(), item)) {
              item = null;
          }

          if (item!=null){

			  p =item.getConnector().getLinkPoint();
			  table.setCursor( MapperPanel.CURSOR_DRAG_END );
			  bPanel =false;
		  }else
		  {
			  table.setCursor( MapperPanel.CURSOR_CANNOT_DROP);;
		  }
	  }else
	  {
		  if ( target instanceof MapperTable )
		  {
			target.setCursor( MapperPanel.CURSOR_CANNOT_DROP );
		  }
	  }

	  // When no table row was hit, the end point is converted to unscaled panel coordinates,
	  // because the preview lines are drawn in panel space.
	  if ( bPanel )
	  {
		  p =SwingUtilities.convertPoint( this, p.x, p.y, _panel );
		  p =_panel.getScaleObject().inversePoint( p );

		  if ( target==_panel )
		  {
			Connector con =_panel.getConnectorByPoint( p, _dragConnector.isInputConnector() );
			Cursor c =MapperPanel.CURSOR_DRAGGING;

	        if (con != null) {
	            boolean bAccept = isAcceptRelinks(con);
	            if (bAccept) {
	                p = con.getLinkPoint();
	                dir = con.getLocation();
	                c = MapperPanel.CURSOR_DRAG_END;
	            } else {
	                c = MapperPanel.CURSOR_CANNOT_DROP;
	            }
	        }

	        _panel.setCursor( c );
		  }
	  }

	  // Only the dragged end moves. Its start point when the dragged connector reports
	  // isOutputConnector, otherwise its end point.
	  LinkLine[] lines =_panel.getDragRelinkLines();
	  // move the dragged end of every line
	  for ( int i=0; i<lines.length; i++ )
	  {
         LinkLine l =lines[i];
         if ( _dragConnector.isOutputConnector() )
         {
         	l.setStartPoint( p );
         	l.setStartDirection( dir );
         }else
         {
         	l.setEndPoint( p );
         	l.setEndDirection( dir );
         }
	  }

	  _panel.repaint();
	}

	/**
	 * Returns the item under the point when its connector, created if missing, can take every
	 * dragged link: free room in the current layer and acceptance of each fixed end. Otherwise it
	 * returns null. For example, a limit of 2 with 1 link in the layer and 2 dragged gives 3, more
	 * than 2, so the row is refused. Hidden rows give null.
	 */
	private MappingItemWrapper isAcceptRelinks( MapperTable table, Point p )
	{
	  int row =table.rowAtPoint( p );
	  if ( row==-1 ) return null;
	  Object o =table.getValueAt( row, 0 );
	  if ( !(o instanceof MappingItemWrapper) ) return null;

	  MappingItemWrapper item =(MappingItemWrapper)o;
	  MapperConnector con =prepareConnector( item, table, row );
	  if ( con==null ) return null;

	  int acceptCnt =con.getAcceptLinkCount();

	  if ( acceptCnt!=-1
	  	   && con.getLinkCount(getCurrentLayer()) + _dragRelinks.length > acceptCnt
	  )
	  {
	  	return null;
	  }

      for (int i = 0; i < _dragRelinks.length; i++) {
          Connector target =_dragConnector.isInputConnector() ?
                _dragRelinks[i].getStartConnector() : _dragRelinks[i].getEndConnector();
          if (!con.isAccept(target, false)) return null;
      }

      if (isHideField((MapperTableModel)table.getModel(), item)) {
          item = null;
      }

	  return item;
	}

    /**
     * Anything other than a MappingItemWrapper counts as visible.
     */
    public boolean isHideField(MapperTableModel model, Object obj) {
        if (obj instanceof MappingItemWrapper) {
            return isHideField(model, (MappingItemWrapper)obj);
        }
        return false;
    }

    /**
     * Looks up the panel's current layer and the item's serialized name in the input or output
     * hidden set. It is always false for non-flow mappings.
     */
    private boolean isHideField(MapperTableModel model, MappingItemWrapper item) {
        boolean response = false;
        if (item != null && _mappings instanceof FlowMappings) {
            if (model.isOutputModel()) {
                response = ((FlowMappings)_mappings).isOutputHideField(_panel.getLayer(), item.getSerializeName());
            } else {
                response = ((FlowMappings)_mappings).isInputHideField(_panel.getLayer(), item.getSerializeName());
            }
        }
        return response;
    }

	/**
	 * Same test as the table version, except that capacity counts all the connector's links,
	 * whatever their layer.
	 */
	private boolean isAcceptRelinks( Connector con )
	{
	  int acceptCnt =con.getAcceptLinkCount();

	  if ( acceptCnt!=-1
	  	   && con.getLinkCount() + _dragRelinks.length > acceptCnt
	  )
	  {
	  	return false;
	  }

	  for ( int i=0; i<_dragRelinks.length; i++ )
	  {
	 	  Connector target =_dragConnector.isInputConnector() ?
	 			  			_dragRelinks[i].getStartConnector() :
	 			  		    _dragRelinks[i].getEndConnector();

	 	  if ( !con.isAccept(target,false) ) return false;
	  }

	  return true;
	}

    /**
     * Returns highlight colors for an item only when it matches the search text of its own side.
     * An invalid regular expression in the search text counts as no match.
     */
    public Color[] getColorIfSearchResultField(MapperTableModel model, MappingWrapper item) {

        SearchStock ss = null;

        if (model.isInputModel()) {
            ss = this._searchStockIn;
        } else {
            ss = this._searchStockOut;
        }

        String text = ss.getSearchText();

        try {
            if (!checkSearchMatch(text, item)) {
                return null;
            }
            Color[] colors = ss.getSelectedColor(item.getRowIndex());
            return colors;

        } catch (PatternSyntaxException e) {
            return null;
        }

    }

    /**
     * Matches when the text occurs in, or as a regular expression matches all of, the item's name
     * or its toString. For example, "id" matches "userid" as a substring, and "u.*" matches it as
     * a pattern. Empty text and non-item rows never match. An invalid pattern throws
     * PatternSyntaxException to the caller.
     */
    private boolean checkSearchMatch(String text, MappingWrapper item) {
        if (!StringUtil.isEmpty(text)
                && item instanceof MappingItemWrapper) {

            if ((item.getName().indexOf(text) >= 0
                    || item.getName().matches(text)
                    || item.toString().indexOf(text) >= 0
                    || item.toString().matches(text))) {
                return true;
            }
        }

        return false;
    }

	/**
	 * Acts only during a link drag that is over the opposite table, on the Ctrl key, with at least
	 * two dragged rows. A single row ignores the mode anyway. The new mode is static, so it stays
	 * for later drags and other mappers.
	 */
	private void changeSelectionLinkMode( KeyEvent e )
	{
        if ( _selectionDragPoint==null ) return;
        if ( e.getKeyCode()!=KeyEvent.VK_CONTROL ) return;
        TableSelection ts =_panel.getTableSelection();
		if ( ts==null || ts.size() < 2 ) return;

	    LINK_MODE =nextSelectionLinkMode( LINK_MODE );
		MapperTable table =(MapperTable)e.getSource();
		// The event comes from the focused source table, while the matching runs on the other
		// table.
		table =table==_inputTable ? _outputTable : _inputTable;

        prepareTableLink( ts, table, _selectionDragPoint, LINK_MODE, null );
        _panel.repaint();
        // The status message shows the caption of the mode just chosen.
        String msg =BuilderInfo.getInstance().getFormatString(
        	2302, selectionLinkModeToCaption(LINK_MODE)
        );
        Application.getInstance().postMessage( msg );
	}

	/**
	 * A row can take part in a link only when the model allows it for the current layer and it is
	 * not hidden.
	 */
	private boolean canMapping( MapperTableModel model, Object o )
	{
		if ( model.canMapping(o, getCurrentLayer()) && !isHideField(model, o) ) {
			return true;
		} else {
			return false;
        }
	}

	/**
	 * Pairs the dragged items with rows of the target table and returns how many pairs were found.
	 * It marks which preview lines to draw, moves their free ends to the matched rows, and sets
	 * the table cursor. With a non-null list, each pair is also recorded as a TableLinkInfo for
	 * dropLink. A single dragged item is placed on the row under the pointer whatever the mode.
	 */
	private int prepareTableLink( TableSelection ts, MapperTable table, Point p,
								  int linkMode, List list
	)
	{
       //Prepare
       MapperTableModel model =(MapperTableModel)table.getModel();

       boolean enableHideField = isEnableHideField();

       if ( ts.size()==1 )
       {
       	 ts.setDrawAll( true );

    	 int row =table.rowAtPoint( p );
    	 if ( row==-1 )
    	 {
    	 	table.setCursor(MapperPanel.CURSOR_CANNOT_DROP);
    	 	return 0;
    	 }

    	 Object o =table.getValueAt( row, 0 );
    	 if ( !canMapping(model,o) )
    	 {
    	 	table.setCursor(MapperPanel.CURSOR_CANNOT_DROP);
    	 	return 0;
    	 }

    	 MappingItemWrapper item =(MappingItemWrapper)o;
    	 MapperConnector con =prepareConnector( item, table, row );
    	 boolean bAccept =false;

    	 // A single item can go to a row that takes several links, or to one with no link yet in
    	 // the current layer.
    	 if ( con.isAcceptMultiLink() || con.getLinkCount(getCurrentLayer())==0 )
    	 {
    		  if ( con.isAccept( ts.getMappingItemWrapper(0).getConnector(), false ) )
    		  {
    			  ts.setDragPoint( con.getLinkPoint(), true ) ;
  	    	      bAccept =true;
  	    	      if ( list!=null ) list.add(
  	    	    	 new TableLinkInfo( ts.getMappingItemWrapper(0), item, ts.getLinkLine(0) )
	    	      );
    		  }
    	 }

    	 if ( bAccept )
    	 {
    		 table.setCursor(MapperPanel.CURSOR_DRAG_END);
    		 return 1;
    	 }

    	 table.setCursor(MapperPanel.CURSOR_CANNOT_DROP);
    	 return 0;
       } else if ( linkMode==SELECTION_LINK_SELECTED )
       {
       		int[] rows =table.getSelectedRows();
       		MappingItemWrapper[] items =new MappingItemWrapper[ rows.length ];

       		int canMappingItemCount =0;
       		int idx =0;

       		for ( int i=0; i<rows.length; i++ )
       		{
       			Object o =table.getValueAt( rows[i], 0 );
       			if ( canMapping(model,o) )
       			{
          		   items[idx] =(MappingItemWrapper)o;
          		   canMappingItemCount++;
       			}

       			idx++;
       		}

       		if (items.length==0 || canMappingItemCount==0)
       		{
	       	 	table.setCursor(MapperPanel.CURSOR_CANNOT_DROP);
	       	 	return 0;
        	}

       		ts.setDrawAll( false );
       		// No more pairs than dragged items or mappable selected rows. For example, 3 dragged
       		// and 2 mappable selected rows allow 2 pairs.
       		int len =Math.min( ts.size(), canMappingItemCount );

       		int ret =0;

       		// the dragged items are matched in order to the selected rows, skipping rows that cannot be mapped
       		int itemPosition =0;
       		for ( int i=0; i<len; i++ )
       		{
       			LinkLine tsLine          =ts.getLinkLine(i);
                MappingItemWrapper tsItem=ts.getMappingItemWrapper(i);
       			MapperConnector tsConnector =tsItem.getConnector();
       			// Each dragged item uses up the next non-null selected row, whether or not it is
       			// accepted. For example, with rows [A, unmappable, C] and items x and y, x goes to
       			// A, then the null slot is skipped and y goes to C.
       			while (itemPosition < items.length)
       			{
	       			MappingItemWrapper item =items[itemPosition];
	       			if (item == null)
	       			{
	       				itemPosition++;
	       				continue;
	       			}
	       			MapperConnector itemConnector =prepareConnector( item, table, rows[itemPosition]);
	
	       			if ( itemConnector.isAccept(tsConnector,false ) )
	       			{
	                    ts.setDraw( i, true );
	                    tsLine.setDragPoint( itemConnector.getLinkPoint() );
	                    if ( list!=null ) list.add( new TableLinkInfo( tsItem, item, tsLine ) );
	
	                    ret++;
	       			}
	       			itemPosition++;
	       			break;
       			}
       		}

       		if ( ret > 0 )
       		{
       			table.setCursor(MapperPanel.CURSOR_DRAG_END);
       		}else
       		{
       			table.setCursor(MapperPanel.CURSOR_CANNOT_DROP);
       		}

       		return ret;
       	}else if ( linkMode==SELECTION_LINK_SEQUENCE )
       	{
     		 int row =table.rowAtPoint( p );
     		 if ( row==-1 )
     		 {
     			table.setCursor(MapperPanel.CURSOR_CANNOT_DROP);;
	    	 	return 0;
     		 }

     		 Object o =table.getValueAt( row, 0 );
     		 if ( o==null )
     		 {
     			table.setCursor(MapperPanel.CURSOR_CANNOT_DROP);;
     			return 0;
     		 }

     		 ts.setDrawAll( false );
     		 int ret =0;

     		 for ( int i=0; i<ts.size(); i++ )
     		 {
     			 while ( o!=null && !canMapping(model, o) )
     			 {
     				row++;
     				o =table.getValueAt( row, 0 );
     			 }
     			 if ( o==null ) break;

     			 MappingItemWrapper item =(MappingItemWrapper)o;
     			 MapperConnector con1 =prepareConnector( item, table, row );
     			 MapperConnector con2 =ts.getMappingItemWrapper(i).getConnector();

     	    	 if ( con1.isAccept( con2,false ) )
     	    	 {
     	    		  ts.setDraw( i, true );
     	    		  LinkLine line =ts.getLinkLine(i);
     		    	  line.setDragPoint( con1.getLinkPoint() );
     		    	  if ( list!=null ) list.add( new TableLinkInfo(ts.getMappingItemWrapper(i), item, line ) );

     		    	  ret++;
     	    	 }else
     	    	 {
 	    		    ts.setDraw( i, false );
     	    	 }

     	    	 // A row that takes several links stays the target, so the following dragged items
     	    	 // go to the same row.
     	    	 if ( !con1.isAcceptMultiLink() )
     	    	 {
     	    		  row++;
     	    		  o =table.getValueAt( row, 0 );
     	    	 }
     		 }

     		 if ( ret > 0 )
     		 {
     			table.setCursor(MapperPanel.CURSOR_DRAG_END);
     		 }else
     		 {
     			table.setCursor(MapperPanel.CURSOR_CANNOT_DROP);
     		 }

     		 return ret;
       	}else if (linkMode == SELECTION_LINK_NAME) {
            int row = table.rowAtPoint(p);
            if (row == -1) {
                table.setCursor(MapperPanel.CURSOR_CANNOT_DROP);
                return 0;
            }

            Object o = table.getValueAt(row, 0);
            if (o == null) {
                table.setCursor(MapperPanel.CURSOR_CANNOT_DROP);
                return 0;
            }

            MappingWrapper topItem =(MappingWrapper)o;
            // Climbs while a parent exists and that parent has a related object. It stops at the
            // first ancestor whose parent has none.
            while (
            	 topItem.getParentEx()!=null &&
                topItem.getParentEx().getRelatedObject()!=null
            )
            {
                topItem = topItem.getParentEx();
            }

            // collect the mappable items under the top item by name
            Map<String, Integer> fieldPositions = new HashMap<>();
            // rowPosition starts at the top item's table row. Hidden fields are not counted when
            // hiding is enabled, so the row handed to prepareConnector skips hidden rows.
            int rowPosition = topItem.getRowIndex();
            HashMap map = new HashMap();
            Iterator it =new ExpandItemIterator( topItem );
            while ( it.hasNext() )
            {
                o = it.next();

                if (canMapping(model, o) ) {
                    MappingItemWrapper item = (MappingItemWrapper) o;
                    // With duplicate names, the later item overrides the earlier one in both maps.
                    map.put(item.getName(), item);
                    fieldPositions.put(item.getName(), rowPosition);
                }
                if (enableHideField && isHideField(model, o)) {
                    continue;
                }
                rowPosition++;
            }

            ts.setDrawAll(false);
            int ret = 0;
            for (int i = 0; i < ts.size(); i++) {
                MappingItemWrapper item = ts.getMappingItemWrapper(i);
                LinkLine line = ts.getLinkLine(i);
                MappingItemWrapper item2 =
                    (MappingItemWrapper) map.get(item.getName());

                if (item2 != null) {

                    // The row comes from fieldPositions, counted over visible rows only, so the
                    // connector point lines up with the row as drawn.
                    MapperConnector con1 = prepareConnector(item2, table,

                    		fieldPositions.get(item.getName()) );

                    MapperConnector con2 = item.getConnector();

                    if (con1.isAccept(con2, false)) {

                        ts.setDraw(i, true);
                        line.setDragPoint(con1.getLinkPoint());
                        if (list != null) {
                            list.add(new TableLinkInfo(item, item2, line));
                        }
                        ret++;
                    } else {
                        ts.setDraw(i, false);
                    }
                    // A target that takes only one link is removed after its first use, so a
                    // second dragged item with the same name is not paired with it.
                    if ( !con1.isAcceptMultiLink() )
                    {
                       map.remove( item.getName() );
                    }

                } else {
                    ts.setDraw(i, false);
                }
            }

            if ( ret > 0 )
            {
                table.setCursor( MapperPanel.CURSOR_DRAG_END );
            }else
            {
                table.setCursor( MapperPanel.CURSOR_CANNOT_DROP );
            }
            return ret;
        }else if (linkMode == SELECTION_LINK_SPACE) {

            int row = table.rowAtPoint(p);
            if (row == -1) {
                table.setCursor(MapperPanel.CURSOR_CANNOT_DROP);
                return 0;
            }

            Object o = table.getValueAt(row, 0);
            if (o == null) {
                table.setCursor(MapperPanel.CURSOR_CANNOT_DROP);
                return 0;
            }

            LinkLine line = ts.getLinkLine(0);
            // The unmoving end of a line is its start point when isMoveToEnd is set, otherwise its
            // end point.
            int startY = line.isMoveToEnd() ? line.getStartPoint().y
                                            : line.getEndPoint().y;

            ts.setDrawAll(false);
            int ret = 0;
            for (int i = 0; i < ts.size(); i++) {
                if (canMapping(model, o)) {
                    MappingItemWrapper item = (MappingItemWrapper) o;
                    MapperConnector con1 = prepareConnector(item, table, row);
                    MapperConnector con2 = ts.getMappingItemWrapper(i).getConnector();

                    if (con1.isAccept(con2, false)) {
                        ts.setDraw(i, true);
                        line = ts.getLinkLine(i);
                        line.setDragPoint(con1.getLinkPoint());
                        if (list != null) {
                            list.add(new TableLinkInfo(ts.getMappingItemWrapper(i), item, line));
                        }
                        ret++;
                    } else {
                        ts.setDraw(i, false);
                    }

                } else {
                    ts.setDraw(i, false);
                }

                // When the shifted point leaves every row, or lands where getValueAt gives null,
                // the remaining dragged items are left undrawn.
                if (i + 1 < ts.size()) {
                    line = ts.getLinkLine(i + 1);
                    int lineY = line.isMoveToEnd() ? line.getStartPoint().y
                                                   : line.getEndPoint().y;
                    p.y = p.y + lineY - startY;
                    startY = lineY;
                    row = table.rowAtPoint(p);
                    if (row == -1) {
                        break;
                    }
                    o = table.getValueAt(row, 0);
                    if (o == null) {
                        break;
                    }
                }
            }//for (int i = 0; i < ts.size(); i++) {

            if (ret > 0) {
                table.setCursor( MapperPanel.CURSOR_DRAG_END );
            } else {
                table.setCursor( MapperPanel.CURSOR_CANNOT_DROP );
            }

            return ret;
        }//if (linkMode == SELECTION_LINK_SPACE) {

        // Reached only for a mode value outside the four known ones. Every line is drawn and the
        // table shows the cannot-drop cursor.
        ts.setDrawAll(true);
        table.setCursor(MapperPanel.CURSOR_CANNOT_DROP);
        return 0;
	}

	public void mouseMoved( MouseEvent e )
	{
	}


	/**
	 * Builds the drag selection from the table's selected rows that can be mapped, preparing each
	 * connector so its link point is current. An empty selection returns an empty TableSelection,
	 * not null.
	 */
	private TableSelection createTableSelection( MapperTable table )
	{
	     MapperTableModel model =(MapperTableModel)table.getModel();
	     TableSelection ret =new TableSelection();

		 int[] rows =table.getSelectedRows();
		 if ( rows.length==0 ) return ret;

	     int len =rows.length;

	     for ( int i=0; i<len; i++ )
	     {
	         Object o =table.getValueAt( rows[i], 0 );
	         if ( canMapping(model,o) )
	         {
	        	 MappingItemWrapper item =(MappingItemWrapper)o;
		       	 prepareConnector( item, table, rows[i] );
		       	 ret.add( item );
	         }
	     }

	     return ret;
	}

	/**
	 * Returns the item's connector placed at its current row. An already prepared connector is
	 * returned unchanged. A missing one is created only when the item can be mapped on this
	 * table's side, otherwise the result is null. The caller's row decides the point, so it must
	 * be the row as drawn.
	 */
	public MapperConnector prepareConnector(
		MappingItemWrapper item, MapperTable table, int row
	)
	{
	       MapperConnector con =item.getConnector();
	       if ( con!=null && con.isPrepared() ) return con;

	       if ( con==null )
	       {
	       	  if ( !item.canMapping(table==_inputTable) ) return null;
	       	  // The constructor flag is true for connectors of output-table items.
	       	  con =new MapperConnector( table==_outputTable );
	       	  item.setConnector( con );
	       }

	       Point p =getTableLinkPoint( table, row );
	       con.resetPoint( p );
	       con.prepare( this );
	       return con;
	}

    /**
     * Same connector refresh as the first part of prepareTable, without setting the stream icon.
     */
    private void prepareModel( MapperTable table )
    {
      MapperTableModel model =(MapperTableModel)table.getModel();
      int len =table.getRowCount();
      List list =new ArrayList( len );
      for ( int i=0; i<len; i++ )
      {
          Object o =model.getValueAt( i, 0 );
          if ( o instanceof MappingItemWrapper )
          {
              list.add( o );
          }
      }

      for ( int i=0; i<list.size(); i++ )
      {
        MappingItemWrapper item =(MappingItemWrapper)list.get( i );
        if ( item.getConnector()!=null )
        {
           prepareConnector( item, table, item.getRowIndex() );
        }
      }
    }

	/**
	 * Computes the link point of a table row in unscaled panel coordinates. y is the middle of the
	 * row's cell converted into the panel; for example, a cell at y 40 with height 20 gives 50
	 * before conversion. x is pinned to 0 for the input side or to the viewport width for the
	 * output side, and output points move down one pixel.
	 */
	public Point getTableLinkPoint( MapperTable table, int row )
	{
	  Rectangle rect =table.getCellRect( row, 0, true );

	  int x =rect.x + rect.width/2;
	  int y =rect.y + rect.height/2;
	  Point p =SwingUtilities.convertPoint( table, x, y, _panel );

	  p.x =table==_inputTable ? 0 : _panelScrollPane.getViewport().getWidth();
	  if ( table==_outputTable ) p.y++;

	  int sx =_panel.getX();
	  // When the panel is scrolled left its x is negative. Subtracting it keeps the point at the
	  // visible edge; for example, sx -30 moves x from 0 to 30.
	  if ( sx < 0 ) p.x -=sx;
	  p =_panel.getScaleObject().inversePoint( p, true );

      return p;
	}

	/**
	 * @see javax.swing.event.TableModelListener#tableChanged(javax.swing.event.TableModelEvent)
	 */
	public void tableChanged( TableModelEvent e )
	{
        // Every model change refreshes that side's connector points and search bar.
        MapperTableModel model =(MapperTableModel)e.getSource();
        tableChange( model, false );
	}

    /**
     * Recomputes every connector point of one table after a model change or a scroll. For flow
     * mappings it also sets last-leaf marks and the hidden-field icon of each field parent. The
     * popup menu is rebuilt on each call, even for scrolls.
     */
    private void tableChange( MapperTableModel model, boolean byScroll )
    {
		MapperTable table =null;
        if ( model.isInputModel() )
        {
        	table =_inputTable;
        	initMappingTablePopupMenu(FieldPosition.INPUT);
        }else
        {
        	table =_outputTable;
        	initMappingTablePopupMenu(FieldPosition.OUTPUT);
        }

       //Prepare
       int len =model.getRowCount();
       // Each row's value is read once and discarded before the item list is fetched, so only the
       // side effect of getValueAt matters here.
       for (int i = 0; i < len; i++)
       {
         model.getValueAt(i, 0);
       }



       List list =model.getMappingItems();

       boolean bRepaint =false;

       // parent is the "SD:F" wrapper of the current field group. hideCount and notHideLastField
       // refer to that group, while allHideCount counts hidden items across the whole table.
       MappingWrapper parent =null;
       MappingWrapper beforeItem =null;
       int notHideLastField = 0;
       int allHideCount = 0;
       int hideCount =0;

       FlowMappings flowMappings = _mappings instanceof FlowMappings ? (FlowMappings) _mappings : null;
       String layerName = flowMappings==null ? "" : flowMappings.getCurrentLayer();

       for (int i =0; i < list.size(); i++)
       {
         MappingItemWrapper item =(MappingItemWrapper)list.get(i);

         if (null != flowMappings) {
             String serializeName = item.getSerializeName();

             // With hiding enabled, field items are handled group by group. Hidden ones are
             // counted and skipped, and the last-leaf mark is kept on the last visible field of
             // each group.
             if (flowMappings.enableHideField())
             {
	              if (item.getRelatedObject() instanceof Field) {
	            	  
	                  // Only parents whose serialize id is "SD:F" are tracked as groups, and other
	                  // parents are dropped at once.
	                  if (parent == null) {
	                      parent = (MappingWrapper)item.getParent();

	                      if( !parent.getSerializeId().equals("SD:F") )
	                      {
	                        parent =null;
	                      }

	                  } else if (parent != item.getParent()) {
	                	  // On a parent change the finished group gets its icon from its hidden
	                	  // count, and the counters start over.
	                	  if (parent!= null) parent.setIcon(hideCount > 0 ? MappingIcons.ICON_HIDE_FIELD : MappingIcons.ICON_FIELD);
	                      parent = (MappingWrapper)item.getParent();
	                      hideCount = 0;
	                      notHideLastField = 0;
	                  }
	                  if (inExpandItem(item)) {
	                      boolean hasField = false;
	                      boolean containField = false;
	                      if (model.isInputModel()) {
	                          // hasField tells whether the layer has any hidden set on this side,
	                          // and containField whether this item is in it.
	                          hasField = flowMappings.hasInputHideField(layerName);
	                          containField = flowMappings.getInputHideFields(layerName).isContains(serializeName);
	                      } else {
	                          hasField = flowMappings.hasOutputHideField(layerName);
	                          containField = flowMappings.getOutputHideFields(layerName).isContains(serializeName);
	                      }
	                      
	                      if (hasField) {
	                    	  
	                          if (containField) {
	                        	  
	                              hideCount++;
	                              allHideCount++;

	                              // A hidden item that closes its group hands the last-leaf mark
	                              // back to the last visible field. notHideLastField then becomes
	                              // -1, so it happens once.
	                              if (item.isLastLeaf() && notHideLastField > -1) {
	                        	      // a hidden last leaf passes the last leaf mark to the last visible field
	                                  boolean isLastLeaf = true;
	                                  
	                                  if (i+1 < list.size()) {
	                                      MappingItemWrapper nextItem = (MappingItemWrapper)list.get(i+1);
	                                      
	                                      if (nextItem.getRelatedObject() instanceof Field && nextItem.getParent().equals(item.getParent())) {
	                                          isLastLeaf = false;
	                                      }
	                                  }
	                                  
	                                  if (isLastLeaf) {
	                                      MappingItemWrapper lastItem = (MappingItemWrapper)list.get(notHideLastField);
	                                      lastItem.setLastLeaf(true);
	                                      notHideLastField = -1;
	                                  }
	                              }
	                              // Hidden items skip the connector update below, so their
	                              // connectors keep their earlier points.
	                              continue;
	                          }else
	                          {

	                        	  // A visible field becomes the candidate last field. It loses its
	                        	  // last-leaf mark when another field of the same parent follows
	                        	  // it.
	                        	  if (item.getRelatedObject() instanceof Field) {
	                                  notHideLastField = i;
	                        		  
	                              if (item.isLastLeaf() && i+1 < list.size()) {
	                            	  
	                                  MappingItemWrapper nextItem = (MappingItemWrapper)list.get(i+1);
	                                  if (nextItem.getRelatedObject() instanceof Field && nextItem.getParent().equals(item.getParent())) {
	                                      item.setLastLeaf(false);
	                                  }
	                              }
	                              }
	                          }
	                    } else if (item.getRelatedObject() instanceof Field){
	                    	
	                        notHideLastField = i;
	                        
	                        if (item.isLastLeaf() && i+1 < list.size()) {
	                        	
	                            MappingItemWrapper nextItem = (MappingItemWrapper) list.get(i+1);
	                            if (nextItem.getRelatedObject() instanceof Field && nextItem.getParent().equals(item.getParent())) {
	                                item.setLastLeaf(false);
	                            }
	                        }
	                    }
	                  }
	              }
	              else
	              {
	            	  // A non-field item closes any open group, sets its icon, and resets the
	            	  // group counters.
	            	  if( parent!=null )
	            	  {
                     	     parent.setIcon( hideCount > 0 ?  MappingIcons.ICON_HIDE_FIELD : MappingIcons.ICON_FIELD );
	            	  }

	                  parent =null;
	                  hideCount =0;
	                  notHideLastField = -1;
	              }
             } else
             {
		          // Without hiding, each item's last-leaf mark depends on the next item: an item
		          // followed by a sibling of the same parent is not last, and the item before a
		          // parent change is.
		          if ( parent==null )
		          {
		             parent =(MappingWrapper)item.getParent();
		             if( parent!=null )
		              if( !parent.getSerializeId().equals("SD:F") )
		             {
                        parent =null;
                     }
		          }else
		          {
		          	if ( parent != item.getParent() )
			        {
			           parent =(MappingWrapper)item.getParent();
			           beforeItem.setLastLeaf( true );
			        }else
			        {
			           beforeItem.setLastLeaf( false );
			        }
		          }
		          // beforeItem ends as the last item seen. The mark set after the loop closes the
		          // final group.
		          beforeItem =item;
             }
         }

         if ( item.getConnector()!=null )
         {
            // Items inside a collapsed branch take the row of the nearest collapsed ancestor, so
            // their links end there.
            int row =item.getVisibleAncestor().getRowIndex();
            if ( !inExpandItem(item) )
            {
            	row =parentRow( item );
            }
            
            // Hidden rows above are subtracted so the point matches the row as drawn. For example,
            // row 10 with 3 hidden rows gives the point of row 7. No subtraction happens while the
            // tracked group parent is collapsed.
            Point p =getTableLinkPoint( table, row - (parent==null ? allHideCount : parent.isExpand() ? allHideCount : 0));

            // Points move only when they changed, and a repaint is needed only when a moved
            // connector has links.
            if ( !p.equals( item.getConnector().getLinkPoint()) )
            {
               item.getConnector().resetPoint( p );
               if ( item.getConnector().getLinkCount() > 0 ) bRepaint =true;
            }
         }
       }

       if ( beforeItem!=null )
       {
       	 beforeItem.setLastLeaf( true );
       }
       
       // If the table ends inside a group with hidden fields, the last visible field of that group
       // is marked last.
       if ( hideCount > 0 && notHideLastField != -1) {
           MappingItemWrapper item = (MappingItemWrapper)list.get(notHideLastField);
           item.setLastLeaf(true);
       }

       if( parent!=null )
	   {
	   	  parent.setIcon( hideCount > 0 ?  MappingIcons.ICON_HIDE_FIELD : MappingIcons.ICON_FIELD );
	   }

       FlowMapperController fmc = getFlowMapperController();

       // Scroll-driven updates leave the search bar alone. Model changes reset it with the current
       // hide-field support of that side.
       if (byScroll) {
           //nothing
       } else if (null != fmc) {
           if (model.isInputModel()) {
                _searchBasePanelLeft.resetSearchPanel(fmc.isSupportedHideFieldInputStream());
           } else {
                _searchBasePanelRight.resetSearchPanel(fmc.isSupportedHideFieldOutputStream());
           }
       } else {
           if (model.isInputModel()) {
               _searchBasePanelLeft.resetSearchPanel(false);

           } else {
               _searchBasePanelRight.resetSearchPanel(false);
           }
       }

       if ( bRepaint ) _panel.repaint();
    }

    /**
     * True only when the item and every ancestor up to the root are expanded.
     */
    private boolean inExpandItem( ExpandItem item )
    {
       	 if ( !item.isExpand() ) return false;

       	 ExpandItem parent =item.getParent();
         if ( parent!= null ) return inExpandItem( parent );

       	 return true;
    }

    /**
     * Climbs past expanded items to the first collapsed one, or to the top, and returns that
     * item's visible row.
     */
    private int parentRow( MappingWrapper  item )
    {
      if ( item.isExpand() )
      {
      	 MappingWrapper parent =(MappingWrapper)item.getParent();
         if ( parent!= null ) return parentRow( parent );
      }
      return item.getVisibleAncestor().getRowIndex();
    }

    /**
     * Counts this table's hidden items in the current layer. If any are hidden, the first hidden
     * item's parent gets the hidden-field icon.
     */
    private void setStreamIcon(MapperTableModel model){

        List list =model.getMappingItems();
        MappingWrapper parent =null;
        int hideCount =0;

        for (int i =0; i < list.size(); i++)
        {
        	MappingItemWrapper item =(MappingItemWrapper)list.get(i);
            
            if (_mappings instanceof FlowMappings) {
                String serializeName = item.getSerializeName();

                FlowMappings flowMappings = (FlowMappings)_mappings;
                if (flowMappings.enableHideField()) {
                    String layerName = flowMappings.getCurrentLayer();
                    if (model.isInputModel()) {
                        if (flowMappings.hasInputHideField(layerName)
                            && flowMappings.getInputHideFields(layerName).isContains(serializeName)) {
                              hideCount++;
                              if (parent == null) {
                                  parent =(MappingWrapper)item.getParent();
                              }
                        }
                    } else {
                        if (flowMappings.hasOutputHideField(layerName)
                            && flowMappings.getOutputHideFields(layerName).isContains(serializeName)) {
                              hideCount++;
                              if (parent == null) {
                                  parent =(MappingWrapper)item.getParent();
                              }
                        }
                    }
                }
            }
        }

        if( parent!=null )
        {
            parent.setIcon( hideCount > 0 ?  MappingIcons.ICON_HIDE_FIELD : MappingIcons.ICON_FIELD );
        }

    }

    /**
     * A controller exists only when the mappings resolver is a FlowMapperController, and then
     * hide-field support can be asked for.
     */
    private FlowMapperController getFlowMapperController() {
        MappingResolver mr = _mappings.getMappingResolver();
        if (mr instanceof FlowMapperController) {
            return (FlowMapperController)mr;
        }
        return null;
    }
    
    /**
     * The input table gets a menu only with a controller, holding the field-visibility item when
     * that side supports hiding. The output table always gets the selected-row simulate item, plus
     * the visibility item when supported.
     */
    private void initMappingTablePopupMenu(FieldPosition position) {
        FlowMapperController fmc = getFlowMapperController();
        if (position == FieldPosition.INPUT) {

          if (null != fmc) {
	          JPopupMenu inputmenu = new JPopupMenu();
	          if(fmc.isSupportedHideFieldInputStream()) {
	              inputmenu.add(new MapperStreamFieldVisibleAction(FieldPosition.INPUT));
	          }
	          _inputTable.setComponentPopupMenu(inputmenu);     
          }
        } else {
          JPopupMenu outputmenu = new JPopupMenu();
          outputmenu.add(new MapperSimulateAction(true));
          if (null != fmc && fmc.isSupportedHideFieldOutputStream()) {
              outputmenu.add(new MapperStreamFieldVisibleAction(FieldPosition.OUTPUT));
          }
          _outputTable.setComponentPopupMenu(outputmenu);
        }
    }
    
	/**
	 * Moves the output connectors to the right edge of the visible panel.
	 * @return whether a moved connector has links to repaint
	 */
	private boolean processResize()
	{
      // Only output connectors move, because input points are pinned at x 0.
      MapperTableModel model =(MapperTableModel)_outputTable.getModel();
      List list =model.getMappingItems();

      int x =_panel.getVisibleRect().width; //pixcell
      // Converts the visible width to unscaled units. For example, 600 pixels at scale 1.5 gives
      // 400.
      x =(int)(x / _panel.getScale());

      boolean bRepaint =false;
      for ( int i=0; i<list.size(); i++ )
      {
    	 MappingItemWrapper item =(MappingItemWrapper)list.get(i);
    	 if ( item.getConnector()!=null )
    	 {
    		Point p =item.getConnector().getLinkPoint();
    		if ( !item.getConnector().isPrepared() )
    		{
    			p =prepareConnector( item, _outputTable, item.getRowIndex() ).getLinkPoint();
    		}

    		// The first connector already at x ends the scan with false, leaving the rest where
    		// they are.
    		if ( p.x==x ) return false;
    		p.x =x;
    		item.getConnector().resetPoint( p );
    		if ( item.getConnector().getLinkCount() > 0 ) bRepaint =true;
    	 }
      }

      return bRepaint;
	}

	/**
	 * Holds one pair from prepareTableLink plus the preview line used for the new link.
	 */
	private static class TableLinkInfo
	{
		  public MappingItemWrapper item1;
		  public MappingItemWrapper item2;
		  public LinkLine line;

		  /**
		   * Stores the item whose connector reports isOutputConnector as item1, whatever the
		   * argument order, so dropLink can use item1 as the link start. item1 must already have a
		   * connector.
		   */
		  public TableLinkInfo( MappingItemWrapper item1,
		 		   			  MappingItemWrapper item2,
		  					  LinkLine line
		  )
		  {
		  	 this.line =line;
		  	 if ( item1.getConnector().isOutputConnector() )
		  	 {
		  	 	this.item1 =item1;
		  	 	this.item2 =item2;
		  	 }else
		  	 {
		  	 	this.item1 =item2;
		  	 	this.item2 =item1;
		  	 }
		  }

	}

	/**
	 * A scroll recomputes points like a model change but leaves the search bar alone.
	 */
	private void doScrollEvent( MapperTable table )
	{
		MapperTableModel model =(MapperTableModel)table.getModel();
        tableChange( model, true );
	}

	/**
	 * One listener per table and scroll bar. Each adjustment triggers a full tableChange for its
	 * table.
	 */
	private class TableScrollListener implements AdjustmentListener
	{
		 private MapperTable _table;

		 public TableScrollListener( MapperTable table )
		 {
		 	_table =table;
		 }

		 public void adjustmentValueChanged( AdjustmentEvent e )
		 {
		 	doScrollEvent( _table );
		 }
	}

	/**
	 * Divider moves set a flag, and the next panel resize repaints only when that flag is set and
	 * processResize moved a linked connector. The flag is cleared after every resize.
	 */
	private class PanelResizeListener
	       extends ComponentAdapter
           implements PropertyChangeListener
	{
		private boolean _bRepaint =false;

		public void propertyChange( PropertyChangeEvent e )
		{
			if ( JSplitPane.DIVIDER_LOCATION_PROPERTY.equals(e.getPropertyName()))
			{
                _bRepaint =true;
			}
		}

		public void componentResized( ComponentEvent e )
		{
            if ( processResize() && _bRepaint ) _panel.repaint();
            _bRepaint =false;
		}
	}

	/**
	 * Appends and selects the tab before adding the layer to the mappings. The selection runs
	 * doLayerChanged, which reads only the tab title. Returns the new tab index.
	 */
	public int addLayer( Layer l )
	{
		   _tab.addTab( l.getName(), null, new JPanel(), l.getTooltip() );
		   int idx =_tab.getTabCount()-1;
		   _tab.setSelectedIndex( idx );
		   _mappings.addLayer( l );

		   return idx;
	}

	/**
	 * Tab order and layer order in the mappings must stay aligned, because getLayer(index) is read
	 * through tab indices. The insert therefore uses the same index in both. Hidden fields are
	 * refreshed for the newly selected layer.
	 */
	public int insertLayer( Layer l, int idx )
	{
		   _tab.insertTab( l.getName(), null, new JPanel(), l.getTooltip(), idx );
		   _tab.setSelectedIndex( idx );
		   _mappings.insertLayer( l, idx );

           //set Field Layer
           callSetHideFieldToFlowMappings();

		   return idx;
	}

	/**
	 * Removes the layer's tab and the layer from the mappings.
	 * @param l
	 */
	public void removeLayer( Layer l )
	{
		removeLayer( l, true );
	}

	/**
	 * Removing the selected tab changes the selection. _bLayerRemoving keeps doLayerChanged quiet
	 * during that change, and the caller then decides whether it runs once afterwards.
	 */
	private void removeLayer( Layer l, boolean bDoLayerChanged )
	{
		   _bLayerRemoving =true;
		   int n =_tab.indexOfTab( l.getName() );
		   if ( n!=-1 ) _tab.remove( n );
		   _mappings.removeLayer( l.getName() );
		   _bLayerRemoving =false;
		   if ( bDoLayerChanged ) doLayerChanged();
	}

	public int getLayerCount()
	{
	   return _tab.getTabCount();
	}

	/**
	 * Counts layers with a condition (true) or without one (false). Unconditioned layers occupy
	 * the front indices, so the count without conditions is also the first index of the
	 * conditioned group.
	 */
	public int getLayerCount( boolean bCondition )
	{
	   int ret =0;
	   int len =getLayerCount();

	   for ( int i=0; i<len; i++ )
	   {
	   	   Layer l =getLayer(i);
	   	   String cond =l.getCondition();
           if ( bCondition && cond!=null )
           {
           	  ret++;
           }else if ( !bCondition && cond==null )
           {
           	  ret++;
           }
	   }

	   return ret;
	}

	public Layer getLayer( int idx )
	{
	   return _mappings.getLayer( idx );
	}

	public String getLayerName( int idx )
	{
	   return _tab.getTitleAt( idx );
	}

	public int indexOfLayer( String name )
	{
	   return _tab.indexOfTab( name );
	}

	/**
	 * Renaming carries the new name to every object, link and description of the old layer, to
	 * hidden-field and layer options, and to the panel. The tooltip and the stored Layer are
	 * replaced even when the name did not change.
	 */
	public void changeLayer( Layer oldLayer, Layer newLayer )
	{
		 String oldName =oldLayer.getName();
		 String newName =newLayer.getName();
		 int n =_tab.indexOfTab( oldName );

		 if ( !oldName.equals(newName) )
		 {
			_tab.setTitleAt( n, newName );

            Iterator it =_mappings.objects();
            while ( it.hasNext() )
            {
               BaseObject obj =(BaseObject)it.next();
               if ( oldName.equals(obj.getLayer()) )
               {
               	 obj.setLayer( newName );
               }
            }

            it =_mappings.links();
            while ( it.hasNext() )
            {
               Link link =(Link)it.next();
               if ( oldName.equals(link.getLayer()) )
               {
               	 link.setLayer( newName );
               }
            }

           it =_mappings.descriptions();
           while ( it.hasNext() )
           {
              Description desc =(Description)it.next();
              if ( oldName.equals(desc.getLayer()) )
              {
                 desc.setLayer( newName );
              }
           }

            //hideField Option
           if ( _mappings instanceof FlowMappings ){

               ((FlowMappings)_mappings).changeHideFieldsLayer( oldName, newName );
           }
           _mappings.changeLayerOption( oldName, newName );

           _panel.setLayer( newName );
		 }
		 _tab.setToolTipTextAt( n, newLayer.getTooltip() );
		 _mappings.changeLayer( oldLayer, newLayer );
	}

	/**
	 * Moves the selection, together with everything connected to it, to another layer and returns
	 * the moved elements for undo. Starting from the selected objects, links and descriptions, it
	 * repeatedly adds the links on selected objects' connectors and the objects at both ends of
	 * selected links, until a pass adds nothing. For example, one selected object linked to a
	 * second object pulls in the link, then the second object, then its other links. Afterwards
	 * the selection is cleared.
	 */
	public List sendToLayer( String name )
	{
		List list =new ArrayList();
		if ( _panel.getSelection().getObjectCount() > 0 )
		{
			list.addAll( _panel.getSelection().getObjectList() );
		}
		if ( _panel.getSelection().getLinkCount() > 0 )
		{
			list.addAll( _panel.getSelection().getLinkList() );
		}

		if ( _panel.getSelection().getDescriptionCount() > 0 )
		{
	        for ( int i=0; i<_panel.getSelection().getDescriptionCount(); i++ )
	        {
	           Description desc =_panel.getSelection().getDescription(i);
	           // Only descriptions that belong to the mappings are moved.
	           if ( _mappings.containsDescription( desc ) )
	           {
	              list.add( desc );
	           }
	        }
		}

		boolean bLoop =true;

        while ( bLoop )
        {
           bLoop =false;
           List list2 =new ArrayList();

           for ( int i=0; i<list.size(); i++ )
           {
              Object o =list.get(i);
              if ( o instanceof BaseObject )
              {
              	 BaseObject obj =(BaseObject)o;
                 Iterator it =obj.getConnectors();
                 while ( it.hasNext() )
                 {
              	    Connector con =(Connector)it.next();
		            for ( int j=0; j<con.getLinkCount(); j++ )
		            {
		               Link link =con.getLink(j);
		               if ( !list.contains(link) && !list2.contains(link) )
		               {
		               	  list2.add( link );
		               }
		            }
                 }
              }else if ( o instanceof Link )
              {
              	 Link link =(Link)o;
              	 BaseObject obj =link.getInputObject();
              	 if ( obj!=null )
              	 {
	                 if ( !list.contains(obj) && !list2.contains(obj) )
	                 {
	           	        list2.add( obj );
	                 }
              	 }

	             obj =link.getOutputObject();
	              if ( obj!=null )
              	 {
	                 if ( !list.contains(obj) && !list2.contains(obj) )
	                 {
	           	        list2.add( obj );
	                 }
              	 }
              }
           }//for (i)

           if ( list2.size() > 0 )
           {
           	  list.addAll( list2 );
           	  bLoop =true;
           }
        }//while ( bLoop )

		for ( int i=0; i<list.size(); i++ )
		{
	       Object o =list.get( i );
	       if ( o instanceof BaseObject )
	       {
	       	 ((BaseObject)o).setLayer( name );
	       }else if ( o instanceof Link )
	       {
	       	 ((Link)o).setLayer( name );
	       }else
	       {
	       	 ((Description)o).setLayer( name );
	       }
		}



        _panel.repaint();
        _outputTable.repaint();
	    _panel.getSelection().clear();
        return list;
	}

	/**
	 * Every tab selection change, including the tab pane's own, runs doLayerChanged.
	 */
	private class LayerChangeListener implements ChangeListener
	{
	    public void stateChanged( ChangeEvent e )
	    {
	  	    doLayerChanged();
	    }
	}

    /**
     * After the hidden sets change, the refresh rebuilds the visible rows, and both searches rerun
     * so their hits count the new visible rows.
     */
    public void callSetHideFieldToFlowMappings() {
        if (_mappings instanceof FlowMappings ){
           ((FlowMappings)_mappings).refresh();
           _searchStockOut.research();
           _searchStockIn.research();
        }
    }

    /**
     * Moves the single background panel from its old tab to the selected one and puts an empty
     * placeholder where it was. The panel's layer follows the tab unless it shows all layers,
     * which is when its layer is null.
     */
    private void doLayerChanged()
	{
		if ( _bLayerRemoving ) return;
		int n =_tab.indexOfComponent( _backgroundColorPanel );
		if ( n!=-1 ) _tab.setComponentAt( n, new JPanel() );

		n =_tab.getSelectedIndex();
		_tab.setComponentAt( n, _backgroundColorPanel );
		String layer =_tab.getTitleAt( n );

		if ( _panel.getLayer()!=null ) _panel.setLayer( layer );
		_outputTable.repaint();

        //set Field Layer
        callSetHideFieldToFlowMappings();

    }

    /**
     * The action inserts after the tab that is selected when the action is created, not when it
     * runs.
     */
    public Action createAddLayerAction()
    {
    	return new AddLayerAction( _tab.getSelectedIndex() );
    }

    public Action createCloneLayerAction()
    {
    	return new CloneLayerAction( _tab.getSelectedIndex() );
    }

    /**
     * A flow mapping context gives its parent component and a function context gives its function.
     * Any other context gives null.
     */
    protected PropertyEditable getMapperComponent()
    {
    	MappingContext mc =(MappingContext)_mappings.getContext();
    	FlowMappingContext fmc =null;
    	PropertyEditable c =null;

    	if ( mc instanceof FlowMappingContext )
    	{
    		 fmc =(FlowMappingContext)mc;
    		 c =fmc.getParentComponent();
    	}else if ( mc instanceof FunctionContext )
    	{
    		FunctionContext flc =(FunctionContext)mc;
    		c =flc.getFunction();
    	}

    	return c;
    }

    /**
     * Shows the layer dialog and inserts the new layer after _idx. When its condition kind differs
     * from the layer at _idx, it goes to the boundary index instead. For example, with 3 plain and
     * 2 conditioned layers, adding a conditioned layer while on tab 0 inserts at 3. The add is
     * recorded as one undoable command.
     */
    private class AddLayerAction
            extends AbstractAction
    {
    	private int _idx;

    	public AddLayerAction( int idx )
    	{
          _idx =idx;
          putValue( Action.NAME, UI.ADD_LAYER );
          setEnabled( isEditable() );
    	}

        public void actionPerformed(ActionEvent e)
        {
        	if ( !isEditable() ) return;
            LayerDialog dlg =new LayerDialog(
                _tab, UI.ADD_LAYER, new Layer( getDefaultName() ),getMapperComponent()
            );

            try
            {
                dlg.setConditionEnabled( _mappings.isLayerConditionEnabled() );
                UIUtil.showWindowFitOntoScreen( dlg );

                if ( dlg.isOK() )
                {
        			Layer lNew =dlg.getLayer();
        			Layer lOld =getLayer(_idx);
                    boolean bNew=lNew.getCondition()!=null;
                    boolean bOld=lOld.getCondition()!=null;

                    int idx =_idx + 1;
                    if ( bNew!=bOld )
                    {
                    	idx =getLayerCount(false);
                	}

                    insertLayer( lNew, idx );
                    _panel.fireUndoableEditHappened(
                         new LayerCommand.Add( MapperContainer.this, lNew, idx )
                    );

        			_tab.getDelButton().setEnabled( getLayerCount()>1 );
                }
            }finally
            {
                dlg.dispose();
            }
        }

        /**
         * Picks the first free name of the form label plus number, starting at 1.
         */
        private String getDefaultName()
        {
        	int n =1;
        	String s;

            do
        	{
 				s=UI.LABEL_LAYER + Integer.toString(n++);
        	}while( _tab.indexOfTab(s)!= -1 );

        	return s;
        }
    }

    /**
     * Inserts a new layer placed by the same rule as adding. It then selects every object, link
     * and description of the source layer and pastes copies of them while the new tab is selected.
     */
    private class CloneLayerAction
            extends AbstractAction
    {
    	private int _idx;

    	public CloneLayerAction( int idx )
    	{
          _idx =idx;
          putValue( Action.NAME, UI.CLONE_LAYER );
          setEnabled( isEditable() );
    	}

        public void actionPerformed(ActionEvent e)
        {
        	if ( !isEditable() ) return;
        	Layer targetLayer =getLayer( _idx );

            LayerDialog dlg =new LayerDialog(
                _tab, UI.CLONE_LAYER, new Layer( getDefaultName() ),getMapperComponent()
            );

            try
            {
                dlg.setConditionEnabled( _mappings.isLayerConditionEnabled() );
                dlg.setVisible( true );

                if ( dlg.isOK() )
                {
        			Layer newLayer =dlg.getLayer();
        			boolean bNew=newLayer.getCondition()!=null;
                    boolean bOld=targetLayer.getCondition()!=null;

                    int idx =_idx + 1;
                    if ( bNew!=bOld )
                    {
                    	idx =getLayerCount(false);
                	}

        			insertLayer( newLayer, idx );
        			_panel.fireUndoableEditHappened(
        			   new LayerCommand.Add( MapperContainer.this, newLayer, idx )
        			);

               	 	Selection sel =getSelection();
               	 	sel.clear();

                	Iterator it =_mappings.objects();
                	while ( it.hasNext() )
                	{
                  		BaseObject obj =(BaseObject)it.next();
                  		if ( targetLayer.getName().equals(obj.getLayer()) )
                  		{
                    		sel.addObject( obj );
                  		}
                	}

                	it =_mappings.links();
                	while ( it.hasNext() )
                	{
                   		Link link =(Link)it.next();
                   		if ( targetLayer.getName().equals(link.getLayer()) )
                   		{
                    		sel.addLink( link );
                   		}
                	}

            	    it =_mappings.descriptions();
                    while ( it.hasNext() )
                    {
                        Description desc =(Description)it.next();
              	        if ( targetLayer.getName().equals(desc.getLayer()) )
              	        {
                		   sel.addDescription( desc );
              	        }
                    }

                    SelectionTransferable st =_panel.createSelectionTransferable( sel );
                    _panel.pasteSelection( st, 0, 0, 0 );

        			_tab.getDelButton().setEnabled( getLayerCount()>1 );
                }
            }finally
            {
                dlg.dispose();
            }
        }

        /**
         * Tries the source name with the copy suffix, then that name followed by 2, 3 and so on
         * until a tab title is free.
         */
        private String getDefaultName()
        {
        	String base =getLayer(_idx).getName() + UI.FILE_COPY_SUFFIX;;

        	if ( _tab.indexOfTab(base)==-1 )
        	{
        		return base;
        	}

        	int n =2;
        	String s;

            do
        	{
 				s=base + Integer.toString(n++);
        	}while( _tab.indexOfTab(s)!= -1 );

        	return s;
        }
    }

    /**
     * Disabled when the mapper is read-only or only one layer is left.
     */
    public Action createRemoveLayerAction()
    {
    	Action ret =new RemoveLayerAction();
        boolean bEnabled =isEditable();
        if ( _tab.getTabCount()==1 ) bEnabled =false;
   	    ret.setEnabled( bEnabled );
        return ret;
    }

    /**
     * After confirmation, deletes the selected layer together with all its objects, links and
     * descriptions. When any exist, their removal and the layer removal form one compound edit;
     * otherwise only the layer removal is recorded.
     */
    private class RemoveLayerAction
            extends AbstractAction
    {
    	public RemoveLayerAction()
    	{
    		int n = KeyEvent.VK_R;
            String nm = UI.REMOVE_LAYER + "(" + (char)n + ")";
            putValue(Action.NAME, nm);
            putValue(Action.MNEMONIC_KEY, new Integer(n));
    	}

        public void actionPerformed(ActionEvent e)
        {
        	if ( !isEditable() ) return;

        	int idx =_tab.getSelectedIndex();
        	String name =_tab.getTitleAt( idx );
        	Layer l =_mappings.getLayer( name );

        	// Any answer other than 0 cancels.
        	if ( MessageDialog.showConfirm(
        		  		1005, UI.LABEL_LAYER, name, 0
        			) != 0
        	)
        	{
      		  return;
      	    }

        	List objList =null;
        	List linkList =null;
        	List descList =null;

        	Iterator it =_mappings.objects();
        	while ( it.hasNext() )
        	{
          	  BaseObject obj =(BaseObject)it.next();
          	  if ( name.equals(obj.getLayer()) )
          	  {
          		if ( objList==null ) objList =new ArrayList();
            	   objList.add( obj );
          	  }
        	}

        	it =_mappings.links();
        	while ( it.hasNext() )
        	{
          	   Link link =(Link)it.next();
          	   if ( name.equals(link.getLayer()) )
          	   {
          	   	  if ( linkList==null ) linkList=new ArrayList();
                  linkList.add( link );
          	   }
        	}

        	it =_mappings.descriptions();
        	while ( it.hasNext() )
        	{
          	  Description desc =(Description)it.next();
          	  if ( name.equals(desc.getLayer()) )
          	  {
          	  	if ( descList==null ) descList =new ArrayList();
                descList.add( desc );
          	  }
        	}

        	CompoundEdit ce =null;
        	// The lists stay null until an element of the layer is found, so a layer with no
        	// elements records only its own removal.
        	if ( objList!=null || linkList!=null || descList!=null )
        	{
              ce =new CompoundEdit();
              ce.addEdit( CoreUtil.removeObjects(_mappings, objList, linkList, descList));
        	}

        	removeLayer( l,true );

            UndoableEdit undo =new LayerCommand.Remove( MapperContainer.this, l, idx );
            if ( ce!=null )
            {
              ce.addEdit( undo );
              ce.end();
              undo =ce;
            }

            _panel.fireUndoableEditHappened( undo );
            _tab.getDelButton().setEnabled( getLayerCount()>1 );
        }
    }

    /**
     * These are the actions behind the hide-field setting buttons of the two search bars.
     */
    public Action createMapperInputStreamFieldVisibleAction()
    {
    	return new MapperStreamFieldVisibleAction(UI.LABEL_INPUT_STREAM,FieldPosition.INPUT);
    }

    public Action createMapperOutputStreamFieldVisibleAction()
    {
        return new MapperStreamFieldVisibleAction(UI.OUTPUT_STREAM,FieldPosition.OUTPUT);
    }
    public enum FieldPosition{INPUT,OUTPUT};
    /**
     * Opens the field visibility dialog for one side. For every layer it builds rows of [hidden
     * flag, display name, serialized name, linked flag as a string]. On OK it replaces each
     * layer's hidden set with the fields chosen in the dialog and records one undo command per
     * changed layer.
     */
    private class MapperStreamFieldVisibleAction
        extends AbstractAction
    {
        private FieldPosition _position = FieldPosition.INPUT;

        public MapperStreamFieldVisibleAction(FieldPosition position)
        {
            _position = position;
            putValue(Action.NAME, UI.MENU_MAPPER_FIELD_VISIBLE);
        }
        
        public MapperStreamFieldVisibleAction(String name,FieldPosition position)
        {
            _position = position;
            putValue(Action.NAME, name);
        }
        
        public void actionPerformed(ActionEvent e)
        {
            if (!isEnableHideField()) return;
            Mappings mappings = getMappings();
            Iterator links;
            Map<String,List<String>> startLinkMap = new HashMap<String, List<String>>();
            Map<String,List<String>> endLinkMap = new HashMap<String, List<String>>();
            int layerCount = _mappings.getLayerCount();
            // With only the normal layer, every map and dialog key uses the empty string as the
            // layer name.
            boolean oneLayer = MappingSerializer.isNormalLayerOnly(_mappings);
            // collect the linked stream fields per layer
            for (links = mappings.links(); links.hasNext();) {
                Link link =(Link)links.next();
        
                String layerName = oneLayer ? "" : link.getLayer();
                List<String> startLinks = startLinkMap.get(layerName);
                if (startLinks==null){
                    startLinks = new ArrayList<String>();
                    startLinkMap.put(layerName,startLinks);
                }
                List<String> endLinks = endLinkMap.get(layerName);
                if (endLinks==null){
                    endLinks = new ArrayList<String>();
                    endLinkMap.put(layerName,endLinks);
                }
                if (link.getStartConnector() instanceof MapperConnector) {
                    MappingItemWrapper ownerStart = ((MapperConnector)link.getStartConnector()).getOwnerItem();
                    String name = ownerStart.getSerializeName();
                    // Only serialized names starting with "SD" and containing "SD:F" after the
                    // first character are collected as linked stream fields.
                    if (name.startsWith("SD") && name.indexOf("SD:F") > 0){
                        startLinks.add(name);
                    }
                }
                if (link.getEndConnector() instanceof MapperConnector) {
                    MappingItemWrapper ownerEnd = ((MapperConnector)link.getEndConnector()).getOwnerItem();
                    String name = ownerEnd.getSerializeName();
                    if (name.startsWith("SD") && name.indexOf("SD:F") > 0){
                        endLinks.add(name);
                    }
                }
            }

            Map<String, Object[][]> tableDataMap = new LinkedHashMap<String,Object[][]>();
            PropertyEditable propertyEditable = getMapperComponent();
            if( propertyEditable instanceof com.pelvonia.asteria.flowbuilder2.component.Component )
            {
                com.pelvonia.asteria.flowbuilder2.component.Component component = (com.pelvonia.asteria.flowbuilder2.component.Component) propertyEditable;
                if(_position == FieldPosition.INPUT){
	                MapperTableModel inModel = mappings.getInputModel();
	                MappingWrapper inRoot = inModel.getTopLevelItemEx("SD");
	                int inputLineCount = inRoot.getChildCount();
	                // A clone of the input stream root supplies the stream list. The fields of
	                // each stream come from the stream definition on the component's input
	                // connector, not from the table.
	                MappingWrapper newRoot = inRoot.cloneForModel();
	                for (int l = 0; l < layerCount; l++) {
	                    Layer layer =_mappings.getLayer( l );
	                    String layerName = oneLayer ? "" : layer.getName();
	                    Map<Integer,Object[][]> lineList = new HashMap<Integer,Object[][]>();
	                    int allCount = 0;
	                    for (int i=0;i<inputLineCount;i++){
	                        MappingWrapper oneStream = (MappingWrapper)newRoot.getChild(i);
	                        String SDName = oneStream.getSerializeName();
	                        MappingWrapper mw = getInputConnectorStreamFields( component,oneStream.getName() );
	                        //field count
	                        int fieldsCount = mw.getChildCount();
                          // fieldList
	                        Object[][] lineTableData = new Object[fieldsCount][4];
	                        for( int f = 0; f < fieldsCount; f++ )
                            {
                                MappingWrapper field = mw.getChildEx(f);
	                            String itemName = SDName + "/" + field.getSerializeName();
	                            lineTableData[f][0] = ((FlowMappings)mappings).isInputHideField(layerName,itemName);
	                            lineTableData[f][1] = toDisplayName(itemName);
	                            lineTableData[f][2] = itemName;
	                            // The linked flag tells the dialog whether the field has a link in
	                            // that layer.
	                            lineTableData[f][3] = String.valueOf(startLinkMap.containsKey(layerName) ? startLinkMap.get(layerName).contains(itemName) : false);
	                        }
	                        lineList.put(Integer.valueOf(i),lineTableData);
	                        allCount += fieldsCount;
	                    }
	                    // tableData
	                    Object[][] tableData = new Object[allCount][4];
	                    int position = 0;
	                    for(Iterator it = lineList.keySet().iterator();it.hasNext();){
	                        Object[][] data = lineList.get(it.next());
	                        System.arraycopy(data, 0, tableData, position, data.length);
	                        position +=data.length;
	                    }
	                    tableDataMap.put(layerName,tableData);
                    }
                }else{
	                MapperTableModel model = _mappings.getOutputModel();
	                MappingWrapper sdRoot = model.getTopLevelItemEx("SD");
	                String SDName = sdRoot.getSerializeName();
                    // Output fields are rebuilt from the stream definition of the component's
                    // default output connector, so the dialog lists every defined field, not only
                    // the ones shown in the table.
                    sdRoot.getChildEx("SD:F");
                    ComponentOutputConnector con =(ComponentOutputConnector)component.getDefaultOutputConnector();
                    FieldDefinition fd =con.getStreamDefinition().getFieldDefinition();
                    
                    MappingWrapper newsdf =new MappingWrapper( UI.MAPPING_FIELD, con.getStreamDefinition() );
                    newsdf.setSerializeId( "SD:F" );
                    newsdf.setIcon( FlowMapperController.ICON_FIELD );
                    FlowMapperUtil.buildMappingHolder( newsdf, fd, false );
                    
                    for (int l = 0; l < layerCount; l++) {
                        Layer layer =_mappings.getLayer( l );
                        String layerName =layer.getName();
                        if(oneLayer) layerName = "";
                        
                        int childCount = newsdf.getChildCount(); 
                        Object[][] tableData = new Object[childCount][4];

                        for (int i=0;i<childCount;i++){

                            MappingWrapper field = newsdf.getChildEx(i);
                            String itemName = SDName + "/" + field.getSerializeName();
                            tableData[i][0] = ((FlowMappings)mappings).isOutputHideField(layerName,itemName);
                            tableData[i][1] = toDisplayName(itemName);
                            tableData[i][2] = itemName;
                            tableData[i][3] = String.valueOf(endLinkMap.containsKey(layerName) ? endLinkMap.get(layerName).contains(itemName) : false);
                        }
                        tableDataMap.put(layerName,tableData);
                    }
                }
            }

            // Dialog
            FieldSelectDialog dialog = new FieldSelectDialog(Application.getInstance().getMainFrame(),
                                                             UI.MENU_MAPPER_FIELD_VISIBLE,
                                                             true
                                                             );
            // The dialog's enabled state follows the current hide-field switch of the mappings.
            if (((FlowMappings)mappings).enableHideField()){
                dialog.setHideEnabled();
            }else{
                dialog.setHideDisabled();
            }

            dialog.setData(tableDataMap, oneLayer ? "" : getCurrentLayer(), oneLayer,_position);

            //show
            UIUtil.showWindowFitOntoScreen(dialog);

            if (dialog.isOK())
            {
                CompoundEdit cEdit = new CompoundEdit();
                for (int l = 0; l < layerCount; l++) {
                    Layer layer =_mappings.getLayer( l );
                    String layerName =layer.getName();
                    if(oneLayer) layerName = "";
                    HideFieldCommand command = null;
                    // hide flag
                    ((FlowMappings)mappings).setHideFieldEnabled( dialog.getHideFlag() );
                    List<String> fieldList = dialog.getSelectedFields(layerName);
                    List<String> oldFieldList = null;
                    // A layer without a selection result from the dialog keeps its hidden set, and
                    // no command is recorded for it.
                    if (null != fieldList)
                    {
                        if(_position == FieldPosition.INPUT)
                        {
                            oldFieldList = ((FlowMappings)mappings).getAllInputHideFields(layerName);
                            ((FlowMappings)mappings).clearInputHideFields(layerName);
                            for(String item : fieldList){
                                ((FlowMappings)mappings).addInputHideField(layerName, item);
                            }
                        }else{
                            oldFieldList = ((FlowMappings)mappings).getAllOutputHideFields(layerName);
                            ((FlowMappings)mappings).clearOutputHideFields(layerName);
                            for(String item : fieldList){
                                ((FlowMappings)mappings).addOutputHideField(layerName, item);
                            }
                        }
    
                        command = new HideFieldCommand(MapperContainer.this, oldFieldList, fieldList
                                                     ,_position,layerName);
                        cEdit.addEdit(command);
                    }
                }
                cEdit.end();
                _panel.fireUndoableEditHappened(cEdit);
            }
            
            // Runs even when the dialog was cancelled, so views and searches always reflect the
            // current hidden sets.
            callSetHideFieldToFlowMappings();
        }
    }

    /**
     * The menu check shows "show all", which is the inverse of hiding being enabled.
     */
    public JCheckBoxMenuItem createMapperStreamFieldShowHideMenu()
    {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(new MapperStreamFieldShowHideAction());
        item.setSelected( !isEnableHideField() );
        return item;
    }

    private class MapperStreamFieldShowHideAction
        extends AbstractAction
    {
        public MapperStreamFieldShowHideAction()
        {
            putValue(Action.NAME, UI.MENU_MAPPER_FIELD_SHOW_ALL);
        }

        /**
         * Flips the hide-field switch of flow mappings and refreshes the views. Other mappings are
         * left as they are, and the action does nothing for them.
         */
        public void actionPerformed(ActionEvent e)
        {
            Mappings mappings = getMappings();
            if (mappings instanceof FlowMappings)
            {
                boolean enableHideField = ((FlowMappings)mappings).enableHideField();
    
                ((FlowMappings)mappings).setHideFieldEnabled( !enableHideField );

                callSetHideFieldToFlowMappings();
            }
        }
    }

    /**
     * Shortens a serialized field path for display. A path "SD/SD:F/x" becomes "x". Any other
     * prefix longer than 7 characters loses its first 6, for example "abcdefgh/SD:F/x" becomes
     * "gh/x". Anything else is returned unchanged.
     */
    private String toDisplayName(String name){
        String[] names = name.split("/SD:F/");
        if (names.length == 2) {
            if (names[0].equals("SD")) {
                return names[1];
            } else {
                if (names[0].length()>7){
                    return names[0].substring(6) + "/" + names[1];
                }
            }
        }
        return name;
    }

    /**
     * @param component
     * @param name
     * @return the fields of the stream linked to the input connector under the given name, or null
     */
    private MappingWrapper getInputConnectorStreamFields( com.pelvonia.asteria.flowbuilder2.component.Component component ,String name) {

        // Looks for the link into the component's input connector whose toString equals the name
        // and builds a field tree from the stream definition at its start. Each such start
        // connector is treated as a ComponentOutputConnector.
        Connector componentIcon = component.getDefaultInputConnector();
        List list =new ArrayList( componentIcon.getLinkCount() );
        for ( int i=0; i<componentIcon.getLinkCount(); i++ )
        {
        	ComponentOutputConnector coc = (ComponentOutputConnector)componentIcon.getLink(i).getStartConnector();
            if ( componentIcon.getLink(i).toString().equals(name) )
            {
               FieldDefinition fd =coc.getStreamDefinition().getFieldDefinition();
               MappingWrapper ret =new MappingWrapper( UI.MAPPING_FIELD, coc.getStreamDefinition() );
               ret.setSerializeId( "SD:F" );
               ret.setIcon( FlowMapperController.ICON_FIELD );
               FlowMapperUtil.buildMappingHolder( ret, fd, true );
               return ret;
            }
        }

        return null;
    }

    public Action createMapperSimulateAction()
    {
    	return new MapperSimulateAction();
    }

    /**
     * Starts a mapping simulation for the current layer in the simulate result pane.
     */
    private class MapperSimulateAction
    	extends AbstractAction
    {
        /**
         * Set only by the output popup menu. The simulation is then limited to the selected output
         * rows that are leaves and are serialized.
         */
        private boolean checkSelectedRow =false;

        public MapperSimulateAction() {
            this(false);
        }

        public MapperSimulateAction( boolean checkSelected )
        {
            checkSelectedRow =checkSelected;

            int n = KeyEvent.VK_M;
            String nm = UI.MENU_MAPPER_SIMULATE + "(" + (char)n + ")";
            putValue(Action.NAME, nm);
            putValue(Action.MNEMONIC_KEY, new Integer(n));
        }

        public void actionPerformed( ActionEvent e )
        {
            Mappings mps =getMappings();

            // Without the selection filter an empty list is handed to the context.
            List<String> filterItems =Collections.EMPTY_LIST;

            if ( checkSelectedRow )
            {
                filterItems =new ArrayList<String>();
                int len =_outputTable.getRowCount();
                for ( int rr=0; rr<len; rr++ )
                {
                    if ( _outputTable.isRowSelected(rr) )
                    {
                        MappingWrapper itm =(MappingWrapper)_outputTable.getValueAt( rr, 0 );
                        if ( !itm.isIgnoreSerialize() && !itm.hasChildren() )
                        {
                          filterItems.add( itm.getSerializeName() );
                        }
                    }
                }
            }

            MappingSimulateContext context =new MappingSimulateContext( mps, getCurrentLayer() );
            context.setItemFilter( filterItems );

            DesignerApp app =(DesignerApp)Application.getInstance();
            MappingSimulateResultPane pane =app.getMappingSimulateResultPane();
            // When the application has no result pane, the context is built but not shown.
            if ( pane!=null ) pane.setContext( context );
        }
    }

    public Action createChangeLayerNameAction()
    {
    	return new ChangeLayerNameAction();
    }

    private class ChangeLayerNameAction
    	extends AbstractAction
    {
    	public ChangeLayerNameAction()
    	{
            int n = KeyEvent.VK_C;
            String nm = UI.CHANGE_LAYER + "(" + (char)n + ")";
            putValue(Action.NAME, nm);
            putValue(Action.MNEMONIC_KEY, new Integer(n));
    		setEnabled( isEditable() );
    	}

        public void actionPerformed(ActionEvent e)
        {
           doAction();
        }

        /**
         * Returns true only when the dialog was confirmed and produced a different Layer. If the
         * condition was added or removed, the layer is also moved to the right group. The new
         * position is the count of unconditioned layers, minus one when the layer itself is now
         * unconditioned, since it is included in that count. For example, with 3 plain and 2
         * conditioned layers, giving tab 1 a condition moves it to 2. Turning tab 4 plain moves it
         * to 3.
         */
        public boolean doAction()
        {
        	String name =_tab.getTitleAt( _tab.getSelectedIndex() );
        	Layer l =_mappings.getLayer( name );

            LayerDialog dlg =new LayerDialog(
            	_tab, UI.CHANGE_LAYER, l,getMapperComponent() );
            try
            {
                dlg.setConditionEnabled( _mappings.isLayerConditionEnabled() );
                dlg.setEditable( isEditable() );

                UIUtil.showWindowFitOntoScreen( dlg );
                if ( !dlg.isOK() ) return false;

                Layer l2 =dlg.getLayer();
                if ( l2.equals(l) ) return false;

                boolean bCond1 =l.getCondition()!=null;
                boolean bCond2 =l2.getCondition()!=null;

                // The rename or condition change is applied before the group count is read, so
                // getLayerCount(false) already sees the new condition.
                changeLayer( l, l2 );
                UndoableEdit undo =new LayerCommand.Change( MapperContainer.this, l, l2 );
                if ( bCond1!=bCond2 )
                {
                	int prev =indexOfLayer( l2.getName() );
                	int next =getLayerCount(false);

                	if ( !bCond2 ) next--;
					if ( prev!=next )
					{
					   CompoundEdit ce =new CompoundEdit();
                       ce.addEdit( undo );

            		   removeLayer( l2, false );
                       ce.addEdit( new LayerCommand.Remove( MapperContainer.this, l2, prev ) );

                       insertLayer( l2, next );
                       ce.addEdit( new LayerCommand.Add( MapperContainer.this, l2, next ) );

                       ce.end();
					   undo =ce;
					   doLayerChanged();
					}
                }

                _panel.fireUndoableEditHappened( undo );
                return true;
            }finally
            {
                dlg.dispose();
            }
        }
    }

    public Action createListLayerAction()
    {
    	return new ListLayerAction();
    }

    private class ListLayerAction
    	extends AbstractAction
    {
    	public ListLayerAction()
    	{
            putValue(Action.NAME, UI.LIST_LAYER );
    	}

        public void actionPerformed(ActionEvent e)
        {
        	 doAction();
        }

        public void doAction()
        {
           ListLayerDialog dlg =new ListLayerDialog( MapperContainer.this );
           UIUtil.showWindowFitOntoScreen(dlg);
           dlg.dispose();
        }
    }

    /**
     * One entry per layer. The current layer's entry is disabled, and the first nine entries get
     * the mnemonics 1 to 9. The menu is enabled only with several layers, a non-empty selection,
     * and the panel showing a single layer.
     */
    public JMenu createSendToLayerMenu()
    {
    	String current =_tab.getTitleAt( _tab.getSelectedIndex() );
    	JMenu menu =new JMenu( UI.SEND_TO_LAYER + "(S)");
        menu.setMnemonic( KeyEvent.VK_S );

    	if ( _tab.getTabCount() > 1 )
    	{
    	  for ( int i=0; i<_tab.getTabCount(); i++ )
    	  {
    	  	  String name =_tab.getTitleAt( i );
    	  	  Action a =new SendToLayerAction( name );
              a.setEnabled( !current.equals(name) );

    	  	  if ( i < 9 )
    	  	  {
    	       	  int n = KeyEvent.VK_1 + i;
    	       	  name =name + "(" + (char)n + ")";
                  a.putValue(Action.MNEMONIC_KEY, new Integer(n));
    	  	  }

              a.putValue(Action.NAME, name);
    	  	  menu.add( a );
    	  }
    	}

        menu.setEnabled( _tab.getTabCount() >1  &&
                         _panel.getSelection().size() > 0 &&
                         _panel.getLayer()!=null
        );
    	return menu;
    }

    /**
     * Moves the selection by way of sendToLayer and records the source layer name, target layer
     * name and moved elements as one undoable command.
     */
    private class SendToLayerAction
    		extends AbstractAction
    {
    	private String _name;

    	public SendToLayerAction( String name )
    	{
    		_name =name;
    		setEnabled( isEditable() );
    	}

        public void actionPerformed(ActionEvent e)
        {
          String s =_tab.getTitleAt( _tab.getSelectedIndex() );
          List list =sendToLayer( _name );

          _panel.fireUndoableEditHappened(
          	new LayerCommand.SendTo(MapperContainer.this,s, _name,list));
        }
    }

    public JCheckBoxMenuItem createShowAllLayerMenu()
    {
        JCheckBoxMenuItem menu =new JCheckBoxMenuItem( new ShowAllLayerAction() );
        menu.setSelected( _panel.getLayer()==null );
        menu.setEnabled( _tab.getTabCount() >1  );
    	return menu;
    }

    /**
     * Toggles the panel between showing every layer, with a null layer, and showing only the
     * selected tab's layer.
     */
    private class ShowAllLayerAction
    		extends AbstractAction
    {
    	private String _name;

    	public ShowAllLayerAction()
    	{
            int n = KeyEvent.VK_A;
            String nm = UI.SHOW_ALL_LAYER + "(" + (char)n + ")";
            putValue(Action.NAME, nm);
            putValue(Action.MNEMONIC_KEY, new Integer(n));
    	}

        public void actionPerformed(ActionEvent e)
        {
          String s=_panel.getLayer()==null ?
   			  _tab.getTitleAt( _tab.getSelectedIndex() ) :
   			  null;

          _panel.setLayer( s );
          _panel.repaint();
        }
    }

    public JCheckBoxMenuItem createSelectionBoldMenu()
    {
        JCheckBoxMenuItem menu =new JCheckBoxMenuItem( new SelectionBoldAction() );
        menu.setSelected( isSelectionBold() );
    	return menu;
    }

    private class SelectionBoldAction
    		extends AbstractAction
    {
    	public SelectionBoldAction()
    	{
            int n = KeyEvent.VK_B;
            String nm = UI.SELECTION_BOLD + "(" + (char)n + ")";
            putValue(Action.NAME, nm);
            putValue(Action.MNEMONIC_KEY, new Integer(n));
    	}

        public void actionPerformed(ActionEvent e)
        {
           setSelectionBold( !isSelectionBold() );
        }
    }

    /**
     * Lists the four modes. The current mode appears as a checked, disabled item and the other
     * modes as plain items.
     */
    public static JMenu createChangeSelectionLinkModeMenu()
	{
    	JMenu menu =new JMenu(UI.MAPPER_MATCHING_METHOD);

    	menu.add( createLinkModeMenu( UI.MAPPER_MATCHING_SEQUENCE, SELECTION_LINK_SEQUENCE ));
    	menu.add( createLinkModeMenu( UI.MAPPER_MATCHING_SPACE,    SELECTION_LINK_SPACE   ));
    	menu.add( createLinkModeMenu( UI.MAPPER_MATCHING_NAME,     SELECTION_LINK_NAME    ));
    	menu.add( createLinkModeMenu( UI.MAPPER_MATCHING_SELECTED, SELECTION_LINK_SELECTED ));

        return menu;
	}

    private static JMenuItem createLinkModeMenu( String caption, int mode )
    {
    	Action a =new ChangeSelectionLinkModeAction( caption, mode );

    	if ( mode==LINK_MODE )
    	{
    	   JCheckBoxMenuItem item =new JCheckBoxMenuItem( a );
    	   item.setSelected( true );
    	   return item;
    	}
    	return new JMenuItem( a );
    }

    /**
     * Sets the static mode, which affects every mapper from then on.
     */
    private static class ChangeSelectionLinkModeAction
    		extends AbstractAction
    {
    	private int _mode;

    	public ChangeSelectionLinkModeAction( String caption, int mode )
    	{
           putValue( Action.NAME, caption );
           _mode =mode;
           setEnabled( mode !=LINK_MODE );
    	}

        public void actionPerformed(ActionEvent e)
        {
           LINK_MODE =_mode;
        }
    }

	/**
	 * Uses the component's own width or, while it is still 0, the first ancestor with a positive
	 * width. It returns 0 when no ancestor has one yet.
	 */
	private int getFrameWidth()
	{
		int fw =getWidth();

		if ( fw==0 )
		{
			for ( Component c =getParent(); c!=null; c =c.getParent() )
        	{
				fw =c.getWidth();
                if ( fw > 0 ) return fw;
	        }
		}

		return fw;
	}

	/**
	 * Sets the input and output widths from the frame info; a missing width
	 * defaults to the table image width, at most 30% of the frame width.
	 */
	public void applyFrameInfo( FrameInfo fi )
	{
		int iw =0;
		int ow =0;
		int fw =getFrameWidth();

		if ( fi!=null )
		{
		  iw =fi.getInputWidth();
		  ow =fi.getOutputWidth();
		}

		if (iw==0)
		{
			// For example, a 1000 wide frame and an input table 250 wide give min(300, 260) = 260.
			iw =Math.min( (int)(fw *0.3), _inputTable.getImageWidth()+10 );
		}

		if (ow==0)
		{
			ow =Math.min( (int)(fw *0.3), _outputTable.getImageWidth()+10 );
		}

		setInputWidth( iw );
		setInitialOutputWidth( ow );
	}

	public Icon getIcon()
	{
		return IconConstants.FUNCTION16;
	}

	public int getImageLabelHeight()
	{
		return _tab.getTabCount() > 1 ? 18 : 0;
	}

	public String getShortTitle()
	{
		return _mappings.getName();
	}

	public int getImageCount()
	{
		return _tab.getTabCount();
	}

	/**
	 * Paints one layer as an image: an optional title row, then the input table, the panel and the
	 * output table side by side, separated by one-pixel lines. The panel's layer is switched for
	 * the drawing and restored afterwards. The cleared selections and the expanded mapped items
	 * stay as they are left. Indices outside the tab range give null.
	 */
	public BufferedImage createImage( Rectangle minRect, int idx )
	{
		if ( idx >=0 && idx < getImageCount() )
		{
          String nowLayerName =_panel.getLayer();
		  Layer newLayer =getLayer(idx);
		  _panel.setLayer( newLayer.getName() );
		  _panel.getSelection().clear();
		  _inputTable.clearSelection();
		  _outputTable.clearSelection();
		  _inputTable.expandMappedItem();
		  _outputTable.expandMappedItem();

      	  Dimension d =_panel.preferredLayoutSize();

          int  inHeight   =_inputTable.getTableHeight( this );
          int  outHeight  =_outputTable.getTableHeight( this );
          // Each table contributes its image width plus one pixel for its separator line next to
          // the panel.
          int  imgWidth   =_inputTable.getImageWidth()+1+
          				 d.width+_outputTable.getImageWidth()+1;
		  int  imgHeight =Math.max( d.height, Math.max( inHeight, outHeight )
          );

		  Rectangle r =new Rectangle( 0, 0, imgWidth, imgHeight );
		  // The image grows to include minRect when one is given.
		  if ( minRect!=null ) r.add(minRect);

		  JLabel label =new JLabel();
		  label.setBorder( new EmptyBorder(2,2,2,2) );

		  boolean bMulti =_tab.getTabCount() > 1;
		  int height =imgHeight;
		  int width =imgWidth;

		  // A title row with the layer name appears only when there are several layers, matching
		  // getImageLabelHeight.
		  if ( bMulti )
		  {
		     label.setText( _tab.getTitleAt( idx ) );
		     label.setSize( label.getPreferredSize() );
		     height +=label.getHeight() + 1;
		  }

		  BufferedImage image =new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
		  Graphics g =image.createGraphics();
		  g.setColor( Color.white);
		  g.fillRect( 0, 0, width, height );
		  g.setColor( Color.black );

		  int  y =0;
		  if ( bMulti )
		  {
		  	  label.paint( g );
		  	  y +=label.getHeight();
		  	  g.drawLine( 0, y, width, y );
		  	  y++;
		  }

		  // The x position advances by each painted part, so the separators and the output table
		  // follow the real widths.
		  width =_inputTable.paintImage( g, 0, y );
		  g.drawLine( width, y, width, height );
		  _panel.paintImage( g.create( width+1, y, d.width, height ), _tab.getTitleAt( idx ),
						     new Rectangle( 0, y, d.width, height )
		               );
		  width  +=(d.width+1);
		  g.drawLine( width, y, width, height );

		  width +=1;
		  width +=_outputTable.paintImage( g, width, y );

		  _panel.setLayer( nowLayerName );
		  return image;
		}
		return null;
	}

    public BufferedImage createImageWithBackgroundColor( Rectangle minRect, int idx )
    {
        return createImage( minRect, idx );
    }

 	/**
 	 * Tabs of conditioned layers use CONDITION_COLOR, and all others use the tab pane background.
 	 */
 	public Color getBackgroundAt(int tabIndex)
	{
		Layer l =_mappings.getLayer(_tab.getTitleAt(tabIndex));
		if ( l!=null )
		{
			if ( l.getCondition()!=null ) return CONDITION_COLOR;
		}
		return _tab.getBackground();
	}

	public Color getForegroudAt( int tabIndex)
	{
		return Color.black;
	}

	public float getGradientRatio(int tabIndex)
	{
		return 0.5f;
	}

    /**
     * Editing a tab title opens the change-layer dialog instead of inline editing, and only when
     * layers are enabled.
     */
    private class MyTabbedPaneUI
            extends Office2003JideTabbedPaneUI
    {
    	public boolean editTabAt( int idx )
    	{
		   if ( _layerEnable )
		   {
           	   ChangeLayerNameAction a =new ChangeLayerNameAction();
           	   return a.doAction();
		   }
		   return false;
    	}

    	/**
    	 * Exposes the inner tab panel so init can attach the drag recognizer and the drop target
    	 * to it.
    	 */
    	public BasicJideTabbedPaneUI.ScrollableTabPanel getScrollableTabPanel()
    	{
    		return _tabScroller.tabPanel;
    	}
    }

    /**
     * Layer tabs sit at the bottom, with a trailing button panel. Each button builds a fresh
     * action at click time, so the action uses the selection of that moment.
     */
    private class DnDTabbedPane
    		extends JideTabbedPane
    {
    	public DnDTabbedPane()
    	{
    		super(BOTTOM);
    	    setTabTrailingComponent( new TabButtonPanel() );
    	    getAddButton().addActionListener(
    	  	    new ActionListener()
    		    {
    		      public void actionPerformed(ActionEvent e)
    		      {
    		    	  new AddLayerAction(
    		    			  DnDTabbedPane.this.getSelectedIndex()).actionPerformed(e);
    		      }
    	  	    }
    	    );

        	getEditButton().addActionListener(
        	    new ActionListener()
        	    {
        	      public void actionPerformed(ActionEvent e)
        	      {
        	        new MapperContainer.ChangeLayerNameAction().doAction();
        	      }
        	    }
        	);

        	getListButton().addActionListener(
        	    new ActionListener()
        	    {
        	      public void actionPerformed(ActionEvent e)
        	      {
        	    	  new MapperContainer.ListLayerAction().doAction();
        	      }
        	    }
        	);

        	getDelButton().addActionListener(
        	    new ActionListener()
        	    {
        	      public void actionPerformed(ActionEvent e)
        	      {
        	    	  new RemoveLayerAction().actionPerformed(e);
        	      }
        	    }
        	);

        	getSimulateButton().addActionListener(
            	    new ActionListener()
            	    {
            	      public void actionPerformed(ActionEvent e)
            	      {
	            	    new MapperSimulateAction().actionPerformed(e);
            	      }
            	    }
            	);
    	}

        /**
         * Covers the full width, from the top down to the bottom of the last tab. At least one tab
         * must exist.
         */
        private Rectangle getTabAreaBound()
        {
        	Rectangle lastTab =getUI().getTabBounds(
        		this, getTabCount()-1
          	);

        	return new Rectangle( 0, 0, getWidth(), lastTab.y+lastTab.height );
        }


        /**
         * Draws the drop marker on top of the tabs while a tab drag is running.
         */
        public void paintChildren( Graphics g )
        {
        	super.paintChildren( g );
            if ( _dragTabIndex >= 0 )
            {
            	Graphics2D g2 =(Graphics2D)g;
            	g2.setPaint( LAYER_DRAG_COLOR );
            	g2.fill( _lineRect );
            }
        }

        public JButton getAddButton()
        {
        	TabButtonPanel panel =(TabButtonPanel)getTabTrailingComponent();
        	return panel.getAddButton();
        }

        public JButton getEditButton()
        {
        	TabButtonPanel panel =(TabButtonPanel)getTabTrailingComponent();
        	return panel.getEditButton();
        }

        public JButton getListButton()
        {
        	TabButtonPanel panel =(TabButtonPanel)getTabTrailingComponent();
        	return panel.getListButton();
        }

        public JButton getDelButton()
        {
        	TabButtonPanel panel =(TabButtonPanel)getTabTrailingComponent();
        	return panel.getDelButton();
        }

        public JButton getSimulateButton()
        {
            TabButtonPanel panel =(TabButtonPanel)getTabTrailingComponent();
            return panel.getSimulateButton();
        }
        
        public void addOptionComponent(Component c)
        {
            TabButtonPanel panel =(TabButtonPanel)getTabTrailingComponent();
            panel.add(c);
            panel.setSize( panel.getPreferredSize() );
        }
    }

    /**
     * The buttons appear in the order add, delete, edit, list, simulate. Option components from
     * the mappings are appended after them.
     */
    private static class TabButtonPanel
            extends JPanel
            implements UIResource
    {
        private JButton _btnAdd;
        private JButton _btnDel;
        private JButton _btnEdit;
        private JButton _btnList;
        private JButton _btnSimulate;

        public TabButtonPanel() 
        {
            BoxLayout layout = new BoxLayout(this, BoxLayout.X_AXIS);
            setLayout(layout);
            Insets margin = new Insets(0, 0, 0, 0);

            _btnAdd = new JButton(IconConstants.getImageIcon("layer_add.png"));
            _btnAdd.setMargin(margin);
            _btnAdd.setToolTipText(UI.ADD_LAYER);

            _btnDel = new JButton(IconConstants.getImageIcon("layer_delete.png"));
            _btnDel.setMargin(margin);
            _btnDel.setToolTipText(UI.REMOVE_LAYER);

            _btnEdit = new JButton(IconConstants.getImageIcon("edit16.png"));
            _btnEdit.setMargin(margin);
            _btnEdit.setToolTipText(UI.CHANGE_LAYER);

            _btnList = new JButton(IconConstants.getImageIcon("layer_list.png"));
            _btnList.setMargin(margin);
            _btnList.setToolTipText(UI.LIST_LAYER);

            _btnSimulate = new JButton(IconConstants.getImageIcon("mapper_debug.png"));
            _btnSimulate.setMargin(margin);
            _btnSimulate.setToolTipText(UI.LABEL_MAPPING_SIMULATE);

            add(_btnAdd);
            add(_btnDel);
            add(_btnEdit);
            add(_btnList);
            add(_btnSimulate);
        }

        public JButton getAddButton() 
        {
            return _btnAdd;
        }

        public JButton getDelButton() 
        {
            return _btnDel;
        }

        public JButton getEditButton() 
        {
            return _btnEdit;
        }

        public JButton getListButton() 
        {
            return _btnList;
        }

        public JButton getSimulateButton() 
        {
            return _btnSimulate;
        }
        
    }

    /**
     * Accepts only drags of this mapper's tab flavor while a tab drag is running. It draws the
     * marker where the tab would land and moves the layer on drop.
     */
    private class CDropTargetListener
	       implements DropTargetListener
	{
		 public void dragEnter(DropTargetDragEvent e)
		 {
                if ( isDragAcceptable(e) )
		          e.acceptDrag( e.getDropAction() );
                else
		          e.rejectDrag();
		 }

		 public void dragExit(DropTargetEvent e)
		 {
		 }

		 public void dropActionChanged(DropTargetDragEvent e)
		 {
		 }

		 public void dragOver(DropTargetDragEvent e)
		 {
			if ( !isDragAcceptable(e) ) return;

			Point tabPt =e.getLocation();
			tabPt =SwingUtilities.convertPoint(
		        e.getDropTargetContext().getComponent(), tabPt, _tab
			);

			int idx =getTargetTabIndex( tabPt );
               boolean bAccept =isTabDropAcceptable(_dragTabIndex, idx );

			if (       bAccept
				    && idx >= 0
			        && _dragTabIndex!=idx
				    && idx-_dragTabIndex != 1
			)
			{
				// Slot 0 draws the marker at the left edge of the first tab. The slot after the
				// last tab draws it at the last tab's right edge, and any other slot at the right
				// edge of the tab before it.
				if ( idx == 0 )
				{
			  	   Rectangle rect =_tab.getBoundsAt( 0 );
			  	   _lineRect.setRect( -1, rect.y, LAYER_DRAG_LINEWIDTH, rect.height );
				}else if ( idx == _tab.getTabCount() )
	 		    {
	 			  Rectangle rect =_tab.getBoundsAt( _tab.getTabCount()-1 );
	 			  _lineRect.setRect( rect.x+rect.width-1, rect.y, LAYER_DRAG_LINEWIDTH, rect.height );
				}else
	 		    {
	 				Rectangle rect =_tab.getBoundsAt( idx-1 );
	 				_lineRect.setRect( rect.x+rect.width-1, rect.y, LAYER_DRAG_LINEWIDTH, rect.height );
				}
			}else
		    {
				_lineRect.setRect( 0, 0, 0, 0 );
		    }

		    _tab.repaint();
		 }

		 public void drop(DropTargetDropEvent e)
		 {
			Point tabPt =e.getLocation();
			tabPt =SwingUtilities.convertPoint(
		        e.getDropTargetContext().getComponent(), tabPt, _tab
			);

			int idx =getTargetTabIndex( tabPt );

			// A refused drop changes nothing. An accepted one moves the layer through convertTab
			// as one undoable edit.
			if (    !isDropAcceptable(e) ||
			 	    !isTabDropAcceptable(_dragTabIndex, idx )
			)
			{
				e.dropComplete( false );
			}else
			{
            	convertTab( _dragTabIndex, idx );
				e.dropComplete( true );
			}

			repaint();
		 }

		 public boolean isDragAcceptable(DropTargetDragEvent e)
		 {
            Transferable t =e.getTransferable();
            if ( t==null ) return false;

		    DataFlavor [] f =e.getCurrentDataFlavors();
            if ( !t.isDataFlavorSupported(f[0]) || _dragTabIndex < 0 ) return false;

            return true;
		 }

		 public boolean isDropAcceptable(DropTargetDropEvent e)
		 {
            Transferable t =e.getTransferable();
            if ( t==null ) return false;

		    DataFlavor [] f =t.getTransferDataFlavors();
            if (     !t.isDataFlavorSupported(f[0])
            	 ||  _dragTabIndex < 0
            ) return false;

            return true;
		 }
	}

    /**
     * Finds the slot the point falls in. Each tab is shifted left by half its width, so the right
     * half of tab i-1 and the left half of tab i both give i. The right half of the last tab gives
     * the tab count, meaning append, and anything else gives -1. For example, with tabs at x 0-99
     * and 100-199, x 120 gives 1 and x 150 gives 2.
     */
    private int getTargetTabIndex( Point tabPt )
    {
        for ( int i=0; i<_tab.getTabCount(); i++ )
        {
        	Rectangle r =_tab.getBoundsAt(i);
        	r.setRect( r.x-r.width/2, 	r.y, r.width, r.height );
        	if ( r.contains(tabPt) ) return i;
        }

        Rectangle r =_tab.getBoundsAt(_tab.getTabCount() - 1);
        r.setRect( r.x+r.width/2, 	r.y, r.width, r.height );
        return r.contains(tabPt) ? _tab.getTabCount() : -1;
    }

    /**
     * Unconditioned layers may drop only into slots 0 through the plain count, and conditioned
     * ones only from the plain count to the total. For example, with 3 plain and 2 conditioned
     * layers, plain slots are 0 to 3 and conditioned slots 3 to 5.
     */
    private boolean isTabDropAcceptable( int cur, int next )
    {
        boolean bCond =getLayer(cur).getCondition()!=null;
        int spos, epos;

        if ( bCond )
        {
        	spos =getLayerCount(false);
        	epos =getLayerCount();
        }else
        {
        	spos =0;
        	epos =getLayerCount(false);
        }

    	return next >= spos && next <= epos;
    }

    /**
     * The slot refers to positions before removal. Moving right shifts the target down by one once
     * the layer is taken out; for example, prev 1 and slot 4 insert at 3. Removal and insert are
     * recorded as one compound edit, and doLayerChanged runs once at the end.
     */
    private void convertTab( int prev, int next )
    {
       if ( next < 0 || prev==next ) return ;
       if ( prev < next ) next--;

       CompoundEdit ce =new CompoundEdit();

       Layer lPrev =getLayer( prev );
       removeLayer( lPrev, false );
       ce.addEdit( new LayerCommand.Remove(this, lPrev, prev) );

       insertLayer( lPrev, next );
       ce.addEdit( new LayerCommand.Add( this, lPrev, next ) );

       ce.end();

       _panel.fireUndoableEditHappened( ce );
       doLayerChanged();
    }

    /**
     * Keeps the delete button in step with the layer count after undo or redo.
     */
    void checkUndoableEditEvent( UndoableEditEvent e )
    {
    	_tab.getDelButton().setEnabled( getLayerCount()>1 );
    }

    /**
     * Replaces the previous synchronizer's registrations. It listens to both tables' size changes
     * and to tab changes, and null removes it completely.
     */
    public void setSynchronizer( MapperContainerSynchronizer s )
    {
    	if ( _synchronizer!=null )
    	{
    	  _inputTable.removeComponentListener(  _synchronizer );
    	  _outputTable.removeComponentListener( _synchronizer );
    	  _tab.removeChangeListener( _synchronizer );
    	}

    	_synchronizer =s;

    	if ( _synchronizer!=null )
    	{
    	  _inputTable.addComponentListener(  _synchronizer );
    	  _outputTable.addComponentListener( _synchronizer );
    	  _tab.addChangeListener( _synchronizer );
    	}
    }

    public MapperContainerSynchronizer getSynchronizer()
    {
    	return _synchronizer;
    }

    /**
     * Search state of one table that skips hidden rows when counting positions on screen.
     */
    private class SearchStockWithHideFields extends SearchStock {

        public SearchStockWithHideFields(MapperTable table) {
            super(table);
        }

        /**
         * Registers the search hits, counting only the rows that are not hidden.
         */
        public void setSearchText(String text) {
            // The base class stores the text first. The hits registered below pair each item's
            // model row with its on-screen row.
            super.setSearchText(text);

            if (!StringUtil.isEmpty(text)) {
                MapperTableModel model = (MapperTableModel)_table.getModel();

                Object obj = null;

                int displayRow = 0;

                for (int i = 0, rowCount = model.getRowCount(); i < rowCount; i++) {
                    obj = model.getValueAt(i, 0);
                    // With hiding enabled, hidden items are neither matched nor counted. Without
                    // it, every item counts.
                    if (obj instanceof MappingItemWrapper
                            && (MapperContainer.this.isEnableHideField()
                                && !MapperContainer.this.isHideField(model, obj)
                                || !MapperContainer.this.isEnableHideField()
                               )) {
                        MappingItemWrapper item = (MappingItemWrapper)obj;
                        try {
                            if (checkSearchMatch(text, item)) {
                                addSearchItem(item.getRowIndex(), displayRow);
                            }
                        } catch (PatternSyntaxException e) {
                            // an invalid pattern counts as no match
                        }
                        // displayRow counts only the items that pass the filter, so it tracks the
                        // row position as drawn.
                        displayRow++;
                    }
                }
            }
        }
    }

}
