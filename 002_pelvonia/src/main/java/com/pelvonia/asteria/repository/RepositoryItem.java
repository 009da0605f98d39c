/*
 * Tracks one repository file together with the user who has it checked out and its recorded
 * last-modified time. An item comes either from a file on disk or from a Struct read by
 * Repository.load, and toStruct writes it back under its path relative to the owner's base
 * directory. Checkout, checkin and cancel change only the in-memory state, so the caller must save
 * the repository afterwards.
 */
package com.pelvonia.asteria.repository;

import com.pelvonia.asteria.definition.Struct;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;

class RepositoryItem {
	private static final String V_USERNAME = "username";
	private static final String V_LASTMODIFIED = "lastModified";
	private static final String V_TYPE = "repository";
	private static final String V_USE = "repository";
	private Repository _owner;
	private File _file;
	private String _username = null;
	private long _lastModified;

	public RepositoryItem(Repository owner, File file) {
		_owner = owner;
		_file = file;
		_lastModified = file.lastModified();
	}

	/**
	 * If lastModified is absent the field stays 0; if it is not a number, the file's current time
	 * is used instead.
	 */
	public RepositoryItem(Repository owner, Struct struct) {
		_owner = owner;
		_file = new File(owner.getBaseDirectory(), struct.getName());
		_username = struct.getValue(V_USERNAME);
		String lm = struct.getValue(V_LASTMODIFIED);
		if (lm != null) {
			try {
				_lastModified = Long.parseLong(lm);
			} catch (NumberFormatException e) {
				_lastModified = _file.lastModified();
			}
		}
	}

	Struct toStruct() {
		Struct ret = new Struct(V_TYPE, getRelativePath(), V_USE);
		ret.setValue(V_USERNAME, _username);
		ret.setValue(V_LASTMODIFIED, Long.toString(_lastModified));
		return ret;
	}

	public File getFile() {
		return _file;
	}

	public String getRelativePath() {
		return FileUtil.getRelativePath(_owner.getBaseDirectory(), _file);
	}

	public boolean isCheckout() {
		return _username != null;
	}

	public String getCheckoutUserName() {
		return _username;
	}

	/**
	 * Fails even when the same user already holds the file; RepositoryManager returns true for
	 * that case before it calls here.
	 */
	synchronized boolean checkout(User user) {
		if (_username != null) {
			// already checkout
			return false;
		}

		_username = user.getCanonicalName();
		return true;
	}

	/**
	 * Only the user holding the checkout may check in; the stored time is refreshed from the file,
	 * which RepositoryManager has just overwritten.
	 */
	synchronized boolean checkin(User user) {
		if (!user.getCanonicalName().equals(_username)) {
			return false;
		}

		_lastModified = _file.lastModified();
		_username = null;
		return true;
	}

	synchronized boolean cancelCheckout(User user) {
		if (!user.getCanonicalName().equals(_username)) {
			return false;
		}

		_username = null;
		return true;
	}
}
