/*
 * Stand-in for the Lotus Notes/Domino Java API (Notes.jar, package lotus.domino), which no public
 * registry serves. Only the members that NotesConnection calls are present. There is no Notes
 * runtime here, so creating a session fails with a NotesException.
 */
package lotus.domino;

public class NotesException extends Exception {

	private static final long serialVersionUID = 1L;

	public int id;
	public String text;

	public NotesException(int id, String text) {
		super(text);
		this.id = id;
		this.text = text;
	}
}
