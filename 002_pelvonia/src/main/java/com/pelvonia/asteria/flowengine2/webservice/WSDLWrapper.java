/*
 * Builds the field definitions a flow stream needs from the operations of a WSDL document, using
 * the superclass's Axis symbol table and a schema view from WSDLTypes that is created on first
 * use. For a service, port and operation, input and output definitions are either flat lists built
 * from Axis parameter descriptors or XML trees. XML trees come from RPC parameters or
 * document-style message parts, and their complex types are expanded recursively by
 * processComplexType. Header definitions come from soap:header bindings and are placed under a
 * soap Header root. While XML definitions are built, the names of nillable elements are collected
 * into a shared set, so isNillable and hasNillableElement only reflect definitions already built
 * on this instance.
 */
package com.pelvonia.asteria.flowengine2.webservice;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinitionBuilder;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinitionBuilderXML;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.FieldXML;
import com.pelvonia.asteria.flowlibrary2.stream.XMLFieldDefinition;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.Value2Type;
import com.pelvonia.asteria.webservice.AsteriaFault;
import com.pelvonia.asteria.webservice.client.Call;
import com.pelvonia.asteria.webservice.schema.AxisUtil;
import com.pelvonia.asteria.webservice.schema.XSAttribute;
import com.pelvonia.asteria.webservice.schema.XSComplexType;
import com.pelvonia.asteria.webservice.schema.XSConstants;
import com.pelvonia.asteria.webservice.schema.XSElement;
import com.pelvonia.asteria.webservice.schema.XSSimpleType;
import com.pelvonia.asteria.webservice.schema.XSType;
import com.pelvonia.asteria.webservice.wsdl.WSDLTypes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.holders.BooleanHolder;
import javax.xml.rpc.holders.IntHolder;
import javax.xml.rpc.holders.QNameHolder;

import org.apache.axis.Constants;
import org.apache.axis.client.Service;
import org.apache.axis.constants.Style;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.description.ParameterDesc;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.wsdl.gen.Parser;
import org.apache.axis.wsdl.symbolTable.BaseType;
import org.apache.axis.wsdl.symbolTable.Element;
import org.apache.axis.wsdl.symbolTable.SchemaUtils;
import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.apache.axis.wsdl.symbolTable.Type;
import org.apache.axis.wsdl.symbolTable.TypeEntry;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@SuppressWarnings({"unchecked", "rawtypes"})
public
class WSDLWrapper extends com.pelvonia.asteria.webservice.wsdl.WSDLWrapper{
	// Taken from the superclass right after each constructor's super call, and used for every type
	// and element lookup below.
	private SymbolTable _symbols;
	// Created on the first getWSDLTypes call and reused afterwards, so all lookups share one
	// schema view.
	private WSDLTypes _provider = null;
	// Qualified names of elements found nillable while building XML definitions; entries are only
	// ever added, so the set grows across calls.
	private Set<QName> _nillableSet = new HashSet<QName>();
	
	public
	WSDLWrapper(File f) throws ServiceException, IOException {
		super(f);
		_symbols = getSymbolTable();
	}
	
	public
	WSDLWrapper(URL url) throws ServiceException, IOException {
		super(url);
		_symbols = getSymbolTable();
	}
	
	public
	WSDLWrapper(Service service) {
		super(service);
		_symbols = getSymbolTable();
	}
	
	public
	WSDLWrapper(Parser parser) {
		super(parser);
		_symbols = getSymbolTable();
	}
	
	public
	WSDLWrapper(Document doc) throws ServiceException, IOException {
		super(doc);
		_symbols = getSymbolTable();
	}
	
	public
	WSDLWrapper(String context, Document doc) throws ServiceException, IOException {
		super(context, doc);
		_symbols = getSymbolTable();
	}
	
	public
	WSDLWrapper(InputStream is) throws ServiceException, IOException {
		super(is);
		_symbols = getSymbolTable();
	}
	
