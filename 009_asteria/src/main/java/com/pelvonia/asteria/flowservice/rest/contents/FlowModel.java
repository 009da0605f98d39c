/*
 * Serves two web API operations over the calling user's flow engine projects. list describes the
 * flows of a named project as an XML document: each flow's public variables, its start component
 * stream fields, and the fields of the stream that feeds an end component. exec runs one flow for
 * the request and waits for it. It turns query parameters into typed variable values and builds an
 * input stream from form fields, multipart parts or the raw request bytes. It then creates a
 * temporary session, queues a work item and waits up to the flow's timeout. The result goes out as
 * raw bytes with X-Fs-* headers or inside an XML result document, and the session and output
 * stream are released in a finally block whatever the outcome.
 */
package com.pelvonia.asteria.flowservice.rest.contents;

import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.execute.SystemVariables;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowengine2.flow.OutputConnector;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowengine2.interfaces.FlowResponse;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.session.FlowSessionManager;
import com.pelvonia.asteria.flowengine2.storage.ProjectManager;
import com.pelvonia.asteria.flowengine2.trigger2.GenericTrigger;
import com.pelvonia.asteria.flowlibrary2.component.control.EndComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.StartComponent;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataJSON;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.util.JsonConvertException;
import com.pelvonia.asteria.flowlibrary2.stream.util.JsonUtil;
import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.flowservice.rest.servlet.BaseFlowServiceModel;
import com.pelvonia.asteria.flowservice.rest.servlet.BytesContents;
import com.pelvonia.asteria.flowservice.rest.servlet.ContentsContext;
import com.pelvonia.asteria.flowservice.rest.util.XMLBuilder;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.StringUtil;
import org.json.JSONObject;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.asteria.value.VariableList;
import com.pelvonia.imime.BooleanHolder;
import com.pelvonia.imime.ByteBuffer;
import com.pelvonia.imime.IEContentDispositionParser;
import com.pelvonia.imime.Part;

import java.io.IOException;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * フローサービスモデルクラス
 */
public class FlowModel extends BaseFlowServiceModel {

	/**
	 * Invoke method name for which supportedFormatType accepts every format type.
	 */
	private final String EXEC_METHOD = "exec";

	/**
	 * Request format suffix that makes exec return the output stream's bytes directly instead of
	 * choosing by format type.
	 */
	private final String SUFFIX_STREAM = "strm";

	/**
	 * Without the option parameter, list keeps only flows whose start component has the first name
	 * and that contain an end component with the second name.
	 */
	private final String WAVEMAKER_START_COMPONENT = "WaveMakerStart";
	private final String WAVEMAKER_END_COMPONENT = "WaveMakerEnd";

	/**
	 * コンストラクタ
	 */
	public FlowModel() {
		super(3);
	}

	@Override
	protected boolean isSupportedMethod(String httpMethod, String controller, String invokeMethod) {
		// Returns false for every combination of HTTP method, controller and invoke method.
		return false;
	}

	/**
	 * list obtains its project manager through this method.
	 */
	protected ProjectManager getProjectManager() {
		return FlowEngine.getProjectManager();
	}

	@Override
	public boolean supportedFormatType(int format) {
		// exec may be called with any format type, because it picks its own output form below (raw
		// bytes or an XML document); other methods defer to the base class.
		if (getContext().getInvokeMethodName().equals(EXEC_METHOD)) {
			return true;
		}
		return super.supportedFormatType(format);
	}

