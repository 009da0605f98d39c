/*
 * Publishes a local data file to a Tableau server as a data source through its REST API, then
 * emits one record describing the published data source. execute resolves the file against the
 * home-directory settings, and publish signs in, resolves the target project ID, uploads the file
 * in chunks to an upload session, commits it with a publish call and signs out in a finally block.
 * The token from sign-in is set on the client and is also written into every multipart request
 * built here. Tableau API errors become flow exceptions with the API error state, while HTTP, URI
 * and I/O failures get the connect error state.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau;

import com.google.gson.Gson;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.Transaction;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.file.FileOperationComponent;
import com.pelvonia.asteria.flowlibrary2.component.tableau.connection.TableauConnectionEntry;
import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.TableauApiException;
import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.TableauClient;
import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.TableauResponse;
import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.TableauUtil;
import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.json.Credentials;
import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.json.CredentialsInfo;
import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.json.Datasource;
import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.json.DatasourceInfo;
import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.json.FileUpload;
import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.json.FileUploadInfo;
import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.json.Project;
import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.json.ProjectInfo;
import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.method.AppendToFileUpload;
import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.method.InitiateFileUpload;
import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.method.PublishDataSource;
import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.method.QueryProjects;
import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.method.SignIn;
import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.method.SignOut;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.property.ValueProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.httpclient.HttpException;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.imime.ByteBuffer;
import com.pelvonia.imime.ContentTypeParser;
import com.pelvonia.imime.Part;
import com.pelvonia.imime.SimpleParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class TableauPublishComponent extends TableauComponentBase
	implements Transaction
{
	private static final String COMPONENT_NAME = "TableauPublish";

	/**
	 * Chunk size in megabytes: the upload buffer is 1024 * 1024 * ChunkSize bytes, so the default
	 * of 5 gives 5,242,880 bytes per append request.
	 */
	private static final int DEFAULT_CHUNK_SIZE = 5;

	/**
	 * Number of projects requested per QueryProjects page while collecting every project in
	 * getProjectId.
	 */
	private static final int DEFAULT_QUERY_PROJECT_PAGE_SIZE = 100;

	/**
	 * Error states given to the exception properties and to the thrown exceptions, separating
	 * Tableau API errors from transport failures.
	 */
	private static final int ERROR_STATE_API = 1;
	private static final int ERROR_STATE_CONNECT = 2;

	/**
	 * Message codes passed to ComponentExceptionByMessageCode; the 2xx and 3xx codes go with the
	 * API and connect states.
	 */
	private static final String ERROR_CODE_REQUIED_PARAMETER_NOT_SPECIFIED = "1";
	private static final String ERROR_CODE_FILE_NOT_FOUND = "2";
	private static final String ERROR_CODE_FAILED_READ_FILE = "3";
	private static final String ERROR_CODE_PROJECT_NOT_FOUND = "4";

	private static final String ERROR_CODE_API_ERROR = "201";
	private static final String ERROR_CODE_FAILED_CONECT_TO_SERVER = "301";

	private static final String PROP_CONNECTION = "Connection";
	private static final String PROP_FILE_PATH = "FilePath";
	private static final String PROP_HOME_DIRECTORY = "HomeDirectory";
	private static final String PROP_ALLOW_ABSOLUTE = "AllowAbsolute";
	private static final String PROP_ALLOW_UPDIR = "AllowUpDir";
	private static final String PROP_PROJECT_NAME = "ProjectName";
	private static final String PROP_PATH_SEPARATOR = "PathSeparator";
	private static final String PROP_DATASOURCE_NAME = "DatasourceName";
	private static final String PROP_PUBLISH_MODE = "PublishMode";
	private static final String PROP_ALLOW_OVERWRITE = "AllowOverwrite";
	private static final String PROP_CHUNK_SIZE = "ChunkSize";
	private static final String PROP_API_EXCEPTION = "ApiException";
	private static final String PROP_CONNECT_EXCEPTION = "ConnectException";

	/**
	 * Allowed PublishMode values; only "append" turns on the append flag of the publish request.
	 */
	public static final String PUBLISH_MODE_NEW = "new";
	public static final String PUBLISH_MODE_APPEND = "append";

	private static final String EXCEPTION_PARAM_1_NAME_ERROR_CODE = "ErrorCode";
	private static final String EXCEPTION_PARAM_2_NAME_SUMMARY = "Summary";
	private static final String EXCEPTION_PARAM_3_NAME_DETAIL = "Detail";

	/**
	 * Resolved in publish to the TableauConnectionEntry that supplies sign-in data to the client.
	 */
	private ConnectionProperty _propConnection = new ConnectionProperty(
		"TableauConnection", PROP_CONNECTION, false);
	private StringProperty _propFilePath = new StringProperty(
		PROP_FILE_PATH, true, true);
	/**
	 * Resolves FilePath to a File; its absolute-path and up-directory permissions are copied from
	 * the two boolean properties in init.
	 */
	private PathResolverProperty _propHomeMode = new PathResolverProperty(
		PROP_HOME_DIRECTORY, "Relative");
	private BooleanProperty _propAllowAbsolute = new BooleanProperty(
		PROP_ALLOW_ABSOLUTE, true, true, true);
	private BooleanProperty _propAllowUpDir = new BooleanProperty(
		PROP_ALLOW_UPDIR, true, true, true);
	private StringProperty _propProjectName = new StringProperty(
		PROP_PROJECT_NAME, true, true);
	/**
	 * Joins parent and child project names when building the paths that ProjectName is matched
	 * against.
	 */
	private StringProperty _propPathSeparator = new StringProperty(
		PROP_PATH_SEPARATOR, true, true);
	/**
	 * Optional; when null the data source is named after the file's base name.
	 */
	private StringProperty _propDatasourceName = new StringProperty(
		PROP_DATASOURCE_NAME, false, true);
	private EnumProperty _propPublishMode = new EnumProperty(
		PROP_PUBLISH_MODE, true, false, PUBLISH_MODE_NEW);
	private BooleanProperty _propAllowOverwrite = new BooleanProperty(
		PROP_ALLOW_OVERWRITE, true, true, false);
	private IntegerProperty _propChunkSize = new IntegerProperty(
		PROP_CHUNK_SIZE, true, false, DEFAULT_CHUNK_SIZE);
	private ExceptionProperty _propApiException = new ExceptionProperty(
		PROP_API_EXCEPTION, ERROR_STATE_API);
	private ExceptionProperty _propConnectException = new ExceptionProperty(
		PROP_CONNECT_EXCEPTION, ERROR_STATE_CONNECT);

	/**
	 * One Gson instance parses every response and serializes the publish payload.
	 */
	private Gson _gson = new Gson();

	@Override
	public String getComponentName()
	{
		return COMPONENT_NAME;
	}

	public TableauPublishComponent()
	{
		// Values for the connectors are kept as given.
		getInputConnector().setAcceptType(511);
		getOutputConnector().setAcceptType(16);

		// Limits PublishMode to the two supported values before the property is registered.
		_propPublishMode.addEnumeration(PUBLISH_MODE_NEW);
		_propPublishMode.addEnumeration(PUBLISH_MODE_APPEND);

		registerProperty(_propConnection);
		registerProperty(_propFilePath);
		registerProperty(_propHomeMode);
		registerProperty(_propAllowAbsolute);
		registerProperty(_propAllowUpDir);
		registerProperty(_propProjectName);
		registerProperty(_propPathSeparator);
		registerProperty(_propDatasourceName);
		registerProperty(_propPublishMode);
		registerProperty(_propAllowOverwrite);
		registerProperty(_propChunkSize);
		registerProperty(_propApiException);
		registerProperty(_propConnectException);
	}

	@Override
	public void init(ExecuteContext context)
		throws FlowException
	{
		// Runs before execute so that the resolver applies the configured permissions when
		// FilePath is resolved.
		_propHomeMode.setAllowAbsolute(_propAllowAbsolute.booleanValue());
		_propHomeMode.setAllowUpDir(_propAllowUpDir.booleanValue());
	}

	@Override
	public boolean execute(ExecuteContext context)
		throws FlowException
	{
		// getPropertyValue throws the required-parameter error if the path is null or empty.
		String strFilePath = getPropertyValue(_propFilePath).strValue();
		File tableauDataFile = FileOperationComponent.getFile(this, context, _propHomeMode, strFilePath);
		// Checking existence first makes a missing file fail before any sign-in request is sent.
		if (Files.exists(tableauDataFile.toPath()) == false)
		{
			throw new ComponentExceptionByMessageCode(this,
				ERROR_CODE_FILE_NOT_FOUND, getFullPath(tableauDataFile));
		}

		try
		{
			// publish returns the nine fields of the published data source, which become a single
			// output record.
			Value[] values = publish(context, tableauDataFile);
			setOutputStream(createOutputStream(values));
		}
		catch (TableauApiException e)
		{
			// API errors keep the server's code, summary and detail through
			// createFlowExceptionForTableauApiException.
			throw createFlowExceptionForTableauApiException(e, ERROR_CODE_API_ERROR, ERROR_STATE_API);
		}
		catch (HttpException|URISyntaxException|IOException e)
		{
			// Any transport, URI or I/O failure during publishing is reported as a connection
			// failure, with the cause attached.
			ComponentExceptionByMessageCode ex =
				new ComponentExceptionByMessageCode(this, ERROR_CODE_FAILED_CONECT_TO_SERVER, ERROR_STATE_CONNECT);
			ex.setOriginalException(e);
			throw ex;
		}

		return true;
	}

	private Value[] publish(ExecuteContext context, File datasourceFile)
		throws TableauApiException, HttpException, URISyntaxException, IOException, FlowException
	{
		TableauConnectionEntry connectionEntry =
			(TableauConnectionEntry)_propConnection.getEntry(context);
		// A new client per execution; it holds the token set below for the later calls.
		TableauClient tableauClient = new TableauClient(context, connectionEntry);

		//loginする。
		Credentials credentials = signIn(tableauClient, connectionEntry);
		String token = credentials.getToken();
		// Calls after sign-in need the token, and it is also passed down to the multipart headers.
		tableauClient.setToken(token);

		// Sign-out runs in finally so the session is closed even when the project lookup or upload
		// fails; a failed sign-in never gets here.
		try
		{
			// The site ID from the sign-in response scopes the project query, upload session and
			// publish call.
			String projectId = getProjectId(tableauClient, credentials.getSite().getId());
			Datasource datasource= invokePublishDatasourceChunked(
				tableauClient, connectionEntry, token, credentials.getSite().getId(), projectId, datasourceFile);
			return createValues(datasource);
		}
		finally
		{
			//ログアウト
			signOut(tableauClient);
		}
	}

	/**
	 * Signs in with credentials built from the connection entry and returns the parsed
	 * credentials, which carry the token and site.
	 */
	private Credentials signIn(TableauClient tableauClient, TableauConnectionEntry connectionEntry)
		throws TableauApiException, HttpException, URISyntaxException, IOException
	{
		CredentialsInfo requestCredentialsInfo = TableauUtil.createCredentialsInfo(connectionEntry);
		TableauResponse response = tableauClient.invoke(new SignIn(requestCredentialsInfo));
		CredentialsInfo credentialsInfo = _gson.fromJson(response.getResponseJson(), CredentialsInfo.class);
		return credentialsInfo.getCredentials();
	}

	private void signOut(TableauClient tableauClient)
		throws TableauApiException, HttpException, URISyntaxException, IOException
	{
		tableauClient.invoke(new SignOut());
	}

	/**
	 * Collects all projects page by page, maps each to its full separator-joined path, and returns
	 * the ID whose path equals ProjectName.
	 */
	private String getProjectId(TableauClient tableauClient, String siteId)
		throws TableauApiException, HttpException, URISyntaxException, IOException, FlowException
	{
		int pageNumber = 1;
		int totalAvailable = 0;

		//プロジェクトは２ページ目以降も存在する可能性があるので、すべて取得する。
		List<Project> allProjects = new ArrayList<>();

		// Example: with 250 projects and pages of 100, pages 1 to 3 are fetched, giving totals
		// 100, 200 and 250, and the loop stops because 250 is not below 250.
		do
		{
			TableauResponse response = tableauClient.invoke(
				new QueryProjects(siteId, DEFAULT_QUERY_PROJECT_PAGE_SIZE, pageNumber));

			ProjectInfo projectInfo = _gson.fromJson(response.getResponseJson(), ProjectInfo.class);
			// parseInt throws NumberFormatException if the pagination total is not a number.
			totalAvailable = Integer.parseInt(projectInfo.getPagination().getTotalAvailable());

			List<Project> currentProjects = projectInfo.getProjects().getProject();
			// An empty page ends the loop even if fewer projects than the reported total were
			// gathered.
			if ((currentProjects.size() == 0))
				break;

			allProjects.addAll(currentProjects);
			pageNumber++;

			//全部取得するまで繰り返す
		} while (allProjects.size() < totalAvailable);

		Map<String, String> projectPathMap = getProjectPathMap(allProjects, _propPathSeparator.strValue());

		String projectName = _propProjectName.strValue();
		// Matching is an exact string comparison; a project "Sales" under "Finance" with separator
		// "/" must be given as "Finance/Sales".
		String projectId = projectPathMap.get(_propProjectName.strValue());
		if (projectId == null)
			//プロジェクトIDが未取得。プロジェクトが存在しない可能性があるのでエラーとして扱う。
			throw new ComponentExceptionByMessageCode(this, ERROR_CODE_PROJECT_NOT_FOUND, projectName);

		return projectId;
	}

	/**
	 * Top-level projects are keyed by their bare name and nested ones by their full path; when two
	 * projects share a key, the one later in the list wins.
	 */
	private Map<String, String> getProjectPathMap(List<Project> projects, String separator)
	{
		Map<String, String> projectPathMap = new HashMap<>();

		for (Project project : projects)
		{
			if (project.getParentProjectId() == null)
			{
				projectPathMap.put(project.getName(), project.getId());
				continue;
			}
			else
			{
				String projectPath = getNestedProjectPath(projects, project, separator, project.getName());
				projectPathMap.put(projectPath, project.getId());
			}
		}

		return projectPathMap;
	}

	/**
	 * Walks up the parent chain, adding each parent name and the separator in front of path. For C
	 * under B under A, the call for C gives "B/C", recurses on B to give "A/B/C", then stops at
	 * root A. If a parent is not in the list, the path built so far is returned.
	 */
	private String getNestedProjectPath(List<Project> projects, Project childProject, String separator, String path)
	{
		for (Project project : projects)
		{
			if (project.getId().equals(childProject.getParentProjectId()) == false)
				continue;

			path = project.getName() + separator + path;

			if (project.getParentProjectId() != null)
				return getNestedProjectPath(projects, project, separator, path);
			else
				break;
		}

		return path;
	}

	/**
	 * Opens an upload session, appends the file in chunks, then publishes the session under the
	 * resolved name and project.
	 */
	private Datasource invokePublishDatasourceChunked(
		TableauClient tableauClient, TableauConnectionEntry connectionEntry,
		String token, String siteId, String projectId, File datasourceFile)
		throws TableauApiException, FlowException, HttpException, URISyntaxException, IOException
	{
		FileUpload fileUpload = initiateFileUpload(tableauClient, siteId);
		// An int array size, so ChunkSize is bounded by Java's array size limit.
		byte[] buffer = new byte[1024 * 1024 * _propChunkSize.intValue()];
		int numReadBytes = 0;
		// The same generated file name is used in every chunk part of this upload.
		String tmpFileName = new UUID() + ".tmp";

		try (FileInputStream inputStream = new FileInputStream(datasourceFile))
		{
			// Each append returns an updated FileUpload and the next append uses its session ID;
			// an empty file makes no append and publishes the session from initiateFileUpload.
			while((numReadBytes = inputStream.read(buffer)) != -1)
				fileUpload = appendToFileUpload(
					tableauClient, token, siteId, fileUpload.getUploadSessionId(), buffer, numReadBytes, tmpFileName);
		}
		catch(IOException e)
		{
			// This catch also covers IOExceptions from the append calls inside the try, which are
			// reported as a file-read failure.
			ComponentExceptionByMessageCode ex =
				new ComponentExceptionByMessageCode(this, ERROR_CODE_FAILED_READ_FILE, getFullPath(datasourceFile));
			ex.setOriginalException(e);
			throw ex;
		}

		String datasourceName =
			_propDatasourceName.isNull()? FilenameUtils.getBaseName(datasourceFile.getName())
			: _propDatasourceName.strValue();

		// The extension becomes the data source file type of the publish request, e.g.
		// "sales.hyper" gives "hyper".
		String extension = FilenameUtils.getExtension(datasourceFile.getName());

		return publishDataSource(
			tableauClient, connectionEntry, token,
			siteId, fileUpload.getUploadSessionId(), extension,
			projectId, datasourceName);
	}

	private FileUpload initiateFileUpload(TableauClient tableauClient, String siteId)
		throws TableauApiException, HttpException, URISyntaxException, IOException
	{
		TableauResponse response = tableauClient.invoke(new InitiateFileUpload(siteId));
		FileUploadInfo fileUploadInfo = _gson.fromJson(response.getResponseJson(), FileUploadInfo.class);
		return fileUploadInfo.getFileUpload();
	}

	/**
	 * Sends one chunk as a multipart request with an empty request_payload part followed by the
	 * file part, and returns the server's upload state.
	 */
	private FileUpload appendToFileUpload(
		TableauClient tableauClient, String token, String siteId, String uploadSessionId,
		byte[] chunk, int numChunkBytes, String tmpFileName)
		throws TableauApiException, HttpException, URISyntaxException, IOException
	{
		chunk = getCorrectSizeChunkByte(chunk, numChunkBytes);

		Part part = createBasePartForPublish(token);
		// With null, the JSON part has headers but no body.
		part.appendPart(createJsonPart(null));//can set null
		part.appendPart(createDatasourcePart(chunk, tmpFileName));

		TableauResponse response = tableauClient.invoke(new AppendToFileUpload(siteId, uploadSessionId, part));
		FileUploadInfo fileUploadInfo = _gson.fromJson(response.getResponseJson(), FileUploadInfo.class);
		return fileUploadInfo.getFileUpload();
	}

	/**
	 * Returns the buffer itself after a full read and a trimmed copy after a short read. For
	 * example, a 12 MB file in 5 MB chunks sends 5, 5 and 2 MB, and the last chunk is copied into
	 * a 2 MB array so that stale bytes are not sent.
	 */
	private byte[] getCorrectSizeChunkByte(byte[] chunk, int numChunkBytes)
	{
		if (numChunkBytes == chunk.length)
			return chunk;

		byte[] copyBuffer = new byte[numChunkBytes];
		System.arraycopy(chunk, 0, copyBuffer, 0, numChunkBytes);

		return copyBuffer;
	}

	/**
	 * Commits the upload session as a data source; overwrite comes from AllowOverwrite and append
	 * from PublishMode.
	 */
	private Datasource publishDataSource(
		TableauClient tableauClient, TableauConnectionEntry connectionEntry,
		String token, String siteId, String uploadSessionId, String datasourceFileType,
		String projectId, String datasourceName)
		throws TableauApiException, HttpException, URISyntaxException, IOException
	{
		Part part = createBasePartForPublish(token);
		part.appendPart(createJsonPart(createDatasourceInfo(projectId, datasourceName)));

		TableauResponse response = tableauClient.invoke(
			new PublishDataSource(
				siteId, uploadSessionId, datasourceFileType, _propAllowOverwrite.booleanValue(),
				isAllowAppend(),
				part));

		DatasourceInfo datasourceInfo = _gson.fromJson(response.getResponseJson(), DatasourceInfo.class);
		return datasourceInfo.getDatasource();
	}

	/**
	 * Common headers for the multipart requests: the auth token, a multipart/mixed type with a
	 * fresh UUID boundary per request, and a JSON Accept.
	 */
	private Part createBasePartForPublish(String token)
	{
		Part part = new Part();
		part.setField("X-Tableau-Auth", new SimpleParser(token, true));

		ContentTypeParser contentType = new ContentTypeParser("multipart", "mixed");
		contentType.setParameter("boundary", new UUID().toString());
		contentType.setParameter("charset", TableauClient.DEFAULT_CHARSET);
		part.setField("Content-Type", contentType);

		part.setField("Accept", new SimpleParser("application/json", true));

		return part;
	}

	/**
	 * File part named tableau_file, carrying the chunk bytes as octet-stream.
	 */
	private Part createDatasourcePart(byte[] buffer, String tmpFileName)
	{
		Part part = new Part();
		part.setField("Content-Disposition", new SimpleParser(
			"name=\"tableau_file\"; filename=\"" + tmpFileName + "\"", true));

		ContentTypeParser contentType = new ContentTypeParser("application", "octet-stream");
		part.setField("Content-Type", contentType);

		part.setBody(new ByteBuffer(buffer));

		return part;
	}

	/**
	 * The request_payload part; the body is the JSON of datasourceInfo when it is given.
	 */
	private Part createJsonPart(DatasourceInfo datasourceInfo)
	{
		Part part = new Part();

		ContentTypeParser contentType = new ContentTypeParser("application", "json");
		contentType.setParameter("charset", TableauClient.DEFAULT_CHARSET);
		part.setField("Content-Type", contentType);

		part.setField("Content-Disposition", new SimpleParser("name=\"request_payload\"", true));

		if (datasourceInfo != null)
			part.setBodyText(_gson.toJson(datasourceInfo));

		return part;
	}

	/**
	 * Only the data source name and project ID are set; the rest of the payload is left unset.
	 */
	private DatasourceInfo createDatasourceInfo(String projectId, String datasourceName)
	{
		Project project = new Project();
		project.setId(projectId);

		Datasource datasource = new Datasource();
		datasource.setName(datasourceName);
		datasource.setProject(project);

		DatasourceInfo datasourceInfo = new DatasourceInfo();
		datasourceInfo.setDatasource(datasource);

		return datasourceInfo;
	}

	/**
	 * Rejects a required property whose value is null or an empty string, naming the property in
	 * the error.
	 */
	private Value getPropertyValue(ValueProperty property) throws ComponentExceptionByMessageCode
	{
		Value value = property.getValue();

		if (property.isRequired() && (value.isNull() || value.strValue().isEmpty()))
			throw new ComponentExceptionByMessageCode(
				this, ERROR_CODE_REQUIED_PARAMETER_NOT_SPECIFIED, property.getName());

		return value;
	}

	/**
	 * Used for error messages; falls back to the absolute path when canonical resolution fails.
	 */
	private String getFullPath(File file)
	{
		try
		{
			return file.getCanonicalPath();
		}
		catch(IOException e)
		{
			return file.getAbsolutePath();
		}
	}

	/**
	 * Wraps the single record in a list and builds the output through the connector's record
	 * stream factory.
	 */
	private StreamDataObject createOutputStream(Value[] values)
		throws StreamException
	{
		List<Value[]> valuesList = new ArrayList<>(1);
		valuesList.add(values);

		return ((StreamFactoryRecord)(Object)getOutputConnector().getStreamFactory()).create(valuesList);
	}

	/**
	 * Field order of the output record: ID, name, content URL, webpage URL, type, created,
	 * updated, project ID, project name.
	 */
	private Value[] createValues(Datasource datasource)
	{
		Value[] values = new Value[9];
		values[0] = new Value(datasource.getId());
		values[1] = new Value(datasource.getName());
		values[2] = new Value(datasource.getContentUrl());
		values[3] = new Value(datasource.getWebpageUrl());
		values[4] = new Value(datasource.getType());
		values[5] = new Value(datasource.getCreatedAt());
		values[6] = new Value(datasource.getUpdatedAt());
		values[7] = new Value(datasource.getProject().getId());
		values[8] = new Value(datasource.getProject().getName());

		return values;
	}

	/**
	 * Treats a PublishMode value that cannot be read as "not append".
	 */
	private boolean isAllowAppend()
	{
		try
		{
			return _propPublishMode.strValue().equals(PUBLISH_MODE_APPEND);
		}
		catch (PropertyException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Without an error body, the summary falls back to the HTTP status line and the code and
	 * detail are null; the three values are also attached as named exception parameters.
	 */
	private FlowException createFlowExceptionForTableauApiException(
		TableauApiException e, String key, int state)
	{
		com.pelvonia.asteria.flowlibrary2.component.tableau.rest.json.Error error = e.getError();
		String errorCode = error != null ? error.getCode() : null;
		String summary = error != null ? error.getSummary() : e.getStatusLine();
		String detail = error != null ? error.getDetail() : null;

		ComponentExceptionByMessageCode exception =
			new ComponentExceptionByMessageCode(this, key, errorCode, summary, detail, state);
		exception.setOriginalException(e);

		exception.addParam(EXCEPTION_PARAM_1_NAME_ERROR_CODE, new Value(errorCode));
		exception.addParam(EXCEPTION_PARAM_2_NAME_SUMMARY, new Value(summary));
		exception.addParam(EXCEPTION_PARAM_3_NAME_DETAIL, new Value(detail));

		return exception;
	}
}
