/*
 * Splits an XPath expression, pattern or single node test into tokens for the xpath_parse parser,
 * one token per xpathlex call, leaving each token's string, int or double value in xpathlval. The
 * first call returns a start token that tells the grammar which of the three modes applies; later
 * calls move _i through _strExpr. _state records whether an operand or an operator is expected,
 * which decides whether '*' is a wildcard or multiplication and whether a name such as "div" is an
 * operator. parse() runs the parser, which holds this scanner; the setResult methods store the
 * parsed Expr, Union or Step, and xpatherror clears the one for the active mode.
 */
package com.pelvonia.ipex.xpath;

import java.util.ArrayList;

import com.pelvonia.ipex.util.Character;

/*
	This is the Scanner class used by the Parser.
*/
public class xpath_scan {

	/**
	 * Characters that end a name or number. '-' and '.' are absent, so "ancestor-or-self" or "a.b"
	 * scan as one name.
	 */
	private final static String strSeparator = "@/[]()=<>*|:$,+! \t\r\n";

	//Token codes returned to the parser
	private static final int LEX_ERROR = 256;
	/**
	 * Start tokens, returned only by the first xpathlex call, one per mode.
	 */
	private static final int SCAN_EXPR = 257;
	private static final int SCAN_PATTERN = 258;
	private static final int SCAN_NODETEST = 259;
	/**
	 * Returned for "::".
	 */
	private static final int NODETYPE_AXISNAME_FUNCNAME_VARREFERENCE_COLON_COLON = 260;
	/**
	 * AXISNAME shares 261 with ANCESTOR; it marks a name followed by "::" until that name is
	 * mapped to one of the axis codes below.
	 */
	private static final int AXISNAME = 261;
	private static final int ANCESTOR = 261;
	private static final int ANCESTOR_OR_SELF = 262;
	private static final int ATTRIBUTE = 263;
	private static final int CHILD = 264;
	private static final int DESCENDANT = 265;
	private static final int DESCENDANT_OR_SELF = 266;
	private static final int FOLLOWING = 267;
	private static final int FOLLOWING_SIBLING = 268;
	private static final int NAMESPACE = 269;
	private static final int PARENT = 270;
	private static final int PRECEDING = 271;
	private static final int PRECEDING_SIBLING = 272;
	private static final int SELF = 273;
	private static final int DOT_DOT = 274;
	private static final int OR = 275;
	private static final int AND = 276;
	private static final int EQ = 277;
	private static final int NE = 278;
	private static final int LT = 279;
	private static final int GT = 280;
	/**
	 * NOT_GT is "<=" and NOT_LT is ">=".
	 */
	private static final int NOT_GT = 281;
	private static final int NOT_LT = 282;
	private static final int DIV = 283;
	private static final int MOD = 284;
	private static final int MULTIPLY = 285;
	private static final int LITERAL = 286;
	private static final int NUMBER = 287;
	private static final int INTEGER = 288;
	/**
	 * A name or prefix:local name followed by '(' after optional whitespace.
	 */
	private static final int NODETYPE_AXISNAME_FUNCNAME_VARREFERENCE_NCNAME_COLON_NCNAME_LEFTPAR = 289;
	/**
	 * A name not followed by '(' or "::"; after an operand this kind is checked against and, or,
	 * div and mod.
	 */
	private static final int VARREFERENCE_NODETYPE_AXISNAME_FUNCNAME_NCNAME_COLON_NCNAME = 290;
	/**
	 * The prefix before ":*"; the prefix text is put in _s.
	 */
	private static final int NCNAME_COLON_MULTIPLY = 291;
	private static final int NODETYPE_COMMENT = 292;
	private static final int NODETYPE_TEXT = 293;
	private static final int NODETYPE_PROCESSING_INSTRUCTION = 294;
	private static final int NODETYPE_NODE = 295;
	private static final int FUNCNAME_ID = 296;
	private static final int FUNCNAME_KEY = 297;