	/**
	 * WebAPI: list実装
	 *
	 */
	public void list() {
		ContentsContext ctx = getContext();
		// The project is looked up under the caller's own user name, so list only reaches that
		// user's projects.
		String projectName = ctx.getParameter("name");
		boolean all = ctx.getBooleanParameter("option", false);
		ProjectId pid = new ProjectId(ctx.getUserName(), projectName);
		ProjectManager pm = getProjectManager();
		Document doc;
		if (pm.exists(pid)) {
			XMLBuilder xml = new XMLBuilder("result");
			Element result = xml.getDocumentElement();
			Element list = xml.element("list", result);
			Project project = pm.getProject(pid);
			int len = project.getFlowCount();
			for (int i = 0; i < len; i++) {
				Flow flow = project.getFlow(i);
				// With option true every flow is listed and createFlowElement finds the end
				// component itself. Otherwise the first end component with the expected name is
				// passed on, so its input stream describes the flow's output.
				if (all) {
					createFlowElement(xml, list, flow, null);
				} else {
					StartComponent start = flow.getStartComponent();
					EndComponent end = null;
					if (start != null && WAVEMAKER_START_COMPONENT.equals(start.getComponentName())) {
						Iterator<Component> itr = flow.components();
						while (itr.hasNext()) {
							Component cmp = itr.next();
							if (cmp.isEndComponent() && WAVEMAKER_END_COMPONENT.equals(cmp.getComponentName())) {
								end = (EndComponent)cmp;
								break;
							}
						}
						if (end != null) {
							createFlowElement(xml, list, flow, end);
						}
					}
				}
			}
			doc = xml.getDocument();
		} else {
			// A missing project yields a not-found error document whose message 2126 carries the
			// requested name.
			doc = getErrorDocument(Const.ErrorType.ERROR_NOT_FOUND, getMessage(2126, projectName));
		}
		// Only format type 2 gets the list JSON formatter; other format types receive the document
		// as built.
		if (ctx.getFormatType() == 2) {
			ctx.setFormatter(new ListJSONFormatter(new String[]{"list", "flow", "stream", "field", "args", "field"}));
		}
		ctx.setContents(doc);
	}

	/**
	 * Walks upstream from the end component's default input connector while that connector has
	 * exactly one link. At each step it returns the linked output connector's stream factory if
	 * that factory defines at least one field, or else moves to the owning component's default
	 * input connector. It returns null at a start component, at a missing entry connector, or at a
	 * connector with zero or several links. Example: for end <- A <- start, where A's output
	 * defines no fields and start's output defines two, the start's factory is returned.
	 */
	private StreamFactory findEndComponentFieldDefinitionOfInputStream(EndComponent end) {
		InputConnector icon = end.getComponentEntrance().getDefaultConnector();
		OutputConnector ocon = null;
		Component cmp;
		while (icon != null && icon.getLinkCount() == 1) {
			ocon = icon.getLink(0).getEntryConnector();
			if (ocon == null) {
				break;
			}
			StreamFactory factory = ocon.getStreamFactory();
			if (factory != null) {
				FieldDefinition fdef = factory.getFieldDefinition();
				if (fdef != null && fdef.getFieldCount() > 0) {
					return factory;
				}
			}
			cmp = ocon.getOwnerComponent();
			// The start component's own output factory has already been checked above, so the walk
			// ends here.
			if (cmp.isStartComponent()) {
				break;
			} else {
				icon = cmp.getComponentEntrance().getDefaultConnector();
				continue;
			}
		}
		return null;
	}

	/**
	 * Appends one flow element with the flow name, an args element and a stream element, and
	 * returns it. When endComponent is null, the first end component in iteration order is used;
	 * with none, the stream element stays empty.
	 */
	private Element createFlowElement(XMLBuilder xml, Element list, Flow flow, EndComponent endComponent) {
		String name = flow.getName();
		Element fe = xml.element("flow", list);
		xml.append(fe, "name", name);

		VariableList vars = flow.getVariables();
		Element args = xml.element("args", fe);
		int size = vars.size();
		for (int k = 0; k < size; k++) {
			name = vars.getName(k);
			// Only public variables are listed, matching the variables exec accepts from query
			// parameters.
			if (flow.isVariablePublic(name)) {
				Element var = xml.element("variable", args);
				xml.append(var, "name", name);
				Value value = vars.getValue(name);
				// A variable without a value is reported as string type, the same default exec
				// uses when it converts query parameters.
				if (value == null) {
					xml.append(var, "type", Value.TYPE_STRING.toString());
				} else {
					xml.append(var, "type", value.getType().toString());
				}
			}
		}
		StartComponent start = flow.getStartComponent();
		if (start != null && start.getStreamFactory() != null) {
			StreamFactory factory = start.getStreamFactory();
			// Start stream fields are only described for factory types 8 and above, and they go
			// into the same args element as the variables, so callers see them as inputs.
			if (factory != null && factory.getType() >= 8) {
				FieldDefinition fdef = factory.getFieldDefinition();
				if (fdef != null && fdef.getFieldCount() > 0) {
					if (args == null) {
						args = xml.element("args", fe);
					}
					appendStreamField(xml, args, fdef);
				}
			}
		}
		EndComponent end = endComponent;
		if (end == null) {
			Iterator<Component> itr = flow.components();
			Component cmp;
			while (itr.hasNext()) {
				cmp = itr.next();
				if (cmp.isEndComponent()) {
					end = (EndComponent)cmp;
					break;
				}
			}
		}
		// The stream element is always created, so every flow element has one even when no output
		// fields are found.
		Element stream = xml.element("stream", fe);
		if (end != null) {
			StreamFactory factory = findEndComponentFieldDefinitionOfInputStream(end);
			if (factory != null) {
				FieldDefinition fdef = factory.getFieldDefinition();
				if (fdef != null && fdef.getFieldCount() > 0) {
					appendStreamField(xml, stream, fdef);
				}
			}
		}
		return fe;
	}

