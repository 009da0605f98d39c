/*
 * Keeps open frame contents in step with the application's binders, contexts and HOME node, and
 * leaves storing and showing frames to subclasses through the abstract methods. A context switch
 * moves the listener registrations to the new root's HOME node and binder managers. Binder
 * managers announce the binders this class then listens to, and binder closes and child removals
 * close the related frames. Static flags saved in the user profile decide whether child frames
 * close with a flow and whether project or function library files close once their last frame is
 * gone. The _bRemoving and _bClosing flags change how the closeChildren and closeFile hooks behave
 * while a close is under way.
 */
package com.pelvonia.asteria.flowbuilder2.frame;

import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.binder.BinderContext;
import com.pelvonia.asteria.flowbuilder2.binder.BinderManager;
import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.asteria.flowbuilder2.event.BinderChildEvent;
import com.pelvonia.asteria.flowbuilder2.event.BinderEvent;
import com.pelvonia.asteria.flowbuilder2.event.BinderListener;
import com.pelvonia.asteria.flowbuilder2.event.BinderManagerEvent;
import com.pelvonia.asteria.flowbuilder2.event.BinderManagerListener;
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeEvent;
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeListener;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectContext;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibContext;
import com.pelvonia.asteria.flowbuilder2.menu.file.FileCloseAction;
import com.pelvonia.asteria.gui.profile.UserProfile;

import java.util.Iterator;
import java.util.List;

/**
 * 内部フレームに表示されている内容を管理するクラスです。
 * アプリケーションに１つ存在します。
 */
