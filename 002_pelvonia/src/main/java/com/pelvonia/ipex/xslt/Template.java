package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.Value;

import java.util.ArrayList;

/**
 * One xsl:template. It binds its leading parameters in a child context, then runs its
 * instructions.
 */
class Template extends InstructionHolderImpl implements ElementHolder, InstructionEventConnectorHolder, InstructionEventSource
{

	public Template(Stylesheet stylesheet, ElementImpl elemTemplate, Name mode, boolean bForwardCompatibleMode, boolean bDefault)
	{
		_elem = elemTemplate;
		_eventConnector = null;
		
		_stylesheet = stylesheet;
		_mode = mode;
		_bForwardCompatibleMode = bForwardCompatibleMode;
		_bDefault = bDefault;
		_listParam = new ArrayList<InstructionParam>();
	}
	public ElementHolder getElementHolder()
	{
		return this;
	}
	public Instruction getSourceInstruction()
	{
		return null;	// 템플릿은 자신이 명령이 아니므로 NULL 을 리턴한다
	}
	public Template getSourceTemplate()
	{
		return this;
	}
	/**
	 * XML 에 지시서에 따라 처리를 수행한다
	 *
	 * @throws XSLTException
	 */
	public void process(ProcessContext context, ResultHandler resultHandler) throws XSLTException
	{	// 리스너를 통하여 프로세서에 이벤트를 보낸다
		// The pre event always fires. The post event fires only if processing completes without an
		// exception.
		if (getEventConnector() != null)
			getEventConnector().firePreEvent(new InstructionEvent(this, context));
		// 이 템플릿을 위한 정보를 가진 변수 컨텍스트를 제작한다
		ProcessContext contextThis = new ProcessContext(context);
		try
		{
			// Parameters are bound in declaration order. A default value is evaluated in
			// contextThis, so it can see parameters bound earlier.
			for (int i = 0; i != _listParam.size(); i++)
			{
				InstructionParam param = _listParam.get(i);
				Name name = param.getName();
				Value value = context.getParam(name);
				boolean bWithParam = value != null;
				if (value == null)
				{	// 템플릿을 발동시킨 명령이 param 을 갖지 않았으면 템플릿의 param 값 계산식을 사용한다
					value = param.getValue(contextThis);
				}
				// A false result means the name is already bound in this template context.
				if (contextThis.setVariable(name, value, !bWithParam) == false)
				{	// 지역 선언된 변수가 중복 생성될 수 없다
					throw new XSLTException((short) 163, getElement(), "");
				}
			}
			processInstructions(contextThis, resultHandler);
			if (getEventConnector() != null)
				getEventConnector().firePostEvent(new InstructionEvent(this, context));
		}
		finally
		{
			// The child context is released even when a parameter or an instruction throws.
			contextThis.release();
		}
	}
	public void addParam(InstructionParam param) throws XSLTException
	{
		// Only params declared before the first instruction become template parameters. Later ones
		// are handled by the superclass.
		if (getInstructionList().isEmpty())
		{	// 명령보다 앞서 선언된 param 만 템플릿 파라미터로 등록한다
			_listParam.add(param);
		}
		else
		{
			super.addParam(param);
		}
	}

	public Stylesheet getStylesheet()
	{
		return _stylesheet;
	}
	public Name getMode()
	{
		return _mode;
	}
	public boolean isForwardCompatibleMode()
	{
		return _bForwardCompatibleMode;
	}
	public boolean isDefault()
	{
		return _bDefault;
	}
	public ElementImpl getElement()
	{
		return _elem;
	}
	public InstructionEventConnector getEventConnector()
	{
		return _eventConnector;
	}
	public void setEventConnector(InstructionEventConnector eventConnector)
	{
		_eventConnector = eventConnector;
	}
	
	private Stylesheet _stylesheet;
	private Name _mode;
	/** 이 템플릿이 forward-compatible 모드인지 여부 */
	private boolean _bForwardCompatibleMode;
	private boolean _bDefault;
	/** 템플릿 파라미터 목록 */
	private ArrayList<InstructionParam> _listParam;

	private ElementImpl _elem;
	private InstructionEventConnector _eventConnector;

}
