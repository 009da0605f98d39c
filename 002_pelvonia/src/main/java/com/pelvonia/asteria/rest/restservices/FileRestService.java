/*
 * Exposes file-repository operations as REST endpoints. Each @Api method turns the Authorization
 * header into a session id through the inherited getSessionId, passes it and its bound parameters
 * to the FileInterface static method of the same role, and returns that result unchanged. Errors
 * are mapped the same way throughout: a CommunicationException becomes the exception built by
 * createUnauthorizedException, and an IOException or VersionControlException becomes a
 * RestException with status 500. getUploadPath and updateJarFileInfo both parse an
 * EXTLIB_QUERY_PREFIX suffix, which names an external library directory held by the
 * ExternalJarManager from FlowAdminInterface.
 */
package com.pelvonia.asteria.rest.restservices;

import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.flowengine2.interfaces.FlowAdminInterface;
import com.pelvonia.asteria.flowengine2.jar.ExternalDirInfo;
import com.pelvonia.asteria.flowengine2.jar.ExternalJarManager;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.repository.communication.FileInterface;
import com.pelvonia.asteria.repository.search.SearchOption;
import com.pelvonia.asteria.repository.search.SearchResult;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.ApiHeader;
import com.pelvonia.asteria.rest.ApiParam;
import com.pelvonia.asteria.rest.AscoreRestService;
import com.pelvonia.asteria.rest.HttpMethod;
import com.pelvonia.asteria.rest.RestException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.serializer.CommandWrapper;

import java.io.IOException;
import java.util.Map;

public class FileRestService extends AscoreRestService{
    /**
     * Route of getDownloadPath; it is public so other code can refer to the same path string.
     */
    public static final String DOWNLOAD_URL = "/download";
    /**
     * Route of getUploadPath.
     */
    public static final String UPLOAD_URL = "/upload";
    /**
     * Marker looked for inside the filename or request path; the text after it is taken as an
     * external library directory name.
     */
    public static final String EXTLIB_QUERY_PREFIX = "?extlib=";

    /**
     * Writes data to filepath and returns nothing, so success shows only as the absence of a
     * RestException.
     */
    @Api(url = "/putFile", httpMethod = HttpMethod.PUT)
    public static void put(@ApiHeader("Authorization")String authHeader,
                    @ApiParam("filepath")String filepath,
                    @ApiParam("data")byte[] data) throws RestException {
        try {
            FileInterface.put(getSessionId(authHeader), filepath, data);
        } catch (CommunicationException e) {
            // Any CommunicationException from the session lookup or the repository call is
            // reported as an authorization failure, not as a server error.
            throw createUnauthorizedException(e);
        } catch (IOException e) {
            throw new RestException(500, e);
        }
    }

