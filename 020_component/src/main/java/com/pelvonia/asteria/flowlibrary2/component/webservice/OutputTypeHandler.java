/*
 * Keeps the default output stream of a WebService component in line with its OutputType property.
 * When the property changes, the new value is mapped to a stream type code: 128 for the MIME
 * choices and 256 for the envelope and ResponseType choices. That code is set as both the accepted
 * and the current stream type, and for envelope choices an XML field definition is swapped in.
 * Each change is added to the event's undo record.
 */
package com.pelvonia.asteria.flowlibrary2.component.webservice;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.XMLFieldDefinition;
import com.pelvonia.gui.property.event.PropertyChangeAdapter;
import com.pelvonia.gui.property.event.PropertyChangeEvent;

import javax.swing.undo.UndoableEdit;

/**
 * WebService Component의 OutputType 속성 변경에 따른 OutputStreamType을 변경시켜주는 역할을 한다.
 * OutputStreamType은 해당 컴포넌트가 실행 시에 무엇을 내보내는지를 지정한다.
 */
public class OutputTypeHandler extends PropertyChangeAdapter {

	private static final String REQUEST_MIME = "RequestMIME";
	private static final String REQUEST_ENVELOPE = "RequestEnvelope";
	private static final String RESPONSE_MIME = "ResponseMIME";
	private static final String RESPONSE_ENVELOPE = "ResponseEnvelope";
	private static final String RESPONSE_TYPE = "ResponseType";
	
	/**
	 * OutputType 속성 값 변경 이벤트에 의해 호출된다.
	 */
	public void propertyChanged(PropertyChangeEvent e) {
		Component c = (Component)(Object)e.getProperty().getOwner();
		
		// Changes fired while the component is loading are ignored, so loading does not overwrite
		// the stream definition.
		if (c.isLoading())
			return;
		
		String v = (String)e.getNewValue();
		StreamDefinition sd = ((ComponentOutputConnector)c.getDefaultOutputConnector()).getStreamDefinition();
		// Any other OutputType value keeps the currently accepted types unchanged.
		int type = sd.getAcceptStreamTypes();
		
		if (REQUEST_MIME.equals(v) || RESPONSE_MIME.equals(v)) {
			type = 128;
		} else if (REQUEST_ENVELOPE.equals(v) || RESPONSE_ENVELOPE.equals(v) || RESPONSE_TYPE.equals(v)) {
			type = 256;
		}
		
		// A null edit is not added to the undo record.
		UndoableEdit e1 = sd.setAcceptStreamTypes(type);
		
		if (e1 != null)
			e.addUndo(e1);
		if (sd.getStreamType() != type)
			e.addUndo(sd.setStreamType(type));
		
		FieldDefinition fd = sd.getFieldDefinition();
		
		if (fd.size() > 0 && REQUEST_ENVELOPE.equals(v) || RESPONSE_ENVELOPE.equals(v)) {
			e.addUndo(fd.importFieldDefinition(new XMLFieldDefinition(fd.getAcceptTypes())));
		}
	}

}