	/**
	 * Adds one field element with name and type for each field, in field definition order.
	 */
	private void appendStreamField(XMLBuilder xml, Element defElement, FieldDefinition fieldDef) {
		int len = fieldDef.getFieldCount();
		for (int i = 0; i < len; i++) {
			Field fld = fieldDef.getField(i);
			Element fd = xml.element("field", defElement);
			xml.append(fd, "name" , fld.getName());
			xml.append(fd, "type", fld.getType().toString());
		}
	}

	/**
	 * WebAPI: exec実装
	 */
	public void exec() {
		ContentsContext context = getContext();
		// The project is resolved under the caller's user name, as in list.
		String projectName = context.getParameter("project");
		String flowName = context.getParameter("flow");

		FlowRequest request = new FlowRequest();
		request.setUserName(context.getUserName());
		request.setProjectName(projectName);
		request.setFlowName(flowName);

		FlowSession session = null;
		StreamDataObject streamData = null;

		try {
			Flow flow = getFlow(new ProjectId(context.getUserName(), projectName), flowName);
			StartComponent startComponent = flow.getStartComponent();
			String encoding = startComponent.getQueryEncoding();
			// The JISAutoDetect setting is replaced by the request's character encoding, with
			// utf-8 when the request declares none; this encoding is then used for parameter
			// conversion and for building the input stream.
			if (encoding.equals("JISAutoDetect")) {
				encoding = context.getRequest().getCharacterEncoding();
				if (encoding == null) {
					encoding = "utf-8";
				}
			}
			VariableList args = null;
			VariableList vars = flow.getVariables();
			int size = vars.size();
			// Only variables that are public and present as query parameters become arguments, and
			// args stays null when none match. Example: with a public variable a and a private
			// variable b, the query a=5&b=6 yields args holding a, converted from "5" to a's
			// declared type, while b is ignored.
			for (int k = 0; k < size; k++) {
				String name = vars.getName(k);
				String queryValue = context.getParameter(name);
				if (flow.isVariablePublic(name) && queryValue != null) {
					if (args == null) {
						args = new VariableList();
					}
					Value value = vars.getValue(k);
					args.putValue(name, newValue((value == null)? Value.TYPE_STRING : value.getType(), queryValue, encoding));
				}
			}
			request.setParams(args);

			StreamDataObject stream = null;
			StreamFactory factory = startComponent.getStreamFactory();
			// A start component without a stream factory gets no input stream.
			if (factory != null) {
				stream = createStreamDataObject(factory, encoding);
			}

			// The session's lifetime is 60000 longer than the flow timeout, so it outlasts the
			// wait below; it is removed in the finally block.
			session = (FlowSession)createSession(context, flow.getTimeout() + 60000L);

			// createWorkInfo looks this session up by id and checks invoke permission before the
			// work item is queued; waitExecute then blocks for at most the flow timeout.
			FlowWorkInfo info = createWorkInfo(request, flow, stream, session.getSessionId());
			FlowEngine.getRequestQueueManager().addWorkInfo(info);
			ExecuteResult result = info.waitExecute(flow.getTimeout());
			// When waitExecute returns null, the work info status selects the engine error: 2141
			// for status 0, 2145 otherwise. Both go to the catch block below.
			if (result == null) {
				if (info.status() == 0) {
					throw new EngineException(2141, session, flow.getFullName());
				} else {
					throw new EngineException(2145, session, flow.getFullName());
				}
			}
			FlowResponse response = new FlowResponse(session.getSessionId(), result);
			streamData = response.getStream();
			String formatSuffix = context.getRequestInfo().getFormatType();
			// The request id is set on the servlet response here, and setupStreamResponseHeader
			// also sets it on the byte contents.
			context.getResponse().setHeader("X-Fs-RequestId", info.getRequestId());
			if (SUFFIX_STREAM.equals(formatSuffix)) {
				// Text streams carry their own encoding into the byte contents; other streams pass
				// null.
				String enc = (streamData instanceof StreamDataText) ? ((StreamDataText)streamData).getEncoding() : null;
				// When the flow returned no stream, an empty body typed application/octet-stream
				// is sent.
				BytesContents contents = new BytesContents((streamData != null) ? streamData.byteValue() : new byte[0],
						(streamData != null) ? getStreamMimeType(streamData.getType()) : "application/octet-stream", enc);
				setupStreamResponseHeader(contents, info.getRequestId(), streamData, context.getEncoding());
				context.setContents(contents);
			} else {
				// A nonzero format type with neither bit 0x4 nor 0x8 set gets an XML result
				// holding the stream and the request id. Example: type 2 gives 2 & 0xc = 0, so
				// XML; type 4 gives 4, so raw bytes.
				if (context.getFormatType() != 0 && (context.getFormatType() & 0xc) <= 0) {
					XMLBuilder xml = new XMLBuilder("result");
					Element root = xml.getDocumentElement();
					if (streamData != null) {
						root.appendChild(convertXMLElement(context, xml, streamData));
					}
					xml.append(root, "id", info.getRequestId());
					context.setContents(xml.getDocument());
				} else {
					String enc = (streamData instanceof StreamDataText) ? ((StreamDataText)streamData).getEncoding() : null;
					// The servlet context guesses the MIME type from the request URI, falling back
					// to application/octet-stream when it finds none.
					String contentType = context.getServletContext().getMimeType(context.getRequest().getRequestURI());
					if (StringUtil.isEmpty(contentType)) {
						contentType = "application/octet-stream";
					}
					BytesContents contents = new BytesContents((streamData != null) ? streamData.byteValue() : new byte[0], contentType, enc);
					setupStreamResponseHeader(contents, info.getRequestId(), streamData, context.getEncoding());
					context.setContents(contents);
				}
			}
		} catch (Exception e) {
			// Any failure, engine errors included, is logged with its stack trace and answered
			// with a bad-request error document carrying the exception message.
			context.getLogger().error(e.getMessage(), e);
			context.setContents(getErrorDocument(Const.ErrorType.ERROR_BAD_REQUEST, e.getMessage()));
		} finally {
			// Cleanup runs on success and failure; streamData is only set once the flow has
			// produced a response.
			if (session != null) {
				removeSession(session);
			}
			if (streamData != null) {
				streamData.clean();
			}
		}
	}

