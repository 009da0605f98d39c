/*
 * Uploads a pipeline zip through CoordinatorClient.importPipeline and turns the reply into an
 * ImportResult pairing an overall OK flag with one ImportInfo per PipeLine. importPipeline stores
 * the response with setResponseResult before calling getResult, which reads that stored response
 * twice: through isSuccessful for the status and through getInfo for the per-pipeline list. The
 * list is parsed from XML child elements or from JSON objects and arrays, depending on the
 * response format type.
 */
package com.pelvonia.asteria.warp.mc.client;

import com.pelvonia.asteria.net.http.speaker.json.JSONArray;
import com.pelvonia.asteria.net.http.speaker.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <pre>
 * 내보내기해서 다운받은 파이프라인 zip 파일 내 파이프라인을 가져오기한다.
 * URL : http://localhost:25080/import
 * METHOD : POST
 * </pre>
 */
public class Import extends Command {

	public static final String PATH = "/import";
	//업로드할 파일 객체
	private File importFile;

	/**
	 * 생성자
	 * @param inputFile
	 */
	public Import(File inputFile) {
		// 2 is the POST code, and the format argument is fixed at 10 (XML) instead of following
		// the client's setResponseFormat.
		super(2, PATH, 10);
		this.importFile = inputFile;
	}

	@Override
	public String getQueryString() {
		// No query parameters are built; the file reaches client.upload through getFile.
		return null;
	}

	/**
	 * 설정된 파일 객체를 반환한다.
	 * @return
	 */
	public File getFile() {
		return importFile;
	}

	/**
	 * 결과를 ImportResult 객체로 반환한다.
	 * @return
	 */
	public ImportResult getResult() {
		return new ImportResult(isSuccessful(), getInfo());
	}
	
	/**
	 * 응답 결과를 ImportInfo 객체로 반환한다.
	 * @return
	 */
	public List<ImportInfo> getInfo() {
		int format = getResponseFormatType();
		
		if (format == 10) {
			return xmlToInfo();
		} else if (format == 20) {
			return jsonToInfo();
		} else {
			// Any format other than 10 or 20 gives an immutable empty list.
			return Collections.emptyList();
		}
	}
	
	protected List<ImportInfo> xmlToInfo() {
		List<ImportInfo> infos = new ArrayList<ImportInfo>();
		
		Element rootElement = getResponseElement();
		//루프 돌면서 파이프라인 가져오기 정보를 담아내자...
		for (Node node = rootElement.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Only direct children of the root named PipeLine become entries; text and other
			// elements are skipped.
			if (!isElement(node, "PipeLine")) continue;
			
			Element element = (Element)node;
			
			ImportInfo info = new ImportInfo();
			for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
				// A failure reading one child is swallowed, so that field stays unset while the
				// rest of the PipeLine is still recorded.
				try {
					if (isElement(n, "Id")) {
						info.setId(getText(n));
					} else if (isElement(n, "Status")) {
						info.setStatus(info.intStatus(getText(n)));
					} else if (isElement(n, "Entry")) {
						info.addEntry(getText(n));
					}
				} catch (Exception e) {}
			}
			infos.add(info);
		}
		
		return infos;
	}
	
	protected List<ImportInfo> jsonToInfo() {
		List<ImportInfo> infos = new ArrayList<ImportInfo>();
		JSONObject jsRoot = getResponseJSON();
		JSONObject jsExecuteResponse = (JSONObject)jsRoot.opt("ExecuteResponse");
		
		// A reply without ExecuteResponse yields an empty list rather than an error.
		if (jsExecuteResponse == null) {
			return infos;
		}
		//PipeLine 은 단일 객체 또는 배열로 올 수 있다.
		Object oPipeLine = jsExecuteResponse.opt("PipeLine");
		// One imported pipeline arrives as an object and several as an array, e.g. an array of
		// length 2 gives two ImportInfo entries; any other type leaves the list empty.
		if (oPipeLine instanceof JSONObject) {
			infos.add(jsonToInfo((JSONObject)oPipeLine));
			
		} else if (oPipeLine instanceof JSONArray) {
			JSONArray jaPipeLine = (JSONArray)oPipeLine;
			for (int idx = 0; idx < jaPipeLine.length(); ++idx) {
				JSONObject jsPipeLine = (JSONObject)jaPipeLine.opt(idx);
				infos.add(jsonToInfo(jsPipeLine));
			}
		}
		
		return infos;
	}
	
	/**
	 * PipeLine JSON 객체를 ImportInfo 로 변환한다.
	 * @param jsPipeLine
	 * @return
	 */
	protected ImportInfo jsonToInfo(JSONObject jsPipeLine) {
		ImportInfo info = new ImportInfo();
		info.setId((String)jsPipeLine.opt("Id"));
		info.setStatus(info.intStatus((String)jsPipeLine.opt("Status")));
		
		Object oEntry = jsPipeLine.opt("Entry");
		// Entry may be a plain string, a nested object kept as its JSON text, or an array whose
		// items are each added as text.
		if (oEntry instanceof String) {
			info.addEntry((String)oEntry);
			
		} else if (oEntry instanceof JSONObject) {
			info.addEntry(oEntry.toString());

		} else if (oEntry instanceof JSONArray) {
			JSONArray jaEntry = (JSONArray)oEntry;
			for (int idx = 0; idx < jaEntry.length(); ++idx) {
				Object _oEntry = jaEntry.opt(idx);
				info.addEntry(_oEntry.toString());
			}
		}
		return info;
	}
	
	/**
	 * 파이프라인 가져오기 성공 여부를 반환한다.
	 * @return
	 */
	public boolean isSuccessful() {
		int format = getResponseFormatType();
		
		if (format == 10) {
			
			Element rootElement = getResponseElement();
			Element status = findFirstElement(rootElement, "Status");
			// The first Status element under the root decides the outcome, compared to "OK"
			// ignoring case.
			if (status != null) {
				try {
					return "OK".equalsIgnoreCase(getText(status));
				} catch (DOMException e) {
					return false;
				}
			}
			
		} else if (format == 20) {
			
			JSONObject jsRoot = getResponseJSON();
			JSONObject jsExecuteResponse = (JSONObject)jsRoot.opt("ExecuteResponse");
			if (jsExecuteResponse != null) {
				Object oSts = jsExecuteResponse.opt("Status");
				return oSts == null ? false : "OK".equalsIgnoreCase(oSts.toString());
			}
		}
		return false;
	}
}
