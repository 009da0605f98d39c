/*
 * Runs text and reference searches over the flow projects and function libraries reachable from
 * one editor context. Each search first walks the objects already loaded in memory. It adds each
 * visited file path to the option's exclude patterns, then asks the project or library manager for
 * a file search over the remaining files and converts its XGrepResult entries into SearchResult
 * values. Matches from in-memory walks collect in a SearchEvent whose mutable base result is
 * rewritten with the current project, flow, library or function before each SearchUtil call. The
 * held context is the only state.
 */
package com.pelvonia.asteria.flowbuilder2.search;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.event.SearchEvent;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectContext;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectManager;
import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionContext;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibContext;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibManager;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowengine2.search.ExvarRef;
import com.pelvonia.asteria.flowengine2.search.SearchOptionEx;
import com.pelvonia.xgrep.XGrepResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stateless apart from the context, so one instance can run any number of searches in sequence.
 */
public final class SearchEngine
{
    /**
     * Range codes chosen by doSearchProperty; RANGE_FLOW is also used as the target of flow
     * results, while function results are built with target 2.
     */
    public static final int RANGE_FLOW			= 1;
	public static final int RANGE_PROJECT		= 2;
    public static final int RANGE_ALL_PROJECT	= 3;
    public static final int RANGE_FUNCTION		= 4;
    public static final int RANGE_FUNCLIB		= 5;
    public static final int RANGE_ALL_FUNCLIB	= 6;
    public static final int RANGE_ALL_BOTH		= 7;
	
	/**
	 * Context from which the root context and the current flow, project, function or library
	 * contexts are resolved.
	 */
	private Context _context;
	
	public SearchEngine(Context context)
	{
		_context = context;
	}
	
	/**
	 * Becomes false once the context is released; the search methods themselves do not check this.
	 */
	public boolean isEnabled()
	{
		return !_context.isReleased();
	}

	/**
	 * Collects components of one flow in an active project whose object name equals
	 * componentTypeName, recording each component's name; an inactive or unknown project yields an
	 * empty list.
	 */
	public List searchComponent(String projectName, String flowName, String componentTypeName) throws IOException
	{
		List res = new ArrayList();
		RootContext rootContext = _context.getRootContext();
		ProjectManager pm = rootContext.getProjectManager();
		Project project = pm.getActiveProject(projectName);
		if (project != null)
		{
			Flow flow = project.getFlow(flowName);
			for (Iterator it = flow.objects(); it.hasNext(); )
			{
				Component c = (Component)it.next();
				if (c.getObjectName().equals(componentTypeName))
				{
					SearchResult base = new SearchResult(RANGE_FLOW);
					base.setFilePath(project.getFilePath());
					base.setProjectName(project.getName());
					base.setFlowName(flow.getName());
					base.setObjectName1(c.getName());
					res.add(base);
				}
			}
		}
		return res;
	}

	/**
	 * Same as the four-argument form with the project cache turned off.
	 */
	public List searchProperty(String searchText, int range, SearchOptionEx option) throws IOException
	{
		return searchProperty(searchText, range, option, false);
	}

	/**
	 * Results from every range pass through here sorted by SearchResultComparator, so callers
	 * never see them in discovery order.
	 */
	public List searchProperty(String searchText, int range, SearchOptionEx option, boolean useCache) throws IOException
	{
		List ret = doSearchProperty(searchText, range, option, useCache);
		Collections.sort(ret, new SearchResultComparator());
		return ret;
	}
	
