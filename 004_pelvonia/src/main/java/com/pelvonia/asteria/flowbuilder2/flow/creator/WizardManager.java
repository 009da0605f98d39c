/*
 * Builds and edits the list of flow wizards (creator holders) from the `.xwz` definition files
 * under a base directory. The parsed list is kept in a static soft-reference cache shared by all
 * instances. `register`, `rename` and `delete` each rewrite a definition file through DOM edits
 * and clear that cache, so the next `getCreators` call parses the files again. Definition elements
 * are found by the holder name together with the creator's display name, so both must match what
 * the file currently holds.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.pelvonia.asteria.flowbuilder2.constants.DefinitionConstants;
import com.pelvonia.asteria.flowbuilder2.dnd.FlowTransferable;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.FlowUtil;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectSerializer;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XPathUtil;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.NamespaceProvider;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WizardManager implements DefinitionConstants {
    //--------------------------------------------------------------
    // fields
    //--------------------------------------------------------------
    // defines
    private static final String USER_FILE = "user.xwz";
    private static final String WIZARD_DEFINITION_EXTENSION = ".xwz";
    private static final String OFFICIAL_DIR = "Pelvonia";
    private static final String DEFAULT_FILE = "default.xwz";
    
    // fields
    private static SoftReference<List<CreatorHolder>> _creatorsCache = null;

    private File _baseDir;
    
    //--------------------------------------------------------------
    // constructors
    //--------------------------------------------------------------
    
    public static void clearCache() {
        // Forces the next `getCreators` call on any instance to parse the files again.
        _creatorsCache = null;
    }
    
    public WizardManager(File baseDir) {
        _baseDir = baseDir;
    }
    
    //--------------------------------------------------------------
    // implementation
    //--------------------------------------------------------------
    public boolean contain(String name) {
        // Linear exact-match search over every creator of every holder; it may trigger a full
        // parse through `getCreators`.
        for (CreatorHolder c : getCreators())
            for (FlowCreator fc : c.getCreators())
                if (fc.getDisplayName().equals(name))
                    return true;
        return false;
    }
    
    public List<CreatorHolder> getCreators() {
        // The cache can be set yet already cleared by the collector, so the referent is checked
        // for null as well.
        if (_creatorsCache != null) {
            List<CreatorHolder> creators = _creatorsCache.get();
            if (creators != null)
                return creators;
        }
        WizardParser parser = new WizardParser();
        WizardFileFilter wizardFileFilter = new WizardFileFilter();
        
        // parse all xwz file in the ordered manner
        List<File> searchDirList = new ArrayList<>();
        // 1. base Directory
        searchDirList.add(_baseDir);
        
        // 2. sub Directories
        File[] subDirArray = _baseDir.listFiles( new FileFilter() {
            @Override
            public boolean accept(File file) {
                return Files.isDirectory(file.toPath());
            }
        });
        // `listFiles` returns null when the base directory is missing or unreadable, and then only
        // the base directory itself is searched.
        if (subDirArray != null) {
            // 2.1 sub directories: the official directory first, the rest by name
            List<File> subDirList = new ArrayList<>(Arrays.asList(subDirArray));
            if (subDirList.size() >= 2) {
                // Puts the official directory first, then the rest by name; for example Zeta, the
                // official directory and Alpha come out as official directory, Alpha, Zeta.
                subDirList.sort((a,b) -> {
                    if (a.getName().equals(OFFICIAL_DIR))
                        return -1;
                    if (b.getName().equals(OFFICIAL_DIR))
                        return 1;
                    return a.getName().compareTo(b.getName());
                });
            }
            searchDirList.addAll(subDirList);
        }
        for (File dir : searchDirList) {
            // Only the top level of each directory is scanned, so deeper subdirectories are never
            // read.
            File[] xwzFileArray = dir.listFiles(wizardFileFilter);
            // in the official directory: default.xwz first, the rest by name
            List<File> xwzFileList = xwzFileArray != null ? new ArrayList<>(Arrays.asList(xwzFileArray)) : null;
            if (xwzFileList != null && xwzFileList.size() > 0) {
                if (dir.getName().equals(OFFICIAL_DIR))
                    xwzFileList.sort((a,b) -> {
                        if (a.getName().equals(DEFAULT_FILE))
                            return -1;
                        if (b.getName().equals(DEFAULT_FILE))
                                return 1;
                            return a.getName().compareTo(b.getName());
                        });
               // All files go through the one shared parser, in the order of base directory,
               // official directory, then other directories, so its result follows that order.
               parse(parser, xwzFileList);
            }
        }
        List<CreatorHolder> creators = parser.getCreators();
        // An empty result still yields a list holding one empty holder named "Default", never an
        // empty list.
        if (creators == null || creators.size() == 0)
            creators = new ArrayList<CreatorHolder>(
                    Arrays.asList(
                        new CreatorHolder[] { new CreatorHolder("Default") }));
        _creatorsCache = new SoftReference<List<CreatorHolder>>(creators);
        return creators;
    }

    /**
     * An `IOException` on one file is printed and that file is skipped, so the remaining files are
     * still parsed.
     */
    private void parse(WizardParser parser, List<File> xwzFileList) {
        for (File xwzFile : xwzFileList) {
            try {
                parser.parse(xwzFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    //--------------------------------------------------------------
    // implementation
    //--------------------------------------------------------------
    
    private static Document createDocument() {
        Document doc = DOMUtil.newInstance().createDocument("http://www.pelvonia.com/asteria/flowengine/definition", "FlowBuilder", null);
        Element root = doc.getDocumentElement();
        // Sets the default namespace declaration as a plain attribute, so the saved file declares
        // the namespace on the root.
        root.setAttribute("xmlns", "http://www.pelvonia.com/asteria/flowengine/definition");
        return doc;
    }
    
    /**
     * Only direct children are scanned and the first `Wizard` with a matching name wins. If none
     * matches, a new empty one is appended, so the method never returns null.
     */
    private static Element getWizardElement(Element el, String name) {
        Node node = el.getFirstChild();
        while (node != null) {
            if (DOMUtil.isQName(node, "http://www.pelvonia.com/asteria/flowengine/definition", "Wizard")) {
                Element elWizard = (Element)node;
                if (elWizard.getAttribute("name").equals(name))
                    return elWizard;
            }
            node = node.getNextSibling();
        }
        Element ret = el.getOwnerDocument().createElementNS("http://www.pelvonia.com/asteria/flowengine/definition", "Wizard");
        ret.setAttribute("name", name);
        el.appendChild(ret);
        return ret;
    }
    
    // quotes a value as an XPath string literal, using concat() if it holds both quote kinds
    private static String xpathLiteral(String value) {
        String s = String.valueOf(value);
        if (s.indexOf('\'') == -1)
            return "'" + s + "'";
        if (s.indexOf('"') == -1)
            return "\"" + s + "\"";
        // Splits on single quotes and rejoins them as double-quoted pieces; for example a'b"c
        // becomes concat('a',"'",'b"c').
        return "concat('" + s.replace("'", "',\"'\",'") + "')";
    }
    
    /**
     * Saves the template flow as a new project file, then adds a `Creator` entry pointing to it
     * into the user definition file of the same directory. Both files go to the official directory
     * when it exists, otherwise to the base directory.
     */
    public void register(String holderName, String name, String desc, Flow templateFlow) throws IOException {
        // creates a project
        String id = new UUID().toString(); 
        String filename = id + ".xfp";
        Project project = new Project(id, filename);
        try {
            Document doc = FlowTransferable.getDocument(templateFlow);
            // The flow is copied through its transfer document so that it belongs to the new
            // project. On a `ParseException` the project is still saved, without that flow.
            Flow flow = FlowUtil.parseTransferedDocument(null, project, doc);
            project.addFlow(flow);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        
        // write Project to file
        ProjectSerializer ser = new ProjectSerializer();
        File targetDir = new File(_baseDir, OFFICIAL_DIR);
        if (!Files.exists(targetDir.toPath()))
            targetDir = _baseDir;
        ser.saveToFile(project, new File(targetDir, filename));
        
        // read user.xwz or create it
        File f = new File(targetDir, USER_FILE);
        Document doc = null;
        // A read or parse failure is rethrown as `IOException` and nothing is written to
        // `user.xwz`.
        if (f.exists()) {
            try {
                doc = DOMUtil.newInstance().parse(f);
                DOMUtil.normalizeWhitespace(doc);
            } catch (IOException e) {
                throw e;
            } catch (ProcessorException e) {
                throw new IOException(e.toString());
            }
        }
        // If user.xwz is missing, a fresh document is started, and saving it creates the file.
        if (doc == null)
            doc = createDocument();
        
        Element root = doc.getDocumentElement();
        Element elWizard = getWizardElement(root, holderName);
        
        // write definition element
        Element elCreator = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/definition", "Creator");
        // The entry points at the saved project file through `template`, and `delete` is set to
        // true.
        elCreator.setAttribute("class", TemplateFlowCreator.class.getName());
        elCreator.setAttribute("displayName", name);
        elCreator.setAttribute("template", filename);
        elCreator.setAttribute("delete", Boolean.TRUE.toString());
        // write description
        if (desc != null && desc.length() > 0) {
            Element elDesc = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/definition", "Description");
            DOMUtil.setChildText(elDesc, desc);
            elCreator.appendChild(elDesc);
        }
        elWizard.appendChild(elCreator);
        
        // save doc
        DOMUtil.saveToFile(doc, f, true);
        // Cleared only after a successful save, so a failed save leaves the cached list as it was.
        _creatorsCache = null;
    }
    
    /**
     * Edits the definition file the creator was loaded from. It returns false only when that file
     * no longer exists and throws `IOException` when the file cannot be parsed.
     */
    public boolean rename(String holderName, FlowCreator creator, String newHolder, String newName, String newDesc) throws IOException {
        // look for the defintion
        File f = new File(creator.getOwnerFilename());
        if (!f.exists())
            return false;      // file not exist..
        
        try {
            Document doc = DOMUtil.newInstance().parse(f);
            DOMUtil.normalizeWhitespace(doc);

            XPathUtil xpath = XPathUtil.newInstance();
            xpath.setNamespaceProvider(new NamespaceProviderImpl("http://www.pelvonia.com/asteria/flowengine/definition"));
            
            StringBuffer buf = new StringBuffer(128);
            // Matches on the creator's current display name. The in-memory creator is renamed only
            // after the file is saved below, so this query must run first.
            buf.append("/d:FlowBuilder/d:Wizard[@name=")
                .append(xpathLiteral(holderName)).append("]/d:Creator[@displayName=")
                .append(xpathLiteral(creator.getDisplayName())).append("]");
            Node node = xpath.selectSingleNode(doc, buf.toString());
            if (node != null) {
                Element elCreator = (Element)node;
                elCreator.setAttribute("displayName", newName);
                Element elDesc = DOMUtil.getChildNS(elCreator, "http://www.pelvonia.com/asteria/flowengine/definition", "Description");
                if (elDesc != null)
                    elCreator.removeChild(elDesc);
                if (newDesc != null && newDesc.length() > 0) {
                    elDesc = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/definition", "Description");
                    DOMUtil.setChildText(elDesc, newDesc);
                    // The new description goes in as the first child, in front of any other
                    // content of the `Creator` element.
                    elCreator.insertBefore(elDesc, elCreator.getFirstChild());
                }
                
                // the holder name has been changed too, move node
                if (!holderName.equals(newHolder)) {
                    Element elWizard = (Element)elCreator.getParentNode();
                    elWizard.removeChild(elCreator);
                    // removes the wizard, if there are no other creators left
                    if (DOMUtil.getChildCountNS(elWizard, "http://www.pelvonia.com/asteria/flowengine/definition", "Creator") == 0) {
                        // Drops a `Wizard` element left with no `Creator` children, so empty
                        // holders do not stay in the file.
                        elWizard.getParentNode().removeChild(elWizard);
                    }
                    // get new wizard
                    elWizard = getWizardElement(doc.getDocumentElement(), newHolder);
                    elWizard.appendChild(elCreator);
                    
                    _creatorsCache = null;
                }
                DOMUtil.saveToFile(doc, f, true);
            }
            
            // rename instance
            creator.setDisplayName(newName);
            creator.setDescription(newDesc);
            
            return true;
        } catch (ProcessorException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Hides the entry instead of removing it: the `Creator` element gets `visible="false"` and the
     * project file it names stays on disk.
     */
    public boolean delete(String holderName, FlowCreator creator) throws IOException{
        // look for the defintion
        File f = new File(creator.getOwnerFilename());
        if (!f.exists())
            return false;      // file not exist..
        
        try {
            Document doc = DOMUtil.newInstance().parse(f);
            DOMUtil.normalizeWhitespace(doc);

            XPathUtil xpath = XPathUtil.newInstance();
            xpath.setNamespaceProvider(new NamespaceProviderImpl("http://www.pelvonia.com/asteria/flowengine/definition"));
            
            StringBuffer buf = new StringBuffer(128);
            buf.append("/d:FlowBuilder/d:Wizard[@name=")
                .append(xpathLiteral(holderName)).append("]/d:Creator[@displayName=")
                .append(xpathLiteral(creator.getDisplayName())).append("]");
            Node node = xpath.selectSingleNode(doc, buf.toString());
            if (node != null) {
                Element elCreator = (Element)node;
                elCreator.setAttribute("visible", Boolean.FALSE.toString());
                _creatorsCache = null;
                
                DOMUtil.saveToFile(doc, f, true);
            }
            return true;
        } catch (ProcessorException e) {
            throw new IOException(e.toString());
        }
    }
    
    //--------------------------------------------------------------
    // classes
    //--------------------------------------------------------------

    private static class NamespaceProviderImpl implements NamespaceProvider {
        private String _nsuri;
        public NamespaceProviderImpl(String nsuri) {
            _nsuri = nsuri;
        }
        
        public boolean expandQName(String strQName, Name name, boolean bUseDefaultNamespace) {
            name.first = null;
            int nIndex = strQName.indexOf(':');
            if (nIndex == -1) {
                name.second = strQName;
            } else {
                name.first = _nsuri;
                name.second = strQName.substring(nIndex + 1);
            }
            return true;
        }
    }

    public static class WizardFileFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            // Case-sensitive suffix test, so a name ending in upper-case `.XWZ` is not picked up.
            return !Files.isDirectory(file.toPath()) && 
                    file.getName().endsWith(WIZARD_DEFINITION_EXTENSION);
        }
    }
}
