/*
 * Exposes repository operations as REST endpoints. Each static method is routed by its @Api url
 * and HTTP method. It reads the Authorization header and request parameters, turns the header into
 * a session id with the inherited getSessionId, and forwards the call to the matching static
 * RepositoryInterface method, returning that result unchanged. Failures are translated the same
 * way throughout: a CommunicationException becomes the exception built by
 * createUnauthorizedException, and repository and client errors become a RestException with HTTP
 * 500 and the cause attached. The class keeps no fields, so every call depends only on its
 * arguments.
 */
package com.pelvonia.asteria.rest.restservices;

import java.net.HttpURLConnection;

import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.repository.FileStatus;
import com.pelvonia.asteria.repository.RepositoryException;
import com.pelvonia.asteria.repository.communication.RepositoryInterface;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.ApiHeader;
import com.pelvonia.asteria.rest.ApiParam;
import com.pelvonia.asteria.rest.AscoreRestService;
import com.pelvonia.asteria.rest.HttpMethod;
import com.pelvonia.asteria.rest.RestException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACException;

/**
 * Inherits getSessionId and createUnauthorizedException from AscoreRestService, and every endpoint
 * here relies on both.
 */
public class RepositoryRestService extends AscoreRestService {

	/**
	 * Connects the session to the named system. Unlike the other endpoints, it also catches
	 * AACException, which RepositoryInterface.connectToSystem can throw, and maps it to 500 as
	 * well.
	 */
	@Api(url = "/connectToSystem", httpMethod = HttpMethod.POST)
	public static User connectToSystem(@ApiHeader("Authorization") String authHeader, @ApiParam("systemName") String systemname) throws RestException {
		try {
			return RepositoryInterface.connectToSystem(getSessionId(authHeader), systemname);
		} catch (CommunicationException e) {
			// CommunicationException is handled apart from the other failures so that it surfaces
			// as the exception from createUnauthorizedException rather than a generic 500; every
			// endpoint below repeats this split.
			throw createUnauthorizedException(e);
		} catch (RepositoryException | AACException | AsteriaClientException e) {
			// The multi-catch keeps the original exception as the cause of the 500 response.
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * The bCopy flag is passed straight through, so its meaning lies in
	 * RepositoryInterface.checkout.
	 */
	@Api(url = "/checkout", httpMethod = HttpMethod.POST)
	public static FileStatus checkout(@ApiHeader("Authorization") String authHeader, @ApiParam("filename") String filename, @ApiParam("bCopy") boolean bCopy) throws RestException {
		try {
			return RepositoryInterface.checkout(getSessionId(authHeader), filename, bCopy);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (RepositoryException | AsteriaClientException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	@Api(url = "/checkin", httpMethod = HttpMethod.POST)
	public static FileStatus checkin(@ApiHeader("Authorization") String authHeader, @ApiParam("filename") String filename) throws RestException {
		try {
			return RepositoryInterface.checkin(getSessionId(authHeader), filename);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (RepositoryException | AsteriaClientException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * bReplace is forwarded unchanged to RepositoryInterface.cancelCheckout.
	 */
	@Api(url = "/cancelCheckout", httpMethod = HttpMethod.POST)
	public static FileStatus cancelCheckout(@ApiHeader("Authorization") String authHeader, @ApiParam("filename") String filename, @ApiParam("bReplace") boolean bReplace) throws RestException {
		try {
			return RepositoryInterface.cancelCheckout(getSessionId(authHeader), filename, bReplace);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (RepositoryException | AsteriaClientException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * dirName is optional here. A missing parameter arrives as null and selects the two-argument
	 * overload, so the same URL serves calls with and without a directory.
	 */
	@Api(url = "/addFile", httpMethod = HttpMethod.POST)
	public static FileStatus addFile(@ApiHeader("Authorization") String authHeader, @ApiParam(value="dirName", required = false) String dir, @ApiParam("filename") String filename) throws RestException {
		try {
			if(dir == null)
				return RepositoryInterface.addFile(getSessionId(authHeader), filename);
			else
				return RepositoryInterface.addFile(getSessionId(authHeader), dir, filename);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (RepositoryException | AsteriaClientException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Uses the same optional-directory dispatch as addFile, but calls
	 * RepositoryInterface.addLocalFile.
	 */
	@Api(url = "/addLocalFile", httpMethod = HttpMethod.POST)
	public static FileStatus addLocalFile(@ApiHeader("Authorization") String authHeader, @ApiParam(value = "dirName", required = false) String dir, @ApiParam("filename") String filename) throws RestException {
		try {
			if(dir == null)
				return RepositoryInterface.addLocalFile(getSessionId(authHeader), filename);
			else
				return RepositoryInterface.addLocalFile(getSessionId(authHeader), dir, filename);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (RepositoryException | AsteriaClientException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}
	
	/**
	 * Mapped to HTTP DELETE, this is the only endpoint in this class that is neither POST nor GET.
	 */
	@Api(url = "/removeFile", httpMethod = HttpMethod.DELETE)
	public static FileStatus removeFile(@ApiHeader("Authorization") String authHeader, @ApiParam("filename") String filename) throws RestException {
		try {
			return RepositoryInterface.removeFile(getSessionId(authHeader), filename);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (RepositoryException | AsteriaClientException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	@Api(url = "/getLatest", httpMethod = HttpMethod.GET)
	public static FileStatus getLatest(@ApiHeader("Authorization") String authHeader, @ApiParam("filename") String filename, @ApiParam("bOverwrite") boolean overwrite) throws RestException {
		try {
			return RepositoryInterface.getLatest(getSessionId(authHeader), filename, overwrite);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (RepositoryException | AsteriaClientException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Returns the String array from RepositoryInterface.sync as is, and reads bOverwrite the same
	 * way as getLatest.
	 */
	@Api(url = "/sync", httpMethod = HttpMethod.POST)
	public static String[] sync(@ApiHeader("Authorization") String authHeader, @ApiParam("bOverwrite") boolean overwrite) throws RestException {
		try {
			return RepositoryInterface.sync(getSessionId(authHeader), overwrite);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (RepositoryException | AsteriaClientException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Needs no parameter besides the Authorization header, so the file list is chosen by the
	 * session alone.
	 */
	@Api(url = "/getFileList", httpMethod = HttpMethod.GET)
	public static FileStatus[] getFileList(@ApiHeader("Authorization") String authHeader) throws RestException {
		try {
			return RepositoryInterface.getFileList(getSessionId(authHeader));
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (RepositoryException | AsteriaClientException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Here dirName is required, unlike in addFile, addLocalFile and getFileStatus, where it is
	 * optional.
	 */
	@Api(url = "/getDirectoryStatus", httpMethod = HttpMethod.GET)
	public static FileStatus[] getDirectoryStatus(@ApiHeader("Authorization") String authHeader, @ApiParam("dirName") String dir) throws RestException {
		try {
			return RepositoryInterface.getDirectoryStatus(getSessionId(authHeader), dir);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (RepositoryException | AsteriaClientException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	@Api(url = "/getFileStatus", httpMethod = HttpMethod.GET)
	public static FileStatus getFileStatus(@ApiHeader("Authorization") String authHeader, @ApiParam(value="dirName", required = false) String dir, @ApiParam("filename") String filename) throws RestException {
		try {
			// A null dirName picks the filename-only overload, as in addFile.
			if(dir == null)
				return RepositoryInterface.getFileStatus(getSessionId(authHeader), filename);
			else
				return RepositoryInterface.getFileStatus(getSessionId(authHeader), dir, filename);
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (RepositoryException | AsteriaClientException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Returns the User from RepositoryInterface.getMasterUser for the caller's session, passing
	 * only the session id.
	 */
	@Api(url = "/getMasterUser", httpMethod = HttpMethod.GET)
	public static User getMasterUser(@ApiHeader("Authorization") String authHeader) throws RestException {
		try {
			return RepositoryInterface.getMasterUser(getSessionId(authHeader));
		} catch (CommunicationException e) {
			throw createUnauthorizedException(e);
		} catch (RepositoryException | AsteriaClientException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

}
