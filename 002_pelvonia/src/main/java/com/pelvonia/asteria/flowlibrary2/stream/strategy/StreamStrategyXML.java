/*
 * Holds XML stream content in up to three forms (raw bytes, a string and a parsed DOM) and
 * converts between them only when a caller asks. Every create method except the one that takes
 * only properties refuses to run while the superclass is collecting appended or streamed data. The
 * private parse builds a DOM from bytes or text, writes the line feed and encoding into the
 * properties, and then drops the raw forms. byteValue and strValue rebuild bytes and text from
 * that DOM through writeXML. applyProperties reparses under new settings, and the record methods
 * pass the DOM to a private StreamDataXML subclass so they can reuse its record handling.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.LineFeed;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContentDefaultXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;
import com.pelvonia.asteria.flowlibrary2.stream.StreamPropertiesXML;
import com.pelvonia.asteria.flowlibrary2.stream.XMLFieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.XMLParseException;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.DirectoryEntityResolver;
import com.pelvonia.asteria.util.xml.EmptyEntityResolver;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.ipex.stream.OutputStreamByByte;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class StreamStrategyXML extends StreamStrategyText {

	private static final long serialVersionUID = 431797188450230475L;

	/**
	 * {@inheritDoc}
	 * <p>
	 * ここでのバイト列は<font color="red"><b>XML</b></font>であることを前提と
	 * しています。
	 * </p>
	 */
	@Override
	public StreamDataObject create(byte[] bytes, StreamProperties streamProperties) throws StreamException {

		// Direct input cannot be mixed with data already being appended or written through the
		// superclass buffers. That state is reported as an IllegalStateException wrapped in a
		// StreamException.
		if (isAddDataMode() || isOutputStreamMode()) {
			throw new StreamException(new IllegalStateException());
		}

		// No parsing happens here; the bytes go to StreamDataXML unchanged.
		StreamDataXML ret = new StreamDataXML(bytes);
		return ret;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * ここでのバイト列は<font color="red"><b>XML</b></font>であることを前提と
	 * しています。
	 * </p>
	 */
	@Override
	public StreamDataObject create(byte[] b, String enc, StreamProperties streamProperties) throws StreamException {

		if (isAddDataMode() || isOutputStreamMode()) {
			throw new StreamException(new IllegalStateException());
		}

		// Past the state check, this call ends in UnsupportedOperationException, because a
		// caller-given encoding is not accepted for XML input.
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * ここでのバイト列は<font color="red"><b>XML</b></font>であることを前提と
	 * しています。
	 * </p>
	 */
	@Override
	public StreamDataObject create(InputStream inputStream, String enc, StreamProperties streamProperties) throws StreamException, IOException {

		if (isAddDataMode() || isOutputStreamMode()) {
			throw new StreamException(new IllegalStateException());
		}

		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * どのメソッド経由で新しい StreamData が生成された場合でも、その生成過程
	 * で読み込み、つまりは単一のバイト列や文字列のみならず、マルチプル・オブ
	 * ジェクト上の文字ストリーム or オブジェクトストリームまでも、もはや新し
	 * く {@link #append} できなくなります。
	 * </p>
	 */
	@Override
	public StreamDataObject create(StreamProperties streamProperties) throws StreamException {
		try {
			// In output-stream mode, the bytes written to _os become the content; otherwise the
			// text gathered in _buf is used.
			if (isOutputStreamMode()) {
				return new StreamDataXML(_os.toByteArray());
			}

			final String addedData = _buf.toString();
			// Empty buffered text gives an empty StreamDataXML rather than one holding an empty
			// string.
			if (StringUtil.isEmpty(addedData)) {
				return new StreamDataXML();
			} else {
				return new StreamDataXML(addedData);
			}
		} finally {
			// terminate sits in finally, so the collection ends even when building the result
			// throws.
			terminate();
		}
	}

	@Override
	public StreamDataObject create(String text, StreamProperties streamProperties) throws StreamException {

		if (isAddDataMode() || isOutputStreamMode()) {
			throw new StreamException(new IllegalStateException());
		}

		/* 遅延 DOM 評価を利用する */
		return new StreamDataXML(text);
	}

	@Override
	protected StreamDataObject doCreate(File file, StreamProperties streamProperties) throws StreamException {

		if (isAddDataMode() || isOutputStreamMode()) {
			throw new StreamException(new IllegalStateException());
		}

		try {
			final StreamPropertiesXML xmlProperties = (StreamPropertiesXML) streamProperties;

			DOMUtil dom = DOMUtil.newInstance();
			dom.setValidating(xmlProperties.isValidate());
			FlowErrorHandler handler = null;
			// With validation on, FlowErrorHandler gathers the problems reported during parsing;
			// they are checked only after dom.parse returns.
			if (xmlProperties.isValidate()) {
				handler = new FlowErrorHandler();
				dom.setErrorHandler(handler);
			}
			dom.setExpandEntityReferences(xmlProperties.isNormalize());
			if (xmlProperties.isNormalize()) {
				EntityResolver resolver = StreamDataXML.getEntityResolver();
				// The file's folder is added to a clone, not to the resolver from
				// getEntityResolver. This lets relative entity references resolve next to this
				// file without changing that shared resolver.
				if (resolver instanceof DirectoryEntityResolver) {
					DirectoryEntityResolver clonedResolver = (DirectoryEntityResolver) ((DirectoryEntityResolver) resolver)
							.clone();
					clonedResolver.addDirectory(file.getParentFile());
					resolver = clonedResolver;
				}
				dom.setEntityResolver(resolver);
			} else {
				// This matches the private parse, which sets the same resolver when normalization
				// is off.
				dom.setEntityResolver(new EmptyEntityResolver());
			}

			Document doc = dom.parse(file);
			// The first problem and any later ones reach the caller together in one exception.
			if (handler != null && handler.isErrorFound()) {
				throw handler.getException();
			}
			return new StreamDataXML(doc);
		} catch (IOException e) {
			throw new StreamException(e);
		} catch (ProcessorException e) {
			throw new StreamException(e);
		}
	}

	@Override
	public StreamDataObject create(InputStream inputStream, StreamProperties streamProperties) throws StreamException {

		if (isAddDataMode() || isOutputStreamMode()) {
			throw new StreamException(new IllegalStateException());
		}

		try {
			// No validation, normalization or resolver settings are applied here; the stream is
			// parsed with DOMUtil defaults and the DOM is stored at once.
			return new StreamDataXML(DOMUtil.newInstance().parse(inputStream));
		} catch (IOException e) {
			throw new StreamException(e);
		} catch (ProcessorException e) {
			throw new StreamException(e);
		}
	}

	/**
	 * Takes the validation and normalization flags from the properties. applyProperties instead
	 * calls the private form with both flags off.
	 */
	public void parse(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
		final StreamPropertiesXML properties = (StreamPropertiesXML) streamProperties;
		parse(properties.isValidate(), properties.isNormalize(), streamContent, streamProperties);
	}

	/**
	 * パースします。DOM がすでに生成されていれば何もしません。
	 * 
	 * @throws StreamException
	 */
	private void parse(boolean bValidate, boolean bNormalize, StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
		final StreamContentDefaultXML content = (StreamContentDefaultXML) streamContent;
		final StreamPropertiesXML properties = (StreamPropertiesXML) streamProperties;

		/* すでに生成済みならなにもしない */
		if (content.getDoc() != null) {
			// Because a stored DOM ends the call, strValue, getRecord and getRecordCount can call
			// parse repeatedly. To parse again under new settings, applyProperties first turns the
			// DOM back into bytes and clears it.
			return;
		}

		// The detected line feed is written into the properties before the raw data is dropped, so
		// writeXML later reproduces the input's line endings. When both text and bytes exist, the
		// text is used for detection.
		if (properties.getLineFeed() == LineFeed.NO_CONVERSION || properties.getLineFeed() == LineFeed.AUTO_DETECT) {
			if (content.getStrValue() != null) {
				properties.setLineFeed(StreamDataText.detectLineFeed(content.getStrValue()));
			} else {
				properties.setLineFeed(StreamDataText.detectLineFeed(content.getByteValue()));
			}
		}

		DOMUtil dom = DOMUtil.newInstance();
		dom.setValidating(bValidate);

		FlowErrorHandler handler = null;
		if (bValidate) {
			handler = new FlowErrorHandler();
			dom.setErrorHandler(handler);
		}
		dom.setExpandEntityReferences(bNormalize);

		if (bNormalize) {
			dom.setEntityResolver(StreamDataXML.getEntityResolver());
		} else {
			/* 外部エンティティを参照しない */
			dom.setEntityResolver(new EmptyEntityResolver());
		}

		InputSource inputSource = null;
		// byteValue returns the stored array unchanged here, since it is non-null. When neither
		// bytes nor text exists, inputSource stays null.
		if (content.getByteValue() != null) {
			inputSource = new InputSource(new ByteArrayInputStream(byteValue(streamContent, streamProperties)));
		} else if (content.getStrValue() != null) {
			inputSource = new InputSource(new StringReader(content.getStrValue()));
		}

		try {
			content.setDoc(dom.parse(inputSource));

			if (bValidate) {
				if (handler.isErrorFound()) {
					throw handler.getException();
				}
			}

			// An encoding already in the properties wins. Otherwise the parsed declaration is
			// used, with utf-8 when there is none, so later byteValue and strValue calls always
			// have an encoding.
			if (properties.getEncoding() == null) {
				String enc = dom.getDeclaredEncoding();
				if (enc == null) {
					enc = "utf-8"; //$NON-NLS-1$
				}
				properties.setEncoding(enc);
			}

			// From here the DOM is the only form held, and byteValue and strValue regenerate their
			// output from it. Both exception kinds below become StreamException 2063.
			content.setStrValue(null);
			content.setByteValue(null);
		} catch (IOException e) {
			throw new StreamException(2063, e);
		} catch (ProcessorException e) {
			throw new StreamException(2063, e);
		}
	}

	@Override
	public byte[] byteValue(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
		final StreamContentDefaultXML content = (StreamContentDefaultXML) streamContent;
		final StreamPropertiesXML properties = (StreamPropertiesXML) streamProperties;

		// The byte form is built once and cached in the content; later calls return the same
		// array.
		if (content.getByteValue() == null) {
			if (content.getStrValue() != null) {
				// With no encoding known, it is read from the text's XML declaration and saved.
				// For example, text starting with <?xml version="1.0" encoding="EUC-JP"?> gives
				// EUC-JP, and text with no declaration gives utf-8.
				String enc = properties.getEncoding();
				if (enc == null) {
					/* XML 宣言からエンコードを取得 */
					enc = getDeclaredEncoding(content.getStrValue());
					properties.setEncoding(enc);
				}

				try {
					content.setByteValue(strValue(streamContent, streamProperties).getBytes(enc));
				} catch (UnsupportedEncodingException e) {
					throw new StreamException(2061, enc);
				}
			} else {
				// With neither bytes nor text, the DOM is serialized with the properties' encoding
				// and line feed, indented when the output form is 2 or 3.
				content.setByteValue(writeXML(content.getDoc(), isIndent(properties), properties));
			}
		}

		return content.getByteValue();
	}

	private byte[] writeXML(Document doc, boolean bIndent, StreamPropertiesXML properties) throws StreamException {
		OutputStreamByByteCRLF os = null;

		try {
			// The line feed must be set, since the stream constructor calls toString on it; parse
			// fills it in whenever it was NO_CONVERSION or AUTO_DETECT.
			os = new OutputStreamByByteCRLF(properties.getEncoding(), properties.getLineFeed());
			XMLWriter writer = new XMLWriter(os);
			if (!properties.isOutputXMLDeclaration()) {
				writer.setXMLDeclaration(false);
			}
			writer.setEmptyTag(properties.isEmptyTag());

			if (bIndent) {
				writer.setIndent(true);
			}

			writer.write(doc);

			return os.getBuffer();
		} catch (UnsupportedEncodingException e) {
			throw new StreamException(2061, properties.getEncoding());
		} finally {
			if (os != null) {
				os.close();
			}
		}
	}

	@Override
	public String strValue(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
		final StreamContentDefaultXML content = (StreamContentDefaultXML) streamContent;
		final StreamPropertiesXML properties = (StreamPropertiesXML) streamProperties;

		if (content.getStrValue() == null) {
			String enc = properties.getEncoding();
			// Java's utf-16 decoder takes the byte order from a leading byte order mark and
			// removes the mark. The le and be decoders would keep the mark as a character.
			if ("utf-16le".equals(enc) || "utf-16be".equals(enc)) { //$NON-NLS-1$ //$NON-NLS-2$
				/* utf-16le / utf-16be は utf-16 として扱う */
				enc = "utf-16"; //$NON-NLS-1$
			}

			// Raw bytes with a known encoding are decoded directly, without parsing.
			if (content.getByteValue() != null && enc != null) {
				try {
					content.setStrValue(new String(content.getByteValue(), enc));
				} catch (UnsupportedEncodingException e) {
					throw new StreamException(2061, enc);
				}
			} else {
				// Otherwise the content is parsed, which fills in a missing encoding and clears
				// the raw bytes. byteValue then reserializes the DOM, and that output is what gets
				// decoded.
				parse(streamContent, streamProperties);
				enc = properties.getEncoding();
				try {
					content.setStrValue(new String(byteValue(streamContent, streamProperties), enc));
				} catch (UnsupportedEncodingException e) {
					throw new StreamException(2061, enc);
				}
			}
		}

		return content.getStrValue();
	}

	/**
	 * インデント出力のための文字列を返します。DOM またはバイト列または文字列状
	 * 態のいずれでも結果が返ります。XML 出力プロパティ formatMode を無視して、
	 * 引数プロパティのみが利用されます。
	 * 
	 * @throws StreamException
	 */
	public String strValueWithIndent(StreamContent streamContent, StreamPropertiesXML properties) throws StreamException {
		if (isIndent(properties)) {
			return strValue(streamContent, properties);
		}

		try {
			if (((StreamContentDefaultXML) streamContent).getDoc() == null) {
				parse(streamContent, properties);
			}

			// The deep clone keeps normalizeWhitespace from changing the stored DOM, which other
			// calls still read; writeXML then indents whatever the output form says.
			final Document doc = (Document) ((StreamContentDefaultXML) streamContent).getDoc().cloneNode(true);
			DOMUtil.normalizeWhitespace(doc);
			return new String(writeXML(doc, true, properties), properties.getEncoding());
		} catch (UnsupportedEncodingException e) {
			throw new StreamException(2061, properties.getEncoding());
		}
	}

	private String getDeclaredEncoding(String text) throws StreamException {
		// Text that does not begin exactly with "<?xml", including text with leading whitespace,
		// is treated as utf-8.
		if (!text.startsWith("<?xml")) { //$NON-NLS-1$
			return "utf-8";
		}

		int idx = text.indexOf("?>"); //$NON-NLS-1$
		if (idx == -1) {
			throw new StreamException(2062);
		}

		// Cutting the text at "?>" keeps an "encoding" word later in the document from being
		// matched.
		text = text.substring(0, idx);

		idx = text.indexOf("encoding"); //$NON-NLS-1$
		if (idx == -1) {
			return "utf-8"; //$NON-NLS-1$
		}

		idx += "encoding".length(); //$NON-NLS-1$
		int spos = 0;
		int epos = 0;

		// Looks for the first quote after "encoding", then the next quote of either kind. A spos
		// of 0 means no quote was found; a real quote can never give 0 because the scan starts
		// past "<?xml" and "encoding". For example, encoding='UTF-8' yields UTF-8.
		for (; idx < text.length(); ++idx) {
			char c = text.charAt(idx);
			if (c == '"' || c == '\'') {
				if (spos != 0) {
					epos = idx;
					break;
				} else {
					spos = idx + 1;
					continue;
				}
			}
		}

		// A missing opening or closing quote before "?>" is error 2062, the same error as an
		// unclosed declaration.
		if (spos == 0 || epos == 0) {
			throw new StreamException(2062);
		}

		return text.substring(spos, epos);
	}

	/**
	 * 出力形式がインデントを含むなら <code>true</code>、そうでなければ
	 * <code>false</code> を返します。
	 */
	private boolean isIndent(StreamPropertiesXML properties) {
		// Output forms 2 and 3 indent. Form 3 also normalizes whitespace, per the check below.
		return (properties.getOutputForm() == 2 || properties.getOutputForm() == 3);
	}

	private boolean isNormalizeWhitespace(StreamPropertiesXML properties) {
		return (properties.getOutputForm() == 1 || properties.getOutputForm() == 3);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * このプロパティは、設定されるとすぐに DOM が生成されます。そのとき、すで
	 * にバイト列または文字列が構文解析されて DOM が生成されている場合、いった
	 * んバイト列または文字列状態にバックトラックします。
	 * </p>
	 */
	@Override
	public void applyProperties(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
		final StreamContentDefaultXML content = (StreamContentDefaultXML) streamContent;
		final StreamPropertiesXML properties = (StreamPropertiesXML) streamProperties;

		// A system id forces a new DOCTYPE. The content is parsed without validation or
		// normalization and copied into a document carrying the DOCTYPE, then serialized, and the
		// DOM is dropped so that the parse below reads the new DOCTYPE.
		if (properties.getSystemId() != null) {
			parse(false, false, streamContent, streamProperties);

			Element root = content.getDoc().getDocumentElement();
			DOMUtil dom = DOMUtil.newInstance();
			// The DOCTYPE takes the current root element's name and has no public id.
			DocumentType doctype = dom.createDocumentType(root.getNodeName(), null, properties.getSystemId());

			Document doc = dom.createDocument(root.getNamespaceURI(), root.getNodeName(), doctype);

			// An existing DOCTYPE node is skipped so only the new one remains. The imported root
			// element replaces the placeholder root made by createDocument, and other nodes are
			// appended.
			for (Node node = content.getDoc().getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeType() != Node.DOCUMENT_TYPE_NODE) {
					final Node importedNode = doc.importNode(node, true);
					if (importedNode.getNodeType() == Node.ELEMENT_NODE) {
						doc.replaceChild(importedNode, doc.getDocumentElement());
					} else {
						doc.appendChild(importedNode);
					}
				}
			}

			content.setDoc(doc);
			// Bytes and text are cleared first so that byteValue serializes the new document
			// rather than returning the old bytes.
			content.setByteValue(null);
			content.setStrValue(null);
			content.setByteValue(byteValue(streamContent, streamProperties));
			content.setDoc(null);
		}

		// A DOM built earlier may not have been validated. Turning it back into bytes and dropping
		// it makes the parse below run with validation.
		if (properties.isValidate() && content.getDoc() != null) {
			/* すでにパースされている */
			content.setByteValue(byteValue(streamContent, streamProperties));
			content.setDoc(null);
		}

		parse(streamContent, streamProperties);
		// Whitespace normalization changes the stored DOM in place, so any later serialization
		// reflects it.
		if (isNormalizeWhitespace(properties)) {
			DOMUtil.normalizeWhitespace(content.getDoc());
		}
	}

	@Override
	public com.pelvonia.asteria.flowlibrary2.stream.Record getRecord(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
		// The field definition must be an XMLFieldDefinition. Without one, or without a root
		// field, null is returned before any parsing.
		XMLFieldDefinition xfd = (XMLFieldDefinition) streamProperties.getFieldDef();
		if (xfd == null || xfd.getRootField() == null) {
			return null;
		}

		parse(streamContent, streamProperties);

		// A new helper per call wraps the parsed DOM and the field definition so that
		// StreamDataXML's record extraction can be reused.
		final StreamDataXMLPrivate helperObject = new StreamDataXMLPrivate(((StreamContentDefaultXML) streamContent).getDoc(), xfd);

		return helperObject.getRecord(xfd);
	}

	@Override
	public int getRecordCount(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
		parse(streamContent, streamProperties);

		// Counting uses the same helper as getRecord, with whatever field definition the
		// properties hold.
		final StreamDataXMLPrivate helperObject = new StreamDataXMLPrivate(
				((StreamContentDefaultXML) streamContent).getDoc(), streamProperties.getFieldDef());

		return helperObject.getRecordCountPrivate();
	}

	@Override
	public IStreamStrategy newInstance() {
		return new StreamStrategyXML();
	}

	/**
	 * DOM とフィールド定義から StreamDataXML のレコード処理を利用するための
	 * 補助クラスです。
	 */
	private class StreamDataXMLPrivate extends StreamDataXML {

		private static final long serialVersionUID = 8944814199892615097L;

		private StreamDataXMLPrivate(Document doc, FieldDefinition fieldDef) {
			super(doc);
			getStreamDataProperties().setFieldDef(fieldDef);
		}

		/**
		 * Exposes StreamDataXML's protected doGetRecordCount to the enclosing strategy.
		 */
		private int getRecordCountPrivate() throws StreamException {
			return super.doGetRecordCount();
		}
	}

	/**
	 * LineFeed を反映させる出力ストリーム.
	 */
	private class OutputStreamByByteCRLF extends OutputStreamByByte {
		private boolean _crlf;

		public OutputStreamByByteCRLF(String encoding, LineFeed lineFeed) throws UnsupportedEncodingException {
			super(encoding);
			// The line feed is compared by its string form, so only a value whose toString is
			// "\r\n" makes isCrLf return true.
			_crlf = lineFeed.toString().equals("\r\n"); //$NON-NLS-1$
		}

		@Override
		protected boolean isCrLf() {
			return _crlf;
		}
	}

	/**
	 * Gathers every problem the parser reports into one XMLParseException; error, fatalError and
	 * warning are handled the same way.
	 */
	static class FlowErrorHandler implements ErrorHandler {

		/**
		 * Null until the first problem arrives; later problems are added to this same exception.
		 */
		private XMLParseException _exception = null;

		public void error(SAXParseException exception) {
			if (_exception == null) {
				_exception = new XMLParseException(exception);
			} else {
				_exception.addException(exception);
			}
		}

		public void fatalError(SAXParseException exception) {
			if (_exception == null) {
				_exception = new XMLParseException(exception);
			} else {
				_exception.addException(exception);
			}
		}

		/**
		 * Warnings are collected too, so a warning alone makes isErrorFound true and the callers
		 * throw.
		 */
		public void warning(SAXParseException exception) {
			if (_exception == null) {
				_exception = new XMLParseException(exception);
			} else {
				_exception.addException(exception);
			}
		}

		public boolean isErrorFound() {
			return _exception != null;
		}

		public XMLParseException getException() {
			return _exception;
		}
	}
}
