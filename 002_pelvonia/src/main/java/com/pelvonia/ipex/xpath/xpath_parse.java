/*
 * Turns the scanner's token stream into a tree of Expr, Path, Axis and Step objects by recursive
 * descent. Each rule consumes tokens through next and expect and leaves the first unused token in
 * _tok, which its caller then inspects to decide whether to go on. Any mismatch throws the private
 * SyntaxError, which unwinds straight back to yyparse and is reported there once. The namespace,
 * variable-binding and function providers are read from the scanner at the moment the name,
 * variable and function steps are built.
 */
package com.pelvonia.ipex.xpath;

/*
	XPath 1.0 parser driven by xpath_scan (recursive descent, one token of lookahead).
	The first token from the scanner picks the grammar: an expression, an XSLT match pattern or a
	single node test. The result goes back through the scanner's result setters.

	Every primary expression (literal, number, variable, function call, group) becomes an
	AxisFilter around its Step inside a Path, so predicates and following location steps hang on
	the same structure as location paths. '//' is descendant-or-self::node() followed by a step.
*/
public class xpath_parse {

	//Token codes, as returned by xpath_scan.xpathlex()
	public static final int LEX_ERROR = 256;
	/**
	 * Codes below 256 are single-character tokens passed as their char value, and 0 marks the end
	 * of input. The three SCAN_ codes are mode markers that come before the real input and choose
	 * the grammar.
	 */
	public static final int SCAN_EXPR = 257;
	public static final int SCAN_PATTERN = 258;
	public static final int SCAN_NODETEST = 259;
	public static final int NODETYPE_AXISNAME_FUNCNAME_VARREFERENCE_COLON_COLON = 260;
	public static final int AXISNAME = 261;
	/**
	 * AXISNAME and ANCESTOR share 261. The thirteen axis codes ANCESTOR to SELF form one
	 * contiguous range that isStepStart, parseStep and createAxis test with >= and <=, so
	 * inserting a code inside it would change axis recognition.
	 */
	public static final int ANCESTOR = 261;
	public static final int ANCESTOR_OR_SELF = 262;
	public static final int ATTRIBUTE = 263;
	public static final int CHILD = 264;
	public static final int DESCENDANT = 265;
	public static final int DESCENDANT_OR_SELF = 266;
	public static final int FOLLOWING = 267;
	public static final int FOLLOWING_SIBLING = 268;
	public static final int NAMESPACE = 269;
	public static final int PARENT = 270;
	public static final int PRECEDING = 271;
	public static final int PRECEDING_SIBLING = 272;
	public static final int SELF = 273;
	public static final int DOT_DOT = 274;
	public static final int OR = 275;
	public static final int AND = 276;
	public static final int EQ = 277;
	public static final int NE = 278;
	public static final int LT = 279;
	public static final int GT = 280;
	public static final int NOT_GT = 281;
	public static final int NOT_LT = 282;
	public static final int DIV = 283;
	public static final int MOD = 284;
	public static final int MULTIPLY = 285;
	public static final int LITERAL = 286;
	public static final int NUMBER = 287;
	public static final int INTEGER = 288;
	public static final int NODETYPE_AXISNAME_FUNCNAME_VARREFERENCE_NCNAME_COLON_NCNAME_LEFTPAR = 289;
	public static final int VARREFERENCE_NODETYPE_AXISNAME_FUNCNAME_NCNAME_COLON_NCNAME = 290;
	public static final int NCNAME_COLON_MULTIPLY = 291;
	/**
	 * NODETYPE_COMMENT to NODETYPE_NODE are also tested as a range.
	 */
	public static final int NODETYPE_COMMENT = 292;
	public static final int NODETYPE_TEXT = 293;
	public static final int NODETYPE_PROCESSING_INSTRUCTION = 294;
	public static final int NODETYPE_NODE = 295;
	public static final int FUNCNAME_ID = 296;
	public static final int FUNCNAME_KEY = 297;

