/*
 * Keeps a JSON field tree as a flat, ordered list in which each field carries a depth, and the
 * entry at index 0 is the depth-0 root. The list order is a pre-order walk of the tree: assign and
 * processNode build it depth-first from nested Field elements, and assignTo rebuilds that nesting
 * from the depths. remove, branchUp and branchDown protect the root and refuse moves that would
 * give two siblings the same name; nameAlreadyExists does that check. validate repairs an empty
 * list or a misnamed root, then gathers every problem into one exception.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamMetaData;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.IOType;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class JSONFieldDefinition extends NestedFieldDefinition {
	public static final String ROOT_NAME = "root";

	/**
	 * Takes the accept types from the metadata returned for 512 when there is any, and otherwise
	 * falls back to five scalar types.
	 */
	private static FieldType[] getDefaultAcceptTypes() {
		StreamMetaData meta = StreamMetaData.getInstance(512);
		if (meta != null)
			return meta.getAcceptFieldTypes();
		
		return new FieldType[] { FieldType.STRING, FieldType.BOOLEAN, FieldType.INTEGER, FieldType.DOUBLE
								, FieldType.DECIMAL };
	}
	
	public JSONFieldDefinition() {
		this(getDefaultAcceptTypes());
	}
	
	public JSONFieldDefinition(FieldType[] acceptTypes) {
		super(acceptTypes);
	}
	
	@Override
	public String getType() {
		return "JSON";
	}
	
	@Override
	public FieldTableModel getModel() {
		return new JSONFieldTableModel(this);
	}
	
	public FieldJSON getFieldJSON(int idx) {
		return (FieldJSON)_list.get(idx);
	}

	@Override
	public Field createField(String name, FieldType type) {
		return new FieldJSON(name, type, false, 0);
	}
	
	/**
	 * Adds the root only when the list is empty, so calling this again never adds a second root.
	 */
	public void addDefaultRootField() {
		if (size() == 0) {
			add(new FieldJSON(ROOT_NAME, FieldType.STRING, false, 0));
		}
	}
	
	@Override
	public UndoableEdit remove(Field f) {
		// Index 0 is the root, so removing it is refused by returning no edit. A field that is not
		// in the list gives -1 and is passed on to the superclass.
		int idx = _list.indexOf(f);
		if (idx == 0) {
			return null;
		}
		return super.remove(f);
	}
	
	public UndoableEdit remove(int start, int end) {
		// A range that starts at the root is refused as a whole.
		if (start == 0) {
			return null;
		}
		return super.remove(start, end);
	}
	
	public UndoableEdit branchUp(Field f) {
		int idx = _list.indexOf(f);
		// The field would land one level up, so its name is checked against the fields at depth-1
		// around it. A clash shows an error and returns no edit.
		if (nameAlreadyExists(f.getName(), idx, ((FieldJSON)f).getDepth()-1, false)) {
			BuilderInfo MF = BuilderInfo.getInstance();
			MessageDialog.showError(MF.getFormatString(2202, getNameLabel(), f.getName()));
			return null;
		}
		
		return super.branchUp(f);
	}

	public UndoableEdit branchDown(Field f) {
		int idx = _list.indexOf(f);
		// Because the field at idx is shallower than depth+1, the forward scan stops at once. The
		// check therefore covers only the deeper run just before idx, which is the children of the
		// preceding field.
		if (nameAlreadyExists(f.getName(), idx, ((FieldJSON)f).getDepth()+1, false)) {
			BuilderInfo MF = BuilderInfo.getInstance();
			MessageDialog.showError(MF.getFormatString(2202, getNameLabel(), f.getName()));
			return null;
		}
		
		return super.branchDown(f);
	}

	@Override
	public IOType[] supportImportTypes() {
		IOType ret[] = {
				IOType.JSON,
				IOType.FFT
				};
		return ret;
	}

	@Override
	public IOType[] supportExportTypes() {
		IOType ret[] = {
				IOType.FFT
				};
		return ret;
	}
	
	public void validate() throws Exception {
		BuilderInfo MF = BuilderInfo.getInstance();
		StringBuffer buf = new StringBuffer();
		
		// An empty list is not an error here: a root is added using the first accept type, and the
		// method returns without an exception.
		if (size() == 0) {
			add(new FieldJSON(ROOT_NAME, getAcceptTypes()[0], false, 0));
			return;
		}
		FieldJSON root = (FieldJSON)_list.get(0);
		// A root named "ROOT" in another case is left unchanged. Only a name that differs by more
		// than case is replaced.
		if (root.getName().equalsIgnoreCase(ROOT_NAME) == false) {
			root.setName(ROOT_NAME);
		}
		
		FieldJSON pre = null;
		Map<Integer, List<String>> namesList = new HashMap<>();
		int prevDepth = 0;
		
		for (int i=0; i < size(); i++) {
			FieldJSON f = (FieldJSON)_list.get(i);
			String name = f.getName();
			
			if (validName(name) == false) {
				if (buf.length() != 0) {
					buf.append("\n");
				}
				buf.append(MF.getFormatString(2000, UI.LABEL_FIELD, f.getName()));
			}
			
			// When the depth drops, the name lists for the deeper levels are discarded so that
			// children of different parents do not clash. Example with depths a(1), b(2), c(1),
			// b(2): reaching c drops level 2, so the second b starts a new list.
			for (; prevDepth > f.getDepth(); prevDepth--) {
				namesList.remove(prevDepth);
			}
			
			List<String> names = namesList.computeIfAbsent(f.getDepth(), (v) -> {
				return new ArrayList<>();
			});
			
			if (names.contains(name)) {
				if (buf.length() != 0) {
					buf.append("\n");
				}
				buf.append(MF.getFormatString(2005, f.getName()));
			} else {
				names.add(name);
			}
			prevDepth = f.getDepth();
			
			if (isAcceptType(f.getType()) == false) {
				if (buf.length() != 0) {
					buf.append("\n");
				}
				buf.append(MF.getFormatString(2206, f.getName(), f.getType()));
			}
			// Flags any depth-0 field after the first, and any jump of more than one level.
			// Example: depths 0, 1, 3 flags the third field.
			if (pre != null && (f.getDepth() == 0 || pre.getDepth() < f.getDepth()-1)) {
				if (buf.length() != 0) {
					buf.append("\n");
				}
				buf.append(MF.getFormatString(2212, f.getName()));
			}
			pre = f;
		}
		if (buf.length() != 0) {
			throw new Exception(buf.toString());
		}
	}
	
	public void assignTo(Element el) {
		Document doc = el.getOwnerDocument();
		String nsuri = el.getNamespaceURI();
	    String nameField = "Field";		// Field Element
	    // Child elements take el's prefix so that they share its qualified form.
	    if (el.getPrefix() != null) {
	    	nameField = el.getPrefix() + ":" + nameField;
	    }
		
	    Node nodeTarget = el;
	    Node nodePrev = null;
	    int prevDepth = 0;
	    for (int i = 0; i < _list.size(); i++) {
	    	FieldJSON f = (FieldJSON)_list.get(i);
			// nodeTarget is the parent for the current field. Going deeper makes the previous
			// element the parent; going up climbs one parent for each level. The first field has
			// depth 0, so it attaches directly to el.
			if (prevDepth < f.getDepth()) {
				nodeTarget = nodePrev;				
			} else if (prevDepth > f.getDepth()) {
				for (int n=prevDepth; n > f.getDepth(); n--) {	// back to parent(up-level)
					nodeTarget = nodeTarget.getParentNode();
				}
			}
			Element elField = doc.createElementNS(nsuri, nameField);
			elField.setAttribute("name", f.getName());
			elField.setAttribute("type", f.getType().toString());
			elField.setAttribute("repeat", Boolean.toString(f.isRepeat()));
			if (isSerializeFieldId()) {
				elField.setAttribute("id", f.getId());
			}
			if (f.getLabel() != null) {
				elField.setAttribute("label", f.getLabel());
			}
			// The expanded state is written only for fields that have children.
			if (hasChild(f)) {
				elField.setAttribute("expanded", Boolean.toString(f.isExpand()));			
			}
			nodeTarget.appendChild(elField);
			
			nodePrev = elField;
			prevDepth = f.getDepth();
		}
	}
	
	public void assign(Element el) {
		_list.clear();
		
		// Only the first Field child becomes the root; any later Field siblings are ignored.
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE)	continue;
			if (DOMUtil.isQName(node, el.getNamespaceURI(), "Field")) {
				processNode((Element)node, 0);
				break;
			}
		}
	}
	
	private void processNode(Element el, int depth) {
		String name = el.getAttribute("name");
		FieldType ft = FieldType.strToType(el.getAttribute("type"));
		// An unknown or missing type falls back to STRING.
		if (ft == null) {
			ft = FieldType.STRING;
		}
		boolean bArray = Boolean.valueOf(el.getAttribute("repeat"));
		boolean bExpand = Boolean.valueOf(el.getAttribute("expanded"));
		// hasChildNodes also counts text nodes. An element with no nodes at all is forced to
		// expanded.
		if (el.hasChildNodes() == false) {
			bExpand = true;
		}
		FieldJSON f = new FieldJSON(name, ft, bArray, depth);
		if (el.hasAttribute("id")) {
			f._id = el.getAttribute("id");
		}
		if (el.getAttributeNode("label") != null) {
			f.setLabel(el.getAttribute("label"));
		}
		f.setExpand(bExpand);
		f.setOwner(this);
		
		_list.add(f);

		// Recursing in document order keeps the list in pre-order, with depth+1 for each level.
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE)	continue;
			if (DOMUtil.isQName(node, el.getNamespaceURI(), "Field")) {
				processNode((Element)node, depth+1);
			}
		}
	}

	/**
	 * exclude skips the field at idx itself, as needed when renaming it. Both scans stop at the
	 * first shallower field, which is the edge of the parent. The backward scan stops before index
	 * 0, so the root is never compared.
	 */
	protected boolean nameAlreadyExists(String name, int idx, int depth, boolean exclude) {
		int start = exclude ? idx+1 : idx;
		for (int i=start; i < size(); i++) {		// next sibling
			FieldJSON f = (FieldJSON)getField(i);
			if (f.getDepth() < depth) break;
			if (f.getDepth() == depth && f.getName().equals(name))	return true;
		}
		
		for (int i=idx-1; i > 0; i--) {		// previous sibling
			FieldJSON f = (FieldJSON)getField(i);
			if (f.getDepth() < depth) break;
			if (f.getDepth() == depth && f.getName().equals(name))	return true;
		}
		
		return false;
	}
}
