/*
 * Hands out a Publisher per tool kind; only SNAPSHOT yields one, a new SnapShotPoiPublisher on
 * each call, while other kinds and null get null.
 */
package com.pelvonia.tool.report.stationery;

public class StationeryBox {
	
	/**
	 * ツール種別
	 */
	public enum TOOL { SNAPSHOT , XLS , PDF , HTML };
	
	private StationeryBox() {
	}
	
	/**
	 * Publisherを生成します
	 * 
	 * @param tool
	 * @return 対応するPublisher、未対応の場合は null
	 */
	public static Publisher getPublisher(TOOL tool) {
		if(tool == TOOL.SNAPSHOT) {
			return new SnapShotPoiPublisher();
		}
		
		return null;
	}

}
