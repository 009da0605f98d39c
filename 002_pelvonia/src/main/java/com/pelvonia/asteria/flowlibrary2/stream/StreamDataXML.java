/*
 * Wraps XML text as stream data that can be held as a string, a byte array or a DOM Document, all
 * kept in the content object, which the casts throughout expect to be a StreamContentDefaultXML.
 * getDocument parses the text on first use and caches the Document, so record access and record
 * counts can trigger a parse. Validation, DTD system id, normalization, output form, XML
 * declaration and empty-tag settings live in a StreamPropertiesXML. The XML strategy reads them
 * when it parses, applies properties, builds records or writes indented text.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamDataStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyXML;
import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;

/**
 * XML文字列形式のストリームデータを表します。
 *
 */
public class StreamDataXML extends StreamDataText {

	/**
	 * Shared by every instance in the JVM; it stays null until setEntityResolver stores a value,
	 * and the getter returns whatever was stored.
	 */
	private static EntityResolver RESOLVER = null;

	 /**  Validateプロパティ  */ 
	 public static final String PROPERTY_VALIDATE     = "Validate";
	 /**  DTDFilePathプロパティ  */ 
	 public static final String PROPERTY_DTD_FILE_PATH     = "DTDFilePath";
	 /**  Normalizeプロパティ  */ 
	 public static final String PROPERTY_NORMALIZE = "Normalize";
	 /**  OutputFormプロパティ  */ 
	 public static final String PROPERTY_OUTPUT_FORM  = "OutputForm";
	 /**  OutputXMLDeclarationプロパティ  */ 
	 public static final String PROPERTY_OUTPUT_XML_DECLARATION = "OutputXMLDeclaration";
	 /**  EmptyTagプロパティ  */ 
	 public static final String PROPERTY_USE_EMPTYTAG = "EmptyTag";

	 /**  OutputFormプロパティ値 <code>そのまま</code>を表します。  */ 
	 public static final int FORM_NONE                  = 0x00;
	 /**  OutputFormプロパティ値 <code>正規化</code>を表します。  */ 
	 public static final int FORM_NORMALIZE_WHITESPACE  = 0x01;
	 /**  OutputFormプロパティ値 <code>インデント</code>を表します。  */ 
	 public static final int FORM_INDENT                = 0x02;
	 /**  OutputFormプロパティ値 <code>正規化＋インデント</code>を表します。  */ 
	 public static final int FORM_NWS_AND_INDENT        = 0x03;

	 static final long serialVersionUID = -5435600999143243602L;

	 /**
	 * EntityResolver を取得する。
	 * 
	 * @return EntitityResolver
	 */
	 public static EntityResolver getEntityResolver() {
		 return RESOLVER;
	 }

	 /**
	 * EntityResolver を設定する。
	 * 
	 * @param v EntityResolver
	 */
	 public static void setEntityResolver(EntityResolver v) {
		 RESOLVER = v;
	 }

	/**
	 * XML文字列形式のストリームデータを生成します。
	 */
	 public StreamDataXML() {
		 // Delegates with a zero-length byte array, so a new instance starts with empty byte
		 // content rather than no content.
		 this(new byte[0]);
	 }

	/**
	 * 文字列から<code>StreamDataXML</code>を生成します。
	 * @param value
	 */
	 public StreamDataXML(String value) {
		 // 256 is the same code that StreamFactory maps to XML factories and XML streams.
		 super(256);
		 // Index of the first '<'; everything before it is dropped before the text is stored.
		 int start = 0;

		 // XML データが "<?xml ..." で始まらない場合があるので、
		 // "<" が来るまで読み込む
		 for (; value.length() > start && '<' != value.charAt(start); start++);

		 // When the text already begins with '<' (or is empty) it is stored unchanged, with no
		 // substring.
		 if (start == 0) {
			 ((StreamContentDefault)_streamContent).setStrValue(value);
		 } else {
			 ((StreamContentDefault)_streamContent).setStrValue(value.substring(start));
		 }
	 }

	/**
	 * byte配列から<code>StreamDataXML</code>を生成します。
	 * @param b
	 */
	 public StreamDataXML(byte[] b) {
		 super(256);
		 ((StreamContentDefault)_streamContent).setByteValue(b);
	 }

