package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.parser.SerializerBase;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldFixedLength;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML;
import com.pelvonia.asteria.flowbuilder2.stream.field.Namespace;
import com.pelvonia.asteria.flowbuilder2.stream.field.XMLFieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class converts between binder specific stream definition objects 
 * ({@link FieldDefinition}, {@link CategoryProperty}) and FFT XML document 
 * ({@link Document}).
 */
public class FFTUtil {

	public static final String E_DATABASE = "database";
	public static final String E_TABLE = "table";
	public static final String E_RECORD = "record";
	public static final String E_FIELD = "field";
	public static final String E_NAMESPACE = "Namespace";

	public static final String A_NAME = "name";
	public static final String A_TYPE = "type";
	public static final String A_AUTO_EXPAND = "autoExpand";

	public static final String NAME_COLUMN = "Name";
	public static final String TYPE_COLUMN = "Type";
	public static final String A_EXPANDED = "_expanded";
	public static final String REPEAT_COLUMN = "Repeat";
	public static final String NODETYPE_COLUMN = "NodeType";
	public static final String LABEL_COLUMN = "Label";

	public static final String ATTRIBUTE_NODETYPE = "Attribute";

	public static final String START_POSITION_COLUMN = "StartPosition";
	public static final String LENGTH_COLUMN = "Length";
	public static final String FRACTION_LENGTH_COLUMN = "FractionLength";

	public static final String ELEMENT_NODETYPE = "Element";
	
	public static final String XMLNS_NAMESPACE = 
			"http://www.w3.org/2000/xmlns/";
	public static final String A_PREFIX = "prefix";
	public static final String A_URI = "uri";
	public static final String DEFAULT_NAMESPACE_PREFIX = "#default";

	/**
	 * Returns FFT XML Document, which contains field information 
	 * defined in the <code>fd</code>.
	 * 
	 * @param fd the field definition.
	 * @return a document which represents field definition.
	 */
	public static Document toDocument(FieldDefinition fd) {
		Element record = createSkeleton(fd.getType());
		Document doc = record.getOwnerDocument();
		
		if (fd instanceof XMLFieldDefinition) {
			XMLFieldDefinition xfd = (XMLFieldDefinition)fd;
			int depth = 0;
			Element parent = record;
			
			List nsList = xfd.getNamespaceList();
			if (nsList != null) {
				for (int i = 0; i < nsList.size(); i++) {
					Namespace ns = (Namespace)nsList.get(i);
					// Namespace elements are appended to the record before any field element.
					Element namespace = doc.createElementNS(null, E_NAMESPACE);
					namespace.setAttribute(A_PREFIX, ns.getPrefix());
					namespace.setAttribute(A_URI, ns.getURI());
					record.appendChild(namespace);
				}
			}
	
			for (int i = 0; i < fd.size(); i++) {
				FieldXML f = (FieldXML)fd.getField(i);
				Element field = doc.createElementNS(null, E_FIELD);
				field.setAttribute(NAME_COLUMN, f.getName());
				field.setAttribute(TYPE_COLUMN, f.getType().toString());
				field.setAttribute(REPEAT_COLUMN, String.valueOf(f.isRepeat()));
				field.setAttribute(NODETYPE_COLUMN, f.isAttribute() ? 
						ATTRIBUTE_NODETYPE : ELEMENT_NODETYPE);
				if (f.getLabel() != null) {
					field.setAttribute(LABEL_COLUMN, f.getLabel());
				}
				if (f.isExpand()) {
					// Written only when true; a missing attribute reads back as false.
					field.setAttribute(A_EXPANDED, "true");
				}
				
				// Fields are stored flat, each with a depth, and are rebuilt here as nested
				// elements. A deeper field nests under the field appended just before it, which is
				// the current parent's last child.
				if (depth != f.getDepth()) {
					if (depth < f.getDepth()) {
						parent = (Element)parent.getLastChild();
					} else {
						// climb up one level for each level of depth left
						for (int d = depth; d > f.getDepth(); d--) {
							parent = (Element)parent.getParentNode();
						}
					}
				}
				parent.appendChild(field);
				// Depth is remembered after appending, so the next field is compared against this
				// one.
				depth = f.getDepth();
			}
		} else {
			for (int i = 0; i < fd.size(); i++) {
				Field f = fd.getField(i);
				Element field = doc.createElementNS(null, E_FIELD);
				field.setAttribute(NAME_COLUMN, f.getName());
				field.setAttribute(TYPE_COLUMN, f.getType().toString());
				if (f instanceof FieldFixedLength) {
					FieldFixedLength ffl = (FieldFixedLength)f;
					field.setAttribute(START_POSITION_COLUMN, String.valueOf(ffl.getStartPos()));
					field.setAttribute(LENGTH_COLUMN, String.valueOf(ffl.getLength()));
					field.setAttribute(FRACTION_LENGTH_COLUMN, String.valueOf(ffl.getFractionLength()));
				}
				record.appendChild(field);
			}
		}
		
		return doc;
	}

