package com.pelvonia.asteria.flowengine2.thinclient;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * シン・クライアントで用いられるXML解析用ユーティリティ.
 */
public class RequestUtil
{
    //--@public@--
    /**
     * SOAP名前空間URI
     */
    public static final String SOAP_NSURI
        = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * FlowEngine名前空間URI
     */
    public static final String FLOW_NSURI
        = "http://www.pelvonia.com/asteria/flowengine";

    /**
     * FlowEngineRPC名前空間URI
     */
    public static final String RPC_NSURI = FLOW_NSURI + "/rpc";

    public static final String REQUEST_PREFIX = "flow";

    //--@private@--
    private static DocumentBuilder getDocumentBuilder()
    {
        // A new factory and builder are created on every call; nothing is cached between calls.
        try{
            DocumentBuilderFactory factory
                = DocumentBuilderFactory.newInstance();
            // Namespace awareness is required because every lookup here goes through
            // getNamespaceURI and getLocalName.
            factory.setNamespaceAware(true);
            //--外部エンティティ・外部DTDを読み込まない(未対応のパーサでは既定の設定のまま)
            try{
                // Each feature is requested by its standard name. A parser that rejects one throws
                // here, and the builder is still created with that parser's defaults.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }catch(ParserConfigurationException e){
                e.printStackTrace();
            }
            DocumentBuilder ret = factory.newDocumentBuilder();
            return ret;
        }catch(ParserConfigurationException e){
            e.printStackTrace();
            return null;
        }
    }

    //--@public@--
    /**
     * 空のXMLドキュメントを作成します
     * @return 空のDOMドキュメント
     */
    public static Document createDocument()
    {
        DocumentBuilder builder = getDocumentBuilder();
        return builder.newDocument();
    }

    /**
     * XMLドキュメントを作成し、ルート要素を作成します。
     * @param namespaceURI ルート要素の名前空間URI
     * @param qname ルート要素のQualifiedName
     * @param doctype DocumentType、通常はnull
     * @return ドキュメント
     */
    public static Document createDocument(
        String namespaceURI, String qname, DocumentType doctype)
    {
        DocumentBuilder builder = getDocumentBuilder();
        return builder.getDOMImplementation().createDocument(
            namespaceURI, qname, doctype);
    }

    /**
     * XML文書のパースを行います。
     * @param is 入力ストリーム
     * @return 生成された文書
     * @throws SAXException パースエラーが発生した場合
     * @throws IOException 読み込み例外が発生した場合
     */
    public static Document parse(InputSource is)
        throws SAXException, IOException
    {
        DocumentBuilder builder = getDocumentBuilder();
        return builder.parse(is);
    }

    /**
     * エレメントの最初のテキストノードにテキストを設定します。
     * @param el エレメント
     * @param value テキスト
     */
    public static void setChildText(Element el, String value)
    {
        Node child = el.getFirstChild();
        // Only the first TEXT_NODE child is reused, and CDATA sections are skipped. When there is
        // no text node, a new one is appended after the existing children.
        while(child != null && child.getNodeType() != Node.TEXT_NODE)
            child = child.getNextSibling();

        if(child == null){
            child = el.getOwnerDocument().createTextNode(value);
            el.appendChild(child);
        }else{
            child.setNodeValue(value);
        }
    }

    /**
     * FlowEngineの名前空間のQNameを作成します。
     * @param name 要素名
     * @return QName
     */
    public static String getQName(String name)
    {
        // The "flow" prefix must match the xmlns:flow declaration added in createRequestElement.
        // For example, "Project" becomes "flow:Project".
        return REQUEST_PREFIX + ":" + name;
    }

