/*
 * Turns the top-level children of a FlowTreeModel into one XML "Tree" element for saving the tree
 * view. serialize casts each child to RootContext and processRootContext picks a builder by its
 * runtime type: a history context becomes a "LocalHistory" list, a server home node a "Server"
 * element with connection attributes, and a local home node a "Local" element. Children of any
 * other type are dropped. Elements are made through createElement from SerializerBase.
 */
package com.pelvonia.asteria.flowbuilder2.tree;

import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.constants.DefinitionConstants;
import com.pelvonia.asteria.flowbuilder2.context.HistoryContext;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.local.LocalHomeNode;
import com.pelvonia.asteria.flowbuilder2.parser.SerializerBase;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Serializer for FlowBuilder tree view.
 *
 */
public class TreeSerializer extends SerializerBase implements DefinitionConstants
{
	/**
	 * Constructor
	 *
	 * @param doc
	 */
	public TreeSerializer(Document doc)
	{
		super(doc);
	}

	/**
	 * Serializes a model and returns an XML element.
	 *
	 * @param model
	 * @return
	 */
	public Element serialize(FlowTreeModel model)
	{
		Element el = createElement("Tree");
		int len = model.getChildCount();

		for (int i = 0; i < len; i++)
		{
			// Every top-level child must be a RootContext, or this cast throws ClassCastException.
			Element child = processRootContext((RootContext)model.getChild(i));
			// A null result means the child matched none of the three known types, so it leaves no
			// trace in the XML.
			if (child != null) el.appendChild(child);
		}

		return el;
	}

	/**
	 * Processes and returns a HomeNode.
	 *
	 * @param root
	 * @return
	 */
	private Element processRootContext(RootContext root)
	{
		// HistoryContext is tested first, so a root that is both a history context and a home node
		// is written as history.
		if (root instanceof HistoryContext)
		{
			return processHistoryContext((HistoryContext)root);
		}
		else if (root instanceof ServerHomeNode)
		{
			return processServerHomeNode((ServerHomeNode)root);
		}
		else if (root instanceof LocalHomeNode)
		{
			return processLocalHomeNode((LocalHomeNode)root);
		}

		return null;
	}

	/**
	 * Processes a HistoryContext
	 *
	 * @param lc
	 * @return
	 */
	private Element processHistoryContext(HistoryContext lc)
	{
		Element el = createElement("LocalHistory");

		int len = lc.getChildCount();
		int max = lc.getSaveHistorySize();

		// Walks the children from the highest index down, and cnt counts only written entries, so
		// skipped nodes don't use up the limit. With max 3 and five BinderNode children where
		// child 4's file is gone, children 3, 2 and 1 are written. A max of 0 or less gives an
		// empty LocalHistory element.
		for (int i = len - 1, cnt = 0; i >= 0 && cnt < max; i--)
		{
			Object o = lc.getChild(i);
			if (o instanceof BinderNode)
			{
				BinderNode node = (BinderNode)o;
				File f = new File(node.getFilePath());

				int fileType = FileManager.getFileType(f.getName(), false);
				// An entry is written only when its file still exists and getFileType does not
				// report 11 for its name.
				if (f.exists() && fileType != 11)
				{
					Element h = createElement("History");
					h.setAttribute("name", node.getBinderName());
					h.setAttribute("filename", node.getFilePath());
					el.appendChild(h);
					cnt++;
				}
			}
		}

		return el;
	}

	/**
	 * Processes a ServerHomeNode
	 *
	 * @param shn
	 * @return
	 */
	private Element processServerHomeNode(ServerHomeNode shn)
	{
		Element el = createElement("Server");
		el.setAttribute("host", shn.getHost());
		// The boolean is stored as the text "true" or "false".
		el.setAttribute("ssl", String.valueOf(shn.isSsl()));
		el.setAttribute("username", shn.getUserName());

		// Optional attributes are set only when non-null, so a reader must treat a missing
		// attribute as unset.
		if (shn.getWorkgroup() != null)
		{
			el.setAttribute("workgroup", shn.getWorkgroup());
		}

		if (shn.getPassword() != null)
		{
			el.setAttribute("password", shn.getPassword().getPassword());
		}

		if (shn.getDisplayName() != null)
		{
			el.setAttribute("displayName", shn.getDisplayName());
		}

		if (shn.getBackgroundColorString() != null)
		{
			el.setAttribute("backgroundColor", shn.getBackgroundColorString());
		}

		return el;
	}

	/**
	 * Processes a LocalHomeNode.
	 *
	 * @param lhn
	 * @return
	 */
	private Element processLocalHomeNode(LocalHomeNode lhn)
	{
		Element el = createElement("Local");
		// The base directory's toString() is stored under the attribute "name".
		el.setAttribute("name", lhn.getBaseDir().toString());

		return el;
	}
}
