/*
 * A recursive-descent XML parser that reads characters from a stack of input streams through a
 * one-character lookahead (_cNext, with a second slot _cNextNext), and reports each construct it
 * recognises to a DocumentHandler and each problem, as a numeric code with text and line, to an
 * ErrorHandler. parse() picks a loop by mode, and every loop repeatedly calls process() with a
 * Wait bitmask of the constructs allowed next; process() reads one construct, calls the matching
 * process* method and returns a P_ code that the loop uses to clear or keep bits. Parameter entity
 * references and the external subset are parsed by child Parser instances that share the handlers,
 * flags and parameter entity list with their parent. The reusable _caTempBuf holds each token
 * while it is being read, so text taken from it must be turned into a String before the next read.
 */
package com.pelvonia.ipex.parser;

import com.pelvonia.ipex.dom.DocumentInfo;
import com.pelvonia.ipex.stream.InputStream;
import com.pelvonia.ipex.stream.InputStreamByURL;
import com.pelvonia.ipex.util.NameCharacter;
import com.pelvonia.ipex.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One instance parses one input in one mode; nested entities and the external subset each get a
 * new instance linked through _parentParser.
 */
public class Parser {
	/**
	 * End-of-input sentinel; the readers also turn any character rejected by Character.isChar into
	 * this value, so invalid input ends the parse like end of file.
	 */
	public static final char EOFCHAR = (char) 0xFFFF;
	public static final String S_ = "";
	public static final String S_WHITESPACE = " \t\n";
	public static final String S_CAPITALALPHA = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	public static final String S_DOCTYPE = "DOCTYPE";
	public static final String S_ELEMENT = "ELEMENT";
	public static final String S_ATTLIST = "ATTLIST";
	public static final String S_ENTITY = "ENTITY";
	public static final String S_NOTATION = "NOTATION";
	public static final String S_CDATA = "CDATA";
	public static final String S_IGNORE = "IGNORE";
	public static final String S_INCLUDE = "INCLUDE";
	public static final String S_PUBLIC = "PUBLIC";
	public static final String S_SYSTEM = "SYSTEM";
	public static final String S_NDATA = "NDATA";
	public static final String S_ID = "ID";
	public static final String S_IDREF = "IDREF";
	public static final String S_IDREFS = "IDREFS";
	public static final String S_ENTITIES = "ENTITIES";
	public static final String S_NMTOKEN = "NMTOKEN";
	public static final String S_NMTOKENS = "NMTOKENS";
	public static final String S_REQUIRED = "REQUIRED";
	public static final String S_IMPLIED = "IMPLIED";
	public static final String S_FIXED = "FIXED";
	public static final String S_EMPTY = "EMPTY";
	public static final String S_ANY = "ANY";
	public static final String S_PCDATA = "PCDATA";
	public static final String S_XML = "xml";
	public static final String S_XMLDECL = "<?xml";
	public static final String S_VERSION = "version";
	public static final String S_ENCODING = "encoding";
	public static final String S_STANDALONE = "standalone";
	public static final String S_YES = "yes";
	public static final String S_NO = "no";
	/**
	 * Digit sets that decide where a decimal or hexadecimal character reference ends, through
	 * GCS_CHARREF10 and GCS_CHARREF16.
	 */
	public static final String S_CHARREF10 = "0123456789";
	public static final String S_CHARREF16 = "0123456789abcdefABCDEF";

	/**
	 * Names and characters of the predefined entities, kept in the same order so that one index
	 * links a name to its character.
	 */
	public static final String strPreDefEnt[] = { "lt", "gt", "amp", "quot", "apos" };
	public static final char cPreDefEnt[] = { '<', '>', '&', '"', '\'' };
		
	/**
	 * Parse modes chosen at construction; parse() dispatches on them and isExternalSubset() tests
	 * for MODE_EXTSUBSET up the parent chain.
	 */
	public static final short MODE_DOCUMENT = 1;
	public static final short MODE_INTERNALGENERALENTITY = 2;
	public static final short MODE_EXTERNALGENERALENTITY = 3;
	public static final short MODE_EXTSUBSET = 4;
	public static final short MODE_INTERNALPARAMETERENTITY = 5;
	public static final short MODE_EXTERNALPARAMETERENTITY = 6;

	/**
	 * Bit flags combined into _nFlags and passed unchanged to every child parser.
	 */
	public static final short FLAG_EXPAND_CHARREF = 1;
	public static final short FLAG_EXPAND_PREDEFENTREF = 2;
	public static final short FLAG_LOAD_EXTERNAL = 4;
	public static final short FLAG_VALIDATE = 8;
	
	/**
	 * Results of process(): P_ERROR and P_END end a loop, the rest name the construct just
	 * consumed so the caller can update its Wait bits.
	 */
	private static final short P_ERROR = 1;
	private static final short P_END = 2;
	private static final short P_XMLDECL = 3;
	private static final short P_TEXTDECL = 4;
	private static final short P_PI = 5;
	private static final short P_COMMENT = 6;
	private static final short P_DOCTYPEDECL = 7;
	private static final short P_DOCTYPEDECLEND = 8;
	private static final short P_ELEMENT = 9;
	private static final short P_ELEMENTEND = 10;
	private static final short P_ELEMENTDECL = 11;
	private static final short P_ATTLISTDECL = 12;
	private static final short P_ENTITYDECL = 13;
	private static final short P_NOTATIONDECL = 14;
	private static final short P_WS = 15;
	private static final short P_CHARDATA = 16;
	private static final short P_IGNORESECTION = 17;
	private static final short P_INCLUDESECTION = 18;
	private static final short P_CONDITIONALEND = 19;
		
		
	/**
	 * Selectors for isSeparatorChar, each naming the set of characters that ends a token in one
	 * grammatical context.
	 */
	private static final short GCS_WHITESPACE = 1;
	private static final short GCS_NOTCAPITALALPHA = 2;
	private static final short GCS_ELEMENTSTART = 3;
	private static final short GCS_ELEMENTEND = 4;
	private static final short GCS_CHARREF10 = 5;
	private static final short GCS_CHARREF16 = 6;
	private static final short GCS_ENTITYREF = 7;
	private static final short GCS_ATTRNAME = 8;
	private static final short GCS_PITARGET = 9;
	private static final short GCS_VERSIONNAME = 10;
	private static final short GCS_ENCODINGNAME = 11;
	private static final short GCS_STANDALONENAME = 12;
	private static final short GCS_DOCTYPENAME = 13;
	private static final short GCS_MARKUPNAME = 14;
	private static final short GCS_PEREF = 15;
	private static final short GCS_WHITESPACEPE = 16;
	private static final short GCS_ENUM = 17;
	private static final short GCS_ATTRDEFAULT = 18;
	private static final short GCS_ATTLISTNAME = 19;
	private static final short GCS_ELEMCONTENTSPEC = 20;
	private static final short GCS_MIXED = 21;
	private static final short GCS_CHILD = 22;
	private static final short GCS_CONDITIONAL = 23;
	private static final short GCS_NDATA = 24;

	/**
	 * getPreDefEnt returns PDE_NONE for an unknown name, and otherwise PDE_LT plus the index into
	 * strPreDefEnt.
	 */
	private static final short PDE_NONE = 1;
	private static final short PDE_LT = 2;

	/**
	 * Separator kinds seen so far in a content model group, so that ',' and '|' cannot be mixed
	 * inside one group.
	 */
	private static final short Sep_NONE = 1;
	private static final short Sep_SEQ = 2;
	private static final short Sep_OR = 3;
	
	private static final short EndFlag_NONE = 1;
	private static final short EndFlag_ONE = 2;
	private static final short EndFlag_TWO = 3;

	/**
	 * Counts consecutive ']' characters, so that "]]>" can be detected in CDATA sections and in
	 * character data.
	 */
	private static final short CDATAFlag_NONE = 1;
	private static final short CDATAFlag_ONE = 2;
	private static final short CDATAFlag_TWO = 3;
	
	private short _mode;
	private int _nFlags;
	/**
	 * Added to the stream's own line number in getCurrentLine; internal parameter entities get the
	 * line of their declared value so reported lines point into the declaring document.
	 */
	private int _nBaseLine;
	
	/**
	 * One list reused for every start tag: processElement clears it before reading attributes, so
	 * a handler that keeps the reference sees it change at the next element.
	 */
	private AttributeList _attrlist;
	/**
	 * Stack of pairs (stream, lookahead character saved when the stream was pushed); the bottom
	 * entry is the parser's own input and is never popped.
	 */
	private ArrayList<Pair> _stackInputStream;
	/**
	 * Top of _stackInputStream, the stream that getCharFromStream and getCharFromStreamContent
	 * read from.
	 */
	private InputStream _currentStream;
	private DocumentHandler _documentHandler;
	private ErrorHandler _errorHandler;
	private EntityResolver _entityResolver;
	private Parser _parentParser;
	/**
	 * The parameter entity this child parser is expanding, or null; process() walks the parent
	 * chain comparing it to detect recursive references.
	 */
	private ParameterEntity _parameterEntity;
	/**
	 * Created by the top parser and handed down to every child, so a declaration made anywhere is
	 * visible to all parsers of the same document.
	 */
	private ParameterEntityList _parameterEntityList;
	
	/**
	 * Streams that the current character, the lookahead and the second lookahead came from;
	 * getLastStream() returns _streamCurrent so that validation can require a declaration to start
	 * and end in the same entity.
	 */
	private InputStream _streamCurrent;
	private InputStream _streamNext;
	private InputStream _streamNextNext;
	/**
	 * Lookahead character: 0 means nothing has been read yet, EOFCHAR means input is used up.
	 */
	char _cNext;
	/**
	 * Second lookahead, filled only when a stream boundary inserts a space ahead of a saved
	 * character; 0 means empty.
	 */
	private char _cNextNext;
	/**
	 * Set once a parameter entity reference was not loaded; afterwards references to undeclared
	 * parameter entities are tolerated, and no further parameter entities are loaded in process().
	 */
	private boolean _bFailLoadPE;
	/**
	 * Scratch buffer for names, values, comments and text; starts at 256 chars and is doubled by
	 * ensureCapacity.
	 */
	private char[] _caTempBuf;
		
	private String[] _strPreDefEnt;

	/**
	 * Builds a parser that is not expanding any parameter entity.
	 */
	public Parser(short mode, InputStream inputStream, DocumentHandler documentHandler, ErrorHandler errorHandler, EntityResolver entityResolver, int nFlags, int nBaseLine, Parser parentParser) {
		this(mode, inputStream, documentHandler, errorHandler, entityResolver, nFlags, nBaseLine, parentParser, null);
	}

	/**
	 * A base line of 0 becomes 1; the first stream is pushed with saved character 0, which marks
	 * the stack bottom for popStream; a child parser reuses its parent's parameter entity list
	 * instead of creating one.
	 */
	public Parser(short mode, InputStream inputStream, DocumentHandler documentHandler, ErrorHandler errorHandler, EntityResolver entityResolver, int nFlags, int nBaseLine, Parser parentParser, ParameterEntity parameterEntity) {
		_mode = mode;
		_documentHandler = documentHandler;
		_errorHandler = errorHandler;
		_entityResolver = entityResolver;
		_parentParser = parentParser;
		_parameterEntity = parameterEntity;
		_cNext = 0x0;
		_cNextNext = 0x0;
		_nFlags = nFlags;
		_nBaseLine = (nBaseLine == 0) ? 1 : nBaseLine;
		_attrlist = new AttributeList();
		_streamCurrent = null;
		_streamNext = null;
		_streamNextNext = null;
		_bFailLoadPE = false;
		_caTempBuf = new char[256];
		
		_stackInputStream = new ArrayList<Pair>();
		pushStream(inputStream, (char) 0x0);

		if (_parentParser == null) {
			_parameterEntityList = new ParameterEntityList();
		} else {
			_parameterEntityList = _parentParser.getParameterEntityList();
		}
			
		_strPreDefEnt = new String[cPreDefEnt.length];
		for (int n=0; n<_strPreDefEnt.length; ++n)
			_strPreDefEnt[n] = strPreDefEnt[n];
		
	}

	/**
	 * startParse is reported before the mode check, and endParse only when the mode is known; the
	 * result is that of the mode's loop.
	 */
	public boolean parse() {
		boolean result = false;

		_documentHandler.startParse(_currentStream);
		
		if (_mode == MODE_DOCUMENT) {
			result = parseDocument();
		} else if (_mode == MODE_EXTERNALGENERALENTITY) {
			result = parseGeneralEntity(false);
		} else if (_mode == MODE_INTERNALGENERALENTITY) {
			result = parseGeneralEntity(true);
		} else if (_mode == MODE_EXTSUBSET || _mode == MODE_EXTERNALPARAMETERENTITY) {
			result = parseExternalSubset(false);
		} else if (_mode == MODE_INTERNALPARAMETERENTITY) {
			result = parseExternalSubset(true);
		} else {
			return false;
		}
		
		_documentHandler.endParse();

		return result;
	}

	public EntityResolver getEntityResolver() {
		return _entityResolver;
	}

	private ParameterEntityList getParameterEntityList() {
		return _parameterEntityList;
	}
	
	private ParameterEntity getParameterEntity(String strEntityName) {
		return _parameterEntityList.getParameterEntity(strEntityName);
	}
	
	private boolean addParameterEntity(ParameterEntity parameterEntity) {
		return _parameterEntityList.addParameterEntity(parameterEntity);
	}
	
