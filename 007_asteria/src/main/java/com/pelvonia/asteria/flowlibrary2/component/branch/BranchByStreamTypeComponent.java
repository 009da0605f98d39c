/*
 * Branches a flow by the type of its input stream. Each of the ten boolean properties stands for
 * one stream-type bit. The Compiler ORs the selected bits into _typeOfBranch at compile time, and
 * execute sends the unchanged stream to the true output only when every bit of the stream's type
 * lies inside that mask. clone carries the computed mask over to the copy.
 */
package com.pelvonia.asteria.flowlibrary2.component.branch;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleBranchComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;

public class BranchByStreamTypeComponent extends SimpleBranchComponent {

	private static final int BRANCH_NOT_SET = 1;

	public static final String COMPONENT_NAME = "BranchByStreamType";

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	public String getLicenseStr() {
		return "plan-coreplus";
	}

	private BooleanProperty _bBinaryProp = new BooleanProperty("Binary", true, false ,false);
	private BooleanProperty _bTextProp = new BooleanProperty("Text", true, false ,false);
	private BooleanProperty _bHTMLProp = new BooleanProperty("HTML", true, false ,false);
	private BooleanProperty _bXMLProp = new BooleanProperty("XML", true, false ,false);
	private BooleanProperty _bCSVProp = new BooleanProperty("CSV", true, false ,false);
	private BooleanProperty _bFixedLengthProp = new BooleanProperty("FixedLength", true, false ,false);
	private BooleanProperty _bRecordProp = new BooleanProperty("Record", true, false ,false);
	private BooleanProperty _bParameterListProp = new BooleanProperty("ParameterList", true, false ,false);
	private BooleanProperty _bMIMEProp = new BooleanProperty("MIME", true, false ,false);
	private BooleanProperty _bJSONProp = new BooleanProperty("JSON", true, false ,false);

	/**
	 * Bit mask of accepted stream types; it stays 0 until postCompile fills it in.
	 */
	private int _typeOfBranch = 0;

	public BranchByStreamTypeComponent() {
		super(1023, 1023, 1023);
		registerProperty(_bBinaryProp);
		registerProperty(_bTextProp);
		registerProperty(_bHTMLProp);
		registerProperty(_bXMLProp);
		registerProperty(_bCSVProp);
		registerProperty(_bFixedLengthProp);
		registerProperty(_bRecordProp);
		registerProperty(_bParameterListProp);
		registerProperty(_bMIMEProp);
		registerProperty(_bJSONProp);
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		// ストリームタイプのビット演算で判定します。
		StreamDataObject is = getInputConnector().getStream();
		// True when the stream's type bits are a subset of the mask. With Text and HTML selected
		// the mask is 6, so type 2 gives 2 & 6 == 2 and true, while type 0x100 gives 0 and false.
		boolean ret = (is.getType() & _typeOfBranch) == is.getType();
		if (context.isDebugInfoEnabled()) {
			context.debugInfo(StreamType.toString(_typeOfBranch) + ": " + ret);
		}
		setOutputStream(ret, is);
		return true;
	}

	public Object clone() {
		BranchByStreamTypeComponent ret =
			(BranchByStreamTypeComponent)super.clone();
		// _typeOfBranch is set by the compiler rather than read from a registered property, so the
		// copy takes it over explicitly.
		ret._typeOfBranch = _typeOfBranch;
		return ret;
	}

	protected ComponentCompiler getCompiler() {
		return new Compiler();
	}

	private class Compiler extends ComponentCompiler {
		public Compiler() {
			super(BranchByStreamTypeComponent.this);
		}

		protected void postCompile() {
			// Each selected flag ORs in its own bit, and the bits are distinct, so the mask
			// records exactly which types were chosen.
			if (_bBinaryProp.booleanValue()) {
				_typeOfBranch |= 1;
			}
			if (_bTextProp.booleanValue()) {
				_typeOfBranch |= 2;
			}
			if (_bHTMLProp.booleanValue()) {
				_typeOfBranch |= 4;
			}
			if (_bXMLProp.booleanValue()) {
				_typeOfBranch |= 0x100;
			}
			if (_bCSVProp.booleanValue()) {
				_typeOfBranch |= 0x20;
			}
			if (_bFixedLengthProp.booleanValue()) {
				_typeOfBranch |= 0x40;
			}
			if (_bRecordProp.booleanValue()) {
				_typeOfBranch |= 0x10;
			}
			if (_bParameterListProp.booleanValue()) {
				_typeOfBranch |= 8;
			}
			if (_bMIMEProp.booleanValue()) {
				_typeOfBranch |= 0x80;
			}
			if (_bMIMEProp.booleanValue()) {
				_typeOfBranch |= 0x80;
			}
			if (_bJSONProp.booleanValue()) {
				_typeOfBranch |= 0x200;
			}
			// 1023 is the OR of all ten bits above, so the warning is raised when no type or every
			// type is selected.
			if (_typeOfBranch == 0 || _typeOfBranch == 1023) {
				onComponentWarning(BRANCH_NOT_SET, 0);
			}
		}
	}
}
