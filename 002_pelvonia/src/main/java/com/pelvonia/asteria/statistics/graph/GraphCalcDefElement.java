/*
 * Turns a comma separated postfix expression into a new series of values, one per time step. The
 * constructor parses the expression once into an array of operation objects: operators, references
 * to other value elements looked up through the render, and numeric constants. run then works out
 * a time range and step from the referenced elements, or from the render when there are none. For
 * each timestamp it runs every operation against one shared double stack and keeps the popped top
 * as that sample. The operations are inner classes that read the shared fields for the current
 * time, the step and the samples computed so far, and the finished series is stored as FetchData.
 */
package com.pelvonia.asteria.statistics.graph;

import com.pelvonia.asteria.statistics.FetchData;

import java.text.ParseException;
import java.util.StringTokenizer;

/**
 * <p>Evaluates a comma separated RPN (CDEF style) expression over the
 * value elements of a graph.</p>
 */
public class GraphCalcDefElement extends GraphValueElement {

	/**
	 * Parsed operations in expression order; starts with 20 slots and doubles as needed, so unused
	 * trailing slots are null.
	 */
	private OP[] _ops;
	/**
	 * Evaluation stack shared by all operations; it is created on the first run and kept for later
	 * runs.
	 */
	private double[] _stack;
	private int _stackpos;
	private GraphRender _render;

	/**
	 * The time window and step of the output series, set at the start of run.
	 */
	private long _start;
	private long _end;
	private long _step;
	/**
	 * Timestamp being evaluated; the time based operations read it.
	 */
	private long _now;
	/**
	 * Output samples of the current run; PREV reads the last one written, and the array is
	 * released once it is copied into FetchData.
	 */
	private double[] _data;
	private int _datapos;

