/*
 * Fills a stream definition with the fields of a received SQS message when its type property
 * changes to the value 16, and records the change so it can be undone. propertyChanged filters the
 * event, and doFieldChange builds the field list and imports it.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sqs;

import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.gui.property.event.PropertyChangeAdapter;
import com.pelvonia.gui.property.event.PropertyChangeEvent;

public class SQSStreamPropertyChangeListener extends PropertyChangeAdapter {
	
	public void propertyChanging(PropertyChangeEvent event) {
	}

	public void propertyChanged(PropertyChangeEvent event) {
		Object newValue = event.getNewValue();
		// The new value must be a Long; a null value counts as 0 and so is ignored.
		int nv = ((newValue == null) ? 0 : ((Long) newValue).intValue());

		// only a change to the field stream type sets up the default fields
		if (nv != 16) {
			return;
		}
		doFieldChange(event);
	}
	
	private void doFieldChange(PropertyChangeEvent event) {
		//set default field definitions of a received message
		StreamDefinition streamDefinition = (StreamDefinition) event.getProperty().getOwner();
		FieldDefinition fieldDefinition = streamDefinition.getFieldDefinition();
		FieldDefinition importedFields = new FieldDefinition();
		importedFields.add(importedFields.createField("MessageId", FieldType.STRING));
		importedFields.add(importedFields.createField("ReceiptHandle", FieldType.STRING));
		importedFields.add(importedFields.createField("MD5", FieldType.STRING));
		importedFields.add(importedFields.createField("Message", FieldType.STRING));
		importedFields.add(importedFields.createField("SentId", FieldType.STRING));
		importedFields.add(importedFields.createField("SentTimestamp", FieldType.DATETIME));
		
		importedFields.add(importedFields.createField("ReceiveCount", FieldType.INTEGER));
		importedFields.add(importedFields.createField("FirstReceiveTimestamp", FieldType.DATETIME));
		
		try {
			// The undo entry returned by the import is attached to the event; if the import throws
			// IllegalStateException, the stack trace is printed and no undo is added.
			event.addUndo(fieldDefinition.importFieldDefinition(importedFields, true));
		} catch (IllegalStateException exception) {
			exception.printStackTrace();
		}
	}
}
