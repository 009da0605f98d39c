/*
 * Shows, for one flow, a tree of the places that use it and the triggers that start it, and lets
 * the user jump to any of them. setFlowBackground sets the model root, then runs a
 * LoadProjectProgressWorker that loads any project files not yet in memory into the server's
 * project cache. A SearchProgressWorker runs as its sub-work; when it finishes, its done() colours
 * the tree, collects matching triggers with searchTrigger and fills the model through
 * setFlowBackgroundResponse. A double-click or openTarget then navigates from the selected holder,
 * through search for results or openTrigger for triggers. The shared _root context must be set for
 * any search or navigation to happen.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.context.HistoryContext;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.core.Selection;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeEvent;
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeListener;
import com.pelvonia.asteria.flowbuilder2.event.InspectorPaneEvent;
import com.pelvonia.asteria.flowbuilder2.event.InspectorPaneListener;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.frame.FrameContent;
import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.menu.MenuProvider;
import com.pelvonia.asteria.flowbuilder2.menu.execute.TriggerEditAction;
import com.pelvonia.asteria.flowbuilder2.message.Message;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.search.SearchResult;
import com.pelvonia.asteria.flowbuilder2.search.SearchUtil;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.server.TriggerControllerImpl;
import com.pelvonia.asteria.flowbuilder2.tree.TreeUtil;
import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.polling.PollingTrigger;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.progress.ProgressWorker;
import com.pelvonia.asteria.gui.progress.chunks.ProgressChunk;
import com.pelvonia.asteria.gui.progress.chunks.ProgressWithTextChunk;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleRepeat;
import com.pelvonia.asteria.tm.trigger.TriggerTypeManager;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.swing.tree.JTreeEx;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.dnd.DnDConstants;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Listens to the current home node so that connect and disconnect events re-expand or clear the
 * tree; the inspector and property listener methods have empty bodies.
 */
public class FlowHierarchyPane extends JPanel implements FlowHierarchySearcher,HomeNodeListener,ApplicationListener,InspectorPaneListener,PropertyChangeListener,TreeSelectionListener {

	private DesignerApp _app;
	private FlowHierarchyTreeModelViewTree _model;
	/**
	 * Picks which search result of the selected holder openTarget navigates to: its current one,
	 * or the one after or before it.
	 */
	public enum TARGET {
		NEXT,SELECT,PREVIOUS
	}
	/**
	 * Root context that searching and navigation run against; while null, setFlowBackground only
	 * sets the model root and every navigation entry point returns without action.
	 */
	private RootContext _root = null;
	private JTreeEx _tree;
	private FlowHierarchyMenu _menu;
	private JToolBar _toolBar;
	/**
	 * Flow last shown, kept so reSearch can repeat the search; reset to null when a flow without
	 * an owning project is passed.
	 */
	private Flow _flow;
	
	/**
	 * Runs on disconnect: drops the context so later navigation is ignored, empties the model and
	 * disables both menu states.
	 */
	private void treeClear(){
		_tree.removeAll();
		_root = null;
		_model.clear();
		_tree.setRootVisible(false);
		_menu.calcEnabled(false, false);	
	}
	
	/**
	 * First flag enables opening when the selected holder has at least one result or a trigger;
	 * second enables next and previous only with more than one result, so 3 results give true,true
	 * and a lone trigger gives true,false.
	 */
	public void setMenuEnable() {
		if (_root != null && _tree.getSelectionPath()!=null) {
			Object o = _tree.getSelectionPath().getLastPathComponent();
			if (o  instanceof FlowHierarchyTreeModelViewTree.FlowHolder) {
				FlowHierarchyTreeModelViewTree.FlowHolder ch = (FlowHierarchyTreeModelViewTree.FlowHolder)o;
				_menu.calcEnabled(ch.getResultSize() >= 1 || ch.getTrigger()!=null,ch.getResultSize() > 1);
				return;
			}
		}
		_menu.calcEnabled(false, false);
	}
	
