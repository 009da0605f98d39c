/*
 * Migrates an older connections XML definition to the current format by running it through an XSLT
 * stylesheet loaded from the classpath, and can perform that migration on the configuration
 * directory by itself. Both convert overloads lead to the Document version, which uses the
 * stylesheet processor that getXSLT builds once and keeps in a static field. autoConvert finds the
 * old file under the "ars" configuration path and writes the transformed document as indented XML
 * into the connections directory. It then renames the old file with a ".org" suffix, so a later
 * call finds nothing at the old path and returns false.
 */
package com.pelvonia.asteria.connection.migration;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.asteria.util.xml.XSLTUtil;
import com.pelvonia.ipex.stream.OutputStreamByFile;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.w3c.dom.Document;

public class Util {
    /**
     * Classpath-relative resource path, resolved through the system class loader in getXSLT.
     */
    private static final String CONVERT_FILE = "com/pelvonia/asteria/connection/migration/migration.xsl"; //$NON-NLS-1$
    /**
     * Cached stylesheet processor shared by every convert call; it stays null until getXSLT first
     * succeeds.
     */
    private static XSLTUtil _xslt = null;

    /**
     * Parses the file with a fresh DOMUtil and passes the tree to convert(Document); parse and
     * transform failures reach the caller as the declared exceptions.
     */
    public static Document convert(File file) throws IOException, ProcessorException {
        DOMUtil dom = DOMUtil.newInstance();
        return Util.convert(dom.parse(file));
    }

    public static Document convert(Document doc) throws ProcessorException {
        // The processor is built on first use, so the first conversion also pays for loading the
        // stylesheet.
        XSLTUtil xslt = getXSLT();
        return xslt.process(doc);
    }

    /**
     * migrate the connections definitions file (asconnections.xconf of Asteria R2) to the connections directory (oldconnections.acx)
     * 
     * 
     * @return whether to change
     */
    public static boolean autoConvert() {
        String confpath = PathManager.getConfPath("ars"); //$NON-NLS-1$
        String oldpath = confpath + File.separator + "oldconnections" + File.separator + "asconnections.xconf"; //$NON-NLS-1$ //$NON-NLS-2$
        File oldfile = new File(oldpath);
        // Migration starts only if the old file exists and is readable; otherwise nothing is
        // written and false is returned.
        if (oldfile.exists() && oldfile.canRead()) {
            String newpath = confpath + File.separator + "connections" + File.separator + "oldconnections.acx"; //$NON-NLS-1$ //$NON-NLS-2$
            String renamepath = oldpath + ".org"; //$NON-NLS-1$
            try {
                // Any exception from parsing, transforming or writing is caught below and turns
                // into false, and the old file is then not renamed.
                Document doc = Util.convert(oldfile);
                OutputStreamByFile os = new OutputStreamByFile(newpath);
                try {
                    XMLWriter writer = new XMLWriter(os);
                    writer.setIndent(true);
                    writer.write(doc);
                } finally {
                    os.close();
                }
                // The rename runs only after the new file has been written and closed, so a failed
                // conversion leaves the old file in place for the next attempt.
                oldfile.renameTo(new File(renamepath));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns the cached processor, or builds it from the stylesheet resource. On IOException or
     * ProcessorException it prints the trace and returns null, and the cache stays empty so the
     * next call tries again.
     */
    private static XSLTUtil getXSLT() {
        if (Util._xslt != null) {
            return Util._xslt;
        }
        URL url = ClassLoader.getSystemResource(CONVERT_FILE);
        if (url == null) {
            System.out.println("url is null"); //$NON-NLS-1$
        }
        DOMUtil dom = DOMUtil.newInstance();
        try {
            Document doc = dom.parse(url.toString());
            _xslt = XSLTUtil.newInstance(doc);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ProcessorException e) {
            e.printStackTrace();
        }
        return _xslt;
    }
}
