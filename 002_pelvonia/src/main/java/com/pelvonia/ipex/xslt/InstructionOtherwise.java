package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;

/** <code>xsl:otherwise</code> 요소가 표현하는 명령문
  */
class InstructionOtherwise
	extends InstructionHolderImpl
	implements ElementHolder, InstructionEventConnectorHolder
{
	/** 이벤트를 연결하기 위한 참조 요소
	  */
	private ElementImpl _elem;

	/** 부모의 InstructionEventConnector
	  */
	private InstructionEventConnector _eventConnector;
	
	/** 생성자
	  */
	public InstructionOtherwise (ElementImpl elemOtherwise)
	{
		// The superclass creates the instruction and fallback lists and the delegate holder.
		super();
		
		// This stored element is what getElement returns. The connector remains null until the
		// parent sets it.
		_elem = elemOtherwise;
		
		// 초기화
		_eventConnector = null;
	}
	
	/* 이 명령문을 수행한다.
	  */
	public void process (ProcessContext context, ResultHandler resultHandler)
		throws XSLTException
	{
		// ProcessContext 생성 (Local Variable Binding 컨테이너)
		ProcessContext contextThis = new ProcessContext (context);
		
		// Each run gets its own ProcessContext for local variables, released even when the body
		// throws. Only the instruction list runs here.
		try {
			// 모든 명령문을 수행한다.
			processInstructions (contextThis, resultHandler);
		}
		finally {
			// ProcessContext 해제
			contextThis.release();
		}
	}
	
	/** 자신을 생성한 요소를 반환한다.
	  */
	public ElementImpl getElement()
	{
		return _elem;
	}
	
	/** 부모의 InstructionEventConnector를 반환한다.
	  */
	public InstructionEventConnector getEventConnector()
	{
		return _eventConnector;
	}
	
	/** 부모의 InstructionEventConnector를 설정한다.
	  */
	public void setEventConnector (InstructionEventConnector eventConnector)
	{
		_eventConnector = eventConnector;
	}
}