    /**
     * FlowEngineのリクエスト要素もしくは応答要素を除いた、SOAPを表す要素を生成します。
     * <ul>
     *   <li>http://schemas.xmlsoap.org/soap/envelope/:Envelope (as root element)</li>
     *   <li>http://schemas.xmlsoap.org/soap/envelope/:Body</li>
     * </ul>
     * @return Bodyタグ
     */
    public static Element createSOAPBodyElement()
    {
        Document doc = createDocument(SOAP_NSURI, "soap:Envelope", null);
        Element envelope = doc.getDocumentElement();
        // createElementNS alone does not add this attribute, so the prefix is declared explicitly
        // on the root.
        envelope.setAttribute("xmlns:soap", SOAP_NSURI);
        Element body = doc.createElementNS(SOAP_NSURI, "soap:Body");
        envelope.appendChild(body);

        return body;
    }

    /**
     * FlowEngineのリクエストエレメントを作成します。
     * メソッドの名前空間は以下のようになります。:
     * <ul>
     *   <li>http://schemas.xmlsoap.org/soap/envelope/:Envelope (Root)</li>
     *   <li>http://schemas.xmlsoap.org/soap/envelope/:Body</li>
     *   <li>http://www.pelvonia.com/asteria/flowengine/rpc:methodName (Method Name, as flow prefix)</li>
     * </ul>
     * @param methodName メソッド名
     * @return メソッドエレメント
     */
    public static Element createRequestElement(String methodName)
    {
        Element body = createSOAPBodyElement();
        Document doc = body.getOwnerDocument();
        Element res = doc.createElementNS(
            RPC_NSURI, getQName(methodName));
        // This declares the prefix used by getQName on the method element, so the child elements
        // built with it resolve to RPC_NSURI.
        res.setAttribute("xmlns:flow", RPC_NSURI);
        body.appendChild(res);

        return res;
    }

    /**
     * メソッドまたは、パラメータに指定の名前の文字列要素を子要素として追加します。
     * @param el 親メソッド要素
     * @param name 設定する名前
     * @param value 値
     */
    public static void setStringParameter(
        Element el, String name, String value)
    {
        Element child = el.getOwnerDocument().createElementNS(
            RPC_NSURI, getQName(name));
        el.appendChild(child);
        setChildText(child, value);
    }

    /**
     * メソッドまたは、パラメータにの子要素にboolean値を設定します。
     * @param el 親メソッド要素
     * @param name 設定する名前
     * @param value 値
     * @see #setStringParameter(Element, String, String)
     */
    public static void setBooleanParameter(
        Element el, String name, boolean value)
    {
        setStringParameter(el, name, Boolean.valueOf(value).toString());
    }

    /**
     * メソッドまたは、パラメータにの子要素にlong値を設定します。
     * @param el 親メソッド要素
     * @param name 設定する名前
     * @param value 値
     * @see #setStringParameter(Element, String, String)
     */
    public static void setLongParameter(
        Element el, String name, long value)
    {
        setStringParameter(el, name, Long.valueOf(value).toString());
    }

    /**
     * 指定の名前空間・名前の最初の要素を取得します。
     * @param node 要素
     * @param namespaceURI 名前空間URI
     * @param localName LocalName
     * @return その名前空間・名前を持つ最初の子要素
     */
    public static Element getChildNS(
        Node node, String namespaceURI, String localName)
    {
        return getChildNS(node, namespaceURI, localName, 0);
    }

    /**
     * 指定の名前空間・名前のi番目の要素を取得します。
     * e.g. To get the second child named {uri}myTag, call
     * getChildNS(rootNode, "uri", "myTag", 1);
     * @param node 要素
     * @param namespaceURI 名前空間URI
     * @param localName LocalName
     * @param index その名前空間・名前を持つi番目の子要素
     * @return その名前空間・名前を持つi番目の子要素
     */
    public static Element getChildNS(
        Node node, String namespaceURI, String localName, int index)
    {
        // The index is zero-based and counts only matching elements. Other children do not advance
        // it.
        int cnt = 0;

        for(Node child = node.getFirstChild(); child != null;
             child = child.getNextSibling())
        {
            if(child.getNodeType() == Node.ELEMENT_NODE &&
               isQName(child, namespaceURI, localName))
            {
                if(cnt == index)
                    return (Element)child;

                cnt++;
            }
        }
        return null;
    }