	private List doSearchProperty(String searchText, int range, SearchOptionEx option, boolean useCache) throws IOException
	{
		// An unknown range code throws IllegalStateException.
		switch (range)
		{
		case RANGE_FLOW:
			{
				// Without a flow context there is nothing to search, so an empty list is returned.
				FlowContext fc = ContextUtil.getFlowContext(_context);
				if (fc == null)
				{
					return Collections.EMPTY_LIST;
				}
				Flow flow = fc.getFlow();
				SearchResult base = new SearchResult(RANGE_FLOW);
				base.setFilePath(flow.getOwnerProject().getFilePath());
				base.setProjectName(flow.getOwnerProject().getName());
				base.setFlowName(flow.getName());
				SearchEvent e =
					new SearchEvent(fc.getRootContext(), 1,
									searchText, option, base);
				SearchUtil.searchProperty(flow, e);
				return e.getResults();
			}
		case RANGE_PROJECT:
			{
				ProjectContext pc = ContextUtil.getProjectContext(_context);
				if (pc == null)
				{
					return Collections.EMPTY_LIST;
				}
				Project project = pc.getProject();
				// Project-level matches (description and project properties) are recorded before
				// any flow name is set; afterwards the base's flow name is switched to each flow
				// in turn.
				SearchResult base = new SearchResult(RANGE_FLOW);
				base.setFilePath(project.getFilePath());
				base.setProjectName(project.getName());
				SearchEvent e =
					new SearchEvent(pc.getRootContext(), 1,
									searchText, option, base);
				// The description is searched only when the option asks for it.
				if (option.isSearchDescription())
				{
					SearchUtil.searchDescription(project.getDescription(), e);
				}
				SearchUtil.searchPropertyHolder(project, e);
				for (int i=0; i<project.getFlowCount(); i++)
				{
					Flow flow = project.getFlow(i);
					base.setFlowName(flow.getName());
					SearchUtil.searchProperty(flow, e);
				}
				return e.getResults();
			}
		case RANGE_ALL_PROJECT:
			{
				// With no project manager the search falls back to the current project through the
				// public overload, which sorts its result and does not pass the cache flag.
				ProjectManager pm = _context.getRootContext().getProjectManager();
				if (pm == null)
				{
					return searchProperty(searchText, RANGE_PROJECT, option);
				}
				List ret = new ArrayList();
				SearchResult base = new SearchResult(RANGE_FLOW);
				SearchEvent e =
					new SearchEvent(_context.getRootContext(), 1,
									searchText, option, base);
				// キャッシュからから検索.
				if (useCache)
				{
					// Cached projects exist only when the root context is a ServerHomeNode;
					// otherwise this list stays null and the cache step is skipped.
					List<String> allProjectFileList = null;
					ServerHomeNode serverHomeNode = getServerHomeNode();
					if (serverHomeNode != null)
					{
						allProjectFileList = serverHomeNode.getProjectFileLists();
					}
					if (allProjectFileList != null)
					{
						for (String projectFile : allProjectFileList)
						{
							Project project = serverHomeNode.getCachedProject(projectFile);
							if (project != null)
							{
								base.setFilePath(project.getFilePath());
								base.setProjectName(project.getName());
								// Clearing the flow name keeps this project's property-holder
								// matches from carrying the last flow name of the previous
								// project.
								base.setFlowName(null);
								SearchUtil.searchPropertyHolder(project, e);
								for (int i=0; i<project.getFlowCount(); i++)
								{
									Flow flow = project.getFlow(i);
									base.setFlowName(flow.getName());
									SearchUtil.searchProperty(flow, e);
								}
								// Excluding the file keeps the later file search from reporting it
								// a second time.
								option.addExcludeFilePattern(project.getFilePath());
							}
						}
					}
				}
				// Loaded projects are always searched in memory, whether or not the cache step
				// ran.
				for (Iterator it = pm.getActiveProjects(); it.hasNext(); )
				{
					Project project = (Project)it.next();
					base.setFilePath(project.getFilePath());
					base.setProjectName(project.getName());
					base.setFlowName(null);
					SearchUtil.searchPropertyHolder(project, e);
					for (int i=0; i<project.getFlowCount(); i++)
					{
						Flow flow = project.getFlow(i);
						base.setFlowName(flow.getName());
						SearchUtil.searchProperty(flow, e);
					}
					option.addExcludeFilePattern(project.getFilePath());
				}
				ret.addAll(e.getResults());
				// The file search covers only project files not added to the exclude patterns
				// above.
				List exList = pm.searchProperty(searchText, option);
				if (exList != null)
				{
					for (int i=0; i<exList.size(); i++)
					{
						XGrepResult res = (XGrepResult)exList.get(i);
						SearchResult sr = SearchUtil.convertToSearchResult(res, RANGE_FLOW);
						// A path with more than two elements whose second element is "External"
						// carries an ExvarRef, and the result is cloned once per referencing flow;
						// an ExvarRef naming three flows yields three results that differ only in
						// flow name.
						if (res.getPathInfo().getElementCount() > 2 &&
							res.getPathInfo().getElement(1).getLocalName().equals("External"))
						{
							ExvarRef evRef =
								(ExvarRef)res.getPathInfo().getElement(1).getParam();
							for (int j=0; j<evRef.getFlowCount(); j++)
							{
								SearchResult sr2 = (SearchResult)sr.clone();
								sr2.setFlowName(evRef.getFlowName(j));
								ret.add(sr2);
							}
						}
						else
						{
							ret.add(sr);
						}
					}
				}
				return ret;
			}
		case RANGE_FUNCTION:
			{
				FunctionContext fc = ContextUtil.getFunctionContext(_context);
				if (fc == null)
				{
					return Collections.EMPTY_LIST;
				}
				CompositeFunction func = fc.getFunction();
				// Function results use target 2, the value compareSubFunctionSearchResult treats
				// as the library branch.
				SearchResult base = new SearchResult(2);
				base.setFilePath(func.getOwnerLib().getFilePath());
				base.setFunctionLibName(func.getOwnerLib().getName());
				base.setFunctionName(func.getName());
				SearchEvent e =
					new SearchEvent(fc.getRootContext(), 1,
								searchText, option, base);
				SearchUtil.searchProperty(func, e);
				return e.getResults();
			}
		case RANGE_FUNCLIB:
			{
				FunctionLibContext lc = ContextUtil.getFunctionLibContext(_context);
				if (lc == null)
				{
					return Collections.EMPTY_LIST;
				}
				FunctionLib lib = lc.getFunctionLib();
				SearchResult base = new SearchResult(2);
				base.setFilePath(lib.getFilePath());
				base.setFunctionLibName(lib.getName());
				SearchEvent e =
					new SearchEvent(lc.getRootContext(), 1,
								searchText, option, base);
				// As with projects, the library description is searched only on request.
				if (option.isSearchDescription())
				{
					SearchUtil.searchDescription(lib.getDescription(), e);
				}
				SearchUtil.searchPropertyHolder(lib, e);
				for (int i=0; i<lib.getFunctionCount(); i++)
				{
					CompositeFunction func = lib.getFunction(i);
					base.setFunctionName(func.getName());
					SearchUtil.searchProperty(func, e);
				}
				return e.getResults();
			}
		case RANGE_ALL_FUNCLIB:
			{
				FunctionLibManager flm = _context.getRootContext().getFunctionLibManager();
				if (flm == null)
				{
					// With no library manager the search falls back to the current library through
					// the sorting overload.
					return searchProperty(searchText, RANGE_FUNCLIB, option);
				}
				List ret = new ArrayList();
				SearchResult base = new SearchResult(2);
				SearchEvent e =
					new SearchEvent(_context.getRootContext(), 1,
								searchText, option, base);
				for (Iterator it = flm.getActiveFunctionLibs(); it.hasNext(); )
				{
					FunctionLib lib = (FunctionLib)it.next();
					base.setFilePath(lib.getFilePath());
					base.setFunctionLibName(lib.getName());
					SearchUtil.searchPropertyHolder(lib, e);
					for (int i=0; i<lib.getFunctionCount(); i++)
					{
						CompositeFunction func = lib.getFunction(i);
						base.setFunctionName(func.getName());
						SearchUtil.searchProperty(func, e);
					}
					// Loaded libraries are excluded so the file search below skips them.
					option.addExcludeFilePattern(lib.getFilePath());
				}
				ret.addAll(e.getResults());
				List exList = flm.searchProperty(searchText, option);
				if (exList != null)
				{
					for (int i=0; i<exList.size(); i++)
					{
						XGrepResult res = (XGrepResult)exList.get(i);
						ret.add(SearchUtil.convertToSearchResult(res, RANGE_FLOW));
					}
				}	
				return ret;
			}
		// Both sub-searches share one option object, so the project exclusions it gathers are
		// still present when the library search runs; each part is sorted, then the whole list is
		// sorted again by the caller.
		case RANGE_ALL_BOTH:
			{
				List ret = new ArrayList();
				ret.addAll(searchProperty(searchText, RANGE_ALL_PROJECT, option));
				ret.addAll(searchProperty(searchText, RANGE_ALL_FUNCLIB, option));
				return ret;
			}
		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * Returns null unless the root context is itself a ServerHomeNode.
	 */
	private ServerHomeNode getServerHomeNode()
	{
		RootContext rootContext = _context.getRootContext();
		if (rootContext instanceof ServerHomeNode)
		{
			return (ServerHomeNode)rootContext;
		}
		return null;
	}

	/**
	 * Same as the three-argument form with the project cache turned off.
	 */
	public List searchSubFlow(String projectName, String flowName) throws IOException
	{
		return searchSubFlow(projectName, flowName, false);
	}

	/**
	 * Finds flows that call the named sub-flow. Loaded projects are scanned first; the remaining
	 * project files are then read either from the server cache or through the manager's file
	 * search.
	 */
	public List searchSubFlow(String projectName, String flowName, boolean useCache) throws IOException
	{
		ProjectManager pm = _context.getRootContext().getProjectManager();
		if (pm == null)
		{
			return Collections.EMPTY_LIST;
		}
		SearchOptionEx option = new SearchOptionEx(2);
		List ret = new ArrayList();
		ServerHomeNode serverHomeNode = null;
		// Outside a server this list stays empty, so the cache branch below is skipped even when
		// useCache is true.
		List<String> fileList = new ArrayList<String>();
		RootContext rootContext = _context.getRootContext();
		if (rootContext instanceof ServerHomeNode)
		{
			serverHomeNode = (ServerHomeNode)rootContext;
			fileList = serverHomeNode.getProjectFileLists();
		}
		for (Iterator it = pm.getActiveProjects(); it.hasNext(); )
		{
			Project project = (Project)it.next();
			for (int i=0; i<project.getFlowCount(); i++)
			{
				SearchUtil.searchSubFlow(ret, project, project.getFlow(i),
										 projectName, flowName);
			}
			option.addExcludeFilePattern(project.getFilePath());
			// A loaded project is dropped from the file list and from the server cache so that the
			// cached copy is never scanned in place of the loaded one.
			fileList.remove(project.getFilePath());
			if (serverHomeNode != null)
			{
				serverHomeNode.unregisterFromProjectCache(project.getFilePath());
			}
		}
		// The cache branch runs only when useCache is set and project files remain after the
		// loaded ones are removed; otherwise the file search in the else branch is used.
		if (useCache && fileList != null && fileList.size() > 0)
		{
			for (String projectFile : fileList)
			{
				// Files already marked unreadable are skipped without another load attempt.
				if (serverHomeNode.isCannotRead(projectFile))
				{
					continue;
				}
				Project project = serverHomeNode.getCachedProject(projectFile);
				if (project == null)
				{
					// An uncached project is loaded and cached; an IOException marks the file
					// unreadable and the loop moves on, while a ParseException aborts the whole
					// search as an IOException.
					try
					{
						project = pm.loadProject(projectFile);
						serverHomeNode.registerIntoProjectCache(project);
					}
					catch (IOException exception)
					{
						System.out.println(exception.getMessage());
						serverHomeNode.addCannotRead(projectFile);
					}
					catch (ParseException exception)
					{
						throw new IOException("Failed project cache.", exception);
					}
				}
				if (project != null)
				{
					for (int i=0; i<project.getFlowCount(); i++)
					{
						SearchUtil.searchSubFlow(ret, project, project.getFlow(i),
												 projectName, flowName);
					}
				}
			}
		}
		else
		{
			List exList = pm.searchSubFlow(projectName, flowName, option);
			if (exList != null)
			{
				for (int i=0; i<exList.size(); i++)
				{
					XGrepResult res = (XGrepResult)exList.get(i);
					SearchResult sr = SearchUtil.convertToSearchResult(res, 21);
					// The match value is cleared so only the location of the calling flow is
					// reported.
					sr.setValue(null);
					ret.add(sr);
				}
			}
			// A second file search with an empty project name is kept only for results whose
			// project equals projectName.
			exList = pm.searchSubFlow("", flowName, option);
			if (exList != null)
			{
				for (int i=0; i<exList.size(); i++)
				{
					XGrepResult res = (XGrepResult)exList.get(i);
					SearchResult sr = SearchUtil.convertToSearchResult(res, 21);
					if (sr.getProjectName().equals(projectName))
					{
						sr.setValue(null);
						ret.add(sr);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * A replace with a null replacement string, so components only report matches.
	 */
	public List searchVariables(Flow flow, int kind, String searchStr)
	{
		return replaceVariables(flow, kind, searchStr, null);
	}

	/**
	 * Gives the event to every component of the flow through its search method. The results are
	 * stamped with the flow's project and name; how replaceStr is applied is left to each
	 * component.
	 */
	public List replaceVariables(Flow flow, int kind, String searchStr, String replaceStr)
	{
		SearchResult base = new SearchResult(RANGE_FLOW);
		base.setFilePath(flow.getOwnerProject().getFilePath());
		base.setProjectName(flow.getOwnerProject().getName());
		base.setFlowName(flow.getName());
		SearchEvent e =
			new SearchEvent(_context.getRootContext(), kind,
							searchStr, new SearchOptionEx(2),
							base);
		e.setReplaceStr(replaceStr);
		for (Iterator it = flow.objects(); it.hasNext(); )
		{
			Component c = (Component)it.next();
			c.search(e);
		}
		return e.getResults();
	}

	public List searchExternalVariables(ExternalVariables ev, Variable v) throws IOException
	{
		ProjectManager pm = _context.getRootContext().getProjectManager();
		if (pm == null)
		{
			return Collections.EMPTY_LIST;
		}
		// The search string joins the variable set and variable names with a slash, for example
		// "Common" and "count" give "Common/count".
		int kind = 12;
		String str = ev.getName() + "/" + v.getName();
		SearchOptionEx option = new SearchOptionEx(2);
		List ret = new ArrayList();
		for (Iterator it = pm.getActiveProjects(); it.hasNext(); )
		{
			Project project = (Project)it.next();
			// Only projects that resolve the variable set's file to a known external-variables
			// entry have their flows searched, but every loaded project is still excluded from the
			// file search.
			String targetPath = project.getTargetPath(ev.getFilePath());
			if (project.getExternalVariables(targetPath) != null)
			{
				for (int i=0; i<project.getFlowCount(); i++)
				{
					ret.addAll(searchVariables(project.getFlow(i), kind, str));
				}
			}
			option.addExcludeFilePattern(project.getFilePath());
		}
		List exList = pm.searchExternalVariables(ev, v, option);
		if (exList != null)
		{
			for (int i=0; i<exList.size(); i++)
			{
				XGrepResult res = (XGrepResult)exList.get(i);
				SearchResult sr = SearchUtil.convertToSearchResult(res, kind);
				ret.add(sr);
			}
		}
		return ret;
	}

	/**
	 * Finds callers of one library function across loaded flows, loaded libraries and the
	 * remaining files. The in-memory walks match on the full libPath, while the file search uses
	 * only its last path segment.
	 */
	public List searchSubFunction(String libPath, String funcName) throws IOException
	{
		SearchOptionEx option = new SearchOptionEx(2);
		option.setTargetExt(3);
		String libName = libPath;
		// Only the part after the last slash goes to the file search, so "a/b/c" becomes "c"; a
		// path without a slash is used whole.
		int idx = libName.lastIndexOf('/');
		if (idx != -1)
		{
			libName = libName.substring(idx + 1);
		}
		List ret = new ArrayList();
		ProjectManager pm = _context.getRootContext().getProjectManager();
		if (pm != null)
		{
			for (Iterator it = pm.getActiveProjects(); it.hasNext(); )
			{
				Project project = (Project)it.next();
				for (int i=0; i<project.getFlowCount(); i++)
				{
					SearchUtil.searchSubFunction(ret, project, project.getFlow(i),
												 libPath, funcName);
				}
				option.addExcludeFilePattern(project.getFilePath());
			}
		}
		FunctionLibManager flm = _context.getRootContext().getFunctionLibManager();
		if (flm != null)
		{
			for (Iterator it = flm.getActiveFunctionLibs(); it.hasNext(); )
			{
				FunctionLib lib = (FunctionLib)it.next();
				for (int i=0; i<lib.getFunctionCount(); i++)
				{
					SearchUtil.searchSubFunction(ret, lib, lib.getFunction(i),
												 libPath, funcName);
				}
				option.addExcludeFilePattern(lib.getFilePath());
			}
		}
		List exList = (pm != null) ? pm.searchSubFunction(libName, funcName, option) : null;
		if (exList != null)
		{
			// File search results arrive in pairs, a "FilePath" match followed by a "FunctionName"
			// match on the same object; prev holds the pending "FilePath" match.
			SearchResult prev = null;
			for (int i=0; i<exList.size(); i++)
			{
				XGrepResult res = (XGrepResult)exList.get(i);
				SearchResult sr = SearchUtil.convertToSearchResult(res, 22);
                if ("FilePath".equals(sr.getPropertyName())) 
                {
                	prev = sr;
                }
                else if ("FunctionName".equals(sr.getPropertyName()))
                {
                    // A "FunctionName" match with no matching pending "FilePath" match is dropped
                    // and the pair state is reset.
                    if (!compareSubFunctionSearchResult(prev, sr))
                    {
                        prev = null;
                        continue;
                    }
                    // Flow results resolve their owner file through the project manager and other
                    // results through the library manager, which may be missing and then leaves
                    // filepath null.
                    String filepath = (sr.getTarget() == RANGE_FLOW) ? 
                            pm.getProjectFilePath(sr.getProjectName()) :
                            ((flm != null) ? flm.getFunctionLibFilePath(sr.getFunctionLibName()) : null);
                    String propValue = prev.getValue();        
                    if (filepath != null) 
                    {
                        // The pair is kept only when libPath, taken relative to the owner file's
                        // directory, equals the stored path value; an owner at "d/p" with libPath
                        // "d/lib/x" must have stored "lib/x".
                        if (getTargetPath(filepath, libPath).equals(propValue)) 
                        {
                            String relativePath = null;
                            if (sr.isProject()) 
                            {
                                relativePath = pm.getProjectFilePath(sr.getProjectName());
                            }
                            else if (sr.isFunctionLib	())
                            {
                                relativePath = flm.getFunctionLibFilePath(sr.getFunctionLibName());
                            }
                            if (relativePath != null) 
                            {
                                sr.setFilePath(relativePath);
                            }
                            // Property name and value are cleared so the result reports only the
                            // calling location.
                            sr.setPropertyName(null);
                            sr.setValue(null);
                            ret.add(sr);
                        }
                    }
                    // Resetting prev here means each "FilePath" match pairs with at most one
                    // "FunctionName" match.
                    prev = null;
                }
			}
		}
		return ret;
	}

    /**
     * True only when both results share target and file path and, for flow results, project, flow
     * and both object names, or for target 2, library, function and first object name; a null prev
     * or any other target gives false.
     */
    private boolean compareSubFunctionSearchResult(SearchResult prev, SearchResult sr)
    {
        if (prev == null)
        {
            return false;
        }
        if ((prev.getTarget() == sr.getTarget())
            && prev.getFilePath().equals(sr.getFilePath()))
        {
            if (prev.getTarget() == SearchEngine.RANGE_FLOW)
            {
                return (prev.getProjectName().equals(sr.getProjectName())
                    && prev.getFlowName().equals(sr.getFlowName())
                    && prev.getObjectName1().equals(sr.getObjectName1())
                    && prev.getObjectName2().equals(sr.getObjectName2()));
            }
            else if (prev.getTarget() == 2)
            {
                return (prev.getFunctionLibName().equals(sr.getFunctionLibName())
                    && prev.getFunctionName().equals(sr.getFunctionName())
                    && prev.getObjectName1().equals(sr.getObjectName1()));
            }
        }
        return false;
    }

    /**
     * Strips the directory of contextPath, up to and including its last slash, from targetPath
     * when it starts with it: "a/b/p" with "a/b/lib/f" gives "lib/f", while "c/f" stays unchanged.
     * A contextPath without a slash returns targetPath as it is.
     */
    private static String getTargetPath(String contextPath, String targetPath)
    {
        int idx = contextPath.lastIndexOf('/');
        if (idx == -1)
        {
            return targetPath;
        }
        String dir = contextPath.substring(0, idx + 1);
        if (targetPath.startsWith(dir))
        {
            return targetPath.substring(dir.length());
        }
        return targetPath;
    }

	/**
	 * A null include map means every loaded project is searched.
	 */
	public List searchAspectOrientated(String[] formatid) throws IOException
	{
		return searchAspectOrientated(formatid, null);
	}

	/**
	 * Only projects whose names are keys of includes are searched in memory and excluded. The file
	 * search receives the same map, and its results are added as returned, without conversion to
	 * SearchResult.
	 */
	public List searchAspectOrientated(String[] formatid, Map<String, String> includes) throws IOException
	{
		ProjectManager pm = _context.getRootContext().getProjectManager();
		if (pm == null)
		{
			return Collections.EMPTY_LIST;
		}
		SearchOptionEx option = new SearchOptionEx(2);
		List ret = new ArrayList();
		for (Iterator it = pm.getActiveProjects(); it.hasNext(); )
		{
			Project project = (Project)it.next();
			if (includes == null || includes.containsKey(project.getName()))
			{
				for (int i=0; i<project.getFlowCount(); i++)
				{
					SearchUtil.searchAspectOrientated(ret, project, project.getFlow(i), formatid);
				}
				option.addExcludeFilePattern(project.getFilePath());
			}
		}
		List exList = pm.searchAspectOrientated(formatid, option, includes);
		if (exList != null)
		{
			ret.addAll(exList);
		}
		return ret;
	}

}
