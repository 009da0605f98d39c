/*
 * Represents one flow as a leaf in the project tree and as an editor context. It listens to the
 * flow's Name property, its optional HttpExecute property and the undo manager. It builds its
 * drawing panel lazily on first request and hands drag and drop to the parent project node.
 * Modification state combines the inherited flag, an extra exvar flag and the mapping contexts
 * found on the flow's components, and resetModified clears all three. Every edit, undo or redo
 * resets the compile status to 0, and release detaches the listeners the constructor added and
 * clears the panel and flow references.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.FrameInfo;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.context.AbstractContext;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.core.GridPanel;
import com.pelvonia.asteria.flowbuilder2.core.Selection;
import com.pelvonia.asteria.flowbuilder2.dnd.BinderChildDragHandler;
import com.pelvonia.asteria.flowbuilder2.dnd.FlowTransferable;
import com.pelvonia.asteria.flowbuilder2.frame.FrameContent;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingContext;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeModel;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.inspector.PropertyEditable;
import com.pelvonia.gui.property.inspector.PropertyEditableProvider;
import com.pelvonia.gui.undo.UndoManagerEvent;
import com.pelvonia.gui.undo.UndoManagerListener;
import com.pelvonia.swing.tree.Dropable;
import com.pelvonia.swing.tree.NodeIconProvider;
import com.pelvonia.swing.tree.TreeEditable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.UndoableEditEvent;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoableEdit;

public class FlowContext extends AbstractContext
  implements FlowTreeNode, NodeIconProvider,
             PropertyChangeListener, UndoManagerListener,
             PropertyEditableProvider, Dropable, TreeEditable, DragGestureListener {

  /**
   * Icon shown for every flow node; isLeaf always returns true, so the open and closed icons are
   * never needed and return null.
   */
  public static final Icon FLOW_ICON = IconConstants.FLOW16;

  private Flow _flow;

  /**
   * Built by getFrameContent and held as a BackgroundColorPanel. It is null until the first
   * request and again after release, which is what hasFrameContent reports.
   */
  private JComponent _panel = null;

  /**
   * Reset to 0 by any added edit, undo or redo from the undo manager; otherwise it changes only
   * through setCompileStatus.
   */
  private int _compileStatus = 0;

  /**
   * Set from outside through setExvarModified. It makes isModified report true even when nothing
   * else changed, and resetModified clears it.
   */
  private boolean _bExvarModified = false;

  /**
   * The owning project's context is passed up as the parent context. HttpExecute may be absent, so
   * its listener is attached only when the flow has that property.
   */
  public FlowContext(RootContext root, Flow flow) {
    super(root, flow.getOwnerProject().getContext());
    _flow = flow;
    _flow.getNameProperty().addPropertyChangeListener(this);
    getUndoManager().addUndoManagerListener(this);
    Property httpExecuteProp = flow.getProperty("HttpExecute");
    if (httpExecuteProp != null)
      httpExecuteProp.addPropertyChangeListener(this);
  }

  public FlowTreeNode getRelatedNode() {
    return this;
  }

  /**
   * The HttpExecute and Name listeners are removed by reading the flow before it is nulled at the
   * end, so that order must be kept.
   */
  public void release() {
    getUndoManager().removeUndoManagerListener(this);
    super.release();
    _panel = null;
    Property httpExecuteProp = _flow.getProperty("HttpExecute");
    if (httpExecuteProp != null)
      httpExecuteProp.removePropertyChangeListener(this);
    _flow.getNameProperty().removePropertyChangeListener(this);
    _flow = null;
  }

  /**
   * Checks the inherited flag first, then the exvar flag, then each mapping context from
   * getChildContexts, and returns true at the first modified one.
   */
  public boolean isModified() {
    if (super.isModified())
      return true;
		if (_bExvarModified) 
			return true ;
    List list = getChildContexts();
    for (int i=0; i<list.size(); i++) {
      MappingContext context = (MappingContext)list.get(i);
      if (context.isModified())
        return true;
    }
    return false;
  }

  public void resetModified() {
    super.resetModified();
		_bExvarModified = false ;
    List list = getChildContexts();
    for (int i=0; i<list.size(); i++) {
      MappingContext context = (MappingContext)list.get(i);
      context.resetModified();
    }
  }

  public int getCompileStatus() {
    return _compileStatus;
  }

  public void setCompileStatus(int status) {
    _compileStatus = status;
  }

  public Flow getFlow() {
    return _flow;
  }

  /**
   * Builds a new list on each call by walking the flow's components and collecting the context of
   * each Mappings attribute that has one. Components without mappings are skipped, so a flow with
   * no mapped components gives an empty list.
   */
  public List getChildContexts() {
    List ret = new ArrayList();
    Iterator it = _flow.objects();
    while(it.hasNext()) {
      Component c = (Component)it.next();
      Mappings map = (Mappings)c.getAttribute(Mappings.KEY);
      if (map!=null && map.hasContext())
        ret.add(map.getContext());
    }
    return ret;
  }

  public PropertyEditable getPropertyEditable() {
    return getFlow();
  }

  /**
   * After release the parent is not consulted. Otherwise the flow is read-only when either its
   * parent context or this context itself is.
   */
  public boolean isReadOnly() {
    if (isReleased())
      return super.isReadOnly();
    return getParentContext().isReadOnly() || super.isReadOnly();
  }

  public boolean isEditable() {
    return !isReadOnly();
  }

  /**
   * The first call wraps a new FlowPanel in a BackgroundColorPanel and caches it, so later calls
   * return the same frame content until release.
   */
  public FrameContent getFrameContent() {
    if (_panel==null) {
      FlowPanel flowPanel = new FlowPanel(_flow) ;      
			_panel = new BackgroundColorPanel(flowPanel);
    }
    return (FrameContent)_panel;
  }


  /**
   * Wraps the flow's frame content so a background color can be painted behind a transparent
   * scroll pane. FrameContent calls go to the wrapped content, except getContentPane, which
   * returns this wrapper.
   */
  class BackgroundColorPanel extends JPanel implements FrameContent {

	private FrameContent _content;
  private final JComponent _component;

	/**
	 * Expects the wrapped content to be a JPanel whose content pane is a JScrollPane. The
	 * viewport, pane and content are made transparent so the color filled in paintComponent shows
	 * through, and this panel copies the content's background.
	 */
	protected BackgroundColorPanel(FrameContent component) {
	  super(new BorderLayout());
	  _content = component;
    _component = component.getContentPane();
    ((JScrollPane)_component).getViewport().setOpaque(false);
    _component.setOpaque(false);
		((JPanel)_content).setOpaque(false) ;
  	this.setBackground(((JPanel)_content).getBackground());    
		this.setOpaque(true) ;
		this.add(_component, BorderLayout.CENTER);
		}

	public boolean isOpaque() {return false;}
  /**
   * Fills the whole area with the wrapped content's current background, so a color set through
   * setPanelBackgroundColor appears on the next repaint.
   */
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    g.setColor(_content != null ? ((JPanel)_content).getBackground() : null);
    g.fillRect(0, 0, getWidth(), getHeight());
  }
  
  public double getScale(){
    return _content.getScale();
  }

  public void setScale(double scale){
    _content.setScale(scale);
  }

  public String getTitleString() {
    return _content.getTitleString() ;
  }

  public JComponent getContentPane() {
    return this;
  }
  public BaseHolder getBaseHolder() {
    return _content.getBaseHolder() ;
  }
  
  public com.pelvonia.asteria.flowbuilder2.core.GridPanel getPanel(){
    return (com.pelvonia.asteria.flowbuilder2.core.GridPanel) _content;
  }
	
	public Selection getSelection() {
		return _content.getSelection();
	}

  public void applyFrameInfo(FrameInfo info) {
    _content.applyFrameInfo(info);
  }

  public void applyProfile(UserProfile profile)  {
    _content.applyProfile(profile);
  }

  public Icon getIcon() {
    return _content.getIcon() ;
  }

  public String getShortTitle() {
    return _content.getShortTitle();
  }

  public int getImageCount() {
    return _content.getImageCount();
  }

  public BufferedImage createImage(Rectangle minRect, int idx) {
    return _content.createImage(minRect, idx) ;
  }

  /**
   * Switches the grid panel to an opaque white background so the captured image gets a solid white
   * fill. It then restores the previous color and sets the panel transparent again.
   */
  public BufferedImage createImageWithBackgroundColor(Rectangle minRect, int idx) {
    GridPanel panel = _content.getPanel() ;
	  Color color = panel.getBackground();
    panel.setBackground(Color.WHITE);
    panel.setOpaque(true);
    BufferedImage image = _content.createImage(minRect, idx);
    panel.setBackground(color);
    panel.setOpaque(false);
    return image;
  }
}
	
  /**
   * Sets the color on both the wrapper and the wrapped content; does nothing while no panel has
   * been created.
   */
  public void setPanelBackgroundColor(Color color) {
    if (_panel!=null) {
		_panel.setBackground(color);
		((JPanel)((BackgroundColorPanel)_panel)._content).setBackground(color);
    }
	}

  public boolean hasFrameContent() {
    return _panel != null;
  }

  /**
   * The tree parent is the node of the owning project's context; the drag and drop methods below
   * cast it to ProjectNode.
   */
  public FlowTreeNode getParent() {
    return _flow.getOwnerProject().getContext().getRelatedNode() ;
  }

  /**
   * A flow is a tree leaf, so it reports no children, a child count of 0 and -1 for any index
   * lookup.
   */
  public Object getChild(int idx) {
    return null;
  }

  public int getChildCount() {
    return 0;
  }

  public int indexOf(Object o) {
    return -1;
  }

  public boolean isLeaf() {
    return true;
  }

  public String toString() {
    return _flow.getName() ;
  }

  public Icon getLeafIcon() {
    return FLOW_ICON;
  }

  public Icon getOpenIcon() {
    return null;
  }

  public Icon getClosedIcon() {
    return null;
  }

  /**
   * A Name change makes the tree model, when one is found, refresh this node. When HttpExecute
   * becomes true under a server root, a hint is shown if the project's file path is not an HTTP
   * directory; a false value or another root does nothing.
   */
  public void propertyChanged(PropertyChangeEvent event) {
    String propName = event.getProperty().getName();
    if (propName.equals("Name")) {
      FlowTreeModel model = FlowTreeModel.getModel(this);
      if (model!=null)
        model.nodeChanged(this);
    }
    else if (propName.equals("HttpExecute")
           && Boolean.TRUE.equals(event.getNewValue())
           && getRootContext() instanceof ServerHomeNode) {
      ServerHomeNode shn = (ServerHomeNode)getRootContext();
      if (!shn.isHttpDirectory(_flow.getOwnerProject().getFilePath()))
        Application.getInstance().getHintManager().showHint("httpExecute");
    }
  }

  public void propertyChanging(PropertyChangeEvent event) {
  }

  public void onAddEdit(UndoableEditEvent e) {
    doUndoEvent(e);
  }

  public void onUndo(UndoableEditEvent e) {
    doUndoEvent(e);
  }

  public void onRedo(UndoableEditEvent e) {
    doUndoEvent(e);
  }

  public void onReverse(UndoableEditEvent e) {
  }

  public void onResetCheckPoint(UndoManagerEvent e) {
  }
  
  /**
   * Any edit recorded, undone or redone makes the last compile result stale, so the status drops
   * back to 0.
   */
  private void doUndoEvent(UndoableEditEvent e) {
    _compileStatus = 0;
  }

  /**
   * Starts a copy drag carrying the root context and this flow, with a handler built on the parent
   * project node.
   */
  public void dragGestureRecognized(DragGestureEvent dge) {
    dge.startDrag(DragSource.DefaultCopyNoDrop,
                  new FlowTransferable(getRootContext(), this),
                  new BinderChildDragHandler((ProjectNode)getParent()));
  }

  /**
   * Only flow data is accepted and passed to the parent project with an insert index one past this
   * flow; for example, a drop on the flow at index 2 inserts at 3. Any other data is rejected and
   * the drop is completed as failed.
   */
  public void drop(TreePath path, DropTargetDropEvent dtde) {
    if (dtde.isDataFlavorSupported(FlowTransferable.FLOW_FLAVOR)) {
      ProjectNode pn = (ProjectNode)getParent();
      pn.doDrop(path, dtde, pn.indexOf(this)+1);
    }
    else {
      dtde.rejectDrop();
      dtde.dropComplete(false);
    }
  }

  public void dropActionChanged(TreePath path, DropTargetDragEvent dtde) {
    dragOver(path, dtde);
  }

  public void dragOver(TreePath path, DropTargetDragEvent dtde) {
    ProjectNode pn = (ProjectNode)getParent();
    pn.dragOver(path, dtde);
  }

  /**
   * Renames the flow from tree editing. An undo edit is registered only when setValue returns one,
   * and a PropertyException is ignored, so nothing is registered in that case.
   */
  public void setValueByTree(Object value) {
    try {
      UndoableEdit undo = _flow.getNameProperty().setValue(value);
      if (undo!=null)
        getUndoManager().undoableEditHappened(new UndoableEditEvent(this, undo));
    } catch (PropertyException e) {
    }
  }

  public TreeCellEditor getCellEditor(JTree tree){
    return null ;
  }

  /**
   * Joins the flow name and the project name with a dash; for example, flow Main in project Sales
   * gives "Main - Sales".
   */
  public String getTitleString() {
    StringBuffer buf = new StringBuffer() ;
    buf.append(_flow.getName()).append(" - ") ;
    buf.append(_flow.getOwnerProject().getName()) ;
    return buf.toString() ;
  }

	public boolean isExvarModified() {
		return _bExvarModified;
	}

	public void setExvarModified( boolean modified ) {
		_bExvarModified = modified ;
	}
}
