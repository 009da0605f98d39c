package com.pelvonia.tool.report.stationery.markup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

/**
 * マークアップ文書要素の実装
 * 
 *
 * <div lang="ja">
 * <dl class="syncope">
 *   <dt>Description:</dt>
 *   <dd>
 *    マークアップ文書要素
 *   </dd>
 * </dl>
 * </div>
 */
public abstract class MarkupNode implements Markup {
	
	/**
	 * HashMap, so attribute order in toElement output is not fixed.
	 */
	private Map<String,String> attribute = null;
	private List<Markup> children = null;
	private Markup parent = null;
	private String name = null;
	
	/**
	 * Constructor
	 */
	protected MarkupNode(String nm) {
		name = nm;
		// Every node can hold children; text subclasses inherit this list too.
		children = new ArrayList<Markup>();
		attribute = new HashMap<String, String>();
	}
	/**
	 * @return children
	 */
	public List<Markup> getChildren() {
		// Returns the live list, so changes made through it alter this node directly.
		return children;
	}
	
	public Markup getChild(int i) {
		// Throws IndexOutOfBoundsException when i is outside the child list.
		return children.get(i);
	}
	
	/**
	 * 文書要素名を返却します
	 * @return 名前
	 */
	public String getName() {
		return name;
	}
	
	/** 
	 * @return Returns the parent.
	 */
	public Markup getParent() {
		return parent;
	}
	/* (非 Javadoc)
	 * @see com.pelvonia.tool.report.stationery.markup.Markup#add(com.pelvonia.tool.report.stationery.markup.Markup)
	 */
	public void add(Markup markup) {
		// Appends, allowing duplicates; a MarkupNode child gets this node as its parent.
		children.add(markup);
		if(markup instanceof MarkupNode) {
			((MarkupNode) markup).setParent(this);
		}
	}
	
	/* (非 Javadoc)
	 * @see com.pelvonia.tool.report.stationery.markup.Markup#detach()
	 */
	public Markup detach() {
		// A node with no parent is returned unchanged.
		if(this.parent != null) {
			parent.removeChild(this);
		}
		return this;
	}
	
	/* (非 Javadoc)
	 * @see com.pelvonia.tool.report.stationery.markup.Markup#removeChild(com.pelvonia.tool.report.stationery.markup.Markup)
	 */
	public boolean removeChild(Markup markup) {
		// Removes only the first occurrence, matched with equals.
		return children.remove(markup);
	}
	
	/**
	 * 親を設定します
	 * 
	 * @param parent
	 */
	protected void setParent(Markup parent) {
		this.parent = parent;
	}
	
	/**
	 * マークアップ文書要素をXMLに変換します
	 * 
	 * @see com.pelvonia.tool.report.stationery.markup.Markup#toElement()
	 */
	public Element toElement() {
		// Recursive: attributes first, then each child converted in list order.
		Element el = new Element(getName());
		if(attribute.size() > 0) {
			Iterator<String> itr = attribute.keySet().iterator();
			while(itr.hasNext()) {
				String k = itr.next();
				el.setAttribute(k , attribute.get(k));
			}
		}
		if(children.size() > 0) {
			for (Markup markup : children) {
				el.addContent(markup.toElement());
			}
		}
		return el;
	}

	/* (非 Javadoc)
	 * @see com.pelvonia.tool.report.stationery.markup.Markup#setAttribute(java.lang.String, java.lang.String)
	 */
	public void setAttribute(String k , String v) {
		attribute.put(k, v);
	}

	/**
	 * 属性値を返却します
	 * 
	 * @param k
	 * @return
	 */
	public String getAttribute(String k) {
		return attribute.get(k);
	}

	/**
	 * マークアップ文書要素をXML文字列に変換します
	 * 
	 * @param markup
	 * @return
	 */
	public static String toString(Markup markup) {
		return toString(markup.toElement());
	}
	
	/**
	 * 要素をXML文字列に変換します
	 * 
	 * @param el
	 * @return
	 */
	public static String toString(Element el) {
		// Default outputter settings, unlike the explicit format used by MarkupWriter.
		XMLOutputter output = new XMLOutputter();
		return output.outputString(el);
	}
}
