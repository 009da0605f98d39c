package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.inet.email.EmailMessage;

/**
 * 입력 스트림들을 첨부파일로 넣어 메일을 보내는 컴포넌트.
 */
public class AttachmentSMTPClientComponent extends SimpleMailerClientComponent {
	/**
	 * BODY_PROPERTY is a compile-time constant, so this field can use it before its declaration;
	 * if it stopped being a constant this would read null.
	 */
	private StringProperty bodyProp = new StringProperty(BODY_PROPERTY);

	// Setting Component
	private static final String COMPONENT_NAME = "AttachmentMail";
	private static final String BODY_PROPERTY = "Body";

	/**
	 * Creates a new <code>AttachmentSMTPClientComponent</code> instance.
	 */
	public AttachmentSMTPClientComponent() {
		super(511, InputConnector.LINK_UNBOUNDED, 511);

		getInputConnector().setExpandContainer(true); // 입력 컨테이너를 전개한다.

		registProperty(this.bodyProp);
	}

	/** @return the component name of this component */
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	/**
	 * Only header values go through cutCRLFForMimeHeader, so they stay on one line; the body is
	 * left as entered so it can keep its line breaks.
	 */
	@Override
	protected EmailMessage getEmailMessage(ExecuteContext context) throws FlowException {
		// 메일 전송을 위한 값들 설정
		EmailMessage msg = buildMessage(super.cutCRLFForMimeHeader(this.fromProp.strValue()),
				cutCRLFForMimeHeader(this.toProp.strValue()), cutCRLFForMimeHeader(this.ccProp.strValue()),
				cutCRLFForMimeHeader(this.bccProp.strValue()), cutCRLFForMimeHeader(this.subjectProp.strValue()),
				this.bodyProp.strValue(), cutCRLFForMimeHeader(this.cteProp.strValue()),
				buildAdditionalHeadersList());

		// 첨부파일 처리 추가
		addAttachment(msg, getInputConnector().getStreamArray());

		return msg;
	} // end of getEmailMessage()
}
