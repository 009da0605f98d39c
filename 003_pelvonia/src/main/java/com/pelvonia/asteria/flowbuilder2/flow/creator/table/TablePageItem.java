/*
 * Reads a table page's settings from an XML element, fills in defaults for missing attributes, and
 * builds a TableWizardPage from them. The page and getValue share one TablePageInfo, so the table
 * and connection chosen in the page are what getValue returns.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator.table;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.flow.creator.PageItem;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.util.StringUtil;
import com.jidesoft.wizard.AbstractWizardPage;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

public class TablePageItem extends PageItem
{
	private String _connectionType;
	private String _tableSelectLabel;
	private String _tableLabel;
	private String[] _fieldLabels;
	private String _subTableLabel;
	private Map<String, String> _parameters;

	/**
	 * One instance lasts for the item's lifetime; createPage empties it rather than replacing it,
	 * so a reference obtained from getValue stays current.
	 */
	private TablePageInfo _pageInfo = new TablePageInfo();

	@Override
	public Object getValue()
	{
		return _pageInfo;
	}

	@Override
	public AbstractWizardPage createPage(RootContext rootContext, boolean bFirst, boolean bLast)
	{
		_pageInfo.clear();
		return new TableWizardPage(getTitle(), getDescription(), bFirst, bLast, 
				rootContext.getConnectionProvider(), 
				_pageInfo, 
				_connectionType, _tableSelectLabel, _tableLabel, _subTableLabel, _fieldLabels, _parameters);
	}

	@Override
	public void setup(Element el)
	{
		super.setup(el);

		_connectionType = el.getAttribute("connectionType");
		if (StringUtil.isEmpty(_connectionType))
			_connectionType = "RDBConnection";
		_tableSelectLabel = el.getAttribute("tableSelectLabel");
		if (StringUtil.isEmpty(_tableSelectLabel))
			_tableSelectLabel = UI.LABEL_SELECT_TABLE;
		_tableLabel = el.getAttribute("tableLabel");
		if (StringUtil.isEmpty(_tableLabel))
			_tableLabel = UI.LABEL_TABLE_NAME;
		// A comma list such as "Name,Type" yields two labels; without the attribute, the field
		// name and field type labels are used.
		String strFieldLabels = el.getAttribute("fieldLabel");
		if (StringUtil.isEmpty(strFieldLabels))
			_fieldLabels = new String[] { UI.LABEL_FIELD_NAME, UI.LABEL_FIELD_TYPE };
		else
			_fieldLabels = strFieldLabels.split(",");
		_subTableLabel = el.getAttribute("subTableLabel");
		// Null rather than empty tells the page to leave out the sub-table row.
		if (StringUtil.isEmpty(_subTableLabel))
			_subTableLabel = null;

		String strParameter = el.getAttribute("parameter");
		if (!StringUtil.isEmpty(strParameter))
			_parameters = parseParameter(strParameter);
	}

	/**
	 * Splits on tab, CR and LF, and each token splits at its first '='. So "a=1\nb=x=y\nc" gives
	 * a→"1", b→"x=y" and c→null, and a repeated key keeps its last value.
	 */
	private Map<String, String> parseParameter(String str)
	{
		Map<String, String> map = new HashMap<String, String>();
		StringTokenizer st = new StringTokenizer(str, "\t\r\n");
		while(st.hasMoreTokens())
		{
			String token = st.nextToken();
			String key = token;
			String value = null;
			int idx = token.indexOf('=');
			if (idx != -1)
			{
				key = token.substring(0, idx);
				value = token.substring(idx + 1);
			}
			map.put(key, value);
		}
		return map;
	}
}
