/*
 * Stand-in for the IP*Works Zip Java library (package ipworkszip), which no public registry serves.
 * Only the members that FileZipComponent and FileUnzipComponent call are present.
 */
package ipworkszip;

import java.util.ArrayList;

public class ZIPFileList extends ArrayList<ZIPFile> {

	private static final long serialVersionUID = 1L;
}
