/*
 * Turns SQS queue operations into plugin requests. Each public method creates a request from an
 * SQSPlugin method name, adds its parameters, and sends it through SenderBase. List-shaped replies
 * go through parseContentsListDocument and are mapped row by row to Queue objects from column 0
 * and column 1. getQueueAttributes instead returns the reply document as is.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sqs.plugin;

import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowlibrary2.component.amazon.plugin.ContentsList;
import com.pelvonia.asteria.flowlibrary2.component.amazon.plugin.Row;
import com.pelvonia.asteria.flowlibrary2.component.amazon.plugin.SenderBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

public class Sender extends SenderBase implements SQSPlugin {
	public Sender(Context context) {
		super(context);
	}

	/**
	 * キューのリストを取得する
	 */
	public List<Queue> getQueues() throws IOException {
		PluginRequest req = createRequest(SQSPlugin.METHOD_GET_QUEUES);
		// A reply with no rows yields an empty list, not null.
		return convert(parseContentsListDocument(send(req).getDocument()));
	}

	private List<Queue> convert(ContentsList<Row> list) {
		List<Queue> ret = new ArrayList<Queue>();
		for (Row r : list) {
			// Column 0 becomes the first Queue argument and column 1 the second; the single-row
			// convert below must keep this order.
			ret.add(new Queue(r.first(), r.get(1)));
		}
		return ret;
	}

	/**
	 * キューのパラメタを取得する
	 */
	public Document getQueueAttributes(String url) throws IOException {
		PluginRequest req = createRequest(SQSPlugin.METHOD_GET_QUEUE_ATTRIBUTE);
		req.setParamString(SQSPlugin.PARAM_QUEUE_URL, url);
		return send(req).getDocument();
	}

	/**
	 * キューを作成する
	 */
	public Queue createQueue(String name) throws IOException {
		PluginRequest req = createRequest(SQSPlugin.METHOD_CREATE_QUEUE);
		req.setParamString(SQSPlugin.PARAM_NAME, name);
		ContentsList<Row> list = parseContentsListDocument(send(req).getDocument());
		// Only the first row of the reply is used; a reply with no rows gives null, so callers
		// must check for null.
		return list.isEmpty() ? null : convert(list.get(0));
	}

	/**
	 * キューを削除する
	 */
	public Queue deleteQueue(String url) throws IOException {
		PluginRequest req = createRequest(SQSPlugin.METHOD_DELETE_QUEUE);
		req.setParamString(SQSPlugin.PARAM_QUEUE_URL, url);
		ContentsList<Row> list = parseContentsListDocument(send(req).getDocument());
		// As in createQueue, the first reply row is returned, or null when the reply has no rows.
		return list.isEmpty() ? null : convert(list.get(0));
	}

	/**
	 * Passes the columns in the same order as the list conversion: the first column goes
	 * first. A null row gives null.
	 */
	private Queue convert(final Row r) {
		if (r == null) return null;
		return new Queue(r.first(), r.get(1));
	}
}