	/**
	 * 返却値XMLドキュメント生成
	 *
	 * @param context コンテキスト
	 * @param xml 返却値ドキュメントビルダ。
	 * @param stream 返却値ストリーム
	 * @return (stream)エレメント
	 */
	protected Element convertXMLElement(ContentsContext context, XMLBuilder xml, StreamDataObject stream)
			throws IOException, StreamException {
		// The stream element is created under the document root, and the data element's content
		// depends on the stream type.
		Element streamElement = xml.element("stream", xml.getDocumentElement());
		String encoding = context.getEncoding();
		Element dataElement = xml.element("data", streamElement);
		// Types 1 and 128 become encoded bytes, and 2 and 4 become text. Types 16, 32 and 64
		// become one record element per record, 8 a single record of parameters, 256 an imported
		// XML document and 512 JSON converted to XML. Any other type leaves data empty.
		switch (stream.getType()) {
		case 1:
		case 128:
			dataElement.setTextContent(encode(stream.byteValue(), encoding));
			break;
		case 2:
		case 4:
			dataElement.setTextContent(new String(stream.strValue().getBytes(encoding), encoding));
			break;
		case 16:
		case 32:
		case 64:
			{
				FieldDefinition fd = stream.getFieldDefinition();
				// Field names are collected once and used both as element names and as record
				// lookup keys.
				String[] fieldNames = new String[fd.getFieldCount()];
				int len = fd.getFieldCount();
				for (int i = 0; i < len; i++) {
					fieldNames[i] = fd.getField(i).getName();
				}
				Record record = stream.getRecord();
				try {
					while (record != null) {
						Element rec = xml.element("record", dataElement);
						len = fd.getFieldCount();
						for (int i = 0; i < len; i++) {
							assignValue(xml.element(fieldNames[i], rec), record.getValue(fieldNames[i]));
						}
						record = record.nextRecord();
					}
				} finally {
					// Records are closed here only when the loop leaves through an exception;
					// after a normal end, record is null and nothing is closed.
					if (record != null) {
						record.closeResources();
					}
				}
			}
			break;
		case 8:
			{
				FieldDefinition pfd = stream.getFieldDefinition();
				StreamDataParameterList plst = ((StreamDataParameterList)stream);
				Element rec = xml.element("record", dataElement);
				int len = pfd.getFieldCount();
				for (int i = 0; i < len; i++) {
					Field f = pfd.getField(i);
					String name = f.getName();
					// An array field gets one element per value, all with the same field name.
					if (f.isArray()) {
						Value[] values = plst.getValueArray(name);
						for (Value v : values) {
							assignValue(xml.element(name, rec), v);
						}
					} else {
						assignValue(xml.element(name, rec), plst.getValue(name));
					}
				}
			}
			break;
		case 256:
			dataElement.appendChild(xml.getDocument().importNode(((StreamDataXML)stream).getDocument(), true));
			break;
		case 512:
			try {
				// The JSON is serialized, parsed again as an org.json object and converted to a
				// type 256 stream, whose document is imported like an XML stream; conversion
				// failures are rethrown as StreamException.
				String json = ((StreamDataJSON) stream).getJson().toString();
				StreamDataXML converted = (StreamDataXML) JsonUtil.convertJsonToStream(
						new JSONObject(json), StreamFactory.getInstance(256));
				dataElement.appendChild(xml.getDocument().importNode(converted.getDocument(), true));
			} catch (JsonConvertException e) {
				throw new StreamException(e);
			}
			break;
		default:
			break;
		}
		// Stream variables are appended under a variables element, one element per variable name.
		if (stream.getStreamVariableCount() > 0) {
			Element vars = xml.element("variables", streamElement);
			Iterator<String> itr = stream.getStreamVariableNames();
			while (itr.hasNext()) {
				String name = itr.next();
				assignValue(xml.element(name, vars), stream.getStreamVariable(name));
			}
		}
		return streamElement;
	}