    /**
     * The boolean from FileInterface.exists is returned as is; any IOException yields status 500,
     * not false.
     */
    @Api(url = "/fileExists", httpMethod = HttpMethod.GET)
    public static boolean exists(@ApiHeader("Authorization")String authHeader,
                    @ApiParam("filepath") String filepath) throws RestException {
        try {
            return FileInterface.exists(getSessionId(authHeader), filepath);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (IOException e) {
            throw new RestException(500, e);
        }

    }

    /**
     * The whole file content comes back as one byte array held in memory.
     */
    @Api(url = "/getFile", httpMethod = HttpMethod.GET)
    public static byte[] get(@ApiHeader("Authorization")String authHeader, @ApiParam("filepath")String filepath) throws RestException {
        try {
            return FileInterface.get(getSessionId(authHeader), filepath);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (IOException e) {
            throw new RestException(500, e);
        }

    }

    /**
     * The API parameter "bRecursive" is bound to recursive and passed through unchanged; how a
     * directory is handled with or without it is decided by FileInterface.delete.
     */
    @Api(url = "/deleteFile", httpMethod = HttpMethod.DELETE)
    public static boolean delete(@ApiHeader("Authorization")String authHeader,
                    @ApiParam("filepath")String filepath,
                    @ApiParam("bRecursive")boolean recursive) throws RestException {
        try {
            return FileInterface.delete(getSessionId(authHeader), filepath, recursive);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (IOException e) {
            throw new RestException(500, e);
        }

    }

    /**
     * The host parameter is forwarded with the path, in the same argument order as the lock
     * endpoints use.
     */
    @Api(url = "/lockAndDelete", httpMethod = HttpMethod.DELETE)
    public static boolean lockAndDelete(@ApiHeader("Authorization")String authHeader,
                    @ApiParam("filepath")String filepath,
                    @ApiParam("host")String host) throws RestException {
        try {
            return FileInterface.lockAndDelete(getSessionId(authHeader), filepath, host);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (IOException e) {
            throw new RestException(500, e);
        }

    }

    /**
     * Routed as POST /removeFiles, not DELETE, and takes an array of paths under the single name
     * "filepath"; one recursive flag applies to the whole batch and one boolean comes back for it.
     */
    @Api(url = "/removeFiles", httpMethod = HttpMethod.POST)
    public static boolean deleteFiles(@ApiHeader("Authorization")String authHeader,
                    @ApiParam("filepath")String[] filepath,
                    @ApiParam("bRecursive")boolean recursive) throws RestException {
        try {
            return FileInterface.deleteFiles(getSessionId(authHeader), filepath, recursive);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (IOException e) {
            throw new RestException(500, e);
        }

    }

    /**
     * Takes src and dest as plain paths; the difference from move is decided inside FileInterface,
     * not here.
     */
    @Api(url = "/renameFile", httpMethod = HttpMethod.POST)
    public static boolean rename(@ApiHeader("Authorization")String authHeader,
                    @ApiParam("src")String src,
                    @ApiParam("dest")String dest) throws RestException {
        try {
            return FileInterface.rename(getSessionId(authHeader), src, dest);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (IOException e) {
            throw new RestException(500, e);
        }

    }

    @Api(url = "/moveFile", httpMethod = HttpMethod.POST)
    public static boolean move(@ApiHeader("Authorization")String authHeader,
                    @ApiParam("src")String src,
                    @ApiParam("dest")String dest) throws RestException {
        try {
            return FileInterface.move(getSessionId(authHeader), src, dest);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (IOException e) {
            throw new RestException(500, e);
        }

    }

    /**
     * Batch form of move: several source paths, one destination.
     */
    @Api(url = "/moveFiles", httpMethod = HttpMethod.POST)
    public static boolean moveFiles(@ApiHeader("Authorization")String authHeader,
                    @ApiParam("src")String[] src,
                    @ApiParam("dest")String dest) throws RestException {
        try {
            return FileInterface.moveFiles(getSessionId(authHeader), src, dest);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (IOException e) {
            throw new RestException(500, e);
        }

    }

    @Api(url = "/copyFile", httpMethod = HttpMethod.POST)
    public static boolean copy(@ApiHeader("Authorization")String authHeader,
                    @ApiParam("src")String src,
                    @ApiParam("dest")String dest) throws RestException {
        try {
            return FileInterface.copy(getSessionId(authHeader), src, dest);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (IOException e) {
            throw new RestException(500, e);
        }

    }

    /**
     * Batch form of copy: several source paths, one destination, one boolean result.
     */
    @Api(url = "/copyFiles", httpMethod = HttpMethod.POST)
    public static boolean copyFiles(@ApiHeader("Authorization")String authHeader,
                    @ApiParam("src")String[] src,
                    @ApiParam("dest")String dest) throws RestException {
        try {
            return FileInterface.copyFiles(getSessionId(authHeader), src, dest);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (IOException e) {
            throw new RestException(500, e);
        }

    }

    @Api(url = "/mkdir", httpMethod = HttpMethod.POST)
    public static boolean mkdir(@ApiHeader("Authorization")String authHeader,
                    @ApiParam("dir")String dir) throws RestException {
        try {
            return FileInterface.mkdir(getSessionId(authHeader), dir);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (IOException e) {
            throw new RestException(500, e);
        }

    }

    /**
     * The arguments go to FileInterface.list in the order hideSystemFiles, dir, pattern; the
     * pattern syntax is defined there.
     */
    @Api(url = "/listFiles", httpMethod = HttpMethod.GET)
    public static FileInfo[] list(@ApiHeader("Authorization")String authHeader,
                    @ApiParam("bHideSystemFiles")boolean hideSystemFiles,
                    @ApiParam("dir")String dir,
                    @ApiParam("pattern")String pattern) throws RestException {
        try {
            return FileInterface.list(getSessionId(authHeader), hideSystemFiles, dir, pattern);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (IOException e) {
            throw new RestException(500, e);
        }

    }

    /**
     * Like list but with no dir parameter.
     */
    @Api(url = "/listAll", httpMethod = HttpMethod.GET)
    public static FileInfo[] listAll(@ApiHeader("Authorization")String authHeader,
                    @ApiParam("bHideSystemFiles")boolean hideSystemFiles,
                    @ApiParam("pattern")String pattern) throws RestException {
        try {
            return FileInterface.listAll(getSessionId(authHeader), hideSystemFiles, pattern);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (IOException e) {
            throw new RestException(500, e);
        }

    }

    /**
     * The Java parameter is named path, but the API parameter is "filepath", as on the other
     * single-file endpoints.
     */
    @Api(url = "/getFileInfo", httpMethod = HttpMethod.GET)
    public static FileInfo getFileInfo(@ApiHeader("Authorization")String authHeader, @ApiParam("filepath")String path) throws RestException {
        try {
            return FileInterface.getFileInfo(getSessionId(authHeader), path);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (IOException e) {
            throw new RestException(500, e);
        }

    }

    /**
     * API names differ from Java names: "pattern" binds to filepattern and "searchString" to str.
     * SearchResult here is the repository search type.
     */
    @Api(url = "/search", httpMethod = HttpMethod.POST)
    public static SearchResult[] search(@ApiHeader("Authorization")String authHeader,
                    @ApiParam("pattern")String filepattern,
                    @ApiParam("searchString")String str,
                    @ApiParam("option")SearchOption option) throws RestException {
        try {
            return FileInterface.search(getSessionId(authHeader), filepattern, str, option);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (IOException e) {
            throw new RestException(500, e);
        }

    }

    /**
     * Lock, unlock and both lock checks all send the same (filepath, host) pair, so a caller must
     * use matching values across them.
     */
    @Api(url = "/lockFile", httpMethod = HttpMethod.POST)
    public static boolean lock(@ApiHeader("Authorization")String authHeader,
                    @ApiParam("filepath")String filepath,
                    @ApiParam("host")String host) throws RestException {
        try {
            return FileInterface.lock(getSessionId(authHeader), filepath, host);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (IOException e) {
            throw new RestException(500, e);
        }
    }

    @Api(url = "/unlockFile", httpMethod = HttpMethod.POST)
    public static boolean unlock(@ApiHeader("Authorization")String authHeader,
                    @ApiParam("filepath")String filepath,
                    @ApiParam("host")String host) throws RestException {
        try {
            return FileInterface.unlock(getSessionId(authHeader), filepath, host);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (IOException e) {
            throw new RestException(500, e);
        }
    }

    /**
     * Routed as GET /isLocked and returns a boolean for a single path.
     */
    @Api(url = "/isLocked", httpMethod = HttpMethod.GET)
    public static boolean lockExists(@ApiHeader("Authorization")String authHeader,
                    @ApiParam("filepath")String filepath,
                    @ApiParam("host")String host) throws RestException {
        try {
            return FileInterface.lockExists(getSessionId(authHeader), filepath, host);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (IOException e) {
            throw new RestException(500, e);
        }
    }

    /**
     * Overload of the method above, routed separately as POST /lockExists: it takes an array of
     * paths and returns a String whose format is set by FileInterface.lockExists.
     */
    @Api(url = "/lockExists", httpMethod = HttpMethod.POST)
    public static String lockExists(@ApiHeader("Authorization")String authHeader,
                    @ApiParam("filepath")String[] filepath,
                    @ApiParam("host")String host) throws RestException {
        try {
            return FileInterface.lockExists(getSessionId(authHeader), filepath, host);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (IOException e) {
            throw new RestException(500, e);
        }
    }

    /**
     * Only CommunicationException is caught here, because this FileInterface call declares no
     * IOException.
     */
    @Api(url = "/isVersionControlEnabled", httpMethod = HttpMethod.GET)
    public static boolean isVersionControlEnabled(@ApiHeader("Authorization")String authHeader) throws RestException {
        try {
            return FileInterface.isVersionControlEnabled(getSessionId(authHeader));
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        }
    }

    /**
     * The option map is returned as FileInterface gives it; nothing is filtered here.
     */
    @Api(url = "/getVersionControlOption", httpMethod = HttpMethod.GET)
    public static Map<String, Object> getVersionControlOption(@ApiHeader("Authorization")String authHeader) throws RestException {
        try {
            return FileInterface.getVersionControlOption(getSessionId(authHeader));
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        }
    }

    /**
     * The CommandWrapper arrives already deserialized from the "command" parameter; a
     * VersionControlException from running it becomes status 500.
     */
    @Api(url = "/versionControl", httpMethod = HttpMethod.POST)
    public static CommandResult versionControl(@ApiHeader("Authorization")String authHeader,
                    @ApiParam("command")CommandWrapper command) throws RestException {
        try {
            return FileInterface.versionControl(getSessionId(authHeader), command);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (VersionControlException e) {
            throw new RestException(500, e);
        }
    }

    /**
     * Both VersionControlException and IOException end in the same status 500, in separate catch
     * blocks.
     */
    @Api(url = "/prepareRevision", httpMethod = HttpMethod.POST)
    public static String prepareRevision(@ApiHeader("Authorization")String authHeader,
                    @ApiParam("filepath")String filepath,
                    @ApiParam("revision")String revision) throws RestException {
        try {
            return FileInterface.prepareRevision(getSessionId(authHeader), filepath, revision);
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (VersionControlException e) {
            throw new RestException(500, e);
        } catch (IOException e) {
            throw new RestException(500, e);
        }
    }

    /**
     * Downloads nothing itself: it returns the logged-in user's canonical home directory as a path
     * string.
     */
    @Api(url = DOWNLOAD_URL, httpMethod = HttpMethod.GET)
    public static String getDownloadPath(@ApiHeader("Authorization")String authHeader) throws RestException {
        try {
            User loggedInUser = FileInterface.getLoginUser(getSessionId(authHeader));
            return loggedInUser.getCanonicalHomeDirectory();
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (IOException e) {
            throw new RestException(500, e);
        }
    }

    /**
     * Returns the directory an upload should go to. Example: filename "a.jar?extlib=drivers" gives
     * idx 5, extDir "drivers" (the prefix is 8 characters), and the path of that external
     * directory if it is known. Otherwise the user's canonical home directory is used.
     */
    @Api(url = UPLOAD_URL, httpMethod = HttpMethod.PUT)
    public static String getUploadPath(@ApiHeader("Authorization")String authHeader, @ApiParam("filename") String filename) throws RestException {
        try {
            // The user is fetched first, so an invalid session fails before any external directory
            // lookup.
            User loggedInUser = FileInterface.getLoginUser(getSessionId(authHeader));

            // Null marks "no external directory found yet"; the check at the end relies on it.
            String path = null;
            int idx = filename.indexOf(EXTLIB_QUERY_PREFIX);
            if (idx != -1) {
                // Everything after the prefix is taken as the directory name, including any
                // further text such as another "&..." part.
                String extDir = filename.substring(idx + EXTLIB_QUERY_PREFIX.length());
                ExternalJarManager extlib = FlowAdminInterface.getExternalJarManager();
                ExternalDirInfo extdirInfo = extlib.getExternalDirInfo(extDir);
                // A name that getExternalDirInfo does not resolve leaves path null, so the
                // home-directory fallback applies.
                if (extdirInfo != null) {
                    path = extdirInfo.getPath();
                }
            }
            // Reached both when the prefix is absent and when the named directory is unknown.
            if (path == null) {
                path = loggedInUser.getCanonicalHomeDirectory();
            }
            return path;
        } catch (CommunicationException e) {
            throw createUnauthorizedException(e);
        } catch (IOException e) {
            throw new RestException(500, e);
        }
    }

    public static void updateJarFileInfo(String authHeader, String requestFilePath, String fileName) throws RestException {
        try {
            // validates the session; the user itself is not needed
            FileInterface.getLoginUser(getSessionId(authHeader));

            // Same parsing as getUploadPath. Example: "/upload?extlib=drivers" gives extDir
            // "drivers".
            int idx = requestFilePath.indexOf(EXTLIB_QUERY_PREFIX);
            if (idx != -1) {
                String extDir = requestFilePath.substring(idx + EXTLIB_QUERY_PREFIX.length());
                ExternalJarManager extlib = FlowAdminInterface.getExternalJarManager();
                // extDir is passed on as parsed, without the getExternalDirInfo lookup that
                // getUploadPath makes.
                extlib.putFileInfo(extDir, fileName, 3);
            }
        } catch (CommunicationException e) { 
            // Only CommunicationException is mapped here; no IOException is caught in this method.
            throw createUnauthorizedException(e);
        }
    }
}
