package com.pelvonia.asteria.flowengine2.exvar;

import java.io.Serializable;

/**
 * A project's reference state to an external variables definition.
 * <p>
 * status: 0 = identical, 1 = executable (compatible), 2 = not compatible.
 * </p>
 */
public class ExternalVariablesStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _filepath;
	private String _project;
	private int _status;

	/**
	 * @param filepath the project file path (relative to the user home).
	 * @param project the project name.
	 * @param status the status code.
	 */
	public ExternalVariablesStatus(String filepath, String project, int status) {
		_filepath = filepath;
		_project = project;
		_status = status;
	}

	public String getFilePath() {
		return _filepath;
	}

	public String getProjectName() {
		return _project;
	}

	public int getStatus() {
		return _status;
	}

	public void setStatus(int status) {
		_status = status;
	}
}