	/**
	 * Valueクラスのインスタンスをエレメントに対して設定する。
	 *
	 * @param el エレメント
	 * @param value Value値
	 */
	protected void assignValue(Element el, Value value) {
		// A missing or null-valued value gets the isnull attribute set to true and no text. Binary
		// values are written through encode, and all other values as their string form.
		if (value != null && !value.isNull()) {
			if (value.getType() == Value.TYPE_BINARY) {
				try {
					el.setTextContent(encode(value.byteValue()));
				} catch (IOException e) {
					el.setAttribute("isnull", Const.FALSE);
				}
			} else {
				el.setTextContent(value.strValue());
			}
		} else {
			el.setAttribute("isnull", Const.TRUE);
		}
	}

	/**
	 * ワークインスタンス生成
	 *
	 * @param request リクエストオブジェクト
	 * @param flow フロー
	 * @param stream ストリームオブジェクト
	 * @param sessionId セッションID
	 * @return ワークインスタンス
	 * @exception CommunicationException 不正なセッションを検出した場合
	 * @exception EngineException フローの実行権限が無い場合、または実行ユーザーを取得できない場合
	 * @exception StreamException ストリーム処理例外
	 */
	protected FlowWorkInfo createWorkInfo(FlowRequest request, Flow flow, StreamDataObject stream, String sessionId)
			throws CommunicationException, EngineException, StreamException {
		// The session must already exist in the session manager, or message 2203 is logged and a
		// CommunicationException is thrown. It is then reset, and its user must be allowed to
		// invoke the flow, or error 2159 is thrown.
		Logger log = getContext().getLogger();
		FlowSessionManager sm = FlowEngine.getSessionManager();
		FlowSession loginSession = (FlowSession)sm.getSession(sessionId);
		if (loginSession == null) {
			String msg = log.getFormatString(2203, sessionId);
			log.error(2203, sessionId);
			throw new CommunicationException(msg);
		}
		sm.resetSession(sessionId);

		User loginUser = loginSession.getUser();
		if (!flow.isInvokeAllowed(loginUser.getCanonicalName())) {
			String flowname = flow.getFullName();
			throw new EngineException(2159, loginUser.getCanonicalName(), flowname);
		}

		FlowSession session = null;
		// Lookup and creation of the execution session happen under the session manager's lock, so
		// two callers with the same session id cannot both create one.
		synchronized (sm) {
			session = (FlowSession)sm.getSession(request.getSessionId());
			if (session == null) {
				if (request.getSessionId() == null) {
					session = (FlowSession)sm.createSession(request.getLifetime());
				} else {
					session = (FlowSession)sm.createSession(request.getSessionId(), request.getLifetime());
				}
				// The execution user is the login user when the request asks for it; otherwise the
				// named execute user is fetched as the super user. Failure to fetch that user
				// becomes error 2130.
				if (request.isLoginUserAsExecuteUser()) {
					session.setUser(loginUser);
				} else if (request.getExecuteUserName() != null) {
					try {
						session.setUser(FlowEngine.getAACClient().getUser(FlowEngine.getSuperUser(), request.getExecuteUserName()));
					} catch (AACException e) {
						throw new EngineException(2130, request.getExecuteUserName());
					}
				}
			}
		}
		// The work item takes the request's id and execute mode and a management console trigger;
		// stream, parameters and system variables are set only when present.
		FlowWorkInfo info = new FlowWorkInfo(request.getRequestId());
		info.setFlow(flow);
		info.setMode(request.getExecuteMode());
		info.setSession(session);
		info.setTrigger(new GenericTrigger(GenericTrigger.TriggerType.ManagementConsole));
		if (stream != null) {
			info.setStream(stream);
		}
		if (request.getParams() != null) {
			info.setParam(request.getParams());
		}
		if (request.getSystemVariables() != null) {
			info.setSystemVariables(new SystemVariables(request.getSystemVariables()));
		}
		return info;
	}