	public
	WSDLWrapper(String context, InputStream is) throws ServiceException, IOException {
		super(context, is);
		_symbols = getSymbolTable();
	}
	
	public
	WSDLTypes getWSDLTypes() {
		if(_provider == null) {
			_provider = new WSDLTypes(getDefinition(), _symbols);
		}
		return _provider;
	}
	
	/**
	 * The schema type of qname, looked up through getWSDLTypes. A null qname (a void return)
	 * gives null.
	 */
	public
	XSType getXSType(QName qname) {
		return qname == null ? null : getWSDLTypes().getType(qname);
	}
	
	/**
	 * The in-parameters of op read from the child elements of el, as getWSDLTypes builds them.
	 */
	public
	Object[] getWSDLTypesParamList(org.w3c.dom.Element el, OperationDesc op) throws AsteriaFault {
		return getWSDLTypes().getParamList(el, op);
	}
	
	public
	FieldType getFieldType(QName qname) {
		// A type that maps directly to a Value type gives the FieldType of the same name;
		// otherwise a one-dimensional array of mappable components gives STRING_ARRAY, and
		// anything else gives null.
		Value.Type vt = Value2Type.getValueType(qname);
		if(vt != null) {
			return FieldType.strToType(vt.toString());
		}
		
		Type type = getType(qname);
		if(isSimpleArray(type)) {
			return FieldType.STRING_ARRAY;
		}
		return null;
	}
	
	private
	Type getType(QName qname) {
		// The name is tried as a named type first, then as a global element whose referenced type
		// is returned; null when neither is found.
		Type ret = _symbols.getType(qname);
		if(ret != null) {
			return ret;
		}
		Element el = _symbols.getElement(qname);
		return el == null ? null : (Type)el.getRefType();
	}
	
	public
	boolean isSimpleArray(Type type) {
		if(type == null) {
			return false;
		}
		
		// A base type qualifies only when it is the SOAP-encoding Array itself.
		if(type instanceof BaseType) {
			QName qname = type.getQName();
			return Constants.isSOAP_ENC(qname.getNamespaceURI()) &&
			       qname.getLocalPart().equals("Array");
		}
		
		// A defined type qualifies only if its schema node describes an array with exactly one
		// dimension whose component maps to a Value type; a dims value of 2 gives false even for a
		// mappable component.
		IntHolder dims = new IntHolder();
		QName qname = getArrayComponentQName(type.getNode(), dims);
		if(qname == null || dims.value != 1) {
			return false;
		}
		return Value2Type.getValueType(qname) != null;
	}
	
	public
	QName getArrayComponentQName(QName qname) {
		Type type = getType(qname);
		return getArrayComponentQName(type.getNode(), new IntHolder());
	}
	
	public
	QName getArrayComponentQName(Node node, IntHolder dims) {
		// Only the component name is returned; the nillable, item-name and element flags that
		// SchemaUtils fills in are discarded.
		BooleanHolder nillable = new BooleanHolder();
		QNameHolder itemName = new QNameHolder();
		BooleanHolder forElement = new BooleanHolder();
		return SchemaUtils.getArrayComponentQName(node, dims, nillable, itemName, forElement, _symbols);
	}
	
	private
	List getParamList(String service, String port, String operation, boolean bInput) throws ServiceException {
		// Service, port and operation are local names qualified with the WSDL target namespace; a
		// client call is created only to obtain its operation descriptor.
		String tns = getTargetNamespace();
		com.pelvonia.asteria.webservice.client.Service s = new com.pelvonia.asteria.webservice.client.Service(getParser(), new QName(tns, service));
		Call call = (Call)s.createCall(new QName(tns, port), new QName(tns, operation));
		OperationDesc op = call.getOperation();
		return getParamList(op, bInput);
	}
	