	/**
	 * XMLのDOMからXML文字列形式のストリームデータを生成します。
	 * @param doc
	 */
	 public StreamDataXML(Document doc) {
		 // The Document is stored directly as the content, so getDocument returns it without
		 // parsing.
		 super(256);
		 ((StreamContentDefaultXML)_streamContent).setDoc(doc);
		 // Encoding is fixed to utf-8 only for DOM-built data; the string and byte constructors
		 // leave it as it was.
		 setEncoding("utf-8");
	 }

	 /**
	  * XML文字列を解析します。
	  * @throws StreamException
	  */
	 private void parse() throws StreamException {
		 ((StreamStrategyXML)getStrategy()).parse(_streamContent, getStreamDataProperties());
	 }

	 /**
	  * プロパティの出力設定にしたがって文字列を返します。
	  * 
	  * @return String 文字列 
	  */
	 public String strValueWithIndent() throws StreamException {
		 // The strategy decides from the XML properties (output form, declaration, empty tags) how
		 // the text is laid out.
		 return ((StreamStrategyXML)getStrategy()).strValueWithIndent(_streamContent, (StreamPropertiesXML)getStreamDataProperties());
	 }

	 /**
	  * XML文書を表す<code>org.w3c.dom.Document</code>オブジェクトを返します。
	  * @return Documentオブジェクト
	  */
	 public Document getDocument() throws StreamException {
		 // Parses only while no Document is cached; after the first successful parse, or when
		 // built from a Document, the same object is returned on each call.
		 if (((StreamContentDefaultXML)_streamContent).getDoc() == null) {
			 parse();
		 }
		 return ((StreamContentDefaultXML)_streamContent).getDoc();
	 }

	 /**
	 * DOCTYPE宣言のシステムID（DTDファイルパス）を設定します。
	 * @param value DTDファイルパス 
	 */
	 void setDoctypeSystemId(String value) {
		 // Only records the value in the properties; a Document that was already parsed is not
		 // touched here.
		 getXmlStreamProperties().setSystemId(value);
	 }

	 
	 /**
	 * DOCTYPE宣言のシステムID（DTDファイルパス）を取得します。
	 * @return String DTDファイルパス 
	 */
	 public String getDoctypeSystemId() {
		 return getXmlStreamProperties().getSystemId();
	 }

	 /**
	  * 正規化を行うかを設定します。
	  * @param value
	  */
	 void setNormalize(boolean value) {
		 getXmlStreamProperties().setNormalize(value);
	 }

	 /**
	  * 正規化を行うかを返します。
	  * @return 正規化を行う場合にtrueを返します。
	  */
	 public boolean isNormalize() {
		 return getXmlStreamProperties().isNormalize();
	 }

	 /**
	  * XMLの妥当性検証を行うかを設定します。
	  * @param value trueの場合は妥当性検証を行います。
	  */
	 void setValidating(boolean value) {
		 getXmlStreamProperties().setValidate(value);
	 }

	 /**
	  * XMLの妥当性検証を行うかを返します。
	  * @return boolean trueの場合は妥当性検証を行います。
	  */
	 public boolean isValidating() {
		 return getXmlStreamProperties().isValidate();
	 }

	 /**
	  * Expects one of the FORM_ constants; isIndent and isNormalizeWhitespace read it back.
	  */
	 void setOutputForm(int value) {
		 getXmlStreamProperties().setOutputForm(value);
	 }

	 public int getOutputForm() {
		 return getXmlStreamProperties().getOutputForm();
	 }
	 /**
	  * OutputXMLDeclarationを返します。
	  * @return boolean
	  */
	 public boolean isOutputXMLDeclaration() {
		 return getXmlStreamProperties().isOutputXMLDeclaration();
	 }

	 /**
	  * OutputXMLDeclarationを設定します。
	  */
	 void setOutputXMLDeclaration(boolean value) {
		 getXmlStreamProperties().setOutputXMLDeclaration(value);
	 }

	 /**
	  * 出力XML電文に空要素タグを使用するかを返します。
	  * @return boolean 空要素タグを使用する場合にtrue
	  */
	 public boolean isUseEmptyTag() {
		return getXmlStreamProperties().isEmptyTag();
	 }

	 /**
	  * 出力XML電文に空要素タグを使用するかを設定します。
	  * @param b 空要素タグを使用する場合にtrue
	  */
	 void setUseEmptyTag(boolean b) {
		 getXmlStreamProperties().setEmptyTag(b);
	 }

