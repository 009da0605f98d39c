package com.pelvonia.asteria.flowlibrary2.component.amazon.emr;

/**
 * The job flow has no step of the given name.
 */
public class JobNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	private String _jobName;

	public JobNotFoundException() {
		super();
	}

	public JobNotFoundException withJobName(String jobName) {
		_jobName = jobName;
		return this;
	}

	public String getJobName() {
		return _jobName;
	}

	@Override
	public String getMessage() {
		return "Job not found: " + _jobName;
	}
}
