/*
 * Branch component that classifies the incoming part with SMIMEUtil.testPart and decides whether
 * to take the branch. The IsSigned and IsEnveloped flags choose which types count as a match. The
 * type name is stored in the Type property for later components. The input stream is passed on
 * unchanged whether or not the branch is taken.
 */
package com.pelvonia.asteria.flowlibrary2.component.smime;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleBranchComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.security.pkcs.SMIMEUtil;
import com.pelvonia.imime.MIMEException;
import com.pelvonia.imime.RawPart;

public class SmimeTestComponent extends SimpleBranchComponent 
implements SmimeComponent {
	public static final String COMPONENT_NAME = "SMIMETest";

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	private static final String PROP_IS_SIGNED = "IsSigned";
	private static final String PROP_IS_ENVELOPED = "IsEnveloped";
	
	private static final String PROP_TYPE = "Type";
	
	private BooleanProperty _isSigned = new BooleanProperty(PROP_IS_SIGNED);
	private BooleanProperty _isEnveloped = new BooleanProperty(PROP_IS_ENVELOPED);
	private StringProperty _type = new StringProperty(PROP_TYPE);

	public String getLicenseStr() {
		return "plan-standard";
	}

	public SmimeTestComponent() {
		super(129, 129, 129);
		
		registProperty(_isSigned);
		registProperty(_isEnveloped);
		registProperty(_type);
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		RawPart org;
		try {
			// A parse failure is reported under message code 16, with the MIME error code turned
			// into a name.
			org = SmimeUtility.getInputStreamByPart(getInputConnector());
		} catch (MIMEException e) {
			throw SmimeUtility.createComponentException(
				e, "16", context);
		}
		
		int type = SMIMEUtil.testPart(org);
		// Stays false unless an enabled flag matches, and the two checks are OR-ed. For example,
		// with both flags set, type 1 (enveloped) takes the branch, while type 0 takes neither.
		boolean takeBranch = false;
		
		if (_isSigned.booleanValue()) {
			// signed data, detached signature, multipart/signed
			switch (type) {
			case 2:
			case 3:
			case 4:
				takeBranch = true;
			}
		}
		
		if (_isEnveloped.booleanValue()) {
			// enveloped data
			switch (type) {
			case 1:
				takeBranch = true;
			}
		}
		
		// getSmimeType calls testPart again on the same part to produce the text form, for example
		// 3 becomes "DETACHED_SIGNATURE".
		String strType = SmimeUtility.getSmimeType(org);
		_type.setValue(strType);
		
		context.debugInfo("S/MIME type = " + strType);
		
		// The original stream object from the input connector is forwarded, not a copy rebuilt
		// from org.
		setOutputStream(takeBranch, getInputConnector().getStream());
		
		return true;
	}
}