	private boolean parseDocument() {
		// The XML declaration bit is cleared by the first construct, so the declaration can only
		// come first; DOCTYPE is cleared by a DOCTYPE or by the root element, and the element bit
		// by the root, so a second root element makes process() fail; character data is never
		// allowed at this level.
		Wait wait = new Wait(0x001 | 0x004 | 0x008 | 0x010 | 0x040 | 0x400);

		while (wait.code != 0) {
			short state = process(wait);
			if (state == P_ERROR) {
				return false;
			} else if (state == P_END) {
				// Reaching end of input while the element bit is still set means no root element
				// was found.
				if ((wait.code & 0x040) != 0) {
					error((short) 32);
					return false;
				} else {
					return _documentHandler.endDocument();
				}
			} else if (state == P_XMLDECL) {
				wait.code &= ~0x001;
			} else if (state == P_PI || state == P_COMMENT) {
				if ((wait.code & 0x001) != 0) {
					wait.code &= ~0x001;
				}
			} else if (state == P_DOCTYPEDECL) {
				if ((wait.code & 0x001) != 0) {
					wait.code &= ~0x001;				
				}
				wait.code &= ~0x010;
			} else if (state == P_ELEMENT) {
				if ((wait.code & 0x001) != 0) {
					wait.code &= ~0x001;				
				}
				wait.code &= ~(0x040 | 0x010);
			} else if (state == P_WS) {
				if ((wait.code & 0x001) != 0) {
					wait.code &= ~0x001;				
				}
			} else {
				return false;
			}
		}
			
		return false;
	}

	private boolean parseGeneralEntity(boolean bInternal) {
		// Entity content allows PIs, comments, elements and character data; an external entity may
		// also start with a text declaration, which any first construct disables. The element bit
		// is never cleared here, so several top-level elements are accepted, and only P_END ends
		// with success.
		Wait wait = new Wait(0x004 | 0x008 | 0x040 | 0x800);

		if (!bInternal) {
			wait.code |= 0x002;
		}
		
		while (wait.code != 0) {
			short state = process(wait);
			if (state == P_ERROR) {
				return false;
			} else if (state == P_END) {
				return true;
			} else if (state == P_TEXTDECL || state == P_PI || state == P_COMMENT || state == P_ELEMENT || state == P_CHARDATA) {
				wait.code &= ~0x002;
			} else {
				return false;
			}
		}
			
		return false;
	}

	private boolean parseExternalSubset(boolean bInternal) {
		// An internal parameter entity may not start with a text declaration, so its wait bits
		// omit the text-declaration bit; both kinds end successfully only at end of input.
		return processMarkupDecl(bInternal ? (short) 0 : (short) 0x002, P_END);
	}
	
	// Bits of wait.code: 0x001 XML declaration, 0x002 text declaration, 0x004 processing instruction,
	// 0x008 comment, 0x010 DOCTYPE, 0x020 end of internal subset, 0x040 element, 0x080 end tag,
	// 0x100 markup declaration, 0x200 end of conditional section, 0x400 white space,
	// 0x800 character data, 0x1000 parameter entity reference.
	private short process(Wait wait) {
		// Defaults to P_ERROR; every branch either sets a P_ code or returns early.
		short processed = P_ERROR;
		char c = getCharFromStream();

		if (c == EOFCHAR) {
			processed = P_END;
		} else if (c == '<') {
			c = getCharFromStream();
			if (c == EOFCHAR) {
				error((short) 1);
				return P_ERROR;
			} else if (c == '!') {
				c = getCharFromStream();
				if (c == EOFCHAR) {
					error((short) 1);
					return P_ERROR;
				} else if (c == '[') {
					// The stream of the last consumed character is kept so that
					// processConditionalSect can check that "<![" and "[" came from the same
					// entity.
					InputStream streamLast = getLastStream();
					
					// A space or '%' right after "<![" can only begin a conditional section whose
					// keyword may come from a parameter entity, so the keyword is read with
					// parameter entity expansion; otherwise the keyword must directly follow the
					// bracket.
					if (com.pelvonia.ipex.util.Character.isWhitespace(_cNext) || _cNext == '%') {
						if ((wait.code & 0x100) != 0) {
							c = getCharFromStreamExpandPE();
							while(com.pelvonia.ipex.util.Character.isWhitespace(c)) {
								c = getCharFromStreamExpandPE();
							}
							
							String text = getStringFromStreamExpandPE(c, GCS_CONDITIONAL);
							if (text.equals(S_IGNORE)) {
								if (!processConditionalSect(false, streamLast)) {
									return P_ERROR;
								} else {
									return P_IGNORESECTION;
								}
							} else if (text.equals(S_INCLUDE)) {
								if (!processConditionalSect(true, streamLast)) {
									return P_ERROR;
								} else {
									return P_INCLUDESECTION;
								}
							} else {
								error((short) 2, text);
								return P_ERROR;
							}
						} else {
							error((short) 2, "<![");
							return P_ERROR;
						}
					}
					
					// Reads the run of capital letters after "<![", e.g. "CDATA" from
					// "<![CDATA[x", leaving '[' as lookahead.
					String text = getStringFromStream((char) 0, GCS_NOTCAPITALALPHA);		
					if (text == null || text.length() == 0) {
						error((short) 2, "<![");
						return P_ERROR;
					}

					if (text.equals(S_CDATA)) {
						if ((wait.code & 0x800) != 0) {
							if (!processCDataSection()) {
								return P_ERROR;
							} else {
								processed = P_CHARDATA;
							}
						} else {
							error((short) 2, "<![" + S_CDATA);
							return P_ERROR;
						}
					} else if (text.equals(S_IGNORE)) {
						// IGNORE and INCLUDE sections are only accepted where markup declarations
						// are allowed and inside the external subset, which includes parameter
						// entities parsed by its children.
						if ((wait.code & 0x100) != 0 && isExternalSubset()) {
							if (!processConditionalSect(false, streamLast)) {
								return P_ERROR;
							} else {
								processed = P_IGNORESECTION;
							}
						} else {
							error((short) 2, text);
							return P_ERROR;
						}
					} else if (text.equals(S_INCLUDE)) {
						if ((wait.code & 0x100) != 0 && isExternalSubset()) {
							if (!processConditionalSect(true, streamLast)) {
								return P_ERROR;
							} else {
								processed = P_INCLUDESECTION;
							}
						} else {
							error((short) 2, text);
							return P_ERROR;
						}
					} else {
						error((short) 2, text);
						return P_ERROR;
					}					
				} else if (c == '-') {
					c = getCharFromStream();
					if (c == EOFCHAR) {
						error((short) 1);
						return P_ERROR;
					}
	
					if (c != '-') {
						StringBuilder sb = new StringBuilder();
						sb.append("<!-").append(c);
						error((short) 2, sb.substring(0));
						return P_ERROR;
					}
					
					if ((wait.code & 0x008) == 0) {
						error((short) 3);
						return P_ERROR;
					}
					
					// A comment, PI, element or white space met while an XML declaration is still
					// possible means there is none, so startDocument is sent with no version or
					// encoding and the bit is cleared; the same step is repeated in the other
					// branches.
					if ((wait.code & 0x001) != 0) {
						if (!_documentHandler.startDocument("", "", false)) {
							return P_ERROR;
						}
						wait.code &= ~0x001;
					}
					
					if (!processComment()) {
						return P_ERROR;
					} else {
						processed = P_COMMENT;
					}
				} else {
					// The character after "<!" starts the keyword, which ends at white space or
					// '%'.
					String text = getStringFromStream(c, GCS_MARKUPNAME);
					if (text == null || text.length() == 0) {
						error((short) 2, "<!");
						return P_ERROR;
					}
					
					// In the prolog only DOCTYPE is accepted after "<!"; the four markup
					// declarations are accepted only when the markup-declaration bit is set.
					if ((wait.code & 0x010) != 0) {
						if (!text.equals(S_DOCTYPE)) {
							error((short) 2, text);
							return P_ERROR;
						}
						
						if ((wait.code & 0x001) != 0) {
							if (!_documentHandler.startDocument("", "", false)) {
								return P_ERROR;
							}
							wait.code &= ~0x001;
						}				
						
						if (!processDoctypeDecl()) {
							return P_ERROR;
						} else {
							processed = P_DOCTYPEDECL;
						}
					} else if ((wait.code & 0x100) != 0) {
						if (text.equals(S_ELEMENT)) {
							if (!processElementDecl()) {
								return P_ERROR;
							} else {
								processed = P_ELEMENTDECL;
							}
						} else if (text.equals(S_ATTLIST)) {
							if (!processAttlistDecl()) {
								return P_ERROR;
							} else {
								processed = P_ATTLISTDECL;
							}
						} else if (text.equals(S_ENTITY)) {
							if (!processEntityDecl()) {
								return P_ERROR;
							} else {
								processed = P_ENTITYDECL;
							}
						} else if (text.equals(S_NOTATION)) {
							if (!processNotationDecl()) {
								return P_ERROR;
							} else {
								processed = P_NOTATIONDECL;
							}
						} else {
							error((short) 2, text);
							return P_ERROR;
						} 
					} else {
						error((short) 2, text);
						return P_ERROR;
					}
				}
			} else if (c == '?') {			
				String text = getStringFromStream((char) 0, GCS_PITARGET);
				if (text == null || text.length() == 0) {
					error((short) 2, "<?");
					return P_ERROR;
				}
				
				// The target is compared in lower case so that variants such as "XML" are rejected
				// with their own error instead of being taken as an ordinary PI.
				if (com.pelvonia.ipex.util.Character.toLower(text).equals(S_XML)) {
					if (text.equals(S_XML)) {
						if ((wait.code & 0x001) != 0) {
							if (!processXmlDecl()) {
								return P_ERROR;
							} else {
								processed = P_XMLDECL;
							}
						} else if ((wait.code & 0x002) != 0) {
							if (!processTextDecl()) {
								return P_ERROR;
							} else {
								processed = P_TEXTDECL;
							}				
						} else {
							error((short) 4, "<?" + text);
							return P_ERROR;
						}
					} else {
						error((short) 20, text);
						return P_ERROR;
					}
				} else {
					if ((wait.code & 0x004) == 0) {
						error((short) 5, "<?" + text);
						return P_ERROR;
					}

					if ((wait.code & 0x001) != 0) {
						if (!_documentHandler.startDocument("", "", false)) {
							return P_ERROR;
						}
						wait.code &= ~0x001;
					}					
					
					if (!processPI(text)) {
						return P_ERROR;
					} else {
						processed = P_PI;
					}
				}
			} else if (c == '/') {
				// An end tag is only expected inside element content, where processElement sets
				// the end-tag bit.
				if ((wait.code & 0x080) != 0) {
					if (!processElementEnd()) {
						return P_ERROR;
					} else {
						processed = P_ELEMENTEND;
					}
				} else {
					error((short) 2, "</");
					return P_ERROR;
				}
			} else {
				// Any other character after '<' is taken as the first character of an element name
				// and passed on to processElement.
				if ((wait.code & 0x040) == 0) {
					StringBuilder sb = new StringBuilder();
					sb.append("<").append(c);
					error((short) 6, sb.substring(0));
					return P_ERROR;
				}
				
				if ((wait.code & 0x001) != 0) {
					if (!_documentHandler.startDocument("", "", false)) {
						return P_ERROR;
					}
					wait.code &= ~0x001;
				}
				
				if (!processElement(c)) {
					return P_ERROR;
				} else {
					processed = P_ELEMENT;
				}
			}
		} else if (com.pelvonia.ipex.util.Character.isWhitespace(c) && (wait.code & 0x400) != 0) {
			if ((wait.code & 0x001) != 0) {
				if (!_documentHandler.startDocument("", "", false)) {
					return P_ERROR;
				}
				wait.code &= ~0x001;
			}				
					
			if (!processWS(c)) {
				return P_ERROR;
			} else {
				processed = P_WS;
			}
		} else if (c == ']' && (wait.code & 0x020) != 0) {
			c = getCharFromStream();
			while(com.pelvonia.ipex.util.Character.isWhitespace(c)) {
				c = getCharFromStream();
			}

			if (c != '>') {
				error((short) 2, Character.valueOf(c).toString());
				return P_ERROR;
			} else {
				processed = P_DOCTYPEDECLEND;
			}			
		} else if (c == ']' && (wait.code & 0x200) != 0) {
			c = getCharFromStream();
			if (c != ']') {
				StringBuilder sb = new StringBuilder();
				sb.append("]").append(c);
				error((short) 2, sb.substring(0));
				return P_ERROR;
			}
			
			c = getCharFromStream();
			if (c != '>') {
				StringBuilder sb = new StringBuilder();
				sb.append("]]").append(c);
				error((short) 2, sb.substring(0));
				return P_ERROR;
			} else {
				processed = P_CONDITIONALEND;
			}			
		} else if (c == '%' && (wait.code & 0x1000) != 0) {
			// The line is taken before the name is read, so begin and end events of the reference
			// report the line of '%'.
			int nLine = getCurrentLine();
			String strEntityName = getStringFromStream((char) 0, GCS_PEREF);
			
			c = getCharFromStream();
			if (c != ';' || strEntityName == null || strEntityName.length() == 0) {
				StringBuilder sb = new StringBuilder();
				sb.append('%').append(strEntityName);
				error((short) 28, sb.substring(0));
				return P_ERROR;
			}
			
			ParameterEntity parameterEntity = getParameterEntity(strEntityName);
			if (parameterEntity == null) {
				// Once a parameter entity was skipped, its declarations are unknown, so an
				// undeclared name is accepted and treated like white space instead of reported.
				if (!_bFailLoadPE) {
					error((short) 33, strEntityName);
					return P_ERROR;
				} else {
					processed = P_WS;
				}
			} else {
				// Walks this parser and its ancestors; if any of them is already expanding the
				// same entity, the reference is recursive, e.g. an entity whose value contains a
				// reference to itself.
				for (Parser parentParser = this; parentParser != null; parentParser = parentParser._parentParser) {
					if (parentParser._parameterEntity == parameterEntity) {
						error((short) 37, strEntityName);
						return P_ERROR;
					}
				}
				
				// A type of 1 is handled as an internal entity, which is loaded whatever the
				// flags; an external one only when FLAG_LOAD_EXTERNAL is set and no entity was
				// skipped yet.
				boolean bInternal= (parameterEntity.getType() == 1);
				InputStream stream = null;

				if (!_bFailLoadPE && (isLoadExternal() || bInternal)) {
					stream = parameterEntity.getStream(_entityResolver);
					if (stream == null) {
						error((short) 36, parameterEntity.getSystemId());
						return P_ERROR;
					}
				} else {
					// Skipping one entity sets the flag for the rest of the parse, so every later
					// reference is also skipped.
					_bFailLoadPE = true;
				}

				// The handler is told whether the entity's contents will follow; the end event is
				// only sent when they were parsed.
				if (!_documentHandler.startParseParameterEntity(strEntityName, stream != null, nLine)) {
					return P_ERROR;
				}
				
				if (stream != null) {
					// The child parser gets this parser as parent, so it shares the parameter
					// entity list and its recursion check sees this entity; an internal entity
					// counts lines from the line of its declared value.
					Parser parser = new Parser(bInternal ? MODE_INTERNALPARAMETERENTITY : MODE_EXTERNALPARAMETERENTITY,
							stream, _documentHandler, _errorHandler, _entityResolver, _nFlags,
							bInternal ? parameterEntity.getValueLine() : 0, this, parameterEntity);
					if (!parser.parse()) {
						return P_ERROR;
					}
					
					if (!_documentHandler.endParseParameterEntity(strEntityName, nLine)) {
						return P_ERROR;
					}
				}
				
				// A reference, expanded or skipped, counts as white space to the calling loop.
				processed = P_WS;
			}
		} else {
			if ((wait.code & 0x800) == 0) {
				error((short) 7, Character.valueOf(c).toString());
				return P_ERROR;
			}
			
			if (!processCharacterData(c)) {
				return P_ERROR;
			} else {
				processed = P_CHARDATA;
			}
		}
		
		return processed;
	}
	