	private
	List getParamList(OperationDesc op, boolean bInput) throws ServiceException {
		// On the output side the return value goes in front of the out-parameters unless it is
		// absent or void, so an operation with a return value and one out-parameter gives [return,
		// out].
		List list = bInput ? 
				    op.getAllInParams() : 
				    op.getAllOutParams();
		if(!bInput) {
			ParameterDesc rd = op.getReturnParamDesc();
			if(
				rd != null &&
				!rd.getTypeQName().equals(XMLType.AXIS_VOID) &&
				rd.getJavaType() != void.class
			) {
				List temp = new ArrayList(list.size() + 1);
				temp.add(rd);
				temp.addAll(list);
				list = temp;
			}
		}
		return list;
	}
	
	public
	FieldDefinition getInputFieldDefinition(String service, String port, String operation, int streamType) throws ServiceException {
		// Stream type 8 gives a flat definition from parameter types, 256 gives an XML definition,
		// and any other value gives null.
		if(streamType == 8) {
			List params = getParamList(service, port, operation, true);
			return getFieldDefinition(params);
		}
		else if(streamType == 256) {
			return getXMLFieldDefinition(service, port, operation, streamType, true);
		}
		return null;
	}
	
	public
	FieldDefinition getOutputFieldDefinition(String service, String port, String operation, int streamType) throws ServiceException {
		if(streamType == 8) {
			List params = getParamList(service, port, operation, false);
			return getFieldDefinition(params);
		}
		else if(streamType == 256) {
			return getXMLFieldDefinition(service, port, operation, streamType, false);
		}
		return null;
	}
	
	public
	XMLFieldDefinition getInputHeaderDefinition(String service, String port, String operation) throws ServiceException {
		// Header definitions are read from the binding operation's soap:header extensions rather
		// than from the message parts.
		return getHeaderDefinition(getBindingOperation(service, port, operation), true);
	}
	
	public
	XMLFieldDefinition getOutputHeaderDefinition(String service, String port, String operation) throws ServiceException {
		return getHeaderDefinition(getBindingOperation(service, port, operation), false);
	}
	
	private
	XMLFieldDefinition getHeaderDefinition(BindingOperation op, boolean bInput) throws ServiceException {
		// Null when the binding operation, or the requested input or output binding, is missing.
		if(op == null) {
			return null;
		}
		
		if(bInput) {
			BindingInput input = op.getBindingInput();
			if(input == null) {
				return null;
			}
			return getHeaderDefinition(input.getExtensibilityElements());
		}
		
		BindingOutput output = op.getBindingOutput();
		if(output == null) {
			return null;
		}
		return getHeaderDefinition(output.getExtensibilityElements());
	}
	
	private
	XMLFieldDefinition getHeaderDefinition(List list) throws ServiceException {
		// Null when there are no extensibility elements or no soap:header resolves to an existing
		// message and part; the Header root is created at the first resolved part, and each later
		// header part is added under it.
		if(list == null || list.size() == 0) {
			return null;
		}
		
		FieldDefinitionBuilderXML builder = null;
		try {
			for(int i=0; i<list.size(); i++) {
				Object o = list.get(i);
				if(o instanceof SOAPHeader) {
					SOAPHeader header = (SOAPHeader)o;
					Message msg = getDefinition().getMessage(header.getMessage());
					if(msg != null) {
						Part part = msg.getPart(header.getPart());
						if(part != null) {
							if(builder == null) {
								builder = new FieldDefinitionBuilderXML();
								builder.addNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/");
								builder.createRootField(new QName("http://schemas.xmlsoap.org/soap/envelope/", "Header"), FieldType.STRING);
							}
							processDocumentDefinition(part, builder, builder.getRoot());
						}
					}
				}
			}
		}
		catch(CompileException e) {
			// Builder errors are rethrown as ServiceException so callers handle one checked
			// exception.
			throw new ServiceException(e);
		}
		
		return builder == null ? null : builder.getFieldDefinition();
	}
	