	public FlowHierarchyPane(DesignerApp app){
		super(new BorderLayout());
		_app = app;
		_model = new FlowHierarchyTreeModelViewTree();
		
		_tree = new FlowHierarchyTreeEx(_model,this);
		_tree.setRootVisible(false);
		_tree.setRightClickSelect(true);
		// Each selection change recomputes the menu enablement through doValueChanged.
		_tree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				doValueChanged(e.getPath());
			}
		});
		_tree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double-click acts like openTarget with SELECT: holders with a result are
				// navigated through search, holders without one open their trigger's editor.
				if (e.getClickCount() == 2 && FlowHierarchyPane.this._root != null && FlowHierarchyPane.this._tree.getSelectionPath()!=null) {
					Object o = FlowHierarchyPane.this._tree.getSelectionPath().getLastPathComponent();
					FlowHierarchyTreeModelViewTree.FlowHolder ch = null;
					if (o  instanceof FlowHierarchyTreeModelViewTree.FlowHolder) {
						ch = (FlowHierarchyTreeModelViewTree.FlowHolder)o;
					}
					if (ch!=null) {
						// Makes this pane's context the application's current context before
						// navigating.
						_app.setCurrentContext(_root);
						if (ch.getResult() != null) {
							if (!search(FlowHierarchyPane.this._root, ch
									.getResult(), false))
								MessageDialog.showError(1016, UI.LABEL_FLOW, ch
										.getName());
						} else {
							openTrigger(ch.getTrigger());
						}
					}
				}
			}

			
			
		});
		_menu = new FlowHierarchyMenu(this);
		_tree.addMenuProvider(FlowHierarchyTreeEx.class, _menu);
		_tree.setDragAction(DnDConstants.ACTION_COPY_OR_MOVE);
		add(new JScrollPane(_tree));				
	}

	/**
	 * Switches to the flow the trigger starts, then opens its editor through a TriggerEditAction
	 * run directly with a null event. The first argument depends on the trigger kind: polling
	 * triggers get their type prefixed with 'Polling.', schedule triggers the key from
	 * getTriggerTypeString plus their schedule id, and all others their plain type.
	 */
	private void openTrigger(Trigger trigger) {
		if (trigger != null) {
			selectTriggerFlow(trigger);
			
			TriggerEditAction action = null;
			
			if (trigger instanceof PollingTrigger) {
				action = new TriggerEditAction("Polling."+trigger.getType(), trigger.getType(), "", trigger.getName());
			} else if (trigger instanceof ScheduleTrigger) {
				String triggerType = getTriggerTypeString(trigger);
			    action = new TriggerEditAction(triggerType, trigger.getType(), ((ScheduleTrigger) trigger).getScheduleId(), "");
			} else {
				action = new TriggerEditAction(trigger.getType(), trigger.getType(), "", trigger.getName());
			}

			action.actionPerformed(null);
		}
	}

	/**
	 * Maps a trigger type to the key the edit action expects: url, soap and ftp pass through, pop
	 * and queue gain a 'Polling.' prefix, schedule is refined by its repeat settings, and any
	 * other type yields an empty string.
	 */
	private String getTriggerTypeString(Trigger trigger) {
        String triggerType = trigger.getType();  
        
        switch (triggerType) {
			case "url" :
				return "url";
			case "soap" :
				return "soap";
			case "ftp" :
				return "ftp";
			case "pop" :
				return "Polling.pop";
			case "queue" :
				return "Polling.queue";
			case "schedule" :
				// This cast relies on a trigger typed 'schedule' being a ScheduleTrigger;
				// otherwise it throws ClassCastException.
				ScheduleInfo scheduleInfo = (((ScheduleTrigger)trigger).getScheduleInfo());

			    // A schedule with no repeat runs once, hence OneTime.
			    if (scheduleInfo.getRepeat() != null) {
					ScheduleRepeat.RepeaterType reoeaterType = scheduleInfo.getRepeat().getRepeaterType();
					ScheduleRepeat.IteratorType iteratorType = scheduleInfo.getRepeat().getIteratorType();
					
					// The iterator type is checked first: monthly wins, and weekly is split on the
					// first long of the iterator's long array, where exactly 254 yields Daily and
					// any other value Weekly; other iterator types fall through to the repeater
					// type.
					if (iteratorType != null) {
						if (iteratorType.equals(ScheduleRepeat.IteratorType.MONTHLY)) {
							return "schedule.Monthly";
						} else if (iteratorType.equals(ScheduleRepeat.IteratorType.WEEKLY)) {
							if ( scheduleInfo.getRepeat().getIterator().toLongArray()[0] == 254) {
								return "schedule.Daily";
							} else {
								return "schedule.Weekly";
							}
						}
					}
					// An interval repeater reads as Interval and an iterator repeater as OneTime;
					// any other repeater type leaves the switch and returns the empty string.
					if (reoeaterType.equals(ScheduleRepeat.RepeaterType.INTERVAL)) {
						return "schedule.Interval";
					} else if (reoeaterType.equals(ScheduleRepeat.RepeaterType.ITERATOR)) {
						return "schedule.OneTime";
					}
			    } else {
					return "schedule.OneTime";
				}
        }
        
        return "";
	}

	/**
	 * A null flow, or one without an owning project, hides the root, empties the model and forgets
	 * the flow. Otherwise the model root is set at once, and when a context is attached a
	 * background load-then-search starts whose results arrive later in done().
	 */
	public void setFlowBackground(Flow flow){
		boolean existRoot = flow != null && flow.getOwnerProject() != null;
		_tree.setRootVisible(existRoot);
		if (!existRoot) {
			_model.clear();
			_flow = null;
			_menu.calcEnabled(false, false);
			return;
		}
		
		_menu.calcEnabled(false, false);

		_flow = flow;
		
		// Copied into final locals because the anonymous worker's done() reads them after this
		// method returns.
		final String targetOwnerProjectName = _flow.getOwnerProject().getName();
		final String targetFlowName = _flow.getName();
		
		_model.setRootFlow(_flow);
		
		if(_root != null){
			
			// The cast requires the context to be a ServerHomeNode; the list holds only project
			// files that are neither active nor cached.
			final List<String> list = getLoadProjectList((ServerHomeNode)_root);
			final LoadProjectProgressWorker loadProjectWorker = new LoadProjectProgressWorker(_root.getProjectManager(),list);
			
			// Added below as sub-work of the loader, which is the worker actually executed and
			// whose dialog is shown.
			final SearchProgressWorker searchWork = new SearchProgressWorker(this,targetOwnerProjectName,targetFlowName) {
								
				// A null result leaves the tree and messages unchanged; a non-empty one paints the
				// tree in the server's colour, and an empty one resets it to white before the
				// response is written.
				protected void done() {
					super.done();
					List<FlowHierarchySearchResult> searchHierarchyResult = getResult();
					if (searchHierarchyResult != null) {
						
						if (searchHierarchyResult.size() > 0) {
							setColor();
						}
						else {
							clearColor();
						}
						
						setFlowBackgroundResponse(
								searchHierarchyResult,
								searchTrigger(targetOwnerProjectName, targetFlowName), getExecutionTime(),
								targetFlowName);
					}
				}
				
			};
			
			loadProjectWorker.addSubWork(searchWork);
			loadProjectWorker.execute();
			loadProjectWorker.showDialog();
		}
				

	}
	
	
	/**
	 * Collects the server's triggers whose target project name and flow name both equal the
	 * arguments. A trigger counts only if license info exists and its type's license string is
	 * empty or licensed, so with no license info the list stays empty; without a context an empty
	 * list is returned, never null.
	 */
	public List<Trigger> searchTrigger(String targetOwnerProjectName,
			String targetFlowName) {
		List<Trigger> triggerData = new ArrayList<Trigger>();

		if (_root != null) {
			TriggerControllerImpl triggerController = new TriggerControllerImpl(
					(ServerHomeNode) _root);
			LicenseInfo licenseInfo = triggerController.getLicenseInfo();
			for (int i = 0; i < triggerController.getTriggerCount(); i++) {
				Trigger trigger = triggerController.getTrigger(i);
				if (licenseInfo != null) {
					String license = TriggerTypeManager.getTriggerType(trigger)
							.getLicenseString();
					if (StringUtil.isEmpty(license)
							|| licenseInfo.hasLicense(license)) {
						
						if (trigger.getTriggerObject().getProjectId().getName().equals(targetOwnerProjectName)
								&& trigger.getTriggerObject().getFlowName().equals(targetFlowName)) {
							triggerData.add(trigger);
						}
					}
				}
			}
		}
		return triggerData;
	}
	
	/**
	 * Carries the loaded projects from the background task to otherChunk, holding its own copy of
	 * the given list's elements.
	 */
	class ProjectListChunk extends ProgressChunk {
		List<Project> _projects = new ArrayList<Project>();
		
		public ProjectListChunk(List<Project> list) {
			_projects.addAll(list);
			setSkip(false);
		}
		
		public List<Project> getProjects() {
			return _projects;
		}
		
	}
	
	/**
	 * Loads the given project files in doTask and hands the loaded projects back as one
	 * ProjectListChunk, which otherChunk registers in the server's project cache.
	 */
	class LoadProjectProgressWorker extends ProgressWorker {
		private ProjectManager _projectManager;
		private List<String> _fileList;
		
		public LoadProjectProgressWorker(ProjectManager projectManager, List<String> fileList) {
			super(UI.TITLE_FLOW_HIERARCHY);
			_fileList = fileList;
			_projectManager  = projectManager;
		}

		@Override
		protected void doTask() throws Exception {
			List<Project> projectList = new ArrayList<Project>();
			
			int progressValue = 0;
			// Each loaded file adds 100 divided by the file count with integer division: 3 files
			// give 33 each, ending at 99; with 0 files the step is 100 but the loop does not run.
			int countValue = _fileList.size() == 0 ? 100 : (100/_fileList.size());
			
			for (String projectFile : _fileList) {
				try {
					Project project = _projectManager.loadProject(projectFile);
					projectList.add(project);
					progressValue += countValue;
					publish(new ProgressWithTextChunk(progressValue,MessageFormat.format(UI.MSG_PROJECT_LOADING, projectFile)));
				
				} catch (IOException | ParseException exception) {
						System.out.println(exception.getMessage());
				}
			}
			    // Published once after the loop, so the cache is filled in one batch, even with an
			    // empty list.
			    publish(new ProjectListChunk(projectList));
			
		}
		
		@Override
		public void otherChunk(ProgressChunk chunk)
		{
			// Registers into the pane's _root as it is when the chunk is handled, not when the
			// worker was created.
			if(chunk instanceof ProjectListChunk)
			{
				List<Project> projectList = ((ProjectListChunk)chunk).getProjects();
				for(Project project:projectList)
				{
					((ServerHomeNode)_root).registerIntoProjectCache(project);
				}
			}
		}
	}
	
	
	/**
	 * Removes the file paths of active projects from the server's file list and drops them from
	 * the project cache, then returns the remaining files without a cached project. With files A,
	 * B and C, where A is active and B cached, only C is returned.
	 */
	private List<String> getLoadProjectList(ServerHomeNode serverHomeNode) {
		List<String> res  = new ArrayList<String>();
		List<String> allProjectFileList = serverHomeNode.getProjectFileLists();
		
		Iterator it = serverHomeNode.getProjectManager().getActiveProjects();
			
		while (it.hasNext()) {
			Project project = (Project) it.next();
			allProjectFileList.remove(project.getFilePath());
			serverHomeNode.unregisterFromProjectCache(project.getFilePath());
		}
		
		if(allProjectFileList.size() > 0){

			for (String projectFile : allProjectFileList) {
				Project project = serverHomeNode
						.getCachedProject(projectFile);
				if (project == null) {
					res.add(projectFile);
				} 
			}
		}
		
		return res;
	}
	
	/**
	 * Fills the model with result holders and triggers, refreshes it, and posts a usage message
	 * counting results plus triggers: 2 results and 1 trigger report 3, while a total of zero
	 * posts the not-used message. A null trigger list counts as zero, but the result list must not
	 * be null; the search time is posted last.
	 */
	public void setFlowBackgroundResponse(List<FlowHierarchySearchResult> searchHierarchyResult,
			List<Trigger> triggers, long time,String targetFlowName) {
		int triggerSize = triggers == null ? 0 : triggers.size();
		int allSize = searchHierarchyResult.size() + triggerSize;
		_tree.setRootVisible(true);
		_model.setResults(searchHierarchyResult);
		_model.setTriggers(triggers);
		_model.refresh();
		
		
		if (allSize == 0) {
			writeMessage(MessageFormat.format(UI.MSG_FLOW_NOTUSE,
					targetFlowName));
		} else {
			writeMessage(MessageFormat.format(UI.MSG_FLOW_USE,
					targetFlowName, String.valueOf(allSize)));	
		}
		
		writeMessage(String.format("Flow hierarchy search time : %d ms",time));
	}

	@Override
	public RootContext getRootContext() {
		return _root;
	}
	
	
	/**
	 * Moves the home-node listener from the old context to the new one, so connect and disconnect
	 * events come only from the current context, then expands the first node and recomputes menus;
	 * passing the same context does nothing.
	 */
	private void setRootContext(RootContext root){
		if (_root != root){
			if (_root != null && _root instanceof HomeNode)
				((HomeNode)_root).removeHomeNodeListener(this);
	
			_root = root;
			
			if (_root != null && _root instanceof HomeNode)
				((HomeNode)_root).addHomeNodeListener(this);
			
			setupInitialState();
			setMenuEnable();
		}
	}
	
	private void setColor() {
		
		
		// Only a ServerHomeNode context changes the colour; for any other the tree keeps its
		// current background.
		if (_root != null && _root instanceof ServerHomeNode) {
			ServerHomeNode serverHomeNode = ((ServerHomeNode) _root);
			setServerBackgroundColor(getServerBackgroundColor(serverHomeNode));
			
		}
	}
	
	private void clearColor() {
		setServerBackgroundColor(Color.white);
	}
	
	/**
	 * Creates the toolbar that getToolBar, collectProfile and setupProfile use, so it must run
	 * before them; the toolbar goes above the tree.
	 */
	public void initMenuProvider(MenuProvider provider){
		_menu.initMenuProvider(provider);
		_toolBar = new JToolBar();
		_toolBar.add(provider.getAction("FlowHierarchy.Select"));
		_toolBar.add(provider.getAction("FlowHierarchy.Refresh"));
		_toolBar.add(provider.getAction("FlowHierarchy.OpenSelect"));
		_toolBar.add(provider.getAction("FlowHierarchy.OpenNext"));
		_toolBar.add(provider.getAction("FlowHierarchy.OpenPrevious"));
		add(_toolBar,BorderLayout.NORTH);
	}

	public JToolBar getToolBar(){
		return _toolBar;
	}
	
	public void collectProfile(UserProfile profile){
		// Stored under the key setupProfile reads, where a missing entry means visible.
		profile.set("FlowHierarchyPane.toolBarVisible", _toolBar.isVisible());
	}
	
	public void setupProfile(UserProfile profile){
		_toolBar.setVisible(profile.getBoolean("FlowHierarchyPane.toolBarVisible",true));
	}
	
	/**
	 * Repeats the whole load and search for the remembered flow; with no remembered flow it clears
	 * the view as a null flow does.
	 */
	public void reSearch(){
		setFlowBackground(_flow);
	}
	
	/**
	 * The model itself is the root object of the path; only its first child is expanded, and an
	 * empty model leaves the tree collapsed.
	 */
	private void setupInitialState() {
		FlowHierarchyTreeModelViewTree model = (FlowHierarchyTreeModelViewTree)_tree.getModel();
		TreePath path = new TreePath(model);
		Object obj = model.getChild(model, 0);
		if (obj != null)
		{
			path = path.pathByAddingChild(obj);
			_tree.expandPath(path);
		}
	}

	/**
	 * Stays white unless the server is connected and has a non-empty colour string, which is then
	 * parsed from hex.
	 */
	private Color getServerBackgroundColor(HomeNode node)
	{
		Color backgroundColor = Color.WHITE;
		if(node instanceof ServerHomeNode)
		{
			ServerHomeNode serverHomeNode = (ServerHomeNode)node;
			String color = serverHomeNode.getBackgroundColorString();
			if(!StringUtil.isEmpty(color) && serverHomeNode.isConnected())
			{
				backgroundColor = ParserUtil.hexStringToColor(color);
			}
		}
		return backgroundColor;
	}
	
	
	/**
	 * Sets the renderer's non-selection background too, so unselected rows match the tree; the
	 * cast requires a DefaultTreeCellRenderer.
	 */
	public void setServerBackgroundColor(Color backgroundColor) {
		_tree.setBackground(backgroundColor);
		TreeCellRenderer renderer = _tree.getCellRenderer();
		((DefaultTreeCellRenderer)renderer).setBackgroundNonSelectionColor(backgroundColor);
		_tree.setCellRenderer(renderer);
	}
	
	private void doValueChanged(TreePath path) {
		setMenuEnable();
	}

	private void writeMessage(String message) {
		writeMessage(message,1);
	}
	
	/**
	 * Every message this pane writes goes out through here with type 1.
	 */
	private void writeMessage(String message,int type){
		_app.postMessage(new Message(message,type));
	}

	@Override
	public void stateChanged(ApplicationEvent e) {
		
	}

	/**
	 * The tree is enabled only while the application's current root context is this pane's
	 * context.
	 */
	@Override
	public void switchContext(ApplicationEvent e) {
		_tree.setEnabled(_app.getCurrentRootContext() == _root);
	}

	/**
	 * Re-expands the first node and recomputes the menu states once the home node connects.
	 */
	@Override
	public void connected(HomeNodeEvent e) {
		e.getHomeNode();
		setupInitialState();
		setMenuEnable();
	}

	@Override
	public void disconnected(HomeNodeEvent e) {
		treeClear();		
	}

	@Override
	public void refreshed(HomeNodeEvent e) {
		
	}

	@Override
	public void propertyEditableChanging(InspectorPaneEvent e) {
		
	}

	@Override
	public void propertyEditableChanged(InspectorPaneEvent e) {
		
	}

	@Override
	public void propertyChanged(PropertyChangeEvent event) {
		
	}


	@Override
	public void propertyChanging(PropertyChangeEvent event)	throws PropertyChangeVetoException {
		
	}	
	
	/**
	 * Adopts the root context that owns the selected node, treating a history context as no
	 * context; a null path is ignored.
	 */
	public void valueChanged(TreeSelectionEvent e) {		
		TreePath path = e.getPath();
		if (path == null) { return; }

		RootContext rc = TreeUtil.getRootContext(path.getLastPathComponent());
		if (rc instanceof HistoryContext)
			setRootContext(null);
		else
			setRootContext(rc);
	}		
	
	/**
	 * SELECT goes to the holder's current result, NEXT and PREVIOUS to its next or previous one; a
	 * holder without a result opens its trigger, and a failed navigation shows error 1016 naming
	 * the holder.
	 */
	public void openTarget(TARGET target) {
		if (_root != null && _tree.getSelectionPath()!=null) {
			Object o = _tree.getSelectionPath().getLastPathComponent();
			FlowHierarchyTreeModelViewTree.FlowHolder ch = null;
			if (o  instanceof FlowHierarchyTreeModelViewTree.FlowHolder) {
				ch = (FlowHierarchyTreeModelViewTree.FlowHolder)o;
			}
			if (ch!=null) {
				_app.setCurrentContext(_root);
				if (ch.getResult() != null) {
					boolean res = false;
					if (target.equals(TARGET.SELECT))
						res = search(_root, ch.getResult(), false);
					else
						res = search(_root, (target.equals(TARGET.NEXT)) ? ch
							.getNextResult() : ch.getPreviousResult(), false);
					
					if (!res)
						MessageDialog.showError(1016, UI.LABEL_FLOW, ch
								.getName());
				} else {
					openTrigger(ch.getTrigger());
				}
			}
		}
	}

	/**
	 * Runs later on the event dispatch thread; the finally keeps beginUpdate and endUpdate paired
	 * even if clear or addObject throws.
	 */
	private void updateSelection(final Selection sel, final BaseObject obj) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				sel.beginUpdate();
				try {
					sel.clear();
					sel.addObject(obj);
				} finally {
					sel.endUpdate();	
				}
			}
		});
	}	
	
	
	/**
	 * Makes the trigger's target flow current when its project and flow can be found; otherwise it
	 * returns silently and openTrigger still opens the editor.
	 */
	private void selectTriggerFlow(Trigger trigger) {
		String projectName = trigger.getTriggerObject().getProjectId().getName();
		String flowName = trigger.getTriggerObject().getFlowName();
		
		Project project = SearchUtil.getTargetProject(_root, projectName);
		if (project == null)
			return;
		
		Flow flow = project.getFlow(flowName);
		if (flow == null)
			return;
		
		Application app = Application.getInstance();
		app.setCurrentContext(flow.getContext());
	} 
	
	/**
	 * Navigates to a search result and reports whether its target was found. Project results
	 * resolve project, flow, component and mapping object in turn; function-library results
	 * resolve library, function and object; any other kind returns false. With bMapperMode true,
	 * the mapping context opens even when no mapped object is named.
	 */
	private boolean search(RootContext rc, SearchResult sr, boolean bMapperMode) {
		Application app = Application.getInstance();
		if (sr == null)
			return false;
		
		if (sr.isProject()) {
			Project project = SearchUtil.getTargetProject(rc, sr);
			if (project == null)
				return false;
			
			if (sr.getFlowName() == null) {
				app.setCurrentContext(project.getBinderContext());
				return true;
			}
			
			Flow flow = project.getFlow(sr.getFlowName());
			if (flow == null)
				return false;
			
			// Results with no object name, or naming a flow variable, open the flow itself with
			// its selection cleared.
			if (sr.getObjectName1() == null || SearchUtil.TYPE_FLOWVAR.equals(sr.getObjectType())) {
				FrameContent frameContent = flow.getContext().getFrameContent();
				if (frameContent != null) {
					Selection sel = frameContent.getSelection();
					if (sel != null)
						sel.clear();
				}
				app.setCurrentContext(flow.getContext());
				return true;
			} else {
				Component c = (Component)flow.getObject(sr.getObjectName1());
				Mappings m = (Mappings)((c == null) ? null : c.getAttribute(Mappings.KEY));
				
				// With no mappings on the component, or no second name outside mapper mode, the
				// flow opens and the component is scrolled to and selected.
				if (m == null || (sr.getObjectName2() == null && !bMapperMode)) {
					app.setCurrentContext(flow.getContext());
					// For an external variable only the part before the first dot names the
					// component, so 'ev1.field' resolves 'ev1'.
					if (SearchUtil.TYPE_EXVAR.equals(sr.getObjectType())) {
						String evName = sr.getObjectName1();
						int idx = evName.indexOf('.');
						if (idx != -1)
							evName = evName.substring(0,idx);
						c = flow.getExternalVariablesComponent(evName);
					}

					if (c != null)
					{
						Selection sel = flow.getContext().getFrameContent().getSelection();
						flow.getContext().getFrameContent().getPanel().scrollRectToVisible(c);
						updateSelection(sel,c);
					}
				} else {
					// Otherwise the mapping's own context opens; the result is whether the named
					// mapping object exists, or, with no second name in mapper mode, whether the
					// component exists.
					app.setCurrentContext(m.getContext());
					if (sr.getObjectName2() != null) {
						Selection sel = m.getContext().getFrameContent().getSelection();
						BaseObject obj = m.getObject(sr.getObjectName2());
						if (obj != null)
						{
							m.getContext().getFrameContent().getPanel().scrollRectToVisible(obj);
							updateSelection(sel,obj);
						}
						return obj != null;
					}
				}

				return c != null;
			}
		} else if (sr.isFunctionLib()) {
			FunctionLib lib = SearchUtil.getTargetFunctionLib(rc, sr);
			if (lib == null)
				return false;
			
			if (sr.getFunctionName() == null) {
				app.setCurrentContext(lib.getBinderContext());
				return true;
			}
			
			CompositeFunction func = lib.getFunction(sr.getFunctionName());
			if (func == null)
				return false;
			
			// The function context becomes current before the branch, so an object that is not
			// found still leaves the function open while false is returned.
			app.setCurrentContext(func.getContext());
			
			if (sr.getObjectName1() == null || SearchUtil.TYPE_FUNCVAR.equals(sr.getObjectType())) {
				app.setCurrentContext(func.getContext());
				return true;
			} else {			
				BaseObject obj = func.getObject(sr.getObjectName1());
				if (obj != null)
				{
					Selection sel = func.getContext().getFrameContent().getSelection();
					func.getContext().getFrameContent().getPanel().scrollRectToVisible(obj);
					updateSelection(sel,obj);
				}
				return obj != null;
			}
		} else
			return false;
	}	
}
