/*
 * Stand-in for the Lotus Notes/Domino Java API (Notes.jar, package lotus.domino), which no public
 * registry serves. Only the members that NotesConnection calls are present. There is no Notes
 * runtime here, so creating a session fails with a NotesException.
 */
package lotus.domino;

public class NotesFactory {

	public static Session createSession() throws NotesException {
		throw new NotesException(0, "Notes runtime not available (no Notes.jar)");
	}

	public static Session createSession(String host, String user, String password) throws NotesException {
		throw new NotesException(0, "Notes runtime not available (no Notes.jar): " + (host == null ? "local" : host));
	}
}
