package com.pelvonia.asteria.flowlibrary2.component.network.restplugin;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.plugin.PluginUtil;
import com.pelvonia.asteria.flowbuilder2.stream.StreamMetaData;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.IOType;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.ImportException;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.Importer;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OpenApiUtil {
	/**
	 * 지정한 Element의 하위 노드(지정한 이름)를 Map에 담아서 리턴한다.
	 * @param element 검색할 대상 Element
	 * @param nodeName 지정한 노드 명(예:server/path..)
	 * @param isAttr getAttribute("value")를 이용하나, 노드의 textContent로 검색할지 구분한다.(예:server)
	 * @return map형태의 해당 노드 리스트
	 */
	public static Map<String, Element> getOptionsMap(Element element, String nodeName, boolean isAttr) {
		
		Map<String, Element> optionsMap = new HashMap<String, Element>();
		// Only direct children are scanned, not deeper descendants, and text and comment nodes are
		// skipped.
		for (Node child = element.getFirstChild(); child != null; child  = child.getNextSibling()) {
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if (nodeName.equals(child.getNodeName())) {
				Element childElem = (Element) child;
				if (isAttr) {
					String attr = childElem.getAttribute(RestPluginConstants.ATTR_VALUE);
					// A repeated key replaces the earlier entry, so the last matching child wins.
					optionsMap.put(attr, childElem);
				} else {
					optionsMap.put(DOMUtil.getChildText(childElem), childElem);
				}
			}
		}
		return optionsMap;
	}
	
	/**
	 * rest plugin의 xml문서에서 스트림 정보를 가져온다
	 * @param parent 정보를 가져올 부모 Node
	 * @return streamType, FieldDefinition을 결과로 리턴 (streamType이 없으면 null)
	 * @throws IOException
	 */
	public static Pair<Integer, FieldDefinition> getStreamDefinition(Node parent) throws IOException {
		
		// -1 means no stream type has been seen yet, and the return value depends on it.
		int streamType = -1;
		FieldDefinition fd = null;
		
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element el = (Element) node;
			// Children are read in document order, so the stream type element has to come before
			// the definition file element.
			if (el.getLocalName().equals(RestPluginConstants.PARAM_STREAM_TYPE)) {
				streamType = StreamType.strToType(DOMUtil.getChildText(el));
			} else if (el.getLocalName().equals(RestPluginConstants.PARAM_STREAMDEF_FILE)) {
				// A definition file that comes before the stream type is skipped here, and its
				// file is neither imported nor deleted.
				if (streamType > -1) {
					String defFileName = DOMUtil.getChildText(el);
					
					// fft 파일을 필드 정의로 변환
					Importer importer = new Importer(
							IOType.FFT, 
							StreamType.toString(streamType),
							StreamMetaData.getInstance(streamType).getAcceptFieldTypes()
					);
					// The downloaded file is deleted in the finally block whether or not the
					// import succeeds.
					try {
						fd = importer.importFrom(
								PluginUtil.downloadFile(defFileName),
								null
						).getFieldDefinition();
					} catch (ImportException e) {
						// On an import error the dialog is shown and fd stays null, so the caller
						// can get a pair whose definition is null.
						MessageDialog.showError(e);
					} finally {
						// 다 사용한 fft파일은 삭제한다.
						PluginUtil.deleteFile(defFileName);
					}
				}
				
			}
		}

		// Null is returned only when no stream type was set; a type without a usable definition
		// still yields a pair.
		if (streamType > -1) {
			return new Pair<Integer, FieldDefinition>(streamType, fd);
		}
		
		return null;
	}
	
	/**
	 * Request, Response에서 사용한 fft파일들을 삭제한다.
	 * @param doc 다 처리된 xml문서(삭제할 파일 이름을 가져올)
	 * @throws XPathExpressionException
	 * @throws IOException 
	 */
	public static void deleteFFTFiles(Document doc) throws XPathExpressionException, IOException {
		
		XPath xPath = XPathFactory.newInstance().newXPath();
		// The paths start at an element named root under the document node, and STRING evaluation
		// yields the text of the first match only.
		String xPathExprReq = String.format("root/%s/%s/text()", RestPluginConstants.PARAM_BODYSCHEMA, RestPluginConstants.PARAM_STREAMDEF_FILE);
		String xPathExprRes = String.format("root/%s/%s/text()", RestPluginConstants.PARAM_RESSCHEMA, RestPluginConstants.PARAM_STREAMDEF_FILE);

		for (String expr : new String[] {xPathExprReq, xPathExprRes}) {
			String fileName = (String) xPath.evaluate(expr, doc, XPathConstants.STRING);
			// The request and response files are looked up separately, and one that is not present
			// is skipped.
			if (!StringUtil.isEmpty(fileName)) {
				PluginUtil.deleteFile(fileName);
			}
		}
	}
}
