package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;

import org.w3c.dom.Node;

/** <code>xsl:message</code> 요소가 표현하는 명령문
  */
class InstructionMessage extends InstructionBase
{
	/** 종료 여부
	  */
	private boolean _bTerminate;
	
	/**
	 * When terminating, an XSLTException is thrown after the message is delivered, or directly
	 * when there is no listener.
	 */
	public InstructionMessage (ElementImpl elemMessage, boolean bTerminate)
	{
		super (elemMessage);
		
		_bTerminate = bTerminate;
	}
	
	/** 이 명령문을 수행한다.
	  */
	public void doProcess
		(ProcessContext context, ResultHandler resultHandler)
		throws XSLTException
	{
		// MessageListener 추출
		MessageListener messageListener =
			context.getMessageListener();
		
		// listener가 있으면 ..
		if (messageListener != null)
		{
			// Message 내용은 결과 문서 기반의 DOM 노드에 담는다.
			DOMResultHandler rt = new DOMResultHandler(
				context.getResultDocument());
			
			// 처리 시작
			rt.start (null, 0);
			
			// ProcessContext 생성 (Local Variable Binding 컨테이너)
			ProcessContext contextThis =
				new ProcessContext (context);
			
			// The body is evaluated only when a listener exists. If the body throws, the listener
			// is not called and the terminate check is not reached. The listener receives the
			// built node and the current source node.
			try {
				// 모든 명령문을 수행한다.
				processInstructions (contextThis, rt);
				
				// DOMResultHandler 종료
				rt.end();
				
				// 결과 트리를 가져온다.
				Node node = rt.getNode();
				
				// Listener 호출
				messageListener.message (node, context.getNode());
			}
			finally {
				// ProcessContext 해제
				contextThis.release();
			}
		}
		
		// 종료 요청
		if (_bTerminate)
			throw new XSLTException
				((short) 84, getElement(), "");
	}
}
