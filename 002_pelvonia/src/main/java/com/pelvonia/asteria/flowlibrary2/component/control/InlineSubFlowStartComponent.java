/*
 * Runs the components between this start and its paired InlineSubFlowEnd as a nested execution
 * inside the same flow. execute first passes the input stream through. It then gives
 * InlineSubFlowExecuter a SubComponent start and the list of components already run, and it
 * records each component the run touched so that term can terminate them. The result status
 * chooses the route: 0 sets the pair's output stream from the end that was reached, 1 turns a
 * cancel into a request kill or wraps any other error, and any other status is an illegal state.
 * Before init the component answers exit lookups itself; after init the lookups go to the pair.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowengine2.execute.CancelExecuteException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.execute.InlineSubFlowExecuter;
import com.pelvonia.asteria.flowengine2.execute.RequestEndException;
import com.pelvonia.asteria.flowengine2.execute.RequestKilledException;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowengine2.flow.ComponentExit;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowengine2.flow.OutputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.component.UnmappableComponent;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataNULL;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InlineSubFlowStartComponent extends SimpleComponent
	implements UnmappableComponent {

	public static final String COMPONENT_NAME = "InlineSubFlowStart";

	public String getComponentName() {
		return COMPONENT_NAME;
	}
	
	@Override
	public String getLicenseStr() {
		return "plan-coreplus";
	}
	
	
	private StringProperty _pairProp       = new StringProperty ("Pair");
	private StringProperty _nextComponentProp   = new StringProperty ("NextComponent",false,false);
	/**
	 * This list is passed to each executer, grows without duplicates across runs, and is
	 * terminated and emptied by term.
	 */
	private List<Component> _execList = new ArrayList<Component>();
	/**
	 * Stays true until init runs, and switches getComponentExit from this component's own exits to
	 * the pair's.
	 */
	private boolean _bCompileMode = true;
	/**
	 * The start the executer begins from; setName and setOwnerFlow copy this component's name and
	 * flow onto it.
	 */
	private SubComponent _subComponent = new SubComponent();
	private ExceptionProperty _exProp;
 
	public InlineSubFlowStartComponent(){
		
		// State 999999 is the same state given to the ComponentException thrown for ends reached
		// in another flow or temporary ends.
		_exProp= new ExceptionProperty("Dummy",STATE_EXCEPTION_PARENT);
		_exProp.setValue("@$@system@$@\tEndFlowWithStream");
		
		registerProperty(_pairProp);
		registerProperty(_nextComponentProp);
		// Registering the SubComponent's begin-transaction property lets it be set on this
		// component, alongside setBeginTransaction.
		registerProperty(_subComponent.getBeginTransactionProperty());
		registerProperty(_exProp);
	}
	
	public void setBeginTransaction(boolean transaction) {
		_subComponent.setTransaction(transaction);
	}
	
	public boolean isBeginTransaction() {
		return _subComponent.isTransaction();
	}
	
	public void setPairName(String name){
		_pairProp.setValue(name);
	}
	
	public String getPairName(){
		return _pairProp.strValue();
	}
	
	public void setNextComponentName(String name){
		_nextComponentProp.setValue(name);
	}
	
	public String getNextComponentName(){
		return _nextComponentProp.strValue();
	}
	
	public InputConnector getInputConnector(){
		return super.getInputConnector();
	}
	
	public OutputConnector getOutputConnector(){
		return super.getOutputConnector();
	}
	

	public void setName(String name) {
		super.setName(name);
		_subComponent.setName(name);
	}

	public void setOwnerFlow(Flow flow) {
		super.setOwnerFlow(flow);
		_subComponent.setOwnerFlow(flow);
	}


	
	
	private static final String PAIR_NOT_FOUND = "1";
	private static final int STATE_EXCEPTION_PARENT = 999999;
	
	public void init(ExecuteContext context) throws FlowException{
		_bCompileMode = false;
	}
	
	public boolean execute(ExecuteContext context) throws FlowException {
		// Before the run, the output stream is set to the input stream.
		setOutputStream(getInputConnector().getStream());

		final InlineSubFlowExecuter executer = new InlineSubFlowExecuter(
			getOwnerFlow(),
			_subComponent,
			_execList
		);		
		
		ExecuteResult result = executer.execute(context,getInputConnector().getStream(),null);
		
		final List<Component> list = executer.executeComponents();
		// Each component the run touched has its stream cleared and is added only once, e.g. a run
		// of A, B followed by a run of A, C leaves [A, B, C].
		for(int i=0;i<list.size();++i){
			Component c = list.get(i);
			c.clearStream();
			if (!_execList.contains(c)) _execList.add(c);
		}
		
		InlineSubFlowEndComponent pair = getPairComponent();

		StreamDataObject os=result.getStream();
		switch(result.status()){
		case 0 :
			EndComponent ec = result.getEndComponent();
			// An end in another flow, or a temporary end, ends the whole request when it is
			// end-of-request. Otherwise a non-exception return is thrown as a ComponentException
			// with state 999999 that carries the end's final stream; an exception return falls
			// through.
			if (ec.getOwnerFlow() != this.getOwnerFlow() || ec.isTemporary()){
				if (ec.isEndOfRequest()) throw new RequestEndException(ec);
				else if (!ec.isExceptionReturn()){
					ComponentException ex = new ComponentException(ec.getReturnValue(),STATE_EXCEPTION_PARENT);
					ex.setStream(ec.getFinalStream());
					ex.setComponent(ec);
					throw ex;
				}
			}
			// Reaching the pair forwards the pair's final stream, and a null result stream
			// forwards the original input. Any other end aborts when it is an exception end and
			// forwards the result stream when it is not.
			if(ec == pair){
				pair.getOutputConnector().setStream(pair.getFinalStream());
			}else if(os==StreamDataNULL.INSTANCE){
				pair.getOutputConnector().setStream(getInputConnector().getStream());
			}else{
				if(ec.isException()){
					if(ec.isEndOfRequest()){
						throw new RequestEndException(ec);
					}else{
						throw new SubFlowAbortException(ec,"Abort");
					}
				}else{
					pair.getOutputConnector().setStream(os);
				}
			}
			return true;

		// A cancel becomes a request kill naming the last executed component, or this component
		// when there is none. Other exceptions are wrapped so that the original's component is
		// reported.
		case 1 :
			Exception e = result.getException(0);
			if (e instanceof CancelExecuteException){
				Component lastExec = ((CancelExecuteException)e).getLastExecuteComponent();
				throw new RequestKilledException((lastExec==null)?this:lastExec);
			}
			throw new InlineSubFlowAbortException(e);
		default:
			throw new IllegalStateException(Integer.toString(result.status()));
		}

	}
	
	/**
	 * Terminates all the components performed on the Inline subflow before the
	 * InlineSubFlowEnd component for designated with the Pair property in the
	 * InlineSubFlowStart component upon execution of the InlineSubFlow component. 
	 * <br>
	 * 
	 * InlineSubFlow.execute<br>
	 * {<br>
	 *    -Inline SubFlow execution<br>
	 *    -term(ExecuteContext)<br>
	 *    -Inline SubFlow execution completed<br>
	 * }<br>
	 */
	public void term(ExecuteContext context){
		for(int i=0;i<_execList.size();i++){
			final Component c = _execList.get(i);
			context.term(c);
		}
		// Emptying the list means a later term does not terminate the same components again.
		_execList.clear();
	}
	
	/**
	 * Looks the Pair name up in the owner flow, and returns null when it is missing or is not an
	 * InlineSubFlowEnd.
	 */
	public InlineSubFlowEndComponent getPairComponent(){
		String pairName = _pairProp.strValue();
		Component c = getOwnerFlow().getComponent(pairName);
		if (c!=null && c instanceof InlineSubFlowEndComponent){
			return (InlineSubFlowEndComponent)c;
		}else{
			return null;
		}
	}

	public StartComponent getSubFlowStartComponent() {
		return _subComponent;
	}

	/**
	 * After init, exit lookups go to the pair, so the flow continues from the end component's
	 * exits.
	 */
	public ComponentExit getComponentExit(String state) {
		if(_bCompileMode){
			return super.getComponentExit(state);
		}else{
			return getPairComponent().getComponentExit(state);
		}
	}

	/**
	 * Its execute does nothing and returns true. Its exits come from the outer component's
	 * superclass, which bypasses the outer override, so they are never the pair's.
	 */
	public class SubComponent extends StartComponent{
		
		public String getComponentName() {
			return "Start#Sub";
		}
		
		public void setName(String name) {
			super.setName(name);
		}
		
		public ComponentExit getComponentExit(String state) {
			return InlineSubFlowStartComponent.super.getComponentExit(state);
		}
		
		public boolean execute(ExecuteContext context) throws FlowException{
			return true;
		}
	}
	
	protected ComponentCompiler getCompiler() {
		return new MyCompiler(this);
	}
	
	private static class MyCompiler extends ComponentCompiler{
		public MyCompiler(InlineSubFlowStartComponent c){
			super(c);
		}
		/**
		 * Reports error 1 with the name when the compiled component map has no entry for the Pair
		 * name; only the name's presence is checked, not its type.
		 */
		protected void postCompile(Map<String, Component> componentMap){
			InlineSubFlowStartComponent c = (InlineSubFlowStartComponent)_component;
			String pairName = c._pairProp.strValue();
			if(componentMap.get(pairName)==null){
				onComponentError(Integer.parseInt(PAIR_NOT_FOUND),pairName);
			}
		}
	}

}
