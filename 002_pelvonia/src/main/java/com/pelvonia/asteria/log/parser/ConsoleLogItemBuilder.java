/*
 * Parses a console log line "[date] LEVEL thread] message" with four reusable parsers run in turn,
 * each starting where the last one stopped, and builds a LogItem whose category is an empty
 * string.
 */
package com.pelvonia.asteria.log.parser;

/**
 *  운영툴의 표준로그 포맷. toString으로 객체의 로그라인을 가져올 수 있다.
 */
public class ConsoleLogItemBuilder implements LogItemBuilder {
	
	private LogParser[] _parsers = new LogParser[4];
	
	public ConsoleLogItemBuilder()
	{
		DefaultLogParser p = new DefaultLogParser(']' , false);
		p.setSkipString("[");
		_parsers[0] = p;		//date

		p = new DefaultLogParser(' ' , false);
		p.setSkipString(" ");
		_parsers[1] = p;		//level

		// This parser keeps its end char, so for "[T] INFO main] hi" the thread becomes "main]".
		p = new DefaultLogParser(']' , true);
		_parsers[2] =  p;		//thread
		
		MessageParser mp = new MessageParser();
		_parsers[3] = mp;		//message
	}
	

	public LogItem createLogItem(String s , long lineNumber) {
		// Reset comes first because the parsers are reused across lines and the loop may stop
		// before all of them have run.
		for(int i= 0 ; i < _parsers.length ; i++)
			_parsers[i].reset();
			
		int len = s.length();
		int parserIndex = 0;
		int idx = 0;
		while(idx < len && parserIndex < _parsers.length)
		{
			LogParser parser = _parsers[parserIndex++];
			idx = parser.parse(s, idx);
			if (idx == -1) return null;
		}
		
		LogItem ret = new LogItem(lineNumber);
		ret.setDateStr(_parsers[0].getString());
		ret.setLevel(_parsers[1].getString());
		ret.setCategory("");
		ret.setThreadName(_parsers[2].getString());
		ret.setMessage(_parsers[3].getString());
			
		return ret;
	}
}