	/**
	 * The scanner this parser reads from; set by the scanner right after construction.
	 */
	public xpath_scan scan;

	//Current token and its value (copied, since the scanner reuses its value slot)
	private int _tok;
	/**
	 * A rule must read _val before calling next or expect, because both replace _tok and _val.
	 */
	private xpath_stype _val;

	/**
	 * It is unchecked, so a rule at any depth can abandon the parse without declaring it. Only
	 * yyparse catches it.
	 */
	private static class SyntaxError extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	public xpath_parse() {
	}

	/**
	 * Parses the whole input. Returns 0 on success and 1 on a syntax error, after which the
	 * scanner's result for the current mode is null. XPathException from building the tree (an
	 * unknown prefix, variable or function) is passed on to the caller.
	 */
	public int yyparse() {
		try {
			// The first token is the mode marker. The second call loads the first real token, so
			// every rule starts with _tok already filled.
			next();
			int mode = _tok;
			next();
			if(mode == SCAN_EXPR) {
				Expr expr = parseExpr();
				// Trailing tokens are rejected: for "a b" the path a parses, but _tok then holds
				// the name b, not 0.
				expectEnd();
				scan.setResultExpr(expr);
			}
			else if(mode == SCAN_PATTERN) {
				Union union = parsePattern();
				expectEnd();
				scan.setResultUnion(union);
			}
			else if(mode == SCAN_NODETEST) {
				Step step = parseNodeTest();
				expectEnd();
				scan.setResultStep(step);
			}
			else
				throw new SyntaxError();
			return 0;
		}
		catch(SyntaxError e) {
			scan.xpatherror("syntax error");
			return 1;
		}
	}

	//////////////////////////////////////////////////////////// 
	// tokens

	private void next() {
		_tok = scan.xpathlex();
		_val = new xpath_stype(scan.xpathlval);
		// Turning LEX_ERROR into SyntaxError here spares every rule from checking for it.
		if(_tok == LEX_ERROR)
			throw new SyntaxError();
	}

	/**
	 * Succeeds only on an exact token code and then always advances.
	 */
	private void expect(int tok) {
		if(_tok != tok)
			throw new SyntaxError();
		next();
	}

	private void expectEnd() {
		// Does not advance, since end of input is the last token.
		if(_tok != 0)
			throw new SyntaxError();
	}

	private String expectLiteral() {
		if(_tok != LITERAL)
			throw new SyntaxError();
		String s = _val._s;
		next();
		return s;
	}

	//////////////////////////////////////////////////////////// 
	// expressions

	// Expr ::= OrExpr
	private Expr parseExpr() {
		// Each binary level loops instead of recursing on its right operand, which makes the tree
		// left-associative: "a or b or c" becomes Or(Or(a, b), c).
		Expr expr = parseAnd();
		while(_tok == OR) {
			next();
			expr = new Or(expr, parseAnd());
		}
		return expr;
	}

	private Expr parseAnd() {
		Expr expr = parseEquality();
		while(_tok == AND) {
			next();
			expr = new And(expr, parseEquality());
		}
		return expr;
	}

	private Expr parseEquality() {
		Expr expr = parseRelational();
		while(_tok == EQ || _tok == NE) {
			boolean bNot = _tok == NE;
			next();
			expr = new Equal(expr, parseRelational(), bNot);
		}
		return expr;
	}

	private Expr parseRelational() {
		Expr expr = parseAdditive();
		while(_tok == LT || _tok == GT || _tok == NOT_GT || _tok == NOT_LT) {
			// NOT_GT is "<=", NOT_LT is ">="
			boolean bLess = _tok == LT || _tok == NOT_GT;
			boolean bIncludeEqual = _tok == NOT_GT || _tok == NOT_LT;
			next();
			// Example: for "a >= b" the token is NOT_LT, so bLess is false and bIncludeEqual is
			// true, giving Compare(false, a, b, true).
			expr = new Compare(bLess, expr, parseAdditive(), bIncludeEqual);
		}
		return expr;
	}

