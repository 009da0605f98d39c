/*
 * Loads a WSDL document, either straight from a URL or, for any other path, from the home node's
 * file manager. For a path, the document is parsed into a DOM. Each XSD import or include with a
 * relative schemaLocation is then downloaded into the client work directory at the same relative
 * position. Only after that is the wrapper built with a file name under that directory. Downloaded
 * files and any directories created for them are marked for deletion when the JVM exits.
 */
package com.pelvonia.asteria.flowlibrary2.component.webservice;

import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowengine2.webservice.WSDLWrapper;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.NodeIterator;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.rpc.ServiceException;

import org.apache.axis.Constants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WSDLLoader
{
   /**
    * Supplies the file manager for both the WSDL itself and the schemas it references.
    */
   private HomeNode _hn;
   
    public WSDLLoader(HomeNode hn)
    {
        _hn = hn;
    }
    
    
    
    /**
     * The path is tried as a URL first; only a string that is not a well-formed URL, such as a
     * project-relative path, goes through the file manager. On that branch the stream is closed in
     * every case, and parse failures are rethrown as IOException.
     */
    public WSDLWrapper load(String path) throws IOException, ServiceException
    {
        try {
            URL url = new URL(path);
            return new WSDLWrapper(url);
        }
        catch (MalformedURLException e) {
            File workDir = ClientPathManager.getWorkDir();
            InputStream is = _hn.getFileManager().load(path);
            try {
                Document doc = DOMUtil.newInstance().parse(is);
                // Schemas are fetched before the wrapper is constructed with a name under workDir,
                // the directory they are written into.
                checkImport(doc, path, workDir);
                return new WSDLWrapper(new File(workDir, path).toString(), doc);
            }
            catch (ProcessorException ex) {
                throw new IOException(ex);
            }
            finally {
                is.close();
            }
        }
    }
    
    /**
     * Scans every node below the root for XSD import and include elements, and prefixes each
     * relative schemaLocation with the directory part of path, including its trailing slash. For a
     * path a/b/x.wsdl, dir is "a/b/", so a location of types.xsd is fetched as a/b/types.xsd. A
     * location that parses as a URL is left alone. A failed download is printed and skipped, so
     * the remaining schemas are still tried.
     */
    private void checkImport(Document doc, String path, File workDir)
        throws IOException
    {
        path = FileUtil.normalizeSeparator(path);
        String dir = "";
        int idx = path.lastIndexOf('/');
        if (idx != -1) {
            dir = path.substring(0, idx + 1);
        }
        NodeIterator it = new NodeIterator(doc.getDocumentElement());
        for (Node node = it.nextNode(); node != null; node = it.nextNode()) {
            String nsuri = node.getNamespaceURI();
            String name  = node.getLocalName();
            
            if (node.getNodeType() == node.ELEMENT_NODE &&
                Constants.isSchemaXSD(nsuri) &&
                ("import".equals(name) || "include".equals(name)))
            {
                String schemaLocation =
                    ((Element)node).getAttribute("schemaLocation");
                try {
                    // Built only to test whether the location is an absolute URL; the URL object
                    // is discarded.
                    new URL(schemaLocation);
                }
                catch (MalformedURLException _e) {
                    try {
                        loadSchema(workDir, dir + schemaLocation);
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }
    
    /**
     * Copies one schema to the same relative path under workDir. The canonical target must lie
     * strictly inside the canonical work directory, so a location such as ../x.xsd that resolves
     * outside it is refused with IOException before anything is created.
     */
    private void loadSchema(File workDir, String path) throws IOException
    {
        File base = workDir.getCanonicalFile();
        File f = new File(workDir, path).getCanonicalFile();
        if (!f.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Schema location is outside the work directory: " + path);
        }
        // When the path has subdirectories, they are created. Each directory between the file and
        // the base is then registered for deletion, outermost first. Because deleteOnExit removes
        // entries in reverse order of registration, inner directories go before the ones that
        // contain them.
        int idx = path.indexOf('/');
        if (idx != -1) {
            File parent = f.getParentFile();
            parent.mkdirs();
            ArrayList list = new ArrayList();
            while (!parent.equals(base)) {
                list.add(parent);
                parent = parent.getParentFile();
            }
            for (int i = list.size() - 1; i >= 0; --i) {
                ((File)list.get(i)).deleteOnExit();
            }
        }
        _hn.getFileManager().downloadToFile(path, f);
        // Registered after its directories, so the file is removed before them and they can be
        // emptied.
        f.deleteOnExit();
    }
}
