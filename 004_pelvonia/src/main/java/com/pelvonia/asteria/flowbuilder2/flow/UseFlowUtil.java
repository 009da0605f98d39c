/*
 * Finds which flows use a given flow, then follows each of those users in turn up to a fixed
 * depth, building a tree of UseFlowSearchResult. getFlow resolves the target flow, opening its
 * project first when it is not active. searchFlow combines a property search with a FlowInvoker
 * component search. It turns each hit's value into the project and flow to search next and
 * recurses with the depth raised by one.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.search.SearchEngine;
import com.pelvonia.asteria.flowbuilder2.search.SearchResult;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowengine2.search.SearchOptionEx;
import com.pelvonia.asteria.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UseFlowUtil {

	private UseFlowUtil() {
	}

	/**
	 * Calls with deep at or above this value return an empty list, which ends the recursion.
	 */
	private static int USE_DEEP_MAX = 3;


	/**
	 * Returns null when root is null, when the project cannot be found or opened, or when opening
	 * throws. If the project node is already opened but its project is not active, project stays
	 * null and null is returned.
	 */
	public static Flow getFlow(RootContext root, String targetOwnerprojectName, String targetFlowName) {
		if (root == null) {
			return null;
		}
		ProjectManager pm = root.getProjectManager();
		Project project = pm.getActiveProject(targetOwnerprojectName);
		//open 되어있지 않은 경우 - ProjectNode에서 Open해야 함.
		if (project == null) {
			String projectFilePath = pm.getProjectFilePath(targetOwnerprojectName);
			ProjectNode projectNode = (ProjectNode)((ServerHomeNode)root).getFileNode(projectFilePath);
			if (projectNode != null) {
				try {
					//열려있는 경우 activeProject
					if (! projectNode.isOpened()) {
						Context context = projectNode.open();
						// The project is taken from the parent context only when opening yields a
						// FlowContext; any other context leaves it null.
						if (context instanceof FlowContext) {
							ProjectContext projectContext = (ProjectContext)context.getParentContext();
							project = projectContext.getProject();
						}
					}
				} catch (IOException | ParseException ex) {
					ex.printStackTrace();
					return null;
				}
			}
		}
		if (project != null) {
			return project.getFlow(targetFlowName);
		}
		return null;
	}

	/**
	 * Returns null when the flow or its FlowContext is missing, or when a search throws
	 * IOException.
	 */
	public static List<UseFlowSearchResult> searchFlow(RootContext root, String targetOwnerprojectName, String targetFlowName, int deep) {
		Flow targetFlow = getFlow(root, targetOwnerprojectName, targetFlowName);
		if (targetFlow == null)
			return null;
		FlowContext flowContext = targetFlow.getFlowContext();
		if (flowContext == null)
			return null;

		SearchEngine searchEngine = new SearchEngine(flowContext);
		List<UseFlowSearchResult> searchResult = new ArrayList<>();
		// This check comes after getFlow, so a call at the depth limit may still open a project.
		if (deep >= USE_DEEP_MAX) {
			return searchResult;
		}
		// The property search is case-sensitive and plain text, skips descriptions, and adds
		// exception and subflow as target types.
		SearchOptionEx option = new SearchOptionEx(2);
		option.setSearchDescription(false);
		option.setPowerSearch(false);
		option.setCaseSensitive(true);
		option.setUseRegexp(false);
		option.setSearchTarget(1);
		option.setPropertyTypeSearch(true);
		option.addTargetType("exception");
		option.addTargetType("subflow");
		try {
			List<SearchResult> resList = searchEngine.searchProperty(targetFlowName, 1, option);
			List<SearchResult> resList2 = searchEngine.searchComponent(targetOwnerprojectName, targetFlowName, "FlowInvoker");

			// Only FlowInvoker components with an empty UserName and a non-empty Flow property are
			// kept. A dotted Flow value such as "P.F" becomes "P\tF", so the split below reads
			// project P and flow F.
			for (SearchResult result : resList2) {
				String componentName = result.getObjectName1();
				Component component = targetFlow.getComponent(componentName);
				String ownerName = component.getProperty("UserName").getValueAsString();
				if (StringUtil.isEmpty(ownerName)) {
					String flow = component.getProperty("Flow").getValueAsString();
					if (StringUtil.isEmpty(flow)) {
						continue;
					}
					//flow명이 . 으로 있으면 replace하고 이 값을 SearchResult value에 넣음
					if (flow.indexOf(".") >= 0) {
						flow = flow.replace('.', '\t');
					}
					result.setValue(flow);
					if (resList.isEmpty()) {
						resList = new ArrayList<SearchResult>();
					}
					resList.add(result);
				}
			}
			for (SearchResult res : resList) {
				UseFlowSearchResult sr = new UseFlowSearchResult(res);
				String value = res.getValue();
				String childSearchProjectName = targetOwnerprojectName;
				String childSearchFlowName = "";
				// A tab-separated value gives both project and flow; otherwise the value is a flow
				// in the target's own project. "P\tF" searches project P, flow F, while "F"
				// searches the target project, flow F.
				if (value.indexOf("\t") >= 0) {
					String[] values = value.split("\t");
					childSearchProjectName = values[0];
					childSearchFlowName = values[1];
				} else {
					childSearchFlowName = value;
				}
				
				//child를 찾을 때 할 것인지 말 것인지.
				sr.setNeedNextSearch(deep==USE_DEEP_MAX-2);
				sr.addChild(searchFlow(root, childSearchProjectName, childSearchFlowName, deep+1));

				searchResult.add(sr);
			}

			return searchResult;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

}