	private Expr parseAdditive() {
		Expr expr = parseMultiplicative();
		while(_tok == '+' || _tok == '-') {
			boolean bAdd = _tok == '+';
			next();
			Expr rhs = parseMultiplicative();
			// Example: "5 - 2 - 1" builds Minus(Minus(5, 2), 1), which is 2, not 4.
			expr = bAdd ? new Add(expr, rhs) : new Minus(expr, rhs);
		}
		return expr;
	}

	private Expr parseMultiplicative() {
		Expr expr = parseUnary();
		while(_tok == MULTIPLY || _tok == DIV || _tok == MOD) {
			int op = _tok;
			next();
			Expr rhs = parseUnary();
			// The operator comes as MULTIPLY, while a name-test star comes as '*' (see
			// parseNodeTest), so the two are never confused here.
			if(op == MULTIPLY)
				expr = new Mul(expr, rhs);
			else if(op == DIV)
				expr = new Div(expr, rhs);
			else
				expr = new Mod(expr, rhs);
		}
		return expr;
	}

	private Expr parseUnary() {
		if(_tok == '-') {
			next();
			// Unary minus recurses and sits above union: "--1" is Negate(Negate(1)), and "-a|b"
			// negates the whole union.
			return new Negate(parseUnary());
		}
		return parseUnion();
	}

	// UnionExpr ::= PathExpr ('|' PathExpr)*; a single path is returned as the path itself
	private Expr parseUnion() {
		Path path = parsePath();
		// A single path is returned without a Union wrapper.
		if(_tok != '|')
			return path;
		Union union = new Union(path);
		while(_tok == '|') {
			next();
			union.add(parsePath());
		}
		return union;
	}

	// PathExpr ::= LocationPath | FilterExpr (('/' | '//') RelativeLocationPath)?
	private Path parsePath() {
		if(_tok == '/') {
			next();
			// A lone '/' is a complete path to the document. Steps are parsed only if one can
			// start, so in "/ | x" the '|' is left for parseUnion.
			Path path = new Path(new AxisDocument());
			if(_tok == '/') {
				next();
				// Example: "//a" yields the document axis, descendant-or-self, then child a.
				path.addBack(new AxisDescendant(true));
				parseRelativePath(path);
			}
			else if(isStepStart())
				parseRelativePath(path);
			return path;
		}
		else if(isPrimaryStart()) {
			// Predicates on a primary attach to its AxisFilter before any '/', so "$v[1]/a"
			// filters the variable first and then steps to children a.
			Axis axis = new AxisFilter(parsePrimary());
			while(_tok == '[')
				axis.addPredicate(parsePredicate());
			Path path = new Path(axis);
			if(_tok == '/') {
				next();
				if(_tok == '/') {
					next();
					path.addBack(new AxisDescendant(true));
				}
				// After '/' or '//' a step is required; "$v/" fails inside parseStep on the end
				// token.
				parseRelativePath(path);
			}
			return path;
		}
		else if(isStepStart()) {
			// A relative path starts with its first step directly, with no document axis in front.
			Path path = new Path(parseStep());
			continueRelativePath(path);
			return path;
		}
		// Any other token, such as ')' or end of input, cannot begin a path.
		throw new SyntaxError();
	}

	// RelativeLocationPath ::= Step (('/' | '//') Step)*, appended to path
	private void parseRelativePath(Path path) {
		path.addBack(parseStep());
		continueRelativePath(path);
	}

	private void continueRelativePath(Path path) {
		while(_tok == '/') {
			next();
			if(_tok == '/') {
				next();
				path.addBack(new AxisDescendant(true));
			}
			path.addBack(parseStep());
		}
	}

