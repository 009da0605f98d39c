/*
 * Writes the records of every input stream into an Amazon SimpleDB domain, or deletes the matching
 * items, depending on the Mode property. doExecute reads the DomainName, ItemName and Mode
 * properties, hands them to doPut or doDelete, and then passes the input stream on unchanged.
 * ItemName names the record field whose value becomes the SimpleDB item name. doPut turns each
 * record into a ReplaceableItem through toItem and sends them in batches, while doDelete issues
 * one delete per record.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.simpledb.AmazonSimpleDBClient;
import com.amazonaws.services.simpledb.model.Attribute;
import com.amazonaws.services.simpledb.model.BatchPutAttributesRequest;
import com.amazonaws.services.simpledb.model.DeleteAttributesRequest;
import com.amazonaws.services.simpledb.model.PutAttributesRequest;
import com.amazonaws.services.simpledb.model.ReplaceableAttribute;
import com.amazonaws.services.simpledb.model.ReplaceableItem;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;

public class SimpleDBPutComponent extends PutComponent {
	
	
	/**
	 * Indices of the Mode enumeration; the constructor adds "Put" then "Delete" in this same
	 * order, and doExecute compares getIndex() against them.
	 */
	private final static int MODE_PUT 	= 0;
	private final static int MODE_DELETE = 1;
	
	private StringProperty _domainName;
	private StringProperty _itemName;
	private EnumProperty _mode;
	
	
	public SimpleDBPutComponent() {
		getInputConnector().setAcceptType(112);
		
		_domainName = new StringProperty("DomainName", true, true);		
		_itemName = new StringProperty("ItemName", true, true);
		_mode = new EnumProperty("Mode", true, false ,"Put");
		_mode.addEnumeration("Put");
		_mode.addEnumeration("Delete");
		
		registerComponentProperties(
				_domainName,
				_itemName,
				_mode
		);
	}
	
	
	public String getComponentName() {
		return "AWS_SimpleDB(Put)";
	}
	
	
	@Override
	protected int getServiceType() {
		return 3;
	}
	
	
	@Override
	protected void deleteProcess(ExecuteContext ctx) throws FlowException {
		//do nothing.
	}	
	
	
	@Override
	protected void registerPutProperties() {
		// Clears the inherited rollback-delete and already-exists properties, so this component
		// registers neither; isRollbackDelete reports false to match and deleteProcess is left
		// empty.
		_rollbackDelete = null;
		_alreadyExists = null;		
	}
	
	
	@Override
	protected boolean isRollbackDelete() {
		return false;
	}
	
	
	@Override
	protected boolean doExecute(ExecuteContext ctx) throws FlowException {
		// Property values are read once per execution; passStream runs after either branch, so the
		// records go on to the next step even when some were skipped with a warning.
		String domainName = _domainName.strValue();
		String itemName = _itemName.strValue();
		int mode = _mode.getIndex();
		
		if (mode == MODE_DELETE) {
			doDelete(ctx, domainName, itemName);
			
		} else {
			doPut(ctx, domainName, itemName);
		}
		
		//pass stream data to next flow or component.
		passStream();

		return true;
	}
	
	
	/**
	 * Batches are built per input stream: a full list of 25 is sent at once and the remainder is
	 * sent when the stream ends, so 60 records go out as 25, 25 and a final 10. The updated flag
	 * records that at least one full batch went out, and it is kept across streams.
	 */
	private void doPut(ExecuteContext ctx, 
			String domainName, String itemNameField) throws FlowException {
		AmazonSimpleDBClient simpleDB = (AmazonSimpleDBClient)getServiceInterface(ctx);
		
		StreamDataObject[] inputStreams = getInputConnector().getStreamArray();
		int maxSize = 25;
		boolean updated = false;
		
		try {
			for (int index = 0, len = inputStreams.length; index < len; index++) {
				Record record = inputStreams[index].getRecord();
				ArrayList<ReplaceableItem> items = new ArrayList<ReplaceableItem>(maxSize); 
				while(record != null) {
					
					ReplaceableItem item = toItem(ctx, record, itemNameField);
					if (item == null) {
						ctx.warn("Ignore record #" + record.getRowIndex() 
								+ ". because not found item name.");
					} else {
						items.add(item);
					}
					
					if (items.size() == maxSize) {
						BatchPutAttributesRequest request = new BatchPutAttributesRequest(
							domainName, items);
						simpleDB.batchPutAttributes(request);
						updated = true;
						items.clear();						
					}
					
					record = record.nextRecord();
				}
				
				// An empty remainder only warns when no full batch was ever sent, two or more
				// items go in one batch, and exactly one item uses a plain putAttributes call, so
				// 51 records end as two batches plus one single put.
				if (items.isEmpty()) {
					if (updated) {
						//ok
					} else {
						ctx.warn("can't put operation. beacase zero size data.");
					}
					
				} else if (items.size() > 1) {
					BatchPutAttributesRequest request = new BatchPutAttributesRequest(
						domainName, items);
					simpleDB.batchPutAttributes(request);					
					
				} else {
					ReplaceableItem item = items.get(0);
					PutAttributesRequest request = new PutAttributesRequest(domainName, item.getName(), item.getAttributes());
					simpleDB.putAttributes(request);				
				}
			}
			
		} catch (AmazonServiceException e) {
			// Service-side errors are converted by the base class; other SDK client errors are
			// wrapped as a plain FlowException.
			throw createAWSException(e);
			
		} catch(AmazonClientException e) {
			throw new FlowException(e);
		}				
	}
	
	
	/**
	 * Each record's item-name field gives one DeleteAttributesRequest; a record without a name is
	 * skipped with a warning instead of failing the run as the put path does.
	 */
	private void doDelete(ExecuteContext ctx,
			String domainName, String itemNameField) throws FlowException {
		AmazonSimpleDBClient simpleDB = (AmazonSimpleDBClient)getServiceInterface(ctx);
		
		try {
			StreamDataObject[] inputStreams = getInputConnector().getStreamArray();
			for (int index = 0, len = inputStreams.length; index < len; index++) {
				Record record = inputStreams[index].getRecord();
				ArrayList<Attribute> items = new ArrayList<Attribute>(64);
				while(record != null) {
					
					Value key = record.getValue(itemNameField);
					if (key == null || key.isNull()) {
						ctx.warn("Ignore record #" + record.getRowIndex() 
								+ ". because not found item name.");
					} else {
						String itemName = key.strValue();
						DeleteAttributesRequest delete = new DeleteAttributesRequest(domainName, itemName);
						simpleDB.deleteAttributes(delete);
					}
					
					record = record.nextRecord();
				}
				
			}
			
		} catch (AmazonServiceException e) {
			throw createAWSException(e);
			
		} catch(AmazonClientException e) {
			throw new FlowException(e);
		}				
	}
	
	
	/**
	 * A missing or null item name logs a warning and then throws FlowException, which ends the
	 * whole put loop rather than skipping the record.
	 */
	private ReplaceableItem toItem(ExecuteContext ctx, Record record, String itemNameField) throws FlowException {
		Value key = record.getValue(itemNameField);
		if (key == null || key.isNull()) {
			ctx.warn("row [" + record.getRowIndex() + "] Item Name is null. " + itemNameField);
			throw new FlowException(
					"row [" + record.getRowIndex() + "] Item Name is null. " + itemNameField);
		}
		
		ReplaceableItem item = new ReplaceableItem(key.strValue());
		
		int len = record.getFieldCount();
		ArrayList<ReplaceableAttribute> list = new ArrayList<ReplaceableAttribute>(len);
		// Every field becomes an attribute, including the item-name field itself; null values are
		// left out with a warning, so fields id, a=null, b=5 yield attributes id and b.
		for (int pos = 0; pos < len; pos++) {
			String name = record.getField(pos).getName();
			Value value = record.getValue(pos);
			if (value.isNull()) {
				ctx.warn("row [" + record.getRowIndex() + "] "
						+ name + " is null. this field is ignored.");
				
				//don't update field that value is null.
				
			} else {
				// The replace flag is TRUE, so an existing value of this attribute is overwritten
				// instead of gaining an extra value.
				ReplaceableAttribute attribute = new ReplaceableAttribute(name, value.strValue(), Boolean.TRUE);				
				list.add(attribute);					
			}
		}
		
		item.setAttributes(list);
		return item;
	}
}
