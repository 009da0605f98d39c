/*
 * Sorts the records of a single input stream by generating a select with an order by clause over
 * it. checkProperty runs first and resolves each output field name and each sort key name to an
 * input field number, storing them in _selectColumns and _sortKeys. getSQL and getKeyList then
 * read that state, so they depend on checkProperty having completed. The NullsOrder property adds
 * the same NULLS FIRST or NULLS LAST clause to every sort key.
 */
package com.pelvonia.asteria.flowlibrary2.component.recordsql;

import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.value.VariableList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RecordSortComponent extends RecordSqlComponentBase {

	private static final String ERROR_NOT_INPUT_FD = "4";
	private static final String ERROR_NOT_OUTPUT_FD = "5";
	private static final String ERROR_NOT_EXIST_OUTPUT_FD = "6";
	private static final String ERROR_NOT_SORT_KEY = "7";
	private static final String ERROR_NOT_EXIST_SORT_KEY = "8";

	private static final String COMPONENT_NAME = "RecordSort";

	private static final String PROP_NULLS_ORDER = "NullsOrder";
	private static final String PROP_SORT_KEY_CATEGORY = "SortKey";

	private EnumProperty _propNullsOrder = new EnumProperty(PROP_NULLS_ORDER, true, true, NullsOrder.FIRST.getValue());

	private enum NullsOrder {
		FIRST("first", "NULLS FIRST"),
		LAST("last", "NULLS LAST");

		private String _propValue;
		private String _sql;

		private NullsOrder(String propValue, String sql) {
			_propValue = propValue;
			_sql = sql;
		}

		public String getValue() {
			return _propValue;
		}

		public String getSql() {
			return _sql;
		}

		/**
		 * Compares the property with "last" ignoring case; any other value, or a PropertyException
		 * while reading it, falls back to FIRST, so the query always gets a nulls clause.
		 */
		public static NullsOrder valueOf(EnumProperty prop) {
			try {
				return prop.strValue().equalsIgnoreCase(LAST.getValue())? LAST : FIRST;
			} catch (PropertyException e) {
				return FIRST;
			}
		}
	}

	private SimpleCategoryProperty _propSortKeyCategory = new SimpleCategoryProperty(PROP_SORT_KEY_CATEGORY);

	/**
	 * Input field numbers of the output columns, in the order outFd.keys() yields the names;
	 * filled by checkProperty.
	 */
	private int[] _selectColumns = null;
	List<KeyField> _sortKeys = null;

/* ********** constructor ********** */
	public RecordSortComponent() {
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptType(112);
		getOutputConnector().setAcceptType(112);

		_propNullsOrder.addEnumeration(NullsOrder.FIRST.getValue());
		_propNullsOrder.addEnumeration(NullsOrder.LAST.getValue());
		registerProperty(_propNullsOrder);
		registerProperty(_propSortKeyCategory);
	}

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	protected void checkProperty() throws ComponentException {
		FieldDefinition inFd = _inputFds[0];
		FieldDefinition outFd = _factory.getFieldDefinition();

		// Both field definitions must have at least one field, which also guarantees the select
		// list below is never empty.
		if (inFd.getFieldCount() == 0) {
			throw new ComponentExceptionByMessageCode(this, ERROR_NOT_INPUT_FD);
		}
		if (outFd.getFieldCount() == 0) {
			throw new ComponentExceptionByMessageCode(this, ERROR_NOT_OUTPUT_FD);
		}

		int fieldNumber;
		int index = 0;
		String outFieldName;
		_selectColumns = new int[outFd.getFieldCount()];
		Iterator<String> it = outFd.keys();
		while (it.hasNext()) {
			outFieldName = it.next();
			fieldNumber = getInputFieldNumber(inFd, outFieldName);
			// A field number of 0 from getInputFieldNumber means the name is absent from the input
			// definition, so every output field must exist in the input under the same name.
			if (fieldNumber == 0) {
				throw new ComponentExceptionByMessageCode(this, ERROR_NOT_EXIST_OUTPUT_FD, outFieldName);
			}
			_selectColumns[index] = fieldNumber;
			index++;
		}

		checkSortKeyProperty(inFd);
	}

	void checkSortKeyProperty(FieldDefinition inFd) throws ComponentExceptionByMessageCode {
		VariableList list = _propSortKeyCategory.getVariables();
		if (list == null || list.size() == 0) {
			throw new ComponentExceptionByMessageCode(this, ERROR_NOT_SORT_KEY);
		}
		_sortKeys = new ArrayList<KeyField>(list.size());

		int n = list.size();
		String keyName;
		String order;
		int fieldNumber;
		for (int i=0; i<n; i++) {
			keyName = list.getName(i);
			// Each category entry maps a key field name to its sort direction text, which is
			// copied unchanged into the order by clause.
			order = list.getValue(i).strValue();
			fieldNumber = getInputFieldNumber(inFd, keyName);
			if (fieldNumber == 0) {
				throw new ComponentExceptionByMessageCode(this, ERROR_NOT_EXIST_SORT_KEY, keyName);
			}
			_sortKeys.add(new SortKey(fieldNumber, order));
		}
	}
/* ********** Query Creation ********** */
	protected String getSQL() throws ComponentException {
		StringBuilder buf = new StringBuilder(512);

		buf.append("select ");
		int n = _selectColumns.length;
		for (int i=0; i<n; i++) {
			buf.append(getSqlFieldName(_selectColumns[i])).append(",");
		}
		// Drops the trailing comma left by the loop: with _selectColumns {2, 5} the buffer holds
		// "select F2,F5," and becomes "select F2,F5", where F2 and F5 are what getSqlFieldName
		// returns.
		buf.setLength(buf.length() - 1);
		buf.append(" from ").append(getSqlTableName(1)).append(" order by ");

		String sqlNullsOrder = NullsOrder.valueOf(_propNullsOrder).getSql();
		int n1 = _sortKeys.size();
		for (int i=0; i<n1; i++) {
			// The cast holds because checkSortKeyProperty adds only SortKey instances. A key (3,
			// "desc") with LAST appends "F3 desc NULLS LAST,", and the final comma is cut after
			// the loop.
			SortKey key = (SortKey)_sortKeys.get(i);
			buf.append(getSqlFieldName(key.getFieldNumber())).append(" ").append(key.getOrder()).append(" ").append(sqlNullsOrder).append(",");
		}
		buf.setLength(buf.length() - 1);

		return buf.toString();
	}

	protected List<KeyField> getKeyList() throws ComponentException {
		// Thrown when keys are requested before checkProperty has resolved them.
		if (_sortKeys == null) throw new IllegalStateException("_sortKeys is null.");
		return _sortKeys;
	}

/* ********** inner class ********** */
	class SortKey implements KeyField {
		private int _fieldNumber;
		private String _order;

		public SortKey(int fieldNumber, String order) {
			_fieldNumber = fieldNumber;
			_order = order;
		}

		/**
		 * The sort has one input, so the stream number is ignored and every stream gets the same
		 * field and order.
		 */
		public int getFieldNumber(int streamNumber) {
			return getFieldNumber();
		}

		public int getFieldNumber() {
			return _fieldNumber;
		}

		public String getOrder(int streamNumber) {
			return getOrder();
		}

		public String getOrder() {
			return _order;
		}
	}
}
