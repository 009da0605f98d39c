/*
 * Builds a generic wizard page from XML. Each recognised child element (Editor, Text, Space,
 * Connection, TargetNamespace) becomes a PageAction, kept in document order. createPage calls init
 * on every action with the root context, and the inner page later runs execute on each action when
 * it builds its content pane. The page's prepare call is passed on to each action. Actions that
 * implement ValueHolder expose keyword/value pairs, which lets the item itself serve as a
 * ReplaceItem. processVelocity renders template text against util, FlowInfo and each page item's
 * keyword and value.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.specs.Util;
import com.pelvonia.asteria.flowengine2.util.velocity.InlineVelocity;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.jidesoft.swing.CheckBoxListWithSelectable;
import com.jidesoft.wizard.AbstractWizardPage;
import com.jidesoft.wizard.DefaultWizardPage;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.w3c.dom.Element;

public class DefaultPageItem extends PageItem implements ReplaceItem {
	private List<PageAction> _list = new ArrayList<PageAction>();

	protected void processOtherElement(Element el) {
		if (isTarget(el,"Editor")) {
			String keyword 	= el.getAttribute("keyword");
			// parseEditor returns null for an unknown type, so such an Editor element is dropped
			// without any action being added.
			JComponent c = parseEditor(el);
			if (c != null)
				_list.add(new AddComponent(keyword,c,el));
		}
		else if (isTarget(el,"Text")) {
			_list.add(new AddText(DOMUtil.getChildText(el)));
		}
		else if (isTarget(el,"Space")) {
			_list.add(new AddSpace());
		}
		else if (isTarget(el,"Connection")) {
			String keyword = el.getAttribute("keyword");
			String type 	= el.getAttribute("type");
			_list.add(new AddConnection(keyword,type));
		}
		else if (isTarget(el,"TargetNamespace")) {
			String keyword = el.getAttribute("keyword");
			_list.add(new AddTargetNamespace(keyword));
		}
	}

	private JComponent parseEditor(Element el) {
		String type = el.getAttribute("type");
		if ("text".equals(type)) {
			// Defaults are 20 columns and one row. A missing or non-numeric attribute keeps the
			// default, so row="x" col="30" still yields a 30-column single-line field.
			int col = 20;
			int row = 1;
			if (el.getAttributeNode("col") != null) {
				try {
					col = Integer.parseInt(el.getAttribute("col"));
				}
				catch (NumberFormatException nfe) {
				}
			}
			if (el.getAttributeNode("row") != null) {
				try {
					row = Integer.parseInt(el.getAttribute("row"));
				}
				catch (NumberFormatException nfe) {
				}
			}
			// Only a row count of exactly 1 gives a JTextField; any other count gives a
			// word-wrapping JTextArea.
			if (row == 1)
				return new JTextField(col);
			else {
				JTextArea text = new JTextArea(row,col);
				text.setWrapStyleWord(true);
				return text;
			}
		}
		else if ("choice".equals(type) || "editableChoice".equals(type)) {
			JComboBox ret = new JComboBox();
			// The combo box is created empty; only "editableChoice" lets the user type a value.
			ret.setEditable("editableChoice".equals(type));
			return ret;
		}
		else if ("checkbox".equals(type)) {
			String caption = DOMUtil.getChildText(el);
			JCheckBox ret = new JCheckBox(caption);
			// Boolean.valueOf selects the box only for "true" in any case. A missing attribute
			// reads as an empty string and leaves the box unchecked.
			ret.setSelected(Boolean.valueOf(el.getAttribute("checked")));
			return ret;
		}
		else if ("list".equals(type)) {
			CheckBoxListWithSelectable list = new CheckBoxListWithSelectable();
			return list;
		}
		return null;
	}

	/**
	 * The item returns itself, so its keywords and get serve as the page's value.
	 */
	public Object getValue() {
		return this;
	}

	/**
	 * Only ValueHolder actions contribute, in list order, and duplicate keywords are kept.
	 */
	public Iterator keywords() {
		ArrayList list = new ArrayList();
		for (int i = 0 ; i < _list.size(); i ++) {
			Object o = _list.get(i);
			if (o instanceof ValueHolder) {
				ValueHolder vh = (ValueHolder)o;
				list.add(vh.getKeyword());
			}
		}
		return list.iterator();
	}

	/**
	 * On duplicate keywords the first matching ValueHolder wins; with no match the result is null.
	 */
	public Object get(String name) {
		for (int i = 0 ; i < _list.size(); i ++) {
			Object o = _list.get(i);
			if (o instanceof ValueHolder) {
				ValueHolder vh = (ValueHolder)o;
				if (vh.getKeyword().equals(name))
					return vh.getValue();
			}
		}

		return null;
	}

	/**
	 * init runs on every action here, before the page exists, because execute only runs later from
	 * the page's initContentPane.
	 */
	public AbstractWizardPage createPage(RootContext rc, boolean bFirst, boolean bLast) {
		for (int i = 0 ; i < _list.size(); i ++) {
			PageAction a = _list.get(i);
			a.init(rc);
		}
		return new DefaultPage(getTitle(),getDescription(),bFirst,bLast);
	}


	private void doInitContentPane(DefaultWizardPage page) {
		for (int i = 0 ; i < _list.size(); i ++) {
			PageAction a = _list.get(i);
			a.execute(page);
		}
	}

	private class DefaultPage extends WizardPage implements PreparablePage {
		public DefaultPage(String title, String desc, boolean bFirst, boolean bLast) {
			super(title,desc,bFirst,bLast);
		}

		protected void initContentPane() {
			super.initContentPane();
			doInitContentPane(this);
		}

		/**
		 * Forwards the flow info and page list to every action in the same order they were parsed.
		 */
		public void prepare(ReplaceItem flowInfo, List<PageItem> list) {
			for (int i = 0 ; i < _list.size(); i ++) {
				_list.get(i).prepare(flowInfo, list);
			}
		}
	}

	/**
	 * A null text returns null. Any failure while loading or merging the template has its stack
	 * trace printed and is rethrown as an IllegalStateException with no message.
	 */
	public static String processVelocity(String text, ReplaceItem flowInfo, List<PageItem> list) {
		if (text == null) return null;
		try {
			Template template = InlineVelocity.getTemplate(text);

			VelocityContext vcontext = new VelocityContext();
			vcontext.put("util", new Util());
			vcontext.put("FlowInfo",flowInfo);

			for (int i = 0 ; i < list.size(); i ++) {
				PageItem item = list.get(i);
				String keyword = item.getKeyword();
				Object value = item.getValue();
				// Items with a null or empty keyword or a null value are skipped. A later item
				// with the same keyword overwrites an earlier one, and a keyword of "util" or
				// "FlowInfo" replaces that entry.
				if (keyword != null && keyword.length() > 0 && value != null)
					vcontext.put(keyword,value);
			}

			StringWriter writer = new StringWriter();
			template.merge( vcontext, writer );
			writer.close();
		
			return writer.toString();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException();
		}
	}
}
