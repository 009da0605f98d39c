/*
 * Connection for a Notes repository whose lifecycle and transaction methods do nothing and whose
 * isAlive always reports false, so only test does real work. test picks a path by the entry's
 * type. For IDFile it starts a Notes thread and stores the ID file path as the KeyFileName
 * environment variable. It then ends that thread and opens a second local session with the
 * password, reporting the Notes version and user name. For DIIOP it opens a remote session with
 * server, user and password and reports the version.
 */
package com.pelvonia.asteria.connection;

import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.NotesThread;
import lotus.domino.Session;

/************************************************************************
 * Notes repository接続クラス
 * 
 * Lotus Notes API (lotus.domino.Session) をラップします。
 *
 ************************************************************************/
public class NotesConnection extends AbstractConnection {
	public static final String TYPE_IDFILE = "IDFile";
	public static final String TYPE_DIIOP = "DIIOP";
	private static final String ENVIRONMENT_KEY_FILE_NAME = "KeyFileName";

	/**
	 * コンストラクタ
	 * @param entry 接続エントリ
	 */
	public NotesConnection(ConnectionEntry entry) {
		super(entry);
	}
	
	public void open() throws ConnectionException {
	}

	public void close() throws ConnectionException {
	}

	public boolean isAlive() {
		return false;
	}

	public void init(ConnectionContext context) throws ConnectionException {
	}

	public void term(ConnectionContext context) throws ConnectionException {
	}

	public void commit(ConnectionContext context) throws ConnectionException {
	}

	public void rollback(ConnectionContext context) throws ConnectionException {
	}

	public void reset(ConnectionContext context) throws ConnectionException {
	}

	/**
	 * データベース接続をテストします。
	 * 
	 */
	public TestResult test() {
		NotesConnectionEntry entry = (NotesConnectionEntry) getEntry();
		Session session = null;
		try {
			if (entry.getType().equals(TYPE_IDFILE)) {
				TestResult ret = new TestResult(true);
				NotesThread.sinitThread();
				try {
					try {
						session = NotesFactory.createSession();
						// The ID file is stored in the environment (third argument true) before
						// the password session on the next thread is created.
						session.setEnvironmentVar(ENVIRONMENT_KEY_FILE_NAME, entry.getIdFile(), true);
						session.recycle();
						NotesThread.stermThread();
						
						NotesThread.sinitThread();
						session = NotesFactory.createSession((String) null, (String) null, entry.getPassword());
						ret.addParam(TestParam.NOTES_VERSION, session.getNotesVersion());
						ret.addParam(TestParam.NOTES_USER_NAME, session.getUserName());
					} finally {
						if (session != null) {
							session.recycle();
						}
					}
				} finally {
					// This outer finally ends whichever Notes thread is open, so a failure at any
					// step still terminates the thread that was started.
					NotesThread.stermThread();
				}
				return ret;
			} else if (entry.getType().equals(TYPE_DIIOP)) {
				session = NotesFactory.createSession(entry.getServerName(), entry.getUserName(), entry.getPassword());
				TestResult ret = new TestResult(true);
				ret.addParam(TestParam.NOTES_VERSION, session.getNotesVersion());
				return ret;
			}
		} catch (NotesException e) {
			// NotesException carries its message in its text field, so it is rewrapped as a plain
			// Exception with that text.
			return new TestResult(new Exception(e.text));
		} catch (Exception e) {
			return new TestResult(e);
		}
		// A type other than IDFile or DIIOP yields a failed result with no exception attached.
		return new TestResult(false);
	}
}
