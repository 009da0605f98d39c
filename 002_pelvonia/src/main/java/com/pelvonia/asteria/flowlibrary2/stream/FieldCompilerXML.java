/*
 * Builds an XMLFieldDefinition from a field layout for XML data, given either as a DOM element to
 * compile or as SAX events. Namespace entries register prefixes on the definition, and Field
 * entries become FieldXML nodes linked under their enclosing field and kept in _fieldList in
 * creation order. Entries are handled in document order, so a prefix must be declared before any
 * field name that uses it. After the tree closes, full names are built for every listed field and
 * the single top field becomes the root; any counted error makes compile throw.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.util.xml.QName;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;

class FieldCompilerXML extends FieldCompiler{
	protected XMLFieldDefinition _def = new XMLFieldDefinition();
	private ArrayList<FieldXML> _fieldList = new ArrayList<FieldXML>();
	private FieldXML _saxTargetField = null;
	
	FieldCompilerXML(){
		
	}
	
	FieldCompilerXML(ComponentCompiler parent){
		super(parent);
	}
	
	@Override
	public FieldDefinition compile(Element el) throws CompileException {
		processProperty(el);
		if(getErrorCount()>0)throw new CompileException(2037);
		return _def;
	}
	
	private void processProperty(Element el){
		FieldXML root = null;
		for(Node node=el.getFirstChild();node!=null;node=node.getNextSibling()){
			if(node.getNodeType()!=Node.ELEMENT_NODE)continue;
			if(isFlowNode(node,"Namespace")){
				processNamespace((Element)node);
			}
			else
			if(isFlowNode(node, "Field")){
				if(root!=null){
					onError(2107);
					continue;
				}
				root = processField((Element)node,null);
				// A repeating root is reported as an error but is still kept as the root.
				if(root!=null&&root.isRepeat())
					onError(2108);
			}
			else
			if(isIgnoreNode(node))
				continue;
			else{
				onWarning(1001,0,new QName(node));
			}
		}
		// Parents were listed before their children, so each child builds on its parent's
		// completed name.
		for(int i=0;i<_fieldList.size();i++){
			_fieldList.get(i).buildFullName();
		}
		if(root!=null)_def.setRootField(root);
	}
	
	private void processNamespace(Element el) {
		logElement(el);
		String prefix = el.getAttribute("prefix");
		String nsuri = el.getAttribute("uri");
		processNamespace(prefix,nsuri);
	}
	
	private void processNamespace(String prefix, String nsuri) {
		// Both prefix and uri are required; the first missing one is reported and nothing is
		// registered.
		if(prefix==null||prefix.length()==0){
			onError(2011,"fe:Namespace","prefix");
			return;
		}
		if(nsuri==null||nsuri.length()==0){
			onError(2011,"fe:Namespace","uri");
			return;
		}
		try{
			// A failure from the definition is counted as an error instead of ending the walk.
			_def.addNamespace(prefix,nsuri);
		}catch(CompileException e){
			onError(e);
		}
	}

	private FieldXML processField(Element el, FieldXML parent) {
		logElement(el);
		String name = el.getAttribute("name");
		String type = el.getAttribute("type");
		String nodeType = el.getAttribute("nodeType");
		String repeat = el.getAttribute("repeat");
		FieldXML field = processField(name, type, nodeType ,repeat,parent);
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

	private FieldXML processField(String name, String strType, String strNodeType, String strRepeat, FieldXML parent){
		FieldType type = FieldType.strToType(strType);
		int nodeType = FactoryHelper.parseNodeType(strNodeType);
		boolean repeat = FactoryHelper.parseBoolean(strRepeat);
		
		if(null==name||name.length()==0){
			onError(2011,"fe:Field","name");
			return null;
		}
		// A prefixed name such as p:item needs p declared earlier; names without a colon skip this
		// check.
		if(name.indexOf(':')!=-1){
			String prefix = name.substring(0,name.indexOf(':'));
			if(_def.getNamespaceURI(prefix)==null){
				onError(2105,name);
				return null;
			}
		}
		if(null==type){
			onError(2040,name,strType);
			return null;
		}
		if(!isSupportField(type)){
			onError(2041,type.toString());
			return null;
		}
		// -1 is treated as an unrecognized node type and rejects the field.
		if(nodeType==-1){
			onError(2106,strNodeType);
			return null;
		}
		// node type 2: attribute
		if(nodeType==2){
			// An attribute needs an owning field and cannot repeat, so a top-level or repeating
			// attribute is rejected.
			if(parent==null){
				onError(2109);
				return null;
			}
			if(repeat){
				onError(2110,name);
				return null;
			}
		}
		FieldXML f = new FieldXML(_def,name,type,nodeType,repeat);
		_fieldList.add(f);
		// If appendChild refuses the child, the error is counted but the field stays listed and is
		// still returned.
		if(parent!=null)
			try {
				parent.appendChild(f);
			} catch (CompileException e) {
				onError(e);
			}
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
			String nodeType = atts.getValue("nodeType");
			String repeat = atts.getValue("repeat");
			// The new field becomes the target for nested Field events; a rejected field leaves
			// null here.
			_saxTargetField = processField(name,type,nodeType,repeat,_saxTargetField);
		}
		else
		if("Namespace".equals(localName)){
			String prefix = atts.getValue("prefix");
			String nsuri = atts.getValue("uri");
			processNamespace(prefix,nsuri);
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qname) {
		if(!"http://www.pelvonia.com/asteria/flowengine".equals(namespaceURI))return;
		
		if("Field".equals(localName)&&_saxTargetField!=null){
			FieldXML current = _saxTargetField;
			_saxTargetField = current.getParent();
			// Parent null means the top-level field has just closed, so names are completed and it
			// becomes the root.
			if(_saxTargetField==null){
				for(int i=0;i<_fieldList.size();i++){
					FieldXML f = _fieldList.get(i);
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
