/*
 * Reads input records that each carry a record ID, a process-management action, an assignee and an
 * optional revision, and sends them to kintone through the connection's updateStatus in batches no
 * larger than the API limit. Each response becomes an ID and revision pair, and those pairs form
 * the output stream once all input is read. The four request lists are parallel, so index i in
 * each holds one input record's values, and they are filled and cleared together.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone;

import com.cybozu.kintone.database.Response;
import com.cybozu.kintone.database.exception.DBException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * プロセス管理のアクションを実行します。
 */
public class KintoneStatusUpdateComponent extends KintoneRecordComponentBase {
	public static final String	COMPONENT_NAME	= "KintoneStatusUpdate";	//コンポーネント名

	//＜Input＞
	public static final String INPUT_FIELD_ID = "Id";	// プロセス管理を利用しているレコードのID
	public static final String INPUT_FIELD_ACTION = "Action";	// プロセス管理のアクション
	public static final String INPUT_FIELD_ASSIGNEE = "Assignee";	// 作業者
	public static final String INPUT_FIELD_REVISION = "Revision";	// リビジョン(任意項目)

	public KintoneStatusUpdateComponent() {
		getInputConnector().setAcceptType(16);
		getOutputConnector().setAcceptType(16);
	}

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	public void init(ExecuteContext context) throws FlowException {
		super.init(context);
	}

	@Override
	protected boolean doExecute(ExecuteContext context) throws DBException, FlowException {
		long appId = getAppId();
		int apiLimit = getAPILimit();

		// Sized to the API limit because a batch never grows past it before being sent.
		List<Long> ids = new ArrayList<>(apiLimit);
		List<String> actions = new ArrayList<>(apiLimit);
		List<String> assignees = new ArrayList<>(apiLimit);
		List<Long> revisions = new ArrayList<>(apiLimit);
		List<Value[]> outputValuesList = new ArrayList<>();

		com.pelvonia.asteria.flowlibrary2.stream.Record inputRecord = getInputConnector().getStream().getRecord();
		int count = 0;

		try {
			while (inputRecord != null) {
				ids.add(inputRecord.getValue(INPUT_FIELD_ID).longValue());
				actions.add(inputRecord.getValue(INPUT_FIELD_ACTION).strValue());
				assignees.add(inputRecord.getValue(INPUT_FIELD_ASSIGNEE).strValue());
				Value revision = inputRecord.getValue(INPUT_FIELD_REVISION);
				// A missing, zero or negative revision is sent as -1, so a revision of 0 goes out
				// as -1L.
				if (revision != null && revision.longValue() > 0) {
					revisions.add(revision.longValue());
				} else {
					revisions.add(-1L);
				}

				++count;
				// With a limit of 100 and 250 records, this sends two batches of 100, and the
				// remaining 50 go in the final call below.
				if (count == apiLimit) {
					callUpdateStatus(appId, ids, actions, assignees, revisions, outputValuesList);
					ids.clear();
					actions.clear();
					assignees.clear();
					revisions.clear();
					count = 0;
				}
				inputRecord = inputRecord.nextRecord();
				// Called once per record so the engine sees progress during long inputs.
				context.notifyRunning();
			}
		} finally {
			// On a normal exit inputRecord is null, so this only closes resources when an
			// exception leaves the loop early.
			if (inputRecord != null) {
				inputRecord.closeResources();
			}
		}

		// 最後の API コール
		if (count > 0) {
			// With no input records, no call is made and the output stream is empty.
			callUpdateStatus(appId, ids, actions, assignees, revisions, outputValuesList);
		}

		getOutputConnector().setStream(createStream(outputValuesList));

		return true;
	}

	private void callUpdateStatus(long appId, List<Long> ids, List<String> actions,
		List<String> assignees, List<Long> revisions, List<Value[]> outputValuesList)
	throws DBException {

		List<Response> responses = getConnection().updateStatus(appId, ids, actions, assignees, revisions);
		// Output rows follow the order of the responses, with the ID first and the revision
		// second.
		for (Response response : responses) {
			Value[] values = new Value[2];
			values[0] = new Value(response.getId());
			values[1] = new Value(response.getRevision());
			outputValuesList.add(values);
		}
	}

	private StreamDataObject createStream(List<Value[]> valuesList) throws StreamException {
		return ((StreamFactoryRecord)getOutputConnector().getStreamFactory()).create(valuesList);
	}
}
