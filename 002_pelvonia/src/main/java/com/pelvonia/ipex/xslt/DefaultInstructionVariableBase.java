package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.xpath.Context;
import com.pelvonia.ipex.xpath.Expr;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.Value;
import com.pelvonia.ipex.xpath.ValueCache;
import com.pelvonia.ipex.xpath.XPathException;

import org.w3c.dom.DocumentFragment;

/**
 * 지정된 처리를 수행하고 결과를 값으로 생성할 수 있는 객체의 default
 * 구현.<p>
 * select 속성으로 지정된 계산이 있으면 그것을 실행하고, 없으면
 * 자식 instruction을 실행한다.
 */
class DefaultInstructionVariableBase extends InstructionHolderImpl {
	/** 이 객체가 생성된 element */
	private ElementImpl _elem;
	/** variable name */
	private Name _name;
	/**
	 * 여기에 지정된 Expr이 있으면 실행해서 그 결과를 리턴한다.
	 * 없으면 자식 instruction을 실행해서 그 결과를 리턴한다.
	 */
	private Expr _expr;
	/** error 코드. error인 경우에 사용 */
	private short _code;
	/**
	 * error로 표시된 경우 true. 실행시에 getValue가 호출되는
	 * 경우에만 exception이 발생되도록 한다.
	 */
	private boolean _bError;

	/**
	 * 객체를 생성한다.
	 * @param pElem 생성에 근거가 된 element
	 * @param pName 이 객체가 나타내는 variable의 이름
	 * @param pExpr value 계산에 사용될 Expr 객체. 없으면 null.
	 * @param bError true면 error. 실행시에 getValue를 호출할 때 exception이
	 * 		발생한다.
	 * @param code error인 경우 exception을 발생할 때의 error code. error인 경우에만
	 * 		사용된다.
	 */
	public DefaultInstructionVariableBase(ElementImpl pElem, Name pName,
			Expr pExpr, boolean bError, short code) {
		_elem = pElem;
		_name = pName;
		_expr = pExpr;
		_bError = bError;
		_code = code;
	}
	/** 이 객체가 나타내는 variable의 이름을 얻는다. */
	public Name getName() {
		return _name;
	}
	/**
	 * 변수의 값을 계산한다.
	 * @param context 현재의 실행 context
	 * @return 계산 결과
	 */
	public Value getValue(ProcessContext context) {
		// An error flagged at construction is raised only here, so a variable that is never
		// evaluated never fails.
		if (_bError) {
			// error인데 해당 위치에서 실제 처리가 될 때 발생.
			throw new XSLTException(_code,
					_elem, _elem.getAttribute("select"));
		}
        
		Value value = null;
		
		// A select expression takes precedence. Child instructions run only when no Expr was
		// given.
		if (_expr != null) {
			Context c = null;
			try {
				ProcessVariableBindingProvider vbp //이 문맥에서의 variable 제공자.
					= new ProcessVariableBindingProvider(context);
				XSLTFunctionProvider fp = new XSLTFunctionProvider(context,
						context.getProcessor().getFunctionProvider());
				// The current node is passed both as the context node and as the current node, so
				// current() inside select yields the node being processed.
				c = new Context(context.getNode(), context.getSize(),
						context.getPosition(), context.getNode(),
						_elem, vbp, fp, null, _elem, context.getContextCache());

				value = _expr.value(c, (short) 0);
			} catch (XPathException e) {
				// XPath failures are rewrapped with this object's code and the select attribute
				// text, keeping the cause.
				throw new XSLTException(_code,
						_elem, _elem.getAttribute("select"), e);
			} finally {
				// The Context is released even when evaluation throws. c stays null if its
				// construction failed, so there is nothing to release.
				if (c != null) {
					c.release();
				}
			}
		} else {
			// Without select, the children are rendered into a fragment of the result document,
			// and that fragment becomes the value.
			DOMResultHandler resultHandler
				= new DOMResultHandler(context.getResultDocument());
			processInstructions(context, resultHandler); //자식 instruction 처리.
			DocumentFragment df = resultHandler.getDocumentFragment();
			value = ValueCache.getValueCache().getValueFragment(df);
		}

		return value;
	}
	protected Expr getExpr() {
		return _expr;
	}
	protected boolean isError() {
		return _bError;
	}
}
