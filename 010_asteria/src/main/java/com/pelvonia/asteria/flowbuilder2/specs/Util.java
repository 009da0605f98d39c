/*
 * Static helpers that turn flow-builder objects into strings for HTML output: escaping and
 * line-break conversion, property filtering and value rendering, type tests on properties,
 * difference lookup and printing, number and date formatting, and icon file names for connection
 * entries. Several helpers return "&nbsp;" or "" for a missing value depending on a bBlank flag.
 * The difference helpers share the DUMMY object: getDifference returns it when no child matches,
 * and isValid recognises it by reference.
 */
package com.pelvonia.asteria.flowbuilder2.specs;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ExcelonConnectionEntry;
import com.pelvonia.asteria.connection.FTPConnectionEntry;
import com.pelvonia.asteria.connection.HTTPConnectionEntry;
import com.pelvonia.asteria.connection.IMAP4ConnectionEntry;
import com.pelvonia.asteria.connection.JNDIConnectionEntry;
import com.pelvonia.asteria.connection.NeoCoreConnectionEntry;
import com.pelvonia.asteria.connection.NotesConnectionEntry;
import com.pelvonia.asteria.connection.POP3ConnectionEntry;
import com.pelvonia.asteria.connection.QueueConnectionEntry;
import com.pelvonia.asteria.connection.RDBConnectionEntry;
import com.pelvonia.asteria.connection.SMTPConnectionEntry;
import com.pelvonia.asteria.connection.TaminoConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.property.SubFlowProperty;
import com.pelvonia.asteria.flowbuilder2.property.SubFunctionProperty;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.property.editor.SubFlowPropertyRenderer;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowdiff.diff.StreamDiff;
import com.pelvonia.asteria.version.ProductInfo;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.diff.Difference;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.provider.ChoiceItemProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Util 
{
	// placeholder returned when a child difference is not found (type 3 = modified)
	private static final Difference DUMMY = new Difference(null, "", 3);

	public static String getDescription(Description desc)
	{
		if(desc == null)
			return "";
		else
		{
			String ret = desc.getText();
			return ret == null ? "" : ret;
		}
	}

	/**
	 * Leaves out the property named "Name" and any property of type "password", and keeps the rest
	 * in iteration order.
	 */
	public static List getProperties(PropertyHolder holder)
	{
		ArrayList list = new ArrayList();

		Iterator it = holder.getProperties();
		while(it.hasNext())
		{
			Property prop = (Property) it.next();
			if("Name".equals(prop.getName()))
				continue;
			else if(prop.getType().equals("password"))
				continue;
			else
				list.add(prop);
		}

		return list;
	}

	public static String nullCheck(Object o)
	{
		return o == null ? "" : o.toString();
	}

	/**
	 * Unlike nullCheck, also treats an object whose string form is empty as null.
	 */
	public static boolean isNull(Object o)
	{
		return o == null || o.toString().length() == 0;
	}

	public static String getSharp()
	{
		return "#";
	}
	public static String getPipe()
	{
		return "|";
	}
	public static String addBR(Object o)
	{
		return addBR(o, true, true);
	}
	public static String addBR(Object o, boolean bBlank)
	{
		return addBR(o, bBlank, true);
	}
	/**
	 * Turns CRLF, a lone CR and a lone LF each into one "<br>\r\n". For example, "a\r\nb" gives
	 * "a<br>\r\nb". Null, empty or a literal "&nbsp;" give "&nbsp;" when bBlank is set, else "".
	 * bEscape controls escaping of < > " &, but line breaks are converted either way.
	 */
	public static String addBR(Object o, boolean bBlank, boolean bEscape)
	{
		if(o == null)
			return bBlank ? "&nbsp;" : "";

		String s = o.toString();
		// A value that is already "&nbsp;" counts as blank, so it is not escaped into
		// "&amp;nbsp;".
		if(s == null || s.length() == 0 || "&nbsp;".equals(s))
			return bBlank ? "&nbsp;" : "";

		StringBuffer buf = new StringBuffer(s.length());
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// For CRLF the CR is skipped and the LF after it writes the single break; a CR at the
			// end or before any other character writes its own break.
			if(c == '\r')
			{
				if(i + 1 < s.length() && s.charAt(i + 1) == '\n')
					continue;
				else
					buf.append("<br>\r\n");
			}
			else if(c == '\n')
				buf.append("<br>\r\n");
			else if(bEscape)
			{
				switch(c)
				{
				case '<':
					buf.append("&lt;");
					break;
				case '>':
					buf.append("&gt;");
					break;
				case '\"':
					buf.append("&quot;");
					break;
				case '&':
					buf.append("&amp;");
					break;
				default:
					buf.append(c);
					break;
				}
			}
			else
				buf.append(c);
		}
		return buf.toString();
	}

	public static boolean isCategoryProperty(Object o)
	{
		return o instanceof CategoryProperty;
	}
	public static boolean isStreamDiff(Object o)
	{
		return o instanceof StreamDiff;
	}

	/**
	 * Instance method, unlike the others: returns the Integers 0 to n-1, so n = 3 gives [0, 1, 2],
	 * and zero or negative n gives an empty list.
	 */
	public List loop(int n)
	{
		List list = new ArrayList();
		for(int i = 0; i < n; i++)
			list.add(new Integer(i));
		return list;
	}

	public static boolean isConnectionProperty(Object o)
	{
		if(!(o instanceof Property))
			return false;
		else
		{
			Property prop = (Property) o;
			return prop.getType().equals("connection");
		}
	}

	public static boolean isFlowProperty(Object o)
	{
		return o instanceof FlowProperty;
	}
	/**
	 * Tests the property returned by PropertyUtil.getNakedProperty rather than the one passed in,
	 * as isSubFunctionProperty does.
	 */
	public static boolean isSubFlowProperty(Object o)
	{
		if(!(o instanceof Property))
			return false;
		else
		{
			Property prop = (Property) o;
			prop = PropertyUtil.getNakedProperty(prop);
            return prop instanceof SubFlowProperty;
		}
	}
	public static boolean isSubFunctionProperty(Object o)
	{
		if(!(o instanceof Property))
			return false;
		else
		{
			Property prop = (Property) o;
			prop = PropertyUtil.getNakedProperty(prop);
            return prop instanceof SubFunctionProperty;
		}
	}

	/**
	 * True only for a property named "FilePath" whose owner is a Component with the object name
	 * "ExternalVariables".
	 */
	public static boolean isExternalVariablesFilePathProperty(Object o)
	{
		if(!(o instanceof Property))
			return false;
		else
		{
			Property prop = (Property) o;
			if(!"FilePath".equals(prop.getName()))
				return false;
			else
			{
				Object owner = prop.getOwner();
				if(owner instanceof Component
				&& ((Component)owner).getObjectName().equals("ExternalVariables")
				)
					return true;
				else
					return false;
			}
		}
	}

	public static int sum(int first, int second)
	{
		return first + second;
	}

	public static String getPropertyValue(Property prop)
	{
		return getPropertyValue(prop, true);
	}
	public static String getPropertyValue(Property prop, boolean bBlank)
	{
		String s = null;
		// A choice provider with a display-name provider turns the raw value into its display
		// name; otherwise the value's plain string form is used.
		ChoiceItemProvider cip = (ChoiceItemProvider) prop.getAdapter(ChoiceItemProvider.class);
		if(cip != null && cip.getChoiceItemDisplayNameProvider() != null)
			s = cip.getChoiceItemDisplayNameProvider().getDisplayName(prop.getValue());
		else
			s = prop.getValueAsString();

		if(s == null || s.length() == 0)
			return bBlank ? "&nbsp;" : "";
		else
		{
			// Sub-flow values pass through SubFlowPropertyRenderer only after the blank check, so
			// an empty value never reaches it.
			if(isSubFlowProperty(prop))
				s = SubFlowPropertyRenderer.getRenderingValue(s);
			return s;
		}
	}

	/**
	 * With bAmp false, & is copied unchanged so existing entities remain: "a&nbsp;<b" becomes
	 * "a&nbsp;&lt;b". Null input gives null.
	 */
	public static String escape(String s, boolean bAmp)
	{
		if(s == null)
			return null;

		StringBuffer buff = new StringBuffer(s.length());
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch(c)
			{
			case '<':
				buff.append("&lt;");
				break;
			case '>':
				buff.append("&gt;");
				break;
			case '"':
				buff.append("&quot;");
				break;
			case '&':
				if(bAmp)
					buff.append("&amp;");
				else
					buff.append(c);
				break;
			default:
				buff.append(c);
				break;
			}
		}

		return buff.toString();
	}

	public static String getProductName()
	{
		return ProductInfo.getName();
	}
	public static String getCopyright()
	{
		return ProductInfo.getCopyright();
	}

	public static List stringList(String str)
	{
		List list = new ArrayList();
		// readLine splits on LF, CR or CRLF and drops the terminators, so an empty string gives an
		// empty list; the catch is there because readLine and close declare IOException.
		BufferedReader r = new BufferedReader(new StringReader(str));
		try
		{
			String line = r.readLine();
			while(line != null)
			{
				list.add(line);
				line = r.readLine();
			}
			r.close();
		}
		catch(IOException ignore)
		{}
		return list;
	}

	/**
	 * Returns the first child whose name equals target, or the DUMMY object instead of null, so
	 * callers test the result with isValid.
	 */
	public static Difference getDifference(Difference diff, String target)
	{
		for(int i = 0; i < diff.getChildCount(); i++)
		{
			Difference child = diff.getChild(i);
			if(child.getName().equals(target))
				return child;
		}
		return DUMMY;
	}

	public static String diffTypeToStr(Difference diff)
	{
		// 1 = added, 2 = deleted, 3 = modified
		switch(diff.getType())
		{
		case 1:
			return UI.LABEL_ADD;
		case 2:
			return UI.LABEL_DELETE;
		case 3:
			return UI.LABEL_MODIFIED;
		default:
			// Any other type code throws instead of printing a blank label.
			throw new IllegalStateException();
		}
	}
	public static String printDifference(Difference diff)
	{
		return printDifference(diff, 0);
	}
	/**
	 * Each level adds two more "&nbsp;&nbsp;" units. For example, a direct child gets 4 "&nbsp;"
	 * and a grandchild gets 8.
	 */
	private static String printDifference(Difference diff, int indent)
	{
		StringBuilder buf = new StringBuilder();
		for(int i = 0; i < indent; i++)
			buf.append("&nbsp;&nbsp;");
		// Each line shows the type label, the name, the owner's class in parentheses and OLD/NEW
		// values when present; each child follows after "<br>" with indent + 2.
		buf.append(diffTypeToStr(diff)).append(": ").append(diff.getName());
		if(diff.getOwner() != null)
			buf.append("(").append(diff.getOwner().getClass().getName()).append(")");
		if(diff.getOldValue() != null)
			buf.append(" OLD: ").append(diff.getOldValue());
		if(diff.getNewValue() != null)
			buf.append(" NEW: ").append(diff.getNewValue());
		for(int i = 0; i < diff.getChildCount(); i++)
		{
			buf.append("<br>");
			buf.append(printDifference(diff.getChild(i), indent + 2));
		}
		return buf.toString();
	}
	public static boolean isValid(Difference diff)
	{
		// Reference comparison, so only the DUMMY instance itself is invalid.
		return diff != DUMMY;
	}

	public static Difference getDummy()
	{
		return DUMMY;
	}

	public static String formatDate(Date d, String format)
	{
		// Builds a new SimpleDateFormat from the given pattern on each call.
		return new SimpleDateFormat(format).format(d);
	}
	public static String formatDecimal(int n)
	{
		// Groups thousands, for example 1234567 gives "1,234,567" under an English default locale.
		return new DecimalFormat("#,##0").format(n);
	}

	/**
	 * Acts only when the first "/" in path is after position 0. fileName is propValue without its
	 * last extension, and newPath is path's directory part run through
	 * IndexWrapper.getDirectoryName plus "_" and fileName. Every occurrence of fileName in href is
	 * then replaced by newPath. For propValue "a.html" and path "x/y.html", fileName is "a" and
	 * the directory part is "x". A path that starts with "/" returns href unchanged.
	 */
	public static String deepDirectoryCheck(String propValue, String path, String href)
	{
		if(path.indexOf("/")>0)
		{
			String fileName = propValue.substring(0, propValue.lastIndexOf("."));
			String newPath = path.substring(0, path.lastIndexOf("/"));
			newPath = IndexWrapper.getDirectoryName(newPath);
			newPath = newPath + "_" + fileName;
			return href.replace(fileName, newPath);
		}
		return href;
	}
	
	public static String getConnectionEntryIconFile(ConnectionEntry entry)
	{
		String fileName="conn_common.png";
		// The first matching instanceof wins, so the order matters for entry types that extend one
		// another; null or unlisted types keep conn_common.png.
		if (entry instanceof RDBConnectionEntry) {fileName="conn_rdb.png";}
		else if (entry instanceof NotesConnectionEntry) {fileName="conn_notes.png";}
		else if (entry instanceof TaminoConnectionEntry) {fileName="conn_tamino.png";}
		else if (entry instanceof NeoCoreConnectionEntry) {fileName="conn_neocore.png";}
		else if (entry instanceof ExcelonConnectionEntry) {fileName="conn_luxeon.png";}
		else if (entry instanceof HTTPConnectionEntry) {fileName="conn_http.png";}
		else if (entry instanceof FTPConnectionEntry) {fileName="conn_ftp.png";}
		else if (entry instanceof SMTPConnectionEntry) {fileName="conn_smtp.png";}
		else if (entry instanceof POP3ConnectionEntry) {fileName="conn_pop3.png";}
		else if (entry instanceof IMAP4ConnectionEntry) {fileName="conn_imap4.png";}
		else if (entry instanceof QueueConnectionEntry) {fileName="conn_queue.png";}
		else if (entry instanceof JNDIConnectionEntry) {fileName="conn_jndi.png";}
		return fileName;
	}
	
}