    /**
     * エレメントの最初のテキストノードの値を返します
     * @param el エレメント
     * @return 連結文字列、テキストノードが存在しない場合はnull
     */
    public static String getChildText(Element el)
    {
        StringBuffer buf = null;
        Node first = null;
        Node child = el.getFirstChild();
        // This joins only the first run of adjacent text and CDATA nodes. Nodes before that run
        // are skipped. For "a", a comment, then "b", it returns "a", because the comment ends the
        // run.
        while(child != null){
            if(child.getNodeType() == Node.TEXT_NODE ||
               child.getNodeType() == Node.CDATA_SECTION_NODE)
            {
                if(first == null)
                    first = child;
                else{
                    if(buf == null){
                        buf = new StringBuffer();
                        buf.append(first.getNodeValue());
                    }
                    buf.append(child.getNodeValue());
                }
            }else if(first != null){
                break;
            }
            child = child.getNextSibling();
        }
        // A missing text node gives null, not an empty string.
        if(first == null)
            return null;
        if(buf != null)
            return buf.toString();
        else
            return first.getNodeValue();
    }

    /**
     * ノードのQNameが指定の名前空間・名前に一致するかを比較します。
     * @param node ノード
     * @param namespaceURI 名前空間URI
     * @param localName localName
     * @return {uri}localNameがnodeのQNameと一致すればtrue
     */
    public static boolean isQName(
        Node node, String namespaceURI, String localName)
    {
        String nsuri = node.getNamespaceURI();
        String name = node.getLocalName();

        // A node without a namespace matches only when the requested namespace is also null.
        if(nsuri == null){
            if(namespaceURI != null)
                return false;
            else
                return name.equals(localName);
        }else{
            if(!nsuri.equals(namespaceURI))
                return false;
            else
                return name.equals(localName);
        }
    }

    /**
     * SOAPリクエストからRPCメソッド要素（メソッド名と同じ名前のタグ）を抽出します
     * パースエラーでないFlowEngineのとるべきSOAPリクエストは、
     * 以下の形式を持ちます:
     * <ul>
     * <li>{<i>http://schemas.xmlsoap.org/soap/envelope/</i>}Envelope</li>
     * <ul><li>{<i>http://schemas.xmlsoap.org/soap/envelope/</i>}Body</li>
     * <ul><li>{<i>http://www.pelvonia.com/asteria/flowengine/rpc</i>}methodName</li>
     * </ul></ul></ul>
     * @param doc SOAPリクエストドキュメント
     * @return Body内の最初の要素、リクエスト形式が不正な場合はnull
     */
    public static Element getRPCElement(Document doc)
    {
        Element root = doc.getDocumentElement();

        // The root must be the Envelope in the SOAP namespace, and only the first Body child is
        // looked at.
        if(!SOAP_NSURI.equals(root.getNamespaceURI()) ||
           !root.getLocalName().equals("Envelope"))
            return null;

        Element body = getChildNS(root, SOAP_NSURI, "Body");
        if(body == null)
            return null;

        for(Node node = body.getFirstChild(); node != null;
            node = node.getNextSibling())
        {
            // The first element in Body is returned whatever its namespace or name, so callers
            // must check the method name themselves.
            if(node.getNodeType() == Node.ELEMENT_NODE)
                return (Element)node;
        }
        return null;
    }

    /**
     * 子要素値を文字列として取得します
     * @param el エレメント
     * @param namespaceURI 名前空間URI
     * @param localName localName
     * @return テキストノードが存在しない場合はnull
     */
    public static String getRPCParameter(
        Element el, String namespaceURI, String localName)
    {
        Element target = getChildNS(el, namespaceURI, localName);
        if(target == null)
            return null;
        // Null here means either the element is missing or it has no text.
        return getChildText(target);
    }
}
