/*
 * Turns a field layout for JSON data into a JSONFieldDefinition, either from a DOM element through
 * compile or from SAX start and end events. Both paths check each Field entry, create a FieldJSON,
 * link it under its enclosing field and record it in _fieldList in creation order, so each parent
 * comes before its children. Once the tree is closed, every listed field gets its full path name
 * and the single top field becomes the definition's root. Errors go through the inherited onError
 * and are counted, and compile turns any counted error into one CompileException.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.util.xml.QName;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;

class FieldCompilerJSON extends FieldCompiler{
	protected JSONFieldDefinition _def = new JSONFieldDefinition();
	private ArrayList<FieldJSON> _fieldList = new ArrayList<FieldJSON>();
	/**
	 * Innermost open Field during SAX parsing; parent links act as the stack, so endElement pops
	 * by moving to the parent.
	 */
	private FieldJSON _saxTargetField = null;
	
	FieldCompilerJSON(){
	}
	
	FieldCompilerJSON(ComponentCompiler parent){
		super(parent);
	}
	
	@Override
	public FieldDefinition compile(Element el) throws CompileException {
		processProperty(el);
		// Errors do not stop the walk, so every problem is reported before this single failure is
		// thrown.
		if(getErrorCount()>0)throw new CompileException(2037);
		return _def;
	}
	
	private void processProperty(Element el){
		FieldJSON root = null;
		for(Node node=el.getFirstChild();node!=null;node=node.getNextSibling()){
			if(node.getNodeType()!=Node.ELEMENT_NODE)continue;
			if(isFlowNode(node, "Field")){
				// Only one top-level Field is allowed; any further one is reported and skipped
				// together with its nested fields.
				if(root!=null){
					onError(2107);
					continue;
				}
				root = processField((Element)node,null);
			}
			else
			if(isIgnoreNode(node))
				continue;
			else{
				onWarning(1001,0,new QName(node));
			}
		}
		// Runs in creation order, so each parent already holds its full name when a child prefixes
		// it, e.g. /a and then /a/b.
		for(int i=0;i<_fieldList.size();i++){
			_fieldList.get(i).buildFullName();
		}
		if(root!=null)_def.setRootField(root);
	}

	private FieldJSON processField(Element el, FieldJSON parent) {
		logElement(el);
		String name = el.getAttribute("name");
		String type = el.getAttribute("type");
		String repeat = el.getAttribute("repeat");
		FieldJSON field = processField(name,type,repeat,parent);
		for(Node node=el.getFirstChild();node!=null;node=node.getNextSibling()){
			if(node.getNodeType()!=Node.ELEMENT_NODE)continue;
			if(isFlowNode(node, "Field")){
				processField((Element)node,field);
			}
			else
			if(isIgnoreNode(node))
				continue;
			else{
				onWarning(1001,0,new QName(node));
			}
		}
		return field;
	}

	private FieldJSON processField(String name, String strType, String strRepeat, FieldJSON parent) {
		FieldType type = FieldType.strToType(strType);
		boolean repeat = FactoryHelper.parseBoolean(strRepeat);

		// DOM getAttribute gives an empty string for a missing attribute while SAX getValue gives
		// null, so both count as missing.
		if(null==name||name.length()==0){
			onError(2011,"fe:Field","name");
			return null;
		}
		if(null==type){
			onError(2040,name,strType);
			return null;
		}
		if(!isSupportField(type)){
			onError(2041,type.toString());
			return null;
		}
		FieldJSON f = new FieldJSON(_def,name,type,repeat);
		_fieldList.add(f);
		if(parent!=null)
			parent.appendChild(f);
		return f;
	}

	@Override
	protected boolean isSupportField(FieldType type) {
		if(type==FieldType.ZONED_DECIMAL||type==FieldType.PACKED_DECIMAL)//notsupport
			return false;
		if(type.isArray())//notsupport
			return false;
		return true;
	}
	
	@Override
	public void startElement(String namespaceURI, String localName,
			String qname, Attributes atts) {
		if(!"http://www.pelvonia.com/asteria/flowengine".equals(namespaceURI))return;
		
		if("Field".equals(localName)){
			String name = atts.getValue("name");
			String type = atts.getValue("type");
			String repeat = atts.getValue("repeat");
			_saxTargetField = processField(name,type,repeat,_saxTargetField);
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qname) {
		if(!"http://www.pelvonia.com/asteria/flowengine".equals(namespaceURI))return;
		
		if("Field".equals(localName)&&_saxTargetField!=null){
			FieldJSON current = _saxTargetField;
			_saxTargetField = current.getParent();
			// Parent null means the top-level field has just closed, so names are completed and it
			// becomes the root.
			if(_saxTargetField==null){
				for(int i=0;i<_fieldList.size();i++){
					FieldJSON f = _fieldList.get(i);
					f.buildFullName();
				}
				_def.setRootField(current);
			}
		}
		return;
	}

	@Override
	public FieldDefinition getFieldDefinition() {
		return _def;
	}
}
