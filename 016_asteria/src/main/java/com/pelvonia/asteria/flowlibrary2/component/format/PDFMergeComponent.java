/*
 * Combines PCF XML streams from any number of input links into one viewtemplate document, then
 * outputs it either as rendered PDF bytes or as XML. execute builds an empty target and passes
 * each input stream to mergePCF in link order, opening containers into their member streams. It
 * then optionally resets timestamps and renumbers pages before writing the output. mergePCF copies
 * every component element, but only the first pdfsetting seen across all inputs;
 * _hasSettingElement carries that state between calls and is cleared at the start of each execute.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataContainer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.pdf.PDFRenderer;
import com.pelvonia.asteria.usutils.xml.XmlUtility;

import java.io.ByteArrayOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * マルチPCFを結合しPDFファイルを作成する。
 * （各コンポーネントが出力したPCFファイルを１ファイルにする。）
 */
public class PDFMergeComponent extends SimpleComponent {
	public final static String COMPONENT_NAME = "PDF(Merge)";

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	// ---------------------------------------------------------------------
	// 異常コード
	public final static String M_INVALID_XML_FORMAT = "201";

	// ---------------------------------------------------------------------
	private final static String S_OUTPUT_TYPE_PDF = "PDF";
	private final static String S_OUTPUT_TYPE_XML = "XML";

	private EnumProperty _outputType;
	private BooleanProperty _pageRenumber;
	private BooleanProperty _timeReset;

	/**
	 * Set by the first pdfsetting copied in a run, so later ones are skipped.
	 */
	private boolean _hasSettingElement;

	// ---------------------------------------------------------------------
	/**
	 * PDFMergeComponentを構築する。
	 */
	public PDFMergeComponent() {
		// Output defaults to PDF; the only accepted values are the two enumerations added below.
		_outputType = new EnumProperty("OutputType", true, false, S_OUTPUT_TYPE_PDF);

		_pageRenumber = new BooleanProperty("PageRenumber", true, true, false);
		_timeReset = new BooleanProperty("TimeReset", true, true, false);

		// Any number of links is accepted, and a link may carry a container of streams.
		getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
		getInputConnector().setAcceptType(1);
		getInputConnector().setAcceptContainer(true);
		
		getOutputConnector().setAcceptType(1);

		_outputType.addEnumeration(S_OUTPUT_TYPE_PDF);
		_outputType.addEnumeration(S_OUTPUT_TYPE_XML);
		registProperty(_outputType);
		
		registProperty(_pageRenumber);
		registProperty(_timeReset);
	}

	// ---------------------------------------------------------------------
	/**
	 * 実行を行う。
	 */
	public boolean execute(ExecuteContext ec) throws FlowException {
		// Must be cleared before merging, or a flag left from the previous run would drop this
		// run's settings.
		_hasSettingElement = false;
		
		Document docPCF = XmlUtility.createDocument();
		Element elemPCF = docPCF.createElementNS(null, PDFMapping._E_VIEWTEMP);
		docPCF.appendChild(elemPCF);

		StreamDataObject[] inputStreams = getInputConnector().getStreamArray();
		for (int i = 0; i < inputStreams.length; i++) {
			if (inputStreams[i] instanceof StreamDataContainer) {
				StreamDataContainer container = (StreamDataContainer) inputStreams[i];
				for (int j = 0; j < container.getStreamCount(); j++) {
					StreamDataObject stream = container.getStream(j);
					// Merge order is link order, then position within the container, and it
					// decides page order and which setting is kept.
					mergePCF(docPCF, elemPCF, stream);
				}
			} else {
				mergePCF(docPCF, elemPCF, inputStreams[i]);
			}
		}

		// タイムスタンプのリセット
		if (_timeReset.booleanValue()) {
			// Every component in the merged document gets the same new time.
			PDFMapping.resetTime(docPCF);
		}

		// ページ番号の設定
		if (_pageRenumber.booleanValue()) {
			// Pages are numbered across all merged components. For example, inputs with 2 and 3
			// components give pages 1 to 5, each with totalPages 5.
			PDFMapping.renumberPage(docPCF);
		}

		byte[] outputBytes = null;
		try {
			if (_outputType.strValue().equals(S_OUTPUT_TYPE_XML)) {
				// The merged document is written as UTF-8 XML instead of being rendered.
				outputBytes = XmlUtility.writeXmlToBytes(
						docPCF.getDocumentElement(), "utf-8", false, true, 80);
			} else {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				// Any failure in writing or rendering is printed and rethrown wrapped in
				// FlowException.
				PDFRenderer.render(docPCF, os);

				outputBytes = os.toByteArray();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new FlowException(e);
		}

		// 出力先へ実行結果を設定
		StreamFactory factory = getOutputConnector().getStreamFactory();
		// The output stream is built from the bytes of whichever format was chosen.
		StreamDataObject outputStream = factory.create(outputBytes);
		getOutputConnector().setStream(outputStream);

		return true;
	}

	// ---------------------------------------------------------------------
	/**
	 * PCFをマージする
	 */
	private void mergePCF(Document docPCF, Element elemPCF,
			StreamDataObject stream) throws StreamException, FlowException {
		Document doc;
		try {
			// Each input must parse as UTF-8 XML; a parse failure becomes code 201 with the
			// exception text.
			doc = XmlUtility.readXmlFromBytes(stream.byteValue(), "utf-8",
					false);
		} catch (Exception e) {
			throw new FlowException(getMessage(M_INVALID_XML_FORMAT, e
					.toString()));
		}
		
		Element elemRoot = doc.getDocumentElement();

		// 独自要素独自ドキュメントかを確認する
		if (!elemRoot.getLocalName().equals(PDFMapping._E_VIEWTEMP)) {
			throw new FlowException(getMessage(M_INVALID_XML_FORMAT, "<"
					+ elemRoot.getLocalName() + ">"));
		}

		Node child = elemRoot.getFirstChild();
		while (child != null) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				if (child.getLocalName().equals(PDFMapping._E_SETTING)) {
					// PDFSetting要素をコピーする（最初に存在したもののみ保持）
					if (!_hasSettingElement) {
						_hasSettingElement = true;

						// The element is created in the target document and appended before its
						// attributes and children are copied into it.
						Element elemSetting = docPCF.createElementNS(null,
								PDFMapping._E_SETTING);
						elemPCF.appendChild(elemSetting);

						PDFMapping.copyElement(elemSetting, (Element) child);
					}
				} else if (child.getLocalName().equals(PDFMapping._E_COMPONENT)) {
					// component要素をコピーする
					Element elemPage = docPCF.createElementNS(null,
							PDFMapping._E_COMPONENT);
					// Each component is appended at the end, so pages keep input order.
					elemPCF.appendChild(elemPage);

					PDFMapping.copyElement(elemPage, (Element) child);
				}
			}

			child = child.getNextSibling();
		}
	}
}
