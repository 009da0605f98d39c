/*
 * Builds XML Schema elements for a WSDL types section from field definitions, creating every node
 * through the document passed to the constructor. Style and use are read while messages are added,
 * so setStyleAndUse must come before addFieldDefinition to affect the output. Each
 * addFieldDefinition call appends complex types and element declarations to the xsd:schema of the
 * relevant namespace; one schema per namespace is kept in _schemaList and created on demand. Type
 * and ref values take their prefixes from _nsMap, which starts with the target namespace mapped to
 * tns: and gains ns<N>: entries from XML definitions. Conflicts and namespace mismatches are
 * collected as WSDLErrorInfo codes rather than thrown.
 */
package com.pelvonia.asteria.flowengine2.webservice;

import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.FieldXML;
import com.pelvonia.asteria.flowlibrary2.stream.XMLFieldDefinition;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SchemaBuilder
{
    private static final String A_TARGETNAMESPACE= "targetNamespace";
    private static final String A_MAX_OCCURS	= "maxOccurs";
    private static final String A_MIN_OCCURS	= "minOccurs";
    private static final String A_TYPE			= "type";
    private static final String A_NAME			= "name";
    private static final String A_NAMESPACE		= "namespace";
    private static final String A_REF			= "ref";
    private static final String A_FORM			= "form";
    private static final String A_BASE			= "base";
    private static final String A_PROCESS_CONTENTS= "processContents";

    private static final String XSD_NAMESPACE   = "http://www.w3.org/2001/XMLSchema";
    private static final String WSDL_NAMESPACE  = "http://schemas.xmlsoap.org/wsdl/";

    private static final String XSD_PREFIX   = "xsd:";
    private static final String TNS_PREFIX   = "tns:";
    private static final String SOAP_ENCODING_NAMESPACE = "http://schemas.xmlsoap.org/soap/encoding/";

    private static final String E_COMPLEX_TYPE     = "complexType";
    private static final String E_COMPLEX_CONTENT  = "complexContent";
    private static final String E_ELEMENT   	   = "element";
    private static final String E_ATTRIBUTE        = "attribute";
    private static final String E_SEQUENCE  	   = "sequence";
    private static final String E_SCHEMA 	 	   = "schema";
    private static final String E_RESTRICTION	   = "restriction";
    private static final String E_IMPORT 	 	   = "import";
    private static final String E_SIMPLECONTENT	 	   = "simpleContent";
    private static final String E_EXTENSION    	   = "extension";
    private static final String E_ANY              = "any";

    private static final String V_ZERO = "0";
    private static final String V_UNBOUNDED = "unbounded";
    private static final String V_QUALIFIED = "qualified";
    private static final String V_LAX = "lax";

    private static final String XSD_COMPLEX_TYPE  = "xsd:complexType";
    private static final String XSD_COMPLEX_CONTENT  = "xsd:complexContent";
    private static final String XSD_ELEMENT  = "xsd:element";
    private static final String XSD_ATTRIBUTE = "xsd:attribute";
    private static final String XSD_STRING   = "xsd:string";
    private static final String XSD_SEQUENCE = "xsd:sequence";
    private static final String XSD_SCHEMA 	 = "xsd:schema";
    private static final String XSD_RESTRICTION = "xsd:restriction";
    private static final String XSD_IMPORT 	 = "xsd:import";
    private static final String XSD_SIMPLECONTENT 	 = "xsd:simpleContent";
    private static final String XSD_EXTENSION    	   = "xsd:extension";
    private static final String XSD_ANY           = "xsd:any";

    private static final String V_STRING_ARRAY = "StringArray";

    /**
     * Owner document for every generated schema node; the nodes are created through it, not
     * attached to it here.
     */
    private Document _parentDoc;
    private String _targetNamespace;
    /**
     * Defaults give document/literal until setStyleAndUse changes them.
     */
    private String _style = "document";
    private String _use   = "literal";

    /** wsdl:types/xsd:schemaリスト */
    private List<Element> _schemaList = new ArrayList<Element>();

    /** エラー情報 */
    private List<WSDLErrorInfo> _errorList = new ArrayList<WSDLErrorInfo>();

    /** 名前空間URI→prefix Map */
    private Map<String,String> _nsMap = new HashMap<String, String>();

    /** soap:arrayが使用されたか */
    private boolean _bUseSoapArray = false;

    public SchemaBuilder(Document parentDoc, String targetNamespace)
    {
        _parentDoc = parentDoc;
        _targetNamespace = targetNamespace;
        // The target namespace starts as the only entry, so the ns<N>: prefixes generated later
        // begin at ns1:.
        _nsMap.put(_targetNamespace, TNS_PREFIX);
    }

    /**
     * Accepts rpc/literal, rpc/encoded and document/literal. Any other value, or document paired
     * with encoded, throws IllegalArgumentException naming the rejected text, before either field
     * is changed.
     */
    public void setStyleAndUse(String style, String use)
    {
        if (!"rpc".equals(style) &&
            !"document".equals(style)) {
            throw new IllegalArgumentException(style);
        }
        if (!"literal".equals(use) &&
            !"encoded".equals(use)) {
            throw new IllegalArgumentException(use);
        }

        if ("document".equals(style) &&
            "encoded".equals(use)) {
            throw new IllegalArgumentException(style+"/"+use);
        }

        _style = style;
        _use = use;
    }

    public String getStyle()
    {
        return _style;
    }

    public String getUse()
    {
        return _use;
    }

    /**
     * True once a StringArray type has been generated, in encoded or literal form.
     */
    public boolean isUseSoapArray()
    {
        return _bUseSoapArray;
    }

    private boolean isRPC()
    {
        return "rpc".equals(_style);
    }

    private boolean isDocument()
    {
        return "document".equals(_style);
    }

    private boolean isEncoded()
    {
        return "encoded".equals(_use);
    }

    private boolean isLiteral()
    {
        return "literal".equals(_use);
    }

    /**
     * フィールドのtypeを生成する。
     * @param field
     * @return
     */
    private String getFieldTypeStr(Field field)
    {
        // Only XML fields with children refer to a generated complex type. The reference is the
        // namespace's prefix from _nsMap plus the local name. An unqualified name resolves to the
        // target namespace and, in document style, takes the _NN suffix that createComplexType
        // gives the type. Example: an unqualified order field in document style yields
        // tns:order_NN.
        if (field instanceof FieldXML && ((FieldXML)field).hasChildNodes()) {
            String nsuri = ((FieldXML)field).getNamespaceURI();
            String name = ((FieldXML)field).getLocalName();
            if (nsuri == null) {
                nsuri = _targetNamespace;
                if (isDocument()) {
                    // 名前空間なしの型名には_NNを付ける
                    name = name + "_NN";
                }
            }
            // 名前空間URIからprefixをとる
            return _nsMap.get(nsuri) + name;
        }

        // All other fields map to a built-in schema type: the xsd: prefix plus the local part of
        // the field type's QName.
        QName qn = field.getType().toQName();
        return XSD_PREFIX + qn.getLocalPart();
    }

    /**
     * @return Returns the schemaList.
     */
    public List<Element> getSchemaList()
    {
        // スキーマの相互インタポートを行う
        if (_schemaList.size() > 1) {
            // Each schema gets an xsd:import for the target namespace of every other schema. The
            // imports are prepended so they precede declarations; with three schemas, six imports
            // are inserted, two per schema. A single schema needs no import, so the loop is
            // skipped.
            for (int i=0; i<_schemaList.size(); i++) {
                Element el1 = _schemaList.get(i);
                for (int j=0; j<_schemaList.size(); j++) {
                    Element el2 = _schemaList.get(j);
                    if (el1 != el2) {
                        String nsuri = el2.getAttribute(A_TARGETNAMESPACE);
                        Element elImport = _parentDoc.createElementNS(XSD_NAMESPACE, XSD_IMPORT);
                        elImport.setAttribute(A_NAMESPACE, nsuri);
                        el1.insertBefore(elImport, el1.getFirstChild());
                    }
                }
            }
        }

        return _schemaList;
    }

    /**
     * エラーを取得する。
     * @return
     */
    public List<WSDLErrorInfo> getErrorList()
    {
        return _errorList;
    }

    public Map<String,String> getNamespaceMap()
    {
        return _nsMap;
    }

    /**
     * 名前空間URIからwsdl:types/xsd:schemaエレメントを生成する。
     * @param tns
     * @return
     */
    private Element getSchemaElement(String tns)
    {
        // Matches on the exact targetNamespace text, so one schema exists per namespace. A new
        // schema is appended to _schemaList, which also fixes the order in which getSchemaList
        // returns the schemas.
        for (int i=0; i<_schemaList.size(); i++) {
            Element el = _schemaList.get(i);
            if (el.getAttribute(A_TARGETNAMESPACE).equals(tns)) {
                return el;
            }
        }
        Element elSchema = _parentDoc.createElementNS(XSD_NAMESPACE, XSD_SCHEMA);
        elSchema.setAttribute(A_TARGETNAMESPACE, tns);
        _schemaList.add(elSchema);
        return elSchema;
    }

    /**
     * 型宣言が存在するか調べる。
     * @param elSchema
     * @param name
     * @return
     */
    private boolean existsTypeDecl(Element elSchema, String name)
    {
        return getTypeDecl(elSchema, name) != null;
    }

    /**
     * エレメント宣言が存在するか調べる。
     * @param elSchema
     * @param name
     * @return
     */
    private boolean existsElementDecl(Element elSchema, String name)
    {
        return getElementDecl(elSchema, name) != null;
    }

    /**
     * 型定義エレメントを取得する。
     * @param elSchema
     * @param name
     * @return
     */
    private Element getTypeDecl(Element elSchema, String name)
    {
        // Scans only direct children of the schema, matching namespace-qualified complexType nodes
        // by their name attribute; declarations nested deeper are not seen.
        for (Node el = elSchema.getFirstChild(); el != null; el = el.getNextSibling()) {
            if (DOMUtil.isQName(el, XSD_NAMESPACE, E_COMPLEX_TYPE)) {
                Element e = (Element)el;
                if (e.getAttribute(A_NAME).equals(name)) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * エレメント・エレメントを取得する。
     * @param elSchema
     * @param name
     * @return
     */
    private Element getElementDecl(Element elSchema, String name)
    {
        // Same direct-children scan as getTypeDecl, for global xsd:element declarations.
        for (Node el = elSchema.getFirstChild(); el != null; el = el.getNextSibling()) {
            if (DOMUtil.isQName(el, XSD_NAMESPACE, E_ELEMENT)) {
                Element e = (Element)el;
                if (e.getAttribute(A_NAME).equals(name)) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * FieldDefinitionからメッセージを生成して追加する
     * @param fd
     * @param messageName
     */
    public void addFieldDefinition(FieldDefinition fd, String messageName)
    {
        // A null definition also takes the XML path, where it is treated like an XML definition
        // without a root; casting null succeeds.
        if (fd == null || fd instanceof XMLFieldDefinition) {
            addXMLFieldDefinition((XMLFieldDefinition)fd, messageName);
            return;
        }

        // Rpc style declares no types or elements per field. Its only schema content is the shared
        // StringArray type, added once when any field is a string array.
        if (isRPC()) {
            // (rpc/encoded) (rpc/literal)
            for (int i=0; i<fd.getFieldCount(); i++) {
                Field f = fd.getField(i);
                FieldType type = f.getType();
                if (type.equals(FieldType.STRING_ARRAY)) {
                    // schema要素生成
                    Element elSchema = getSchemaElement(_targetNamespace);
                    if (!existsTypeDecl(elSchema, V_STRING_ARRAY)) {
                        elSchema.appendChild(createStringArray());
                    }
                }
            }
        } else {
            // (document/literal)
            Element elSchema = getSchemaElement(_targetNamespace);
            if (fd.getFieldCount() > 0) {
                // 型宣言を生成
                Element elComplexType = _parentDoc.createElementNS(XSD_NAMESPACE, XSD_COMPLEX_TYPE);
                elComplexType.setAttribute(A_NAME, messageName);
                Element elSequence = _parentDoc.createElementNS(XSD_NAMESPACE, XSD_SEQUENCE);
                elComplexType.appendChild(elSequence);

                for (int i=0; i<fd.getFieldCount(); i++) {
                    Field f = fd.getField(i);
                    String name = f.getName();

                    Element elElement = _parentDoc.createElementNS(XSD_NAMESPACE, XSD_ELEMENT);
                    elElement.setAttribute(A_NAME, name);

                    // A string array field refers to the shared StringArray type instead of a
                    // built-in type, and the type is created in this schema on first use.
                    if (f.getType().equals(FieldType.STRING_ARRAY)) {
                        if (!existsTypeDecl(elSchema, V_STRING_ARRAY)) {
                            elSchema.appendChild(createStringArray());
                        }
                        elElement.setAttribute(A_TYPE, TNS_PREFIX + V_STRING_ARRAY);
                    } else {
                        elElement.setAttribute(A_TYPE , getFieldTypeStr(f));
                    }

                    elSequence.appendChild(elElement);
                }
                elSchema.appendChild(elComplexType);

                // エレメントを生成
                Element elDecl = _parentDoc.createElementNS(XSD_NAMESPACE, XSD_ELEMENT);
                elDecl.setAttribute(A_NAME, messageName);
                elDecl.setAttribute(A_TYPE, TNS_PREFIX + messageName);
                elSchema.appendChild(elDecl);
            } else {
                // フィールド定義が無い場合はxsd:stringのエレメントにする
                Element elDecl = _parentDoc.createElementNS(XSD_NAMESPACE, XSD_ELEMENT);
                elDecl.setAttribute(A_NAME, messageName);
                elDecl.setAttribute(A_TYPE, XSD_STRING);
                elSchema.appendChild(elDecl);;
            }
        }
    }

    /**
     * XMLフィールド定義を処理する。
     * @param xfd
     * @param messageName
     */
    private void addXMLFieldDefinition(XMLFieldDefinition xfd, String messageName)
    {
        // Without a root field there is no structure to describe. Document style then declares an
        // open element whose sequence accepts any content, between zero and unbounded occurrences,
        // validated laxly. Rpc style adds nothing.
        if (xfd == null || xfd.getRootField() == null) {
            if (isDocument()) {
                // スキーマ要素を追加する
                Element elSchema = getSchemaElement(_targetNamespace);

                // 型定義・エレメント定義のチェック
                if (existsTypeDecl(elSchema, messageName) ||
                    existsElementDecl(elSchema, messageName)) {
                    // An existing type or element named after the message would clash with the
                    // open declaration. The clash is recorded as error 2502 with the target
                    // namespace and message name, and nothing is added.
                    _errorList.add(new WSDLErrorInfo(2502, _targetNamespace, messageName));
                    return;
                }

                Element elComplexType = _parentDoc.createElementNS(XSD_NAMESPACE, XSD_COMPLEX_TYPE);
                elComplexType.setAttribute(A_NAME, messageName);
                elSchema.appendChild(elComplexType);

                Element elSequence = _parentDoc.createElementNS(XSD_NAMESPACE, XSD_SEQUENCE);
                elComplexType.appendChild(elSequence);

                Element elAny = _parentDoc.createElementNS(XSD_NAMESPACE, XSD_ANY);
                elAny.setAttribute(A_MIN_OCCURS, V_ZERO);
                elAny.setAttribute(A_MAX_OCCURS, V_UNBOUNDED);
                elAny.setAttribute(A_PROCESS_CONTENTS, V_LAX);
                elSequence.appendChild(elAny);

                // エレメントを生成
                Element elDecl = _parentDoc.createElementNS(XSD_NAMESPACE, XSD_ELEMENT);
                elDecl.setAttribute(A_NAME, messageName);
                elDecl.setAttribute(A_TYPE, TNS_PREFIX + messageName);

                elSchema.appendChild(elDecl);
            }
        } else {
            FieldXML root = xfd.getRootField();
            // An XML definition must be rooted in the target namespace; otherwise error 2501 is
            // recorded and nothing is generated for this message.
            if (!_targetNamespace.equals(root.getNamespaceURI())) {
                // ターゲット名前空間とフィールド名前空間が異なる
                _errorList.add(new WSDLErrorInfo(2501,
                    root.getNamespaceURI(), root.getLocalName()));
                return;
            }

            // In rpc style the root's local name must equal the message name; otherwise error 2503
            // is recorded and nothing is generated.
            if (isRPC() && !messageName.equals(root.getLocalName())) {
                // RPCの場合、メッセージ名とローカル名が異なる
                _errorList.add(new WSDLErrorInfo(2503,
                    messageName, root.getLocalName()));
                return;
            }

            // nsmapにprefixを追加する
            if (xfd.getNamespaceMap() != null) {
                // Only the URIs among the definition's map values are registered. A new URI is
                // numbered by the map size at insertion: with only tns: present, the first becomes
                // ns1: and the next ns2:. A known URI keeps its prefix.
                for (Iterator it=xfd.getNamespaceMap().values().iterator(); it.hasNext();) {
                    String nsuri = (String)it.next();
                    String prefix = _nsMap.get(nsuri);
                    if (prefix == null) {
                        // ns??:として生成する
                        prefix = "ns" + _nsMap.size() + ":";
                        _nsMap.put(nsuri, prefix);
                    }
                }
            }

            if (isRPC()) {
                // リクエストにあるフィールドごとにエレメントを生成する。
                for (int i=0; i<root.getFieldCount(); i++) {
                    FieldXML field = (FieldXML)root.getField(i);
                    if (field.getNodeType() == 1) {
                        boolean bElementDecl = false;
                        String nsuri = field.getNamespaceURI();
                        if (nsuri == null) {
                            nsuri = _targetNamespace;
                        } else {
                            bElementDecl = true;
                        }
                        processElement(xfd, field, nsuri, bElementDecl);
                    }
                }
            } else {
                // documentの場合はrootから処理する
                processElement(xfd, root, root.getNamespaceURI(), true);
            }
        }
    }

    /**
     * XMLフィールドノードを処理する。
     * @param xfd
     * @param field
     * @param nsuri
     * @param bElementDecl
     */
    private void processElement(XMLFieldDefinition xfd, FieldXML field, String nsuri, boolean bElementDecl)
    {
        // Writes into the schema of nsuri the complex type for a field with children and, when
        // bElementDecl is set, a global element for the field. It and createComplexType call each
        // other to descend the field tree. A leaf that needs no global element produces nothing
        // here, because its parent type declares it inline.
        String localName = field.getLocalName();

        if (!field.hasChildNodes() && !bElementDecl) {
            // 葉ノードで要素宣言の要求が無い場合、処理不要
            return;
        }

        // エレメント宣言のチェック
        if (!checkElementDecl(xfd, field)) {
            // A field that conflicts with an earlier same-named field of the definition is
            // rejected as error 2502 before any schema is touched.
            _errorList.add(new WSDLErrorInfo(2502,
                field.getNamespaceURI(), localName));
            return;
        }

        Element elSchema = getSchemaElement(nsuri);

        if (field.hasChildNodes()) {
            // 型宣言を生成
            String typeName = localName;
            if (field.getNamespaceURI() == null && isDocument()) {
                // 名前空間なしの型名には_NNを付ける
                typeName = typeName + "_NN";
            }

            // The first field to reach a type name wins, and later fields with that name reuse the
            // type without regenerating it. checkElementDecl's structural comparison is what keeps
            // such reuse consistent.
            if (!existsTypeDecl(elSchema, typeName)) {
                elSchema.appendChild(createComplexType(xfd, field, nsuri));
            }

            // The global element is added only on request and only once per name in this schema;
            // its type reference comes from getFieldTypeStr, so it names the same type created
            // above.
            if (bElementDecl && !existsElementDecl(elSchema, localName)) {
                // エレメントを生成
                Element elDecl = _parentDoc.createElementNS(XSD_NAMESPACE, XSD_ELEMENT);
                elDecl.setAttribute(A_NAME, localName);
                elDecl.setAttribute(A_TYPE, getFieldTypeStr(field));
                elSchema.appendChild(elDecl);
            }
        } else {
            // 要素宣言を生成
            if (!bElementDecl || existsElementDecl(elSchema, localName)) {
                return;
            }

            Element elDecl = _parentDoc.createElementNS(XSD_NAMESPACE, XSD_ELEMENT);
            elDecl.setAttribute(A_NAME, localName);
            elDecl.setAttribute(A_TYPE, getFieldTypeStr(field));
            elSchema.appendChild(elDecl);
        }
    }

    /**
     * コンプレックス型
     * @param xfd
     * @param field
     * @param nsuri
     * @return
     */
    private Element createComplexType(XMLFieldDefinition xfd, FieldXML field, String nsuri)
    {
        // Builds one complexType for field: element children in a sequence, then attribute
        // children as xsd:attribute. The attributes are wrapped in simpleContent when the field
        // has no element children. Nested types and global elements are generated through
        // processElement along the way.
        String localName = field.getLocalName();
        String typeName = localName;

        Element elComplexType = _parentDoc.createElementNS(XSD_NAMESPACE, XSD_COMPLEX_TYPE);

        if (field.getNamespaceURI() == null && isDocument()) {
            // 名前空間なしの型名には_NNを付ける
            typeName = typeName + "_NN";
        }
        elComplexType.setAttribute(A_NAME, typeName);

        // Every child that is not an element counts toward attrCnt, but only children of node type
        // 2, the DOM attribute node type, are emitted as attributes below.
        int elCnt = 0;
        int attrCnt = 0;
        for (int i=0; i<field.getFieldCount(); i++) {
            FieldXML child = (FieldXML)field.getField(i);
            if (child.getNodeType() == 1) {
                elCnt++;
            } else {
                attrCnt++;
            }
        }

        if (elCnt > 0) {
            // xsd:sequence
            Element elSequence = _parentDoc.createElementNS(XSD_NAMESPACE, XSD_SEQUENCE);
            elComplexType.appendChild(elSequence);

            for (int i=0; i<field.getFieldCount(); i++) {
                FieldXML child = (FieldXML)field.getField(i);
                if (child.getNodeType() == 1) {
                    // 要素
                    Element elElement = _parentDoc.createElementNS(XSD_NAMESPACE, XSD_ELEMENT);
                    // A repeating child becomes optional and unbounded: minOccurs 0, maxOccurs
                    // unbounded.
                    if (child.isRepeat()) {
                        elElement.setAttribute(A_MIN_OCCURS, V_ZERO);
                        elElement.setAttribute(A_MAX_OCCURS, V_UNBOUNDED);
                    }

                    // An unqualified child is declared locally by name. If it has children, its
                    // type is generated without a global element, in the enclosing namespace's
                    // schema. The type is referenced with that namespace's prefix and, in document
                    // style, the same _NN suffix createComplexType applies. Example: an
                    // unqualified item under the target namespace in document style gets type
                    // tns:item_NN.
                    if (child.getNamespaceURI() == null) {
                        // 修飾なし
                        elElement.setAttribute(A_NAME, child.getLocalName());
                        if (child.hasChildNodes()) {
                            // 子ノードがある場合、再帰処理
                            processElement(xfd, child, nsuri, false);
                            // The child's type lives in the enclosing namespace's schema.
                            String childTypeName = child.getLocalName();
                            if (isDocument()) {
                                childTypeName = childTypeName + "_NN";
                            }
                            elElement.setAttribute(A_TYPE, _nsMap.get(nsuri) + childTypeName);
                        } else {
                            elElement.setAttribute(A_TYPE, getFieldTypeStr(child));
                        }
                    } else if (!child.hasChildNodes() && child.getNamespaceURI().equals(nsuri)) {
                        // 子要素の無い葉ノードで名前空間が自名前空間である場合
                        elElement.setAttribute(A_NAME, child.getLocalName());
                        elElement.setAttribute(A_TYPE, getFieldTypeStr(child));
                        elElement.setAttribute(A_FORM, V_QUALIFIED);
                    } else {
                        // エレメント宣言として処理し、refを生成
                        processElement(xfd, child, child.getNamespaceURI(), true);
                        // Any other child, whether qualified with children or in another
                        // namespace, becomes a global element in its own namespace's schema. The
                        // sequence then refers to it by ref with that namespace's prefix.
                        elElement.setAttribute(A_REF, _nsMap.get(child.getNamespaceURI()) + child.getLocalName());
                    }

                    elSequence.appendChild(elElement);
                }
            }
        }

        if (attrCnt > 0) {
            Element elParent = elComplexType;

            // With attributes but no element children, the extension base is the field's own value
            // type: the xsd: prefix plus the local part of its type's QName. The attributes then
            // go under the extension instead of the complex type.
            if (elCnt == 0) {
                // 属性があるが、要素ノードが無い場合
                Element elSimpleContent = _parentDoc.createElementNS(XSD_NAMESPACE, XSD_SIMPLECONTENT);
                elComplexType.appendChild(elSimpleContent);

                Element elExtension = _parentDoc.createElementNS(XSD_NAMESPACE, XSD_EXTENSION);
                elExtension.setAttribute(A_BASE, XSD_PREFIX + field.getType().toQName().getLocalPart());
                elSimpleContent.appendChild(elExtension);

                // xsd:attributeの挿入先を変更する
                elParent = elExtension;
            }

            // xsd:attribute
            for (int i=0; i<field.getFieldCount(); i++) {
                FieldXML child = (FieldXML)field.getField(i);
                if (child.getNodeType() == 2) {
                    // 属性

                    Element elAttr = _parentDoc.createElementNS(XSD_NAMESPACE, XSD_ATTRIBUTE);
                    // An attribute with a namespace is marked form qualified; an unqualified one
                    // keeps the schema default.
                    if (child.getNamespaceURI() != null) {
                        elAttr.setAttribute(A_FORM, V_QUALIFIED);
                    }
                    elAttr.setAttribute(A_NAME, child.getLocalName());
                    elAttr.setAttribute(A_TYPE, getFieldTypeStr(child));

                    elParent.appendChild(elAttr);
                }
            }
        }

        return elComplexType;
    }

    /**
     * soap:arrayに対応する型定義を生成して返す。
     * @return
     */
    private Element createStringArray()
    {
        // The shape depends on use: encoded builds the SOAP-encoded array restriction drawn below,
        // and literal builds a sequence of optional, unbounded item strings. Either way
        // _bUseSoapArray is set, so isUseSoapArray reports that the type was generated.
        Element elComplexType = _parentDoc.createElementNS(XSD_NAMESPACE, XSD_COMPLEX_TYPE);
        elComplexType.setAttribute(A_NAME, V_STRING_ARRAY);

        if (isEncoded()) {
            // rpc/encodedの型定義
            // <complexType name="StringArray">
            //     <complexContent>
            //         <restriction base="soapenc:Array">
            //             <attribute ref="soapenc:arrayType"
            //                 wsdl:arrayType="xsd:string[]"/>
            //         </restriction>
            //     </complexContent>
            // </complexType>

            Element elComplexContent = _parentDoc.createElementNS(XSD_NAMESPACE, XSD_COMPLEX_CONTENT);
            elComplexType.appendChild(elComplexContent);

            Element elRestriction = _parentDoc.createElementNS(XSD_NAMESPACE, XSD_RESTRICTION);
            elRestriction.setAttribute(A_BASE, "soapenc:Array");
            elComplexContent.appendChild(elRestriction);

            Element elAttribute = _parentDoc.createElementNS(XSD_NAMESPACE, XSD_ATTRIBUTE);
            elAttribute.setAttribute(A_REF, "soapenc:arrayType");
            // setAttributeNS places wsdl:arrayType in the WSDL namespace, unlike the plain
            // attributes set around it.
            elAttribute.setAttributeNS(WSDL_NAMESPACE, "wsdl:arrayType", "xsd:string[]");
            elRestriction.appendChild(elAttribute);
        } else {
            // xsd:sequence
            Element elSequence = _parentDoc.createElementNS(XSD_NAMESPACE, XSD_SEQUENCE);
            elComplexType.appendChild(elSequence);

            Element elItem = _parentDoc.createElementNS(XSD_NAMESPACE, XSD_ELEMENT);
            elItem.setAttribute(A_NAME , "item");
            elItem.setAttribute(A_MIN_OCCURS, V_ZERO);
            elItem.setAttribute(A_MAX_OCCURS, V_UNBOUNDED);
            elItem.setAttribute(A_TYPE, XSD_STRING);
            elSequence.appendChild(elItem);
        }

        // Set on every creation; the existence checks in the callers keep StringArray to one per
        // schema.
        _bUseSoapArray = true;

        return elComplexType;
    }

    /**
     * エレメント宣言が他のノードと競合していないかチェックする。
     * @param xfd
     * @param field
     * @return
     */
    private boolean checkElementDecl(XMLFieldDefinition xfd, FieldXML field)
    {
        // Scans the definition's fields in order, stopping at field itself. The first earlier
        // field with the same node name and node type is the one field must match; with none, the
        // field is accepted. Only that first match is compared.
        FieldXML target = null;
        for (int i=0; i<xfd.getFieldCount(); i++) {
            FieldXML field2 = (FieldXML)xfd.getField(i);
            if (field2 == field) {
                break;
            }
            if (field.getNodeName().equals(field2.getNodeName()) &&
                    field.getNodeType() == field2.getNodeType()) {
                target = field2;
                break;
            }
        }

        if (target == null) {
            return true;
        }

        return compareField(field, target);
    }

    /**
     * フィールド同士を比較する。
     * @param f1
     * @param f2
     * @return
     */
    private boolean compareField(FieldXML f1, FieldXML f2)
    {
        // Compares one level only. A field with children needs the same child count and, position
        // by position, the same node name, node type and field type; grandchildren are not
        // checked. A leaf matches only another leaf of equal type.
        if (f1.hasChildNodes()) {
            if (f1.getFieldCount() != f2.getFieldCount()) {
                return false;
            }

            for (int i=0; i<f1.getFieldCount(); i++) {
                FieldXML c1 = (FieldXML)f1.getField(i);
                FieldXML c2 = (FieldXML)f2.getField(i);

                if (!c1.getNodeName().equals(c2.getNodeName())) {
                    return false;
                }
                if (c1.getNodeType() != c2.getNodeType()) {
                    return false;
                }

                if (!c1.getType().equals(c2.getType())) {
                    return false;
                }
            }
        } else {
            if (f2.hasChildNodes()) {
                return false;
            }
            if (!f1.getType().equals(f2.getType())) {
                return false;
            }
        }

        return true;
    }
}
