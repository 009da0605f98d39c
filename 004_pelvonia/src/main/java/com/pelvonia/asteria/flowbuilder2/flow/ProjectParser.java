/*
 * Builds Project objects from XML documents in the flow-engine namespace. The static initialize
 * step loads shared configuration once: stream metadata from the application config file and, when
 * the component or function singleton is missing, component (.xsc) and function (.xmf) definitions
 * from the config directory. parse reads the root's name and id and lets the inherited processRoot
 * walk the children, handing External and Flow elements to the private handlers. It then resolves
 * sub-flow references and external-variable issues recorded by the load helper. Errors go through
 * processError and are collected by a ParserResult listener that is attached only for one parse,
 * and some follow-up work is queued on the Swing event thread.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.AppConstants;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectOrientatedSynchronizer;
import com.pelvonia.asteria.flowbuilder2.base.MetaDataParser;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.binder.BinderParser;
import com.pelvonia.asteria.flowbuilder2.component.ComponentManager;
import com.pelvonia.asteria.flowbuilder2.component.ComponentMetaDataParser;
import com.pelvonia.asteria.flowbuilder2.component.ComponentPropertyFactory;
import com.pelvonia.asteria.flowbuilder2.config.ConfigurationParser;
import com.pelvonia.asteria.flowbuilder2.constants.FlowConstants;
import com.pelvonia.asteria.flowbuilder2.event.ParserListener;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.function.FunctionManager;
import com.pelvonia.asteria.flowbuilder2.function.FunctionMetaDataParser;
import com.pelvonia.asteria.flowbuilder2.function.FunctionPropertyFactory;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.property.SubFlowProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.search.SearchUtil;
import com.pelvonia.asteria.flowbuilder2.stream.StreamMetaData;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProjectParser extends BinderParser implements FlowConstants
{
    /**
     * Each part loads only while its singleton is still null. IO and parse failures on the config
     * file are printed and swallowed, which leaves the stream map unset, so a later call tries
     * again.
     */
    public static void initialize(File confDir)
    {
        if (StreamMetaData.getInstanceMap() == null)
        {
            ConfigurationParser configParser = new ConfigurationParser(confDir);
            try
            {
                configParser.parse( 
                    new File(confDir, AppConstants.APPCONF_FILENAME));
                StreamMetaData.setInstanceMap(configParser.getStreamMap());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
        }

        ComponentManager cm = ComponentManager.getInstance();
        FunctionManager fm = FunctionManager.getInstance();
        if (cm == null || fm == null)
        {
        
            // One MetaDataParser is shared and its registrations accumulate, so when both managers
            // are missing the .xmf pass runs with the Component parser still registered.
            MetaDataParser parser = new MetaDataParser();
            
            if (cm == null)
            {
                cm = new ComponentManager();
                
                ComponentMetaDataParser componentParser = 
                    new ComponentMetaDataParser(new ComponentPropertyFactory());
                parser.addParser("Component", cm, componentParser);
        
                File[] confFiles = confDir.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name)
                    {
                        return name.endsWith(".xsc");
                    }
                });
                // listFiles returns null when confDir cannot be listed; then no definitions are
                // parsed, but an empty manager is still installed as the singleton.
                if (confFiles != null)
                {
                    for (int i = 0; i < confFiles.length; i++)
                    {
                        parser.parse(confFiles[i]);
                    }
                }
    
                ComponentManager.setInstance(cm);
            }
            
            if (fm == null)
            {
                fm = new FunctionManager();
                
                FunctionMetaDataParser functionParser = 
                    new FunctionMetaDataParser(new FunctionPropertyFactory());
                parser.addParser("Function", fm, functionParser);
        
                File[] confFiles = confDir.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name)
                    {
                        return name.endsWith(".xmf");
                    }
                });
                if (confFiles != null)
                {
                    for (int i = 0; i < confFiles.length; i++)
                    {
                        parser.parse(confFiles[i]);
                    }
                }
                
                FunctionManager.setInstance(fm);
            }
        }        
    }
        
    /**
     * Load helper shared by every parse on this instance: parse attaches it to the project and
     * detaches it before returning, and processExternal reads external-variable definitions
     * through it.
     */
    private ProjectLoadHelper _helper;
    
    public ProjectParser()
    {
        this(new ProjectLoadHelper());
    }
    public ProjectParser(ParserListener l)
    {
        this(new ProjectLoadHelper());
        addParserListener(l);
    }
    public ProjectParser(ProjectLoadHelper helper)
    {
        super("http://www.pelvonia.com/asteria/flowengine");
        _helper = helper;
    }

    /**
     * The canonical path with backslashes turned into slashes is stored as the project's file
     * name, so C:\proj\a.xml becomes C:/proj/a.xml; XML processor failures are rethrown as
     * ParseException.
     */
    public Project parse(File f) throws IOException, ParseException
    {
        try
        {
            String filepath = f.getCanonicalPath();
            filepath = filepath.replace('\\', '/');
            
            Project ret = parse(DOMUtil.newInstance().parse(f), filepath);
            return ret;
        }
        catch (ProcessorException e)
        {
            throw new ParseException(e);
        }
    }
    
    public Project parse(Document doc, String filename) throws ParseException
    {
        final Element root = doc.getDocumentElement();
        String name = root.getAttribute("name");
        // An invalid name is passed to processError, and if that returns, parsing continues with
        // the name; only an empty name is thrown here.
        if (!Project.isValidProjectName(name))
        {
            ParseException e =  processError(2000, UI.LABEL_PROJECT, name);
            // An empty name cannot be recovered from
            if (name.length() == 0)
                throw e;
        }

        String id = root.getAttribute("id");
        if (id.length() == 0)
        {
            // Generate an id when the document has none
            id = new UUID().toString();
        }
        
        final Project ret = new Project(name, filename, id);
        // Collects every error reported during this parse, including errors from nested flow
        // parsers that copy the listeners; it is removed and attached to the project just before
        // returning.
        ParserResult parserResult = new ParserResult();
        addParserListener(parserResult);
        
        ret.setOriginalName(name);
        ret.setLoadHelper(_helper);
        
        processRoot(root, ret);

        // A project with no flows is reported with 2087 but is still built and returned.
        if (ret.getFlowCount() == 0)
        {
            processError(2087);
        }
        
        // Sub-flow properties that name flows inside this project are linked to their Flow only
        // here, after processRoot has parsed every flow, because a reference can come before the
        // flow it names. A name with no matching flow is reported with 2257.
        List list = ret.getLoadHelper().getInternalSubFlowPropertyList();
        if (list != null)
        {
            for (int i = 0; i < list.size(); i++)
            {
                SubFlowProperty prop = (SubFlowProperty)(list.get(i));
                String flowname = prop.getValueAsString();
                Flow flow = ret.getFlow(flowname);
                if (flow == null)
                {
                    processError(2257, flowname);
                }
                else
                {
                    prop.setRelatedFlow(flow);
                }
            }
        }

        // External-variable problems deferred by the helper are reported now, and the project is
        // marked as having modified external variables.
        list = ret.getLoadHelper().getResolveExvarList();
        if (list != null)
        {
            for (int i = 0; i < list.size(); i++)
            {
                ParseException e = (ParseException)list.get(i);
                processError(e);
            }
            ret.setExvarModified(true);
        }
        
        // Changed external variables are replaced on the Swing event thread after parse has
        // returned, so code that uses the result immediately still sees the old values.
        final Map evMap = ret.getLoadHelper().getChangedExvarMap();
        if (evMap != null)
        {
            SwingUtilities.invokeLater(new Runnable() 
            {
                public void run()
                {
                    SearchUtil.replaceExvar(ret, evMap);
                }
            });
            ret.setExvarModified(true);
        }
        
        // Aspect resolution is also queued on the event thread; it uses the helper's home node,
        // which stays reachable through the field even after the project drops the helper below.
        SwingUtilities.invokeLater(new Runnable() 
        {
            public void run()
            {
                AspectOrientatedSynchronizer
                    .getSynchronizer()
                    .resolveAspectOrientate(_helper.getHomeNode(), ret);
            }
        });
        // After this line getLoadHelper returns null, so every helper lookup above must come
        // first.
        ret.setLoadHelper(null);
        
        removeParserListener(parserResult);
        ret.setParserResult(parserResult);
        return ret;
    }
    /**
     * Called by the base parser for child elements it does not handle itself; names other than
     * External and Flow go back to the base.
     */
    protected void processOtherElement(Element el, Binder binder)
    {
        Project ret = (Project)binder;
        if (isTarget(el, "External"))
        {
            processExternal(el, ret);
        }
        else if (isTarget(el, "Flow"))
        {
            processFlow(el, ret);
        }
        else
        {
            super.processOtherElement(el, ret);
        }
    }
    
    /**
     * First asks the helper with true; on null it retries with false and marks the variables as
     * file-missing, so the project keeps the reference even though its file was not loaded. IO
     * errors are reported by their message only.
     */
    private void processExternal(Element el, Project project)
    {
        try
        {
            ExternalVariables ev = _helper.getExternalVariables(el, true);
            if (ev == null)
            {
                ev = _helper.getExternalVariables(el, false);
    
                ev.setFileMissing(true);
            }
            
            if (ev != null)
            {
                project.addExternalVariables(ev);
            }
            
        }
        catch (IOException e)
        {
            processError(e.getMessage());
        }
        catch (ParseException e)
        {
            processError(e);
        }
    }
    
    /**
     * A duplicate flow name is reported with 2005 and the second definition is skipped. The nested
     * parser gets the same listeners, so its errors reach this parse's ParserResult. A flow that
     * throws is reported with 2007 and left out, and later flows are still parsed.
     */
    private void processFlow(Element el, Project project)
    {
        String name = el.getAttribute("name");
        if (project.existsFlow(name))
        {
            processError(2005, name);
            return;
        }
        try
        {
            FlowParser fp = new FlowParser(project);
            copyParserListeners(fp);
            Flow flow = (Flow)fp.parse(el);
            project.addFlow(flow);
        }
        catch (ParseException e)
        {
            processError(2007, UI.LABEL_FLOW, name);
        }
    }

}
