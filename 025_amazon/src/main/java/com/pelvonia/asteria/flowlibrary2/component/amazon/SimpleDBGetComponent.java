/*
 * Reads items from SimpleDB and emits them as record rows whose fields are filled from attributes
 * of the same name. In Select mode, doSelect runs the select expression and follows next tokens
 * until every page is collected. It then emits all items as one record stream or, in loop mode,
 * hands them to _loopList so createLoopStream and doExecuteLoop emit GetByLoop items per call.
 * GetAttributes mode fetches a single named item and always emits exactly one row. doTerm drops
 * leftover loop state, and isCommitDelete always returns false.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.simpledb.AmazonSimpleDBClient;
import com.amazonaws.services.simpledb.model.Attribute;
import com.amazonaws.services.simpledb.model.GetAttributesRequest;
import com.amazonaws.services.simpledb.model.GetAttributesResult;
import com.amazonaws.services.simpledb.model.Item;
import com.amazonaws.services.simpledb.model.SelectRequest;
import com.amazonaws.services.simpledb.model.SelectResult;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SimpleDBGetComponent extends GetComponent {

	/**
	 * These match the order of enumerations added to the Mode property, so Select has index 0 and
	 * GetAttributes index 1.
	 */
	private static final int MODE_SELECT = 0;
	private static final int MODE_GET_ATTRIBUTES = 1;

	private StringProperty _selectExpression;
	private StringProperty _domainName;
	private StringProperty _itemName;
	private EnumProperty _mode;
	private IntegerProperty _getByLoop;
	private BooleanProperty _consistentRead;

	/**
	 * Items left to emit in loop mode; doSelect creates it, createLoopStream drains it, and doTerm
	 * clears it.
	 */
	private LoopList<Item> _loopList;

	public SimpleDBGetComponent() {
		getInputConnector().setAcceptType(511);
		getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
		
		getOutputConnector().setAcceptType(16);
	}

	public String getComponentName() {
		return "AWS_SimpleDB(Get)";
	}

	@Override
	protected int getServiceType() {
		return 3;
	}

	@Override
	protected void registerGetProperties() {
		_commitDelete = null;
		_loop = new BooleanProperty("LoopProcess", false, false, false);
		// Defaults to true, so an empty select result raises an exception unless this is turned
		// off.
		_zeroException = new BooleanProperty("CountZeroException", false, false, true);
		_notFound = new ExceptionProperty("NotFoundException", 2);
		_selectExpression = new StringProperty("SelectExpression", false, true);
		_domainName = new StringProperty("DomainName", false, true);
		_itemName = new StringProperty("ItemName", false, true);
		_mode = new EnumProperty("Mode", true, false, "Select");
		_mode.addEnumeration("Select");
		_mode.addEnumeration("GetAttributes");
		// Number of items emitted per loop iteration, 1 by default.
		_getByLoop = new IntegerProperty("GetByLoop", true, true, 1L);
		_consistentRead = new BooleanProperty("ConsistentRead", false, false, false);
		
		registerComponentProperties(
				_loop,
				_zeroException,
				_notFound,
				_selectExpression,
				_domainName,
				_itemName,
				_mode,
				_getByLoop,
				_consistentRead);
	}
	
	@Override
	protected boolean isCommitDelete() {
		return false;
	}
	
	@Override
	protected void doTerm(ExecuteContext context) {
		_loopList = null;
	}

	@Override
	protected boolean doExecute(ExecuteContext context) throws FlowException {
		int mode = _mode.getIndex();
		// Any index other than GetAttributes, including Select, runs the select path.
		if (mode == MODE_GET_ATTRIBUTES) {
			return doGetAttribute(context);
		} else {
			return doSelect(context);
		}
	}

	@Override
	protected int doExecuteLoop(ExecuteContext context) throws FlowException {
		setOutputStream(createLoopStream());
		// Returns 1 while items remain for later calls and 0 once the list is drained.
		return _loopList.isEmpty() ? 0 : 1;
	}
	
	private boolean doGetAttribute(ExecuteContext context) throws FlowException {
		try {
			String domainName = _domainName.strValue();
			String itemName = _itemName.strValue();
			GetAttributesResult result = ((AmazonSimpleDBClient)getServiceInterface(context))
					.getAttributes(new GetAttributesRequest(domainName, itemName).withConsistentRead(_consistentRead.booleanValue()));
			
			// One row is emitted even when the item has no attributes, and then every field is
			// null; the zero-count property is not checked here.
			ArrayList<Value[]> vlist = new ArrayList<Value[]>(1);
			addValues(vlist, result.getAttributes());
			StreamDataObject stream = ((StreamFactoryRecord)getOutputConnector().getStreamFactory()).create(vlist);
			setOutputStream(stream);
			return true;
		} catch (ValueConvertException e) {
			throw new FlowException(e);
		} catch (AmazonServiceException e) {
			throw createAWSException(e);
		} catch (AmazonClientException e) {
			throw new FlowException(e);
		}
	}
	
	private boolean doSelect(ExecuteContext context) throws FlowException {
		String select = _selectExpression.strValue();
		SelectResult result = null;
		String token = null;
		List<Item> items = new ArrayList<Item>(256);
		try {
			// Follow next tokens until all result pages are read
			do {
				SelectRequest selectRequest = new SelectRequest(select, _consistentRead.booleanValue());
				// The first request carries no token; later requests carry the token from the
				// previous page.
				if (token != null && token.length() > 0) {
					selectRequest.setNextToken(token);
				}
				result = ((AmazonSimpleDBClient)getServiceInterface(context)).select(selectRequest);
				items.addAll(result.getItems());
				token = result.getNextToken();
				// An empty next token counts as the last page, so the loop ends instead of
				// repeating the request.
				if (token != null && token.isEmpty()) {
					token = null;
				}
			} while (token != null);
		} catch (AmazonServiceException e) {
			throw createAWSException(e);
		} catch (AmazonClientException e) {
			// Service errors go through createAWSException; client-side failures are wrapped
			// without a message code.
			throw new FlowException(e);
		}
		
		int size = items.size();
		if (size == 0) {
			// With no items, CountZeroException decides between raising an error that carries the
			// select expression and emitting an empty stream that still returns true.
			if (_zeroException.booleanValue()) {
				throw new ComponentExceptionByMessageCode(this, "2", select, 2);
			} else {
				setOutputStream(getOutputConnector().getStreamFactory().createEmptyStream());
				return true;
			}
		}
		
		// Loop mode applies only to more than one item; after the first loop stream is emitted,
		// this returns whether the list is already drained.
		if (isLoopProcess() && size > 1) {
			_loopList = new LoopList<Item>(null, items, result.getNextToken());
			setOutputStream(createLoopStream());
			return _loopList.isEmpty();
		}
		
		StreamDataObject stream = ((StreamFactoryRecord)getOutputConnector().getStreamFactory()).create(toValueList(items));
		setOutputStream(stream);
		return true;
	}

	private StreamDataObject createLoopStream() throws FlowException {
		int cnt = _getByLoop.intValue();

		ArrayList<Value[]> data = new ArrayList<Value[]>(cnt);
		try {
			// With GetByLoop at 1, an item is popped without an emptiness check. Larger counts
			// take up to that many items, so 5 items with GetByLoop 3 give rows of 3 and then 2.
			if (cnt == 1) {
				Item item = _loopList.pop();
				addValues(data, item);
			} else {
				for (int i = 0; i < cnt && !_loopList.isEmpty(); i ++) {
					Item item = _loopList.pop();
					addValues(data, item);
				}
			}
			return ((StreamFactoryRecord)getOutputConnector().getStreamFactory()).create(data);
		} catch (ValueConvertException e) {
			throw new FlowException(e);
		}
	}
	
	private ArrayList<Value[]> toValueList(List<Item> items) throws FlowException {
		int len = items.size();
		ArrayList<Value[]> vlist = new ArrayList<Value[]>(len);
		try {
			for (int i = 0; i < len; i ++) {
				Item item = items.get(i);
				addValues(vlist, item);
			}
		} catch (ValueConvertException e) {
			throw new FlowException(e);
		}
		return vlist;
	}
	
	private void addValues(ArrayList<Value[]> list, Item item) throws ValueConvertException {
		addValues(list, item.getAttributes());
	}

	// Maps attributes to the output fields by name; fields without a matching attribute get a null value
	private void addValues(ArrayList<Value[]> list, List<Attribute> attrs) throws ValueConvertException {
		FieldDefinition def = getOutputConnector().getStreamFactory().getFieldDefinition();
		int size = def.getFieldCount();
		Value[] values = new Value[size];
		for (int i = 0; i < size; i ++) {
			Field field = def.getField(i);
			String key = field.getName();
			Value value= null;
			Iterator<Attribute> itr = attrs.iterator();
			while (itr.hasNext()) {
				Attribute attr = itr.next();
				if (key.equals(attr.getName())) {
					// The attribute text is converted to the field's value type, which can throw
					// ValueConvertException; callers wrap it in FlowException.
					value = new Value(field.getValueType(), attr.getValue());
					// The matched attribute is removed from the item's list, so two fields with
					// the same name take successive attributes of that name: fields a, a against
					// attributes a=1, a=2 give 1 then 2.
					itr.remove();
					break;
				}
			}
			if (value == null) {
				// A field with no matching attribute still gets a typed null, so the row keeps one
				// entry per field.
				value = new Value(field.getValueType(), null);
			}
			values[i] = value;
		}
		list.add(values);
	}
}
