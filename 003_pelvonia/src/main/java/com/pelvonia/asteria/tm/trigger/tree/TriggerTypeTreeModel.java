/*
 * Keeps a tree with a ServerNode root, TypeNodes that mirror the trigger type hierarchy, and each
 * trigger as a leaf under the node of its own type. refresh rebuilds the whole tree from the
 * controller. triggerAdded and triggerRemoved change it one node at a time, finding the path to
 * the matching TypeNode with a depth-first search. Types that need a license the server lacks are
 * left out, and so are their triggers.
 */
package com.pelvonia.asteria.tm.trigger.tree;

import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.tm.event.TriggerEvent;
import com.pelvonia.asteria.tm.trigger.TriggerSettingController;
import com.pelvonia.asteria.tm.trigger.TriggerType;
import com.pelvonia.asteria.tm.trigger.TriggerTypeCategory;
import com.pelvonia.asteria.tm.trigger.TriggerTypeManager;
import com.pelvonia.asteria.tm.trigger.tree.TriggerTreeNode.ServerNode;
import com.pelvonia.asteria.tm.trigger.tree.TriggerTreeNode.TriggerHolderNode;
import com.pelvonia.asteria.tm.trigger.tree.TriggerTreeNode.TriggerNode;
import com.pelvonia.asteria.tm.trigger.tree.TriggerTreeNode.TypeNode;
import com.pelvonia.asteria.util.StringUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * trigger tree's data model.
 */
public class TriggerTypeTreeModel
extends TriggerTreeModel {

  public void refresh() {
    // The root is cast to ServerNode, so the model has to be built with one.
    ServerNode serverNode = (ServerNode)getRoot();
    TriggerSettingController ctrl = getController();

    // rebuild the children of the root.
    serverNode.removeAllChildren();
    // With no controller the root stays empty, and reload still tells the view.
    if (ctrl == null) {
      reload();
      return;
    }

    // All triggers are wrapped first into one shared list that addTypeNode uses up; a trigger
    // whose type never gets a node is dropped.
    List triggerList = new ArrayList();
    for (int i = 0; i < ctrl.getTriggerCount(); i++)
      triggerList.add(new TriggerNode(ctrl.getTrigger(i)));

    for (int i = 0; i < TriggerTypeManager.getTriggerTypeCount(); i++)
      addTypeNode(triggerList, serverNode, new TypeNode(TriggerTypeManager.getTriggerType(i)));

    reload();
  }

  /**
   * This recurses through categories into their sub-types; a concrete type instead takes the
   * triggers that belong to it.
   */
  private void addTypeNode(List triggerList, TriggerHolderNode parent, TypeNode typeNode) {
    // check license(s)
    LicenseInfo licenseInfo = getController().getLicenseInfo();
    String license = typeNode.getTriggerType().getLicenseString();
    // A type is skipped only when license info exists, the type names a non-empty license, and
    // that license is missing. Skipping a category also skips every type below it.
    if (licenseInfo != null && !StringUtil.isEmpty(license)
      && !licenseInfo.hasLicense(license)) {
      return ;
    }

    // add to parent
    parent.add(typeNode);

    // if type node is trigger type category,
    // add children
    TriggerType tt = typeNode.getTriggerType();
    if (tt instanceof TriggerTypeCategory) {
      TriggerTypeCategory ttc = (TriggerTypeCategory)tt;
      for (int i = 0; i < ttc.getTriggerTypeCount(); i++)
        addTypeNode(triggerList, typeNode, new TypeNode(ttc.getTriggerType(i)));
    } else {
      // search trigger so that trigger type is given type.
      for (int i = 0; i < triggerList.size(); i++) {
        TriggerNode node = (TriggerNode)triggerList.get(i);
        if (node == null)
          continue;
        // The types are compared by identity, which works because each TriggerNode looked up its
        // type through TriggerTypeManager when it was created.
        if (tt == node.getTriggerType()) {
          typeNode.add(node);
          // Clearing the slot means no later type node can claim the same trigger, so it is added
          // at most once.
          triggerList.set(i, null);
        }
      }
    }
  }

  /**
   * search trigger type in given parent.
   */
  private boolean findTriggerType(List list, Object parent, TriggerType type) {
    // The path is built by inserting each node at the front as the recursion unwinds, and the
    // first match in depth-first order wins. For example, with root→A→B where B matches, B is
    // added and then A, giving [A, B]; the starting parent is not included.
    for (int i = 0; i < getChildCount(parent); i++) {
      Object child = getChild(parent, i);
      if ((child instanceof TypeNode && type == ((TypeNode)child).getTriggerType())
        || findTriggerType(list, child, type)) {
        list.add(0, child);
        return true;
      }
    }
    return false;
  }

  //------------------------------------------------------------------
  // TriggerTreeModel extend methods
  //------------------------------------------------------------------

  /**
   * get path ended with given trigger.
   * path first element is tree model root.
   * and path tail element is leaf trigger node.
   */
  public TriggerTreeNode[] getTriggerPath(Trigger t) {
    if (t == null)
      return null;
    TriggerType type = TriggerTypeManager.getTriggerType(t);
    if (type == null)
      return null;
    LinkedList list = new LinkedList();
    if (findTriggerType(list, getRoot(), type)) {
      list.add(0, getRoot());
      // search trigger in tree
      TriggerTreeNode parent = (TriggerTreeNode)list.getLast();
      for (int i = 0; i < parent.getChildCount(); i++) {
        TreeNode child = parent.getChildAt(i);
        // hasUserObject also accepts a different Trigger object with the same type and key.
        if (child instanceof TriggerNode && ((TriggerNode)child).hasUserObject(t)) {
          list.add(child);
          return (TriggerTreeNode[])list.toArray(new TriggerTreeNode[list.size()]);
        }
      }
    }
    return null;
  }

  public TriggerTreeNode[] getTriggerParentPath(Trigger t) {
    if (t == null)
      return null;
    TriggerType type = TriggerTypeManager.getTriggerType(t);
    if (type == null)
      return null;
    List list = new LinkedList();
    // An unlicensed or unknown type has no node, so the result is null.
    if (findTriggerType(list, getRoot(), type)) {
      list.add(0, getRoot());
      return (TriggerTreeNode[])list.toArray(new TriggerTreeNode[list.size()]);
    }
    return null;
  }

  //------------------------------------------------------------------
  // TriggerTreeModel overriding methods
  //------------------------------------------------------------------

  public void triggerAdded(TriggerEvent t) {
    TriggerTreeNode[] path = getTriggerParentPath(t.getTrigger());
    // When the trigger's type is not in the tree, the event is ignored.
    if (path == null) {
      return ;
    }
    TriggerTreeNode parent = path[path.length - 1];
    TriggerNode node = new TriggerNode(t.getTrigger());
    // The new trigger is added as the last child of its type node.
    insertNodeInto(node, parent, parent.getChildCount());
  }

  public void triggerRemoved(TriggerEvent t) {
    TriggerTreeNode[] path = getTriggerPath(t.getTrigger());
    if (path == null) {
      return ;
    }
    // The last element of the path is the trigger's leaf, which is found through its type node.
    removeNodeFromParent(path[path.length - 1]);
  }
}
