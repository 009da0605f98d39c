/*
 * Uploads one or more local files to kintone and outputs, for each file, a record holding the
 * returned file key, the name, the absolute path, the last-modified time and the size. FilePath is
 * resolved against the home directory, a plain directory path is widened with a ** pattern, and
 * the matched files are sorted before upload. In loop mode doExecute uploads the first file and
 * each executeLoop call uploads the next one from the shared _loopList; otherwise every file goes
 * into a single stream. When FileDelete is on, uploaded files are collected and deleted only in
 * commit, while rollback discards the list and leaves the local files in place.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone;

import com.cybozu.kintone.database.exception.DBException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.Transaction;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.file.FileOperationComponent;
import com.pelvonia.asteria.flowlibrary2.component.storage.FileSystemGetComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.value.Value;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class KintoneFileUploadComponent extends KintoneComponentBase implements Transaction {

	private static final String COMPONENT_NAME = "KintoneFileUpload";

	private static final int STATE_FILE_NOT_FOUND = 2;

	// メッセージコード
	private static final String ERROR_CODE_FILE_NOT_FOUND = "1";
	private static final String ERROR_CODE_FAILED_DELETE_FILE = "2";

	private static final String PROP_FILE_PATH = "FilePath";
	private static final String PROP_HOME_DIRECTORY = "HomeDirectory";
	private static final String PROP_ALLOW_ABSOLUTE = "AllowAbsolute";
	private static final String PROP_ALLOW_UPDIR = "AllowUpDir";
	private static final String PROP_LOOP_PROCESS = "LoopProcess";
	private static final String PROP_FILE_DELETE = "FileDelete";
	private static final String PROP_FILE_NOT_FOUND_EXCEPTION = "FileNotFoundException";
	private StringProperty _propFilePath = new StringProperty(PROP_FILE_PATH, true, true);
	private PathResolverProperty _propHomeMode = new PathResolverProperty(PROP_HOME_DIRECTORY, "Relative");
	private BooleanProperty _propAllowAbsolute = new BooleanProperty(PROP_ALLOW_ABSOLUTE, true, false, true);
	private BooleanProperty _propAllowUpDir = new BooleanProperty(PROP_ALLOW_UPDIR, true, false, true);
	private BooleanProperty _propLoopProcess = new BooleanProperty(PROP_LOOP_PROCESS, true, false, false);
	private BooleanProperty _propFileDelete = new BooleanProperty(PROP_FILE_DELETE, true, false, false);
	private ExceptionProperty _propFileNotFoundException = new ExceptionProperty(PROP_FILE_NOT_FOUND_EXCEPTION, STATE_FILE_NOT_FOUND);

	/**
	 * Files still waiting to be uploaded in loop mode; doExecute fills it and each executeLoop
	 * call removes one.
	 */
	private final LinkedList<File> _loopList = new LinkedList<>();

	/**
	 * Uploaded files waiting to be deleted; it grows across doExecute and executeLoop calls and is
	 * emptied only by commit or rollback.
	 */
	private final List<File> _deleteFileList = new ArrayList<>();

	private FieldDefinition _fieldDefinition;

	public KintoneFileUploadComponent() {
		// [入力コネクタ]
		getInputConnector().setAcceptType(511);
		// [出力コネクタ]
		getOutputConnector().setAcceptType(16);

		// プロパティ登録
		registProperty(_propFilePath);
		registProperty(_propHomeMode);
		registProperty(_propAllowAbsolute);
		registProperty(_propAllowUpDir);
		registProperty(_propLoopProcess);
		registProperty(_propFileDelete);
		registProperty(_propFileNotFoundException);
	}

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	public void init(ExecuteContext context) throws FlowException {
		super.init(context);
		// The resolver must have these flags before doExecute resolves FilePath, so they are
		// copied here once per run.
		_propHomeMode.setAllowAbsolute(_propAllowAbsolute.booleanValue());
		_propHomeMode.setAllowUpDir(_propAllowUpDir.booleanValue());

		_fieldDefinition = getOutputConnector().getStreamFactory().getFieldDefinition();
	}

	public boolean loopPossibility() {
		return _propLoopProcess.booleanValue();
	}

	@Override
	protected boolean doExecute(ExecuteContext context) throws DBException, FlowException {
		// Registering as a transaction is what lets commit or rollback run later; without it the
		// collected files would never be deleted.
		if (isCommitDelete())
			context.addTransaction(this);

		// Clears entries left from a previous execution so that stale files are not uploaded. The
		// files to delete stay until the transaction commits or rolls back.
		_loopList.clear();

		String filePath = _propFilePath.strValue();

		File path = FileOperationComponent.getFile(this, context, _propHomeMode, filePath);

		boolean isUseWildcard = FileOperationComponent.isUseWildcard(filePath);
		// A directory path with no wildcard characters gets a ** pattern appended, so its contents
		// are listed instead of the directory itself.
		if (!isUseWildcard && path.isDirectory())
			path = new File(path, "**");

		List<File> fileList = FileSystemGetComponent.getFileList(path);
		// When no file matches, the component fails with state 2 instead of emitting an empty
		// stream.
		if (fileList.size() == 0)
			throw new ComponentExceptionByMessageCode(this, ERROR_CODE_FILE_NOT_FOUND, path, STATE_FILE_NOT_FOUND);

		// Files sort by path name, so uploads and output records come in a stable order.
		Collections.sort(fileList);

		if (_propLoopProcess.booleanValue()) {
			_loopList.addAll(fileList);

			File file = _loopList.removeFirst();
			Value values[] = this.callUploadFile(file);

			getOutputConnector().setStream(createStream(values));
			// Returns true when only one file matched, so no executeLoop call follows; for
			// example, three files leave two in the list and return false.
			return _loopList.isEmpty();
		}

		List<Value[]> outputValuesList = new ArrayList<>(fileList.size());
		for (File file : fileList) {
			Value values[] = this.callUploadFile(file);
			outputValuesList.add(values);
		}

		getOutputConnector().setStream(createStream(outputValuesList));
		return true;
	}

	public int executeLoop(ExecuteContext context) throws FlowException {
		if (isCommitDelete())
			context.addTransaction(this);

		File file = _loopList.removeFirst();
		try {
			Value[] values = this.callUploadFile(file);

			getOutputConnector().setStream(createStream(values));
			// 0 marks the loop as finished and 1 means more files remain.
			return _loopList.isEmpty() ? 0 : 1;
		} catch (DBException e) {
			// This method does not declare DBException, so an upload failure is wrapped as a
			// component error with message code 201 and state 1.
			throw new ComponentExceptionByMessageCode(this, "201", e.toString(), 1);
		}
	}

	public void commit(ExecuteContext context) throws FlowException {
		if (isCommitDelete() == false) return;

		try {
			IOException caughtExcetpion = null;

			/** 収集した削除ファイルをすべて削除する */
			for (File file : _deleteFileList) {
				// Files that no longer exist or are now directories are skipped, so they do not
				// fail the commit.
				if (!file.exists() || file.isDirectory()) continue;

				try {
					Files.delete(file.toPath());
				} catch (IOException e) {
					// Only the first failure is kept, and the loop goes on so every other file
					// still gets a delete attempt.
					if (caughtExcetpion == null) caughtExcetpion = e;
					continue;
				}
			}

			// 一部のファイルが削除できなかったことをコンポーネントエラーとして通知する
			if (caughtExcetpion != null) {
				ComponentException ce = new ComponentExceptionByMessageCode(this, ERROR_CODE_FAILED_DELETE_FILE);
				ce.setOriginalException(caughtExcetpion);
				throw ce;
			}
		} finally {
			// Clearing in finally keeps this run's files out of the next commit, even when a
			// deletion failed.
			_deleteFileList.clear();
		}
	}

	public void rollback(ExecuteContext context) throws FlowException {
		// Rollback only forgets the collected files and leaves them on disk.
		if (isCommitDelete())
			_deleteFileList.clear();
	}


	private boolean isCommitDelete() {
		return _propFileDelete.booleanValue();
	}

	/**
	 * The file is queued for deletion only after uploadFile returns, so a failed upload never
	 * queues its file.
	 */
	private Value[] callUploadFile(File file) throws DBException {
		String fileKey = getConnection().uploadFile(file);
		// ファイル削除を行うか
		if (isCommitDelete()) {
			_deleteFileList.add(file);
		}

		// The slot order must match the output field definition: key, name, absolute path,
		// last-modified time, length.
		Value values[] = new Value[5];
		values[0] = new Value(fileKey);
		values[1] = new Value(file.getName());
		values[2] = new Value(file.getAbsolutePath());
		values[3] = new Value(file.lastModified());
		values[4] = new Value(file.length());

		return values;
	}

	private StreamDataObject createStream(Value[] values) {
		List<Value[]> valuesList = new ArrayList<>(1);
		valuesList.add(values);
		return createStream(valuesList);
	}

	private StreamDataObject createStream(List<Value[]> valuesList) {
		return new StreamDataRecordByList(valuesList, _fieldDefinition);
	}
}