	GraphCalcDefElement(GraphRender render, String expr)
			throws ParseException {
		_render = render;
		_ops = new OP[20];
		int oppos = 0;
		StringTokenizer tokenizer = new StringTokenizer(expr, ",");
		// One based index of the current token, passed to ParseException so a failure names the
		// token position, not a character offset.
		int offset = 1;
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken().trim();
			OP op = null;
			// Exact keywords are tested before the name lookup at the end, so a value element
			// named like a keyword (say "SIN") cannot be referenced.
			if (token.equalsIgnoreCase("+")) {
				op = new OP_ADD();
			} else if (token.equalsIgnoreCase("-")) {
				op = new OP_SUB();
			} else if (token.equalsIgnoreCase("*")) {
				op = new OP_MUL();
			} else if (token.equalsIgnoreCase("/")) {
				op = new OP_DIV();
			} else if (token.equalsIgnoreCase("%")) {
				op = new OP_MOD();
			} else if (token.equalsIgnoreCase("SIN")) {
				op = new OP_SIN();
			} else if (token.equalsIgnoreCase("COS")) {
				op = new OP_COS();
			} else if (token.equalsIgnoreCase("TAN")) {
				op = new OP_TAN();
			} else if (token.equalsIgnoreCase("ASIN")) {
				op = new OP_ASIN();
			} else if (token.equalsIgnoreCase("ACOS")) {
				op = new OP_ACOS();
			} else if (token.equalsIgnoreCase("ATAN")) {
				op = new OP_ATAN();
			} else if (token.equalsIgnoreCase("ATAN2")) {
				op = new OP_ATAN2();
			} else if (token.equalsIgnoreCase("LOG")) {
				op = new OP_LOG();
			} else if (token.equalsIgnoreCase("LOG10")) {
				op = new OP_LOG10();
			} else if (token.equalsIgnoreCase("FLOOR")) {
				op = new OP_FLOOR();
			} else if (token.equalsIgnoreCase("CEIL")) {
				op = new OP_CEIL();
			} else if (token.equalsIgnoreCase("EXP")) {
				op = new OP_EXP();
			} else if (token.equalsIgnoreCase("DUP")) {
				op = new OP_DUP();
			} else if (token.equalsIgnoreCase("EXC")) {
				op = new OP_EXC();
			} else if (token.equalsIgnoreCase("POP")) {
				op = new OP_POP();
			} else if (token.equalsIgnoreCase("LT")) {
				op = new OP_LT();
			} else if (token.equalsIgnoreCase("LE")) {
				op = new OP_LE();
			} else if (token.equalsIgnoreCase("GT")) {
				op = new OP_GT();
			} else if (token.equalsIgnoreCase("GE")) {
				op = new OP_GE();
			} else if (token.equalsIgnoreCase("EQ")) {
				op = new OP_EQ();
			} else if (token.equalsIgnoreCase("IF")) {
				op = new OP_IF();
			} else if (token.equalsIgnoreCase("MIN")) {
				op = new OP_MIN();
			} else if (token.equalsIgnoreCase("MAX")) {
				op = new OP_MAX();
			} else if (token.equalsIgnoreCase("LIMIT")) {
				op = new OP_LIMIT();
			} else if (token.equalsIgnoreCase("UNKN")) {
				op = new OP_UNKN();
			} else if (token.equalsIgnoreCase("UN")) {
				op = new OP_UN();
			} else if (token.equalsIgnoreCase("INF")) {
				op = new OP_INF();
			} else if (token.equalsIgnoreCase("NEGINF")) {
				op = new OP_NEGINF();
			} else if (token.equalsIgnoreCase("PREV")) {
				// Bare PREV must be matched before this PREV(name) form; the length of at least 7
				// requires "PREV(", one character of name and ")".
				op = new OP_PREV();
			} else if (token.length() >= 7
					&& Character.toUpperCase(token.charAt(0)) == 'P'
					&& Character.toUpperCase(token.charAt(1)) == 'R'
					&& Character.toUpperCase(token.charAt(2)) == 'E'
					&& Character.toUpperCase(token.charAt(3)) == 'V'
					&& token.charAt(4) == '('
					&& token.charAt(token.length() - 1) == ')') { //for PREV(variable)
				String s = token.substring(5, token.length() - 1).trim();
				GraphValueElement velement = render.findValueElement(s);
				// An unknown name leaves op null, which becomes a ParseException below.
				if (velement != null) {
					op = new OP_PREVOTHER(velement);
				}
			} else if (token.equalsIgnoreCase("NOW")) {
				op = new OP_NOW();
			} else if (token.equalsIgnoreCase("TIME")) {
				op = new OP_TIME();
			} else if (token.equalsIgnoreCase("LTIME")) {
				op = new OP_LTIME();
			} else if (token.equalsIgnoreCase("STEP")) {
				op = new OP_STEP();
			} else if (token.length() >= 7
					&& Character.toUpperCase(token.charAt(0)) == 'S'
					&& Character.toUpperCase(token.charAt(1)) == 'T'
					&& Character.toUpperCase(token.charAt(2)) == 'E'
					&& Character.toUpperCase(token.charAt(3)) == 'P'
					&& token.charAt(4) == '('
					&& token.charAt(token.length() - 1) == ')') { //for STEP(variable)
				String s = token.substring(5, token.length() - 1).trim();
				GraphValueElement velement = render.findValueElement(s);
				if (velement != null) {
					op = new OP_STEPOTHER(velement);
				}
			} else if (token.equalsIgnoreCase("ABS")) {
				op = new OP_ABS();
			} else if (token.equalsIgnoreCase("POW")) {
				op = new OP_POW();
			} else if (token.equalsIgnoreCase("RANDOM")) {
				op = new OP_RANDOM();
			} else if (token.equalsIgnoreCase("RINT")) {
				op = new OP_RINT();
			} else if (token.equalsIgnoreCase("ROUND")) {
				op = new OP_ROUND();
			} else if (token.equalsIgnoreCase("SQRT")) {
				op = new OP_SQRT();
			} else if (token.equalsIgnoreCase("DEG")) {
				op = new OP_DEG();
			} else if (token.equalsIgnoreCase("RAD")) {
				op = new OP_RAD();
			} else if (token.equalsIgnoreCase("VMAX")) {
				op = new OP_VMAX();
			} else if (token.equalsIgnoreCase("VMIN")) {
				op = new OP_VMIN();
			} else {
				// Value element names are tried before numbers, so an element whose name parses as
				// a number hides that constant.
				GraphValueElement velement = render.findValueElement(token);
				if (velement != null) {
					op = new OP_VARIABLE(velement);
				} else {
					try {
						double v = Double.parseDouble(token);
						op = new OP_NUMBER(v);
					} catch (NumberFormatException e) {
					}
				}
			}
			if (op == null) {
				throw new ParseException(token, offset);
			}
			// Grow by doubling once all slots are used: 20, 40, 80 and so on.
			if (oppos >= _ops.length) {
				OP[] newops = new OP[_ops.length * 2];
				System.arraycopy(_ops, 0, newops, 0, _ops.length);
				_ops = newops;
			}
			_ops[oppos++] = op;
			offset++;
		}
	}

	void run() throws OPException {
		// _end of 0 marks "not yet set", so the first referenced element always supplies it.
		_start = 0;
		_end = 0;
		int vnum = 0;
		{
			// The window is the overlap of all referenced elements: the latest start and the
			// earliest end.
			for (int i = 0; i < _ops.length; i++) {
				if (_ops[i] instanceof OP_VALUEELEMENT) {
					vnum++;
					FetchData fetchdata = ((OP_VALUEELEMENT) _ops[i])
							.getValueElement().getFetchData();
					if (_start < fetchdata.getStart()) {
						_start = fetchdata.getStart();
					}
					if (_end == 0 || _end > fetchdata.getEnd()) {
						_end = fetchdata.getEnd();
					}
				}
			}
		}
		// With no referenced element, as in "1,2,+", the whole window and the step come from the
		// render.
		if (vnum == 0) {
			_start = _render.getStart();
			_end = _render.getEnd();
			_step = _render.getStep();
		} else {
			long[] la = new long[vnum];
			int lpos = 0;
			for (int i = 0; i < _ops.length; i++) {
				if (_ops[i] instanceof OP_VALUEELEMENT) {
					la[lpos++] = ((OP_VALUEELEMENT) _ops[i]).getValueElement()
							.getFetchData().getStep();
				}
			}
			// The step is the largest one that every element step divides; steps of 300 and 60
			// give 60.
			_step = gcd(la);
		}
		// One sample per step, both ends included: start 0, end 600 and step 300 give 3 samples,
		// at 0, 300 and 600.
		_data = new double[(int) ((_end - _start) / _step) + 1];
		_datapos = 0;
		if (_stack == null) {
			_stack = new double[10];
		}
		_stackpos = 0;
		for (_now = _start; _now <= _end; _now += _step) {
			// Stops at the first empty slot, after the last parsed operation.
			for (int i = 0; i < _ops.length && _ops[i] != null; i++) {
				_ops[i].op();
			}
			// The value left on top of the stack after one full pass is the sample for this
			// timestamp.
			_data[_datapos++] = pop();
		}
		_fetchdata = new FetchData(_start, _end, _step);
		_fetchdata.setValues(_data);
		_data = null;
	}

	// Greatest common divisor of all steps; overwrites the given array.
	private static long gcd(long[] la) {
		int i;
		for (i = 0; i < la.length - 1; i++) {
			long rest;
			do {
				rest = la[i] % la[i + 1];
				la[i] = la[i + 1];
				la[i + 1] = rest;
			} while (rest != 0);
			// The loop ends with the divisor moved into la[i] and a zero remainder in la[i + 1],
			// so the result is copied forward for the next pair.
			la[i + 1] = la[i];
		}
		return la[i];
	}

	private void push(double v) {
		// Doubling growth, so expressions of any depth fit.
		if (_stackpos >= _stack.length) {
			double[] newstack = new double[_stack.length * 2];
			System.arraycopy(_stack, 0, newstack, 0, _stack.length);
			_stack = newstack;
		}
		_stack[_stackpos++] = v;
	}

	private double pop() throws OPException {
		// An expression that consumes more values than it supplies, such as a lone "+", fails here
		// and stops the run.
		if (_stackpos == 0) {
			throw new OPException("Stack underflow");
		}
		return _stack[--_stackpos];
	}

	private abstract class OP {
		public abstract void op() throws OPException;
	}

	/**
	 * Base for operations tied to another value element; run scans for these to find the window
	 * and the steps.
	 */
	private abstract class OP_VALUEELEMENT extends OP {
		protected GraphValueElement _velement;

		public OP_VALUEELEMENT(GraphValueElement velement) {
			_velement = velement;
		}

		public GraphValueElement getValueElement() {
			return _velement;
		}
	}

	private class OP_VARIABLE extends OP_VALUEELEMENT {
		public OP_VARIABLE(GraphValueElement velement) {
			super(velement);
		}

		@Override
		public void op() throws OPException {
			// Converts the timestamp to the element's own sample index: with its start at 0 and
			// its step at 300, time 600 reads index 2, while an element with step 60 reads index
			// 10.
			push(_velement.getValue((int) ((_now - _velement.getStart()) / _velement
					.getStep())));
		}
	}

	private class OP_ADD extends OP {
		public void op() throws OPException {
			push(pop() + pop());
		}
	}

	private class OP_SUB extends OP {
		public void op() throws OPException {
			// The top of the stack is the right operand, so "a,b,-" gives a minus b; DIV, MOD,
			// ATAN2 and POW use the same order.
			double v = pop();
			push(pop() - v);
		}
	}

	private class OP_MUL extends OP {
		public void op() throws OPException {
			push(pop() * pop());
		}
	}

	private class OP_DIV extends OP {
		public void op() throws OPException {
			double v = pop();
			push(pop() / v);
		}
	}

	private class OP_MOD extends OP {
		public void op() throws OPException {
			double v = pop();
			push(pop() % v);
		}
	}

	private class OP_SIN extends OP {
		public void op() throws OPException {
			push(Math.sin(pop()));
		}
	}

	private class OP_COS extends OP {
		public void op() throws OPException {
			push(Math.cos(pop()));
		}
	}

	private class OP_TAN extends OP {
		public void op() throws OPException {
			push(Math.tan(pop()));
		}
	}

	private class OP_ASIN extends OP {
		public void op() throws OPException {
			push(Math.asin(pop()));
		}
	}

	private class OP_ACOS extends OP {
		public void op() throws OPException {
			push(Math.acos(pop()));
		}
	}

	private class OP_ATAN extends OP {
		public void op() throws OPException {
			push(Math.atan(pop()));
		}
	}

	private class OP_ATAN2 extends OP {
		public void op() throws OPException {
			double v = pop();
			push(Math.atan2(pop(), v));
		}
	}

	private class OP_LOG extends OP {
		public void op() throws OPException {
			push(Math.log(pop()));
		}
	}

	private class OP_LOG10 extends OP {
		public void op() throws OPException {
			push(GraphRender.log10(pop()));
		}
	}

	private class OP_FLOOR extends OP {
		public void op() throws OPException {
			push(Math.floor(pop()));
		}
	}

	private class OP_CEIL extends OP {
		public void op() throws OPException {
			push(Math.ceil(pop()));
		}
	}

	private class OP_EXP extends OP {
		public void op() throws OPException {
			push(Math.exp(pop()));
		}
	}

	private class OP_DUP extends OP {
		public void op() throws OPException {
			double v = pop();
			push(v);
			push(v);
		}
	}

	/**
	 * Swaps the two top values.
	 */
	private class OP_EXC extends OP {
		public void op() throws OPException {
			double v1 = pop();
			double v2 = pop();
			push(v1);
			push(v2);
		}
	}

	private class OP_POP extends OP {
		public void op() throws OPException {
			pop();
		}
	}

	private class OP_LT extends OP {
		public void op() throws OPException {
			double v1 = pop();
			double v2 = pop();
			// Any NaN operand makes the comparison 0 (false); otherwise 1 or 0. The second from
			// top is the left side, so "a,b,LT" tests a < b; LE, GT, GE and EQ follow the same
			// pattern.
			if (Double.isNaN(v1) || Double.isNaN(v2)) {
				push(0);
			} else {
				push((v2 < v1) ? 1 : 0);
			}
		}
	}

	private class OP_LE extends OP {
		public void op() throws OPException {
			double v1 = pop();
			double v2 = pop();
			if (Double.isNaN(v1) || Double.isNaN(v2)) {
				push(0);
			} else {
				push((v2 <= v1) ? 1 : 0);
			}
		}
	}

	private class OP_GT extends OP {
		public void op() throws OPException {
			double v1 = pop();
			double v2 = pop();
			if (Double.isNaN(v1) || Double.isNaN(v2)) {
				push(0);
			} else {
				push((v2 > v1) ? 1 : 0);
			}
		}
	}

	private class OP_GE extends OP {
		public void op() throws OPException {
			double v1 = pop();
			double v2 = pop();
			if (Double.isNaN(v1) || Double.isNaN(v2)) {
				push(0);
			} else {
				push((v2 >= v1) ? 1 : 0);
			}
		}
	}

	private class OP_EQ extends OP {
		public void op() throws OPException {
			double v1 = pop();
			double v2 = pop();
			if (Double.isNaN(v1) || Double.isNaN(v2)) {
				push(0);
			} else {
				push((v2 == v1) ? 1 : 0);
			}
		}
	}

	/**
	 * Expects condition, true value and false value in that order; "c,a,b,IF" yields a when c is
	 * nonzero, else b. A NaN condition is nonzero, so it picks a.
	 */
	private class OP_IF extends OP {
		public void op() throws OPException {
			double v1 = pop();
			double v2 = pop();
			double v = pop();
			push((v != 0) ? v2 : v1);
		}
	}

	private class OP_MIN extends OP {
		public void op() throws OPException {
			push(Math.min(pop(), pop()));
		}
	}

	private class OP_MAX extends OP {
		public void op() throws OPException {
			push(Math.max(pop(), pop()));
		}
	}

	private class OP_LIMIT extends OP {
		public void op() throws OPException {
			// The two bounds may come in either order, since they are swapped when reversed.
			double min = pop();
			double max = pop();
			if (min > max) {
				double tmp = min;
				min = max;
				max = tmp;
			}
			double v = pop();
			// A value outside the bounds becomes NaN; a NaN value fails both tests and passes
			// through unchanged.
			if (v < min || v > max) {
				push(Double.NaN);
			} else {
				push(v);
			}
		}
	}

	private class OP_UNKN extends OP {
		public void op() throws OPException {
			push(Double.NaN);
		}
	}

	private class OP_UN extends OP {
		public void op() throws OPException {
			// Pushes 1 when the popped value is NaN, else 0.
			push((Double.isNaN(pop())) ? 1 : 0);
		}
	}

	private class OP_INF extends OP {
		public void op() throws OPException {
			push(Double.POSITIVE_INFINITY);
		}
	}

	private class OP_NEGINF extends OP {
		public void op() throws OPException {
			push(Double.NEGATIVE_INFINITY);
		}
	}

	private class OP_PREV extends OP {
		public void op() throws OPException {
			// The first sample has no previous output and gets NaN.
			push((_datapos == 0) ? Double.NaN : _data[_datapos - 1]);
		}
	}

	private class OP_PREVOTHER extends OP_VALUEELEMENT {
		public OP_PREVOTHER(GraphValueElement velement) {
			super(velement);
		}

		@Override
		public void op() throws OPException {
			// On the first step the previous time lies before the window, so NaN is pushed instead
			// of reading an index.
			if (_now == _start) {
				push(Double.NaN);
			} else {
				// Reads the element at one output step earlier, converted to its own index as in
				// OP_VARIABLE.
				push(_velement
						.getValue((int) ((_now - _step - _velement.getStart()) / _velement
								.getStep())));
			}
		}
	}

	private class OP_NOW extends OP {
		public void op() throws OPException {
			push(System.currentTimeMillis());
		}
	}

	private class OP_TIME extends OP {
		public void op() throws OPException {
			// TIME pushes the timestamp being evaluated, not the wall clock.
			push(_now);
		}
	}

	private class OP_LTIME extends OP {
		public void op() throws OPException {
			// Adds only the zone's raw offset, so daylight saving time is not applied.
			push(_now + _render.getTimeZone().getRawOffset());
		}
	}

	private class OP_STEP extends OP {
		public void op() throws OPException {
			// Pushes the step of the output series, which may be smaller than a referenced
			// element's own step.
			push(_step);
		}
	}

	private class OP_STEPOTHER extends OP_VALUEELEMENT {
		public OP_STEPOTHER(GraphValueElement velement) {
			super(velement);
		}

		@Override
		public void op() throws OPException {
			// Pushes the named element's own step rather than the output step.
			push(_velement.getStep());
		}
	}

	private class OP_ABS extends OP {
		public void op() throws OPException {
			push(Math.abs(pop()));
		}
	}

	private class OP_POW extends OP {
		public void op() throws OPException {
			double v = pop();
			push(Math.pow(pop(), v));
		}
	}

	private class OP_RANDOM extends OP {
		public void op() throws OPException {
			push(Math.random());
		}
	}

	private class OP_RINT extends OP {
		public void op() throws OPException {
			push(Math.rint(pop()));
		}
	}

	private class OP_ROUND extends OP {
		public void op() throws OPException {
			// Math.round returns a long here; it is widened back to double.
			push(Math.round(pop()));
		}
	}

	private class OP_SQRT extends OP {
		public void op() throws OPException {
			push(Math.sqrt(pop()));
		}
	}

	private class OP_DEG extends OP {
		public void op() throws OPException {
			push(Math.toDegrees(pop()));
		}
	}

	private class OP_RAD extends OP {
		public void op() throws OPException {
			push(Math.toRadians(pop()));
		}
	}

	private class OP_VMAX extends OP {
		public void op() throws OPException {
			push(Double.MAX_VALUE);
		}
	}

	private class OP_VMIN extends OP {
		public void op() throws OPException {
			push(Double.MIN_VALUE);
		}
	}

	private class OP_NUMBER extends OP {
		/**
		 * Constant parsed from the token by Double.parseDouble, pushed unchanged at every step.
		 */
		private double _value;

		public OP_NUMBER(double v) {
			_value = v;
		}

		@Override
		public void op() throws OPException {
			push(_value);
		}
	}

	/**
	 * Thrown during run when an operation cannot complete, for example on stack underflow.
	 */
	public static class OPException extends Exception {
		private static final long serialVersionUID = 5226757327529035663L;

		public OPException() {
			super();
		}

		public OPException(String m) {
			super(m);
		}

		public OPException(String m, Throwable t) {
			super(m, t);
		}

		public OPException(Throwable t) {
			super(t);
		}
	}
}
