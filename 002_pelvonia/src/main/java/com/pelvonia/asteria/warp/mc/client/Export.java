package com.pelvonia.asteria.warp.mc.client;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <pre>
 * 파이프라인을 파일로 내보내기한다.
 * URL : http://localhost:25080/export
 * METHOD : GET
 * </pre>
 */
public class Export extends Command {

	public static final String PATH = "/export";
	//지정 파이프라인ID 리스트
	private List<String> pipeId = new ArrayList<String>();
	//전체 엑스포트 여부
	private boolean allFlag = true;
	//엑스포트 파일 경로
	private File outputFile;
	
	/**
	 * 생성자
	 * @param outputFile	내보내기된 파이프라인 포함 zip 파일 저장 경로
	 */
	public Export(File outputFile) {
		// Passes 40 as the response format, not the 10 or 20 used by the other commands.
		super(1, PATH, 40);
		this.outputFile = outputFile;
	}

	/**
	 * 전체 파이프라인을 내보내기할 것인지 선택한다.
	 * @param flag
	 */
	public void exportAll(boolean flag) {
		this.allFlag = flag;
	}

	/**
	 * 내보내기할 파이프라인 ID 를 추가한다.
	 * @param id
	 */
	public void addPipelineId(String id) {
		pipeId.add(id);
	}

	/**
	 * 내보내기할 파이프라인 ID 를 제거한다.
	 * @param index
	 */
	public void removePipelineId(int index) {
		// Removes by position. removePipelienId(String) removes the first equal id.
		pipeId.remove(index);
	}

	/**
	 * 내보내기할 파이프라인 ID 를 제거한다.
	 * @param id
	 */
	public void removePipelienId(String id) {
		pipeId.remove(id);
	}

	/**
	 * 지정된 파이프라인 ID 개수를 반환한다.
	 * @return
	 */
	public int countPipelineId() {
		return pipeId.size();
	}

	@Override
	public String getQueryString() {
		StringBuilder sbQuery = new StringBuilder();
		
		//전체 다운로드인 경우...
		if (allFlag) {
			// When allFlag is set, any added ids are ignored.
			sbQuery.append("all").append('=').append("true");
			
		} else {
			Iterator<String> it = pipeId.iterator();
			while (it.hasNext()) {
				if (sbQuery.length() > 0) sbQuery.append('&');
				// Builds "id=a&id=b". The ids are not encoded, and an empty list gives an empty
				// query.
				sbQuery.append("id").append('=').append(it.next());
			}
		}
		return sbQuery.toString();
	}

	/**
	 * 다운로드된 파일 객체를 반환한다.
	 * @return
	 */
	public File getFile() {
		return outputFile;
	}

}
