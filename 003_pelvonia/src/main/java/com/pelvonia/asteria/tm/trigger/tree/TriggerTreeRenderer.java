/*
 * Draws trigger tree cells: each TriggerTreeNode supplies its own icons, the default renderer lays
 * out the label, and trigger and target nodes then get custom text and a tooltip.
 */
package com.pelvonia.asteria.tm.trigger.tree;

import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.tm.trigger.TriggerType;
import com.pelvonia.asteria.tm.trigger.tree.TriggerTreeNode.TargetNode;
import com.pelvonia.asteria.tm.trigger.tree.TriggerTreeNode.TriggerNode;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;

public class TriggerTreeRenderer
extends DefaultTreeCellRenderer {

  public Component getTreeCellRendererComponent(JTree tree, Object value,
    boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

    String tooltip = null;

    // set icon
    if (value instanceof TriggerTreeNode) {
      // The icons must be set before the super call, because that call picks the leaf, open or
      // closed icon; a null from the node falls back to the default so the previous cell's icon is
      // not reused.
      Icon icon = ((TriggerTreeNode)value).getLeafIcon();
      setLeafIcon(icon != null ? icon : getDefaultLeafIcon());
      icon = ((TriggerTreeNode)value).getOpenIcon();
      setOpenIcon(icon != null ? icon : getDefaultOpenIcon());
      icon = ((TriggerTreeNode)value).getClosedIcon();
      setClosedIcon(icon != null ? icon : getDefaultClosedIcon());
    }

    // call super method, and set tool tip text.
    Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    if (value instanceof TriggerNode) {
      Trigger t = ((TriggerNode)value).getTrigger();
      TriggerType type = ((TriggerNode)value).getTriggerType();
      if (type == null)
        return c;
      String text = t.getName();
      tooltip = type.getSummary(t);
      // A trigger with no name is labelled with its type summary, which also serves as its
      // tooltip.
      if (text == null || text.length() == 0)
        text = tooltip;
      setText(text);
    } else if (value instanceof TargetNode) {
      // The target text comes from the model only when it is a TriggerTargetTreeModel; otherwise
      // the label keeps the node's toString.
      TreeModel model = tree.getModel();
      if (model instanceof TriggerTargetTreeModel)
        setText(((TriggerTargetTreeModel)model).getSummary((TargetNode)value));
    }
    // For nodes other than triggers the tooltip is null, which clears the one left by the
    // previously drawn cell.
    setToolTipText(tooltip);

    return this;
  }
}
