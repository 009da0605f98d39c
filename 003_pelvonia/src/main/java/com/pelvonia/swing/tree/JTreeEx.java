/*
 * Extends JTree so that the node objects themselves handle user input. Mouse, key, expansion,
 * drag-and-drop and tooltip events go to the node under the pointer or to the selected node when
 * it implements the matching interface, then to listeners registered for that node's exact class.
 * The constructor registers the tree as listener of its own events, while drag and drop are wired
 * only by setDragAction and setAcceptDrop. Popup menus come from a class-keyed provider map with a
 * default entry, and autoscroll moves the enclosing viewport when a drag nears its visible edge.
 */
package com.pelvonia.swing.tree;

import com.pelvonia.swing.menu.PopupMenuProvider;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.EventListener;
import java.util.HashMap;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * @desc
 *		-PopupMenuProvider를 설정해주면 팝업 트리거 마우스 버튼 클릭시
 *		팝업메뉴가 보여진다.
 *		-노드의 마우스/키/확장 이벤트를 노드 객체와 등록된 listener로 전달한다.
 */
public class JTreeEx extends JTree
	implements TreeWillExpandListener,TreeExpansionListener,DropTargetListener,DragGestureListener,KeyListener,MouseListener,Autoscroll {
	
	public final static DataFlavor MARK_FLAVOR = new DataFlavor("application/x-asteria-tree","JTree Flavor mark");

	/**
	 * Width in pixels of the band inside each visible edge where a drag triggers autoscroll; also
	 * the fallback inset when there is no viewport.
	 */
	private static final int SIZE = 10;
	
	/**
	 * Lookup uses the node's exact runtime class, so a provider registered for a superclass or
	 * interface is not found; the default provider sits in the same map under the tree's own
	 * runtime class.
	 */
	private HashMap _menuMap = new HashMap(); // class => PopupMenuProvider
	/**
	 * Also matched by exact class; each list is created on first registration and holds listeners
	 * of several types.
	 */
	private HashMap _listenerMap = new HashMap(); // class => EventListenerList
	
	/**
	 * Each of these two flags lets its setup run once; a second call throws IllegalStateException
	 * instead of installing a second recognizer or DropTarget.
	 */
	private boolean _bUseDrag = false;
	private boolean _bAcceptDrop = false;
	private boolean _bRightClickSelect = false;
	
	// 더블클릭 시에도 첫 클릭 위치의 path로 이벤트를 전달하기 위해 보관한다.
	private TreePath _mouseEventTargetPath = null;
	
	/**
	 * Single selection mode also makes the right-click addSelectionPath replace the current
	 * selection. The tree must be registered with the shared ToolTipManager for the overridden
	 * getToolTipText(MouseEvent) to be consulted.
	 */
	public JTreeEx(TreeModel model) {
		super(model);
		
		getSelectionModel().setSelectionMode(
			TreeSelectionModel.SINGLE_TREE_SELECTION
		);
		setRootVisible(false);
		
		setCellRenderer(new NodeIconRenderer());
		
		addTreeWillExpandListener(this);
		addTreeExpansionListener(this);
		addMouseListener(this);
		addKeyListener(this);
		
		// tooltip
		ToolTipManager.sharedInstance().registerComponent(this);
	}
	/**
	 * @desc
	 *		clazz가 가진 object에 대해 popup메뉴를 출력하게 설정한다.
	 */
	public void addMenuProvider(Class clazz,PopupMenuProvider provider) {
		_menuMap.put(clazz,provider);
	}
	/**
	 * @desc
	 *		겍체 클래스에 등록된 popup메뉴 출력자를 가져온다.
	 */
	public PopupMenuProvider getMenuProvider(Class clazz) {
		return (PopupMenuProvider)_menuMap.get(clazz);
	}
	
	/**
	 * @desc
	 * 		Default메뉴를 설정한다.
	 */
	public void addDefaultMenuProvider(PopupMenuProvider provider) {
		_menuMap.put(getClass(),provider);
	}
	
	/**
	 * @desc
	 * 		Default메뉴를 가져온다.
	 */
	public PopupMenuProvider getDefaultMenuProvider() {
		return getMenuProvider(getClass());
	}
	
	/**
	 * @desc
	 * 		지정된 action으로 Drag가 동작하도록 설정한다.
	 * 		한 번만 설정할 수 있다.
	 */
	public void setDragAction(int action) {
		if(_bUseDrag) {
			throw new IllegalStateException();
		}
		DragSource ds = DragSource.getDefaultDragSource();
		// The recognizer calls back dragGestureRecognized on this tree, which hands the gesture to
		// the node at the drag origin.
		ds.createDefaultDragGestureRecognizer(this,action,this);
		_bUseDrag = true;
	}
	/**
	 * @desc
	 * 		setDragAction으로 Drag Action을 설정한 경우 true
	 */
	public boolean isUseDrag() {
		return _bUseDrag;
	}
	
	
	/**
	 * @desc
	 * 		drop이 동작하도록 설정되었으면 Dropable을
	 * 		구현한 노드가 drop을 받아들인다.
	 */
	public void setAcceptDrop() {
		if(_bAcceptDrop) {
			throw new IllegalStateException();
		}
		// The DropTarget sends its callbacks to this tree's DropTargetListener methods, which pass
		// them on to Dropable nodes.
		new DropTarget(this,this);
		_bAcceptDrop = true;
	}
	/**
	 * @desc
	 * 		setAcceptDrop()으로 drop을 설정한 경우 true
	 */
	public boolean isAcceptDrop() {
		return _bAcceptDrop;
	}
	
	
	/**
	 * EventListenerList does not check for duplicates, so adding the same listener twice makes it
	 * fire twice.
	 */
	private void addNodeListener(Class node,Class clazz,EventListener l) {
		EventListenerList el = (EventListenerList)_listenerMap.get(node);
		
		if(el==null) {
			el = new EventListenerList();
			_listenerMap.put(node,el);
		}
		el.add(clazz,l);
	}
	private void removeNodeListener(Class node,Class clazz,EventListener l) {
		EventListenerList el = (EventListenerList)_listenerMap.get(node);
		
		if(el!=null) {
			el.remove(clazz,l);
		}
	}
	
	
	/**
	 * @desc node에 대한 mouse이벤트를 검출한다.
	 */
	public void addNodeMouseListener(Class node,NodeMouseListener l) {
		addNodeListener(node,NodeMouseListener.class,l);
	}
	public void removeNodeMouseListener(Class node,NodeMouseListener l) {
		removeNodeListener(node,NodeMouseListener.class,l);
	}
	
	/**
	 * @desc node에 대한 key이벤트를 검출한다.
	 */
	public void addNodeKeyListener(Class node,NodeKeyListener l) {
		addNodeListener(node,NodeKeyListener.class,l);
	}
	public void removeNodeKeyListener(Class node,NodeKeyListener l) {
		removeNodeListener(node,NodeKeyListener.class,l);
	}
	
	/**
	 * @desc
	 * 		기본적으로 JTree는 오른쪽 마우스 클릭시 선택이 되지않는다.
	 * 		팝업메뉴를 띄우려는 경우 true로 설정하여 선택이 되도록 함으로 팝업 메뉴를
	 * 		작성할때 편리하게 선택 노드 정보를 참조할 수 있다.
	 */
	public boolean isRightClickSelect() {
		return _bRightClickSelect;
	}
	/**
	 * @desc
	 * 		true로 설정되면 오른쪽 마우스를 선택하였을때 기존선택된것은 해제되고
	 * 		새로운 선택이 된다.
	 */
	public void setRightClickSelect(boolean b) {
		_bRightClickSelect = b;
	}
	
	/**
	 * @desc
	 * 		drag 위치의 노드가 DragGestureListener이면 이벤트를 전달한다.
	 */

	public void dragGestureRecognized(DragGestureEvent dge) {
		if(this.isEditing())
			return;
		
		if(dge.getComponent()!=this)
			return;
		
		// 위치
		Point p = dge.getDragOrigin();
		// The node under the drag origin decides, not the selection; empty space or a node that is
		// not a DragGestureListener starts nothing.
		TreePath path = this.getPathForLocation(p.x,p.y);
		
		if(path==null)
			return;
		
		Object  o = path.getLastPathComponent();
		
		if(o instanceof DragGestureListener) {
			((DragGestureListener)o).dragGestureRecognized(dge);
		}
	}
	
	/**
	 * Empty: acceptance is settled in dragOver, which runs repeatedly while the pointer moves.
	 */
	public void dragEnter(DropTargetDragEvent dtde) {
		
		
	}

	public void dragExit(DropTargetEvent dte) {
		
		
	}

	/**
	 * Each call re-resolves the node under the pointer and rejects over empty space or a
	 * non-Dropable node; otherwise accept or reject is left to the node.
	 */
	public void dragOver(DropTargetDragEvent dtde) {
		Point p = dtde.getLocation();
		
		// 위치에 해당하는 path
		TreePath path = getPathForLocation(p.x,p.y);
		
		// node가 없는 영역의 경우
		if(path==null) {
			dtde.rejectDrag();
			return;
		}

		
		Object o = path.getLastPathComponent();
		
		if(o instanceof Dropable) {
			((Dropable)o).dragOver(path,dtde);
		}
		else {
			dtde.rejectDrag();
			return;
		}
	}

	/**
	 * Unlike dragOver, nothing is rejected here over empty space or a non-Dropable node.
	 */
	public void dropActionChanged(DropTargetDragEvent dtde) {
		// 위치
		Point p = dtde.getLocation();
		
		// 위치에 해당하는 path
		TreePath path= getPathForLocation(p.x,p.y);
		
		if(path==null)
			return;
		
		Object o = path.getLastPathComponent();
		
		if(o instanceof Dropable) {
			((Dropable)o).dropActionChanged(path,dtde);
		}
	}
	
	/**
	 * Rejected drops are also completed as failed; for a Dropable node, accepting, reading the
	 * transfer and calling dropComplete are left to the node.
	 */
	public void drop(DropTargetDropEvent dtde) {
		
		// 위치
		Point p = dtde.getLocation();
		
		// 위치에 해당하는 path
		TreePath path = getPathForLocation(p.x,p.y);
		if(path==null) {
			dtde.rejectDrop();
			dtde.dropComplete(false);
			return;
		}
		
		Object o = path.getLastPathComponent();
		// JTreeEx에는 dropable한 객체들이 들어가야 한다.
		if(o instanceof Dropable) {
			Dropable treeEx = (Dropable)o;
			treeEx.drop(path,dtde);
		}
		else {
			dtde.rejectDrop();
			dtde.dropComplete(false);
			return;
		}
	}
	
	private Object doMouseEvent(MouseEvent e) {
		TreePath path = this.getPathForLocation(e.getX(),e.getY());
		
		if(path==null)
			return null;
		
		return doMouseEvent(e,path);
	}
	
	/**
	 * Returns the node dispatched to, or null. The node gets the event first if it is a
	 * MouseListener, then the NodeMouseListeners for its exact class; enter and exit reach only
	 * the node, since NodeMouseListener has no such methods.
	 */
	private Object doMouseEvent(MouseEvent e,TreePath path) {
		// no node
		if(path==null)
			return null;
		
		// 오른쪽 버튼 클릭
		if(_bRightClickSelect) {
			// Runs before dispatch, so node handlers and a later popup already see the
			// right-clicked node selected.
			if(SwingUtilities.isRightMouseButton(e))
				this.addSelectionPath(path);
		}
		
		// 선택된 Object
		Object  o = path.getLastPathComponent();
		
		if(o==null)
			return null;
		
		int id = e.getID();
		
		switch(id) {
			case MouseEvent.MOUSE_CLICKED:
				if(o instanceof MouseListener) {
					((MouseListener)o).mouseClicked(e);
				}
				break;
			case MouseEvent.MOUSE_PRESSED:
				if(o instanceof MouseListener) {
					((MouseListener)o).mousePressed(e);
				}
				break;
			case MouseEvent.MOUSE_RELEASED:
				if(o instanceof MouseListener) {
					((MouseListener)o).mouseReleased(e);
				}
				break;
			case MouseEvent.MOUSE_ENTERED:
				if(o instanceof MouseListener) {
					((MouseListener)o).mouseEntered(e);
				}
				break;
			case MouseEvent.MOUSE_EXITED:
				if(o instanceof MouseListener) {
					((MouseListener)o).mouseExited(e);
				}
				break;
		}
		// listener
		EventListenerList el = (EventListenerList)_listenerMap.get(o.getClass());
		
		if(el==null)
			return o;
		
		NodeMouseListener listeners[] = el.getListeners(
			NodeMouseListener.class
		);
		
		for(int i=0;i<listeners.length;++i) {
			NodeMouseListener listener = listeners[i];
			
			switch(id) {
				case MouseEvent.MOUSE_CLICKED:
					listener.mouseClicked(o,e);
					break;
				case MouseEvent.MOUSE_PRESSED:
					listener.mousePressed(o,e);
					break;
				case MouseEvent.MOUSE_RELEASED:
					listener.mouseReleased(o,e);
					break;
			}
		}
		return o;
	}


	
	/**
	 * Only a click with count 1 stores a path; higher counts reuse it, so if the first click hit
	 * empty space the whole series does nothing.
	 */
	public void mouseClicked(MouseEvent e) {
		if(e.getClickCount()==1) {
			_mouseEventTargetPath = getPathForLocation(e.getX(),e.getY());
		}
		
		doMouseEvent(e,_mouseEventTargetPath);
	}

	public void mouseEntered(MouseEvent e) {
		doMouseEvent(e);
	}

	public void mouseExited(MouseEvent e) {
		doMouseEvent(e);
	}

	/**
	 * Dispatch comes first so right-click selection is in place before onPopupTrigger reads the
	 * selection; press and release both check isPopupTrigger because platforms differ in which one
	 * triggers.
	 */
	public void mousePressed(MouseEvent e) {
		doMouseEvent(e);
		
		if(e.isPopupTrigger())
			onPopupTrigger(e);
	}

	public void mouseReleased(MouseEvent e) {
		doMouseEvent(e);
		
		if(e.isPopupTrigger())
			onPopupTrigger(e);
	}
	
	/**
	 * The menu follows the selected node, not the pointer. With no selection the default provider
	 * still runs with a null node; with no provider nothing shows.
	 */
	private void onPopupTrigger(MouseEvent e) {

		Object o = null;
		TreePath path = getSelectionPath();
		if(path!=null) {
			o = path.getLastPathComponent();
		}
		
		//	팝업 메뉴 제공자
		PopupMenuProvider provider = null;
		
		if(o!=null) {
			provider = getMenuProvider(o.getClass());
		}
		
		// 없으면 default메뉴를 적용한다.
		if(provider==null)
			provider = getDefaultMenuProvider();
		
		if(provider!=null) {
			showPopup(o,provider,e);
		}
	}
	
	/**
	 * @desc
	 * 		트리노드를 선택하고 마우스의 오른쪽 버튼을 클릭하였을때
	 		지정된 메뉴를 출력한다.
	 */
	protected void showPopup(Object node,PopupMenuProvider provider,MouseEvent e) {
		// A null menu shows nothing; the menu is placed at the click point in tree coordinates.
		JPopupMenu menu = provider.getPopupMenu(node,e.getPoint());
		
		if(menu!=null) {
			menu.show(this,e.getX(),e.getY());
		}
	}
	
	/**
	 * The node is notified first, then listeners for its exact class; an ExpandVetoException from
	 * any of them skips the rest and cancels the change.
	 */
	private void doTreeWillExpandEvent(TreeExpansionEvent e,boolean bExpand)
		throws ExpandVetoException {
		
		TreePath path = e.getPath();
		Object o = path.getLastPathComponent();
		
		if(o==null)
			return;
		
		if(o instanceof TreeWillExpandListener) {
			TreeWillExpandListener listener = (TreeWillExpandListener)o;
			if(bExpand)
				listener.treeWillExpand(e);
			else
				listener.treeWillCollapse(e);
		}
		
		
		EventListenerList el = (EventListenerList)_listenerMap.get(o.getClass());
		
		if(el==null)
			return;
		
		TreeWillExpandListener listeners[] = 
			el.getListeners(
				TreeWillExpandListener.class
			);
		
		for(int i=0;i<listeners.length;++i) {
			TreeWillExpandListener listener = listeners[i];
			
			if(bExpand)
				listener.treeWillExpand(e);
			else
				listener.treeWillCollapse(e);
		}
	}
	
	public void treeWillExpand(TreeExpansionEvent event)
		throws ExpandVetoException {
		
		doTreeWillExpandEvent(event,true);
	}

	public void treeWillCollapse(TreeExpansionEvent event)
		throws ExpandVetoException {
		
		doTreeWillExpandEvent(event,false);
	}
	
	/**
	 * Same order as the will-expand path, but it runs after the change, when nothing can be
	 * vetoed.
	 */
	private void doTreeExpansionEvent(TreeExpansionEvent e,boolean bExpand) {
		TreePath path = e.getPath();
		Object o = path.getLastPathComponent();
		
		if(o==null)
			return;
		
		if(o instanceof TreeExpansionListener) {
			TreeExpansionListener listener = (TreeExpansionListener)o;
			if(bExpand)
				listener.treeExpanded(e);
			else
				listener.treeCollapsed(e);
		}
		

		
		EventListenerList el = (EventListenerList)_listenerMap.get(o.getClass());
		
		if(el==null)
			return;
		
		TreeExpansionListener listeners[] = 
			el.getListeners(
				TreeExpansionListener.class
			);
		
		for(int i=0;i<listeners.length;++i) {
			TreeExpansionListener listener = listeners[i];
			
			if(bExpand)
				listener.treeExpanded(e);
			else
				listener.treeCollapsed(e);
		}
	}
	
	public void treeCollapsed(TreeExpansionEvent event) {
		doTreeExpansionEvent(event,false);
		
	}

	public void treeExpanded(TreeExpansionEvent event) {
		doTreeExpansionEvent(event,true);
	}
	
	/**
	 * Key events go to the selected node and are dropped when nothing is selected; the node comes
	 * first, then NodeKeyListeners for its exact class.
	 */
	private void doKeyEvent(KeyEvent e) {
		TreePath path = getSelectionPath();
		if(path==null)
			return;
		
		Object o = path.getLastPathComponent();
		
		if(o==null)
			return;
		
		int id = e.getID();
		
		switch(id) {
			case KeyEvent.KEY_TYPED:
				if(o instanceof KeyListener) {
					((KeyListener)o).keyTyped(e);
				}
				break;
			case KeyEvent.KEY_PRESSED:
				if(o instanceof KeyListener) {
					((KeyListener)o).keyPressed(e);
				}
				break;
			case KeyEvent.KEY_RELEASED:
				if(o instanceof KeyListener) {
					((KeyListener)o).keyReleased(e);
				}
		}
		// listener
		EventListenerList el = (EventListenerList)_listenerMap.get(o.getClass());
		
		if(el==null)
			return;
		
		NodeKeyListener listeners[] = el.getListeners(
			NodeKeyListener.class
		);
		
		for(int i=0;i<listeners.length;++i) {
			NodeKeyListener listener = listeners[i];
			
			switch(id) {
				case KeyEvent.KEY_TYPED:
					listener.keyTyped(o,e);
					break;
				case KeyEvent.KEY_PRESSED:
					listener.keyPressed(o,e);
					break;
				case KeyEvent.KEY_RELEASED:
					listener.keyReleased(o,e);
					break;
			}
		}
	}
	
	public void keyPressed(KeyEvent e) {
		doKeyEvent(e);
	}
	public void keyReleased(KeyEvent e) {
		doKeyEvent(e);
	}
	public void keyTyped(KeyEvent e) {
		doKeyEvent(e);
	}
	/**
	 * Returning null, over empty space or a node without TooltipProvider, shows no tooltip.
	 */
	public String getToolTipText(MouseEvent e) {
		
		TreePath path = this.getPathForLocation(e.getX(),e.getY());
		
		if(path==null)
			return null;
		
		Object  o = path.getLastPathComponent();
		
		if(o instanceof TooltipProvider) {
			return ((TooltipProvider)o).getTooltip();
		}
		
		return null;
	}
	
	/**
	 * Insets are in tree coordinates and place the band SIZE pixels inside the visible rectangle.
	 * Example: tree height 1000, view y 100 and height 200 give top 110 and bottom 10+1000-300 =
	 * 710, so the bands are y 100-110 and 290-300.
	 */
	public Insets getAutoscrollInsets() {
		JViewport viewport = getViewport();
		
		if(viewport!=null) {
			// component size
			Dimension size = getSize();
			// viewport rect
			Rectangle view = viewport.getViewRect();
			
			Insets insets = new Insets(
				SIZE+view.y,
				SIZE+view.x,
				SIZE+size.height-(view.y+view.height),
				SIZE+size.width-(view.x+view.width)
			);
			return insets;
		}
		return new Insets(SIZE,SIZE,SIZE,SIZE);
	}
	
	/**
	 * Shifts a copy of the view rectangle one unit increment toward each edge band holding the
	 * cursor, horizontally and vertically on their own, then asks scrollRectToVisible to show it.
	 */
	public void autoscroll(Point cursor) {
		
		Insets insets =getAutoscrollInsets();
		// component 위치
		Rectangle bounds = getBounds();
		// viewport의 가시영역 rect
		JViewport viewport = getViewport();
		if(viewport==null)
			return;
		Rectangle view = viewport.getViewRect();
		
		int dx=0,dy=0;
		
		if(cursor.x<insets.left) {
			view.x-=getScrollableUnitIncrement(view,0,-1);
		}
		else if(cursor.x>bounds.width-insets.right) {
			view.x+=getScrollableUnitIncrement(view,0,1);
		}
		
		if(cursor.y<insets.top) {
			view.y-=getScrollableUnitIncrement(view,SwingConstants.VERTICAL,-1);
		}
		else if(cursor.y>bounds.height-insets.bottom) {
			view.y+=getScrollableUnitIncrement(view,SwingConstants.VERTICAL,1);
		}
		scrollRectToVisible(view);
	}
	
	/**
	 * Walks up from the tree to the nearest JViewport ancestor, or null when there is none.
	 */
	private JViewport getViewport() {
		
		Container con;
		
		for(con=this;(con!=null) &&
(!(con instanceof JViewport));con=con.getParent()) {
			;
		}
		
		return (JViewport)con;
	}
}
