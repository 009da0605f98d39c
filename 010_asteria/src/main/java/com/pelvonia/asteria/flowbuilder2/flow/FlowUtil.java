/*
 * Rebuilds a Flow from a transferred XML document. First, each External element found directly
 * under the document root is registered with the project as external variables, unless variables
 * with the same target path are already registered. Then the root's Flow child is parsed by a new
 * FlowParser while a ProjectLoadHelper is installed on the project, and the helper is removed
 * afterwards whether or not parsing succeeds.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FlowUtil {
	private static List getExternalElements(Element el)
	{
		List ret = null;
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling())
		{
			// Only direct children of the element are examined, and null rather than an empty list
			// is returned when none match.
			if (DOMUtil.isQName(node, "http://www.pelvonia.com/asteria/flowengine", "External"))
			{
				if (ret == null) ret = new ArrayList();
				ret.add(node);
			}
		}
		return ret;
	}

	public static Flow parseTransferedDocument(RootContext rc, Project project, Document doc)
			throws ParseException
	{
		Element root = doc.getDocumentElement();
		Element el = DOMUtil.getChildNS(root, "http://www.pelvonia.com/asteria/flowengine", "Flow");
		ProjectLoadHelper helper = new ProjectLoadHelper(rc, project.getBaseDirectory());
		List exVarList = getExternalElements(root);
		if (exVarList != null)
		{
			for (int i = 0; i < exVarList.size(); i++)
			{
				Element elEx = (Element) exVarList.get(i);
				ExternalVariables ev = null;
				// The lookup is tried with true first and with false if that yields nothing.
				// IOExceptions are printed but not propagated, and an entry is skipped when both
				// attempts fail.
				try { ev = helper.getExternalVariables(elEx, true); }
				catch (IOException e) { e.printStackTrace(); }
				if (ev == null)
				{
					try { ev = helper.getExternalVariables(elEx, false); }
					catch (IOException e) { e.printStackTrace(); }
				}
				if (ev == null) continue;
				// Variables whose target path is already registered are not added again, so the
				// project's existing definition wins.
				if (project.getExternalVariables(project.getTargetPath(ev.getFilePath())) == null)
					project.addExternalVariables(ev);
			}
		}
		project.setLoadHelper(helper);
		FlowParser fp = new FlowParser(project);
		// The finally block clears the load helper even when parsing throws, so the project never
		// keeps it after this call.
		try { return (Flow) fp.parse(el); }
		finally { project.setLoadHelper(null); }
	}
}
