package com.pelvonia.asteria.flowlibrary2.property;

import com.pelvonia.asteria.flowlibrary2.component.control.ExceptionFlowComponent;

/**
 * 예외 처리 정보를 가지고 있는 객체이다.
 * 
 */
public class ExceptionProperty extends SubFlowProperty {

	/**
	 * 예외처리 프로젝트의 이름정보이다.
	 */
	public static final String HANDLER_PROJECT_NAME =
		"@$@system@$@";

	/**
	 * The type is always EXCEPTION, whatever the constructor arguments.
	 */
	@Override
	public PropertyType getType() {
		return PropertyType.EXCEPTION;
	}

	private int _state;
	/** 
	 * 생성자
	 * @param name
	 */
	public ExceptionProperty(final String name) {
		// The state defaults to 0 when none is given.
		this(name, 0);
	}

	/**
	 * 생성자
	 * @param name
	 * @param state
	 */
	public ExceptionProperty(final String name, final int state) {
		super(name, false);

		_state = state;
	}

	/**
	 * @return	state
	 */
	public int getState() {
		return _state;
	}

	/**
	 * @see com.pelvonia.asteria.flowlibrary2.property.Property#assign(com.pelvonia.asteria.flowlibrary2.property.Property)
	 */
	public void assign(final Property prop) {
		super.assign(prop);
		// The argument must be an ExceptionProperty, or the cast throws ClassCastException. Only
		// the state is copied; the ExceptionFlowComponent stays as it was.
		ExceptionProperty ep = (ExceptionProperty)prop;
		_state = ep._state;
	}

	/**
	 * This is set only through setExceptionFlowComponent and stays null until then.
	 */
	private ExceptionFlowComponent _efc = null;
	/**
	 * @param efc	efc
	 */
	public void setExceptionFlowComponent(final ExceptionFlowComponent efc) {
		_efc = efc;
	}
	/**
	 * @return	ExceptionFlowComponent
	 */
	public ExceptionFlowComponent getExceptionFlowComponent() {
		return _efc;
	}
}
