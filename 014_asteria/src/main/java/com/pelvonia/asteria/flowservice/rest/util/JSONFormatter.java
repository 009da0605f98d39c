package com.pelvonia.asteria.flowservice.rest.util;

import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.flowservice.rest.servlet.ContentsFormatter;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import javax.servlet.ServletException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Turns response contents into JSON bytes. A DOM Document becomes {"root":{...}}: an element
 * holding only text becomes a string, any other element an object, and repeated child names an
 * array. Any other object is written as its toString().
 */
public class JSONFormatter implements ContentsFormatter {

	@Override
	public int getFormatType() {
		return Const.FORMAT_JSON;
	}

	@Override
	public byte[] format(Object contents, String encoding) throws ServletException {
		try {
			if (contents instanceof Document) {
				JSONObject json = new JSONObject();
				parse(((Document) contents).getDocumentElement(), json);
				return json.toString().getBytes(encoding);
			} else {
				return contents.toString().getBytes(encoding);
			}
		} catch (JSONException e) {
			throw new ServletException(e);
		} catch (IOException e) {
			throw new ServletException(e);
		}
	}

	/**
	 * Puts the element content under its own name into parentjson. Each child is first parsed
	 * into a holder of its own, so an override sees its element alone under parentjson, and is
	 * then accumulated into this element's object.
	 */
	protected void parse(Node content, JSONObject parentjson) throws JSONException {
		if (content.getNodeType() != Node.ELEMENT_NODE) {
			return;
		}
		String name = content.getNodeName();
		if (isTextElement(content)) {
			parentjson.put(name, content.getTextContent());
			return;
		}
		JSONObject json = new JSONObject();
		for (Node child = content.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			JSONObject holder = new JSONObject();
			parse(child, holder);
			json.accumulate(child.getNodeName(), holder.opt(child.getNodeName()));
		}
		parentjson.put(name, json);
	}

	/**
	 * An element with child nodes that are all text is a text element; an element with no child
	 * node at all is an (empty) container.
	 */
	private boolean isTextElement(Node content) {
		if (!content.hasChildNodes()) {
			return false;
		}
		for (Node child = content.getFirstChild(); child != null; child = child.getNextSibling()) {
			short type = child.getNodeType();
			if (type != Node.TEXT_NODE && type != Node.CDATA_SECTION_NODE) {
				return false;
			}
		}
		return true;
	}
}
