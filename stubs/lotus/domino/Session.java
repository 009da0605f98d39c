/*
 * Stand-in for the Lotus Notes/Domino Java API (Notes.jar, package lotus.domino), which no public
 * registry serves. Only the members that NotesConnection calls are present. There is no Notes
 * runtime here, so creating a session fails with a NotesException.
 */
package lotus.domino;

public interface Session {

	void setEnvironmentVar(String name, Object value, boolean isSystem) throws NotesException;

	void recycle() throws NotesException;

	String getNotesVersion() throws NotesException;

	String getUserName() throws NotesException;
}