	/**
	 * レスポンスHttpヘッダ生成。
	 *
	 * @param contents BytesContents
	 * @param requestId リクエストID
	 * @param stream ストリーム
	 * @param encoding 文字コード
	 * @throws IOException I/O例外
	 */
	protected void setupStreamResponseHeader(BytesContents contents, String requestId, StreamDataObject stream, String encoding) throws IOException {
		// Besides the request id, each stream variable with a US-ASCII name and a non-null value
		// becomes a header X-Fs-StreamVar-<name>. Binary values are encoded and then URL-encoded,
		// and text is URL-encoded only when it holds non-ASCII characters. Example: id=42 is sent
		// as 42, while a value containing é is sent URL-encoded. Variables with non-ASCII names
		// are skipped.
		contents.setHeader("X-Fs-RequestId", requestId);
		if (stream != null && stream.getStreamVariableCount() > 0) {
			Iterator<String> itr = stream.getStreamVariableNames();
			while (itr.hasNext()) {
				String name = itr.next();
				Value value = stream.getStreamVariable(name);
				if (isUSASCIICharacters(name)  && value != null && !value.isNull()) {
					String str = null;
					if (value.getType() == Value.TYPE_BINARY) {
						str = getURLEncode(encode(value.byteValue(), encoding), encoding);
					} else {
						str = value.strValue();
						if(!isUSASCIICharacters(str)) {
							str = getURLEncode(str, encoding);
						}
					}
					contents.setHeader("X-Fs-StreamVar-" + name, str);
				}
			}
		}
	}

	/**
	 * 引数の文字列が US-ASCIIかどうかチェックする。
	 *
	 * @param s 文字列
	 * @return US-ASCIIの場合はtrue
	 */
	protected boolean isUSASCIICharacters(String s) {
		for (char ch : s.toCharArray()) {
			// Any character above 0x7f makes the string non-ASCII; an empty string counts as
			// ASCII.
			if (ch > 0x7f) {
				return false;
			}
		}
		return true;
	}

	/**
	 * フローオブジェクトを取得する
	 *
	 * @param projectId プロジェクトID
	 * @param flowName フロー名
	 * @exception EngineException エンジン例外
	 * @return フローオブジェクト
	 */
	protected Flow getFlow(ProjectId projectId, String flowName) throws EngineException {
		// A missing project or flow raises error 2127, naming the project id, or the project id, a
		// dot and the flow name.
		Project project = FlowEngine.getProjectManager().getProject(projectId);
		if (project == null) {
			throw new EngineException(2127, projectId);
		}
		Flow flow = project.getFlow(flowName);
		if (flow == null) {
			throw new EngineException(2127, projectId.toString() + "." + flowName);
		}
		return flow;
	}