	//Constructor for an expression or a pattern
	public xpath_scan
	(
		boolean bPattern,
		String strExpr,
		VariableBindingProvider variableBindingProvider,
		NamespaceProvider namespaceProvider,
		FunctionProvider functionProvider
	)
	{
		_strExpr = strExpr;
		_i = 0;
		_variableBindingProvider = variableBindingProvider;
		_namespaceProvider = namespaceProvider;
		_functionProvider = functionProvider;

		// Starting as if after an operator makes a leading '*' a wildcard and keeps a leading name
		// from being read as an operator keyword.
		_state = NCNAME_OR_FUNC;

		_mode = bPattern ? PATTERN : EXPR;
		_bFirst = true;
		_expr = null;

		// Supplies the ValueString objects used to convert number text.
		_cache = ValueCache.getValueCache();

		_vecBase = new ArrayList<Base>();

		// The parser keeps this scanner in its scan field.
		_parser = new xpath_parse();
		_parser.scan = this;

		// One value object is reused for every token; each token overwrites only the field it
		// uses.
		xpathlval = new xpath_stype();
	}


	//Constructor for a single node test
	public xpath_scan
	(
		String strNodeTest,
		NamespaceProvider namespaceProvider
	)
	{
		_strExpr = strNodeTest;
		_i = 0;
		_namespaceProvider = namespaceProvider;
		// Without a variable provider, any '$' scans as LEX_ERROR.
		_variableBindingProvider = null;
		_functionProvider = null;
		_state = NCNAME_OR_FUNC;
		_mode = NODETEST;
		_bFirst = true;
		_step = null;
		
		_cache = ValueCache.getValueCache();

		_vecBase = new ArrayList<Base>();

		_parser = new xpath_parse();
		_parser.scan = this;

		xpathlval = new xpath_stype();
	}