	 /**
	  * Equality checks rather than bit masks: only 2 and 3 give true, so a value such as 6 gives
	  * false even though its indent bit is set.
	  */
	 public boolean isIndent() {
		 return getXmlStreamProperties().getOutputForm() == FORM_INDENT
			 || getXmlStreamProperties().getOutputForm() == FORM_NWS_AND_INDENT;
	 }

	 /**
	  * True only for 1 or 3; FORM_NWS_AND_INDENT (3) makes both this and isIndent true, FORM_NONE
	  * (0) makes both false.
	  */
	 public boolean isNormalizeWhitespace() {
		 return getXmlStreamProperties().getOutputForm() == FORM_NORMALIZE_WHITESPACE
			 || getXmlStreamProperties().getOutputForm() == FORM_NWS_AND_INDENT;
	 }

	 /* (非 Javadoc)
	  * @see com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject#applyProperties()
	  */
	 protected void applyProperties() throws StreamException {
		 // Once the flag is set, later calls return at once, so the strategy applies the
		 // properties at most once per flagged stream.
		 if (isPropertySet()) {return;}
		 getStrategy().applyProperties(_streamContent, getStreamDataProperties());
	 }

	 protected void setNormalizeWhitespace() {
		 if (isNormalizeWhitespace()) {
			 // Reads the cached Document directly instead of calling getDocument, so no parse is
			 // triggered here.
			 DOMUtil.normalizeWhitespace(((StreamContentDefaultXML)_streamContent).getDoc());
		 }
	 }

	 /* (非 Javadoc)
	  * @see com.pelvonia.asteria.flowlibrary2.stream.StreamDataText#getRecord()
	  */
	 public Record getRecord() throws StreamException {
		 return getStrategy().getRecord(_streamContent, getStreamDataProperties());
	 }

	/**
	 * フィールド定義からレコードを取得します。
	 * @param xfd XMLフィールド定義
	 * @return レコード。ルート要素がフィールド定義と一致しない場合はnull
	 */
	 public Record getRecord(XMLFieldDefinition xfd) throws StreamException {
		 // May parse the text; a parse failure surfaces as StreamException before any root check.
		 Document doc = getDocument();
		 Element root = doc.getDocumentElement();

		 // Both namespace URI and local name must match the root field; otherwise the caller gets
		 // null rather than an exception.
		 if (!DOMUtil.isQName(root, xfd.getRootField().getNamespaceURI(), xfd.getRootField().getLocalName())) {
			 return null;
		 }

		 RecordXML parent = new RecordXML(xfd.getRootField());
		 // The parent node is the Document itself, not the root element.
		 parent.setParentNode(doc);
		 return parent;
	 }

	 /* (非 Javadoc)
	  * @see com.pelvonia.asteria.flowlibrary2.stream.StreamDataText#getRecordCount()
	  */
	 public int getRecordCount() {
		 try {
			 // A StreamException from the count, for example malformed XML, is reported as 0
			 // records, so callers cannot tell an error from an empty stream.
			 return super.getRecordCount();
		 } catch (StreamException e) {
			 return 0;
		 }
	 }

	 /* (非 Javadoc)
	  * @see com.pelvonia.asteria.flowlibrary2.stream.StreamDataText#doGetRecordCount()
	  */
	 protected int doGetRecordCount() throws StreamException {
		 Record parent = getRecord();
		 if (parent == null) {
			 return 0;
		 }
		 // Relies on the strategy returning a RecordXML.
		 return ((RecordXML)parent).getRecordCount();
	 }

	 /**
	  * These three hooks supply the XML-specific content, strategy and properties that the casts
	  * in this class depend on.
	  */
	 protected StreamContent getDefaultStreamContent() {
		 return new StreamContentDefaultXML();
	 }

	 protected IStreamDataStrategy getDefaultStrategy() {
		 return new StreamStrategyXML();
	 }

	 protected StreamProperties getDefaultStreamDataProperties() {
		 return new StreamPropertiesXML();
	 }

	 /**
	  * Cast helper; it is valid only while getDefaultStreamDataProperties supplies a
	  * StreamPropertiesXML.
	  */
	 private StreamPropertiesXML getXmlStreamProperties() {
		 return (StreamPropertiesXML)getStreamDataProperties();
	 }

}