	private boolean processDoctypeDecl() {
		// The line of "<!DOCTYPE" is recorded before anything else is read, for startDoctypeDecl.
		int nLine = getCurrentLine();

		char c = getCharFromStream();
		// "<!DOCTYPE" must be followed by white space, then a name that is a valid QName and ends
		// at white space, '[' or '>'.
		if (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
			while(com.pelvonia.ipex.util.Character.isWhitespace(c)) {
				c = getCharFromStream();
			};
			
			String strDoctypeName = getStringFromStream(c, GCS_DOCTYPENAME);
			if (strDoctypeName == null || strDoctypeName.length() == 0 || !NameCharacter.validQName(strDoctypeName)) {
				error((short) 9, strDoctypeName);
				return false;
			}

			char cc = getCharFromStream();
			if (cc == EOFCHAR) {
				error((short) 1);
				return false;
			}

			while (com.pelvonia.ipex.util.Character.isWhitespace(cc)) {
				cc = getCharFromStream();
			}
			
			// Code 1 stays when no external ID follows; processExternalId sets 2 for SYSTEM and 3
			// for PUBLIC.
			IdentifierType identifier = new IdentifierType((short) 1);
			Pair pairId = new Pair(null, null);

			if (cc == 'S' || cc == 'P') {
				if (!processExternalId(cc, false, false, identifier, pairId)) {
					return false;
				}
				
				cc = getCharFromStream();
				while (com.pelvonia.ipex.util.Character.isWhitespace(cc)) {
					cc = getCharFromStream();
				}
			}
			String strPublicId = (String) pairId.first;
			String strSystemId = (String) pairId.second;


			// After the name and optional external ID, only the internal subset '[' or the closing
			// '>' may follow.
			if (cc != '[' && cc != '>') {
				error((short) 2, Character.valueOf(cc).toString());
				return false;			
			}
				
			InputStream stream = null;
			// The external subset is opened before the internal subset is parsed: first through
			// the entity resolver, then as a URL resolved against the document's base URI, or
			// against the working directory when there is none. Any I/O or argument failure while
			// opening ends the declaration with an error.
			if (identifier.code != 1
					&& isLoadExternal()) {
				if (_entityResolver != null) {
					stream = _entityResolver.resolveEntity(strPublicId, strSystemId, getBaseURI());
				}

				if (stream == null) {
					try {
						if (getBaseURI() == null || getBaseURI().length() == 0) {
							stream = new InputStreamByURL(strSystemId, new File(System.getProperty("user.dir")).toURI().toURL().toString());
						} else {
							if (strSystemId == null) {
								stream = new InputStreamByURL(getBaseURI());
							} else {
								stream = new InputStreamByURL(strSystemId, getBaseURI());
							}
						}
						
					} catch (IOException | IllegalArgumentException e) {
						error((short) 35, strSystemId);
						return false;
					} 
				}
			}

			if (!_documentHandler.startDoctypeDecl(strDoctypeName, identifier.code, strPublicId, strSystemId, nLine)) {
				return false;
			}

			// The internal subset is parsed before the external subset, so its declarations are
			// reported and stored first.
			if (cc == '[') {
				InputStream streamLast = getLastStream();			

				if (!processMarkupDecl((short) 0x020, P_DOCTYPEDECLEND)) {
					return false;
				}
				
				// With validation on, the '[' and the closing "]>" must come from the same stream.
				if (isValidate() && streamLast != getLastStream()) {
					error((short) 11, "]>");
					return false;
				}
			} 

			if (stream != null) {
				if (!_documentHandler.startParseExternalSubset()) {
					return false;
				}
				
				// A child parser in MODE_EXTSUBSET reads the external subset; sharing the
				// parameter entity list lets it use entities declared in the internal subset.
				Parser parser = new Parser(MODE_EXTSUBSET, stream, _documentHandler, _errorHandler, _entityResolver, _nFlags, 0, this);
				if (!parser.parse()) {
					return false;
				}
			}
			
			// endDoctypeDecl is sent after both subsets, with the line reached at that point.
			if (!_documentHandler.endDoctypeDecl(getCurrentLine())) {
				return false;
			}
		} else {
			error((short) 2, Character.valueOf(c).toString());
			return false;
		}
		
		return true;
	}
	
	private boolean processMarkupDecl(short waitEnd, short processedEnd) {
		// Allows PIs, comments, markup declarations, white space and parameter entity references,
		// plus whatever end marker the caller passes in waitEnd (end of internal subset, end of
		// conditional section, or text declaration).
		Wait wait = new Wait(waitEnd | 0x004 | 0x008 | 0x100 | 0x400 | 0x1000);

		while (wait.code != 0) {
			short state = process(wait);
			if (state == P_ERROR) {
				return false;
			} else if (state == P_PI || state == P_COMMENT || state == P_ELEMENTDECL || state == P_ATTLISTDECL || state == P_ENTITYDECL || state == P_NOTATIONDECL || state == P_WS || state == P_IGNORESECTION|| state == P_INCLUDESECTION) {
				// Any construct clears the text-declaration bit, so a text declaration is only
				// accepted as the very first construct.
				wait.code &= ~0x002;
			} else if (state == P_TEXTDECL){
				if ((wait.code & 0x002) != 0) {
					wait.code &= ~0x002;
				} else {
					return false;
				}
			} else if (state == P_END){
				// End of input is a normal end only for a whole external subset or parameter
				// entity; an internal subset or conditional section that reaches end of input
				// fails.
				if (processedEnd == P_END) {
					wait.code = 0;
				} else {
					return false;
				}
			} else if (state == processedEnd) {
				wait.code = 0;
			} else {
				return false;
			}
		}

		return true;		
	}

	private boolean processElementDecl() {
		// streamLast and the line are taken before the name, so a validating parse can check that
		// the closing '>' is in the same entity as the keyword.
		InputStream streamLast = getLastStream();
		int nLine = getCurrentLine();

		char c = getCharFromStreamExpandPE();		
		if (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
			while(com.pelvonia.ipex.util.Character.isWhitespace(c)) {
				c = getCharFromStreamExpandPE();
			};
			
			String strElementName = getStringFromStreamExpandPE(c, GCS_WHITESPACE);
			if (strElementName == null || strElementName.length() == 0 || !NameCharacter.validQName(strElementName)) {
				error((short) 10, strElementName);
				return false;
			}

			c = getCharFromStreamExpandPE();
			if (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
				while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
					c = getCharFromStreamExpandPE();
				}
			} else {
				error((short) 2, Character.valueOf(c).toString());
				return false;
			}
			
			// The type starts as 4, the children model; processElementContent may change it to 3
			// for mixed content, and the keywords EMPTY and ANY set 1 and 2.
			ElementContent type = new ElementContent((short) 4, null);
			ModelGroupToken modelGroupToken = new ModelGroupToken();
			if (c == '(') {
				if (!processElementContent(c, type, modelGroupToken)) {
					return false;
				}
			} else {
				String strContentSpec = getStringFromStreamExpandPE(c, GCS_ELEMCONTENTSPEC);
				if (strContentSpec.equals(S_EMPTY)) {
					type.setType((short) 1);
				} else if (strContentSpec.equals(S_ANY)) {
					type.setType((short) 2);
				} else {
					error((short) 30, strContentSpec);
					return false;
				}
			}

			c = getCharFromStreamExpandPE();
			while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
				c = getCharFromStreamExpandPE();
			}
			