	// Fields are added by parameter name in list order; if any parameter's type has no FieldType,
	// the whole result is null rather than a partial definition.
	public
	FieldDefinition getFieldDefinition(List list) {
		FieldDefinitionBuilder builder = new FieldDefinitionBuilder();
		for(int i=0; i<list.size(); i++) {
			ParameterDesc pd = (ParameterDesc)list.get(i);
			QName type = pd.getTypeQName();
			FieldType ft = getFieldType(type);
			if(ft == null) {
				return null;
			}
			builder.addField(pd.getName(), ft);
		}
		return builder.getDefinition();
	}
	
	public
	XMLFieldDefinition getXMLFieldDefinition(String service, String port, String operation, int streamType, boolean bInput) throws ServiceException {
		try {
			Style style = getOperationStyle(service, port, operation);
			// A null style is reported as a ServiceException carrying engine message 2151 for the
			// operation.
			if(style == null) {
				throw new ServiceException(EngineInfo.getInstance().getMessage(2151, operation));
			}
			
			if(style == Style.RPC) {
				String tns = getTargetNamespace();
				com.pelvonia.asteria.webservice.client.Service s = new com.pelvonia.asteria.webservice.client.Service(getParser(), new QName(tns, service));
				Call call = (Call)s.createCall(new QName(tns, port), new QName(tns, operation));
				OperationDesc op = call.getOperation();
				
				FieldDefinitionBuilderXML builder = new FieldDefinitionBuilderXML();
				// The RPC root is named after the operation, with "Response" appended for output,
				// so getQuote becomes getQuoteResponse in the same namespace.
				QName name = call.getOperationName();
				if(!bInput) {
					name = new QName(name.getNamespaceURI(), name.getLocalPart() + "Response");
				}
				FieldXML root = builder.createRootField(name, FieldType.STRING);
				
				List params = getParamList(op, bInput);
				for(int i=0; i<params.size(); i++) {
					ParameterDesc pd = (ParameterDesc)params.get(i);
					name = pd.getQName();
					QName type = pd.getTypeQName();
					
					// Parameters whose type maps to a Value type become single, non-repeating
					// fields under the root; all others are expanded by processRPCDefinition.
					Value.Type vt = Value2Type.getValueType(type);
					if(vt != null) {
						FieldType ft = FieldType.strToType(vt.toString());
						boolean bRepeat = false;
						builder.createField(name, ft, 1, bRepeat, root);
					}
					else {
						processRPCDefinition(pd, builder);
					}
				}
				return builder.getFieldDefinition();
			}
			else {
				// Document style reads the input or output message parts in their declared order.
				Operation op = getOperation(service, port, operation);
				Message msg;
				if(bInput) {
					msg = op.getInput().getMessage();
				}
				else {
					msg = op.getOutput().getMessage();
				}
				List params = msg.getOrderedParts(null);
				FieldDefinitionBuilderXML builder = new FieldDefinitionBuilderXML();
				
				// Several parts are wrapped in a SOAP Body root element
				FieldXML root = null;
				if(params.size() > 1) {
					builder.addNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/");
					// With a single part, root stays null and that part's field is created with no
					// parent.
					root = builder.createRootField(new QName("http://schemas.xmlsoap.org/soap/envelope/", "Body"), FieldType.STRING);
				}
				
				for(int i=0; i<params.size(); i++) {
					Part part = (Part)params.get(i);
					processDocumentDefinition(part, builder, root);
				}
				return builder.getFieldDefinition();
			}
			
		}
		catch(CompileException e) {
			throw new ServiceException(e);
		}
	}
	
