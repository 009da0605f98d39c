/*
 * Converts field definitions and category properties to and from a small DOM layout of database,
 * table, record and field elements, and reads or writes that layout through files. The write side
 * builds the skeleton with createSkeleton and appends one field element per field. The read side
 * locates the record with getRecordElement and fills a cleared clone of the target. The target
 * itself is only changed through importFieldDefinition or setItemList, which return the
 * UndoableEdit. Nested XML or JSON definitions are stored as field elements nested by depth, with
 * namespace elements first for XML. Flat definitions and category properties are a plain list of
 * field elements whose attributes are matched ignoring case when read.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.parser.SerializerBase;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldFixedLength;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldJSON;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML;
import com.pelvonia.asteria.flowbuilder2.stream.field.JSONFieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.Namespace;
import com.pelvonia.asteria.flowbuilder2.stream.field.NestedField;
import com.pelvonia.asteria.flowbuilder2.stream.field.NestedFieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.XMLFieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.JSONWriter;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Static helpers only. The element and attribute constants fix the stored layout, and the column
 * constants double as the attribute names written on each field element.
 */
public class FFTUtil {
	public static final String E_DATABASE         = "database";
	public static final String E_TABLE            = "table";
	public static final String E_RECORD           = "record";
	public static final String E_FIELD            = "field";
	public static final String E_NAMESPACE        = "Namespace";
	public static final String A_NAME             = "name";
	public static final String A_TYPE             = "type";
	public static final String A_AUTO_EXPAND      = "autoExpand";
	public static final String NAME_COLUMN        = "Name";
	public static final String TYPE_COLUMN        = "Type";
	/**
	 * Written only for expanded nested fields, so a missing attribute reads back as not expanded.
	 */
	public static final String A_EXPANDED         = "_expanded";
	public static final String REPEAT_COLUMN      = "Repeat";
	public static final String NODETYPE_COLUMN    = "NodeType";
	public static final String LABEL_COLUMN       = "Label";
	public static final String ATTRIBUTE_NODETYPE = "Attribute";
	public static final String START_POSITION_COLUMN = "StartPosition";
	public static final String LENGTH_COLUMN = "Length";
	public static final String FRACTION_LENGTH_COLUMN = "FractionLength";
	public static final String ELEMENT_NODETYPE   = "Element";
	public static final String XMLNS_NAMESPACE    = "http://www.w3.org/2000/xmlns/";
	public static final String A_PREFIX           = "prefix";
	public static final String A_URI              = "uri";
	public static final String DEFAULT_NAMESPACE_PREFIX = "#default";
	
	// create skeleton
	private static Element createSkeleton(String type) {
		// Returns the empty record rather than the document, so callers append fields to it and
		// reach the document through getOwnerDocument. The table gets a type attribute only when
		// type is non-null.
		Document doc = DOMUtil.newInstance().createDocument(null, E_DATABASE, null); 
		Element root = doc.getDocumentElement();
		Element table = doc.createElementNS(null, E_TABLE);
		if ( type != null ) table.setAttribute(A_TYPE, type);
		root.appendChild(table);
		Element record = doc.createElementNS(null, E_RECORD);
		table.appendChild(record);
		return record;
	}

	// get record element from Document.
	private static Element getRecordElement(Document doc) {
		Element root = doc.getDocumentElement();
		// A root that is not an unqualified database element, or a missing table, yields null, and
		// the build methods then add nothing to their target.
		if ( !DOMUtil.isQName(root, null, E_DATABASE) ) return null;
		Element table = DOMUtil.getChild(root, E_TABLE);
		if ( table == null ) return null;
		return DOMUtil.getChild(table, E_RECORD);
	}
	
