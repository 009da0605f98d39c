/*
 * Builds and runs XML searches over the flow (.xfp) and mapping (.xmp) files under one base
 * directory. Each XGrep-based search creates a fresh XGrep and gives it an Ant DirectoryScanner
 * built from the SearchOptionEx. It then registers id attributes through setupIdMap, attaches a
 * search-specific TargetHandler that decides which elements count, and returns the XGrep results.
 * searchAspectOrientated instead scans the files itself and feeds each one through a SAX parser
 * into a single AspectOrientatedHandler. setupIdMap runs before execute so that handlers and
 * XGrepForSearchProperty can read element id values.
 */
package com.pelvonia.asteria.flowengine2.search;

import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.repository.search.PatternInfo;
import com.pelvonia.xgrep.TargetHandler;
import com.pelvonia.xgrep.XGrep;
import com.pelvonia.xgrep.XGrepResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.tools.ant.DirectoryScanner;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 *
 * <p>Title: SearchEngine </p>
 *
 */

public class SearchEngine{

    /**
     * Local names of elements in the flow and mapping XML, shared with the search handlers in this
     * package; setupIdMap registers several of them as carrying an id.
     */
    public static final String E_PROJECT = "Project";
    public static final String E_FLOW = "Flow";
    public static final String E_OBJECT = "Object";
    public static final String E_FIELD = "Field";
    public static final String E_COMPONENT = "Component";
    public static final String E_MAPPINGS = "Mappings";
    public static final String E_FUNCTIONLIB = "FunctionLib";
    public static final String E_FUNCTION = "Function";
    public static final String E_PROPERTY = "Property";
    public static final String E_STREAM = "Stream";
    public static final String E_ADDITIONAL_PROP = "AdditionalProp";
    public static final String E_EXTERNAL = "External";
    public static final String E_INPUT = "Input";
    public static final String E_OUTPUT = "Output";
    public static final String E_DESCRIPTION = "Description";
    public static final String E_VARIABLES = "Variables";
    public static final String E_LINK = "Link";
    public static final String E_LAYER = "Layer";
    public static final String E_LOG="Log";


    /**
     * Local names of attributes read by the handlers; A_NAME and A_FILEPATH are also the id
     * attributes registered in setupIdMap.
     */
    public static final String A_FORMAT = "format";
    public static final String A_NAME = "name";
    public static final String A_TYPE = "type";
    public static final String A_FILEPATH = "filepath";
    public static final String A_TABLE = "table";
    public static final String A_ID = "id";
    public static final String A_CONDITION = "condition";
    public static final String A_DEFAULT = "default";
    public static final String A_DESCRIPTION = "description";

    /**
     * Base directory for every scan; scanned paths are relative to it, and searchAspectOrientated
     * rebuilds files from it and those paths.
     */
    private File _dir;


    public SearchEngine(File dir){
        _dir=dir;
    }

    private DirectoryScanner getDirectoryScanner(SearchOptionEx option){
        DirectoryScanner ds=new DirectoryScanner();
        ds.setBasedir(_dir);
        if(option != null){
            if (option.getTargetExt()==SearchOptionEx.EXT_XFP) {
                ds.setIncludes(new String[]{"**/*.xfp"});//$NON-NLS-1$
            } else if (option.getTargetExt()==SearchOptionEx.EXT_XMP) {
                ds.setIncludes(new String[]{"**/*.xmp"});//$NON-NLS-1$
            } else if (option.getTargetExt()==SearchOptionEx.EXT_BOTH) {
                ds.setIncludes(new String[]{"**/*.xfp","**/*.xmp"});//$NON-NLS-2$//$NON-NLS-1$
            }
            String[] excludes=option.getExcludeFilePatterns();
            if(excludes != null && excludes.length > 0){
                ds.setExcludes(excludes);
            }
        }
        else{
            ds.setIncludes(new String[] { "**/*.xfp" });//$NON-NLS-1$
        }
        return ds;
    }

