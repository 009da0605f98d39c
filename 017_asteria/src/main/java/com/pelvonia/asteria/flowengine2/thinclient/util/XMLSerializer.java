/*
 * Writes a DOM tree as UTF-8 XML text to an output stream. serialize walks elements recursively,
 * writing the attributes and then passing each child to writeNode. Text is escaped, while CDATA
 * sections, comments and processing instructions are written as they are. Node types that
 * writeNode does not list, such as entity references, produce no output. Only serialize(Document)
 * writes the XML declaration. Output is held in the writer, so close must be called to flush it,
 * and that also closes the stream.
 */
package com.pelvonia.asteria.flowengine2.thinclient.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public class XMLSerializer {

	private Writer writer;

	public XMLSerializer(OutputStream os){
		try{
			// Every Java platform must support UTF-8, so the catch is not reached in practice.
			writer = new OutputStreamWriter(os, "utf-8");
		}catch(UnsupportedEncodingException e){
			// ignored
		}
	}
	public void serialize(Document doc) throws IOException {
		writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		writeElement(doc.getDocumentElement());
	}
	public void serialize(Element el) throws IOException {
		writeElement(el);
	}
	public void close() throws IOException {
		writer.close();
	}
	private void writeNode(Node node, boolean bInAttr) throws IOException {
		switch(node.getNodeType()){
		case Node.ELEMENT_NODE:
			writeElement((Element)node);
			break;
		case Node.ATTRIBUTE_NODE:
			writeAttribute((Attr)node);
			break;
		case Node.TEXT_NODE:
			writeText((Text)node, bInAttr);
			break;
		case Node.CDATA_SECTION_NODE:
			writeCDATASection((CDATASection)node);
			break;
		case Node.PROCESSING_INSTRUCTION_NODE:
			writeProcessingInstruction((ProcessingInstruction)node);
			break;
		case Node.COMMENT_NODE:
			writeComment((Comment)node);
			break;
		}
	}
	private void writeElement(Element el) throws IOException {
		writer.write("<");
		// The tag name includes any prefix, and namespace declarations are written only where the
		// tree holds them as attributes.
		writer.write(el.getTagName());
		NamedNodeMap map = el.getAttributes();
		for(int i = 0; i < map.getLength(); i++){
			Attr attr = (Attr)map.item(i);
			writer.write(" ");
			writeAttribute(attr);
		}
		// Only an element with no child nodes at all is self-closing; an element holding an empty
		// text node gets separate open and close tags.
		if(!el.hasChildNodes()){
			writer.write("/>");
		}else{
			writer.write(">");
			Node node = el.getFirstChild();
			while(node != null){
				writeNode(node, false);
				node = node.getNextSibling();
			}
			writer.write("</");
			writer.write(el.getTagName());
			writer.write(">");
		}
	}
	private void writeAttribute(Attr attr) throws IOException {
		writer.write(attr.getNodeName());
		writer.write("=\"");
		Node node = attr.getFirstChild();
		if(node == null){
			String value = attr.getValue();
			if(value != null){
				writer.write(value);
			}
		}else{
			while(node != null){
				writeNode(node, true);
				node = node.getNextSibling();
			}
		}
		writer.write("\"");
	}
	private void writeText(Text text, boolean bInAttr) throws IOException {
		writeString(text.getNodeValue(), bInAttr);
	}
	private void writeCDATASection(CDATASection cdata) throws IOException {
		writer.write("<![CDATA[");
		writer.write(cdata.getNodeValue());
		writer.write("]]>");
	}
	private void writeProcessingInstruction(ProcessingInstruction pi) throws IOException {
		writer.write("<?");
		writer.write(pi.getNodeName());
		if(pi.getNodeValue().length() > 0){
			writer.write(" ");
			writer.write(pi.getNodeValue());
		}
		writer.write("?>");
	}
	private void writeComment(Comment comment) throws IOException {
		writer.write("<!--");
		writer.write(comment.getNodeValue());
		writer.write("-->");
	}
	private void writeString(String str, boolean bInAttr) throws IOException {
		boolean b = false;
		// Scans for the first character that needs escaping. If there is none, the string is
		// written unchanged without copying; otherwise convertEntity rewrites it from that index
		// on.
		for(int i = 0; i < str.length(); i++){
			char c = str.charAt(i);
			switch(c){
			case '&':
			case '<':
			case '>':
				b = true;
				break;
			// Double quotes only need escaping inside attribute values, which are delimited by
			// them.
			case '"':
				if(bInAttr){
					b = true;
				}
				break;
			case '\r':
				b = true;
				break;
			}
			if(b){
				str = convertEntity(str, i, bInAttr);
				break;
			}
		}
		writer.write(str);
	}
	/**
	 * Copies the part before idx unchanged and escapes the rest; for example "a<b" with idx 1
	 * becomes "a&lt;b".
	 */
	private String convertEntity(String str, int idx, boolean bInAttr){
		int len = str.length();
		StringBuffer buf = new StringBuffer(len * 2);
		buf.append(str.substring(0, idx));
		for(int i = idx; i < len; i++){
			char c = str.charAt(i);
			switch(c){
			case '&':
				buf.append("&amp;");
				break;
			case '<':
				buf.append("&lt;");
				break;
			case '>':
				buf.append("&gt;");
				break;
			case '"':
				if(bInAttr){
					buf.append("&quot;");
				}else{
					buf.append(c);
				}
				break;
			// A carriage return is written as a character reference because XML parsers normalize
			// literal line breaks, which would lose it.
			case '\r':
				buf.append("&#13;");
				break;
			default:
				buf.append(c);
				break;
			}
		}
		return buf.toString();
	}
}
