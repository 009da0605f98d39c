/*
 * Runs a user-written SQL statement over any number of linked input streams, taking the query text
 * directly from the SQL property. It supplies no key list, and when asked for the ignore-through
 * stream it returns a new empty stream from the output connector's stream factory.
 */
package com.pelvonia.asteria.flowlibrary2.component.recordsql;

import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;

import java.util.List;

public class RecordSqlComponent extends RecordSqlComponentBase {

	private static final String ERROR_NOT_SQL = "4";

	private static final String COMPONENT_NAME = "RecordSQL";

	private static final String PROP_SQL = "SQL";

	private StringProperty _propSql = new StringProperty(PROP_SQL, true, true);

/* ********** constructor ********** */
	public RecordSqlComponent() {
		getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
		getInputConnector().setAcceptType(112);
		getOutputConnector().setAcceptType(112);

		registerProperty(_propSql);
	}

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	protected void checkProperty() throws ComponentException {
		//property is only SQL.
	}

/* ********** Query Creation ********** */
	protected String getSQL() throws ComponentException {
		String sql = _propSql.strValue();
		// A missing or empty SQL property is reported here, when the query is built, because
		// checkProperty does no validation.
		if (sql == null || sql.length() == 0) {
			throw new ComponentExceptionByMessageCode(this, ERROR_NOT_SQL);
		}
		return _propSql.strValue();
	}

	protected List<KeyField> getKeyList() throws ComponentException {
		// This component has no key list, so any request for one fails.
		throw new UnsupportedOperationException();
	}

	public StreamDataObject getIgnoreThroughStream() throws StreamException {
		return getOutputConnector().getStreamFactory().createEmptyStream();
	}
}