	private boolean isStepStart() {
		// The tokens accepted here and in isPrimaryStart do not overlap, so the order of the
		// checks in parsePath does not change the result.
		return (_tok >= ANCESTOR && _tok <= SELF)
			|| _tok == '@' || _tok == '.' || _tok == DOT_DOT || _tok == '*'
			|| _tok == NCNAME_COLON_MULTIPLY
			|| _tok == VARREFERENCE_NODETYPE_AXISNAME_FUNCNAME_NCNAME_COLON_NCNAME
			|| (_tok >= NODETYPE_COMMENT && _tok <= NODETYPE_NODE);
	}

	private boolean isPrimaryStart() {
		return _tok == '$' || _tok == '(' || _tok == LITERAL || _tok == NUMBER || _tok == INTEGER
			|| _tok == NODETYPE_AXISNAME_FUNCNAME_VARREFERENCE_NCNAME_COLON_NCNAME_LEFTPAR
			|| _tok == FUNCNAME_ID || _tok == FUNCNAME_KEY;
	}

	// Step ::= AxisSpecifier NodeTest Predicate* | '.' | '..'
	private Axis parseStep() {
		// '.' and '..' return at once, because XPath 1.0 allows no predicates on these abbreviated
		// steps; for "..[1]" the '[' reaches a caller and fails there.
		if(_tok == '.') {
			next();
			return new AxisSelf();
		}
		if(_tok == DOT_DOT) {
			next();
			return new AxisParent();
		}

		Axis axis;
		if(_tok == '@') {
			next();
			axis = new AxisAttribute();
		}
		else if(_tok >= ANCESTOR && _tok <= SELF) {
			axis = createAxis(_tok);
			next();
			// A spelled-out axis must be followed by the '::' token; "child a" fails here.
			expect(NODETYPE_AXISNAME_FUNCNAME_VARREFERENCE_COLON_COLON);
		}
		else
			axis = new AxisChild();

		// The node test is set before the predicates, and the predicates are added in source
		// order.
		axis.setTest(parseNodeTest());
		while(_tok == '[')
			axis.addPredicate(parsePredicate());
		return axis;
	}

	private Axis createAxis(int tok) {
		// following/preceding and the two sibling axes share a class, with true meaning the
		// forward direction. For ancestor and descendant the flag means "or self". Only the codes
		// ANCESTOR to SELF are mapped.
		switch(tok) {
			case ANCESTOR: return new AxisAncestor(false);
			case ANCESTOR_OR_SELF: return new AxisAncestor(true);
			case ATTRIBUTE: return new AxisAttribute();
			case CHILD: return new AxisChild();
			case DESCENDANT: return new AxisDescendant(false);
			case DESCENDANT_OR_SELF: return new AxisDescendant(true);
			case FOLLOWING: return new AxisFollowing(true);
			case FOLLOWING_SIBLING: return new AxisSibling(true);
			case NAMESPACE: return new AxisNamespace();
			case PARENT: return new AxisParent();
			case PRECEDING: return new AxisFollowing(false);
			case PRECEDING_SIBLING: return new AxisSibling(false);
			case SELF: return new AxisSelf();
			default: throw new SyntaxError();
		}
	}