	/**
	 * Returns the next token code, a character code for single-character tokens, or 0 at the end
	 * of input. It advances _i past the token and sets _state for the next call.
	 */
	public int xpathlex()
	{
		// The first call consumes no input and only reports the mode.
		if(_bFirst)
		{
			_bFirst = false;
			if(_mode == EXPR)
				return SCAN_EXPR;
			else if(_mode == PATTERN)
				return SCAN_PATTERN;
			else if(_mode == NODETEST)
				return SCAN_NODETEST;
			else
				return 0;
		}

		// Whitespace between tokens is skipped, so trailing whitespace also ends in 0.
		while((_i < _strExpr.length()) && Character.isWhitespace(_strExpr.charAt(_i)))
			++_i;
		if(_i >= _strExpr.length())
			return 0;

		char c = _strExpr.charAt(_i);
		if(c == '"' || c == '\'')	//Literal
		{
			int iStart = _i;
			// The closing quote must be the same character, so a literal can hold the other quote
			// kind but never its own. Example: 'ab' gives _s = ab, with _i just past the closing
			// quote.
			_i = _strExpr.indexOf(c, ++_i);
			if(_i == -1)
				return LEX_ERROR;

			++_i;
			xpathlval._s = _strExpr.substring(iStart + 1, _i - 1);
			_state = OTHER;
			return LITERAL;
		}
		else if(c  == '.')//"..", "." or a number starting with "."
		{
			// '.', '..' and numbers are all operands, so an operator may follow.
			++_i;
			_state = OTHER;
			if(_i < _strExpr.length() && _strExpr.charAt(_i) == '.')
			{
				++_i;
				return DOT_DOT;
			}
			else if(_i < _strExpr.length() && Character.isDigit(_strExpr.charAt(_i)))
			{
				// The number text starts at the '.', so ".5" is converted as ".5".
				int iStart = _i - 1;
				while(_i < _strExpr.length() && Character.isDigit(_strExpr.charAt(_i)))
					++_i;

				// The digits must end the input or be followed by a separator, so ".5x" gives
				// LEX_ERROR.
				if(_i >= _strExpr.length() || strSeparator.indexOf(_strExpr.charAt(_i)) != -1)
				{
					// Both cached values are released in finally, after value() has already been
					// stored in _d.
					ValueString pvs = _cache.getValueString(_strExpr.substring(iStart, _i));
					ValueNumber pvn = pvs.number();
					try
					{
						xpathlval._d = pvn.value();
						return NUMBER;
					}
					finally
					{
						pvs.release();
						pvn.release();
					}
				}
				return LEX_ERROR;
			}

			// A lone '.' is returned as its character code.
			return c;
		}
		else if(c == '=')
		{
			// After an operator an operand, possibly a function call, is expected.
			_state = NCNAME_OR_FUNC;
			++_i;
			return EQ;
		}
		else if(c == '!')
		{
			_state = NCNAME_OR_FUNC;
			++_i;
			// '!' is valid only as part of "!="; a lone '!' is consumed and gives LEX_ERROR.
			if(_i < _strExpr.length() && _strExpr.charAt(_i) == '=')
			{
				++_i;
				return NE;
			}
			return LEX_ERROR;
		}
		else if(c == '>' || c == '<')
		{
			_state = NCNAME_OR_FUNC;
			++_i;
			if(_i < _strExpr.length() && _strExpr.charAt(_i) == '=')
			{
				++_i;
				return (c == '>') ? NOT_LT : NOT_GT;
			}
			return (c == '>') ? GT : LT;
		}
		else if(c == '+' || c == '-')
		{
			_state = NCNAME_OR_FUNC;
			++_i;
			return c;
		}
		else if(c == '*')
		{
			++_i;
			// Where an operand is expected, as in "child::*" or "@*", '*' is the name wildcard.
			// After an operand, as in "a * b", it is MULTIPLY.
			if(_state == NCNAME || _state == NCNAME_OR_FUNC)
			{
				_state = OTHER;
				return c;
			}
			else if(_state == OTHER)
			{
				_state = NCNAME_OR_FUNC;
				return MULTIPLY;
			}
			else
				return LEX_ERROR;
		}
		else if(c == ':')
		{
			// A single ':' returns its character and "::" returns one token; either way a name is
			// expected next.
			int iRet = c;
			_state = NCNAME;
			++_i;
			if(_i < _strExpr.length() && _strExpr.charAt(_i) == ':')
			{
				iRet = NODETYPE_AXISNAME_FUNCNAME_VARREFERENCE_COLON_COLON;
				++_i;
			}
			return iRet;
		}
		else if(c == '$')
		{
			if(_variableBindingProvider == null)
				return LEX_ERROR;

			_state = NCNAME;
			++_i;
			return c;
		}
		else if(c == '@')
		{
			_state = NCNAME;
			++_i;
			return c;
		}
		else if(strSeparator.indexOf(c) != -1)
		{
			// ')' and ']' end an operand. '/', '(', '[', '|' and ',' are followed by an operand.
			if(c == ')' || c == ']')
				_state = OTHER;
			else
				_state = NCNAME_OR_FUNC;
			++_i;
			return c;
		}
		else if(Character.isDigit(c))
		{
			_state = OTHER;
			int iStart = _i;
			while(_i < _strExpr.length() && Character.isDigit(_strExpr.charAt(_i)))
				++_i;
			// With a '.', the fraction digits, possibly none as in "3.", are taken and the text is
			// converted through the cache.
			if(_i < _strExpr.length() && _strExpr.charAt(_i) == '.')
			{
				++_i;

				while(_i < _strExpr.length() && Character.isDigit(_strExpr.charAt(_i)))
					++_i;

				ValueString pvs = _cache.getValueString(_strExpr.substring(iStart, _i));
				ValueNumber pvn = pvs.number();
				try
				{
					xpathlval._d = pvn.value();
					return NUMBER;
				}
				finally
				{
					pvs.release();
					pvn.release();
				}
			}
			else if(_i < _strExpr.length()
			&& strSeparator.indexOf(_strExpr.charAt(_i)) == -1
			&& _strExpr.charAt(_i) != '-')
				return LEX_ERROR;

			String str = _strExpr.substring(iStart, _i);
			// Only digits reach here, so parseInt can fail only by overflow.
			try {
				xpathlval._n = Integer.parseInt(str, 10);
				return INTEGER;
			}
			catch(NumberFormatException nfe)
			{
				// Values past the int range, such as "9999999999", are read as a double.
				xpathlval._d = Double.parseDouble(str);
				return NUMBER;
			}
		}
		else
		{
			// The default kind holds until a look-ahead past the name finds "::", ":*", ":local"
			// or '('.
			int nRet = VARREFERENCE_NODETYPE_AXISNAME_FUNCNAME_NCNAME_COLON_NCNAME;
			int iStart = _i;
			// The first character is taken without checking it.
			++_i;
			while(_i < _strExpr.length())
			{
				if(strSeparator.indexOf(_strExpr.charAt(_i)) == -1)
					++_i;
				else
				{
					//After an operand the name can only be an operator keyword
					if(_state != NCNAME && _state != NCNAME_OR_FUNC)
						break;

					// Whitespace is skipped, and only the first later character decides the kind.
					for(int i = _i; i < _strExpr.length(); i++)
					{
						if(!Character.isWhitespace(_strExpr.charAt(i)))
						{
							if(_strExpr.charAt(i) == ':')//axis name, "prefix:*" or qualified function name
							{
								// cNext is '\0' at the end of input, which matches neither case.
								char cNext = (i + 1 < _strExpr.length()) ? _strExpr.charAt(i+1) : '\0';

								// For "::" and ":*", _i stays on the ':'. Later calls scan the
								// colon as its own token, and the token text is only the name
								// before it.
								if(cNext == ':')
								{
									nRet = AXISNAME;
									break;
								}
								else if(cNext == '*')
								{
									nRet = NCNAME_COLON_MULTIPLY;
									break;
								}
								else if(i != _i)
									break;

								// For "pre:local", _i moves past the colon and the local part, so
								// the token text is the whole qualified name. Example: "ns:f ("
								// gives the '(' kind with _s = "ns:f".
								_i += 1;
								while(_i < _strExpr.length())
								{
									if(strSeparator.indexOf(_strExpr.charAt(_i)) != -1)
										break;
									_i += 1;
								}

								for(i = _i; i < _strExpr.length(); i++)
								{
									if(!Character.isWhitespace(_strExpr.charAt(i)))
									{
										if(_strExpr.charAt(i) == '(')
											nRet = NODETYPE_AXISNAME_FUNCNAME_VARREFERENCE_NCNAME_COLON_NCNAME_LEFTPAR;
										break;
									}
								}
								break;
							}
							else if(_strExpr.charAt(i) == '(') //node type or function name
							{
								// A plain name before '(' is a node type or a function name, as in
								// "count(" or "text(".
								nRet = NODETYPE_AXISNAME_FUNCNAME_VARREFERENCE_NCNAME_COLON_NCNAME_LEFTPAR;
							}
							break;
						}
					}
					// Whatever the look-ahead found, the name ends at this separator.
					break;
				}
			}
			
			String strToken = _strExpr.substring(iStart, _i);
			if(nRet == VARREFERENCE_NODETYPE_AXISNAME_FUNCNAME_NCNAME_COLON_NCNAME)
			{
				// Where an operand is expected, this is a name. After an operand it must be a
				// keyword: in "a and b", "a" leaves OTHER, so "and" becomes AND and an operand is
				// expected again.
				if(_state == NCNAME || _state == NCNAME_OR_FUNC)
					_state = OTHER;
				else
				{
					_state = NCNAME_OR_FUNC;
					if(strToken.equals("and"))
						nRet = AND;
					else if(strToken.equals("or"))
						nRet = OR;
					else if(strToken.equals("div"))
						nRet = DIV;
					else if(strToken.equals("mod"))
						nRet = MOD;
					else
						nRet = LEX_ERROR;
				}
			}
			else if(nRet == NCNAME_COLON_MULTIPLY)
			{
				_state = OTHER;
			}
			else if(nRet == AXISNAME)
			{
				_state = OTHER;
				// Only the thirteen names below are accepted; any other name before "::" gives
				// LEX_ERROR.
				if(strToken.equals("ancestor"))
					nRet = ANCESTOR;
				else if(strToken.equals("ancestor-or-self"))
					nRet = ANCESTOR_OR_SELF;
				else if(strToken.equals("attribute"))
					nRet = ATTRIBUTE;
				else if(strToken.equals("child"))
					nRet = CHILD;
				else if(strToken.equals("descendant"))
					nRet = DESCENDANT;
				else if(strToken.equals("descendant-or-self"))
					nRet = DESCENDANT_OR_SELF;
				else if(strToken.equals("following"))
					nRet = FOLLOWING;
				else if(strToken.equals("following-sibling"))
					nRet = FOLLOWING_SIBLING;
				else if(strToken.equals("namespace"))
					nRet = NAMESPACE;
				else if(strToken.equals("parent"))
					nRet = PARENT;
				else if(strToken.equals("preceding"))
					nRet = PRECEDING;
				else if(strToken.equals("preceding-sibling"))
					nRet = PRECEDING_SIBLING;
				else if(strToken.equals("self"))
					nRet = SELF;
				else
					nRet = LEX_ERROR;
			}
			else if(nRet == NODETYPE_AXISNAME_FUNCNAME_VARREFERENCE_NCNAME_COLON_NCNAME_LEFTPAR)
			{
				_state = OTHER;
				// "id(" and "key(" get their own tokens only in pattern mode. In expressions they
				// stay ordinary function names.
				if(_mode == PATTERN)
				{
					if(strToken.equals("id"))
						nRet = FUNCNAME_ID;
					else if(strToken.equals("key"))
						nRet = FUNCNAME_KEY;
				}

				// These four names become node-type tokens in every mode.
				if(strToken.equals("node"))
					nRet = NODETYPE_NODE;
				else if(strToken.equals("text"))
					nRet = NODETYPE_TEXT;
				else if(strToken.equals("comment"))
					nRet = NODETYPE_COMMENT;
				else if(strToken.equals("processing-instruction"))
					nRet = NODETYPE_PROCESSING_INSTRUCTION;
			}

			// Only these three kinds carry their text in _s. Keyword, axis and node-type tokens
			// are told apart by their code alone.
			if(nRet == VARREFERENCE_NODETYPE_AXISNAME_FUNCNAME_NCNAME_COLON_NCNAME
			|| nRet == NCNAME_COLON_MULTIPLY
			|| nRet == NODETYPE_AXISNAME_FUNCNAME_VARREFERENCE_NCNAME_COLON_NCNAME_LEFTPAR)
				xpathlval._s = strToken;
			return nRet;
		}
	}