	// get file format type from Document; 0 if the document is not a field definition.
	public static int getFFTType(Document doc) {
		Element root = doc.getDocumentElement();
		// Returns the same 0 for a document that is not in this layout. Otherwise the table's type
		// attribute is mapped by StreamType.strToType.
		if ( !DOMUtil.isQName(root, null, E_DATABASE) ) return 0;
		Element table = DOMUtil.getChild(root, E_TABLE);
		if ( table == null ) return 0;
		return StreamType.strToType(table.getAttribute(A_TYPE));
	}
	
	// convert FieldDefinition to Document.
	public static Document toDocument(FieldDefinition fd) {
		// The definition's type string goes on the table so that getFFTType can recognise the
		// format when the file is read back.
		Element record = createSkeleton(fd.getType());
		Document doc  = record.getOwnerDocument();
		Namespace ns;
		if ( fd instanceof NestedFieldDefinition ) {
			NestedFieldDefinition nfd = (NestedFieldDefinition)fd;
			if ( fd instanceof XMLFieldDefinition ) {
				// Namespaces are appended before any field, so they sit directly under record, the
				// only level where buildNestedFieldDefinition reads them back.
				List nsList = ((XMLFieldDefinition)nfd).getNamespaceList();
				if ( nsList != null ) {
					for ( int i=0; i<nsList.size(); i++ ) {
						ns = (Namespace)nsList.get(i);
						Element namespace = doc.createElementNS(null, E_NAMESPACE);
						namespace.setAttribute(A_PREFIX, ns.getPrefix());
						namespace.setAttribute(A_URI, ns.getURI());
						record.appendChild(namespace);
					}
				}
			}
			// Fields arrive as a flat list in tree order. depth and parent remember where the
			// previous field went so that the list can be folded back into a tree.
			int depth = 0;
			Element parent = record;
			for ( int i=0; i<fd.size(); i++ ) {
				NestedField f = (NestedField)fd.getField(i);
				Element field = doc.createElementNS(null, E_FIELD);
				field.setAttribute(NAME_COLUMN, f.getName());
				field.setAttribute(TYPE_COLUMN, f.getType().toString());
				field.setAttribute(REPEAT_COLUMN, String.valueOf(f.isRepeat()));
				if ( f instanceof FieldXML ) {
					field.setAttribute(NODETYPE_COLUMN, ((FieldXML)f).isAttribute() ? ATTRIBUTE_NODETYPE : ELEMENT_NODETYPE);
				}
				if ( f.getLabel() != null ) {
					field.setAttribute(LABEL_COLUMN, f.getLabel());
				}
				if ( f.isExpand() ) {
					field.setAttribute(A_EXPANDED, "true");
				}
				if ( depth != f.getDepth() ) {
					// A deeper field becomes a child of the last field appended, and only one
					// level is descended. Example: depths 0,1,1,0 put both depth-1 fields under
					// the first field, then climb once so the last field goes back under record.
					if ( depth < f.getDepth() ) {
						parent = (Element)parent.getLastChild();
					}
					else {
						// climb up one level for each level the depth decreases
						for ( int d=depth; d>f.getDepth(); d-- ) {
							parent = (Element)parent.getParentNode();
						}
					}
				}
				parent.appendChild(field);
				depth = f.getDepth();
			}
		}
		else {
			// Name and type are written for every field. Fixed-length fields also get start
			// position, length and fraction length, which buildFieldDefinition reads back.
			for ( int i=0; i<fd.size(); i++ ) {
				Field f = fd.getField(i);
				Element field = doc.createElementNS(null, E_FIELD);
				field.setAttribute(NAME_COLUMN, f.getName());
				field.setAttribute(TYPE_COLUMN, f.getType().toString());
				if ( f instanceof FieldFixedLength ) {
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
	 * The clone is emptied rather than built fresh, so it keeps the type and settings of fd. A
	 * ParseException from the build is thrown before fd is touched, and fd changes only inside
	 * importFieldDefinition, whose edit is returned.
	 */
	public static UndoableEdit assignTo(Document doc, FieldDefinition fd) throws ParseException {
		FieldDefinition fd2 = (FieldDefinition)fd.clone();
		// Removes from the end so that the indexes of the remaining fields stay valid during the
		// loop.
		for ( int i=fd2.size()-1; i>=0; i-- ) {
			fd2.remove(i);
		}
		buildFieldDefinition(fd2, doc);
		return fd.importFieldDefinition(fd2);
	}
	
    // build FieldDefinition from Document.
	private static void buildFieldDefinition(FieldDefinition fd, Document doc) throws ParseException {
		Element record = getRecordElement(doc);
		if ( record == null ) return;
		if ( fd instanceof NestedFieldDefinition ) {
			if ( fd instanceof XMLFieldDefinition ) {
				((XMLFieldDefinition)fd).setNamespaceList(new ArrayList<>());
			}
			buildNestedFieldDefinition((NestedFieldDefinition)fd, record, 0);
		}
		else {
			// Children that are not field elements are skipped. A field with no name, or with a
			// type that maps to null, aborts the whole import with the element's text in the
			// message.
			for ( Node node=record.getFirstChild(); node != null; node=node.getNextSibling() ) {
				if ( DOMUtil.isQName(node, null, E_FIELD) ) {
					Element field = (Element)node;
					NamedNodeMap attrMap = field.getAttributes();
					String name   = getAttribute(attrMap, NAME_COLUMN);
					String strType= getAttribute(attrMap, TYPE_COLUMN);
					FieldType type= strType == null ? null : FieldType.strToType(strType);
					if ( name == null || type == null ) {
						throw new ParseException("Failure parsing: " + DOMUtil.getAsString(field));
					}
					Field f = fd.createField(name, type);
					// Position attributes that are absent or not integers leave the values
					// createField gave. For example, StartPosition="x" is skipped while Length="5"
					// is still applied.
					if ( f instanceof FieldFixedLength ) {
						FieldFixedLength ffl = (FieldFixedLength)f;
						String strNum = getAttribute(attrMap, START_POSITION_COLUMN);
						if ( strNum != null ) {
							try {
								ffl.setStartPos(Integer.parseInt(strNum));
							}
							catch ( NumberFormatException e ) {
								// ignore
							}
						}
						strNum = getAttribute(attrMap, LENGTH_COLUMN);
						if ( strNum != null ) {
							try {
								ffl.setLength(Integer.parseInt(strNum));
							}
							catch ( NumberFormatException e ) {
								// ignore
							}
						}						
						strNum = getAttribute(attrMap, FRACTION_LENGTH_COLUMN);
						if ( strNum != null ) {
							try {
								ffl.setFractionLength(Integer.parseInt(strNum));
							}
							catch ( NumberFormatException e ) {
								// ignore
							}
						}						
					}
					fd.add(f);
				}
			}
		}
	}
	
	// build NestedFieldDefinition from Document (recursively)
	private static void buildNestedFieldDefinition(NestedFieldDefinition fd, Element parent, int depth) throws ParseException {
		for ( Node node=parent.getFirstChild(); node != null; node=node.getNextSibling() ) {
			if ( DOMUtil.isQName(node, null, E_FIELD) ) {
				Element field = (Element)node;
				NamedNodeMap attrMap = field.getAttributes();
				String name   = getAttribute(attrMap, NAME_COLUMN);
				String strType= getAttribute(attrMap, TYPE_COLUMN);
				FieldType type= strType == null ? null : FieldType.strToType(strType);
				String strRepeat = getAttribute(attrMap, REPEAT_COLUMN);
				// Boolean.valueOf treats any text other than true, ignoring case, as false.
				boolean repeat = strRepeat == null ? false : Boolean.valueOf(strRepeat).booleanValue();
				String strExpanded = getAttribute(attrMap, A_EXPANDED);
				boolean expanded = strExpanded == null ? false : Boolean.valueOf(strExpanded).booleanValue();
				if ( name == null || type == null ) {
					throw new ParseException("Failure parsing: " + DOMUtil.getAsString(field));
				}
				NestedField fx;
				// JSON fields carry no node type. Every other nested definition gets XML fields.
				if ( fd instanceof JSONFieldDefinition ) {
					fx = new FieldJSON(name, type, repeat, depth); 
				}
				else {
					String strNodeType = getAttribute(attrMap, NODETYPE_COLUMN);
					// 2: attribute node, 1: element node
					int nodeType = ATTRIBUTE_NODETYPE.equals(strNodeType) ? 2 : 1;
					fx = new FieldXML(name, type, repeat, nodeType, depth);
				}
				fx.setLabel(getAttribute(attrMap, LABEL_COLUMN));
				fx.setExpand(expanded);
				fd.add(fx);
				if ( field.hasChildNodes() ) {
					buildNestedFieldDefinition(fd, field, depth + 1); // recursive call
				}
			}
			else if ( fd instanceof XMLFieldDefinition && depth == 0 && DOMUtil.isQName(node, null, E_NAMESPACE) ) {
				Element namespace = (Element)node;
				NamedNodeMap attrMap = namespace.getAttributes();
				String prefix = getAttribute(attrMap, A_PREFIX);
				String uri    = getAttribute(attrMap, A_URI);
				if ( prefix == null || uri == null ) {
					throw new ParseException("Failure parsing: " + DOMUtil.getAsString(namespace));
				}
				((XMLFieldDefinition)fd).addNamespace(prefix, uri);
			}			
		}
		// validate runs at the end of every recursion level, including nested calls that have only
		// seen part of the list. Any exception it throws is rewrapped as ParseException.
		try {
			fd.validate();
		}
		catch ( Exception e ) {
			throw new ParseException(e);
		}
	}
	
	/**
	 * Converts <code>CategoryProperty</code> to <code>Document</code>.
	 * @param prop the property to convert.
	 * @return the <code>Document</code> object.
	 */
	public static Document toDocument(CategoryProperty prop) {
		Element record = createSkeleton(null);
		Document doc  = record.getOwnerDocument();
		for ( int i=0; i<prop.getRowCount(); i++ ) {
			CategoryItem item = prop.getItem(i);
			Element field = doc.createElementNS(null, E_FIELD);
			for ( int j=0; j<prop.getColumnCount(); j++ ) {
				Property p = prop.getProperty(j);
				Object value = item.getValue(p.getName());
				if ( value != null ) {
					try {
						p.setValue(value, false);
						String strValue = p.getValueAsString();
						field.setAttribute(p.getName(), strValue);
					}
					catch ( PropertyException e ) {
						// ignore
					}
				}
			}
			record.appendChild(field);
		}
		return doc;
	}

	/**
	 * Imports the given column schema information to this property.
	 * @param prop the original property.
	 * @param doc the column schema information in <code>Document</code>.
	 * @return UndoableEdit event.
	 */
	public static UndoableEdit assignTo(Document doc, CategoryProperty prop) throws ParseException {
		// Rows are rebuilt from the document on a cleared clone, then matched to the existing rows
		// by name so that macros and mappings survive the import. Example: an old row "id" with a
		// macro passes it to the new row "id", while a new row "code" starts with none. Each row
		// is then cloned with prop before setItemList installs the list and returns the edit.
		CategoryProperty prop2 = (CategoryProperty)prop.clone();
		prop2.clearItems();
		buildCategoryProperty(prop2, doc);
		List oldList = prop.getItemList();
		List newList = prop2.getItemList();
		CategoryItem item, oldItem;
		for ( int i=0; i<newList.size(); i++ ) {
			item = (CategoryItem)newList.get(i);
			String itemName = item.getName();
			for ( int j=0; j<oldList.size(); j++ ) {
				oldItem = (CategoryItem)oldList.get(j);
				if ( oldItem.getName().equals(itemName) ) {
					String macro = oldItem.getMacro();
					if ( macro != null ) {
						item.setMacro(macro);
					}
					if ( oldItem.isMapping() ) {
						item.setMapping(oldItem.getMapping());
					}
					// The first old row with a matching name wins, and later duplicates are not
					// consulted.
					break;
				}
			}
			newList.set(i, item.clone(prop));
		}
		return prop.setItemList(newList);
	}

	// build CategoryProperty doc
	private static void buildCategoryProperty(CategoryProperty prop, Document doc) throws ParseException {
		Element record = getRecordElement(doc);
		if ( record == null ) return;
		for ( Node node=record.getFirstChild(); node != null; node=node.getNextSibling() ) {
			if ( DOMUtil.isQName(node, null, E_FIELD) ) {
				Element field = (Element)node;
				CategoryItem item = prop.createNewItem();
				NamedNodeMap attrMap = field.getAttributes();
				for ( int i=0; i<prop.getColumnCount(); i++ ) {
					Property p = prop.getProperty(i);
					String name = p.getName();
					// Only the columns the property defines are read, and extra attributes are
					// ignored. A missing or unparsable value is stored as null for that column.
					String strValue = getAttribute(attrMap, name);
					Object value = null;
					if ( strValue != null ) {
						try {
							p.setValueAsString(strValue);
							value = p.getValue();
						}
						catch ( PropertyException e ) {
							// ignore
						}
					}
					item.setValue(name, value);
				}
				prop.addItem(item);
			}
		}
	}
	
	/**
	 * save field definition to file
	 * @param fd
	 * @param f
	 * @throws IOException 
	 */
	public static void saveToFile(FieldDefinition fd, File f) throws IOException {
		SerializerBase.saveToFile(toDocument(fd), f);
	}
	/**
	 * save category property to file
	 * @param prop
	 * @param f
	 * @throws IOException 
	 */
	public static void saveToFile(CategoryProperty prop, File f) throws IOException {
		SerializerBase.saveToFile(toDocument(prop), f);
	}
	
	/**
	 * assign field definition from File
	 * @param fd
	 * @param f
	 */
	public static UndoableEdit assignTo(File f, FieldDefinition fd) throws IOException, ParseException {
		try {
			// ProcessorException from parsing is rewrapped as ParseException, so callers handle a
			// single parse error type.
			Document doc = DOMUtil.newInstance().parse(f);
			return assignTo(doc, fd);
		}
		catch ( ProcessorException e ) {
			throw new ParseException(e);
		}
	}
	/**
	 * assign category property from file
	 * @param prop
	 * @param f
	 * @throws IOException
	 * @throws ParseException
	 */
	public static UndoableEdit assignTo(File f, CategoryProperty prop) throws IOException, ParseException {
		try {
			Document doc = DOMUtil.newInstance().parse(f);
			return assignTo(doc, prop);
		}
		catch ( ProcessorException e ) {
			throw new ParseException(e);
		}
	}

	// get attribute
	private static String getAttribute(NamedNodeMap attrMap, String name) {
		// Only attributes without a namespace are considered, and their local names are compared
		// ignoring case, so "name" finds an attribute written as Name. The first match wins.
		for ( int i=0; i<attrMap.getLength(); i++ ) {
			Node node = attrMap.item(i);
			if ( node.getNamespaceURI() == null && name.equalsIgnoreCase(node.getLocalName()) ) {
				return node.getNodeValue();
			}
		}
		return null;
	}
	
	/**
	 * Writes the whole document, root element included, as indented JSON with prefixes dropped. On
	 * an IOException the stack trace is printed and whatever had been written so far is returned.
	 */
	public static String convertXMLToJson(Document doc) {
		StringWriter sw = new StringWriter();
		try {
			JSONWriter jw = new JSONWriter(sw);
			jw.setIndent(true);
			jw.setIgnorePrefix(true);
			jw.setOmitRootElement(false);
			jw.write(doc);
			sw.close();
		}
		catch ( java.io.IOException e ) {
			e.printStackTrace();
		}
		return sw.toString();
	}
	
}
/* end of file */
