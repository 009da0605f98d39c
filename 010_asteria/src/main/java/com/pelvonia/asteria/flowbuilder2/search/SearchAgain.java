/*
 * Pairs a SearchEngine with a way to run the search again. Its enabled state always comes from the
 * engine, while each subclass supplies getResult, which may fail with an IOException.
 */
package com.pelvonia.asteria.flowbuilder2.search;

import java.io.IOException;
import java.util.List;

//////////////////////////////////////////////////////////////////////
//
// SearchAgain class
//
//////////////////////////////////////////////////////////////////////
public abstract class SearchAgain
{
	private SearchEngine _engine;
	public SearchAgain( SearchEngine engine ) {
		_engine = engine;
	}
	
	public boolean isEnabled() {
		return _engine.isEnabled();
	}
	
	public SearchEngine getEngine() { return _engine; }
	
	public abstract List getResult() throws IOException;
}
