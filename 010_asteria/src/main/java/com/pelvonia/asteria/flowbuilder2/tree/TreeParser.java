/*
 * Builds a FlowTreeModel from a definition element by scanning only its direct children.
 * LocalHistory, Server and Local elements each become a root context, added in document order, and
 * any other children are skipped. History entries become project or function library nodes
 * according to file extension. Entries whose file is missing or has another extension are dropped.
 */
package com.pelvonia.asteria.flowbuilder2.tree;

import com.pelvonia.asteria.flowbuilder2.constants.DefinitionConstants;
import com.pelvonia.asteria.flowbuilder2.context.HistoryContext;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectNode;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibNode;
import com.pelvonia.asteria.flowbuilder2.local.LocalHomeNode;
import com.pelvonia.asteria.flowbuilder2.parser.ParserBase;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.security.aac.Password;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * ツリーパーサ。<br />
 * ツリーの内容をパースします。
 */
public class TreeParser extends ParserBase implements DefinitionConstants
{
	/**
	 * Holds the last LocalHistory context parsed; when several appear, each is added as a root but
	 * only the last is kept here.
	 */
	private HistoryContext _historyContext = null;

	public TreeParser(String targetNamespace)
	{
		super(targetNamespace);
	}

	public FlowTreeModel parse(Element el)
	{
		FlowTreeModel ret = new FlowTreeModel();

		for (Node node = el.getFirstChild(); node != null; node=node.getNextSibling())
		{
			if (isTarget(node, "LocalHistory"))
			{
				_historyContext = parseHistoryContext((Element) node);
				ret.addRootContext(_historyContext);
			}
			else if (isTarget(node, "Server"))
			{
				ServerHomeNode shn = parseServerHomeNode((Element) node);
				ret.addRootContext(shn);
			}
			else if (isTarget(node, "Local"))
			{
				LocalHomeNode lhn = parseLocalHomeNode((Element) node);
				ret.addRootContext(lhn);
			}
		}

		return ret;
	}

	private HistoryContext parseHistoryContext(Element el)
	{
		HistoryContext hc = new HistoryContext();

		for (Node node = el.getFirstChild(); node != null; node=node.getNextSibling())
		{
			if (isTarget(node, "History"))
			{
				FileNode h = parseHistory((Element) node);
				if (h != null) hc.addHistory(h);
			}
		}

		return hc;
	}

	private ServerHomeNode parseServerHomeNode(Element el)
	{
		// DOM getAttribute returns an empty string for a missing attribute, so an empty workgroup
		// becomes null and an empty password leaves no password set.
		String host = el.getAttribute("host");
		String username = el.getAttribute("username");
		String workgroup = el.getAttribute("workgroup");
		if (workgroup.length() == 0)
			workgroup = null;
		String password = el.getAttribute("password");

		// A missing "ssl" attribute reads as false.
		boolean isSsl = Boolean.valueOf(el.getAttribute("ssl")).booleanValue();

		ServerHomeNode shn = new ServerHomeNode(host, isSsl, username, workgroup);
		if (password.length() > 0)
			shn.setPassword(new Password(password));
		return shn;
	}

	private LocalHomeNode parseLocalHomeNode(Element el)
	{
		String name = el.getAttribute("name");

		LocalHomeNode lhn = new LocalHomeNode(new File(name));
		return lhn;
	}

	private FileNode parseHistory(Element el)
	{
		String name = el.getAttribute("name");
		String filename = el.getAttribute("filename");

		// Entries whose file no longer exists are dropped. ".xfp" files become projects and ".xmp"
		// files become function libraries, so an existing "lib.xmp" gives a FunctionLibNode; any
		// other suffix returns null and is skipped by the caller.
		if (!new File(filename).exists())
			return null;
		if (filename.endsWith(".xfp"))
			return new ProjectNode(name, filename);
		if (filename.endsWith(".xmp"))
			return new FunctionLibNode(name, filename);

		return null;
	}
}
