/*
 * Gives session-id-keyed static entry points to a per-session repository client. connectToSystem
 * checks the login user's connect permission for a system, resolves a virtual user and a
 * repository master, connects an InternalRepositoryClient and stores it in the login session under
 * REPOSITORY_CLIENT_KEY. It also makes the virtual user the session's user. Each other public
 * method looks that client up and delegates one call to it, so connectToSystem must succeed first
 * on the same session. A session listener, registered when a session first gets a client,
 * terminates the client when the session is removed or times out.
 */
package com.pelvonia.asteria.repository.communication;

import com.pelvonia.asteria.communication.CommunicationBase;
import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.repository.FileStatus;
import com.pelvonia.asteria.repository.RepositoryException;
import com.pelvonia.asteria.repository.RepositoryUtil;
import com.pelvonia.asteria.repository.client.InternalRepositoryClient;
import com.pelvonia.asteria.repository.client.RepositoryClient;
import com.pelvonia.asteria.repository.resource.RepositoryInfo;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.session.AsteriaSession;
import com.pelvonia.asteria.util.session.Session;
import com.pelvonia.asteria.util.session.SessionListener;

import java.io.File;

public class RepositoryInterface extends CommunicationBase
{
	/**
	 * Session attribute key under which the connected RepositoryClient is stored, replaced and
	 * removed; every lookup in this class goes through it.
	 */
	public static final String REPOSITORY_CLIENT_KEY = "##REPOSITORY_CLIENT##";

	/**
	 * Shared first step of every delegating method: with no client stored for this session, it
	 * throws RepositoryException with NOT_CONNECT_TO_REPOSITORY, whose message text takes no
	 * argument.
	 */
	private static RepositoryClient getRepositoryClient(String sessionid)
			throws CommunicationException, RepositoryException
	{
		AsteriaSession session = getLoginSession(sessionid);
		RepositoryClient rm = (RepositoryClient)session.get(REPOSITORY_CLIENT_KEY);
		if(rm==null)
		{
			throw new RepositoryException(RepositoryInfo.NOT_CONNECT_TO_REPOSITORY);
		}
		return rm;
	}

	/**
	 * Connects before touching the session, so if client.connectTo throws, any client already
	 * stored stays in place and usable. The listener is registered only when the key held no
	 * client, so reconnecting on one session replaces and terminates the old client without
	 * stacking a second listener.
	 */
	private static boolean connectTo(String sessionid, User user, User repUser)
			throws CommunicationException, AsteriaClientException
	{
		InternalRepositoryClient client = new InternalRepositoryClient(user);
		client.connectTo(repUser);

		AsteriaSession session = getLoginSession(sessionid);
		RepositoryClient pre = (RepositoryClient)session.put(REPOSITORY_CLIENT_KEY, client);
		if(pre!=null)
		{
			if(pre instanceof InternalRepositoryClient)
			{
				((InternalRepositoryClient)pre).term();
			}
		}
		else
		{
			session.addSessionListener(new TermRepositoryClient());
		}
		return true;
	}

	/**
	 * Both a failed permission check and a missing virtual user or master end in the same
	 * NOT_HAVE_CONNECT_ROLE error, with the system name as its argument.
	 */
	public static User connectToSystem(String sessionid, String systemname)
			throws CommunicationException, RepositoryException, AACException, AsteriaClientException
	{
		debug(EVENT_SESSION, 203, "connectTo");

		AsteriaSession session = getLoginSession(sessionid);
		User user = session.getUser();
		if(RepositoryUtil.canConnect(user,systemname)==false)
		{
			throw new RepositoryException(RepositoryInfo.NOT_HAVE_CONNECT_ROLE,systemname);
		}
		User vuser = RepositoryUtil.getSystemVirtualUser(user,systemname);
		// The master is resolved from the virtual user, not from the login user.
		User ruser = RepositoryUtil.getSystemRepositoryMaster(vuser,systemname);


		// connectTo runs before setUser, so the session's user changes only once the client is
		// connected and stored; if connecting throws, the session keeps its previous user.
		if(vuser!=null && ruser!=null)
		{
			connectTo(sessionid,vuser,ruser);
			session.setUser(vuser);
			return vuser;
		}
		else
		{
			throw new RepositoryException(RepositoryInfo.NOT_HAVE_CONNECT_ROLE,systemname);
		}
	}

	/**
	 * This and the delegating methods below all log, fetch the session's client and forward their
	 * arguments unchanged, returning whatever the client returns.
	 */
	public static FileStatus checkout(String sessionid, String filename,boolean bCopy)
			throws CommunicationException, RepositoryException, AsteriaClientException
	{
		debug(EVENT_SESSION, 203, "checkout");

		RepositoryClient rm = getRepositoryClient(sessionid);
		return rm.checkout(filename,bCopy);
	}

	public static FileStatus checkin(String sessionid, String filename)
			throws CommunicationException, RepositoryException, AsteriaClientException
	{
		debug(EVENT_SESSION, 203, "checkin");

		RepositoryClient rm = getRepositoryClient(sessionid);
		return rm.checkin(filename);
	}

