/*
 * Stand-in for the eXcelon DXE client API (com.exln.dxe), which no public registry serves. Only the
 * members that ExcelonConnection calls are present. There is no DXE client here, so asking for a
 * session reports that the server cannot be reached.
 */
package com.exln.dxe;

public interface Session {

	void release() throws Exception;
}