	/**
	 * Builds the empty database/table/record skeleton and returns the record element, which every
	 * field is appended under. The table's type attribute is written only when type is non-null.
	 */
	private static Element createSkeleton(String type) {
		Document doc = DOMUtil.newInstance().createDocument(
				null, E_DATABASE, null);
		Element root = doc.getDocumentElement();
		Element table = doc.createElementNS(null, E_TABLE);
		if (type != null) {
			table.setAttribute(A_TYPE, type);
		}
		root.appendChild(table);
		Element record = doc.createElementNS(null, E_RECORD);
		table.appendChild(record);
		return record;
	}

	/**
	 * Returns null unless the document is database/table/record. Callers then add nothing, so a
	 * document in any other shape imports as an empty definition.
	 */
	private static Element getRecordElement(Document doc) {
		Element root = doc.getDocumentElement();
		if (!DOMUtil.isQName(root, null, E_DATABASE)) {
			return null;
		}
		Element table = DOMUtil.getChild(root, E_TABLE);
		if (table == null) {
			return null;
		}
		return DOMUtil.getChild(table, E_RECORD);
	}
	
	/**
	 * Reads stream type from FFT XML Document. The method returns 
	 * stream type constants which are defined in the {@link StreamType}.
	 * 
	 * <p> Type of a stream can be defined in the <code>type</code> attribute 
	 * of the <code>table</code> element.</p>
	 * 
	 * @param doc the document to retrieve stream type.
	 * @return stream type constant of {@link StreamType}, or 0 if the 
	 *         document has no table.
	 */
	public static int getFFTType(Document doc) {
		Element root = doc.getDocumentElement();
		if (!DOMUtil.isQName(root, null, E_DATABASE)) {
			return 0;
		}
		Element table = DOMUtil.getChild(root, E_TABLE);
		if (table == null) {
			return 0;
		}
		return StreamType.strToType(table.getAttribute(A_TYPE));
	}

	/**
	 * Assigns field information in the FFT XML Document to the 
	 * {@link FieldDefinition}. The method returns {@link UndoableEdit} 
	 * object returned by {@link FieldDefinition#importFieldDefinition(FieldDefinition fd2)}.
	 * 
	 * @param doc the document element which contains field information.
	 * @param fd the field definition to be replaced.
	 * @return {@link UndoableEdit}.
	 * @throws ParseException if it fails to parse document element.
	 */
	public static UndoableEdit assignTo(Document doc, FieldDefinition fd) 
			throws ParseException {
		// The clone is emptied and filled, and fd is changed only by importFieldDefinition. A
		// ParseException thrown while building therefore leaves fd untouched.
		FieldDefinition fd2 = (FieldDefinition)fd.clone();
		for (int i = fd2.size() - 1; i >= 0; i--) {
			fd2.remove(i);
		}
		buildFieldDefinition(fd2, doc);
		return fd.importFieldDefinition(fd2);
	}

	private static void buildFieldDefinition(FieldDefinition fd, Document doc)
			throws ParseException {
		Element record = getRecordElement(doc);
		if (record == null) {
			return;
		}
		
		if (fd instanceof XMLFieldDefinition) {
			XMLFieldDefinition xfd = (XMLFieldDefinition)fd;
			// Starts from an empty namespace list, so only the namespaces in the document are
			// kept.
			xfd.setNamespaceList(new ArrayList());
			buildXMLFieldDefinition(xfd, record, 0);
		} else {
			for (Node node = record.getFirstChild(); node != null; 
					node = node.getNextSibling()) {
				if (!DOMUtil.isQName(node, null, E_FIELD)) {
					continue;
				}
				Element field = (Element)node;
				NamedNodeMap attrMap = field.getAttributes();
				String name = getAttribute(attrMap, NAME_COLUMN);
				String strType = getAttribute(attrMap, TYPE_COLUMN);
				FieldType type = 
						(strType == null) ? null : FieldType.strToType(strType);
				// A missing name or an unrecognised type aborts the whole import rather than
				// skipping the field.
				if ((name == null) || (type == null)) {
					throw new ParseException("Failure parsing: " + 
							DOMUtil.getAsString(field));
				}
				
				Field f = fd.createField(name, type);
	
				if (f instanceof FieldFixedLength) {
					FieldFixedLength ffl = (FieldFixedLength)f;
					String strNum;
					strNum = getAttribute(attrMap, START_POSITION_COLUMN);
					if (strNum != null) {
						// Numbers that cannot be parsed are ignored, leaving the field's own
						// default.
						try {
							ffl.setStartPos(Integer.parseInt(strNum));
						} catch (NumberFormatException e) {}
					}
					strNum = getAttribute(attrMap, LENGTH_COLUMN);
					if (strNum != null) {
						try {
							ffl.setLength(Integer.parseInt(strNum));
						} catch (NumberFormatException e) {}
					}
					strNum = getAttribute(attrMap, FRACTION_LENGTH_COLUMN);
					if (strNum != null) {
						try {
							ffl.setFractionLength(Integer.parseInt(strNum));
						} catch (NumberFormatException e) {}
					}
				}
				fd.add(f);
			}
		}
	}

