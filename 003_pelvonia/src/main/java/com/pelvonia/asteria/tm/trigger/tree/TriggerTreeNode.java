package com.pelvonia.asteria.tm.trigger.tree;

import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.login.LoginUtil;
import com.pelvonia.asteria.gui.login.ServerInfo;
import com.pelvonia.asteria.tm.provider.ServerInfoProvider;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.trigger.TriggerSettingController;
import com.pelvonia.asteria.tm.trigger.TriggerType;
import com.pelvonia.asteria.tm.trigger.TriggerTypeManager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Base for every node of the trigger trees. A null icon from any getter makes TriggerTreeRenderer
 * fall back to its default icon.
 */
public abstract class TriggerTreeNode
implements MutableTreeNode {

  protected MutableTreeNode _parent;

  /**
   * implementation of {@link MutableTreeNode#setParent(MutableTreeNode)}.
   */
  public void setParent(MutableTreeNode parent) {
    _parent = parent;
  }

  /**
   * implementation of {@link TreeNode#getParent()}.
   */
  public TreeNode getParent() {
    return _parent;
  }

  /**
   * get Icon when {@link TriggerTreeRenderer} renders a leaf node.
   */
  public Icon getLeafIcon() {
    return null;
  }

  /**
   * get Icon when {@link TriggerTreeRenderer} renders
   * a non-leaf node and the node expands.
   */
  public Icon getOpenIcon() {
    return null;
  }

  /**
   * get Icon when {@link TriggerTreeRenderer} renders
   * a non-leaf node and the node collapses.
   */
  public Icon getClosedIcon() {
    return null;
  }

  public abstract Object getUserObject();

  /**
   * returns true if given object is the same as or equal to the user object.
   */
  public boolean hasUserObject(Object o) {
    // The identity check comes first, so a null argument matches a null user object. Equality is
    // then asked of the argument, never of the user object.
    if (o == getUserObject())
      return true;
    if (o != null && o.equals(getUserObject()))
      return true;
    return false;
  }

  public static class TriggerNode
  extends TriggerTreeNode {

    private Trigger    _trigger;
    private TriggerType _triggerType;

    public TriggerNode(Trigger trigger) {
      _trigger = trigger;
      _triggerType = TriggerTypeManager.getTriggerType(trigger);
    }

    public Icon getLeafIcon() {
      // A trigger of unknown type gets the renderer's default leaf icon.
      return _triggerType == null ? null : _triggerType.getSmallIcon();
    }

    public Trigger getTrigger() {
      return _trigger;
    }

    public TriggerType getTriggerType() {
      return _triggerType;
    }

    /**
     * implementation of {@link TreeNode#getChildCount()}.
     * This node has no children; thus return 0.
     */
    public int getChildCount() {
      return 0;
    }

    /**
     * implementation of {@link TreeNode#getAllowsChildren()}.
     * This node does not allow children; thus return false.
     */
    public boolean getAllowsChildren() {
      return false;
    }

    /**
     * implementation of {@link TreeNode#isLeaf()}.
     * This node is a leaf; thus return true. 
     */
    public boolean isLeaf() {
      return true;
    }

    /**
     * implementation of {@link TreeNode#children()}.
     * This node has no children; thus return null.
     */
    public Enumeration children() {
      return null;
    }

    /**
     * implementation of {@link TreeNode#getChildAt(int)}.
     * This node has no children; thus return null.
     */
    public TreeNode getChildAt(int childIndex) {
      return null;
    }

    /**
     * implementation of {@link TreeNode#getIndex(TreeNode)}.
     * This node has no children; thus return zero.
     */
    public int getIndex(TreeNode node) {
      return 0;
    }

    public void setUserObject(Object o) {
      _trigger = (Trigger)o;
    }

    /**
     * implementation of {@link TriggerTreeNode#getUserObject()}.
     */
    public Object getUserObject() {
      return _trigger;
    }

    /**
     * implementation of {@link TriggerTreeNode#hasUserObject(Object)}.
     */
    public boolean hasUserObject(Object o) {
      if (super.hasUserObject(o))
        return true;
      // Another Trigger instance with an equal type and key counts as this node's trigger. The
      // held trigger's getType() and getKey() must not return null here.
      if (_trigger != null && o instanceof Trigger
        && _trigger.getType().equals(((Trigger)o).getType())
        && _trigger.getKey().equals(((Trigger)o).getKey()))
        return true;
      return false;
    }

    /**
     * implementation of {@link MutableTreeNode#removeFromParent()}.
     */
    public void removeFromParent() {
      // Does nothing when the node is detached.
      if (_parent != null)
        _parent.remove(this);
    }

    /**
     * because {@link TriggerNode} is leaf node, 
     * so this method throw {@link UnsupportedOperationException}.
     */
    public void insert(MutableTreeNode node, int index) {
      throw new UnsupportedOperationException();
    }

    /**
     * because {@link TriggerNode} is leaf node,
     * so this method throw {@link UnsupportedOperationException}.
     */
    public void remove(int index) {
      throw new UnsupportedOperationException();
    }

    /**
     * because {@link TriggerNode} is leaf node,
     * so this method throw {@link UnsupportedOperationException}.
     */
    public void remove(MutableTreeNode node) {
      throw new UnsupportedOperationException();
    }
  }

  public static abstract class TriggerHolderNode
  extends TriggerTreeNode {

    /**
     * Created on the first insert. Null means no children, and every accessor treats it as empty.
     */
    private ArrayList _children;

    /**
     * implementation of {@link TreeNode#getChildCount()}
     */
    public int getChildCount() {
      return _children == null ? 0 : _children.size();
    }

    /**
     * implementation of {@link TreeNode#getAllowsChildren}.
     * This node allow children; return true.
     */
    public boolean getAllowsChildren() {
      return true;
    }

    /**
     * implementation of {@link TreeNode#isLeaf()}.
     * This node allow children; return false.
     */
    public boolean isLeaf() {
      return false;
    }

    /**
     * implementation of {@link TreeNode#children()}.
     */
    public Enumeration children() {
      // Reads the live list on each call rather than a snapshot.
      return new Enumeration() {
        private int i;
        public boolean hasMoreElements() {
          return _children == null ? false : i < _children.size();
        }
        public Object  nextElement() {
          if (_children == null)  return null;
          Object o = _children.get(i);
          i++;
          return o;
        }
      };
    }

    /**
     * implementation of {@link TreeNode#getChildAt(int)}.
     */
    public TreeNode getChildAt(int childIndex) {
      return _children == null ? null : (TreeNode)_children.get(childIndex);
    }

    /**
     * implementation of {@link TreeNode#getIndex(TreeNode)}.
     */
    public int getIndex(TreeNode node) {
      // Returns -1 when the node is not a child, as the TreeNode contract requires.
      return _children == null ? -1 : _children.indexOf(node);
    }

    /**
     * implementation of {@link MutableTreeNode#removeFromParent()}.
     */
    public void removeFromParent() {
      if (_parent != null)
        _parent.remove(this);
    }

    /**
     * implementation of {@link MutableTreeNode#insert(MutableTreeNode, int)}.
     */
    public void insert(MutableTreeNode node, int index) {
      if (_children == null)
        _children = new ArrayList();
      // Throws IndexOutOfBoundsException unless 0 <= index <= size. The parent link is set only
      // after the add succeeds.
      _children.add(index, node);
      node.setParent(this);
    }

    /**
     * insert given node to last element.
     */
    public void add(MutableTreeNode node) {
      // An index equal to the child count appends the node.
      insert(node, getChildCount());
    }

    /**
     * implementation of {@link MutableTreeNode#remove(int)}.
     */
    public void remove(int index) {
      if (_children == null)
        return ;
      // if child is mutable tree node, remove parent.
      Object o = _children.remove(index);
      if (o != null)
        ((MutableTreeNode)o).setParent(null);
    }

    /**
     * implementation of {@link MutableTreeNode#remove(MutableTreeNode)}.
     */
    public void remove(MutableTreeNode node) {
      if (_children == null)
        return ;
      // The parent is cleared only if the node was actually a child, as found by equals.
      if (_children.remove(node))
        node.setParent(null);
    }

    /**
     * remove all children.
     */
    public void removeAllChildren() {
      if (_children != null)
        _children.clear();
    }

    //--------------------------------------------------------
    // Trigger List Method
    //--------------------------------------------------------
    
    public List getTriggerList() {
      return getTriggerList(new ArrayList());
    }

    /**
     * built list of trigger that children have.
     */
    private List getTriggerList(List list) {
      // Every child that is not a TriggerNode must be a TriggerHolderNode, or the cast throws
      // ClassCastException. Triggers are collected depth-first in child order.
      for (int i = 0; i < getChildCount(); i++) {
        TreeNode child = getChildAt(i);
        if (child instanceof TriggerNode)
          list.add(((TriggerNode)child).getTrigger());
        else
          ((TriggerHolderNode)child).getTriggerList(list);
      }
      return list;
    }
  }

  public static class TypeNode
  extends TriggerHolderNode {

    private TriggerType _type;

    public TypeNode(TriggerType type) {
      _type = type;
    }

    public Icon getOpenIcon() {
      // The same type icon is used expanded and collapsed. _type must not be null.
      return _type.getSmallIcon();
    }

    public Icon getClosedIcon() {
      return _type.getSmallIcon();
    }

    public String toString() {
      return _type.toString();
    }

    public TriggerType getTriggerType() {
      return _type;
    }

    public void setUserObject(Object o) {
      _type = (TriggerType)o;
    }

    /**
     * implementation of {@link TriggerTreeNode#getUserObject}.
     */
    public Object getUserObject() {
      return _type;
    }
  }

  public static class TargetNode
  extends TriggerHolderNode {

    private static final Icon PROJECT_OPEN = IconConstants.getImageIcon("project_open.png");
    private static final Icon  PROJECT_CLOSE = IconConstants.getImageIcon("project_close.png");

    private TriggerObject _target;

    public TargetNode(TriggerObject target) {
      _target = target;
    }

    public String toString() {
      return _target.toString();
    }

    public Icon getOpenIcon() {
      // Only targets with a project id get project icons. Others use the renderer defaults.
      return _target.getProjectId() != null ? PROJECT_OPEN : null;
    }

    public Icon getClosedIcon() {
      return _target.getProjectId() != null ? PROJECT_CLOSE : null;
    }

    public TriggerObject getTriggerTarget() {
      return _target;
    }

    public void setUserObject(Object o) {
      _target = (TriggerObject)o;
    }

    /**
     * implementation of {@link TriggerTreeNode#getUserObject}.
     */
    public Object getUserObject() {
      return _target;
    }

    public boolean matchTarget(TriggerObject t) {
      // Flows are compared only when this target has both a project id and a flow name.
      boolean matchFlow = _target.getProjectId() != null && _target.getFlowName() != null;
      return matchTarget(t, matchFlow);
    }

    /**
     * Both targets need a project id, or there is no match. If both project names are null, they
     * match regardless of flow. If the names are equal, they match when matchFlow is false or the
     * flow names are both null or equal. For example, project "A" with no flow against project "A"
     * with flow "f" fails when matchFlow is true. A null name on the argument only matches a null
     * name on this target.
     */
    public boolean matchTarget(TriggerObject t, boolean matchFlow) {
      TriggerObject t1 = t;
      TriggerObject t2 = _target;
      // always unmatch if project is null
      if (t1.getProjectId() == null || t2.getProjectId() == null)
        return false;
      if (t1.getProjectId().getName() == null
        && t2.getProjectId().getName() == null)
        return true;
      if (t1.getProjectId().getName() != null
        && t1.getProjectId().getName().equals(t2.getProjectId().getName())) {
        if (!matchFlow)
          return true;
        if (t1.getFlowName() == null
          && t2.getFlowName() == null)
          return true;
        if (t1.getFlowName() != null
          && t1.getFlowName().equals(t2.getFlowName()))
          return true;
      }
      return false;
    }
  }
  
  public static class ExecUserNode
  extends TriggerHolderNode {

    private String _execUser;
    
    public ExecUserNode(String execUser) {
      _execUser = execUser;
    }

    public String toString() {
      return _execUser;
    }
    
    public String getExecUser() {
      return _execUser;
    }

    public void setUserObject(Object o) {
      _execUser = (String)o;
    }

    /**
     * implementation of {@link TriggerTreeNode#getUserObject}.
     */
    public Object getUserObject() {
      return _execUser;
    }
  }

  public static class ServerNode
  extends TriggerHolderNode {

    private static final Icon ONLINE_ICON = IconConstants.getImageIcon("server_online.png");
    private static final Icon OFFLINE_ICON = IconConstants.getImageIcon("server_offline.png");

    private ServerInfoProvider _serverInfoProvider;

    public ServerNode() {}

    public ServerNode(TriggerSettingController ctrl) {
      _serverInfoProvider = ctrl;
    }

    public Icon getOpenIcon() {
      // Shows offline whenever there is no provider.
      return _serverInfoProvider != null
        && _serverInfoProvider.isLoggedIn() ? ONLINE_ICON : OFFLINE_ICON;
    }

    public Icon getClosedIcon() {
      return getOpenIcon();
    }

    public ServerInfoProvider getServerInfoProvider() {
      return _serverInfoProvider;
    }

    public void setUserObject(Object o) {
      // The cast is narrower than the field type, so other ServerInfoProvider implementations
      // throw ClassCastException.
      _serverInfoProvider = (TriggerSettingController)o;
    }

    public Object getUserObject() {
      return _serverInfoProvider;
    }

    public String toString() {
      if (_serverInfoProvider == null)
        return UI.NOT_LOGGEDIN;
      ServerInfo si = _serverInfoProvider.getServerInfo();
      return LoginUtil.toString(si);
    }
  }
}
