package com.pelvonia.asteria.flowbuilder2.binder;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.context.AbstractContext;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.event.BinderChildEvent;
import com.pelvonia.asteria.flowbuilder2.event.BinderEvent;
import com.pelvonia.asteria.flowbuilder2.event.BinderListener;
import com.pelvonia.asteria.flowbuilder2.frame.FrameContent;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeModel;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.inspector.PropertyEditable;
import com.pelvonia.gui.property.inspector.PropertyEditableProvider;

/**
 * Binder 객체를 다루고 각종 이벤트를 관리하기 위한 좀 더 전문적인 객체.
 */
public class BinderContext extends AbstractContext implements BinderListener, PropertyChangeListener, PropertyEditableProvider
{
	/**
	 * BinderContext 가 다루는 Binder.
	 */
	private Binder _binder;
	
	/**
	 * Binder와 Binder가 갖는 자식들에게는 TreeNode 정보가 없으므로 GUI상에서 별개로 보여주고 관리하기 위한 object.
	 */
	private FlowTreeNode _related = null;
	
	private String _oldName = null;
	
	/**
	 * 파라미터로 받은 binder 를 다룰수 있는 BinderContext 객체 생성
	 * @param root RootContext.
	 * @param binder 이 객체가 다룰 Binder.
	 */
	protected BinderContext(RootContext root, Binder binder)
	{
		// The context registers for child events and name changes on its binder. release must
		// remove both.
		super(root);
		_binder = binder;
		_binder.addBinderListener(this);
		_binder.getNameProperty().addPropertyChangeListener(this);
	}
	
	/**
	 * Binder와 Binder가 갖는 자식에게는 TreeNode 정보가 없으므로 GUI상에서 별개로 보여주고 관리하기 위한 FlowTreeNode 설정.
	 * @param node Binder와 연관된 Node.
	 */
	public void setRelatedNode(FlowTreeNode node)
	{
		_related = node;
	}
	
	public FlowTreeNode getRelatedNode()
	{
		return _related;
	}
	
	/**
	 * 이 BinderContext 가 다루는 Binder 객체를 가져옴.
	 * @return Binder 객체.
	 */
	public Binder getBinder()
	{
		return _binder;
	}
	
	public PropertyEditable getPropertyEditable()
	{
		return getBinder();
	}
	
	public FrameContent getFrameContent()
	{
		return null;
	}
	
	public boolean hasFrameContent()
	{
		return false;
	}
	
	public void release()
	{
		// The listeners are removed before _binder is nulled. After release, any method that
		// reaches _binder throws NullPointerException.
		_binder.removeBinderListener(this);
		_binder.getNameProperty().removePropertyChangeListener(this);
		super.release();
		_binder = null;
	}
	
	public void resetModified()
	{
		super.resetModified();

		// Resetting also clears every child's context. Each child must have a non-null context.
		int len = _binder.getChildCount();
		for (int i = 0; i < len; i++)
		{
			BaseHolder holder = _binder.getChild(i);
			Context c = holder.getContext();
			c.resetModified();
		}
				
		// Clearing _oldName makes cancelModified a no-op until the next rename.
		_oldName = null;
	}
	
	/**
	 * 변경된 Binder 이름을 이전 이름으로 되돌림.
	 */
	public void cancelModified()
	{
		// This restores only the name before the most recent rename. That restore fires
		// propertyChanged again, so _oldName then holds the name just replaced.
		if (_oldName != null)
		{
			try
			{
				_binder.getNameProperty().setValue(_oldName);
			}
			catch (PropertyException e)
			{
				e.printStackTrace();
			}
		}
	}

	public boolean isModified()
	{
		// The binder counts as modified if its own context or any child's context is.
		if (super.isModified()) return true;

		int len = _binder.getChildCount();
		for (int i = 0; i < len; i++)
		{
			BaseHolder holder = _binder.getChild(i);
			Context c = holder.getContext();
			if (c.isModified())
                return true;
		}
		
		return false; 
	}
	
	public String toString()
	{
		return _binder.getName();
	}
	
	// BinderListener implementation methods
	public void childAdded(BinderChildEvent e)
	{
	    Context context = e.getChild().getContext();
		FlowTreeModel model = getRootContext().getTreeModel();
		// The tree is updated only once a model and a related node both exist. Focus moves to the
		// added child, and on removal back to this binder.
		if (model != null && _related != null)
			model.nodesWereInserted(_related, new int[] { e.getIndex() });
		Application.getInstance().setCurrentContext(context);
	}

	public void childRemoved(BinderChildEvent e)
	{
	    Context context = e.getChild().getContext();
		FlowTreeModel model = getRootContext().getTreeModel();
		if (model != null && _related != null)
		{
			model.nodesWereRemoved(_related, new int[] { e.getIndex() }, new Object[] { context } );
		}
		Application.getInstance().setCurrentContext(this);
	}
	
    public void childSwaped(BinderEvent e)
    {
        FlowTreeModel model = getRootContext().getTreeModel();
        if (model != null && _related != null)
        {
            // A reorder carries no indices, so the whole subtree under the related node is
            // refreshed.
            model.nodeStructureChanged(_related);
        }
    }
	
	// PropertyChangeListener implementation methods
	public void propertyChanged(PropertyChangeEvent event)
	{
		FlowTreeModel model = getRootContext().getTreeModel();
		if (model != null && _related != null)
			model.nodeChanged(_related);
		// Only one previous name is kept. After two renames, cancelModified goes back one step.
		_oldName = (String)event.getOldValue();
	}

	public void propertyChanging(PropertyChangeEvent event)
	{
	}
}