	/**
	 * ストリームデータオブジェクト生成
	 *
	 * @param streamFactory ストリームファクトリ
	 * @param encoding 文字コード
	 * @return ストリームデータオブジェクト
	 * @exception StreamException ストリーム例外
	 * @exception IOException IO例外
	 */
	protected StreamDataObject createStreamDataObject(StreamFactory streamFactory, String encoding) throws IOException, StreamException {
		// Returns a parameter list for type 8 factories with at least one field, filled from
		// multipart parts or request parameters. A type 8 factory without fields yields null, and
		// any other type yields a MIME stream over the raw request bytes.
		StreamDataObject stream = null;
		ContentsContext context = getContext();
		String contentType = context.getRequest().getContentType();
		if (streamFactory.getType() == 8) {
			FieldDefinition fdef = streamFactory.getFieldDefinition();
			if (fdef != null && fdef.getFieldCount() > 0) {
				StreamDataParameterList stream2 = ((StreamFactoryParameterList)streamFactory).create();
				stream = stream2;
				// Each part's Content-Disposition name is matched against the field definition,
				// and unknown names are skipped. Binary fields receive the raw body, and other
				// fields receive text decoded with the encoding and converted to the field type.
				// Conversion errors go to context.error and leave the field unset.
				if (contentType != null && contentType.indexOf("multipart/form-data") != -1) {

					Part part = (new StreamDataMIME(getRequestedBytes(encoding))).getPart();
					int len = part.getPartCount();
					for (int i = 0; i < len; i++) {
						Part child = part.getPart(i);
						IEContentDispositionParser parser = new IEContentDispositionParser(encoding);
						if (child.getField("Content-Disposition", parser)) {
							BooleanHolder bh = new BooleanHolder(false);
							String name = parser.getParameter("name", bh);
							if (bh.b) {
								Field f = fdef.getField(name);
								if (f != null) {
									ByteBuffer body = child.getBody();
									if (f.getValueType() == Value.TYPE_BINARY) {
										stream2.setValue(name, new Value(body.toByteArray()));
									} else {
										String value = new String(body.toByteArray(), encoding);
										try {
											stream2.setValue(name, new Value(f.getValueType(), value));
										} catch (ValueConvertException e) {
											context.error(e);
										}
									}
									// A part with a filename also fills a string field named
									// <name>_filename when one exists. Example: a part with name
									// doc and filename a.txt, with fields doc and doc_filename
									// defined, sets both.
									String filename = parser.getParameter("filename", bh);
									if (bh.b) {
										name = name + "_filename";
										f = fdef.getField(name);
										if (f != null && f.getValueType() == Value.TYPE_STRING) {
											stream2.setValue(name, new Value(filename));
										}
									}
								}
							}
						}
					}
				} else {
					// Each field is read from the request parameters, and fields without
					// parameters stay unset. One value is converted to the field type. With
					// several values, an array field takes each value as a separate setValue call,
					// and a non-array field keeps only the first.
					int len = fdef.getFieldCount();
					for (int i = 0; i < len; i++) {
						Field fld = fdef.getField(i);
						String name = fld.getName();
						String[] values = context.getParameters(name);
						if (values != null) {
							try {
								if (values.length == 1) {
									stream2.setValue(name, newValue(fld.getType().toValueType(), values[0], encoding));
								} else if (values.length > 1) {
									if (fld.isArray()) {
										for (String value : values) {
											stream2.setValue(name, new Value(value));
										}
									} else {
										stream2.setValue(name, newValue(fld.getType().toValueType(), values[0], encoding));
									}
								}
							} catch (IOException e) {
								context.error(e);
							} catch (ValueConvertException e) {
								context.error(e);
							}
						}
					}
				}
			}
		} else {
			// All request bytes, read with the encoding, become a MIME stream.
			StreamDataMIME stream2 = new StreamDataMIME(getRequestedBytes(encoding));
			stream = stream2;
		}
		return stream;
	}

	/**
	 * 指定したValue種別から適切なインスタンスを生成する。
	 *
	 * @param valueType Value種別
	 * @param value 値(文字列化状態)
	 * @param encoding encoding
	 * @throws ValueConvertException 変換例外
	 * @throws IOException I/O例外
	 * @return Valueインスタンス
	 */
	protected Value newValue(Value.Type valueType, String value, String encoding) throws ValueConvertException, IOException {
		// Type index 7 values are decoded from the string with the encoding; every other type is
		// parsed by the Value constructor.
		if (valueType.getIndex() == 7) {
			return new Value(decode(value, encoding));
		} else {
			return new Value(valueType, value);
		}
	}

}