	// NodeTest ::= NameTest | NodeType '(' ')' | 'processing-instruction' '(' Literal ')'
	private Step parseNodeTest() {
		NamespaceProvider npp = scan.getNamespaceProvider();
		if(_tok == '*') {
			next();
			return new StepName(npp, "*");
		}
		else if(_tok == NCNAME_COLON_MULTIPLY) {
			// The prefix text comes with NCNAME_COLON_MULTIPLY, and the ':' and '*' after it are
			// separate tokens, so "svg:*" is read as three tokens.
			String strPrefix = _val._s;
			next();
			expect(':');
			expect('*');
			return new StepName(npp, strPrefix, "*");
		}
		else if(_tok == VARREFERENCE_NODETYPE_AXISNAME_FUNCNAME_NCNAME_COLON_NCNAME) {
			// A full name, prefixed or not, comes as one token whose text is in _val._s.
			String strQName = _val._s;
			next();
			return new StepName(npp, strQName);
		}
		else if(_tok == NODETYPE_PROCESSING_INSTRUCTION) {
			next();
			expect('(');
			// An empty argument list and a single literal choose the two constructors; any other
			// argument fails.
			if(_tok == ')') {
				next();
				return new StepProcessingInstruction();
			}
			String strTarget = expectLiteral();
			expect(')');
			return new StepProcessingInstruction(strTarget);
		}
		else if(_tok == NODETYPE_NODE || _tok == NODETYPE_TEXT || _tok == NODETYPE_COMMENT) {
			// The code is saved because next replaces _tok before the step type is chosen.
			int tok = _tok;
			next();
			expect('(');
			expect(')');
			if(tok == NODETYPE_NODE)
				return new StepNode();
			else if(tok == NODETYPE_TEXT)
				return new StepText();
			else
				return new StepComment();
		}
		throw new SyntaxError();
	}

	// Predicate ::= '[' Expr ']'
	private Predicate parsePredicate() {
		expect('[');
		// A predicate holds a full expression, so "a[b[1]]" recurses back through parseExpr.
		Expr expr = parseExpr();
		expect(']');
		return new Predicate(expr);
	}

	// PrimaryExpr ::= VariableReference | '(' Expr ')' | Literal | Number | FunctionCall
	private Step parsePrimary() {
		if(_tok == '$') {
			next();
			// '$' and the name are separate tokens, and the name must be the plain-name token.
			if(_tok != VARREFERENCE_NODETYPE_AXISNAME_FUNCNAME_NCNAME_COLON_NCNAME)
				throw new SyntaxError();
			String strName = _val._s;
			next();
			return new StepVariableReference(scan.getNamespaceProvider(), scan.getVariableBindingProvider(), strName);
		}
		else if(_tok == '(') {
			next();
			Expr expr = parseExpr();
			expect(')');
			return new StepGroup(expr);
		}
		else if(_tok == LITERAL) {
			return new StepLiteral(expectLiteral());
		}
		else if(_tok == NUMBER) {
			// NUMBER carries a double in _d and INTEGER an int in _n. Both become StepNumber.
			double d = _val._d;
			next();
			return new StepNumber(d);
		}
		else if(_tok == INTEGER) {
			int n = _val._n;
			next();
			return new StepNumber(n);
		}
		else if(_tok == NODETYPE_AXISNAME_FUNCNAME_VARREFERENCE_NCNAME_COLON_NCNAME_LEFTPAR
			|| _tok == FUNCNAME_ID || _tok == FUNCNAME_KEY) {
			// In a pattern the scanner codes id and key apart (their text is not passed on); inside
			// predicates they are ordinary function calls.
			String strName = _tok == FUNCNAME_ID ? "id" : _tok == FUNCNAME_KEY ? "key" : _val._s;
			next();
			expect('(');
			ArgumentList argumentList = null;
			if(_tok != ')') {
				// Arguments are full expressions separated by ',' tokens: "f(a, b or c)" has two
				// arguments.
				argumentList = new ArgumentList(parseExpr());
				while(_tok == ',') {
					next();
					argumentList.add(parseExpr());
				}
			}
			expect(')');
			// For "f()" argumentList stays null, which selects the constructor without arguments.
			if(argumentList == null)
				return new StepFunction(scan.getNamespaceProvider(), scan.getFunctionProvider(), strName);
			return new StepFunction(scan.getNamespaceProvider(), scan.getFunctionProvider(), strName, argumentList);
		}
		throw new SyntaxError();
	}

	//////////////////////////////////////////////////////////// 
	// XSLT patterns

