/*
 * Checked exception for repository operations; the constructors that take a numeric code format
 * their message through Repository.MESSAGE_FORMAT with up to three arguments and pass null for
 * unused slots.
 */
package com.pelvonia.asteria.repository;

import com.pelvonia.asteria.util.resource.ExceptionEx;

public class RepositoryException extends ExceptionEx {
	private static final long serialVersionUID = 6169923788019615013L;

	public RepositoryException(String msg) {
		super(msg);
	}

	public RepositoryException(Throwable cause) {
		super(cause);
	}

	public RepositoryException(int code) {
		super(Repository.MESSAGE_FORMAT, code, null, null, null);
	}

	public RepositoryException(int code, Object o1) {
		super(Repository.MESSAGE_FORMAT, code, o1, null, null);
	}

	public RepositoryException(int code, Object o1, Object o2) {
		super(Repository.MESSAGE_FORMAT, code, o1, o2, null);
	}

	public RepositoryException(int code, Object o1, Object o2, Object o3) {
		super(Repository.MESSAGE_FORMAT, code, o1, o2, o3);
	}
}