	private static void buildXMLFieldDefinition(XMLFieldDefinition fd, 
			Element parent, int depth) throws ParseException {
		for (Node node = parent.getFirstChild(); node != null; 
				node = node.getNextSibling()) {
			if (DOMUtil.isQName(node, null, E_FIELD)) {
				Element field = (Element)node;
				NamedNodeMap attrMap = field.getAttributes();
				String name = getAttribute(attrMap, NAME_COLUMN);
				String strType = getAttribute(attrMap, TYPE_COLUMN);
				FieldType type = (strType == null) ? null : 
						FieldType.strToType(strType);
				String strRepeat = getAttribute(attrMap, REPEAT_COLUMN);
				boolean repeat = (strRepeat == null) ? false : 
						Boolean.valueOf(strRepeat).booleanValue();
				String strNodeType = getAttribute(attrMap, NODETYPE_COLUMN);
				// 2: attribute node, 1: element node
				int nodeType = ATTRIBUTE_NODETYPE.equals(strNodeType) ? 2 : 1;
				String strExpanded = getAttribute(attrMap, A_EXPANDED);
				boolean expanded = (strExpanded == null) ? false : 
						Boolean.valueOf(strExpanded).booleanValue();
				
				if ((name == null) || (type == null)) {
					throw new ParseException("Failure parsing: " + 
							DOMUtil.getAsString(field));
				}
				
				FieldXML fx = new FieldXML(name, type, repeat, nodeType, depth);
				fx.setLabel(getAttribute(attrMap, LABEL_COLUMN));
				fx.setExpand(expanded);
				fd.add(fx);
				if (field.hasChildNodes()) {
					buildXMLFieldDefinition(fd, field, depth + 1);
				}
			} else if ((depth == 0) && DOMUtil.isQName(node, null, 
					E_NAMESPACE)) {
				Element namespace = (Element)node;
				NamedNodeMap attrMap = namespace.getAttributes();
				String prefix = getAttribute(attrMap, A_PREFIX);
				String uri = getAttribute(attrMap, A_URI);
				if ((prefix == null) || (uri == null)) {
					throw new ParseException("Failure parsing: " + 
							DOMUtil.getAsString(namespace));
				}
				fd.addNamespace(prefix, uri);
			}
		}
		// Runs at the end of every recursion level, so nested calls validate the definition built
		// so far. Any failure surfaces as ParseException.
		try {
			fd.validate();
		} catch (Exception e) {
			throw new ParseException(e);
		}
	}

	/**
	 * Returns FFT XML Document, which contains field information 
	 * defined in the <code>prop</code>.
	 * 
	 * @param prop {@link CategoryProperty}.
	 * @return a document which represents field definition.
	 */
	public static Document toDocument(CategoryProperty prop) {
		Element record = createSkeleton(null);
		Document doc = record.getOwnerDocument();
		
		for (int i = 0; i < prop.getRowCount(); i++) {
			CategoryItem item = prop.getItem(i);
			Element field = doc.createElementNS(null, E_FIELD);
			for (int j = 0; j < prop.getColumnCount(); j++) {
				// The column's Property converts the value to its string form. Setting it
				// overwrites that property's current value.
				Property p = prop.getProperty(j);
				Object value = item.getValue(p.getName());
				if (value != null) {
					try {
						p.setValue(value, false);
						String strValue = p.getValueAsString();
						// Attribute names are the column property names. A value that fails
						// conversion is omitted.
						field.setAttribute(p.getName(), strValue);
					} catch (PropertyException e) {
						// do nothing
					}
				}
			}
			record.appendChild(field);
		}
		return doc;
	}