	private
	void processRPCDefinition(ParameterDesc pd, FieldDefinitionBuilderXML builder) throws CompileException {
		// The parameter type is tried first as a named type, which keeps the parameter's own name;
		// failing that it is tried as a global element, whose name, referenced type and occurrence
		// setting are used instead.
		QName name = null;
		
		QName type = pd.getTypeQName();
		Object typeObj = _symbols.getType(type);
		Element el = null;
		boolean bRepeat = false;
		if(typeObj != null) {
			name = pd.getQName();
		}
		else {
			el = _symbols.getElement(type);
			if(el != null) {
				typeObj = el.getRefType();
				name = el.getQName();
				bRepeat = AxisUtil.hasOccursFromAxisElement(el);
			}
		}
		
		// If neither lookup succeeds, the parameter name is used and the field falls through to a
		// plain STRING field.
		if(name == null) {
			name = pd.getQName();
		}
		
		// A complexType node gives a STRING container under the root, whose children come from
		// processComplexType; the schema type is read by type name, or through the element, which
		// also records nillability.
		if(typeObj != null && ((TypeEntry)typeObj).getNode() != null && XSConstants.isSchemaNode(((TypeEntry)typeObj).getNode(), "complexType")) {
			FieldXML field = builder.createField(name, FieldType.STRING, 1, bRepeat, builder.getRoot());
			
			XSComplexType ct = null;
			if(el == null) {
				ct = getWSDLTypes().getComplexType(type);
			}
			else {
				XSElement xse = getWSDLTypes().getElement(type);
				if(xse != null) {
					if(xse.isNillable()) {
						_nillableSet.add(name);
					}
					ct = (XSComplexType)xse.getType();
				}
			}
			
			if(ct != null) {
				processComplexType(builder, ct, field);
			}
		}
		else {
			// Anything that is not complex defaults to STRING, and a simpleType node refines this
			// through its base type.
			FieldType ft = FieldType.STRING;
			if(typeObj != null && ((TypeEntry)typeObj).getNode() != null && XSConstants.isSchemaNode(((TypeEntry)typeObj).getNode(), "simpleType")) {
				XSSimpleType st = null;
				if(el == null) {
					st = getWSDLTypes().getSimpleType(type);
				}
				else {
					XSElement xse = getWSDLTypes().getElement(type);
					if(xse != null) {
						if(xse.isNillable()) {
							_nillableSet.add(name);
						}
						st = (XSSimpleType)xse.getType();
					}
				}
				
				ft = getTypeFromSimpleType(st);
			}
			builder.createField(name, ft, 1, bRepeat, builder.getRoot());
		}
	}
	
	private
	void processDocumentDefinition(Part part, FieldDefinitionBuilderXML builder, FieldXML parent) throws ServiceException, CompileException {
		WSDLTypes wt = getWSDLTypes();
		
		QName typeName = part.getTypeName();
		QName elementName = part.getElementName();
		
		QName name = null;
		XSType type = null;
		boolean bRepeat = false;
		
		// A part that references a type is named by its unqualified part name, and an unknown type
		// falls back to xsd:string.
		if(typeName != null) {
			name = new QName("", part.getName());
			type = wt.getType(typeName);
			if(type == null) {
				type = wt.getType(Constants.XSD_STRING);
			}
		}
		else if(elementName != null) {
			// A part that references an element takes that element's qualified name, repetition
			// and nillability; an unknown element is an error.
			XSElement el = wt.getElement(elementName);
			if(el == null) {
				throw new ServiceException(EngineInfo.getInstance().getMessage(2151, part));
			}
			
			name = el.getQName();
			
			type = el.getType();
			if(type == null) {
				type = wt.getType(Constants.XSD_STRING);
			}
			
			bRepeat = el.hasOccurs();
			
			if(el.isNillable()) {
				_nillableSet.add(name);
			}
		}
		else {
			// A part that references neither a type nor an element raises engine message 2151.
			throw new ServiceException(EngineInfo.getInstance().getMessage(2151, part));
		}
		
		// 1: basic type, 2: simple type, 3: complex type
		switch(type.getTypeType()) {
		case 1:
			builder.createField(name, FieldType.strToType(Value2Type.getValueType(type.getQName()).toString()), 1, bRepeat, parent);
			break;
			
		case 2:
			builder.createField(name, getTypeFromSimpleType((XSSimpleType)type), 1, bRepeat, parent);
			break;
			
		case 3:
			// Complex types become STRING container fields whose children are filled in by
			// processComplexType.
			FieldXML field = builder.createField(name, FieldType.STRING, 1, bRepeat, parent);
			processComplexType(builder, (XSComplexType)type, field);
			break;
		}
	}
	
