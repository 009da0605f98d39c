/*
 * Handles resource requests for an external library directory, or passes them on to the parent
 * servlet. The directory is named by an "?extlib=" marker in the servlet path. doResourceService
 * first tries uploadExternalLibrary. That method finds the directory name with getDirName, looks
 * the name up in the external jar manager, cuts the request path down to its last segment, and
 * calls writeExternalJarFile. writeExternalJarFile streams the request body to that file and sends
 * the status. The file is registered with the manager only after a successful write.
 */
package com.pelvonia.asteria.flowengine2.ashttpd;

import com.pelvonia.asteria.flowengine2.interfaces.FlowAdminInterface;
import com.pelvonia.asteria.flowengine2.jar.ExternalDirInfo;
import com.pelvonia.asteria.flowengine2.jar.ExternalJarManager;
import com.pelvonia.asteria.net.http.AACHomeServlet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AACWebDavServlet extends AACHomeServlet
{

    private static final long serialVersionUID = 1869040869685124226L;

    @Override
    protected void doResourceService (HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        // True means this class has already answered the request, even when the write failed, so
        // the parent must not respond a second time.
        if (uploadExternalLibrary (request, response))
            return;
        super.doResourceService (request, response);

    } // doResourceService

    protected String getDirName (HttpServletRequest request)
    {
        String path = request.getServletPath ();
        String searchParam = "?extlib=";
        // Everything after the marker is taken as the name; for example "/x?extlib=lib1" gives idx
        // 2 and returns "lib1".
        int idx = path.indexOf (searchParam);
        if (idx != -1)
        {
            return path.substring (idx + searchParam.length ());
        }
        else
            return null;

    } // getDirName

    protected boolean uploadExternalLibrary (HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        String dirName = getDirName (request);
        if (dirName == null)
            return false;

        ExternalJarManager extlib = FlowAdminInterface.getExternalJarManager ();
        ExternalDirInfo extdir = extlib.getExternalDirInfo (dirName);
        // An unknown directory name returns false, so the request is served as an ordinary
        // resource.
        if (extdir != null)
        {
            String path = getPath (request);
            if (path.endsWith ("/"))
            {
                // フォルダの場合はHomeDirectoryServlet側で対応する
                return false;
            }
            else
            {
                // 今のところフォルダを挟むことはできない
                int index = path.indexOf ('?');
                // The query part is cut first, then the last separator; "/a/b/x.jar?extlib=lib1"
                // becomes "/a/b/x.jar" and then "x.jar".
                if (index != -1)
                    path = path.substring (0, index);
                // The later of '/' and the platform separator is used, so the file always lands
                // directly inside the library directory.
                index = Math.max (path.lastIndexOf ('/'), path.lastIndexOf (File.separatorChar));
                if (index != -1)
                    path = path.substring (index + 1);
                // writeExternalJarFile has already sent the response, so only the registration is
                // left to do here.
                boolean ret = writeExternalJarFile (new File (extdir.getPath (), path), request, response);
                if (ret)
                    extlib.putFileInfo (dirName, path, 3);
            } // else
            // True is returned even after a failed write, because the 409 response has already
            // been sent.
            return true;
        }
        else
            return false;

    } // uploadExternalLibrary

    protected boolean writeExternalJarFile (File file, HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        // Existence is checked before opening the stream, because opening it creates the file; the
        // flag later chooses 204 over 201.
        boolean exists = file.exists ();
        OutputStream os = null;
        boolean success = true;
        try
        {
            os = new FileOutputStream (file);
            InputStream is = request.getInputStream ();
            byte buffer [] = new byte [4096];
            int readsize = -1;
            // The body is copied in 4096-byte chunks until read returns -1.
            while ((readsize = is.read (buffer)) != -1)
                os.write (buffer, 0, readsize);
        }
        catch (Exception e)
        {
            // Any exception, whether from opening the file, reading or writing, turns the result
            // into a 409 response.
            success = false;
        }
        finally
        {
            // An error on close is ignored and does not change the success flag.
            if (os != null)
                try
                {
                    os.close ();
                }
                catch (Exception e)
                {
                }
        } // finally
        if (success)
            response.sendError (exists ? HttpServletResponse.SC_NO_CONTENT : HttpServletResponse.SC_CREATED);
        else
            response.sendError (HttpServletResponse.SC_CONFLICT);

        return success;

    } // writeExternalJarFile
}