	// Pattern ::= LocationPathPattern ('|' LocationPathPattern)*
	private Union parsePattern() {
		// Unlike parseUnion, this builds a Union even for one pattern, because setResultUnion
		// takes a Union.
		Union union = new Union(parsePathPattern());
		while(_tok == '|') {
			next();
			union.add(parsePathPattern());
		}
		return union;
	}

	// LocationPathPattern ::= '/' RelativePathPattern? | IdKeyPattern (('/' | '//') RelativePathPattern)?
	//                       | '//'? RelativePathPattern
	private Path parsePathPattern() {
		Path path;
		if(_tok == '/') {
			next();
			path = new Path(new AxisDocument());
			// '//' must be followed by a step pattern, while a '/' with no step pattern after it
			// is a complete pattern.
			if(_tok == '/') {
				next();
				path.addBack(new AxisDescendant(true));
			}
			else if(!isStepPatternStart())
				return path;
			path.addBack(parseStepPattern());
		}
		else if(_tok == FUNCNAME_ID || _tok == FUNCNAME_KEY) {
			// id and key patterns take literals only and are wrapped in AxisFilter like other
			// primaries; "id('a')/b" then adds child b.
			path = new Path(new AxisFilter(parseIdKeyPattern()));
			if(_tok != '/')
				return path;
			next();
			if(_tok == '/') {
				next();
				path.addBack(new AxisDescendant(true));
			}
			path.addBack(parseStepPattern());
		}
		else
			path = new Path(parseStepPattern());

		// The remaining steps are joined by '/' or '//'. A pattern that begins with a plain step
		// has no document axis in front.
		while(_tok == '/') {
			next();
			if(_tok == '/') {
				next();
				path.addBack(new AxisDescendant(true));
			}
			path.addBack(parseStepPattern());
		}
		return path;
	}

	// IdKeyPattern ::= 'id' '(' Literal ')' | 'key' '(' Literal ',' Literal ')'
	private Step parseIdKeyPattern() {
		// key needs two literals, as in "key('k', 'v')". A variable or any other expression fails
		// in expectLiteral.
		boolean bId = _tok == FUNCNAME_ID;
		next();
		expect('(');
		String str = expectLiteral();
		if(bId) {
			expect(')');
			return new StepId(str);
		}
		expect(',');
		String strValue = expectLiteral();
		expect(')');
		return new StepKey(scan.getNamespaceProvider(), str, strValue);
	}

	private boolean isStepPatternStart() {
		// Unlike isStepStart, this admits only the child and attribute axis names and excludes '.'
		// and '..'.
		return _tok == '@' || _tok == CHILD || _tok == ATTRIBUTE || _tok == '*'
			|| _tok == NCNAME_COLON_MULTIPLY
			|| _tok == VARREFERENCE_NODETYPE_AXISNAME_FUNCNAME_NCNAME_COLON_NCNAME
			|| (_tok >= NODETYPE_COMMENT && _tok <= NODETYPE_NODE);
	}

	// StepPattern ::= ChildOrAttributeAxisSpecifier NodeTest Predicate*
	private Axis parseStepPattern() {
		Axis axis;
		if(_tok == '@') {
			next();
			axis = new AxisAttribute();
		}
		else if(_tok == CHILD || _tok == ATTRIBUTE) {
			axis = _tok == CHILD ? new AxisChild() : new AxisAttribute();
			next();
			// As in parseStep, a spelled-out axis needs the '::' token after it.
			expect(NODETYPE_AXISNAME_FUNCNAME_VARREFERENCE_COLON_COLON);
		}
		else if(isStepPatternStart())
			axis = new AxisChild();
		else
			throw new SyntaxError();

		// The node test and predicates are parsed exactly as in parseStep, so predicates may
		// contain full expressions.
		axis.setTest(parseNodeTest());
		while(_tok == '[')
			axis.addPredicate(parsePredicate());
		return axis;
	}
}
