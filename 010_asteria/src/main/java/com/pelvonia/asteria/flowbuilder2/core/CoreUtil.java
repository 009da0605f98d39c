/*
 * Helpers for the flow editor. They remove links, objects and description boxes from a holder
 * while building one undoable edit, collect the objects reachable along outgoing links, and test
 * rectangle overlap by corners. DASHED_STROKE is a 3-pixel line dashed 6 on and 2 off.
 */
package com.pelvonia.asteria.flowbuilder2.core;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.command.DescriptionSetCommand;
import com.pelvonia.asteria.flowbuilder2.command.RemoveObjectsCommand;
import com.pelvonia.asteria.flowbuilder2.util.DescriptionHolder;
import com.pelvonia.gui.description.Description;

import java.awt.BasicStroke;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

/**
 * フロー作成機能関連のユーティリティ
 */
public class CoreUtil
{
	public static BasicStroke DASHED_STROKE = new BasicStroke(
		3.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 2.0f, new float[] { 6.0f, 2.0f }, 0.0f);

	/**
	 * リンクをホルダーから削除し、取り消しのための UndoableEdit を返す。
	 */
	public static UndoableEdit removeLinks(BaseHolder holder, List linkList)
	{
		return removeObjects(holder, Collections.EMPTY_LIST, linkList, Collections.EMPTY_LIST);
	}

	/**
	 * 削除用のオブジェクト群を受け取り、ホルダーからの削除を行う。
	 * descList のうちホルダーに無いテキスト欄は、それを持つ DescriptionHolder から外す。
	 */
	public static UndoableEdit removeObjects(BaseHolder holder, List objList, List linkList, List descList)
	{
		// Null lists count as empty, so callers may pass only the kinds they remove.
		if (objList == null) objList = Collections.EMPTY_LIST;
		if (linkList == null) linkList = Collections.EMPTY_LIST;
		if (descList == null) descList = Collections.EMPTY_LIST;
		CompoundEdit ce = null;

		RemoveObjectsCommand ret = new RemoveObjectsCommand(holder);

		// リンクの削除
		for (int i = 0; i < linkList.size(); i++)
		{
			Link link = (Link)linkList.get(i);
			int idx = holder.indexOfLink(link);
			int scIdx = link.getStartConnector().indexOf(link);
			int ecIdx = link.getEndConnector().indexOf(link);
			int helperIdx = link.getEndConnector().getHelperIndexOf(link);
			UndoableEdit undo = link.getStartConnector().prepareDisconnect(link.getEndConnector());
			if (undo != null)
			{
				if (ce == null)
				{
					ce = new CompoundEdit();
				}
				ce.addEdit(undo);
			}
			holder.removeLink(link);
			ret.addLink(link, idx, scIdx, ecIdx, helperIdx);
		}

		// オブジェクトにセットされているテキスト欄の削除
		for (int i = 0; i < descList.size(); i++)
		{
			Description desc = (Description)descList.get(i);
			int idx = holder.indexOfDescription(desc);
			if (idx == -1)
			{
				DescriptionHolder obj = getRelatedObject(holder, desc);
				if (obj != null && objList.indexOf(obj) == -1)
				{
					obj.setDescription(null);
					if (ce == null)
					{
						ce = new CompoundEdit();
					}
					ce.addEdit(
						new DescriptionSetCommand(obj, desc, null));
				}
			}
		}

		// フローオブジェクトの削除
		for (int i = 0; i < objList.size(); i++)
		{
			BaseObject obj = (BaseObject)objList.get(i);
			int idx = holder.indexOfObject(obj);
			holder.removeObject(obj);
			ret.addObject(obj, idx);
		}
		// 最後にホルダー上のテキスト欄を削除する
		for (int i = 0; i < descList.size(); i++)
		{
			Description desc = (Description)descList.get(i);
			int idx = holder.indexOfDescription(desc);
			if (idx != -1)
			{
				holder.removeDescription(desc);
				ret.addDescription(desc, idx);
			}
		}

		// When other edits exist, the removal command is added after them and the compound edit is
		// closed, so undo reverses the removal first. Otherwise the command is returned alone.
		if (ce != null)
		{
			ce.addEdit(ret);
			ce.end();
			return ce;
		}
		else
		{
			return ret;
		}
	}

	/**
	 * Scans the holder's objects for the one whose description is this exact instance (compared by
	 * identity), and returns null if none matches.
	 */
	private static DescriptionHolder getRelatedObject(BaseHolder holder, Description desc)
	{
		Iterator it = holder.objects();
		while (it.hasNext())
		{
			BaseObject obj = (BaseObject)it.next();
			if (obj instanceof DescriptionHolder)
			{
				DescriptionHolder dh = (DescriptionHolder)obj;
				if (dh.getDescription() == desc)
				{
					return dh;
				}
			}
		}
		return null;
	}

	/**
	 * 指定のオブジェクトに接続されている全オブジェクトを含むリストを返す。指定のオブジェクトも含まれる。
	 */
	public static List makeLinkedObjectList(BaseObject obj)
	{
		List list = new ArrayList();
		makeLinkedObjectList(list, obj);
		return list;
	}

	/**
	 * 指定のオブジェクトに接続されている全オブジェクトを list に含めるための処理。
	 */
	private static void makeLinkedObjectList(List list, BaseObject obj)
	{
		// Depth-first walk that follows only links leaving non-input connectors, moving to the
		// object that owns each link's end connector. The contains check keeps cycles from
		// recursing forever. Objects that only feed into obj are not added.
		list.add(obj);
		Iterator it = obj.getConnectors();
		while (it.hasNext())
		{
			Connector con = (Connector)it.next();
			if (con.isInputConnector())
			{
				continue;
			}
			for (int i = 0; i < con.getLinkCount(); i++)
			{
				BaseObject obj2 = con.getLink(i).getEndConnector().getOwnerObject();
				if (!list.contains(obj2))
				{
					makeLinkedObjectList(list, obj2);
				}
			}
		}
	}

	/**
	 * r1 が r2 の頂点を2つ以上含んでいるか。
	 */
	public static boolean contains2(Rectangle r1, Rectangle r2)
	{
		// Rectangle.contains treats the right and bottom edges as outside. With r1 (0,0,10,10), r2
		// (2,2,3,20) has corners (2,2) and (5,2) inside, giving 2 and true, while r2 (5,5,10,10)
		// gives 1 and false.
		int cnt = 0;
		if (r1.contains(r2.x, r2.y)) cnt++;
		if (r1.contains(r2.x+r2.width, r2.y)) cnt++;
		if (r1.contains(r2.x, r2.y+r2.height)) cnt++;
		if (r1.contains(r2.x+r2.width, r2.y+r2.height)) cnt++;
		return cnt >= 2;
	}
}
