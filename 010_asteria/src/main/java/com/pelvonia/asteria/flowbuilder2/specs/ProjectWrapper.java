/*
 * Builds one FlowWrapper per flow of a project, each carrying that flow's execute order. The
 * constructor first compiles the whole project into an ExecuteOrderHandler, then looks each order
 * up by flow name and stores the wrappers in the list inherited from BinderWrapper. getFlows and
 * getFlowCount read that same list.
 */
package com.pelvonia.asteria.flowbuilder2.specs;

import com.pelvonia.asteria.flowbuilder2.compile.ExecuteOrderHandler;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectManager;

import java.io.IOException;
import java.util.List;

/**
 * Class to make spec for Project
 */
public class ProjectWrapper extends BinderWrapper
{
    public ProjectWrapper(Project project)
    {
        super(project);

        // One handler gathers the orders for every flow; compiling must finish before the loop
        // below queries it.
        ExecuteOrderHandler handler = new ExecuteOrderHandler();

        //Execute Order
        ProjectManager projectManager = ContextUtil.getRootContext(project.getContext()).getProjectManager();
        // Without a project manager nothing is compiled, but the flows are still wrapped with
        // whatever the handler returns.
        if(! (projectManager == null))
        {
            try
            {
                projectManager.compileProject(project, handler);
            }
            catch(IOException e)
            {
            
            }
        }

        for (int i = 0; i < project.getFlowCount(); i++)
        {
            Flow flow = project.getFlow(i);

            // The execute order is keyed by the flow's name.
            FlowWrapper fw = new FlowWrapper(flow, handler.getExecuteOrder(flow.getName()));
            _list.add(fw);
        }
    }
    /**
     * Get Flow Wrappers
     *
     * @return
     */
    public List getFlows()
    {
        return _list;
    }
    /**
     * Flow count in the project
     *
     * @return
     */
    public int getFlowCount()
    {
        return _list.size();
    }
}
