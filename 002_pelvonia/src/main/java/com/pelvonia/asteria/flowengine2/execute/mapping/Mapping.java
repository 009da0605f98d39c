/*
 * Holds the items of one mapping definition and links them together. Items are added in order, and
 * function sub-items go to their parent function instead of the top-level list. resolveItemLinks
 * then turns each item's input synonyms into item references via findItemBySynonym. Once fixed,
 * the name, item list and links no longer change. The static stringToDump and dumpToString write
 * and read quoted, escaped string literals.
 */
package com.pelvonia.asteria.flowengine2.execute.mapping;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class Mapping
{
	private String name = null;
	private boolean fixed = false;

	private List<DefinitionItem> items = new ArrayList<DefinitionItem>(); // function definition

	public Mapping()
	{
	}

	public void setName(String name)
	{
		if (fixed)
		{
			return;
		}
		this.name = name;
	}

	public String getName()
	{
		return this.name;
	}

	/**
	 * Once set, setName and addItem do nothing and resolveItemLinks returns false without linking.
	 */
	public void fixed(boolean b)
	{
		fixed = true;
	}

	public boolean isFixed()
	{
		return fixed;
	}

	public void addItem(DefinitionItem item)
	{
		if (fixed)
		{
			return;
		}
		if (item.getType() == DefinitionItem.FUNCTION_SUB_ITEM)
		{
			// A sub-item named e.g. "calc#1" is attached as an output of the top-level item named
			// "calc"; if no item has that name, the sub-item is not stored.
			int index = item.getName().lastIndexOf('#');
			String componentName = item.getName().substring(0, index);
			Iterator<DefinitionItem> iterator = items.iterator();
			DefinitionItem di;
			while(iterator.hasNext())
			{
				di = iterator.next();
				if (Objects.equals(di.getName(), componentName))
				{
					di.addOutput(item);
					break;
				}
			}
		}
		else
		{
			items.add(item);
		}
	}

	public Iterator<DefinitionItem> items()
	{
		return items.iterator();
	}

	public int getItemCount()
	{
		return items.size();
	}

	public DefinitionItem getItem(int index)
	{
		return items.get(index);
	}

	/**
	 * synonym 으로 지정된 정보를 찾는다.
	 */
	public DefinitionItem findItemBySynonym(String synonym)
	{
		int len = items.size();
		DefinitionItem item, subFunctionItem;
		// Searches top-level items and their sub-items in list order and returns the first match,
		// or null.
		for(int index = 0; index < len; index++)
		{
			item = items.get(index);
			if (item.getSynonym().equals(synonym))
			{
				return item;
			}

			for(int i = 0; i < item.getOutputCount(); i++)
			{
				subFunctionItem = item.getOutput(i);
				if (subFunctionItem.getSynonym().equals(synonym))
				{
					return subFunctionItem;
				}
			}
		}
		return null;
	}

	/**
	 * 각 항목이 of input 으로 직접 지정한 항목의 연결을 수행한다.
	 */
	public boolean resolveItemLinks()
	{
		if (fixed)
		{
			return false;
		}

		// Returns false if any input synonym could not be found, though every found one is still
		// linked; a second call adds the found inputs again.
		boolean complete = true;
		for(DefinitionItem di : items)
		{
			int len = di.getInputItemCount();
			if (len > 0)
			{
				for(int ii = 0; ii < len; ii++)
				{
					String inputSynonym = di.getInputItem(ii);
					DefinitionItem found = this.findItemBySynonym(inputSynonym);
					if (found == null)
					{
						// input으로 지정한 symbol을 찾을 수 없다... output이 아닌 다른 Component의 항목을 잘 못 지정했다면 발생한다.
						complete = false;
					}
					else
					{
						di.addInput(found);
					}
				}
			}
		}
		return complete;
	}

	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		buf.append(name).append("[").append(items.size()).append("] fixex[").append(fixed).append("]\n");
		for (DefinitionItem item : items)
		{
			buf.append(item.toString()).append("\n");
		}
		return buf.toString();
	}

	public static String dumpToString(String literal)
	{
		if (literal == null)
		{
			return null;
		}
		if ("null".equals(literal))
		{
			return null;
		}
		// The literal is expected to be wrapped in quotes, which are skipped: the loop reads only
		// between the first and last character, so anything shorter than 3 characters gives "".
		if (literal.length() < 3)
		{
			return "";
		}

		char[] ch = literal.toCharArray();
		int len = ch.length - 1;
		StringBuilder buf = new StringBuilder();
		for(int idx = 1; idx < len; idx++)
		{
			// The escapes \t, \n, \\ and \" become tab, newline, backslash and quote.
			if (ch[idx] == '\\')
			{
				idx++;
				if (ch[idx] == 't')
				{
					buf.append('\t');
				}
				else if (ch[idx] == 'n')
				{
					buf.append('\n');
				}
				else if (ch[idx] == '\\')
				{
					buf.append('\\');
				}
				else if (ch[idx] == '\"')
				{
					buf.append('"');
				}
				else
				{
					buf.append('\\');
				}
			}
			else
			{
				buf.append(ch[idx]);
			}
		}
		return buf.toString();
	}

	public static String stringToDump(String value) throws IOException
	{
		StringWriter w = new StringWriter();
		Mapping.stringToDump(value, w);
		return w.toString();
	}

	public static void stringToDump(String value, Writer w) throws IOException
	{
		if (value == null)
		{
			// dumpToString 이 "null" 을 null 로 되돌린다.
			w.write("null");
			return;
		}
		char[] ch = value.toCharArray();
		// Output is wrapped in double quotes; quote and backslash get a backslash, tab and newline
		// become \t and \n, and a CR or CR LF pair becomes one \n, so dumpToString returns a
		// single newline for it.
		w.append('"');
		int len = ch.length;
		for(int idx = 0; idx < len; idx++)
		{
			if (ch[idx] == '\"')
			{
				w.append('\\').append(ch[idx]);
			}
			else if (ch[idx] == '\\')
			{
				w.append('\\').append(ch[idx]);
			}
			else if (ch[idx] == '\r')
			{
				w.append("\\n");
				if ((idx + 1 < len) && ch[idx + 1] == '\n')
				{
					idx++;
				}
			}
			else if (ch[idx] == '\n')
			{
				w.append("\\n");
			}
			else if (ch[idx] == '\t')
			{
				w.append("\\t");
			}
			else
			{
				w.append(ch[idx]);
			}
		}
		w.append('"');
	}
}