	public static FileStatus cancelCheckout(String sessionid, String filename,boolean bReplace)
			throws CommunicationException, RepositoryException, AsteriaClientException
	{
		debug(EVENT_SESSION, 203, "cancelCheckout");

		RepositoryClient rm = getRepositoryClient(sessionid);
		return rm.cancelCheckout(filename,bReplace);
	}

	public static FileStatus addFile(String sessionid, String filename)
			throws CommunicationException, RepositoryException, AsteriaClientException
	{
		debug(EVENT_SESSION, 203, "addFile");

		RepositoryClient rm = getRepositoryClient(sessionid);
		return rm.addFile(filename);
	}

	/**
	 * Joins dir and filename with java.io.File, using the platform separator: dir "flows" and
	 * filename "a.xml" become "flows/a.xml" on Unix and "flows\a.xml" on Windows; a null dir
	 * leaves the filename alone.
	 */
	public static FileStatus addFile(String sessionid, String dir, String filename)
			throws CommunicationException, RepositoryException, AsteriaClientException
	{
		debug(EVENT_SESSION, 203, "addFile");

		RepositoryClient rm = getRepositoryClient(sessionid);
		filename = new File(dir, filename).toString();
		return rm.addFile(filename);
	}

	public static FileStatus addLocalFile(String sessionid, String filename)
			throws CommunicationException, RepositoryException, AsteriaClientException
	{
		debug(EVENT_SESSION, 203, "addLocalFile");

		RepositoryClient rm = getRepositoryClient(sessionid);
		return rm.addLocalFile(filename);
	}

	public static FileStatus addLocalFile(String sessionid, String dir, String filename)
			throws CommunicationException, RepositoryException, AsteriaClientException
	{
		debug(EVENT_SESSION, 203, "addLocalFile");

		RepositoryClient rm = getRepositoryClient(sessionid);
		filename = new File(dir, filename).toString();
		return rm.addLocalFile(filename);
	}

	public static FileStatus removeFile(String sessionid, String filename)
			throws CommunicationException, RepositoryException, AsteriaClientException
	{
		debug(EVENT_SESSION, 203, "removeFile");

		RepositoryClient rm = getRepositoryClient(sessionid);
		return rm.removeFile(filename);
	}

	public static FileStatus getLatest(String sessionid, String filename, boolean overwrite)
			throws CommunicationException, RepositoryException, AsteriaClientException
	{
		debug(EVENT_SESSION, 203, "getLatest");

		RepositoryClient rm = getRepositoryClient(sessionid);
		return rm.getLatest(filename, overwrite);
	}

	/**
	 * Takes no file name; it passes only the overwrite flag and returns the client's String array
	 * as is.
	 */
	public static String[] sync(String sessionid, boolean overwrite)
			throws CommunicationException, RepositoryException, AsteriaClientException
	{
		debug(EVENT_SESSION, 203, "sync");

		RepositoryClient rm = getRepositoryClient(sessionid);
		return rm.sync(overwrite);
	}

	public static FileStatus[] getFileList(String sessionid)
			throws CommunicationException, RepositoryException, AsteriaClientException
	{
		debug(EVENT_SESSION, 203, "getFileList");

		RepositoryClient rm = getRepositoryClient(sessionid);
		return rm.getFileList();
	}

	public static FileStatus[] getDirectoryStatus(String sessionid, String dir)
			throws CommunicationException, RepositoryException, AsteriaClientException
	{
		debug(EVENT_SESSION, 203, "getDirectoryStatus");

		RepositoryClient rm = getRepositoryClient(sessionid);
		return rm.getDirectoryStatus(dir);
	}

	public static FileStatus getFileStatus(String sessionid, String filename)
			throws CommunicationException, RepositoryException, AsteriaClientException
	{
		debug(EVENT_SESSION, 203, "getFileStatus");

		RepositoryClient rm = getRepositoryClient(sessionid);
		return rm.getFileStatus(filename);
	}

	public static FileStatus getFileStatus(String sessionid, String dir, String filename)
			throws CommunicationException, RepositoryException, AsteriaClientException
	{
		debug(EVENT_SESSION, 203, "getFileStatus");

		RepositoryClient rm = getRepositoryClient(sessionid);
		filename = new File(dir, filename).toString();
		return rm.getFileStatus(filename);
	}

	public static User getMasterUser(String sessionid)
			throws CommunicationException, RepositoryException, AsteriaClientException
	{
		debug(EVENT_SESSION, 203, "getMasterUser");

		RepositoryClient rm = getRepositoryClient(sessionid);
		return rm.getMasterUser();
	}

	/**
	 * Cleans up the stored client when a session ends; it does nothing on creation because
	 * connectTo adds it only after a client exists.
	 */
	private static class TermRepositoryClient implements SessionListener
	{
		public void onCreate(Session session)
		{
		}

		public void onRemove(Session session)
		{
			doTerm(session);
		}

		public void onTimeout(Session session)
		{
			doTerm(session);
		}

		private void doTerm(Session session)
		{
			// The entry is removed before term is called, so if both onRemove and onTimeout fire,
			// the second call finds no client and does not terminate it twice.
			RepositoryClient client = (RepositoryClient)session.remove(REPOSITORY_CLIENT_KEY);
			if(client!=null && client instanceof InternalRepositoryClient)
			{
				((InternalRepositoryClient)client).term();
			}
		}
	}
}
