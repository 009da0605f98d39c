package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.xpath.Context;
import com.pelvonia.ipex.xpath.Expr;
import com.pelvonia.ipex.xpath.Value;
import com.pelvonia.ipex.xpath.ValueBoolean;
import com.pelvonia.ipex.xpath.XPathException;

/** <code>xsl:if</code> 요소가 표현하는 명령문
  */
class InstructionIf extends InstructionBase
{
	/** 테스트할 표현식
	  */
	private Expr _expr;
	
	/** 오탈자 check용 flag
	  */
	private boolean _bError;
	
	/** 생성자
	  */
	public InstructionIf (ElementImpl elemIf, Expr expr, boolean bError)
	{
		super(elemIf);
		
		_expr = expr;
		
		// The flag is checked only in doProcess, so a flagged xsl:if fails only if it is reached
		// during processing.
		_bError = bError;
	}
	
	/** 이 명령문을 수행한다.
	  */
	public void doProcess
		(ProcessContext context, ResultHandler resultHandler)
		throws XSLTException
	{
		// 오탈자 exception
		if (_bError)
			throw new XSLTException
				((short) 56, getElement(),
				getElement().getAttribute ("test"));
		
		boolean bResult = false;
		
		// These are declared outside the try so the finally block can release whatever was created
		// before a failure. Each is null-checked because evaluation may fail before it is
		// assigned.
		Context c = null;
		Value value = null;
		ValueBoolean vb = null;
		
		// An XPath failure is reported with the same code 56 as the flag error, along with the
		// test attribute text.
		try {
			// Binding Provider 생성
			ProcessVariableBindingProvider vbp =
				new ProcessVariableBindingProvider (context);
			
			XSLTFunctionProvider fp =
				new XSLTFunctionProvider
					(context, context.getProcessor().getFunctionProvider());
			
			// Context 생성
			c = new Context
				(context.getNode(), context.getSize(),
				context.getPosition(), context.getNode(),
				getElement(), vbp, fp, null, getElement(),
				context.getContextCache());
			
			// 표현식 수행
			value = _expr.value (c, (short) 3);
			
			// Boolean 반환
			vb = value.bool();
			
			bResult = vb.value();
		}
		catch (XPathException e)
		{
			// Exception 전달
			throw new XSLTException
				((short) 56,
				getElement(), getElement().getAttribute ("test"), e);
		}
		finally {
			// Context 해제
			if (c != null)
				c.release();
			
			// Value 해제
			if (value != null)
				value.release();
			
			// ValueBoolean 해제
			if (vb != null)
				vb.release();
		}
		
		// A false test writes nothing and creates no child context.
		if (!bResult)
			return;
		
		// ProcessContext 생성 (Local Variable Binding 컨테이너)
		ProcessContext contextThis =
			new ProcessContext (context);
		
		// The child context holds the body's local variables and is released even when an
		// instruction throws.
		try {
			// 모든 명령문을 수행한다.
			processInstructions (contextThis, resultHandler);
		}
		finally {
			// ProcessContext 해제
			contextThis.release();
		}
	}
}
