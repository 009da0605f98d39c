/*
 * Synchronizes and discards aspect-oriented format references held in the stream definitions of
 * component output connectors, across projects, flows and components. The Xsf and project-list
 * entry points resolve the affected projects, synchronize the open ones in place, and can load,
 * compile, save and release closed ones under a file lock. Each step reports its outcome through a
 * SynchronizeResultHandler, whose result list is returned. The isRunning flag is shared across
 * calls: it is set during bulk work so that resolveAspectOrientate does nothing while a
 * synchronization or discard is in progress. A format cache keyed by definition id backs
 * findFormat and is filled by resolveAspectOrientate.
 */
package com.pelvonia.asteria.flowbuilder2.aspect;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.compile.ProjectCompileHandler;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectManager;
import com.pelvonia.asteria.flowbuilder2.message.Message;
import com.pelvonia.asteria.flowbuilder2.message.ObjectRelatedMessage;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.search.SearchEngine;
import com.pelvonia.asteria.flowbuilder2.search.SearchResult;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.asteria.flowengine2.aspect.AspectModel;
import com.pelvonia.asteria.flowengine2.aspect.Format;
import com.pelvonia.asteria.flowengine2.aspect.Xsf;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.search.AspectOrientatedHandler;
import com.pelvonia.asteria.flowengine2.search.SearchOptionEx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Most work needs a root context that is a ServerHomeNode; with any other context the project-wide
 * operations complete without touching any project.
 */
public class AspectOrientatedSynchronizer {
	/**
	 * Shared instance, created without a root context, so init or setRootContext must be called
	 * before server-dependent methods can act.
	 */
	private static AspectOrientatedSynchronizer sync = new AspectOrientatedSynchronizer(null);

	public static AspectOrientatedSynchronizer getSynchronizer() {
		return sync;
	}
	
