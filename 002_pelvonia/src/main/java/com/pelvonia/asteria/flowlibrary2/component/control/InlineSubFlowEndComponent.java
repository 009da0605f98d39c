package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowengine2.flow.OutputConnector;
import com.pelvonia.asteria.flowlibrary2.component.UnmappableComponent;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;

/**
 * End marker of an inline subflow. The start component names it through its Pair property. On
 * completion, the start sets the stream on this component's output connector.
 */
public class InlineSubFlowEndComponent extends EndResponseComponent
	implements UnmappableComponent {
	
	public static final String
		/**
		 * Constant indicating that commit is performed on the database upon completion 
		 * of the Inline subflow. It is applied to the CommitTransaction property of 
		 * the InlineSubFlowEnd component.
		 */
		TRANSACTION_COMMIT   = "Commit",
		/**
		 * Constant indicating that rollback is performed on the database upon completion 
		 * of the Inline subflow. It is applied to the CommitTransaction property of 
		 * the InlineSubFlowEnd component.
		 */
		TRANSACTION_ROLLBACK = "Rollback",
		/**
		 * Constant indicating that no action should take place upon completion of the 
		 * Inline subflow. It is applied to the CommitTransaction property of 
		 * the InlineSubFlowEnd component.
		 */
		TRANSACTION_NONE     = "DoNothing"
		;

	public static final String COMPONENT_NAME = "InlineSubFlowEnd";
	public String getComponentName() {
		return COMPONENT_NAME;
	}
	
	@Override
	public String getLicenseStr() {
		return "plan-coreplus";
	}
	
	
	private StringProperty _pairProp = new StringProperty ("Pair");
	
	public InlineSubFlowEndComponent(){
		registerProperty(_pairProp);
	}

	/**
	 * It sets the CommitTransaction property which is to designate the transaction 
	 * behavior upon execution of InlineSubFlow.<br>
	 * <br>
	 * According to the settings of this propety, the commit or the rollback operation 
	 * of database processing from the beginning should take place.<br>
	 * <br>
	 * <br>
	 * CommitTransaction constants which can be used<br>
	 * - TRANSACTION_COMMIT <br>
	 * Commit is required upon completion of the Inline subflow.<br>
	 * - TRANSACTION_ROLLBACK<br>
	 * Rollback is required upon completion of the Inline subflow.<br>
	 * - TRANSACTION_NONE<br>
	 * Rollback or commit will not occur upon completion of the Inline subflow.<br>
	 * 
	 */
	public void setCommitTransaction(String value) throws PropertyException{
		// _commitTransaction comes from the superclass. Values are expected to be one of the
		// TRANSACTION_ constants above.
		_commitTransaction.setString(value);
	}
	
	public InputConnector getInputConnector(){
		return super.getInputConnector();
	}
	
	/**
	 * Made public here. InlineSubFlowStartComponent sets the result stream on this connector.
	 */
	public OutputConnector getOutputConnector(){
		return super.getOutputConnector();
	}

	/**
	 * It sets the ReturnStream property for the return stream property which is to 
	 * designate the return stream when executing the Inline subflow.<br>
	 * <br>
	 * Upon execution of the Inline subflow, the corresponding stream should be set to 
	 * the output stream of the InlineSubFlow component by designating the return stream.<br>
	 * <br>
	 * Syntax
	 * {<br>
	 *     *[INPUT]: If the return stream is the InputStream<br>
	 *     {variableName}: If the return stream is a certain variable in the stream<br>
	 *         (highest level stream variable name in case of the list type as well as  
	 *         column name in case of the record type)<br>
	 *     ADD(add0,add1,...): It returns the stream added by setting all Output 
	 *                         Streams to components to the Input Stream.<br>
	 * }<br>
	 * Example) ADD(OutputStream1, OutputStream2) 
	 */
	public void setReturnStream(String value) throws PropertyException{
		getReturnStreamProperty().setString(value);
	}
	
	/**
	 * Messages are looked up under "EndResponse" first and in the superclass only when missing
	 * there.
	 */
	public String getMessage(String key) {

		String ret = getMessageResource("EndResponse", key );

		if (ret == null) ret = super.getMessage(key);

		return ret;
	}
	
	public void setPairName(String name){
		_pairProp.setValue(name);
	}
	
	public String getPairName(){
		return _pairProp.strValue();
	}
}
