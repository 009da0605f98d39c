/*
 * Stand-in for the Lotus Notes/Domino Java API (Notes.jar, package lotus.domino), which no public
 * registry serves. Only the members that NotesConnection calls are present. There is no Notes
 * runtime here, so creating a session fails with a NotesException.
 */
package lotus.domino;

public class NotesThread extends Thread {

	private static final ThreadLocal<int[]> INIT_COUNT = ThreadLocal.withInitial(() -> new int[1]);

	/** Marks the current thread as initialised for Notes calls; calls nest. */
	public static void sinitThread() {
		INIT_COUNT.get()[0]++;
	}

	/** Ends one sinitThread of the current thread. */
	public static void stermThread() {
		int[] count = INIT_COUNT.get();
		if (count[0] > 0) {
			count[0]--;
		}
	}
}