	/**
	 * Keys are always definition ids derived with Format.getDefinitionId, never raw format ids, so
	 * different format ids that share a definition id share one entry.
	 */
	protected Map<String,Format> formatCache = new HashMap<String,Format>();
	protected RootContext rootContext = null;
	/**
	 * Read by resolveAspectOrientate to suppress the synchronize dialog while this object is
	 * itself changing projects.
	 */
	protected boolean isRunning = false;
	/**
	 * When false, the synchronize and discard entry points that check it return null instead of a
	 * result list.
	 */
	protected boolean enabled = true;
	public  AspectOrientatedSynchronizer(RootContext rctx) {
		rootContext = rctx;
	}
	/**
	 * Clears the format cache because cached formats were loaded through the previous context's
	 * client.
	 */
	public void init(RootContext rctx) {
		setRootContext(rctx);
		clearCache();
	}
	public void setRootContext(RootContext rctx) {
		rootContext = rctx;
	}
	public boolean isRunning() {
		return isRunning;
	}
	public void setEnabled(boolean enable) {
		enabled = enable;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public List<Message> synchronize(Xsf xsf) throws IOException,ParseException {
		return synchronize(xsf, false);
	}

	/**
	 * The affected projects are found by searching for the Xsf's format ids, and results are
	 * collected in a new list handler.
	 */
	public List<Message> synchronize(Xsf xsf, boolean syncClosedProject) throws IOException,ParseException {
		return synchronize(xsf.formatIdArray(), new SynchronizeResultHandler.ListResultHandler(), syncClosedProject);
	}

	/**
	 * syncFormats are passed on both to pick the projects and to filter which streams inside them
	 * are synchronized.
	 */
	public List<Message> synchronize(String[] syncFormats, SynchronizeResultHandler handler, boolean syncClosedProject) throws IOException,ParseException {
		return synchronize(getProjectNames(syncFormats), syncFormats, null, handler, syncClosedProject);
	}
	
	/**
	 * projectNames is modified: each open project that is synchronized is removed, so only closed
	 * projects remain for the second pass. excludeComponentMap maps project name to a map of flow
	 * name to component names to skip.
	 */
	public List<Message> synchronize(List<String> projectNames, String[] syncFormats, Map<String,Map<String,String[]>> excludeComponentMap, SynchronizeResultHandler handler, boolean syncClosedProject) throws IOException,ParseException {
		// A disabled synchronizer returns null, not an empty list.
		if (!enabled) return null;
		
		isRunning = true;
		try {
			// For a non-server context nothing is synchronized and the handler's result is
			// returned as it is.
			if (rootContext instanceof ServerHomeNode) {
				ProjectManager pm = rootContext.getProjectManager();
				Iterator it = pm.getActiveProjects();
				ServerHomeNode shn = (ServerHomeNode)rootContext;
				while (it.hasNext()) {
					Project project = (Project)it.next();
					// Read-only projects are never changed; a message with level 2 is reported,
					// holding the project name in slot 0 and the reason in slot 3.
					if (project.getContext().isReadOnly()) {
						if (handler != null) {
							String[] ss = new String[5];
							ss[0] = project.getName();
							ss[1] = "";
							ss[2] = "";
							ss[4] = "";
							ss[3] = UI.CANT_SYNC_PROJECT + "["+project.getName()+"]";
							handler.onCompile(SynchronizeResultHandler.createMessage(ss, 2), ss);
						}
						continue;
					}
					// Nested calls pass startSync false because isRunning is already set here and
					// reset by the outer finally.
					if (projectNames.contains(project.getName())) {
						Map<String,String[]> excmp = null;
						if (excludeComponentMap != null) {
							excmp = excludeComponentMap.get(project.getName());
						}
						synchronize(project, syncFormats, excmp, handler, false);
						// Removing the name marks the project as done, so the closed-project pass
						// below does not load it again.
						projectNames.remove(project.getName());
					}
				}
				// Only names left after the open-project pass are considered; a name whose project
				// is still active is skipped without any message.
				if (syncClosedProject) {
					Iterator<String> itr = projectNames.iterator();
					while (itr.hasNext()) {
						String pnm = itr.next();
						// A null here means the project is closed and must be loaded from its
						// file.
						Project project = pm.getActiveProject(pnm);
						if (project == null) {
							String filename = pm.getProjectFilePath(pnm);
							// The file is locked before loading so the project can be edited and
							// saved; if the lock is refused the project is reported as not
							// synchronizable.
							boolean editable = shn.lockFile(filename);
							if (editable) {
								try {
								project = pm.loadProject(filename);
								pm.addProject(project);
								Map<String,String[]> excmp = null;
								if (excludeComponentMap != null) {
									excmp = excludeComponentMap.get(project.getName());
								}
								synchronize(project, syncFormats, excmp, handler, false);
								// Adapts compile messages to the handler's five-slot layout:
								// project, flow, component display name, message text, and an
								// empty last slot. Messages not tied to an object carry only the
								// project name.
								ProjectCompileHandler chandler = new ProjectCompileHandler(project) {
									protected void postMessage(Message msg) {
										if (msg instanceof ObjectRelatedMessage) {
											String[] ss = new String[5];
											ss[0] = _project.getName();
											ss[1] = _flow == null ? "" : _flow.getName();
											ss[2] = _component == null ? "" : _component.getDisplayName();
											ss[3] = msg.getMessage();
											ss[4] = "";
											handler.onCompile(msg, ss);
										} else {
											handler.onCompile(msg, new String[]{pnm,"","","",""});
										}
									}
								};
								pm.compileAndSave(project, chandler);
								} finally {
									if (project != null) {
										pm.removeProject(project);
										project.release();
									}
									shn.unlockFile(filename);
								}
							} else {
								String[] ss = new String[5];
								ss[0] = pnm;
								ss[1] = "";
								ss[2] = "";
								ss[4] = "";
								ss[3] = UI.CANT_SYNC_PROJECT + "["+pnm+"]";
								handler.onCompile(SynchronizeResultHandler.createMessage(ss, 2), ss);
							}
						}
					}
				}
			}
		} finally {
			isRunning = false;
		}
		// Collects every message reported during both passes.
		return handler.getResult();
	}

	/**
	 * Searches aspect-oriented relations for the given format ids through the application's
	 * current context and returns each project name once, in the order the search returns them.
	 * For example, results for projects A, B, A yield [A, B].
	 */
	protected List<String> getProjectNames(String[] formatIds) throws IOException {
			SearchEngine engine = new SearchEngine(Application.getInstance().getCurrentContext());
			List relation = engine.searchAspectOrientated(formatIds);
			List<String> plst = new ArrayList<String>();
			for (int rr=0;rr<relation.size();rr++) {
				SearchResult r = (SearchResult)relation.get(rr);
				if (!plst.contains(r.getProjectName())) {
					plst.add(r.getProjectName());
				}
			}
			return plst;			
	}
	
	/**
	 * Collects the reference ids of every output stream definition in every component of every
	 * flow; duplicates are kept and connectors without a definition or reference are skipped.
	 */
	public static String[] getReferenceId(Project project) {
		List<String> lst = new ArrayList<>();
			for (int cc=0;cc<project.getFlowCount();cc++) {
				Flow flow = project.getFlow(cc);
				Iterator itr = flow.objects();
				while (itr.hasNext()) {
					BaseObject obj = (BaseObject)itr.next();
					if (obj instanceof Component) {
						Component c = (Component)obj;
						
						for (int oo=0;oo<c.getOutputConnectorSetCount();oo++) {
							ConnectorSet cs = c.getOutputConnectorSet(oo);
							Connector[] connectors = cs.getConnectors();
							for (int j=0;j<connectors.length;j++) {
								ComponentOutputConnector con = (ComponentOutputConnector)connectors[j];
								StreamDefinition sd = con.getStreamDefinition();
								if (sd != null && sd.getReferenceId() != null) {
									lst.add(sd.getReferenceId());
								}
							}
						}
					}
				}
			}
			return lst.toArray(new String[lst.size()]);
	}
	/**
	 * Looks for formats used by the project that have changed on the server and, if any exist,
	 * preloads them and opens the synchronize dialog.
	 */
	public void resolveAspectOrientate(HomeNode home, Project project) {
		if (!enabled) return;
		// Returns at once during a running synchronize or discard, so project changes made by this
		// object do not open the dialog again.
		if (isRunning()) return;			
		if (home instanceof ServerHomeNode) {
			ServerHomeNode shn = (ServerHomeNode)home;
			ProjectId pid = new ProjectId(shn.getUserName(),project.getName());
			pid.setFileName(project.getFilePath());
			String[] idArray = getReferenceId(project);
			SynchronizeDialog dlg = null;
			try {
				Map<String,String> includes = new HashMap<String,String>();
				includes.put(project.getName(), project.getFilePath());
				// The includes map pairs the project name with its file path; an empty or null
				// result means nothing references the project's formats.
				List list = AspectUtil.search(shn.getClient(), idArray, new SearchOptionEx(2), includes);
				if (list == null) return;
				if (list.size() == 0) return;
				// Only results with status Old produce file paths; null means there is nothing
				// outdated to synchronize.
				List<String> fileList = extractXsfFilePath(list);
				if (fileList == null) return;
				if (fileList.size() > 0) {
					// The cache is rebuilt from the Xsf files just found, so later findFormat
					// calls return the server's current formats for these ids.
					this.clearCache();
					for (String filepath:fileList) {
						try {
							Xsf xsf = AspectUtil.loadXsf(shn.getClient(), filepath);
							List fmts = xsf.getFormats();
							for (Iterator fi = fmts.iterator(); fi.hasNext(); ) {
								Format format = (Format)fi.next();
								// A client error while loading one Xsf skips that file only; the
								// remaining files are still cached.
								formatCache.put(Format.getDefinitionId(format.getFormatId()), format);
							}
						} catch (AsteriaClientException e) {
							/*ignore*/
						}
					}

			 		// The Apply button is disabled for read-only projects, so the dialog can still
			 		// show differences without allowing changes.
			 		dlg = SynchronizeDialog.getDialog(Application.getInstance().getMainFrame(), UI.LABEL_SYNC_DIALOG,false);
					dlg.addPane(SynchronizeDialog.getSource(project, shn, null));
					dlg.init(false);
		    		dlg.setButtonEnabled(!project.getContext().isReadOnly());
		    		dlg.setVisible(true);
				}
			} catch (AsteriaClientException e) {
				MessageDialog.showError(e);
			} catch (IOException e) {
				MessageDialog.showError(e);
			} catch (ParseException e) {
				MessageDialog.showError(e);
			}
		}
		
	}
	
	/**
	 * Each Xsf file path is added once, even when several outdated formats share the same file.
	 */
	protected List<String> extractXsfFilePath(List list) throws AsteriaClientException {
		ArrayList<String> filepath = new ArrayList<String>();
		for (int cc=0;cc<list.size();cc++) {
			AspectOrientatedHandler.TargetResult r = (AspectOrientatedHandler.TargetResult)list.get(cc);
			if (r.getStatus() == AspectModel.Status.Old) {
				String fp = Format.getXsfFilePath(r.getFormatId());
				if (!filepath.contains(fp)) filepath.add(fp);
			}
		}
		// Returns null rather than an empty list when nothing is Old; callers test for null.
		if (filepath.size() == 0) return null;
		return filepath;
	}
	public List<Message> synchronize(Project project) {
		return synchronize(project, null, null, true);
	}
	protected List<Message> synchronize(Project project, String[] syncFormats, SynchronizeResultHandler handler, boolean startSync) {
		return synchronize(project, syncFormats, null, handler, startSync);
	}
	/**
	 * excludeComponentMap maps flow name to component names to skip. isRunning is set and cleared
	 * only when startSync is true, so nested calls leave the outer caller's flag alone.
	 */
	protected List<Message> synchronize(Project project, String[] syncFormats, Map<String,String[]> excludeComponentMap, SynchronizeResultHandler handler, boolean startSync) {
		if (!enabled) return null;
		if (startSync)
			isRunning = true;
		if (handler == null) {
			handler = new SynchronizeResultHandler.ListResultHandler();
		}
		// a null set means every referenced format is synchronized
		Set<String> formatIdSet = null;
		// Raw format ids are reduced to definition ids so they match the ids computed from each
		// stream's reference id.
		if (syncFormats != null) {
			formatIdSet = new HashSet<String>(syncFormats.length);
			for (String id:syncFormats) {
				formatIdSet.add(Format.getDefinitionId(id));
			}
		}
		for (int cnt=0;cnt<project.getFlowCount();cnt++) {
			Flow flow = project.getFlow(cnt);
			String[] excmp = null;
			if (excludeComponentMap != null) {
				excmp = excludeComponentMap.get(flow.getName());
			}			
			// Every flow reports into the same handler, so the result covers the whole project.
			synchronize(handler, flow, formatIdSet, excmp, false);
		}
		// Not in a finally block: if a flow throws, isRunning stays true when startSync was set.
		if (startSync)
			isRunning = false;
		return handler.getResult();
	}
	
	protected void synchronize(SynchronizeResultHandler handler, Flow flow, Set<String> syncFormats, boolean startSync) {
		synchronize(handler, flow, syncFormats, null, startSync);
	}
	/**
	 * Reports one message per affected stream between onStartFlow and onFinishFlow.
	 */
	protected void synchronize(SynchronizeResultHandler handler, Flow flow, Set<String> syncFormats, String[] excludeComponents, boolean startSync) {
		if (startSync)
			isRunning = true;
		handler.onStartFlow(flow);
		Iterator itr = flow.objects();
		while (itr.hasNext()) {
			BaseObject obj = (BaseObject)itr.next();
			if (obj instanceof Component) {
				Component c = (Component)obj;
				// Excluded components are reported as skipped with level 1 and their output
				// streams are left untouched.
				if (excludeComponents != null) {
					boolean skip = false;
					for (String cnm:excludeComponents) {
						if (cnm.equals(c.getName())) {
							skip = true;
							break;
						}
					}
					if (skip) {
						String[] ss = new String[5];
						ss[0] = UI.SKIP_SYNC_ITEM;
						ss[1] = flow.getOwnerProject().getName();
						ss[2] = flow.getName();
						ss[3] = c.getName();
						ss[4] = c.getObjectName();
						handler.onSynchronize(ss, 1);	
						continue;
					}
				}
				
				for (int oo=0;oo<c.getOutputConnectorSetCount();oo++) {
					ConnectorSet cs = c.getOutputConnectorSet(oo);
					Connector[] connectors = cs.getConnectors();
					for (int j=0;j<connectors.length;j++) {
						ComponentOutputConnector con = (ComponentOutputConnector)connectors[j];
						// Pass-through connectors are skipped before their stream definition is
						// read.
						if (con.isStreamPassThrough()) continue; /* pass-through streams are not synchronized */
						StreamDefinition sd = con.getStreamDefinition();
						if (sd != null && sd.getReferenceId() != null) {
							// With a filter set, a stream whose reference resolves to a definition
							// id not in the set is skipped silently.
							if (syncFormats != null) {
								String defId = Format.getDefinitionId(sd.getReferenceId());
								if (!syncFormats.contains(defId)) continue;
							}
							// Success reports level 1 with the status text first: status, project,
							// flow, component, stream type.
							if (sd.synchronizeFormat()) {
								String[] ss = new String[5];
								ss[0] = UI.DONE_SYNC;
								ss[1] = flow.getOwnerProject().getName();
								ss[2] = flow.getName();
								ss[3] = c.getName();
								ss[4] = StreamType.toString(sd.getStreamType());
								handler.onSynchronize(ss, 1);	
							} else {
								String[] ss = new String[5];
								ss[0] = flow.getOwnerProject().getName();
								ss[1] = flow.getName();
								ss[2] = c.getName();
								ss[3] = StreamType.toString(sd.getStreamType());
								ss[4] = UI.CANT_SYNC_FORMAT;
								handler.onSynchronize(ss, 3);
							}
						}
					}
				}
			}
		}
		handler.onFinishFlow(flow);
		if (startSync)
			isRunning = false;		
	}
	public List<Message> synchronize(Flow flow) {
		if (!enabled) return null;
		SynchronizeResultHandler handler = new SynchronizeResultHandler.ListResultHandler();
		synchronize(handler, flow, null, true);
		return handler.getResult();
	}
	/**
	 * Cache lookups use the definition id, so different format ids with one definition id return
	 * the same cached Format.
	 */
	public Format findFormat(String formatId) {
		String defId = Format.getDefinitionId(formatId);
		Format fmt = formatCache.get(defId);
		if (fmt != null) return fmt;
		if (!(rootContext instanceof ServerHomeNode)) {
			return null;
		}
		try {
			fmt = AspectUtil.loadFormat(((ServerHomeNode)rootContext).getClient(), formatId);
			// Only found formats are cached; a miss or any load exception returns null and is
			// retried on the next call.
			if (fmt != null) formatCache.put(defId, fmt);
			return fmt;
		} catch (Exception e) {
			//ignore
		}
		return null;
	}
	
	public void clearCache() {
		formatCache.clear();
	}
	/**
	 * The id must already be a definition id, because the cache is keyed by definition ids, not by
	 * raw format ids.
	 */
	public Format removeCache(String id) {
		return formatCache.remove(id);
	}
	/**
	 * Lets a caller seed the cache so findFormat returns this format without a server load.
	 */
	public void prepareFormat(Format format) {
		formatCache.put(Format.getDefinitionId(format.getFormatId()), format);
	}
	
	public List<Message> discard(Map<String,Map<String,String[]>> discardComponentMap) throws IOException,ParseException {
		return discard(discardComponentMap, new SynchronizeResultHandler.ListResultHandler());
	}

	public List<Message> discard(Map<String,Map<String,String[]>> discardComponentMap, SynchronizeResultHandler handler) throws IOException,ParseException {
		discard(discardComponentMap, handler, false);
		return handler.getResult();
	}

	/**
	 * Same two-pass structure as synchronize, keyed by the map: project name to flow name to
	 * component names. Entries for open projects are removed from the caller's map, leaving only
	 * closed projects for the second pass. Unlike synchronize, this does not check enabled.
	 */
	public void discard(Map<String,Map<String,String[]>> discardComponentMap, SynchronizeResultHandler handler, boolean syncClosedProject) throws IOException,ParseException {
		isRunning = true;
		try {
			if (rootContext instanceof ServerHomeNode) {
				ProjectManager pm = rootContext.getProjectManager();
				Iterator it = pm.getActiveProjects();
				ServerHomeNode shn = (ServerHomeNode)rootContext;
				while (it.hasNext()) {
					Project project = (Project)it.next();
					String pnm = project.getName();
					if (project.getContext().isReadOnly()) {
						if (handler != null) {
							String[] ss = new String[5];
							ss[0] = pnm;
							ss[1] = "";
							ss[2] = "";
							ss[4] = "";
							ss[3] = UI.CANT_DISCARD + "[" + pnm + "]";
							handler.onCompile(SynchronizeResultHandler.createMessage(ss, 2), ss);
						}
						continue;
					}
					// Only projects named in the map are discarded; open projects that are not
					// listed are left unchanged.
					if (discardComponentMap.containsKey(pnm)) {
						discardProject(project, discardComponentMap.get(pnm), handler);
						discardComponentMap.remove(pnm);
					}
				}
				// Closed projects are loaded under a file lock, discarded, compiled and saved,
				// then always released and unlocked in the finally block.
				if (syncClosedProject) {
					Iterator<String> itr = discardComponentMap.keySet().iterator();
					while (itr.hasNext()) {
						String pnm = itr.next();
						Map<String,String[]> discardCmpMap = discardComponentMap.get(pnm);
						Project project = pm.getActiveProject(pnm);
						if (project == null) {
							String filename = pm.getProjectFilePath(pnm);
							boolean editable = shn.lockFile(filename);
							if (editable) {
								try {
								project = pm.loadProject(filename);
								pm.addProject(project);
								discardProject(project, discardCmpMap, handler);
								ProjectCompileHandler chandler = new ProjectCompileHandler(project) {
									protected void postMessage(Message msg) {
										if (msg instanceof ObjectRelatedMessage) {
											String[] ss = new String[5];
											ss[0] = _project.getName();
											ss[1] = _flow == null ? "" : _flow.getName();
											ss[2] = _component == null ? "" : _component.getDisplayName();
											ss[3] = msg.getMessage();
											ss[4] = "";
											handler.onCompile(msg, ss);
										} else {
											handler.onCompile(msg, new String[]{pnm,"","","",""});
										}
									}
								};
								pm.compileAndSave(project, chandler);
								} finally {
									if (project != null) {
										pm.removeProject(project);
										project.release();
									}
									shn.unlockFile(filename);
								}
							} else {
								String[] ss = new String[5];
								ss[0] = pnm;
								ss[1] = "";
								ss[2] = "";
								ss[4] = "";
								ss[3] = UI.CANT_DISCARD + "[" + pnm + "]";
								handler.onCompile(SynchronizeResultHandler.createMessage(ss, 2), ss);
							}
						}
					}
				}
			}
		} finally {
			isRunning = false;
		}
	}

	public List<Message> discard(Project project) {
		return discard(project, new SynchronizeResultHandler.ListResultHandler());
	}
	public List<Message> discard(Project project, SynchronizeResultHandler handler) {
		return discard(project, getComponentMap(project), handler);
	}

	/**
	 * isRunning is cleared in a finally block, so an exception from discardProject does not leave
	 * the flag set.
	 */
	public List<Message> discard(Project project, Map<String,String[]> discardComponentMap, SynchronizeResultHandler handler) {
		if (!enabled) return null;
		isRunning = true;
		try {
			discardProject(project,discardComponentMap,handler);
			return handler.getResult();
		} finally {
			isRunning = false;
		}
	}
		
	/**
	 * A flow with no entry in the map gets a null list and discardFlow leaves it unchanged.
	 */
	protected void discardProject(Project project, Map<String,String[]> discardComponentMap, SynchronizeResultHandler handler) {
		for (int cc=0;cc<project.getFlowCount();cc++) {
			Flow flow = project.getFlow(cc);
			String[] discardComponents = null;
			if (discardComponentMap != null) {
				discardComponents = discardComponentMap.get(flow.getName());
			}
			discardFlow(flow,discardComponents,handler);			
		}
	}
	public List<Message> discard(Flow flow) {
		return discard(flow, getComponentNames(flow), new SynchronizeResultHandler.ListResultHandler());
	}
	public List<Message> discard(Flow flow, String[] discardComponents, SynchronizeResultHandler handler) {
		if (!enabled) return null;
		isRunning = true;
		try {
			this.discardFlow(flow, discardComponents, handler);
			return handler.getResult();
		} finally {
			isRunning = false;
		}
	}
	/**
	 * Unlike synchronize, this lists the components to act on rather than those to skip, and
	 * pass-through connectors are not skipped.
	 */
	protected void discardFlow(Flow flow, String[] discardComponents, SynchronizeResultHandler handler) {
		// An empty or null list returns before onStartFlow, so such flows produce no start or
		// finish events.
		if (discardComponents == null || discardComponents.length == 0) return;
		handler.onStartFlow(flow);
		Iterator itr = flow.objects();
		while (itr.hasNext()) {
			BaseObject obj = (BaseObject)itr.next();
			if (obj instanceof Component) {
				Component c = (Component)obj;
				// Components not named in the list are left with their references intact.
				if (discardComponents != null) {
					boolean skip = true;
					for (String cmpnm:discardComponents) {
						if (cmpnm.equals(c.getName())) {
							skip = false;
							break;
						}
					}
					if(skip) continue;
				}
				for (int oo=0;oo<c.getOutputConnectorSetCount();oo++) {
					ConnectorSet cs = c.getOutputConnectorSet(oo);
					Connector[] connectors = cs.getConnectors();
					for (int j=0;j<connectors.length;j++) {
						ComponentOutputConnector con = (ComponentOutputConnector)connectors[j];
						StreamDefinition sd = con.getStreamDefinition();
						// Each discarded reference reports a six-slot level 1 message: status,
						// project, flow, component, object name, stream type.
						if (sd != null && sd.getReferenceId() != null) {
							sd.discardReference();
							String[] ss = new String[6];
							ss[0] = UI.DONE_DISCARD;
							ss[1] = flow.getOwnerProject().getName();
							ss[2] = flow.getName();
							ss[3] = c.getName();
							ss[4] = c.getObjectName();
							ss[5] = StreamType.toString(sd.getStreamType());
							handler.onDiscard(ss,1);
						}
					}
				}
			}
		}
		handler.onFinishFlow(flow);			
	}
	
	/**
	 * Flows without referencing components are left out, so discardProject skips them and they
	 * produce no events.
	 */
	public Map<String,String[]> getComponentMap(Project project) {
		Map<String,String[]> map = new HashMap<String,String[]>();
		for (int cc=0;cc<project.getFlowCount();cc++) {
			Flow flow = project.getFlow(cc);
			String[] cmps = getComponentNames(flow);
			if (cmps.length > 0) {
				map.put(flow.getName(), cmps);
			}
		}
		return map;
	}
	/**
	 * Lists, in flow order, components with at least one output stream that carries a reference
	 * id; this is the default discard target for discard(Flow).
	 */
	public String[] getComponentNames(Flow flow) {
		List<String> cmps = new ArrayList<String>();
		Iterator itr = flow.objects();
		while (itr.hasNext()) {
			BaseObject obj = (BaseObject)itr.next();
			if (obj instanceof Component) {
				Component c = (Component)obj;
				boolean hasReference = false;
				for (int oo=0;oo<c.getOutputConnectorSetCount();oo++) {
					ConnectorSet cs = c.getOutputConnectorSet(oo);
					Connector[] connectors = cs.getConnectors();
					for (int j=0;j<connectors.length;j++) {
						ComponentOutputConnector con = (ComponentOutputConnector)connectors[j];
						StreamDefinition sd = con.getStreamDefinition();
						if (sd != null && sd.getReferenceId() != null) {
							hasReference = true;
							break;
						}
					}	
				}
				if (hasReference) {
					cmps.add(c.getName());	
				}
			}
		}		
		return cmps.toArray(new String[cmps.size()]);
	}

}