public abstract class FrameContentManager implements
		ApplicationListener, HomeNodeListener,
		BinderManagerListener, BinderListener
{
	/**
	 * Writes the four static flags under their FrameContent.* keys; setupProfile reads the same
	 * keys back.
	 */
	public static void collectProfile(UserProfile profile)
	{
		profile.set("FrameContent.closeChildren", B_CLOSE_CHILDREN);
		profile.set("FrameContent.closeProject", B_CLOSE_PROJECT);
		profile.set("FrameContent.closeFunctionLib", B_CLOSE_FUNCLIB);
		profile.set("FrameContent.openChild", B_OPEN_CHILD);
	}
	
	public static void setupProfile(UserProfile profile)
	{
		// The defaults match the field initializers: child frames close and a child opens, while
		// project and function library files stay open.
		B_CLOSE_CHILDREN = profile.getBoolean("FrameContent.closeChildren", true);
		B_CLOSE_PROJECT = profile.getBoolean("FrameContent.closeProject", false);
		B_CLOSE_FUNCLIB = profile.getBoolean("FrameContent.closeFunctionLib", false);
		B_OPEN_CHILD = profile.getBoolean("FrameContent.openChild", true);
	}

	/**
	 * These flags are static, so every manager instance shares the same settings.
	 */
	private static boolean B_CLOSE_CHILDREN = true;
	private static boolean B_CLOSE_PROJECT = false;
	private static boolean B_CLOSE_FUNCLIB = false;
	private static boolean B_OPEN_CHILD = true;

	public static boolean isOpenChildWhenBinderOpened()
	{
		return B_OPEN_CHILD;
	}
	
	//---------------------------
	// instance
	//---------------------------
	
	private DesignerApp _app;

	public FrameContentManager(DesignerApp app)
	{
		_app = app;
	}
	
	protected DesignerApp getApplication()
	{
		return _app;
	}

	//---------------------------
	// service
	//---------------------------

	/**
	 * 生成されているフレーム内容を返します。
	 */
	public abstract FrameContent[] getAllFrameContents();
	
	/**
	 * 引数のフレームに切り替えます。
	 */
	public abstract void activate(FrameContent fc);
	
	/**
	 * 引数のフレームを閉じます。
	 */
	public abstract void close(FrameContent fc);
	
	/**
	 * 現在アクティブな内容を返します。
	 */
	public abstract FrameContent getActiveContent();
	
	/**
	 * 起動後の状態に戻します。
	 * 既存の内容は保存の必要が無い場合のみ呼んでください。
	 */
	public abstract void reset();
	
	/**
	 * 引数のフレームが担当しているかチェックします。
	 */
	public boolean isAdded(FrameContent fc)
	{
		// Compares by identity, so an equal but distinct content counts as not added.
		FrameContent[] frames = getAllFrameContents();
		for (int i = 0; i < frames.length; i++)
		{
			if (frames[i] == fc)
			{
				return true;
			}
		}
		return false;
	}
	
	//---------------------------
	// hook function
	//---------------------------

	private boolean _bRemoving = false;
	private boolean _bClosing = false;

	/**
	 * 子コンテントを閉じる場合に呼んでください。
	 * @param holder	Flow。
	 */
	protected void closeChildren(BaseHolder holder)
	{
		// A removal in progress forces the child frames closed even when the user setting is off;
		// otherwise the setting decides.
		if (! _bRemoving && ! B_CLOSE_CHILDREN)
			return;
		if (holder instanceof Flow)
		{
			List list = ((Flow)holder).getFlowContext().getChildContexts();
			// While _bClosing is set, closeFile ignores these child closes, so closing a flow's
			// children never closes its file.
			_bClosing = true;
			for (int i = 0; i < list.size(); i++)
			{
				Context c = (Context)list.get(i);
				if (c.hasFrameContent())
					close(c.getFrameContent());
			}
			_bClosing = false;
		}
	}

	/**
	 * ファイル内部のバインダが全て閉じる場合に呼んでください。
	 * @param holder	バインダの１要素。
	 */
	protected void closeFile(BaseHolder holder)
	{
		// During a child removal or a closeChildren pass the file is left open.
		if (_bRemoving || _bClosing)
			return;
		BinderContext bc = ContextUtil.getBinderContext(holder.getContext());
		if (bc == null)
			return;
		
		// If any frame still belongs to the same binder, the file stays open; for example, with
		// two flows of one project open, closing one of them returns here.
		FrameContent[] frames = getAllFrameContents();
		for (int i = 0; i < frames.length; i++)
		{
			if (ContextUtil.getBinderContext
					(frames[i].getBaseHolder().getContext()) == bc)
				return;
		}
		BinderNode bn = (BinderNode)bc.getRelatedNode();
		if (bn == null)
			return;
		//閉じる直前のチャイルドを保持する
		bn.setLastActiveChildName(holder.getName());
		// The last active child name is stored before these type checks, so it is kept even when
		// settings keep the file open. Only project and function library files with their flag on
		// are closed; every other binder type returns.
		if (bc instanceof ProjectContext)
		{
			if (! B_CLOSE_PROJECT)
				return;
		}
		else if (bc instanceof FunctionLibContext)
		{
			if (! B_CLOSE_FUNCLIB)
				return;
		}
		else
		{
			return;
		}
		new FileCloseAction(bn).post();
	}
	
	//---------------------------
	// event handling
	//---------------------------
	
	//
	// application
	//
	
	public void stateChanged(ApplicationEvent e)
	{
	}

	/**
	 * Moves the HOME node and binder manager subscriptions from the old context's root to the new
	 * one, then brings the new context's frame to the front.
	 */
	public void switchContext(ApplicationEvent e)
	{
		Context oc = (Context)e.getOldValue();
		Context nc = (Context)e.getNewValue();

		RootContext rc = (oc == null ? null : oc.getRootContext());
		if (rc != null && rc instanceof HomeNode)
			((HomeNode)rc).removeHomeNodeListener(this);
		
		rc = (nc == null ? null : nc.getRootContext());
		if (rc != null)
		{
			//ＨＯＭＥノードの接続状態を購読します。
			if (rc instanceof HomeNode)
				((HomeNode)rc).addHomeNodeListener(this);
			
			//バインダの開閉を購読します。
			Iterator it = rc.getBinderManagers();
			while (it.hasNext())
			{
				BinderManager bm = (BinderManager)it.next();
				//二重で登録されないようにします
				bm.removeBinderManagerListener(this);
				bm.addBinderManagerListener(this);
			}
		}
		
		//新しいContextのフレームをアクティブにします。
		if (nc != null)
		{
			FrameContent fc = nc.getFrameContent();
			if (fc != null)
				activate(fc);
		}
	}
	
	//
	// home
	//
	
	public void connected(HomeNodeEvent e)
	{
		//ＨＯＭＥノードに「接続」したので、新しいバインダを購読する
		Iterator it = e.getHomeNode().getBinderManagers();
		while (it.hasNext())
		{
			BinderManager bm = (BinderManager)it.next();
			bm.addBinderManagerListener(this);
		}
	}

	public void disconnected(HomeNodeEvent e)
	{
	}

	public void refreshed(HomeNodeEvent e)
	{
	}
	
	//
	// binder
	//
	
	public void binderOpened(BinderManagerEvent e)
	{
		//バインダのチャイルドの変更を購読する
		Binder binder = e.getBinder();
		// Listening to the binder is what routes later child removals to childRemoved.
		binder.addBinderListener(this);
	}
	
	public void binderClosed(BinderManagerEvent e)
	{
		// Frames are closed directly here rather than through closeChildren, so B_CLOSE_CHILDREN
		// is not consulted. Each child's frame is closed, and for flows the frames of their child
		// contexts are closed too.
		Binder binder = e.getBinder();
		//Binderの購読を解除する
		binder.removeBinderListener(this);
		//子コンテントを閉じる
		for (int i = 0; i < binder.getChildCount(); i++)
		{
			BaseHolder child = binder.getChild(i);
			// Children without a context, or whose context has no frame, are skipped.
			if (! child.hasContext())
				continue;
			if (! child.getContext().hasFrameContent())
				continue;
			Context c = child.getContext();
			//閉じる。
			close(c.getFrameContent());
			//子を持つ場合は、その子を閉じる
			if (c instanceof FlowContext)
			{
				List list = ((FlowContext)c).getChildContexts();
				for (int j = 0; j < list.size(); j++)
				{
					Context c2 = (Context)list.get(j);
					if (c2.hasFrameContent())
						close(c2.getFrameContent());
				}
			}
		}
	}
	
	public void childAdded(BinderChildEvent e)
	{
	}
	
	public void childSwaped(BinderEvent e)
	{
	}

	public void childRemoved(BinderChildEvent e)
	{
		//該当するフレームを削除します。
		if (! e.getChild().hasContext() || ! e.getChild().getContext().hasFrameContent())
			return;
		FrameContent fc = e.getChild().getContext().getFrameContent();
		//削除中であることを示す
		_bRemoving = true;
		// The flag is cleared as soon as close returns. While it is set, closeChildren closes
		// sub-frames regardless of the setting and closeFile keeps the file open.
		close(fc);
		_bRemoving = false;
	}
}
