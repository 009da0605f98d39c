/*
 * Turns an external-variables XML element into an ExternalVariables model. The root's name
 * attribute names the model, and each Variables child adds Field entries that share one kind. A
 * Description child supplies the description, and the collapse attribute marks kinds that start
 * collapsed. Child nodes matching neither target are skipped.
 */
package com.pelvonia.asteria.flowbuilder2.exvar;

import com.pelvonia.asteria.flowbuilder2.constants.FlowConstants;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.parser.ParserBase;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.description.DescriptionParser;

import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ExternalVariablesParser extends ParserBase implements FlowConstants
{
	public ExternalVariablesParser()
	{
		super("http://www.vendor.example/engine/flowengine");
	}
	
	public ExternalVariables parse(Document doc,String filepath) throws ParseException
	{
		return parse(doc.getDocumentElement(),filepath);
	}
	
	public ExternalVariables parse(Element el) throws ParseException
	{
		// When parsing a standalone element, the file path comes from the element's own filepath
		// attribute.
		return parse(el,el.getAttribute("filepath"));
	}
	
	private ExternalVariables parse(Element el,String filepath)
	{
		String name = el.getAttribute("name");
		ExternalVariables ret = new ExternalVariables(filepath,name);
		Node node = el.getFirstChild();
		while(node != null) {

			if(isTarget(node,"Variables"))
				processVariables((Element)node,ret);
			else if(isTarget(node,"Description"))
				processDescription((Element)node,ret);

			node = node.getNextSibling();
		}

		// Only kinds listed in collapse are set to not expanded; without the attribute every kind
		// keeps its default.
		if(el.getAttributeNode("collapse") != null) {
			// Kind names are separated by spaces, e.g. collapse="a b" collapses the kinds named a
			// and b.
			StringTokenizer st = new StringTokenizer(el.getAttribute("collapse")," ");
			while(st.hasMoreTokens()) {
				int kind = Variable.strToKind(st.nextToken());
				ret.setExpand(kind,false);
			}
		}
		
		return ret;
	}
	
	private void processVariables(Element el,ExternalVariables variables)
	{
		// The kind is read once from the type attribute and applied to every Field in this group.
		int kind = Variable.strToKind(el.getAttribute("type"));
		VariableDefinition vd = variables.getVariables();
		Node node = el.getFirstChild();
		while(node != null) {

			if(isTarget(node,"Field")) {
				Element child = (Element)node;
				String name = child.getAttribute("name");
				Variable v = (Variable)vd.createField(name);
				// The field's own attributes are copied first and the kind is set afterwards, so
				// the group's type takes effect last.
				v.assign(child);
				v.setKind(kind);
				// Fields in a kind 1 group are made read-only.
				if(kind == 1)
					v.setReadOnly(true);
				vd.add(v);
			}
			
			node = node.getNextSibling();
		}
	}

	private void processDescription(Element el,ExternalVariables variables)
	{
		// Uses this parser's namespace so the description elements are matched in the same
		// namespace.
		DescriptionParser parser = new DescriptionParser(getTargetNamespace());
		Description desc = parser.parse(el);
		variables.setDescription(desc);
	}
}