	/**
	 * Drops the result of the current mode, so the matching getter returns null after a failed
	 * parse; s is not used.
	 */
	public void xpatherror(String s)
	{
		if(_mode == EXPR)
			_expr = null;
		else if(_mode == PATTERN)
			_union = null;
		else if(_mode == NODETEST)
			_step = null;
	}

	public Expr getResultExpr()
	{
		return _expr;
	}

	public void setResultExpr(Expr expr)
	{
		_expr = expr;
	}

	public Step getResultStep()
	{
		return _step;
	}

	public void setResultStep(Step step)
	{
		_step = step;
	}

	public Union getResultUnion()
	{
		return _union;
	}

	public void setResultUnion(Union union)
	{
		_union = union;
	}

	public VariableBindingProvider getVariableBindingProvider()
	{
		return _variableBindingProvider;
	}

	public NamespaceProvider getNamespaceProvider()
	{
		return _namespaceProvider;
	}

	public FunctionProvider getFunctionProvider()
	{
		return _functionProvider;
	}

	/**
	 * Duplicates are kept as separate entries.
	 */
	void insertBase(Base ppb)
	{
		_vecBase.add(ppb);
	}

	/**
	 * Removes every entry equal to ppb, not only the first. An absent ppb leaves the list
	 * unchanged.
	 */
	void eraseBase(Base ppb)
	{
		int i = _vecBase.indexOf(ppb);
		while(i != -1)
		{
			_vecBase.remove(i);
			i = _vecBase.indexOf(ppb);
		}
	}

