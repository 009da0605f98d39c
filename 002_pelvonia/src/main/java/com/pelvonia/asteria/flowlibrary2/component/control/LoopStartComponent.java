/*
 * Passes its input stream through while counting down the iterations set by LoopCount. execute
 * loads the count, rejects zero or negative values, uses up one pass and keeps the passed stream.
 * Each executeLoop call uses up another pass and sends that same stream again. E.g. with LoopCount
 * 3, execute leaves 2 and returns false, then executeLoop returns 1 and then 0, and the stored
 * stream is dropped at zero.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;

public class LoopStartComponent extends SimpleComponent {

	public static final String COMPONENT_NAME = "LoopStart";
	
	public String getComponentName() {
		return COMPONENT_NAME;
	}
	
	@Override
	public String getLicenseStr() {
		return "plan-core";
	}
	
	
	private IntegerProperty		_loopCount	= new IntegerProperty("LoopCount", true, true, 1L);
	private int _count;
	private StreamDataObject _outputStream;

	private static final String INVALID_LOOP_COUNT = "1";


	
	public LoopStartComponent() {
		getInputConnector().setAcceptType(1023);
		getInputConnector().setAcceptLinkCount(1);
		getOutputConnector().setAcceptType(1023);
		registerProperty(_loopCount);
	}

	public boolean loopPossibility(){
		return true;
	}
	

	public boolean execute(ExecuteContext context) throws FlowException {
		_count	= _loopCount.intValue();
		if(_count<=0){
			throw new ComponentException(getMessage(INVALID_LOOP_COUNT,Integer.toString(_count)));
		}
		_count--;
		_outputStream=passStreamAndReturn();
		// With a LoopCount of 1, execute reaches zero at once and returns true, so no further pass
		// follows.
		if(_count == 0){
			_outputStream=null;
			return true;
		}
		return false;

	}
	public int executeLoop(ExecuteContext context) throws FlowException{
		_count--;
		getOutputConnector().setStream(_outputStream);
		if(_count==0){
			_outputStream=null;
			return 0;
		}else{
			return 1;
		}
	}
	
}
