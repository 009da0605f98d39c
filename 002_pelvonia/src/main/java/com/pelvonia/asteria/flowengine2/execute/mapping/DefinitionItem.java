/*
 * One entry of a mapping definition: an input, output, function or function sub-item, with its
 * name, layer, synonym symbol, component and connector names and mapping type. Inputs are first
 * recorded as synonym strings and later resolved by Mapping.resolveItemLinks into item references.
 * Mapping.addItem attaches the sub-items of a composite function as outputs. getSynonym builds
 * synonym symbols from an index.
 */
package com.pelvonia.asteria.flowengine2.execute.mapping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DefinitionItem
{
	public static final int UNKNOWN = 0;
	public static final int INPUT = 1;
	public static final int OUTPUT = 2;
	public static final int FUNCTION = 3;
	public static final int FUNCTION_SUB_ITEM = 106;

	/**
	 * Alphabet of 18 characters from which getSynonym builds symbols.
	 */
	public static final char[] SYNONYM_CHARS = {'%', '&', '-', '^', '|', '[', ']', '{', '}', '@', '*', ':', '+', ';', '?', '_', '>', '<'};

	private int type = UNKNOWN;
	private String name = null;
	private String layer = null;
	private String synonym = null;
	private String componentName = null;
	private String connectorName = null;
	private int mappingType = 0;

	/**
	 * inputItems and inputs are filled separately, and inputs holds only the synonyms that
	 * resolveItemLinks could find, so the two counts can differ.
	 */
	private List<String> inputItems = new ArrayList<String>(); // input으로 지정된 (sysnonym) 표현
	private List<DefinitionItem> inputs = new ArrayList<DefinitionItem>(); // input으로 지정된 input 항목

	private List<DefinitionItem> outputs = new ArrayList<DefinitionItem>(); // composite function 인 경우 가지고 있는 하위 function item

	public DefinitionItem(int type)
	{
		this.type = type;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setSynonym(String synonym)
	{
		this.synonym = synonym;
	}

	public void setMappingType(int mappingType)
	{
		this.mappingType = mappingType;
	}

	public void setLayer(String layer)
	{
		this.layer = layer;
	}

	public void setComponentName(String name)
	{
		this.componentName = name;
	}

	public void setConnectorName(String name)
	{
		this.connectorName = name;
	}

	public int getType()
	{
		return this.type;
	}

	public String getName()
	{
		return this.name;
	}

	public String getSynonym()
	{
		return this.synonym;
	}

	public int getMappingType()
	{
		return this.mappingType;
	}

	public String getLayer()
	{
		return this.layer;
	}

	public String getComponentName()
	{
		return this.componentName;
	}

	public String getConnectorName()
	{
		return this.connectorName;
	}

	public void addInputItem(String synonym)
	{
		inputItems.add(synonym);
	}

	public int getInputItemCount()
	{
		return inputItems.size();
	}

	public String getInputItem(int index)
	{
		return inputItems.get(index);
	}

	public void addInput(DefinitionItem item)
	{
		inputs.add(item);
	}

	public int getInputCout()
	{
		return inputs.size();
	}

	public DefinitionItem getInput(int index)
	{
		return inputs.get(index);
	}

	public void addOutput(DefinitionItem item)
	{
		outputs.add(item);
	}

	public int getOutputCount()
	{
		return outputs.size();
	}

	public DefinitionItem getOutput(int index)
	{
		return outputs.get(index);
	}

	/**
	 * Debug용 문자열로 반환한다.
	 */
	@Override
	public String toString()
	{
		// The format is "name : Type[t]Mapping[m]", followed by the input synonyms and then the
		// output names, each list in parentheses with a space after every entry.
		StringBuilder buf = new StringBuilder();
		buf.append(name).append(" : Type[").append(type).append("]Mapping[").append(mappingType).append("]");
		buf.append('(');
		Iterator<String> inputIterator = inputItems.iterator();
		while (inputIterator.hasNext())
		{
			buf.append(inputIterator.next()).append(' ');
		}
		buf.append(')');
		buf.append('(');
		DefinitionItem di;
		Iterator<DefinitionItem> outputIterator = outputs.iterator();
		while (outputIterator.hasNext())
		{
			di = outputIterator.next();
			buf.append(di.getName()).append(' ');
		}
		buf.append(')');
		return buf.toString();
	}

	/**
	 * Mapping 심벌을 위한 색인으로 m 진수의 숫자 n 개를 만든다.
	 */
	public static String getSynonym(int idx)
	{
		// The last character is idx modulo 18; the quotient is divided down and its digits are
		// prepended, and a final remainder between 1 and 18 prepends the character at that value
		// minus one. E.g. idx 5 gives "[", idx 18 gives "%%" and idx 20 gives "%-".
		int len = SYNONYM_CHARS.length;
		int digitNum = idx % len;
		int num = idx / len;
		StringBuilder synonym = new StringBuilder();
		synonym.append(SYNONYM_CHARS[digitNum]);
		while(num > len)
		{
			digitNum = num % len;
			num = num / len;
			synonym.insert(0, SYNONYM_CHARS[digitNum]);
		}
		if (num > 0)
		{
			synonym.insert(0, SYNONYM_CHARS[num - 1]);
		}
		return synonym.toString();
	}
}
