package com.pelvonia.ipex.xslt;

import org.w3c.dom.Text;

/** Text Node 자체를 표현하는 명령문
  */
class InstructionLiteralText extends Instruction
{
	/** 결과 트리에 포함될 Text Node
	  */
	private Text _text;
	
	/** 생성자
	  */
	public InstructionLiteralText (Text text)
	{
		// Literal text has no source element, so the base receives null.
		super(null);
		
		_text = text;
	}
	
	/** Text Node 반환
	  */
	public Text getTextNode()
	{
		return _text;
	}
	
	/** 이 명령문을 수행한다.
	  */
	public void doProcess
		(ProcessContext context, ResultHandler resultHandler)
		throws XSLTException
	{
		// Empty text nodes produce no text event. Escaping follows the context's
		// disable-output-escaping flag.
		if (_text.getNodeValue().length() != 0)
			resultHandler.text
				(_text.getNodeValue(), context.isDisableOutputEscaping());
	}
}