			if (c == '>') {
				if (isValidate() && streamLast != getLastStream()) {
					error((short) 11, Character.valueOf(c).toString());
					return false;
				}
				// A new ElementContent pairs the final type with the parsed model group for the
				// handler.
				ElementContent elemConststr = new ElementContent(type.getType(), modelGroupToken);
				if (!_documentHandler.elementDecl(strElementName, elemConststr, !isExternalSubset(), nLine)) {
					return false;
				}
			} else {
				error((short) 2, Character.valueOf(c).toString());
				return false;
			}			
		} else {
			error((short) 2, Character.valueOf(c).toString());
			return false;
		}

		return true;
	}

	private boolean processElementContent(char c, ElementContent type, ModelGroupToken modelGroupToken) {
		// The stream of the opening '(' is kept for the same-entity check at the matching ')'.
		InputStream streamLast = getLastStream();			

		if (c == '(') {
			c = getCharFromStreamExpandPE();
			while(com.pelvonia.ipex.util.Character.isWhitespace(c)) {
				c = getCharFromStreamExpandPE();
			}
			
			// "#PCDATA" starts mixed content: type 3 and connection type 1, the same connection
			// type that '|' sets in a children model.
			if (c == '#') {
				type.setType((short) 3);
				modelGroupToken.setConnectionType((short) 1);
				
				String text = getStringFromStreamExpandPE((char) 0, GCS_MIXED);
				if (!text.equals(S_PCDATA)) {
					StringBuilder sb = new StringBuilder();
					sb.append('#').append(text);
					error((short) 2, sb.substring(0));
					return false;
				}

				c = getCharFromStreamExpandPE();
				if (c == EOFCHAR) {
					error((short) 1);
					return false;
				}				
				
				while(com.pelvonia.ipex.util.Character.isWhitespace(c)) {
					c = getCharFromStreamExpandPE();
				}
				// With names after #PCDATA, e.g. "(#PCDATA|a|b)*", each name between '|' and ')'
				// is added as a token and the group must end with ")*", giving occurrence type 4.
				if (c == '|') {

					while (c != ')') {
						c = getCharFromStreamExpandPE();
						while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
							c = getCharFromStreamExpandPE();
						}
						
						String strToken = getStringFromStreamExpandPE(c, GCS_MIXED);
						if (strToken == null || strToken.length() == 0 || !NameCharacter.validQName(strToken)) {
							error((short) 12, strToken);
							return false;
						}

						ElementToken p = new ElementToken(strToken);
						modelGroupToken.addToken(p);
						
						c = getCharFromStreamExpandPE();
						if (c == EOFCHAR) {
							error((short) 1);
							return false;
						}

						while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
							c = getCharFromStreamExpandPE();
						}
						
						if (c != '|' && c != ')') {
							error((short) 2, Character.valueOf(c).toString());
							return false;
						}
					}
					
					if (isValidate() && streamLast != getLastStream()) {
						error((short) 11, Character.valueOf(c).toString());
						return false;
					}
					
					c = getCharFromStreamExpandPE();
					if (c != '*') {
						error((short) 2, Character.valueOf(c).toString());
						return false;
					}
					modelGroupToken.setOccurrenceType((short) 4);
				} else if (c == ')') {
					if (isValidate() && streamLast != getLastStream()) {
						error((short) 11, Character.valueOf(c).toString());
						return false;
					}
					
					// "(#PCDATA)" may take an optional '*'; the lookahead is tested first so that
					// any other following character is left unread.
					if (_cNext == '*') {
						c = getCharFromStreamExpandPE();
						modelGroupToken.setOccurrenceType((short) 4);
					}					
				} else {
					error((short) 2, Character.valueOf(c).toString());
					return false;
				}
			} else {
				// A children model is parsed by processChildContent, then an occurrence suffix on
				// the whole group is taken only if the lookahead is '?', '*' or '+', mapped to 2,
				// 4 and 3.
				type.setType((short) 4);
				if (!processChildContent(c, streamLast, modelGroupToken)) {
					return false;
				}
				
				if (_cNext == '?') {
					modelGroupToken.setOccurrenceType((short) 2);
					c = getCharFromStreamExpandPE();				
				} else if (_cNext == '*') {
					modelGroupToken.setOccurrenceType((short) 4);
					c = getCharFromStreamExpandPE();				
				} else if (_cNext == '+') {
					modelGroupToken.setOccurrenceType((short) 3);
					c = getCharFromStreamExpandPE();				
				}
			}
			return true;
		} else {
			error((short) 2, Character.valueOf(c).toString());
			return false;
		}
	}

	/**
	 * Parses the items of one group up to its ')', recursing for nested groups. Each item may
	 * carry '?', '+' or '*' (occurrence types 2, 3, 4). The first separator fixes the group's
	 * kind: after '|' a ',' fails and after ',' a '|' fails, so "(a,b|c)" is rejected at the '|'.
	 */
	private boolean processChildContent(char c, InputStream streamLast, ModelGroupToken modelGroupToken) {
		int sep = Sep_NONE;		
		while (c != ')') {
			while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
				c = getCharFromStreamExpandPE();
			}

			ElementContentToken token = null;
			if (c == '(') {
				// A nested group keeps its own starting stream, so its ')' is checked against its
				// own '('.
				InputStream streamLastInside = getLastStream();			
				c = getCharFromStreamExpandPE();			
				ModelGroupToken mgt = new ModelGroupToken();
				if (!processChildContent(c, streamLastInside, mgt)) {
					return false;
				}
				token = mgt;
			} else {
				String text = getStringFromStreamExpandPE(c, GCS_CHILD);
				if (text == null || text.length() == 0 || !NameCharacter.validQName(text)) {
					error((short) 12, text);
					return false;
				}
				
				token = new ElementToken(text);
			}
			
			modelGroupToken.addToken(token);
			
			c = getCharFromStreamExpandPE();
			if (c == EOFCHAR) {
				error((short) 1);
				return false;
			}
			if (c == '?') {
				token.setOccurrenceType((short) 2);
				c = getCharFromStreamExpandPE();
			} else if (c == '+') {
				token.setOccurrenceType((short) 3);
				c = getCharFromStreamExpandPE();
			} else if (c == '*') {
				token.setOccurrenceType((short) 4);
				c = getCharFromStreamExpandPE();
			}

			while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
				c = getCharFromStreamExpandPE();
			}
						
			if (c == ')') {
				continue;
			} else if (c == '|') {
				if (sep == Sep_SEQ) {
					error((short) 2, Character.valueOf(c).toString());
					return false;
				}
				
				sep = Sep_OR;
				modelGroupToken.setConnectionType((short) 1);
			} else if (c == ',') {
				if (sep == Sep_OR) {
					error((short) 2, Character.valueOf(c).toString());
					return false;
				}
				
				sep = Sep_SEQ;
				modelGroupToken.setConnectionType((short) 2);
			} else {
				error((short) 2, Character.valueOf(c).toString());
				return false;			
			}
			
			c = getCharFromStreamExpandPE();
			// A ')' right after a separator, as in "(a|)", is rejected.
			if (c == ')') {
				error((short) 2, Character.valueOf(c).toString());
				return false;
			}
		}

		// A group with no items, such as "()", is rejected.
		if (modelGroupToken.getContent().isEmpty()) {
			error((short) 13);
			return false;
		}

		if (isValidate() && streamLast != getLastStream()) {
			error((short) 11, ")");
			return false;
		}
		
		return true;
	}
	
	private boolean processAttlistDecl() {
		// The starting stream and line are recorded for the same-entity check and for
		// startAttlistDecl.
		InputStream streamLast = getLastStream();			
		int nLine = getCurrentLine();

		char c = getCharFromStreamExpandPE();
		if (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
			while(com.pelvonia.ipex.util.Character.isWhitespace(c)) {
				c = getCharFromStreamExpandPE();
			};
			
			String strElementName = getStringFromStreamExpandPE(c, GCS_ATTLISTNAME);
			if (strElementName == null || strElementName.length() == 0 || !NameCharacter.validQName(strElementName)) {
				error((short) 10, strElementName);
				return false;
			}

			c = getCharFromStreamExpandPE();
			if (c == EOFCHAR) {
				error((short) 1);
				return false;
			}

			// startAttlistDecl is sent before the attribute definitions, so the handler receives
			// one attributeDecl per definition between it and endAttlistDecl.
			if (!_documentHandler.startAttlistDecl(strElementName, !isExternalSubset(), nLine)) {
				return false;
			}
				
			while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
				c = getCharFromStreamExpandPE();
			}
				
			// processAttributeDecl returns the first non-space character after each definition, or
			// EOFCHAR on failure; for "<!ATTLIST a x CDATA #IMPLIED>" the first call returns '>'
			// and the loop ends.
			char cNext = c;
			while(cNext != '>') {
				cNext = processAttributeDecl(c);
				if (cNext == EOFCHAR) {
					return false;
				}
				c = cNext;
			}

			if (isValidate() && streamLast != getLastStream()) {
				error((short) 11, ">");
				return false;
			}

			if (!_documentHandler.endAttlistDecl(getCurrentLine())) {
				return false;
			}
		} else {
			error((short) 2, Character.valueOf(c).toString());
			return false;
		}
		
		return true;
	}

	/**
	 * Parses one attribute definition (name, type, default) starting at character c, reports it
	 * through attributeDecl and returns the next significant character, which is either the start
	 * of another definition or '>'.
	 */
	private char processAttributeDecl(char c) {
		char cNext = EOFCHAR;
		int nLine = getCurrentLine();

		String strAttrName = getStringFromStreamExpandPE(c, GCS_WHITESPACE);
		if (strAttrName == null || strAttrName.length() == 0 || !NameCharacter.validQName(strAttrName)) {
			error((short) 24, strAttrName);
			return EOFCHAR;
		}
		
		c = getCharFromStreamExpandPE();
		if (c == EOFCHAR) {
			error((short) 1);
			return EOFCHAR;
		}
		
		while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
			c = getCharFromStreamExpandPE();
		}
		
		// 10 stands for an enumerated type
		short type = 10;
		// A keyword type maps to 1 through 9 in the order CDATA, ID, IDREF, IDREFS, ENTITY,
		// ENTITIES, NMTOKEN, NMTOKENS, NOTATION; NOTATION must be followed by a parenthesised
		// list.
		if (c != '(') {
			String strType = getStringFromStreamExpandPE(c, GCS_WHITESPACE);
			if (strType.equals(S_CDATA)) {
				type = 1;
			} else if (strType.equals(S_ID)) {
				type = 2;
			} else if (strType.equals(S_IDREF)) {
				type = 3;
			} else if (strType.equals(S_IDREFS)) {
				type = 4;
			} else if (strType.equals(S_ENTITY)) {
				type = 5;
			} else if (strType.equals(S_ENTITIES)) {
				type = 6;
			} else if (strType.equals(S_NMTOKEN)) {
				type = 7;
			} else if (strType.equals(S_NMTOKENS)) {
				type = 8;
			} else if (strType.equals(S_NOTATION)) {
				type = 9;

				c = getCharFromStreamExpandPE();
				if (c == EOFCHAR) {
					error((short) 1);
					return EOFCHAR;
				}

				while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
					c = getCharFromStreamExpandPE();
				}
				
				if (c != '(') {
					error((short) 2, Character.valueOf(c).toString());
					return EOFCHAR;
				}
			} else {
				error((short) 29, strType);
				return EOFCHAR;
			}
		}
		
		AttrType attrType = new AttrType(type);	
		// Reads the values of "(a|b|c)": enumerated values must be NMTOKENs and notation names
		// NCNames, and each is stored in attrType in order.
		if (c == '(') {
			InputStream streamLast = getLastStream();			

			while (c != ')') {
				c = getCharFromStreamExpandPE();
				while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
					c = getCharFromStreamExpandPE();
				}

				String text = getStringFromStreamExpandPE(c, GCS_ENUM);
				if (text == null || text.length() == 0 ||
						(type == 10 && !NameCharacter.validNmtoken(text)) ||
						(type == 9 && !NameCharacter.validNCName(text))) {
					error((short) 14, text);
					return EOFCHAR;
				}
				attrType.addEnum(text);

				c = getCharFromStreamExpandPE();
				if (c == EOFCHAR) {
					error((short) 1);
					return EOFCHAR;
				}

				if (c == '|' || c == ')') {					
					continue;
				}

				while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
					c = getCharFromStreamExpandPE();
				}

				if (c == ')' || c == '|') {
					continue;
				} else {
					error((short) 2, Character.valueOf(c).toString());
					return EOFCHAR;
				}

			}

			if (attrType.isEnumEmpty()) {
				error((short) 15);
				return EOFCHAR;
			}

			if (isValidate() && streamLast != getLastStream()) {
				error((short) 11, Character.valueOf(')').toString());
				return EOFCHAR;
			}
		}		

		// The type must be followed by white space before the default.
		c = getCharFromStreamExpandPE();
		if (!com.pelvonia.ipex.util.Character.isWhitespace(c)) {
			error((short) 2, Character.valueOf(c).toString());
			return EOFCHAR;
		}
		
		// White space is skipped with expansion, but a quote is read with the plain reader so the
		// default value starts from the quote itself.
		while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
			if (_cNext == '\'' || _cNext == '"') {
				c = getCharFromStream();
				break;
			}
			c = getCharFromStreamExpandPE();
		}

		// 1 means a plain default value; the keywords give 3 for REQUIRED, 4 for IMPLIED and 2 for
		// FIXED, and FIXED must be followed by white space and a quoted value.
		short typeAD = 1;
		if (c == '#') {
			String strDefaultType = getStringFromStreamExpandPE((char) 0, GCS_ATTRDEFAULT);
			if (strDefaultType.equals(S_REQUIRED)) {
				typeAD = 3;
			} else if (strDefaultType.equals(S_IMPLIED)) {
				typeAD = 4;
			} else if (strDefaultType.equals(S_FIXED)){
				typeAD = 2;

				c = getCharFromStreamExpandPE();
				if (!com.pelvonia.ipex.util.Character.isWhitespace(c)) {
					error((short) 2, Character.valueOf(c).toString());
					return EOFCHAR;
				}

				while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
					if (_cNext == '\'' || _cNext == '"') {
						c = getCharFromStream();
						break;
					}
					c = getCharFromStreamExpandPE();
				}

				if (c != '\'' && c != '"') {
					error((short) 2, Character.valueOf(c).toString());
					return EOFCHAR;
				}
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append('#').append(strDefaultType);
				error((short) 2, sb.substring(0));
				return EOFCHAR;
			}
		} else if (c == EOFCHAR) {
			error((short) 1);
			return EOFCHAR;
		}

		AttrDefault attrDefault = new AttrDefault(typeAD);
		if (c == '\'' || c == '"') {
			// The value is taken as written between the quotes; no references are expanded here.
			String strValue = processQuoteValue(c);
			if (strValue == null) {
				return EOFCHAR;
			}
			attrDefault.setValue(strValue);

		} else {
			// Without a #-keyword a default value is required
			if (typeAD == 1) {
				error((short) 2, Character.valueOf(c).toString());
				return EOFCHAR;
			}
		}
		
		// After the default, white space or '>' must follow, so "#IMPLIED>" and "'v' y" both pass.
		c = getCharFromStreamExpandPE(); 
		if (!com.pelvonia.ipex.util.Character.isWhitespace(c) && c != '>') {
			error((short) 2, Character.valueOf(c).toString());
			return EOFCHAR;
		}
		
		while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
			c = getCharFromStreamExpandPE();
		}

		if (c == EOFCHAR) {
			error((short) 1);
			return EOFCHAR;
		}
		
		cNext = c;
				
		if (!_documentHandler.attributeDecl(strAttrName, attrType, attrDefault, !isExternalSubset(), nLine)) {
			return EOFCHAR;
		}
		
		return cNext;
	}

	private boolean processEntityDecl() {
		int nLine = getCurrentLine();

		char c = (char) 0;
		// A '%' right after the keyword is read with expansion, which replaces a parameter entity
		// reference by a space.
		if (_cNext == '%') {
			c = getCharFromStreamExpandPE();
		} else {
			c = getCharFromStream();
		}
		
		if (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
			// Skips white space and expands any parameter entity reference; a '%' followed by
			// white space or another '%' is not a reference but the marker of a parameter entity
			// declaration, e.g. "<!ENTITY % name" stops at '%' while "<!ENTITY %ref; name" expands
			// ref.
			while(com.pelvonia.ipex.util.Character.isWhitespace(c) || (c == '%' && !com.pelvonia.ipex.util.Character.isWhitespace(_cNext) && _cNext != '%')) {
				if (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
					c = getCharFromStream();
				} else {
					c = getCharFromStreamExpandPE(c);
				}
			}
			
			if (c == EOFCHAR) {
				error((short) 1);
				return false;
			}

			boolean bPE = false;
			if (c == '%') {
				bPE = true;
				c = getCharFromStreamExpandPE();

				if (c == EOFCHAR) {
					error((short) 1);
					return false;
				}

				while(com.pelvonia.ipex.util.Character.isWhitespace(c)) {
					c = getCharFromStreamExpandPE();
				}
			}			
			
			// Entity names must be NCNames, so a colon in the name is rejected.
			String strEntityName = getStringFromStreamExpandPE(c, GCS_WHITESPACE);
			if (strEntityName == null || strEntityName.length() == 0 || !NameCharacter.validNCName(strEntityName)) {
				error((short) 16, strEntityName);
				return false;
			}
			
			c = getCharFromStreamExpandPE();
			if (c == EOFCHAR) {
				error((short) 1);
				return false;
			}

			// White space is skipped up to a quote, which is read without expansion so a quoted
			// value begins exactly at its delimiter.
			while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
				if (_cNext == '\'' || _cNext == '"') {
					c = getCharFromStream();
					break;
				}
				c = getCharFromStreamExpandPE();
			}

			// A quoted value makes an internal entity; processEntityValue expands character and
			// parameter entity references in it, and the value's own line is recorded for later
			// child parsers.
			if (c == '\'' || c == '"') {
				int nValueLine = getCurrentLine();
				
				StringBuffer strValue = new StringBuffer();
				if (!processEntityValue(c, strValue)) {
					return false;
				}

				c = getCharFromStreamExpandPE(); 
				while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
					c = getCharFromStreamExpandPE();
				}

				if (c != '>') {
					error((short) 2, Character.valueOf(c).toString());
					return false;
				} else {
					if (bPE) {
						// The internal parameter entity is stored in the shared list before the
						// handler is told, so later references anywhere in the document can find
						// it.
						ParameterEntity parameterEntity = new ParameterEntity(strEntityName, strValue.substring(0), nLine, nValueLine);
						addParameterEntity(parameterEntity);
						
						if (!_documentHandler.parameterEntityDecl(strEntityName, (short) 1, "", "", strValue.substring(0), !isExternalSubset(), nLine)) {
							return false;
						}
					} else {
						if (!_documentHandler.internalEntityDecl(strEntityName, strValue.substring(0), !isExternalSubset(), nLine)) {
							return false;
						}
					}
				}
			} else {
				IdentifierType type = new IdentifierType((short) 1);
				Pair pairId = new Pair(null, null);
				if (!processExternalId(c, true, false, type, pairId)) {
					return false;
				}
				String strPublicId = (String) pairId.first;
				String strSystemId = (String) pairId.second;
				
				c = getCharFromStreamExpandPE(); 
				if (c == '>' || com.pelvonia.ipex.util.Character.isWhitespace(c)) {
					while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
						c = getCharFromStreamExpandPE();
					}				

					if (c == '>') {
						if (bPE) {
							ParameterEntity parameterEntity = new ParameterEntity(strEntityName, strPublicId, strSystemId, getBaseURI(), nLine);
							// For an external parameter entity the handler is only told when
							// addParameterEntity returns true.
							if (addParameterEntity(parameterEntity)) {
								if (!_documentHandler.parameterEntityDecl(strEntityName, type.code, strPublicId, strSystemId, "", !isExternalSubset(), nLine)) {
									return false;
								}
							}
						} else {
							if (!_documentHandler.externalEntityDecl(strEntityName, type.code, strPublicId, strSystemId, !isExternalSubset(), nLine)) {
								return false;
							}
						}
					} else {
						// NDATA is only accepted for general entities, which then become unparsed
						// entities tied to a notation name.
						if (bPE) {
							error((short) 2, Character.valueOf(c).toString());
							return false;
						}
						
						String text = getStringFromStreamExpandPE(c, GCS_WHITESPACE);
						if (!text.equals(S_NDATA)) {
							error((short) 2, text);
							return false;
						}

						c = getCharFromStreamExpandPE();
						if (!com.pelvonia.ipex.util.Character.isWhitespace(c)) {
							error((short) 2, Character.valueOf(c).toString());
							return false;
						}
						
						while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
							c = getCharFromStreamExpandPE();
						}
						
						String strNotation = getStringFromStreamExpandPE(c, GCS_NDATA);
						if (strNotation == null || strNotation.length() == 0 || !NameCharacter.validNCName(strNotation)) {
							error((short) 17, strNotation);
							return false;
						}

						c = getCharFromStreamExpandPE(); 
						while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
							c = getCharFromStreamExpandPE();
						}				
						if (c != '>') {
							error((short) 2, Character.valueOf(c).toString());
							return false;
						} 
						if (!_documentHandler.unparsedEntityDecl(strEntityName, type.code, strPublicId,	strSystemId, strNotation, !isExternalSubset(), nLine)) {
							return false;
						}						
					}
				} else {
					error((short) 2, Character.valueOf(c).toString());
					return false;
				}
			}
		} else {
			error((short) 2, Character.valueOf(c).toString());
			return false;
		}

		return true;
	}
	
	private boolean processNotationDecl() {
		int nLine = getCurrentLine();
		InputStream streamLast = getLastStream();			

		char c = getCharFromStreamExpandPE();
		if (!com.pelvonia.ipex.util.Character.isWhitespace(c)) {
			error((short) 2, Character.valueOf(c).toString());
			return false;
		}
		
		while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
			c = getCharFromStreamExpandPE();
		}			
		
		String strNotationName = getStringFromStreamExpandPE(c, GCS_WHITESPACE);
		if (strNotationName == null || strNotationName.length() == 0 || !NameCharacter.validNCName(strNotationName)) {
			error((short) 18, strNotationName);
			return false;
		}

		c = getCharFromStreamExpandPE();

		if (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
			while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
				c = getCharFromStreamExpandPE();
			}
		} else {
			error((short) 2, Character.valueOf(c).toString());
			return false;
		}
		
		IdentifierType type = new IdentifierType((short) 1);
		Pair pairId = new Pair(null, null);
		// A notation may have a PUBLIC identifier without a system literal, which
		// processExternalId reports as code 4.
		if (!processExternalId(c, true, true, type, pairId)) {
			return false;
		}
		
		String strPublicId = (String) pairId.first;
		String strSystemId = (String) pairId.second;
		
		c = getCharFromStreamExpandPE(); 
		while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
			c = getCharFromStreamExpandPE();
		}				
		if (c != '>') {
			error((short) 2, Character.valueOf(c).toString());
			return false;
		}

		// With validation on, the keyword and the closing '>' must come from the same stream.
		if (isValidate() && streamLast != getLastStream()) {
			error((short) 11, Character.valueOf(c).toString());
			return false;
		}
		
		if (!_documentHandler.notationDecl(strNotationName, type.code, strPublicId, strSystemId, !isExternalSubset(), nLine)) {
			return false;
		}
						
		return true;
	}

	private boolean processConditionalSect(boolean bInclude, InputStream streamLast) {
		char c = getCharFromStream();
		while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
			c = getCharFromStream();
		}

		if (c == '[') {
			// With validation on, the '[' after the keyword must come from the same entity as
			// "<![".
			if (isValidate() && getLastStream() != streamLast) {
				error((short) 11, "[");
				return false;
			}
			
			if (!_documentHandler.startConditionalSect(bInclude)) {
				return false;
			}

			if (!bInclude) {
				// Skips an IGNORE section character by character, counting nested "<![" and
				// closing "]]>": in "<![ a <![ b ]]> c ]]>" the depth goes to 1, back to 0, and
				// the second "]]>" ends the skip. Nothing inside is parsed or reported.
				int nNest = 0;
				boolean bGet = true;
				
				// Skip the ignored section, counting nested sections
				for (;;) {
					if (bGet) {
						c = getCharFromStream();
					}
					bGet = true;
					
					if (c == EOFCHAR) {
						error((short) 1);
						return false;
					}
					if (c == '<' && _cNext == '!') {
						c = getCharFromStream();
						if (_cNext == '[') {
							c = getCharFromStream();
							nNest++;
						}
					} else if (c == ']' && _cNext == ']') {
						c = getCharFromStream();
						if (_cNext == '>') {
							c = getCharFromStream();
							if (nNest == 0) {
								break;
							} else {
								nNest--;
							}
						} else {
							// When "]]" is not followed by '>', the second ']' is examined again,
							// so in "]]]>" the last two brackets still close the section.
							bGet = false;
						}
					}
				}
			} else {
				// An INCLUDE section is parsed like the subset around it until P_CONDITIONALEND.
				if (!processMarkupDecl((short) 0x200, P_CONDITIONALEND)) {
					return false;
				}
			}

			if (!_documentHandler.endConditionalSect(bInclude)) {
				return false;
			}

			if (isValidate() && streamLast != getLastStream()) {
				error((short) 11, "]]>");
				return false;
			}
		} else {
			error((short) 2, Character.valueOf(c).toString());
			return false;
		}		
		
		return true;
	}

	/**
	 * Collects a CDATA section into _caTempBuf and sends it to cdata at "]]>". Brackets are held
	 * back while they might start the terminator: "a]]b" releases "]]" when 'b' arrives, a third
	 * ']' in a row is written out at once, and a lone "]>" is written as text.
	 */
	private boolean processCDataSection() {
		int nLine = getCurrentLine();

		// The content reader is used, which reads only the current stream, so no entity boundary
		// is crossed.
		char c = getCharFromStreamContent();
		if (c == '[') {
			int endFlag = CDATAFlag_NONE;
			int i = 0;
			c = getCharFromStreamContent();
			
			while(c != EOFCHAR) {
				if (c == ']') {
					if (endFlag == CDATAFlag_NONE) {
						endFlag = CDATAFlag_ONE;
					} else if (endFlag == CDATAFlag_ONE) {
						endFlag = CDATAFlag_TWO;
					} else if (endFlag == CDATAFlag_TWO) {
						// The buffer is grown before each write; two bracket writes can precede
						// one character, hence the i + 2 below.
						this.ensureCapacity(i);
						_caTempBuf[i++] = ']';
					}
				} else if (c == '>') {
					if (endFlag == CDATAFlag_ONE) {
						this.ensureCapacity(i);
						_caTempBuf[i++] = ']';
						endFlag = CDATAFlag_NONE;
					} else if (endFlag == CDATAFlag_TWO) {
						StringBuffer sb = new StringBuffer(new String(_caTempBuf, 0, i));
						return _documentHandler.cdata(sb, nLine);
					}
					this.ensureCapacity(i);
					_caTempBuf[i++] = c;
				} else {
					this.ensureCapacity(i + 2);
					if (endFlag == CDATAFlag_TWO) {
						_caTempBuf[i++] = ']';
						_caTempBuf[i++] = ']';
						endFlag = CDATAFlag_NONE;
					} else if (endFlag == CDATAFlag_ONE) {
						_caTempBuf[i++] = ']';
						endFlag = CDATAFlag_NONE;
					}
					
					_caTempBuf[i++] = c;
				}
				c = getCharFromStreamContent();
			}
		} else {
			error((short) 2, Character.valueOf(c).toString());
			return false;
		}
		
		// Reached only when input ends before "]]>".
		error((short) 1);
		return false; 
	}	
	
	private boolean processComment() {
		int nLine = getCurrentLine();
		char c;
		int i = 0;
		
		c = getCharFromStream();
		while(c != EOFCHAR) {
			// "--" must be followed by '>'; for "a--b" the error text is "--b". The collected
			// text, without the delimiters, goes to comment.
			if (c == '-' && _cNext == '-') {
				
				c = getCharFromStream();
				c = getCharFromStream();
				if (c == '>') {
					return _documentHandler.comment(new String(_caTempBuf, 0, i), nLine);
				} else {
					StringBuilder sb = new StringBuilder();
					sb.append("--").append(c);
					error((short) 19, sb.substring(0));
					return false;
				}
			} else {
				this.ensureCapacity(i);
				_caTempBuf[i++] = c;
			}

			c = getCharFromStream();
		}
		
		error((short) 1);
		return false;
	}

	private boolean processPI(String strTarget) {
		int nLine = getCurrentLine();

		// The target must be an NCName; "<?t?>" is reported with empty data.
		if (strTarget == null || strTarget.length() == 0 || !NameCharacter.validNCName(strTarget)) {
			error((short) 20, strTarget);
			return false;
		}
		
		char c = getCharFromStream();
		if (c == '?') {
			c = getCharFromStream();
			if (c == '>') {
				if (!_documentHandler.processingInstruction(strTarget, "", nLine)) {
					return false;
				}
			} else {
				error((short) 21, strTarget);
				return false;
			}
		} else if (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
			// White space after the target is skipped and the data runs up to "?>", which is
			// consumed but not included.
			while (c != EOFCHAR && com.pelvonia.ipex.util.Character.isWhitespace(c)) {
				c = getCharFromStream();
			}
			
			if (c == EOFCHAR) {
				error((short) 1);
				return false;
			}
			
			int i = 0;
			while(c != EOFCHAR) {
				if (c == '?' && _cNext == '>') {
					c = getCharFromStream();
					return _documentHandler.processingInstruction(strTarget, new String(_caTempBuf, 0, i), nLine);
				} else {
					this.ensureCapacity(i);
					_caTempBuf[i++] = c;
				}
				c = getCharFromStream();
			}
			error((short) 1);
			return false;
		} else {
			error((short) 2, Character.valueOf(c).toString());
			return false;
		}
		return true;
	}
	
	/**
	 * Called after "<?xml"; requires white space, then version, then optionally encoding and
	 * standalone in that order, each preceded by white space, before "?>". startDocument receives
	 * the values found, an empty encoding when absent, and standalone false when absent.
	 */
	private boolean processXmlDecl() {
		char c = getCharFromStream();
		
		if (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
			while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
				c = getCharFromStream();
			}
		} else {
			error((short) 2, Character.valueOf(c).toString());
			return false;
		}

		if (c == EOFCHAR) {
			error((short) 1);
		} else {
			// processVersionInfo reports its own errors and returns null on failure.
			String strVersion = processVersionInfo(c);
			if(strVersion == null) {
				return false;
			}

			c = getCharFromStream();
			boolean bWS = com.pelvonia.ipex.util.Character.isWhitespace(c);
			if (!bWS && c != '?') {
				error((short) 2, Character.valueOf(c).toString());
				return false;
			}
			
			while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
				c = getCharFromStream();
			}			

			if (c == '?') {
				c = getCharFromStream();
				if (c == '>') {
					if (!_documentHandler.startDocument(strVersion, "", false)) {
						return false;
					}
				} else {
					StringBuilder sb = new StringBuilder();
					sb.append('?').append(c);
					error((short) 2, sb.substring(0));
					return false;
				}				
			} else {
				if (!bWS) {
					error((short) 2, Character.valueOf(c).toString());
					return false;
				}
				
				if (c == 'e') {
					String strEncoding = processEncoding(c);
					if(strEncoding == null) {
						return false;
					}
					
					c = getCharFromStream();
					boolean bws = com.pelvonia.ipex.util.Character.isWhitespace(c);
					if (!bws && c != '?') {
						error((short) 2, Character.valueOf(c).toString());
						return false;
					}
					
					while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
						c = getCharFromStream();
					}			

					if (c == '?') {
						c = getCharFromStream();
						if (c == '>') {
							if (!_documentHandler.startDocument(strVersion, strEncoding, false)) {
								return false;
							}
						} else {
							StringBuilder sb = new StringBuilder();
							sb.append('?').append(c);
							error((short) 2, sb.substring(0));
							return false;
						}				
					} else {
						if (!bws) {
							error((short) 2, Character.valueOf(c).toString());
							return false;
						}
						
						if (c != 's') {
							error((short) 2, Character.valueOf(c).toString());
							return false;
						}
						
						// DocumentInfo is used only as a holder for the standalone value that
						// processStandalone sets.
						DocumentInfo docInfo = new DocumentInfo();					
						if (processStandalone(c, docInfo) == false) {
							return false;
						}
						
						c = getCharFromStream();
						while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
							c = getCharFromStream();
						} 
						
						if (c != '?') {
							error((short) 2, Character.valueOf(c).toString());
							return false;							
						}
						
						c = getCharFromStream();
						if (c == '>') {
							if (!_documentHandler.startDocument(strVersion, strEncoding, docInfo.isStandalone())) {
								return false;
							}
						} else {
							StringBuilder sb = new StringBuilder();
							sb.append('?').append(c);
							error((short) 2, sb.substring(0));
							return false;
						}
					}
				} else if (c == 's') {
					DocumentInfo docInfo = new DocumentInfo();					
					if (processStandalone(c, docInfo) == false) {
						return false;
					}
					
					c = getCharFromStream();
					while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
						c = getCharFromStream();
					} 
					
					if (c != '?') {
						error((short) 2, Character.valueOf(c).toString());
						return false;							
					}
					
					c = getCharFromStream();
					if (c == '>') {
						if (!_documentHandler.startDocument(strVersion, "", docInfo.isStandalone())) {
							return false;
						}
					} else {
						StringBuilder sb = new StringBuilder();
						sb.append('?').append(c);
						error((short) 2, sb.substring(0));
						return false;
					}								
				} else {
					error((short) 2, Character.valueOf(c).toString());
					return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * A text declaration has an optional version and a required encoding; nothing is sent to the
	 * handler, but processEncoding switches the stream's decoding.
	 */
	private boolean processTextDecl() {
		char c = getCharFromStream();

		if (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
			while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
				c = getCharFromStream();
			}
		} else {
			error((short) 2, Character.valueOf(c).toString());
			return false;
		}
		
		if (c == 'v') {
			String strVersion = processVersionInfo(c);
			if(strVersion == null) {
				return false;
			}
			
			c = getCharFromStream();
			if (!com.pelvonia.ipex.util.Character.isWhitespace(c)) {
				error((short) 2, Character.valueOf(c).toString());
				return false;
			}

			while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
				c = getCharFromStream();
			}
			String strEncoding = processEncoding(c);
			if(strEncoding == null) {
				return false;
			}
		} else if (c == 'e') {
			String strEncoding = processEncoding(c);
			if(strEncoding == null) {
				return false;
			}
		} else {
			error((short) 2, Character.valueOf(c).toString());
			return false;
		}

		c = getCharFromStream();
		while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
			c = getCharFromStream();
		} 
		
		if (c == '?') {
			c = getCharFromStream();
			if (c == '>') {
				return true;
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append('?').append(c);
				error((short) 2, sb.substring(0));
				return false;
			}				
		} else {
			error((short) 2, Character.valueOf(c).toString());
			return false;
		}
	}
	
	/**
	 * Accepts only the keyword "version" followed by '=' and a quoted value that is non-empty and
	 * passes validVersionNum.
	 */
	private String processVersionInfo(char c) {
		String strVersion = "";
		
		if (c == 'v') {
			String text = getStringFromStream(c, GCS_VERSIONNAME);
			if (text.equals(S_VERSION)) {
				strVersion = processQuoteValueWithEq();
				if(strVersion == null) {
					return null;
				} else if (strVersion.length() != 0 && NameCharacter.validVersionNum(strVersion)) {
					return strVersion;
				} else {
					error((short) 22, strVersion);
					return null;
				}
			} else {
				error((short) 2, text);
				return null;
			}
		} else {
			error((short) 2, Character.valueOf(c).toString());
			return null;
		}
	}

	/**
	 * The encoding name is applied to the current stream at once, so the characters after the
	 * declaration are decoded with it; an encoding the stream rejects is an error.
	 */
	private String processEncoding(char c) {
		String strEncoding = "";
		
		if (c == 'e') {
			String text = getStringFromStream(c, GCS_ENCODINGNAME);
			if (text.equals(S_ENCODING)) {				
				strEncoding = processQuoteValueWithEq();
				if(strEncoding == null) {
					return null;
				}

				if (!_currentStream.setEncoding(strEncoding)) {
					error((short) 34, strEncoding);
					return null;
				}
				
				return strEncoding;
			} else {
				error((short) 2, text);
				return null;
			}
		} else {
			error((short) 2, Character.valueOf(c).toString());
			return null;
		}
	}

	/**
	 * The quoted value must be exactly "yes" or "no".
	 */
	private boolean processStandalone(char c, DocumentInfo docInfo) {
		if (c == 's') {
			String text = getStringFromStream(c, GCS_STANDALONENAME);
			if (text.equals(S_STANDALONE)) {
				String strStandalone = processQuoteValueWithEq();
				if(strStandalone == null) {
					return false;
				}
				
				if (strStandalone.equals(S_YES)) {
					docInfo.setStandalone(true);
				} else if (strStandalone.equals(S_NO)) {
					docInfo.setStandalone(false);
				} else {
					error((short) 23, strStandalone);
					return false;
				}
			} else {
				error((short) 2, text);
				return false;
			}
		} else {
			error((short) 2, Character.valueOf(c).toString());
			return false;	
		}
		
		return true;
	}
	
	private String processQuoteValueWithEq() {
		return processQuoteValueWithEq(false);
	}
	
	/**
	 * Skips white space around '=' and reads the quoted value; bContent selects the reader that
	 * stays in the current stream, used for attribute values in start tags.
	 */
	private String processQuoteValueWithEq(boolean bContent) {
		char c = bContent ? getCharFromStreamContent() : getCharFromStream();
		while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
			c = bContent ? getCharFromStreamContent() : getCharFromStream();
		}

		if (c == '=') {
			c = bContent ? getCharFromStreamContent() : getCharFromStream();
			while (com.pelvonia.ipex.util.Character.isWhitespace(c)) {
				c = bContent ? getCharFromStreamContent() : getCharFromStream();
			}
		} else {
			error((short) 2, Character.valueOf(c).toString());
			return null;	
		}		
	
		return processQuoteValue(c, bContent);
	}

	private String processQuoteValue(char c) {
		return processQuoteValue(c, false);
	}
	
	/**
	 * Returns the characters between matching quotes without any reference expansion, or null on a
	 * bad opening quote or end of input. Outside content, validation requires every non-space
	 * character and the closing quote to come from the same stream as the opening quote.
	 */
	private String processQuoteValue(char c, boolean bContent) {
		InputStream streamLast = null;
		
		if (!bContent) {
			streamLast = getLastStream();
		}
		String strValue = "";
		
		if (c != '\'' && c != '"') {
			error((short) 2, Character.valueOf(c).toString());
			return null;
		}

		char cEnd = c;
		int i=0;
		c = bContent ? getCharFromStreamContent() : getCharFromStream();
		while (c != EOFCHAR && c != cEnd) {
			if (!bContent) {
				if (isValidate() && getLastStream() != streamLast && !com.pelvonia.ipex.util.Character.isWhitespace(c)) {
					error((short) 11, Character.valueOf(c).toString());
					return null;
				}
			}
			
			this.ensureCapacity(i);
			_caTempBuf[i++] = c;
			
			c = bContent ? getCharFromStreamContent() : getCharFromStream();
		}
		
		if (c == EOFCHAR) {
			error((short) 1);
			return null;
		} else {
			if (!bContent) {
				if (isValidate() && streamLast != getLastStream()) {
					error((short) 11, Character.valueOf(c).toString());
					return null;
				}
			}
			// The value is copied out of _caTempBuf before any further read can overwrite it.
			strValue = new String(_caTempBuf, 0, i);
			
			return strValue;
		}
	}

	/**
	 * Reads a start tag after '<' whose first name character is c, splitting "p:local" at the
	 * colon, then the attributes. "/>" reports startElement and endElement with the empty flag;
	 * '>' reports startElement and then parses content through process() until the end tag, so
	 * nested elements nest the Java calls.
	 */
	private boolean processElement(char c) {
		int nElementLine = getCurrentLine();

		String strElemPrefix = getNCNameFromStreamContent(c);
		if (strElemPrefix == null || strElemPrefix.length() == 0) {
			error((short) 10, "");
			return false;
		}

		String strElemLocalName = null;
		if (_cNext == ':') {
			c = getCharFromStreamContent();
			strElemLocalName = getNCNameFromStreamContent((char) 0);
			
			if (strElemLocalName == null || strElemLocalName.length() == 0) {
				error((short) 10, strElemPrefix + ":");
				return false;
			}
		} else {
			strElemLocalName = strElemPrefix;
			strElemPrefix = null;
		}
		
		// After the name only white space, '/' or '>' may follow; the lookahead is checked before
		// it is consumed.
		if (com.pelvonia.ipex.util.Character.isWhitespace(_cNext) || _cNext == '/' || _cNext ==  '>') {			
			c = getCharFromStreamContent();
			while (c != EOFCHAR && com.pelvonia.ipex.util.Character.isWhitespace(c)) {
				c = getCharFromStreamContent();
			}
		} else {
			error((short) 2, Character.valueOf(_cNext).toString());
			return false;
		}

		_attrlist.clear();

		while (c != EOFCHAR && c != '/' && c != '>') {
			int nAttrLine = getCurrentLine();
			
			String strAttrPrefix = getNCNameFromStreamContent(c);
			if (strAttrPrefix == null || strAttrPrefix.length() == 0) {
				error((short) 24, "");
				return false;
			}

			String strAttrLocalName = null;
			if (_cNext == ':') {
				c = getCharFromStream();
				strAttrLocalName = getNCNameFromStreamContent((char) 0);
				if (strAttrLocalName == null || strAttrLocalName.length() == 0) {
					error((short) 24, strAttrPrefix + ":");
					return false;
				}
			} else {
				strAttrLocalName = strAttrPrefix;
				strAttrPrefix = null;
			}

			// Each attribute is name, '=', quoted value; the value is stored as read, with its
			// line, in _attrlist.
			String strValue = processQuoteValueWithEq(true);
			if(strValue == null) {
				return false;
			}

			_attrlist.add(new Attribute(strAttrPrefix, strAttrLocalName, strValue, nAttrLine));
			
			// Between attributes white space is required, unless the tag ends with '/' or '>'
			// right after the value.
			c = getCharFromStreamContent();
			if (c != '/' && c != '>' && !com.pelvonia.ipex.util.Character.isWhitespace(c)) {
				error((short) 2, Character.valueOf(c).toString());
				return false;
			}
			while (c != EOFCHAR && com.pelvonia.ipex.util.Character.isWhitespace(c)) {
				c = getCharFromStreamContent();
			}
		}

		if (c == EOFCHAR) {
			error((short) 1);
			return false;
		} else if (c == '/') {
			c = getCharFromStreamContent();
			if (c == '>') {
				if (!_documentHandler.startElement(strElemPrefix, strElemLocalName, _attrlist, nElementLine)) {
					return false;
				}
				
				if (!_documentHandler.endElement(strElemPrefix, strElemLocalName, true, nElementLine)) {
					return false;
				}
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append('/').append(c);
				error((short) 2, sb.substring(0));
				return false;
			}
		} else if (c == '>') {
			if (!_documentHandler.startElement(strElemPrefix, strElemLocalName, _attrlist, nElementLine)) {
				return false;
			}

			// Element content allows PIs, comments, child elements, character data and the end
			// tag; end of input before the end tag fails.
			Wait wait = new Wait(0x004 | 0x008 | 0x040 | 0x080 | 0x800);

			while (wait.code != 0) {
				
				short state = process(wait);
				if (state == P_ERROR) {
					return false;
				} else if (state == P_END) {
					error((short) 1);
					return false;
				} else if (state == P_PI || state == P_COMMENT || state == P_ELEMENT || state == P_CHARDATA) {
					// content continues until the end tag
				} else if(state == P_ELEMENTEND) {
					wait.code = 0;
				} else {
					return false;					
				}
			}
		} else {
			return false;
		}
		
		return true;
	}

	/**
	 * Reads the name after "</", optional white space and '>', and passes the name to endElement
	 * with the empty flag false.
	 */
	private boolean processElementEnd() {
		int nLine = getCurrentLine();
		
		char c = (char) 0;
		String strElemPrefix = getNCNameFromStreamContent((char) 0);
		if (strElemPrefix == null || strElemPrefix.length() == 0) {
			error((short) 10, "");
			return false;
		}

		String strElemLocalName = null;
		if (_cNext == ':') {
			c = getCharFromStreamContent();
			strElemLocalName = getNCNameFromStreamContent((char) 0);
			
			if (strElemLocalName == null || strElemLocalName.length() == 0) {
				error((short) 10, strElemPrefix + ":");
				return false;
			}
		} else {
			strElemLocalName = strElemPrefix;			
			strElemPrefix = null;
		}
		
		c = getCharFromStreamContent(); 
		if (com.pelvonia.ipex.util.Character.isWhitespace(c) || c == '>') {			
			while (c != EOFCHAR && com.pelvonia.ipex.util.Character.isWhitespace(c)) {
				c = getCharFromStreamContent();
			}
		} else {
			error((short) 2, Character.valueOf(c).toString());
			return false;
		}

		if (c == '>') {
			if (!_documentHandler.endElement(strElemPrefix, strElemLocalName, false, nLine)) {
				return false;
			}
		} else {
			error((short) 1);
			return false;
		}

		return true;
	}
	
	/**
	 * Collects text up to the next '<' or end of input, leaving '<' unread. Character references
	 * are added to the text when FLAG_EXPAND_CHARREF is set, otherwise reported separately;
	 * predefined entities are added when FLAG_EXPAND_PREDEFENTREF is set, so "a&amp;b" becomes one
	 * text event "a&b". Other entity references flush the text collected so far and are reported
	 * by name.
	 */
	private boolean processCharacterData(char c) {
		int nLine = getCurrentLine();
		boolean bEnd = false;
		boolean bContainCharRef = false;
		int cdataFlag = CDATAFlag_NONE;
		
		StringBuffer strCDATA = new StringBuffer();
		while (bEnd == false) {
			if (c == '&') {
				cdataFlag = CDATAFlag_NONE;
				c = getCharFromStreamContent();

				int nLineCurrent = getCurrentLine();
				
				if (c == EOFCHAR) {
					error((short) 1);
					return false;
				} else if (c == '#') {
					char cCharRef = processCharacterReference(null);
					if (cCharRef == EOFCHAR) {
						return false;
					}
					
					if (isExpandCharRef()) {
						strCDATA.append(cCharRef);
						bContainCharRef = true;
					} else {
						if (strCDATA.length() > 0) {
							if (!_documentHandler.text(strCDATA, bContainCharRef, nLine)) {
								return false;
							}
							strCDATA = new StringBuffer();
						}
						// After a separately reported reference the next text chunk reports the
						// line where the reference was found.
						nLine = nLineCurrent;
						bContainCharRef = false;
						
						if (!_documentHandler.characterReference(cCharRef, nLine)) {
							return false;
						}
					}
				} else {
					String strEntityName = getNCNameFromStreamContent(c);

					if (strEntityName == null || strEntityName.length() == 0) {
						error((short) 26, "");
						return false;
					}
					
					// An entity name must be followed directly by ';', which is then consumed.
					if (_cNext != ';') {
						error((short) 26, strEntityName);
						return false;
					} 
					c = getCharFromStreamContent();
					
					short ent = PDE_NONE;
					if (isExpandPreDefEntRef()) {
						ent = getPreDefEnt(strEntityName);
					}
					
					if (ent == PDE_NONE) {
						if (strCDATA.length() > 0) {
							if (!_documentHandler.text(strCDATA, bContainCharRef, nLine)) {
								return false;
							}
							strCDATA = new StringBuffer();
						}
						nLine = nLineCurrent;
						bContainCharRef = false;
						
						if (!_documentHandler.entityReference(strEntityName, nLine)) {
							return false;
						}
					} else {
						// getPreDefEnt returns the index plus 2, so ent - 2 is the index into
						// cPreDefEnt; "amp" gives 4 and selects '&'.
						strCDATA.append(cPreDefEnt[ent-2]);
					}
				}
					
				if (_cNext == EOFCHAR || _cNext == '<') {
					bEnd = true;
				} else {
					c = getCharFromStreamContent();
					nLine = getCurrentLine();
				}
			} else {
				// Tracks "]]>" in ordinary text, where it is not allowed; any other character
				// resets the count.
				if (c == ']') {
					if (cdataFlag == CDATAFlag_NONE) {
						cdataFlag = CDATAFlag_ONE;
					} else if (cdataFlag == CDATAFlag_ONE) {
						cdataFlag = CDATAFlag_TWO;
					} else if (cdataFlag == CDATAFlag_TWO) {
						cdataFlag = CDATAFlag_TWO;
					}
				} else if (c == '>') {
					if (cdataFlag == CDATAFlag_TWO) {
						error((short) 31, "]]>");
						return false;
					}
					cdataFlag = CDATAFlag_NONE;
				} else {
					cdataFlag = CDATAFlag_NONE;
				}
			
				strCDATA.append(c);
				if (_cNext == EOFCHAR || _cNext == '<') {
					bEnd = true;
				} else {
					c = getCharFromStreamContent();
				}
			}
		}
	
		if (strCDATA.length() > 0) {
			if (!_documentHandler.text(strCDATA, bContainCharRef, nLine)) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Reads a character reference after "&#" either from the main stream (stream null) or from an
	 * entity value stream. "x41;" is read as hexadecimal and "65;" as decimal, both giving 65. The
	 * reference must end with ';' and give a nonzero value that isChar accepts; otherwise the
	 * error is reported and EOFCHAR returned.
	 */
	private char processCharacterReference(ParameterEntityLiteralStream stream) {		
		char cCharRef = 0x0;
		String text = null;
		char c = getChar(stream);
		if (c == EOFCHAR) {
			error((short) 1);
			return EOFCHAR;
		} else if (c == 'x') {
			text = getStringFromStream((char) 0, GCS_CHARREF16, stream);
			
			if (text == null || text.length() == 0 || getNextChar(stream) != ';') {
				error((short) 25, "&#x" + text);
				return EOFCHAR;
			} else {
				cCharRef = getReferedChar(text, true);
			}
		} else if (isSeparatorChar(c, GCS_CHARREF10)) {
			StringBuilder sb = new StringBuilder();
			sb.append("&#").append(c);
			error((short) 25, sb.substring(0));
			return EOFCHAR;
		} else {
			text = getStringFromStream(c, GCS_CHARREF10, stream);
			if (text == null || text.length() == 0 || getNextChar(stream) != ';') {
				error((short) 25, "&#" + text);
				return EOFCHAR;
			} else {
				cCharRef = getReferedChar(text, false);
			}
		}

		// This consumes the ';' that the lookahead check above found.
		c = getChar(stream);
		if (cCharRef != 0x0
				&& com.pelvonia.ipex.util.Character.isChar(cCharRef)) {
			return cCharRef;
		} else {
			StringBuilder sb = new StringBuilder();
			
			sb.append("&#");
			if (c == 'x') {
				sb.append(c);
			}
			sb.append(text).append(';');
			error((short) 25, sb.substring(0));
			return EOFCHAR;
		}
	}

	/**
	 * Consumes the rest of a white space run; no event is sent for it.
	 */
	private boolean processWS(char c) {
		while (com.pelvonia.ipex.util.Character.isWhitespace(_cNext)) {
			c = getCharFromStream();
		}
		
		return true;
	}
	
	/**
	 * Reads "PUBLIC" or "SYSTEM" and their literals into pairId (public first, system second) and
	 * sets identifier.code to 3 or 2. When bAcceptPublicWithoutSystem is true, a PUBLIC identifier
	 * without a system literal is allowed and gets code 4.
	 */
	private boolean processExternalId(char c, boolean bExpandPE, boolean bAcceptPublicWithoutSystem, IdentifierType identifier, Pair pairId) {
		if (c == 'P') {
			identifier.code = 3;
			
			String text = getStringFromStream(c, GCS_WHITESPACEPE);
			if (!text.equals(S_PUBLIC)) {
				error((short) 2, text);
				return false;
			}

			char cc = (bExpandPE ? getCharFromStreamExpandPE() : getCharFromStream());
			if (cc == EOFCHAR) {
				error((short) 1);
				return false;
			}
			
			while (com.pelvonia.ipex.util.Character.isWhitespace(cc)) {
				// White space is skipped up to a quote, which is read with the plain reader so the
				// literal starts exactly at its delimiter.
				if (_cNext == '\'' || _cNext == '"') {
					cc = getCharFromStream();
					break;
				}
				cc = (bExpandPE ? getCharFromStreamExpandPE() : getCharFromStream());
			}
			
			String strPublicId = processPubidLiteral(cc);
			if(strPublicId == null) {
				return false;
			} else {
				pairId.first = strPublicId;
			}

			// The public literal must be followed by white space before a system literal, which is
			// detected from the lookahead without consuming it.
			if (com.pelvonia.ipex.util.Character.isWhitespace(_cNext) || (bExpandPE && _cNext == '%')) {
				if (_cNext == '%') {
					cc = getCharFromStreamExpandPE();
					if (cc == EOFCHAR) {
						error((short) 1);
						return false;
					}

					return false;
				} else {
					while (com.pelvonia.ipex.util.Character.isWhitespace(_cNext)) {
						cc = (bExpandPE ? getCharFromStreamExpandPE() : getCharFromStream());
					}

					if (_cNext == '"' || _cNext == '\'') {
						cc = getCharFromStream();
						String strSystemId = processSystemLiteral(cc);
						if(strSystemId == null) {
							return false;
						}
						pairId.second = strSystemId;
					} else {					
						if (bAcceptPublicWithoutSystem) {
							identifier.code = 4;
						} else {
							error((short) 2, Character.valueOf(_cNext).toString());
							return false;
						}
					}
				}
			} else {
				if (bAcceptPublicWithoutSystem) {
					identifier.code = 4;
				} else {
					error((short) 2, Character.valueOf(_cNext).toString());
					return false;
				}
			}			
		} else if (c == 'S') {
			identifier.code = 2;
			
			String text = getStringFromStream(c, GCS_WHITESPACEPE);
			if (!text.equals(S_SYSTEM)) {
				error((short) 2, text);
				return false;
			}

			char cc = (bExpandPE ? getCharFromStreamExpandPE() : getCharFromStream());
			if (cc == EOFCHAR) {
				error((short) 1);
				return false;
			}

			while (com.pelvonia.ipex.util.Character.isWhitespace(cc)) {
				if (_cNext == '\'' || _cNext == '"') {
					cc = getCharFromStream();
					break;
				}
				cc = (bExpandPE ? getCharFromStreamExpandPE() : getCharFromStream());
			}

			String strSystemId = processSystemLiteral(cc);
			if(strSystemId == null) {
				return false;
			} else {
				pairId.second = strSystemId;
			}
		} else {
			error((short) 2, Character.valueOf(c).toString());
			return false;
		}
		
		return true;
	}
	
	/**
	 * The literal is read as a quoted value and then checked against the public identifier
	 * character set.
	 */
	private String processPubidLiteral(char c) {
		String strPubidLiteral = processQuoteValue(c);
		if (strPubidLiteral == null) {
			return null;
		}
		
		if (!NameCharacter.validPubid(strPubidLiteral)) {
			error((short) 27, strPubidLiteral);
			return null;
		}

		return strPubidLiteral;
	}
	
	private String processSystemLiteral(char c) {
		return processQuoteValue(c);
	}

	/**
	 * Reads a quoted entity value into strValue through a ParameterEntityLiteralStream. Character
	 * references are replaced by their character, general entity references are kept as "&name;",
	 * and parameter entity references, allowed only in the external subset, are replaced by the
	 * entity's content pushed onto the literal stream.
	 */
	private boolean processEntityValue(char c, StringBuffer strValue) {
		InputStream streamLast = getLastStream();
		ParameterEntityLiteralStream stream = new ParameterEntityLiteralStream(this);
		
		if (c != '\'' && c != '"') {
			error((short) 11, Character.valueOf(c).toString());
			return false;
		}

		char cEnd = c;
		boolean bGetCharOrgStream = true;
		
		c = stream.getChar();
		// A quote only ends the value while the literal stream is back in the original text, so
		// quotes inside expanded parameter entity content do not end it.
		while (c != EOFCHAR && (c != cEnd || bGetCharOrgStream == false)) {
			if (c == '&') {
				c = stream.getChar();
				
				if (c == '#') {
					char cCharRef = processCharacterReference(stream);
					if (cCharRef == EOFCHAR) {
						return false;
					}

					strValue.append(cCharRef);
				} else {
					String strEntityName = getStringFromStream(c, GCS_ENTITYREF, stream);
					if (strEntityName == null || strEntityName.length() == 0 || !NameCharacter.validNCName(strEntityName)) {
						error((short) 26, strEntityName);
						return false;
					}
					
					c = stream.getChar();
					if (c != ';') {
						error((short) 26, strEntityName);
						return false;
					}
					
					strValue.append('&').append(strEntityName).append(';');
				}
			} else if (c == '%') {
				String strEntityName = getStringFromStream((char) 0, GCS_PEREF, stream);
				if (strEntityName == null || strEntityName.length() == 0 || stream.getNextChar() != ';' || !NameCharacter.validNCName(strEntityName)) {
					error((short) 28, strEntityName);
					return false;
				}

				if (!isExternalSubset()) {
					error((short) 8, strEntityName);
					return false;
				} else {
					ParameterEntity parameterEntity = getParameterEntity(strEntityName);
					if (parameterEntity == null) {
						error((short) 33, strEntityName);
						return false;
					}
					
					StringBuffer strContent = new StringBuffer();
					if(!parameterEntity.getContent(this, strContent)) {
						return false;
					}
					
					// This consumes the ';' before the entity's content is pushed, so reading
					// continues inside the pushed text.
					c = stream.getChar();
					if (!stream.pushParameterEntity(strEntityName, strContent.substring(0))) {
						return false;
					}
				}
			} else {
				strValue.append(c);
			}

			c = stream.getChar();
			bGetCharOrgStream = stream.empty();
		}
		
		if (c == EOFCHAR) {
			error((short) 1);
			return false;
		} else {
			if (isValidate() && streamLast != getLastStream()) {
				error((short) 11, Character.valueOf(c).toString());
				return false;
			}
			return true;
		}
	}	
	
	/**
	 * Central reader: returns the lookahead and refills it. The first call reads two characters.
	 * When the current stream is exhausted, finished entity streams are popped back to an
	 * enclosing one; at that boundary the lookahead becomes a space and the saved character moves
	 * to _cNextNext, so replacement text ends with a separating space, e.g. "A%p;B" with p = "x"
	 * reads 'A', ' ', 'x', ' ', 'B'. Characters rejected by isChar become EOFCHAR.
	 */
	char getCharFromStream() {
		char c = (char) 0x0;
		InputStream stream = _currentStream;
		
		if (_cNext == 0x0) {
			if (!stream.isEof()) {
				c = stream.getChar();
				_streamCurrent = stream;

				if (stream.isEof()) {
					_cNext = EOFCHAR;
				} else {
					_cNext = stream.getChar();
					_streamNext = stream;
				}

				if (c != EOFCHAR
						&& !com.pelvonia.ipex.util.Character.isChar(c)) {
					c = EOFCHAR;
					_cNext = EOFCHAR;
				}
			} else {	
				c = EOFCHAR;
				_cNext = EOFCHAR;
			}
		} else if (_cNext == EOFCHAR) {
			c = _cNext;
			_streamCurrent = _streamNext;
		} else {
			c = _cNext;	
			_streamCurrent = _streamNext;
			
			if (_cNextNext != (char) 0x0) {
				_cNext = _cNextNext;
				_streamNext = _streamNextNext;
				_cNextNext = 0x0;
				_streamNextNext = null;
			} else if (stream.isEof()) {
				char cNextOrg = 0x0;
				InputStream streamOrg = null;
				
				// Return to the enclosing streams of expanded entities that are used up
				while (stream.isEof() && _stackInputStream.size() > 1 && cNextOrg == 0x0) {
					cNextOrg = popStream();
					stream = _currentStream;
					streamOrg = stream;
				}
				
				if (stream.isEof() && cNextOrg == 0x0) {
					_cNext = EOFCHAR;
					_streamNext = null;
				} else {
					_cNext = ' ';
					_streamNext = null;

					if (cNextOrg != 0x0) {
						_cNextNext = cNextOrg;
						_streamNextNext = streamOrg;
					}
				}
			} else {
				_cNext = stream.getChar();
				_streamNext = stream;
			}
		}
		
		if (_cNext != EOFCHAR 
				&& !com.pelvonia.ipex.util.Character.isChar(_cNext)) {
			_cNext = EOFCHAR;
		}
		
		return c;
	}
	
	private char getCharFromStreamExpandPE() {
		return getCharFromStreamExpandPE((char) 0);
	}

	/**
	 * Reader that expands parameter entity references: a '%' already read (c) or in the lookahead
	 * is expanded and returned as a space; otherwise the next character is returned and a '%' that
	 * becomes the lookahead is expanded at once, so callers never see an unexpanded '%'. EOFCHAR
	 * is returned when an expansion fails.
	 */
	private char getCharFromStreamExpandPE(char c) {
		if (c == '%') {
			if (!expandParameterEntity()) {
				return EOFCHAR;
			} else {
				return ' ';
			}
		} else if (_cNext == '%') {
			c = getCharFromStream();
			
			if (!expandParameterEntity()) {
				return EOFCHAR;
			} else {
				return ' ';
			}
		} else {
			c = getCharFromStream();
			if (_cNext == '%') {
				if (!expandParameterEntity()) {
					return EOFCHAR;
				}
			}
			
			return c;
		}
	}
	
	/**
	 * Simpler reader for content: it reads only _currentStream, never pops the stream stack and
	 * ignores _cNextNext.
	 */
	private char getCharFromStreamContent() {
		InputStream stream = _currentStream;
		char c = _cNext;
		
		if (stream.isEof()) {
			_cNext = EOFCHAR;
		} else {
			_cNext = stream.getChar();
			if (!com.pelvonia.ipex.util.Character.isChar(_cNext)) {
				_cNext = EOFCHAR;
			}
		}
		
		return c;
	}

	private String getStringFromStream(char cInitial, short separator) {
		return getStringFromStream(cInitial, separator, null, true);
	}
	
	private String getStringFromStream(char cInitial, short separator, ParameterEntityLiteralStream stream) {
		return getStringFromStream(cInitial, separator, stream, true);
	}
	
	/**
	 * Reads a token starting with cInitial (0 means none) until the lookahead belongs to the
	 * separator set; stream selects an entity value stream instead of the main input. With
	 * bBuffering false a StringBuilder is used, leaving _caTempBuf untouched for a caller that is
	 * still filling it.
	 */
	private String getStringFromStream(char cInitial, short separator, ParameterEntityLiteralStream stream, boolean bBuffering) {
		if (cInitial == EOFCHAR) {
			return "";
		} else {
			if (bBuffering) {
				int i=0;
				
				if (cInitial != (char) 0) {
					_caTempBuf[i++] = cInitial;
				}
				
				while (!isSeparatorChar(getNextChar(stream), separator)) {
					this.ensureCapacity(i);
					
					_caTempBuf[i++] = getChar(stream);
				}
				
				return new String(_caTempBuf, 0, i);
			} else {
				StringBuilder sb = new StringBuilder();
				if (cInitial != (char) 0) {
					sb.append(cInitial);
				}
				
				while (!isSeparatorChar(getNextChar(stream), separator)) {
					sb.append(getChar(stream));
				}
				
				return sb.substring(0);
			}
		}
	}

	/**
	 * Like getStringFromStream but reading with parameter entity expansion; the first character
	 * goes in without a capacity check, which the 256-char initial size covers.
	 */
	private String getStringFromStreamExpandPE(char cInitial, short separator) {
		if (cInitial == EOFCHAR) {
			return "";
		} else {
			int i=0;
			
			if (cInitial != (char) 0) {
				_caTempBuf[i++] = cInitial;
			}
			
			while (!isSeparatorChar(_cNext, separator)) {
				this.ensureCapacity(i);
				_caTempBuf[i++] = getCharFromStreamExpandPE();
			}
			
			return new String(_caTempBuf, 0, i);
		}
	}

	/**
	 * Reads a name that must start with a letter or '_' and stops before ':', so a prefix and a
	 * local name are read by separate calls. When the first character is not allowed, the returned
	 * name has no characters and callers report an error.
	 */
	private String getNCNameFromStreamContent(char cInitial) {
		int i = 0;
		
		if (cInitial != EOFCHAR) {
			if (cInitial == (char) 0) {
				cInitial = getCharFromStreamContent();
			}
			
			if (com.pelvonia.ipex.util.Character.isLetter(cInitial) || cInitial == '_') {
				_caTempBuf[i++] = cInitial;
				
				while (_cNext != EOFCHAR
							&& com.pelvonia.ipex.util.Character.isNameChar(_cNext) && _cNext != ':') {
					this.ensureCapacity(i);
					_caTempBuf[i++] = getCharFromStreamContent();
				}
			}
		}
		
		return new String(_caTempBuf, 0, i);
	}
	
	/**
	 * Expands a parameter entity reference at the current position, used only in the external
	 * subset or in child parsers. bCurrent is true when the '%' was already consumed. The name is
	 * read without _caTempBuf because a caller may be filling it, must end with ';', and only
	 * internal entities are expanded. The entity's stream is pushed with the old lookahead saved,
	 * and the lookahead becomes either the entity's first character or a space.
	 */
	private boolean expandParameterEntity() {
		if (isExternalSubset() || _parentParser != null) {
			boolean bCurrent = (_cNext != '%');
			char c = (char) 0;
			String strEntityName = null;
			
			if (!bCurrent) {
				c = getCharFromStream();
			}
			
			strEntityName = getStringFromStream((char) 0, GCS_PEREF, null, false);		
			c = getCharFromStream();
			
			if (c == ';') {
				ParameterEntity pPE = getParameterEntity(strEntityName);
				if (pPE == null) {
					error((short) 33, strEntityName);
					return false;
				} else {
					if (pPE.getType() != ParameterEntity.TYPE_INTERNAL) {
						error((short) 8, strEntityName);
						return false;
					}
					InputStream stream = pPE.getStream(_entityResolver);					
					if (!stream.isEof()) {
						if (pPE.getType() != ParameterEntity.TYPE_INTERNAL) {
							error((short) 8, strEntityName);
							return false;
						} else {
							char cNextOrg = _cNext;
							
							if (bCurrent) {
								_cNext = stream.getChar();
								_streamNext = stream;
							} else {
								_cNext = ' ';
								_streamNext = null;
							}
							
							pushStream(stream, cNextOrg);								
						}
					} else {
						if (!bCurrent) {
							_cNextNext = _cNext;
							_streamNextNext = _currentStream;
							_cNext = ' ';
							_streamNext = null;
						}
					}
				}
			} else {				
				error((short) 28, strEntityName);
				return false;
			}			
		} else {
			String text = "";

			error((short) 8, text);
			return false;
		}
		
		return true;
	}
	
	/**
	 * The stream of the character last returned by getCharFromStream, compared before and after a
	 * construct to require that it starts and ends in the same entity.
	 */
	private InputStream getLastStream() {
		return _streamCurrent;
	}
	
	private char getChar(ParameterEntityLiteralStream stream) {
		return stream != null ? stream.getChar() : getCharFromStream();
	}
	
	private char getNextChar(ParameterEntityLiteralStream stream) {
		return stream != null ? stream.getNextChar() : _cNext;
	}
	
	/**
	 * Pushes a stream with the lookahead it interrupts, which popStream hands back so reading can
	 * resume where the reference was.
	 */
	private void pushStream(InputStream stream, char cNextOrg) {
		_stackInputStream.add(new Pair(stream, Character.valueOf(cNextOrg)));
		_currentStream = stream;
	}
	
	/**
	 * Removes the top entry, makes the one below current and returns the character saved with the
	 * removed entry.
	 */
	private char popStream() {
		Pair pair = _stackInputStream.remove(_stackInputStream.size() - 1);
		_currentStream = (InputStream) _stackInputStream.get(_stackInputStream.size() - 1).first;
		return ((Character) pair.second).charValue();
	}
	
	/**
	 * Line of the current stream offset by the base line; inside a pushed entity stream this
	 * counts within that stream.
	 */
	private int getCurrentLine() {
		return _currentStream.getLineNumber() + _nBaseLine;
	}
	
	/**
	 * The base URI is taken from the bottom stream, the parser's own input, not from an expanded
	 * entity.
	 */
	private String getBaseURI() {
		return ((InputStream) _stackInputStream.get(0).first).getURI();
	}
		
	/**
	 * True in MODE_EXTSUBSET or when any ancestor parser is in that mode.
	 */
	private boolean isExternalSubset() {
		if (_mode == MODE_EXTSUBSET) {
			return true;
		} else {
			if (_parentParser != null) {
				return _parentParser.isExternalSubset();
			} else {
				return false;
			}
		}
	}
		
	private boolean isLoadExternal() {
		return ((_nFlags & FLAG_LOAD_EXTERNAL) != 0);
	}

	private boolean isExpandCharRef() {
		return ((_nFlags & FLAG_EXPAND_CHARREF) != 0);
	}

	private boolean isExpandPreDefEntRef() {
		return ((_nFlags & FLAG_EXPAND_PREDEFENTREF) != 0);
	}

	private boolean isValidate() {
		return ((_nFlags & FLAG_VALIDATE) != 0);
	}
		
	/**
	 * Returns PDE_NONE (1) for a name that is not predefined, otherwise the index plus 2, e.g.
	 * "lt" gives 2 and "apos" gives 6.
	 */
	private short getPreDefEnt(String strEntityName) {
		for (short n=0; n<_strPreDefEnt.length; n++) {
			if (strEntityName.equals(_strPreDefEnt[n])) {
				return (short) (n+2);
			}
		}
		
		return PDE_NONE;
	}
	
	public void error(short code) {
		error(code, "", Integer.MAX_VALUE);
	}
	
	public void error(short code, String text) {
		error(code, text, Integer.MAX_VALUE);
	}
	
	/**
	 * Integer.MAX_VALUE as line means "use the current line"; with no error handler the error is
	 * dropped and only the false results stop the parse.
	 */
	public void error(short code, String text, int nLine) {
		if (nLine == Integer.MAX_VALUE) {
			nLine = getCurrentLine();
		}
		
		if (_errorHandler != null) {
			_errorHandler.error(code, text, nLine);
		}
	}

	public ErrorHandler getErrorHandler() {
		return _errorHandler;
	}
	
	/**
	 * Tells whether c ends a token in the context chosen by separator; EOFCHAR ends every token,
	 * so reading loops stop at end of input. For example GCS_CHILD stops at white space and at any
	 * of "|,()*?+", and GCS_NOTCAPITALALPHA at anything but 'A' to 'Z'. An unknown selector never
	 * ends a token.
	 */
	public static boolean isSeparatorChar(char c, short separator) {
		boolean bSeparator = true;
		
		if (c == EOFCHAR) {
			return bSeparator;
		} else {
			if (separator == GCS_WHITESPACE) {
				bSeparator = com.pelvonia.ipex.util.Character.isWhitespace(c);
			} else if (separator == GCS_NOTCAPITALALPHA) {
				bSeparator = S_CAPITALALPHA.indexOf(c) == -1;
			} else if (separator == GCS_ELEMENTSTART) {
				bSeparator = com.pelvonia.ipex.util.Character.isWhitespace(c) || c == '>' || c == '/';
			} else if (separator == GCS_ELEMENTEND || separator == GCS_ATTRDEFAULT || separator == GCS_ATTLISTNAME
					|| separator == GCS_ELEMCONTENTSPEC || separator == GCS_NDATA) {
				bSeparator = com.pelvonia.ipex.util.Character.isWhitespace(c) || c == '>';
			} else if (separator == GCS_CHARREF10) {
				bSeparator = S_CHARREF10.indexOf(c) == -1;
			} else if (separator == GCS_CHARREF16) {
				bSeparator = S_CHARREF16.indexOf(c) == -1;
			} else if (separator == GCS_ENTITYREF || separator == GCS_PEREF) {
				bSeparator = !com.pelvonia.ipex.util.Character.isNameChar(c);
			} else if (separator == GCS_ATTRNAME || separator == GCS_VERSIONNAME
					|| separator == GCS_ENCODINGNAME || separator == GCS_STANDALONENAME) {
				bSeparator = com.pelvonia.ipex.util.Character.isWhitespace(c) || c == '=' || !com.pelvonia.ipex.util.Character.isNameChar(c);
			} else if (separator == GCS_PITARGET) {
				bSeparator = com.pelvonia.ipex.util.Character.isWhitespace(c) || c == '?';
			} else if (separator == GCS_DOCTYPENAME) {
				bSeparator = com.pelvonia.ipex.util.Character.isWhitespace(c) || c == '[' || c == '>';
			} else if (separator == GCS_MARKUPNAME) {
				bSeparator = com.pelvonia.ipex.util.Character.isWhitespace(c) || c == '%';
			} else if (separator == GCS_WHITESPACEPE) {
				bSeparator = com.pelvonia.ipex.util.Character.isWhitespace(c) || c == '%';
			} else if (separator == GCS_ENUM || separator == GCS_MIXED) {
				bSeparator = com.pelvonia.ipex.util.Character.isWhitespace(c) || c == '|' || c == ')';
			} else if (separator == GCS_CHILD) {
				bSeparator = com.pelvonia.ipex.util.Character.isWhitespace(c) || c == '|' || c == ',' || c == '(' || c == ')' || c == '*' || c == '?' || c == '+';
			} else if (separator == GCS_CONDITIONAL) {
				bSeparator = com.pelvonia.ipex.util.Character.isWhitespace(c) || c == '[';
			} else {
				return false;
			}
		}
		return bSeparator;
	}

	/**
	 * Parses the digits in base 16 or 10; unparsable text and the two extreme int values become 0,
	 * and any value from 0x10000 up is left as 0, so "41" in hex gives 65 while "10000" in hex
	 * gives 0, which callers reject.
	 */
	public static char getReferedChar(String text, boolean bHex) {
		int value = 0;
		char c = 0x0;
		
		try {
			value = Integer.parseInt(text, bHex ? 16 : 10);
		} catch (NumberFormatException e) {
			value = 0;
		}
		if (value == Integer.MAX_VALUE
				|| value == Integer.MIN_VALUE) {
			value = 0;
		}
		
		if (value < 0x10000) {
			c = (char) value;
		}
		return c;
	}

	/**
	 * Doubles the scratch buffer when index i would fall outside it, copying the old contents;
	 * with 256 chars, i = 256 grows it to 512.
	 */
	private final void ensureCapacity(int i) {
		if (i >= _caTempBuf.length) {
			char[] newBuf = new char[i << 1];
			
			System.arraycopy(_caTempBuf, 0, newBuf, 0, _caTempBuf.length);
			_caTempBuf = newBuf;
		}
	}
}