	private
	FieldType getTypeFromSimpleType(XSSimpleType st) {
		// The base type is mapped through getFieldType; with no base, or a base that has no
		// mapping, STRING is used, so the field is still created.
		QName base = st.getBaseType(true);
		FieldType ft = null;
		if(base != null) {
			ft = getFieldType(base);
		}
		if(ft == null) {
			ft = FieldType.STRING;
		}
		return ft;
	}
	
	private
	void processComplexType(FieldDefinitionBuilderXML builder, XSComplexType ct, FieldXML parent) throws CompileException {
		// Recursion starts with an empty stack of the types currently being expanded.
		processComplexType(builder, ct, parent, new ArrayList());
	}
	
	private
	void processComplexType(FieldDefinitionBuilderXML builder, XSComplexType ct, FieldXML parent, List stack) throws CompileException {
		// Abstract types get an xsi:type field, created with the same kind value 2 used for
		// attributes; the xsi prefix is declared at most once per builder.
		if(ct.isAbstract()) {
			if(!builder.isNamespaceDefined("http://www.w3.org/2001/XMLSchema-instance")) {
				builder.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			}
			
			builder.createField(new QName("http://www.w3.org/2001/XMLSchema-instance", "type"), FieldType.STRING, 2, false, parent);
		}
		
		// Attributes are added before child elements, never repeat, and fall back to STRING unless
		// their type is basic or simple with a mapping.
		List attributes = ct.getContainedAttributes();
		if(attributes != null && attributes.size() > 0) {
			for(int i=0; i<attributes.size(); i++) {
				XSAttribute attr = (XSAttribute)attributes.get(i);
				
				XSType type = attr.getType();
				FieldType ft = null;
				switch(type.getTypeType()) {
				case 1:
					ft = getFieldType(type.getQName());
					break;
					
				case 2:
					ft = getTypeFromSimpleType((XSSimpleType)type);
					break;
				}
				if(ft == null) {
					ft = FieldType.STRING;
				}
				
				builder.createField(attr.getQName(), ft, 2, false, parent);
			}
		}
		
		List elements = ct.getContainedElements();
		if(elements != null && elements.size() > 0) {
			for(int i=0; i<elements.size(); i++) {
				XSElement el = (XSElement)elements.get(i);
				
				// Nillable children are recorded only by qualified name, so isNillable answers the
				// same for that name under any parent.
				if(el.isNillable()) {
					_nillableSet.add(el.getQName());
				}
				
				XSType type = el.getType();
				FieldType ft = null;
				if(type != null) {
					switch(type.getTypeType()) {
					case 1:
						ft = getFieldType(type.getQName());
						break;
						
					case 2:
						ft = getTypeFromSimpleType((XSSimpleType)type);
						break;
						
					case 3:
						ft = FieldType.STRING;
						break;
					}
				}
				if(ft == null) {
					ft = FieldType.STRING;
				}
				
				// Complex children are first created as STRING fields, then filled below.
				FieldXML field = builder.createField(el.getQName(), ft, 1, el.hasOccurs(), parent);
				// The stack keeps recursive type definitions from being expanded endlessly
				if(type != null && type.getTypeType() == 3 && stack.indexOf(type) < 0) {
					// Example: if type A contains an element of type A, the inner field is created
					// but not expanded while A is on the stack; removing A afterwards lets a
					// sibling of type A expand normally.
					stack.add(type);
					processComplexType(builder, (XSComplexType)type, field, stack);
					stack.remove(type);
				}
			}
		}
	}
	
	public
	boolean isNillable(QName name) {
		// Only names collected by earlier definition-building calls are known, so this is false
		// before any XML or header definition has been built.
		return _nillableSet.contains(name);
	}
	
	public
	boolean hasNillableElement() {
		// True once any definition built on this instance has met a nillable element.
		return _nillableSet.size() > 0;
	}
}