    private DirectoryScanner getDirectoryScannerSameDirectory(SearchOptionEx option, String path){
        DirectoryScanner ds=new DirectoryScanner();
        ds.setBasedir(_dir);
        if(option != null){
            if (option.getTargetExt()==SearchOptionEx.EXT_XFP) {
                ds.setIncludes(new String[]{path+"*.xfp"});//$NON-NLS-1$
            } else if (option.getTargetExt()==SearchOptionEx.EXT_XMP) {
                ds.setIncludes(new String[]{path+"*.xmp"});//$NON-NLS-1$
            } else if (option.getTargetExt()==SearchOptionEx.EXT_BOTH) {
                ds.setIncludes(new String[]{path+"*.xfp",path+"*.xmp"});//$NON-NLS-2$//$NON-NLS-1$
            }
            String[] excludes=option.getExcludeFilePatterns();
            if(excludes != null && excludes.length > 0){
                ds.setExcludes(excludes);
            }
        }
        else{
            ds.setIncludes(new String[] {path+ "*.xfp" });//$NON-NLS-1$
        }
        return ds;
    }

    /**
     * 子フローを検索する
     * @param project String
     * @param flow String
     * @param option SearchOptionEx
     * @throws IOException
     * @return List
     */
    public List<XGrepResult> searchSubFlow(String project, String flow, SearchOptionEx option) throws IOException {
        XGrep g=new XGrep();
        g.addDirectoryScanner(getDirectoryScanner(option));
        setupIdMap(g);
        TargetHandler th = new SubFlowSearchHandler();
        g.setTargetHandler(th);
        // The \A and \z anchors make the pattern span the whole value; with a project, the value
        // is the project, a tab, then the flow. For project "P" and flow "F" the pattern is
        // \AP\tF\z, and for an empty project it is just \AF\z.
        String p= project.isEmpty()?"\\A"+flow+"\\z":"\\A"+project+"\\t"+flow+"\\z";
        g.addPattern(p);
        return g.execute();
    }


    /**
     * サブファンクションを検索する
     * @param libFileName String
     * @param func String
     * @param option SearchOptionEx
     * @throws IOException
     * @return List
     */
    public List<XGrepResult> searchSubFunction(String libFileName, String func, SearchOptionEx option) throws IOException {
        XGrep g=new XGrep();
        g.addDirectoryScanner(getDirectoryScanner(option));
        setupIdMap(g);
        TargetHandler th = new SubFunctionSearchHandler();
        g.setTargetHandler(th);
        // Both names become patterns; SubFunctionSearchHandler limits where they are looked for to
        // the FilePath and FunctionName properties of SubFunction elements.
        g.addPattern(libFileName);
        g.addPattern(func);
        return g.execute();
    }

    /**
     * 外部変数を検索する
     * @param filename String
     * @param varid String
     * @param option SearchOptionEx
     * @throws IOException
     * @return List
     */
    public List<XGrepResult> searchExternalVariables(String filename, String varid, SearchOptionEx option) throws IOException {
        List<XGrepResult> list=null;
        String localpath="";
        String file=filename;
        // A slash after the first character splits the name: for "vars/ev.xml" the file is
        // "ev.xml" and localpath is "vars/". Flows in that same directory are searched for the
        // bare file name, then all flows are searched for the full name, and the second list is
        // appended to the first. A name with no slash, or only a leading one at index 0, is
        // searched once as given.
        if (filename.lastIndexOf("/")>0) { //$NON-NLS-1$
            file=filename.substring((filename.lastIndexOf("/"))+1);
            localpath=filename.substring(0,filename.lastIndexOf("/")+1);
            list = searchExternalVariablesByGrep(file, varid, getDirectoryScannerSameDirectory(option,localpath));
            List<XGrepResult> list2 = searchExternalVariablesByGrep(filename, varid, getDirectoryScanner(option));
            list.addAll(list2);
        } else {
            list = searchExternalVariablesByGrep(filename, varid, getDirectoryScanner(option));
        }
        return list;
    }

    /**
     * The handler serves as both target handler and break condition and adds patterns and filters
     * to this XGrep while it runs, so each call builds its own XGrep.
     */
    private List<XGrepResult> searchExternalVariablesByGrep(String filename, String varid, DirectoryScanner scanner) throws IOException{
        XGrep g=new XGrep();
        g.addDirectoryScanner(scanner);
        setupIdMap(g);
        VariablesSearchHandler vsh = new VariablesSearchHandler(g, filename, varid);
        g.setTargetHandler(vsh);
        g.setBreakCondition(vsh);
        return g.execute();
    }

