/*
 * Writes an ExternalVariables model as XML, either as the document root or as a standalone
 * External element. Fields are grouped by kind into one Variables element per kind. Each group is
 * created on first use and appended after the description, in first-seen order. Kinds that are not
 * expanded are listed in a collapse attribute, the same form ExternalVariablesParser reads.
 */
package com.pelvonia.asteria.flowbuilder2.exvar;

import com.pelvonia.asteria.flowbuilder2.constants.FlowConstants;
import com.pelvonia.asteria.flowbuilder2.parser.SerializerBase;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.description.DescriptionSerializer;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExternalVariablesSerializer extends SerializerBase implements FlowConstants
{
	// ================================================================
    // InstanceDatas
	// ================================================================
    /**
     * description を生成するか
     */
    private boolean _bSerializeDesc;
	/**
	 * Holds the Variables elements built during the current process call; it is cleared at the
	 * start of each call, so the serializer can be reused.
	 */
	private List _list = new ArrayList();	// <Element>

	// ================================================================
	// Constructors
	// ================================================================
	public ExternalVariablesSerializer(boolean bSerializeDesc)
	{
		// Without a given document, one is created with an External root, which serialize then
		// fills.
		super("fe","http://www.vendor.example/engine/flowengine","External",false);
		_bSerializeDesc = bSerializeDesc;
	}

	public ExternalVariablesSerializer(Document doc,boolean bSerializeDesc)
	{
		// Elements are created in the supplied document, so results from toElement can be appended
		// to it.
		super(doc);
		_bSerializeDesc = bSerializeDesc;
	}

	// ================================================================
	// Methods
	// ================================================================
	public Document serialize(ExternalVariables variables)
	{
		process(getDocument().getDocumentElement(),variables);
		return getDocument();
	}

	public Element toElement(ExternalVariables variables)
	{
		Element el = createElement("External");
		process(el,variables);
		return el;
	}

	private Element getVariablesElement(ExternalVariables variables,String kind)
	{
		// 以前生成したものがあるか調べる
		for(int i=0;i<_list.size();i++) {
			Element el = (Element)_list.get(i);
			if(el.getAttribute("type").equals(kind))
				return el;
		}

		Element elVar = createElement("Variables");
		elVar.setAttribute("type",kind);
		_list.add(elVar);
		return elVar;
	}

	private void process(Element el,ExternalVariables variables)
	{
		_list.clear();

		el.setAttribute("name",variables.getName());

		// description
        Description desc = variables.getDescription();
        // The description is written only when requested and present, and it comes before the
        // variables groups.
        if(_bSerializeDesc && desc != null)
        {
			DescriptionSerializer ser = new DescriptionSerializer(getDocument());
			Element elDesc = ser.serialize(desc);
			el.appendChild(elDesc);
        }

		// variable
		VariableDefinition vd = variables.getVariables();
		for(int i=0;i<vd.size();i++) {
			// Each field goes into its kind's group; e.g. fields of kinds A, B, A give two groups,
			// A with two fields first, then B.
			Variable v = (Variable)vd.getField(i);

			String kind = Variable.kindToStr(v.getKind());
			Element elVar = getVariablesElement(variables,kind);
			Element elField = createElement("Field");
			v.assignTo(elField);
			elVar.appendChild(elField);
		}

		// Groups are attached only after all fields are filled, in the order each kind first
		// appeared.
		for(int i=0;i<_list.size();i++) {
			Element elVar = (Element)_list.get(i);
			el.appendChild(elVar);
		}

		// 展開したかどうか
		StringBuffer collapse = new StringBuffer();
		// Checks kinds 1 to 4; e.g. if kinds 2 and 4 are collapsed, the attribute holds their two
		// names separated by one space.
		for(int i=1;i<=4;i++) {
			boolean b = variables.isExpand(i);
			if(!b) {
				collapse.append(Variable.kindToStr(i)).append(" ");
			}
		}
		// When every kind is expanded, the attribute is left out.
		if(collapse.length() > 0)
			el.setAttribute("collapse",collapse.toString().trim());
	}
}