	void expire()
	{
		_vecBase.clear();
	}

	private String _strExpr;
	/**
	 * Index of the next unscanned character in _strExpr.
	 */
	private int _i;
	private VariableBindingProvider _variableBindingProvider;
	private NamespaceProvider _namespaceProvider;
	private FunctionProvider _functionProvider;

	/**
	 * NCNAME means a name is expected (after '@', '$' or ':'). NCNAME_OR_FUNC means an operand,
	 * possibly a function call, is expected. OTHER means an operand has just ended, so an operator
	 * may follow.
	 */
	private static short NCNAME = 1;
	private static short NCNAME_OR_FUNC = 2;
	private static short OTHER = 3;

	private short _state;

	private static short EXPR = 1;
	private static short PATTERN = 2;
	private static short NODETEST = 3;

	private short _mode;
	/**
	 * True until the start token has been returned.
	 */
	private boolean _bFirst;

	private Expr _expr;
	private Step _step;
	private Union _union;

	private ValueCache _cache;

	private ArrayList<Base> _vecBase;

	private xpath_parse _parser;

	/**
	 * Runs the parser over the input and returns its result code; read the outcome through the
	 * getResult methods afterward.
	 */
	public int parse()
	{
		return _parser.yyparse();
	}

	/**
	 * Value of the last token: _s for literals and names, _n for INTEGER, _d for NUMBER.
	 */
	public xpath_stype xpathlval;

}
