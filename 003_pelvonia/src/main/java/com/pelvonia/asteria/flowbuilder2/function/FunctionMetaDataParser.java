/*
 * Builds FunctionMetaData from a function definition XML element. Common object attributes go
 * through the base parser, and Input and Output child elements become connector sets. Default
 * connector sets are filled in only when no child defined them. Problems are reported through
 * processError with a numeric code, and parsing carries on with a fallback value instead of
 * stopping.
 */
package com.pelvonia.asteria.flowbuilder2.function;

import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaDataParser;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.plugin.DefaultInspectorAdapter;
import com.pelvonia.asteria.flowbuilder2.property.PropertyFactory;

import org.w3c.dom.Element;

public class FunctionMetaDataParser extends BaseObjectMetaDataParser
{
	public FunctionMetaDataParser(PropertyFactory factory)
	{
		super(factory);
	}

	public BaseObjectMetaData parse(Element el)
		throws ParseException
	{
		FunctionMetaData meta = new FunctionMetaData();
		processObjectElement(meta, el);
		meta.addBaseObjectListener(new DefaultInspectorAdapter(), true);//Default Inspector

		// set default input, output
		if (meta.getInputConnectorSet() == null)
		{
			// A missing or empty inputCount gives one input accepting a single link; "0" leaves
			// the function with no input connector set at all.
			int n = getAcceptCount(el.getAttribute("inputCount"));
			if (n != 0)//if disabled, keep it.
			{
				FunctionInputConnector con = new FunctionInputConnector();
				con.setAcceptLinkCount(n);
				meta.setInputConnectorSet(new ConnectorSet(con, 2));
			}
		}
		if (meta.getOutputConnectorSet() == null)
		{
			FunctionOutputConnector con = new FunctionOutputConnector();
			meta.setOutputConnectorSet(new ConnectorSet(con, 4));
		}

		return meta;
	}

	private int getAcceptCount(String text)
	{
		// Maps "" (the DOM value for an absent attribute) to 1, "unbounded" to -1, and
		// non-negative integers to themselves; "-1" is also accepted. A value such as "-3" or
		// "abc" reports error 2062 and falls back to 1.
		if (text.length() == 0) return 1;//single as default
		if (text.equals("unbounded"))
		{
			return -1;
		}
		try
		{
			int ret = Integer.parseInt(text);
			if (ret < 0 && ret != -1) throw new NumberFormatException();
			return ret;
		}
		catch (NumberFormatException nfe)
		{
			super.processError(2062, text);
			return 1;
		}
	}

	protected void processObjectChildElement(BaseObjectMetaData meta, Element el)
	{
		// Children other than Input and Output are ignored here.
		if (isTarget(el, "Input"))
		{
			processInput((FunctionMetaData)meta, el);
		}
		else if (isTarget(el, "Output"))
		{
			processOutput((FunctionMetaData)meta, el);
		}
	}

	private void processInput(FunctionMetaData meta, Element el)
	{
		String name = el.getAttribute("name");
		// An unnamed Input is called "Input". The first Input creates the set and later ones
		// become sub-connectors. A repeated name reports error 2066 and is skipped, so two unnamed
		// Inputs keep only the first.
		if (name.length() == 0) name = "Input";
		FunctionInputConnector con = new FunctionInputConnector(name);
		con.setAcceptLinkCount(getAcceptCount(el.getAttribute("count")));
		ConnectorSet cs = meta.getInputConnectorSet();
		if (cs == null)
		{
			cs = new ConnectorSet(con, 2);
			meta.setInputConnectorSet(cs);
		}
		else
		{
			if (cs.getConnector(name) != null)
			{
				super.processError(2066, name);
				return;
			}
			cs.addSubConnector(con);
		}
	}

	private void processOutput(FunctionMetaData meta, Element el)
	{
		// Only one Output element is allowed; a second one reports error 2066 and is ignored.
		if (meta.getOutputConnectorSet() != null)
		{
			super.processError(2066, "Output");
			return;
		}
		
		// The count stays 1 when parsing fails. A missing attribute parses as "" and so also
		// reports error 2073.
		int count = 1;
		try
		{
			count = Integer.parseInt(el.getAttribute("count"));
		}
		catch (NumberFormatException e)
		{
			super.processError(2073, el.getAttribute("count"));
		}
		// The first connector is named "default" and the extras are numbered from 2: a count of 3
		// yields "default", "2" and "3", while a count of 1 or less yields only "default".
		FunctionOutputConnector con = new FunctionOutputConnector("default");
		ConnectorSet cs = new ConnectorSet(con, 4);
		for (int i = 1; i < count; i++)
		{
			cs.addSubConnector(new FunctionOutputConnector(Integer.toString(i+1)));
		}
		meta.setOutputConnectorSet(cs);
	}
}
