/*
 * Parses the default layout "[date] LEVEL [category,thread] message", the same shape
 * LogItem.toString writes, with five parsers run in turn; null means some parser found no end
 * char.
 */
package com.pelvonia.asteria.log.parser;

/**
 * IFramework의 기본 로그 레이아웃
 */
public class DefaultLogItemBuilder  implements LogItemBuilder {

	private LogParser[] _parsers = new LogParser[5];
	
	public DefaultLogItemBuilder()
	{
		DefaultLogParser p = new DefaultLogParser(']' , false);
		p.setSkipString("[");
		_parsers[0] = p;		//date

		p = new DefaultLogParser(' ' , false);
		p.setSkipString(" ");
		_parsers[1] = p;		//level
		
		// The skip set " [" swallows padding and bracket alike: for "INFO  [app,main]" the level
		// parser stops at the first space, and this one skips " [" and reads "app".
		p = new DefaultLogParser(',' , false);
		p.setSkipString(" [");
		_parsers[2] = p;		//category
		
		p = new DefaultLogParser(']' , false);
		_parsers[3] =  p;		//thread
		
		MessageParser mp = new MessageParser();
		_parsers[4] = mp;		//message
	}
	
	public LogItem createLogItem(String s , long lineNumber) {
		// Reset first, since the parsers are reused across lines.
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
		ret.setCategory(_parsers[2].getString());
		ret.setThreadName(_parsers[3].getString());
		ret.setMessage(_parsers[4].getString());
		
		return ret;
	}
}
