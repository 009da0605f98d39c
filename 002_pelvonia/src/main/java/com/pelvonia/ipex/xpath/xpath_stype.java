/*
 * Holds one semantic value for the parser: a string, int or double from the scanner, or one tree
 * node. The copy constructor copies every field, so both objects refer to the same nodes.
 */
package com.pelvonia.ipex.xpath;

public class xpath_stype {
	public String _s;
	public int _n;
	public double _d;
	
	public Expr _expr;
	public Union _union;
	public Path _path;
	public Axis _axis;
	public Step _step;
	public Predicate _predicate;
	public PredicateList _predicateList;
	public ArgumentList _argumentList;
	
	public xpath_stype() {
	}
	
	public xpath_stype(xpath_stype val) {
		_s = val._s;
		_n = val._n;
		_d = val._d;
		
		_expr = val._expr;
		_union = val._union;
		_path = val._path;
		_axis = val._axis;
		_step = val._step;
		_predicate = val._predicate;
		_predicateList = val._predicateList;
		_argumentList = val._argumentList;
	}
}
