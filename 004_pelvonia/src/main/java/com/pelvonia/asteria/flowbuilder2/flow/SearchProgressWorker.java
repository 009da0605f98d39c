/*
 * Background progress task that builds a flow hierarchy for one target flow: the flows found by
 * the sub-flow search and the flows that invoke it, each with its triggers, expanded recursively
 * to a fixed depth. doTask runs the search, publishing progress text chunks for the top level
 * only, then a SearchResultChunk; otherChunk stores that list so getResult can return it. Nested
 * levels reuse one SearchEngine and publish no progress.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.search.SearchEngine;
import com.pelvonia.asteria.flowbuilder2.search.SearchResult;
import com.pelvonia.asteria.flowengine2.search.SearchOptionEx;
import com.pelvonia.asteria.gui.progress.ProgressWorker;
import com.pelvonia.asteria.gui.progress.chunks.ProgressChunk;
import com.pelvonia.asteria.gui.progress.chunks.ProgressWithTextChunk;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class SearchProgressWorker extends ProgressWorker{
    private RootContext _root;
    private FlowHierarchySearcher _searcher;
    private String _targetOwnerProjectName;
    private String _targetFlowName;
    
    public SearchProgressWorker(FlowHierarchySearcher searcher, String targetOwnerProjectName, String targetFlowName) {
        super(UI.TITLE_FLOW_HIERARCHY);
        _root = searcher.getRootContext();
        _searcher = searcher;
        _targetOwnerProjectName = targetOwnerProjectName;
        _targetFlowName = targetFlowName;
    }
    
    /**
     * Starting depth. hierarchySearch returns an empty list once depth reaches 3, so top-level
     * entries (depth 1) get children from a depth-2 search, and those children get none.
     */
    private int _deep = 1;
    private List<FlowHierarchySearchResult> _searchHierarchyResult;
    @Override
    protected void doTask() throws Exception {
        // Only this top-level call gets the 0 to 100 progress range; nested calls pass -1.
        List<FlowHierarchySearchResult> searchHierarchyResult = 
            hierarchySearch(null, 
                _targetOwnerProjectName, _targetFlowName, _deep, 0, 100);
        publish(new SearchResultChunk(searchHierarchyResult));
    }
    
    public void otherChunk(ProgressChunk chunk) {
        if (chunk instanceof SearchResultChunk)
            _searchHierarchyResult = ((SearchResultChunk) chunk).getResult();
    }

    protected List<FlowHierarchySearchResult> getResult() {
        return _searchHierarchyResult;
    }
    
    @Override
    protected void done() {
        super.done();
    }
    
    /**
     * Copies the given list into its own list, so later changes to the caller's list do not affect
     * the published result.
     */
    class SearchResultChunk extends ProgressChunk {
        List<FlowHierarchySearchResult> _result = new ArrayList<FlowHierarchySearchResult>();
        
        public SearchResultChunk(List<FlowHierarchySearchResult> list) {
            _result.addAll(list);
            setSkip(false);
        }
        
        public List<FlowHierarchySearchResult> getResult() {
            return _result;
        }
    }
    /**
     * The product is divided in integer arithmetic before becoming a double, so fractions are
     * dropped: start 10, end 20, percent 5 gives 10 + 10*5/100 = 10 + 0 = 10.
     */
    private int getProgressValue(int startProgress, int endProgress, int percent) {
        double res = startProgress + (endProgress - startProgress) * percent / 100;
        return (int)res;
    }
    
    /**
     * A null engine means create one from the root; a startProgress of -1 turns off all progress
     * publishing for that call.
     */
    private List<FlowHierarchySearchResult> hierarchySearch(SearchEngine engine, String targetOwnerProjectName, String targetFlowName, int deep, 
                                                            int startProgress, int endProgress) throws Exception {
        if (_root == null)
            return null;

        SearchEngine searchEngine = 
            (engine == null) ? new SearchEngine(_root) : engine;

        List<FlowHierarchySearchResult> searchHierarchyResult = 
            new ArrayList<FlowHierarchySearchResult>();
        if (deep >= 3)
            return searchHierarchyResult;

        if(startProgress != -1)
            publish(new ProgressWithTextChunk(getProgressValue(startProgress, endProgress, 5),
                                              MessageFormat.format(UI.MSG_FLOW_SEARCHING,
                                                                   targetOwnerProjectName + "/" + targetFlowName)));
                    
        // First pass: results from the sub-flow search on the target. Entries typed FlowInvoker
        // are skipped; the caller pass below handles invokers.
        List<SearchResult> modelData =
            searchEngine.searchSubFlow(targetOwnerProjectName, targetFlowName, true);
        
        if(startProgress != -1)
            publish(new ProgressWithTextChunk(getProgressValue(startProgress, endProgress, 40),
                                              MessageFormat.format(UI.MSG_FLOW_SEARCHING,
                                                                   targetOwnerProjectName + "/" + targetFlowName)));

        int count = 0;
        for (SearchResult res : modelData) {
            FlowHierarchySearchResult sr = new FlowHierarchySearchResult(res);
            // Flow invokers are skipped here
            String objectType = res.getObjectType();
            if (objectType != null && objectType.equals("FlowInvoker"))
                continue;

            sr.addChild(hierarchySearch(searchEngine, res.getProjectName(), res.getFlowName(), deep+1, -1, -1));
            sr.addTriggerList(_searcher.searchTrigger(res.getProjectName(), res.getFlowName()));
            
            // Only depth-1 entries are flagged as needing a further search.
            sr.setNeedNextSearch(deep == 1);
            searchHierarchyResult.add(sr);

            if(startProgress != -1)
                publish(new ProgressWithTextChunk(getProgressValue(startProgress, endProgress, 40 + ((++count) * (20 / modelData.size()))),
                                                  MessageFormat.format(UI.MSG_FLOW_SEARCHING,
                                                                       res.getProjectName() + "/" + res.getFlowName())));
        }
        
        // The list is emptied and reused to hold the filtered caller results from the second pass.
        modelData.clear();
        
        // 主に呼び出し元を探す操作に切り替え
        if(startProgress != -1)
            publish(new ProgressWithTextChunk(getProgressValue(startProgress, endProgress, 60),
                                              MessageFormat.format(UI.MSG_FLOW_SEARCHING, 
                                                                   targetOwnerProjectName + "/" + targetFlowName)));

        // Second pass looks for callers: a property search limited to FlowInvoker objects with
        // case-sensitive literal matching, no descriptions, and a filter on the current user name,
        // which requires the root to be a HomeNode.
        SearchOptionEx option = new SearchOptionEx(2);
        option.setSearchDescription(false);
        option.setPowerSearch(false);
        option.setCaseSensitive(true);
        option.setUseRegexp(false);
        option.setSearchTarget(1);
        option.addTargetType("FlowInvoker");
        option.addCheckProperty("UserName", ((HomeNode)_root).getUserName());

        List<SearchResult> deleteList = new ArrayList<SearchResult>();
        
        // 呼び出し元を探すので、メソッドの呼び出しにともない、参照している可能性を考慮しなければいけないことに注意
        // 例えば、同プロジェクト内のみ呼び出しを問う場合、異プロジェクトからのサブフロー呼び出しを参照する場合もあることに注意
        // そのあたりの分別を下記の処理で行う
        List<SearchResult> res = searchEngine.searchProperty(targetFlowName, 3, option, true);
        
        if(startProgress != -1)
            publish(new ProgressWithTextChunk(getProgressValue(startProgress, endProgress, 80),
                                              MessageFormat.format(UI.MSG_FLOW_SEARCHING, 
                                                                   targetOwnerProjectName + "/" + targetFlowName)));
        
        // 新しく見つけた呼び出し元で参照する可能性のある、別プロジェクトからの対フロー呼び出しを
        // 考慮に入れてやる
        int resSize = res.size();
        // Keeps only true references to the target. For target P/F, the value "P.F" is kept from
        // any project and "F" only from project P; rows with no object type or with the "#Type"
        // property are dropped.
        for (int i = 0; i < resSize; i++) {
            SearchResult sr = res.get(i);
            String objectType = sr.getObjectType();
            String value = sr.getValue();
            if (objectType == null || sr.getPropertyName().equals("#Type"))
                deleteList.add(sr);
            else if (!value.equals(targetOwnerProjectName + "." + targetFlowName) &&
                    !(sr.getProjectName().equals(targetOwnerProjectName) && value.equals(targetFlowName)))
                deleteList.add(sr);
            
        }
        // Rows are collected first and removed afterwards, so the indexed loop above never skips
        // entries when the list shrinks.
        res.removeAll(deleteList);
        
        // 追加
        modelData.addAll(res);
        
        if(startProgress != -1)
            publish(new ProgressWithTextChunk(getProgressValue(startProgress, endProgress, 90),
                                              MessageFormat.format(UI.MSG_FLOW_SEARCHING, 
                                                                   targetOwnerProjectName + "/" + targetFlowName)));
        
        count = 0;
        // Each caller is expanded and given its triggers like the sub-flows above, but the
        // needNextSearch flag is not set here.
        for (SearchResult searchRes : modelData) {
            FlowHierarchySearchResult sr = new FlowHierarchySearchResult(searchRes);
            sr.addChild(hierarchySearch(searchEngine, searchRes.getProjectName(), searchRes.getFlowName(), deep+1, -1, -1));
            sr.addTriggerList(_searcher.searchTrigger(searchRes.getProjectName(), searchRes.getFlowName()));
            searchHierarchyResult.add(sr);
            
            if(startProgress != -1)
                publish(new ProgressWithTextChunk(getProgressValue(startProgress, endProgress, 90 + ((++count) * (10 / modelData.size()))),
                                                  MessageFormat.format(UI.MSG_FLOW_SEARCHING, 
                                                                       targetOwnerProjectName + "/" + targetFlowName)));
        }
                    
        return searchHierarchyResult;
    }
}
