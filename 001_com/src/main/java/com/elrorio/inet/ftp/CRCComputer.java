/*
 * Computes a CRC32 over at most totalLength bytes of a stream.
 */
package com.elrorio.inet.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public final class CRCComputer
{
	private static final int BUF_SIZE = 1024 * 4;

	public long compute(InputStream in, long totalLength) throws IOException
	{
		CheckedInputStream checkedIn = new CheckedInputStream(in, new CRC32());
		
		byte[] buf = new byte[BUF_SIZE];
		
		// Each read is capped at the bytes still owed, so the checksum never covers more than
		// totalLength; e.g. 10000 reads up to 4096, 4096, then 1808.
		long length = (buf.length > totalLength ? totalLength : buf.length);
		
		int read;
		// The stream ending early stops the loop, and so does a remaining count of zero, which
		// leads to a zero-length read.
		while ((read = checkedIn.read(
				buf, 0, (int)length)) != -1 && totalLength > 0)
		{
			totalLength -= read;
			length = (buf.length > totalLength ? totalLength : buf.length);
		}
		
		return checkedIn.getChecksum().getValue();
	}
}
