/*
 * Stand-in for the IP*Works Zip Java library (package ipworkszip), which no public registry serves.
 * Only the members that FileZipComponent and FileUnzipComponent call are present.
 */
package ipworkszip;

/**
 * One archive entry. The compressed name is the name inside the archive; the decompressed name is
 * the local path: the source file when compressing, the target under the extract path after a scan.
 */
public class ZIPFile {

	private final String compressedName;
	private final String decompressedName;

	public ZIPFile(String compressedName, String decompressedName) {
		this.compressedName = compressedName;
		this.decompressedName = decompressedName;
	}

	public String getCompressedName() {
		return compressedName;
	}

	public String getDecompressedName() {
		return decompressedName;
	}
}
