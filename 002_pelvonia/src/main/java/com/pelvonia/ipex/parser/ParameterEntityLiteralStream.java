/*
 * Supplies parser characters from a stack of expanded parameter entities and falls back to the
 * parser's own stream once the stack is empty or used up. Pushing a name already on the stack
 * reports error 37 and is refused, which stops recursive expansion.
 */
package com.pelvonia.ipex.parser;

import java.util.ArrayList;

class ParameterEntityLiteralStream {
	private Parser _parser;
	private ArrayList<EntityContent> _vecContent;

	ParameterEntityLiteralStream(Parser parser) {
		_parser = parser;
		_vecContent = new ArrayList<EntityContent>();
	}

	char getChar(){
		char c = 0xFFFF;
		if( _vecContent.isEmpty() ) {
			c = _parser.getCharFromStream();
		}
		else {
			// Pops used-up entities off the top, so the next character comes from the innermost
			// entity that still has text.
			while( _vecContent.isEmpty() == false ) {
				if (_vecContent.get(_vecContent.size() - 1 /*last*/).end() == false) break;
				_vecContent.remove(_vecContent.size() - 1);
			}

			if( _vecContent.isEmpty() ) {
				c = _parser.getCharFromStream();
			} else {
				c = _vecContent.get(_vecContent.size() - 1).getChar(true);
			}
		}

		return c;
	}

	char getNextChar(){
		char c = _parser._cNext;

		if( !_vecContent.isEmpty() ) {
			// Peeks without consuming: it returns the next character of the topmost unfinished
			// entity, or the parser's lookahead _cNext if none is left.
			for( int it = _vecContent.size() - 1 ; it >= 0 ; it-- ) {
				EntityContent ec = _vecContent.get(it);

				if( !ec.end() ) {
					c = ec.getChar(false/*hold position*/);
					break;
				}
			}
		}

		return c;
	}

	boolean pushParameterEntity(String strEntityName, String strContent){
		for( int it = 0 ; it < _vecContent.size() ; it++ ) {
			if( _vecContent.get(it).isName(strEntityName) == true) {
				_parser.error((short) 37, strEntityName);
				return false;
			}
		}

		// Null or empty content is never pushed, yet the call still returns true.
		if (strContent != null && strContent.length() != 0)
			_vecContent.add(new EntityContent(strEntityName, strContent));

		return true;
	}

	boolean empty() {
		return _vecContent.isEmpty();
	}
}
