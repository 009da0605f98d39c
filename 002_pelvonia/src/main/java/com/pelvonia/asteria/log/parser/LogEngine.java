package com.pelvonia.asteria.log.parser;

import com.pelvonia.asteria.log.analyze.AnalyzeRequest;
import com.pelvonia.asteria.log.analyze.AnalyzeResult;
import com.pelvonia.asteria.log.analyze.CompoundAnalyzer;
import com.pelvonia.asteria.log.filter.LogFilter;

import java.io.File;
import java.io.IOException;

/**
 * 로그 파일 리딩 인터페이스. 매번 요청에 따라 로그를 읽어 처리한다.
 */
public class LogEngine implements LogItemProvider{
	
	/**
	 * SkipInfo size used when no size or SkipInfo is given.
	 */
	private static final int MIN_SKIP_SIZE = 1000;
	
	/**
	 * 이미 읽어 처리한 로그의 크기에 대한 정보.
	 * 이 정보를 바탕으로 다시 읽을 때 불필요한 로그 데이터 처리를 줄이고, 빨라진다.
	 */
	private SkipInfo _skipInfo;
	
	private File _file;
	
	private String _encoding;
	
	/** 로그 데이터 검색에 사용 중인 Reader */
	private LogReader _reader = null;
	
	
	public LogEngine(File f , String encoding) throws IOException {
		this(f , encoding , new SkipInfo(MIN_SKIP_SIZE));
	}
	
	public LogEngine(File f , String encoding , int size) throws IOException{
		this(f , encoding , new SkipInfo(size));
	}
	
	/**
	 * The SkipInfo may be shared, e.g. kept in a session, so read positions outlive this engine.
	 */
	public LogEngine(File f , String encoding , SkipInfo si) throws IOException {
		_file = f;
		_encoding = encoding;
		_skipInfo = si;
	}
	
	public SkipInfo getSkipInfo() {
		return _skipInfo;
	}
	
	public File getFile(){
		return _file;
	}

	public String getFileName() {
		return _file.getName();
	}
	
	/**
	 * Every reader gets the engine's SkipInfo.
	 */
	private LogReader createLogReader(boolean reverse) throws IOException{
		LogReader reader = createLogReader(_file , _encoding , reverse);
		reader.setSkipInfo(this._skipInfo);
		return reader;
	}

	protected LogReader createLogReader(File f , String encoding) throws IOException {
		return createLogReader(f , encoding , false);
	}
	
	protected LogReader createLogReader(File f , String encoding , boolean reverse) throws IOException {
		if (reverse)
			return new ReverseLogReader(f, encoding);
		return new LogReader(f, encoding);
	}

	public void close() throws IOException {
		if (_reader != null) {
			_reader.close();
			_reader = null;
		}
	}
	
	/**
	 * Three modes: forward from a start date, reverse from an end date, otherwise from a line
	 * number. An existing reader is reused only if it reads in the requested direction and has not
	 * moved past the target. Dates compare as strings, so the date format must sort chronologically.
	 */
	public SearchResult search(SearchRequest request) throws IOException {
		LogItem item = null;
		
		if (!request.isReverse() && request.getStartDateStr() != null)
		{
			String sd = request.getStartDateStr();

			if (_reader != null)
			{
				String cd = _reader.getCurrentDateStr();
				if (_reader instanceof ReverseLogReader || (cd != null && cd.compareTo(sd) > 0)) {
					//해당 Reader로 검색이 안 될 경우 다시 애 검색.
					close();
					_reader = createLogReader(request.isReverse());
				}
			}else
				_reader = createLogReader(request.isReverse());
			
			item = _reader.getLogItem(sd);		//일자로 검색
		}
		else if (request.isReverse() && request.getEndDateStr() != null)
		{
			String ed = request.getEndDateStr();
			if (_reader != null)
			{
				String cd = _reader.getCurrentDateStr();
				if (!(_reader instanceof ReverseLogReader) || (cd != null && cd.compareTo(ed) < 0)) {
					//해당 Reader로 검색이 안 될 경우 다시 애 검색.
					close();
					_reader = createLogReader(request.isReverse());
				}
			}else
				_reader = createLogReader(request.isReverse());
			
			item = _reader.getLogItem(ed);		//Reverse 검색
		}
		else
		{
			long sn = request.getStartLineNumber();
			if (_reader != null)
			{
				long cn = _reader.getCurrentLineNumber();
				if (cn > sn || (_reader instanceof ReverseLogReader) != request.isReverse()) {
					//해당 Reader로 검색이 안 될 경우 다시 애 검색.
					close();
					_reader = createLogReader(request.isReverse());
				}
			}else
				_reader = createLogReader(request.isReverse());
			
			item = _reader.getLogItem(sn);		//Line Number로 검색
		}
		
		// Null when the first item is missing or outside the requested range.
		if (item == null || !request.isInRange(item)) return null;	//해당 조건에 맞는 로그가 존재하지 않으면, null반환.

		int pageSize = request.getPageSize();
		int pageCapacity = 10;
		// Assumes 200 bytes per line. Example: 2,000,000 bytes with pageSize 100 gives
		// 2,000,000/100/200 = 100, times 1.1 = 110. Smaller files get 10.
		if (_file.length() > pageSize * 200)
		{
			//라인당 200바이트로 가정하고 계산함.
			pageCapacity = (int)(_file.length() / pageSize / 200 * 1.1);	//Capacity실제보다 10%크게 지정
			if (pageCapacity < 10) pageCapacity = 10;
		}
		
		SearchResult ret = new SearchResult(pageSize, pageCapacity , request.isReturnNew() , request.isCountPage() , request.isReverse());
		
		ret.setStartLineNumber(item.getLineNumber());
		
		LogFilter filter = request.getLogFilter();
		// Stops at the first out-of-range item. In return-new or count-page mode the page limit is
		// ignored and the whole range is read.
		while(item != null && request.isInRange(item))
		{
			// The end line advances even for items the filter rejects.
			ret.setEndLineNumber(item.getLineNumber());
			
			if (filter == null || filter.match(item))
			{
				ret.add(item);
				//요청 Page 만큼 채워졌으면 그만 읽는다.
				if (!request.isReturnNew() && !request.isCountPage() && ret.isFill()) break;
			}
			item = _reader.read();
		}
		if(request.isReverse() && _reader instanceof ReverseLogReader)
			ret.setReadCnt(((ReverseLogReader)_reader).getReadLineCnt());
		ret.end();
		return ret;
	}
	