	/**
	 * Assigns field information in the FFT XML Document to the 
	 * {@link CategoryProperty}. The method returns {@link UndoableEdit} 
	 * object returned by {@link CategoryProperty#setItemList(List newItemList)}.
	 * 
	 * @param doc the document element which contains field information.
	 * @param prop the category property to be replaced.
	 * @return {@link UndoableEdit}.
	 * @throws ParseException if it fails to parse document element.
	 */
	public static UndoableEdit assignTo(Document doc, CategoryProperty prop) 
			throws ParseException {
		CategoryProperty prop2 = (CategoryProperty)prop.clone();
		prop2.clearItems();
		buildCategoryProperty(prop2, doc);
		prop.getItemList();
		List newList = prop2.getItemList();
		// The parsed items are re-cloned against prop so that they belong to the target property
		// rather than the temporary copy.
		for (int i = 0; i < newList.size(); i++) {
			CategoryItem item = (CategoryItem)newList.get(i);
			newList.set(i, item.clone(prop));
		}
		return prop.setItemList(newList);
	}

	private static void buildCategoryProperty(CategoryProperty prop, 
			Document doc) throws ParseException {
		Element record = getRecordElement(doc);
		if (record == null) {
			return;
		}
		
		for (Node node = record.getFirstChild(); node != null; 
				node = node.getNextSibling()) {
			if (!DOMUtil.isQName(node, null, E_FIELD)) {
				continue;
			}
			Element field = (Element)node;
			CategoryItem item = prop.createNewItem();
			NamedNodeMap attrMap = field.getAttributes();
			for (int i = 0; i < prop.getColumnCount(); i++) {
				Property p = prop.getProperty(i);
				String name = p.getName();
				// A missing attribute, or one the column cannot convert, leaves that column's
				// value null.
				String strValue = getAttribute(attrMap, name);
				Object value = null;
				if (strValue != null) {
					try {
						p.setValueAsString(strValue);
						value = p.getValue();
					} catch (PropertyException e) {
						// do nothing
					}
				}
				item.setValue(name, value);
			}
			prop.addItem(item);
		}
	}

	/**
	 * Saves field definition to a FFT XML file. 
	 * 
	 * @param fd stream property.
	 * @param f file to save.
	 * @throws IOException if it fails to write the file.
	 */
	public static void saveToFile(FieldDefinition fd, File f) 
			throws IOException {
		SerializerBase.saveToFile(toDocument(fd), f);
	}

	/**
	 * Saves the stream property to a FFT XML file. 
	 * 
	 * @param prop stream property.
	 * @param f file to save.
	 * @throws IOException if it fails to write the file.
	 */
	public static void saveToFile(CategoryProperty prop, File f) 
			throws IOException {
		SerializerBase.saveToFile(toDocument(prop), f);
	}

	/**
	 * Reads FFT XML file and assigns field information to the 
	 * {@link FieldDefinition}. The method returns {@link UndoableEdit} 
	 * object returned by {@link FieldDefinition#importFieldDefinition(FieldDefinition fd2)}.
	 * 
	 * @param f the FFT XML file.
	 * @param fd the field definition to be replaced.
	 * @return {@link UndoableEdit}.
	 * @throws IOException if it fails to read the file.
	 * @throws ParseException if it fails to parse FFT file.
	 */
	public static UndoableEdit assignTo(File f, FieldDefinition fd) 
			throws IOException, ParseException {
		try {
			Document doc = DOMUtil.newInstance().parse(f);
			return assignTo(doc, fd);
		} catch (ProcessorException e) {
			throw new ParseException(e);
		}
	}

	/**
	 * Reads FFT XML file and assigns field information to the 
	 * {@link CategoryProperty}. The method returns {@link UndoableEdit} 
	 * object returned by {@link CategoryProperty#setItemList(List newItemList)}.
	 * 
	 * @param f the FFT XML file.
	 * @param prop the category property to be replaced.
	 * @return {@link UndoableEdit}.
	 * @throws IOException if it fails to read the file.
	 * @throws ParseException if it fails to parse FFT file.
	 */
	public static UndoableEdit assignTo(File f, CategoryProperty prop) 
			throws IOException, ParseException {
		try {
			Document doc = DOMUtil.newInstance().parse(f);
			return assignTo(doc, prop);
		} catch (ProcessorException e) {
			throw new ParseException(e);
		}
	}

	/**
	 * Matches only attributes with no namespace, and compares local names ignoring case, so "Name"
	 * and "name" read the same attribute.
	 */
	private static String getAttribute(NamedNodeMap attrMap, String name) {
		for (int i = 0; i < attrMap.getLength(); i++) {
			Node node = attrMap.item(i);
			if ((node.getNamespaceURI() == null) && name.equalsIgnoreCase(
					node.getLocalName())) {
				return node.getNodeValue();
			}
		}
		return null;
	}

}