    /**
     * side flow, around flowのコンポーネントを検索する
     * @param idMap 検索対象-オブジェクトIDのマップ
     * @param option 検索オプション
     * @throws IOException
     * @return 結果
     */
    public List<AspectOrientatedHandler.TargetResult> searchAspectOrientated(Map<String, StreamFactory> idMap,
        SearchOptionEx option, Map<String, String> includes) throws IOException {
        // Starts from the option's scanner so that its excludes still apply; a non-null includes
        // map replaces the include patterns with its values.
        DirectoryScanner ds = getDirectoryScanner(option);
        if (includes != null) {
            String[] inc = includes.values().toArray(new String[includes.size()]);
            ds.setIncludes(inc);
        }
        ds.scan();
        // One handler collects results across all files; setFilePath is called before each parse
        // so the handler knows which relative path it is reading.
        AspectOrientatedHandler handler = new AspectOrientatedHandler(idMap);
        String[] files = ds.getIncludedFiles();
        for (int j=0; j < files.length; j++) {
            File targ = new File(ds.getBasedir(), files[j]);
            // A file whose parser cannot be built or whose XML fails to parse is skipped and the
            // loop goes on, while an IOException still ends the whole search.
            try {
                // External general and parameter entities and external DTD loading are switched
                // off for each new parser.
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                XMLReader reader = factory.newSAXParser().getXMLReader();
                handler.setFilePath(files[j]);
                reader.setContentHandler(handler);
                try (InputStream in = new BufferedInputStream(new FileInputStream(targ))) {
                    reader.parse(new InputSource(in));
                }
            } catch (SAXException | ParserConfigurationException e) {
                // do nothing
            }
        }
        return handler.getResult();
    }


    /**
     * プロパティを検索する
     * @param value String
     * @param option SearchOptionEx
     * @throws IOException
     * @return List
     */
    public List<XGrepResult> searchProperty(String value, SearchOptionEx option) throws IOException {
        // The XGrep and handler pair depends on the option. EXT_XMP uses a plain XGrep with
        // FunctionLibPropertySearchHandler; otherwise an XFP_V2 option uses XGrepForSearchProperty
        // with PropertySearchHandlerV2, and anything else throws IllegalStateException. The
        // extension check comes first, so the version is ignored for mapping searches.
        XGrep g = null;
        TargetHandler th = null;
        if (option.getTargetExt()==SearchOptionEx.EXT_XMP) {
            g = new XGrep();
            th = new FunctionLibPropertySearchHandler(option);
        } else if (option.getXFPVersion()==SearchOptionEx.XFP_V2) {
            g = new XGrepForSearchProperty();
            th = new PropertySearchHandlerV2(option);
        } else {
            throw new IllegalStateException();
        }
        g.addDirectoryScanner(getDirectoryScanner(option));
        setupIdMap(g);
        PatternInfo[] patterns = option.getPatterns(value);
        for (int i=0; i < patterns.length; i++) {
            PatternInfo pi = patterns[i];
            g.addPattern(pi.getPattern(), pi.getOp());
        }
        g.setTargetHandler(th);
        return g.execute();
    }

    /**
     * Registers, for each element local name, the attribute whose value becomes that element's id:
     * name for nine element kinds under the ignoreNamespace URI, and filepath for External under
     * the flowengine namespace. XGrepForSearchProperty relies on this to read a Property's name
     * and a Flow's name through getIdValue.
     */
    protected void setupIdMap(XGrep g) {
        g.addIdMapForAttr("http://www.pelvonia.com/xgrep/ignoreNamespace", E_PROJECT, A_NAME);
        g.addIdMapForAttr("http://www.pelvonia.com/xgrep/ignoreNamespace", E_FLOW, A_NAME);
        g.addIdMapForAttr("http://www.pelvonia.com/xgrep/ignoreNamespace", E_COMPONENT, A_NAME);
        g.addIdMapForAttr("http://www.pelvonia.com/xgrep/ignoreNamespace", E_FUNCTION, A_NAME);
        g.addIdMapForAttr("http://www.pelvonia.com/xgrep/ignoreNamespace", E_PROPERTY, A_NAME);
        g.addIdMapForAttr("http://www.pelvonia.com/xgrep/ignoreNamespace", E_ADDITIONAL_PROP, A_NAME);
        g.addIdMapForAttr("http://www.pelvonia.com/xgrep/ignoreNamespace", E_LAYER, A_NAME);
        g.addIdMapForAttr("http://www.pelvonia.com/xgrep/ignoreNamespace", E_FUNCTIONLIB, A_NAME);
        g.addIdMapForAttr("http://www.pelvonia.com/xgrep/ignoreNamespace", E_FIELD, A_NAME);
        g.addIdMapForAttr("http://www.pelvonia.com/asteria/flowengine", E_EXTERNAL, A_FILEPATH);
    }


}