	/**
	 * Like search, but the line-number mode always starts at line 1. The start line number is a
	 * 1-based index among matching items, so a value of 21 skips the first 20 matches.
	 */
	public SearchResult searchFilter(SearchRequest request) throws IOException {
		LogItem item = null;
		

		if (request.getStartDateStr() != null)
		{
			String sd = request.getStartDateStr();
			if (_reader != null)
			{
				String cd = _reader.getCurrentDateStr();
				if (cd != null && cd.compareTo(sd) > 0) {
					//해당 Reader로 검색이 안 될 경우 다시 애 검색.
					close();
					_reader = createLogReader(request.isReverse());
				}
			}else
				_reader = createLogReader(request.isReverse());
			
			item = _reader.getLogItem(sd);		//일자로 검색
		}
		else
		{
			long sn = 1;
			if (_reader != null)
			{
				long cn = _reader.getCurrentLineNumber();
				if (cn > sn) {
					//해당 Reader로 검색이 안 될 경우 다시 애 검색.
					close();
					_reader = createLogReader(request.isReverse());
				}
			}else
				_reader = createLogReader(request.isReverse());
			
			item = _reader.getLogItem(sn);		//Line Number로 검색
		}
		
		if (item == null || !request.isInRange(item)) return null;	//해당 조건에 맞는 로그가 존재하지 않으면, null반환.

		int pageSize = request.getPageSize();
		int pageCapacity = 10;
		if (_file.length() > pageSize * 200)
		{
			//라인당 200바이트로 가정하고 계산함.
			pageCapacity = (int)(_file.length() / pageSize / 200 * 1.1);	//Capacity실제보다 10%크게 지정
			if (pageCapacity < 10) pageCapacity = 10;
		}
		
		SearchResult ret = new SearchResult(pageSize, pageCapacity , request.isReturnNew() , request.isCountPage() , request.isReverse());
		
		ret.setStartLineNumber(item.getLineNumber());
		
		LogFilter filter = request.getLogFilter();
		int skipCnt = 1;
		while(item != null && request.isInRange(item))
		{
			ret.setEndLineNumber(item.getLineNumber());
			
			if (filter == null || filter.match(item))
			{
				if (request.getStartLineNumber() <= skipCnt)
					ret.add(item);
				skipCnt++;
				//요청 Page 만큼 채워졌으면 그만 읽는다.
				if (!request.isReturnNew() && !request.isCountPage() && ret.isFill()) break;
			}
			item = _reader.read();
		}
		if(request.isReverse() && _reader instanceof ReverseLogReader)
			ret.setReadCnt(((ReverseLogReader)_reader).getReadLineCnt());
		ret.end();
		return ret;
	}	
	
	/**
	 * 로그 분석을 위해서 전체 로그를 처리한다.
	 */
	public AnalyzeResult analyze(AnalyzeRequest request) throws IOException {
		// Reads the whole file with its own reader, null encoding and no SkipInfo, separate from
		// the search reader.
		LogReader reader = new LogReader(_file , null);
		CompoundAnalyzer analyzer = new CompoundAnalyzer(request);
		try{
			LogItem item = reader.read();
			while(item != null)
			{
				analyzer.analyze(item);
				item = reader.read();
			}
		}finally{
			reader.close();
		}
		return analyzer.getResult();
	}
}
