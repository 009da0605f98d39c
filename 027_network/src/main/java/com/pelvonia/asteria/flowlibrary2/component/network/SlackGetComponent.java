/*
 * Reads messages from a Slack conversation and emits them as rows of a record stream. execute
 * builds conversations.history parameters from the date and limit properties, then pages through
 * history using the cursor each response returns. For a message that starts a thread, it pages
 * through conversations.replies for that thread instead. Each response passes through a check
 * method that turns HTTP, parse and Slack-level failures into component exceptions, and
 * createValues flattens each kept message into eight columns. One HttpRequest serves every call,
 * so its URI and parameters are reset before each one.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.google.gson.JsonSyntaxException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.network.rest.json.Message;
import com.pelvonia.asteria.flowlibrary2.component.network.rest.json.SlackResponseJsonOfHistory;
import com.pelvonia.asteria.flowlibrary2.component.network.rest.json.SlackResponseJsonOfReplies;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.DateProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.httpclient.HttpClient;
import com.pelvonia.asteria.httpclient.HttpLogger;
import com.pelvonia.asteria.httpclient.HttpMethod;
import com.pelvonia.asteria.httpclient.HttpRequest;
import com.pelvonia.asteria.httpclient.HttpResponse;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.Value;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SlackGetComponent extends SlackComponentBase {

	public static final String COMPONENT_NAME = "SlackGet";
	
	private static final String SLACK_LATEST = "SlackLatest";
	private static final String SLACK_OLDEST = "SlackOldest";
	private static final String SLACK_MESSAGES_LIMIT = "SlackMessagesLimit";
	private static final String SLACK_REPLIES_LIMIT = "SlackRepliesLimit";
	private static final String SLACK_SHOWING_A_THREAD_HAVING_HIDDEN = "SlackShowingAThreadHavingHidden";
	
	private static final String LATEST_ARG_NAME = "latest";
	private static final String OLDEST_ARG_NAME = "oldest";
	private static final String LIMIT_ARG_NAME = "limit";
	private static final String CURSOR_ARG_NAME = "cursor";
	private static final String TIMESTAMP_ARG_NAME = "ts";
	
	private static final String SLACK_URL_HISTORY = "conversations.history";
	private static final String SLACK_URL_REPLIES = "conversations.replies";
	/**
	 * Page size sent as the limit argument on every history and replies request; the overall
	 * limits from the properties are enforced separately by counters in execute.
	 */
	private static final String MAX_MESSAGES_PER_REQUEST = "200";

	
	private DateProperty _slackLatestProp = new DateProperty(SLACK_LATEST, false, true);
	private DateProperty _slackOldestProp = new DateProperty(SLACK_OLDEST, false, true);
	/**
	 * 2147483647 equals Integer.MAX_VALUE, which execute treats as no limit for both message and
	 * reply counts.
	 */
	private IntegerProperty _slackMessagesLimitProp = new IntegerProperty(SLACK_MESSAGES_LIMIT, false, true, 2147483647L);
	private IntegerProperty _slackRepliesLimitProp = new IntegerProperty(SLACK_REPLIES_LIMIT, false, true, 2147483647L);
	/**
	 * When false, a thread whose parent message is marked hidden is dropped together with its
	 * replies.
	 */
	private BooleanProperty _slackShowingAThreadHavingHiddenProp = new BooleanProperty(SLACK_SHOWING_A_THREAD_HAVING_HIDDEN, false, true, false);

	
	/**
	 * Sets the input connector to one link without containers and registers the five properties.
	 */
	public SlackGetComponent() {
		
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptContainer(false);
		getInputConnector().setAcceptType(511);
		
		registerProperty(_slackLatestProp);
		registerProperty(_slackOldestProp);
		registerProperty(_slackMessagesLimitProp);
		registerProperty(_slackRepliesLimitProp);
		registerProperty(_slackShowingAThreadHavingHiddenProp);
	}
	
	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	public boolean execute(ExecuteContext context) throws FlowException {
		
		ExecutionInfo info = initializeExecutionInfo(context);
		HttpClient client = initializeHttpClient(info);
		String encoding = "utf-8";
		
    	HttpLogger log = null;
    	if (context.isDebugInfoEnabled()) {
    		log = new SlackComponentBase.Logger(context);
    	}
    	
    	Map<String, String> historyParams = new HashMap<>();
    	Map<String, String> repliesParams = new HashMap<>();
    	
    	// Latest and oldest are sent only when set and non-blank; Slack expects epoch seconds, so
    	// the millisecond time is truncated, e.g. 5500 ms becomes "5".
    	if (!_slackLatestProp.isNull() && !isEmptyPropertyValue(_slackLatestProp.getValue())) {
			Date latestDate = _slackLatestProp.dateValue();
			String latest = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(latestDate.getTime()));
			historyParams.put(LATEST_ARG_NAME, latest);
    	}
    	
    	if (!_slackOldestProp.isNull() && !isEmptyPropertyValue(_slackOldestProp.getValue())) {
			Date oldestDate = _slackOldestProp.dateValue();
			String oldest = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(oldestDate.getTime()));
			historyParams.put(OLDEST_ARG_NAME, oldest);
    	}
    	
		historyParams.put(LIMIT_ARG_NAME, MAX_MESSAGES_PER_REQUEST);
		repliesParams.put(LIMIT_ARG_NAME, MAX_MESSAGES_PER_REQUEST);

		// An empty, negative or Integer.MAX_VALUE setting leaves the count at Integer.MAX_VALUE,
		// so paging stops only when Slack returns no next cursor. A setting of 0 means the loop
		// below never runs, giving an empty stream with no StatusCode variable because no request
		// is made.
		int initialMessagesCount = (!isEmptyPropertyValue(_slackMessagesLimitProp.getValue()) && _slackMessagesLimitProp.intValue() >= 0 && _slackMessagesLimitProp.intValue() != Integer.MAX_VALUE) ? _slackMessagesLimitProp.intValue() : Integer.MAX_VALUE;
		int initialRepliesCount;
		if (!isEmptyPropertyValue(_slackRepliesLimitProp.getValue()) && _slackRepliesLimitProp.intValue() >= 0 && _slackRepliesLimitProp.intValue() != Integer.MAX_VALUE) {
			// Zero is kept as is rather than incremented, so the loop below treats thread parents
			// as plain messages and fetches no replies.
			if (_slackRepliesLimitProp.intValue() == 0) {
				initialRepliesCount = 0;
			} 
			else {
				initialRepliesCount = _slackRepliesLimitProp.intValue() + 1;	// One more than the limit, counting the thread's parent message.
			}
		}
		else {
			initialRepliesCount = Integer.MAX_VALUE;
		}
		
		HttpResponse response = null;
		
    	try {
    		URL slackUrlHistory = slackApiUrl(SLACK_URL_HISTORY);
    		URL slackUrlReplies = slackApiUrl(SLACK_URL_REPLIES);
    		
    		HttpRequest request = new HttpRequest(HttpMethod.POST, null);
			setHeaders(request, info);

			ArrayList<Value[]> list = new ArrayList<Value[]>();
			
			int messagesCount = initialMessagesCount;
			while (messagesCount > 0) {
				
				// Reset on every page because fetching a thread's replies switches the shared
				// request to the replies endpoint.
				request.setUri(slackUrlHistory);
				setPostParameters(request, encoding, historyParams, info);
				response = doExecute(context, request, client, log, info);
				
				SlackResponseJsonOfHistory responseJsonOfHistory = checkResponseAndGetSlackResponseJsonOfHistory(response, encoding);
				
				Message[] messages = responseJsonOfHistory.getMessages();
				for (Message message : messages) {
					// Non-thread messages, or every message when replies are disabled, are added
					// directly; a thread parent is not added here, only the rows returned by
					// conversations.replies are.
					if (initialRepliesCount <= 0 || message.getThreadTs() == null) {
						list.add(createValues(message));
					}
					else {
						// The continue below also bypasses the messagesCount decrement, so a
						// skipped thread uses up none of the messages limit.
						if (message.getHidden() != null && message.getHidden() && !_slackShowingAThreadHavingHiddenProp.booleanValue()) {
							// Skip hidden thread messages unless they are to be shown.
							continue;
						}
						
						// Drops the cursor left from the previous thread so each thread's replies
						// start from their first page.
						repliesParams.remove(CURSOR_ARG_NAME);
						int repliesCount = initialRepliesCount;
						while (repliesCount > 0) {
							request.setUri(slackUrlReplies);
							repliesParams.put(TIMESTAMP_ARG_NAME, message.getThreadTs());
							setPostParameters(request, encoding, repliesParams, info);
							response = doExecute(context, request, client, log, info);
							SlackResponseJsonOfReplies responseJsonOfReplies = checkResponseAndGetSlackResponseJsonOfReplies(response, encoding);
							
							Message[] replies = responseJsonOfReplies.getReplies();
							
							for (Message reply : replies) {
								list.add(createValues(reply));
								if (--repliesCount <= 0) {
									break;
								}
							}
							
							// A thread's paging stops once its reply budget is spent or Slack
							// reports no further cursor; otherwise the next request carries the
							// returned cursor with the same ts.
							if (repliesCount <= 0 || responseJsonOfReplies.getResponseMetadata() == null || StringUtil.isEmpty(responseJsonOfReplies.getResponseMetadata().getNextCursor())) {
								break;
							}
							
							repliesParams.put(CURSOR_ARG_NAME, responseJsonOfReplies.getResponseMetadata().getNextCursor());
						}
					}
					
					// A thread counts as one message here however many reply rows it produced, so
					// a messages limit of 2 can yield far more than two rows.
					if (--messagesCount <= 0) {
						break;
					}
				}
				
				if (messagesCount <= 0 || responseJsonOfHistory.getResponseMetadata() == null || StringUtil.isEmpty(responseJsonOfHistory.getResponseMetadata().getNextCursor())) {
					break;
				}
				
				historyParams.put(CURSOR_ARG_NAME, responseJsonOfHistory.getResponseMetadata().getNextCursor());
			}
			
			StreamFactoryRecord factory = (StreamFactoryRecord)getOutputConnector().getStreamFactory();
			StreamDataObject os = factory.create(list);
			
			// Holds the last history or replies response, so StatusCode reflects only the final
			// request.
			if (response != null) {
				os.putStreamVariable("StatusCode", new Value(response.getStatusCode()));
			}
			
			setOutputStream(os);
			return true;

    	}
    	catch (Exception caughtException) {
    		// Flow exceptions, including those from the check methods, are rethrown with the
    		// status line and raw body of the most recent response attached; any other exception
    		// is wrapped with message code 9.
    		if (caughtException instanceof FlowException) {
    			FlowException fe = (FlowException)caughtException;
		    	
    			if (response != null) {
		    		fe.addParam("HTTPStatusLine", new Value(response.getStatusLine()));
		    		fe.addParam("HTTPBody", new Value(response.getBody()));
		    	}
		    	throw fe;
    		}
    		throw new ComponentExceptionByMessageCode(this, "9", caughtException.getMessage());
    	}
	}
	
	/**
	 * Returns the parsed history response or throws: a non-success status or missing body gives
	 * code 1, a decoding or JSON syntax error gives code 9, a reply without an ok field gives code
	 * 1 carrying the whole body, and ok false gives code 1 carrying Slack's error string.
	 */
	private SlackResponseJsonOfHistory checkResponseAndGetSlackResponseJsonOfHistory(HttpResponse response, String encoding) throws ComponentException {

		// @param encoding "utf-8"
		
		String responseString;
		SlackResponseJsonOfHistory responseJson;
		SlackResponseJsonOfHistory slackResponseJson;
		
		if (!response.getSuccessful()) {
			throw new ComponentExceptionByMessageCode(this, "1", response.getStatusLine(), 1);
		}
		
		byte[] body = response.getBody();
		if (body == null) {
			throw new ComponentExceptionByMessageCode(this, "1", "no response", 1);
		}
		
		try {
			responseString = new String(body, encoding);
			responseJson = _gson.fromJson(responseString, SlackResponseJsonOfHistory.class);
		}
		catch (UnsupportedEncodingException | JsonSyntaxException e) {
			throw new ComponentExceptionByMessageCode(this, "9", e.getMessage());
		}
		
		if (responseJson.getOk() == null) {
			throw new ComponentExceptionByMessageCode(this, "1", responseString, 1);
		}
		else if (!responseJson.getOk()) {
			throw new ComponentExceptionByMessageCode(this, "1", responseJson.getError(), 1);
		}

		slackResponseJson = responseJson;
		return slackResponseJson;
	}
	
	/**
	 * Same checks, in the same order, as the history variant, but parses into the replies type.
	 */
	private SlackResponseJsonOfReplies checkResponseAndGetSlackResponseJsonOfReplies(HttpResponse response, String encoding) throws ComponentException {

		// @param encoding "utf-8"
		
		String responseString;
		SlackResponseJsonOfReplies responseJson;
		SlackResponseJsonOfReplies slackResponseJson;
		
		if (!response.getSuccessful()) {
			throw new ComponentExceptionByMessageCode(this, "1", response.getStatusLine(), 1);
		}
		
		byte[] body = response.getBody();
		if (body == null) {
			throw new ComponentExceptionByMessageCode(this, "1", "no response", 1);
		}
		
		try {
			responseString = new String(body, encoding);
			responseJson = _gson.fromJson(responseString, SlackResponseJsonOfReplies.class);
		}
		catch (UnsupportedEncodingException | JsonSyntaxException e) {
			throw new ComponentExceptionByMessageCode(this, "9", e.getMessage());
		}
		
		if (responseJson.getOk() == null) {
			throw new ComponentExceptionByMessageCode(this, "1", responseString, 1);
		}
		else if (!responseJson.getOk()) {
			throw new ComponentExceptionByMessageCode(this, "1", responseJson.getError(), 1);
		}

		slackResponseJson = responseJson;
		return slackResponseJson;
	}
	
	/**
	 * Column order is type, user, bot id, text, ts, hidden, parent user id, thread ts; absent
	 * optional fields become empty strings, or false for hidden, while type, text and ts pass
	 * through unchanged.
	 */
	private Value[] createValues(Message message) {
		
		Value values[] = new Value[8];

		values[0] = new Value(message.getType());
		values[1] = new Value((message.getUser() != null) ? message.getUser() : "");
		values[2] = new Value((message.getBotId() != null) ? message.getBotId() : "");
		values[3] = new Value(message.getText());
		values[4] = new Value(message.getTs());
		values[5] = new Value((message.getHidden() != null) ? message.getHidden() : false);
		values[6] = new Value((message.getParentUserId() != null) ? message.getParentUserId() : "");
		values[7] = new Value((message.getThreadTs() != null) ? message.getThreadTs() : "");
		
		return values;
	}
	
	/**
	 * A null value or one whose string form is empty counts as unset, so a blank property behaves
	 * like one never set.
	 */
	private boolean isEmptyPropertyValue(Value value) {
		if (value.isNull()) {
			return true;
		}
		if (value.strValue().equals("")) {
			return true;
		}
		
		return false;
	}
}
