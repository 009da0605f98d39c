package com.pelvonia.asteria.log.analyze;

import java.io.Serializable;

/**
 *  시간대별 flow 최대 동시 수행 횟수 정보
 */
public class SameTimeCountResult implements Result, Serializable {
	final private static long serialVersionUID = -4644436345455349087L;
	private int _counts[]; // Analyze ing시 사용, 최종 결과는 시간대별로 해당 시간대 내에서 가장 큰 값
	private int _results[];
	public SameTimeCountResult(String[] times)
	{
		_counts = new int[times.length];
		_results = new int[times.length];
		int m = times.length;
		for (int i = 0; i < m; i++) {
			_counts[i] = 0;
			_results[i] = 0;
		}
	}
	
	@Override
	public int getKeySize() { return size(); }
	public int size() { return _results.length; }
	@Override
	public String getName() { return getClass().getName(); }
	
	public int getCount(int index) { return _results[index]; } 
	
	/**
	 * _counts holds the running total and _results keeps its highest value. Example: up, up, down,
	 * up gives counts 1, 2, 1, 2 and a result of 2.
	 */
	public void countUp(int index) {
		_counts[index]++;
		if (_results[index] < _counts[index])
			_results[index] = _counts[index];
	}
	
	public void countDown(int index) {
		// Never drops below zero, so an end seen without a counted start in the same bucket
		// changes nothing.
		if (_counts[index] > 0) _counts[index]--;
	}
}
