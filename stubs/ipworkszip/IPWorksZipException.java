/*
 * Stand-in for the IP*Works Zip Java library (package ipworkszip), which no public registry serves.
 * Only the members that FileZipComponent and FileUnzipComponent call are present.
 */
package ipworkszip;

public class IPWorksZipException extends Exception {

	private static final long serialVersionUID = 1L;

	public IPWorksZipException(String message) {
		super(message);
	}

	public IPWorksZipException(String message, Throwable cause) {
		super(message, cause);
	}
}
