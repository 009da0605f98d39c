/*
 * Collects each fatal error, error and warning passed to it into a list in arrival order, so
 * callers can read them with getErrorList, print their messages with dumpErrors, or reset the list
 * with clearErrorList between parses. Each report becomes a DOMError holding a level taken from
 * the callback (fatalError 1, error 2, warning 3), the code, the node name, the line, the hint and
 * the message built by the shared formatter.
 */
package com.pelvonia.asteria.util.xml;

import com.pelvonia.ipex.dom.DOMErrorFormatterImpl;
import com.pelvonia.ipex.dom.DOMErrorHandler;

import java.util.Vector;

import org.w3c.dom.Node;

/**
 * 디폴트로 제공되는 <code>DOMErrorHandler</code>의 구현.
 * 발생한 에러를 목록에 저장하고, <code>dumpErrors()</code>로 <code>System.out</code>에 출력한다.
 */
public class DOMErrorHandlerImpl extends DOMErrorHandler
{
	private DOMErrorFormatterImpl formatter = new DOMErrorFormatterImpl();
	private Vector<DOMError> _errorList = new Vector<DOMError>();
	
	public DOMErrorHandlerImpl()
	{
	}
	
	public DOMError[] getErrorList()
	{
		DOMError[] ret = new DOMError[ _errorList.size() ];
		return _errorList.toArray(ret);
	}
	
	public void clearErrorList()
	{
		_errorList.clear();
	}
	
	public void dumpErrors()
	{
		DOMError[] err = getErrorList();
		for (int i = 0 ; i < err.length ; i++)
			System.out.println(err[i].getMessage());
	}

	public void fatalError(int code, Node node, int nLine, String strHint)
	{
		// A null node is stored with an empty node name, while the formatter still receives the
		// null node itself.
		_errorList.add(
			new DOMError(
				1, code, node != null ? node.getNodeName() : "", nLine, strHint,
				formatter.format(code, node, nLine, strHint)
			));
	}

	/**
	 * Error를 처리하기 위해 호출된다.
	 */
	public void error(int code, Node node, int nLine, String strHint)
	{
		_errorList.add(
			new DOMError(
				2, code, node != null ? node.getNodeName() : "", nLine, strHint,
				formatter.format(code, node, nLine, strHint)
			));
	}

	/**
	 * Warning을 처리하기 위해 호출된다.
	 */
	public void warning(int code, Node node, int nLine, String strHint)
	{
		_errorList.add(
			new DOMError(
				3, code, node != null ? node.getNodeName() : "", nLine, strHint,
				formatter.format(code, node, nLine, strHint)
			));
	}
}
